/*
 * Exercises the alarm list screen and the screens it leads to under Robolectric. Each test
 * launches activities, clicks their views and reads back the stored alarm rows, pending schedules,
 * toasts, dialogs and started intents. Every test starts from the media store installed in setUp
 * and the rows present at launch: 07:00 on weekdays and 08:00 at weekends, as the first test
 * expects. Tests that need a given local hour change the JVM's default time zone through hourNow,
 * and tearDown puts the saved zone back. Notification and overlay permissions are switched on
 * Robolectric shadows between launches.
 */
package com.alronix.android.alarmful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * Day mask of the 07:00 row, in the same order as its 1111100 text in the list;
     * Alarms.nextTrigger uses it to compute where alarm 1 should be scheduled.
     */
    private static final boolean[] WEEKDAYS = {true, true, true, true, true, false, false};
    private Context context;
    /**
     * Default zone when the test starts; hourNow replaces it, so it is kept for tearDown.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        MediaStoreProvider.install();
        context = Alarms.app();
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Runs the list through its full create/start/resume cycle; tests call it again to see what a
     * fresh launch does after preferences or shadows change.
     */
    private AlarmListActivity launch() {
        return Robolectric.buildActivity(AlarmListActivity.class).setup().get();
    }

    private static CheckBox checkbox(AlarmListActivity activity, int row) {
        // Checkbox in column 2 of the given table row. The assertions after each click show that
        // row 0 is alarm 1 (07:00) and row 1 is alarm 2 (08:00).
        return (CheckBox) ((TableRow) ((TableLayout) activity.findViewById(R.id.alarmListTable)).getChildAt(row)).getChildAt(2);
    }

    private int column(int id, int column) {
        // Reads one integer column of the stored row for an alarm id, closing the cursor before
        // returning so repeated reads leave no cursor open.
        Cursor c = new AlarmSettingDb(context).query(id);
        int value = c.getInt(column);
        c.close();
        return value;
    }

    @Test
    public void thePlusButtonStoresAnAlarmAtTheCurrentTimeInTimeOrderAndOpensItsSettings() {
        AlarmListActivity activity = launch();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(ShadowSystemClock.currentTimeMillis());
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 30);
        // Targets 07:30:30 on the simulated clock; if that instant has already passed today it
        // moves to tomorrow, so the clock is only ever set forward.
        if (at.getTimeInMillis() < ShadowSystemClock.currentTimeMillis()) at.add(Calendar.DAY_OF_MONTH, 1);
        SystemClock.setCurrentTimeMillis(at.getTimeInMillis());

        // Pressing plus is expected to store alarm 3 at the clock's hour and minute, enabled on
        // all seven days, and to place it between the two existing rows in time order.
        activity.findViewById(R.id.ala_add_alarm_button).performClick();
        assertEquals("07:00 1111100 off|07:30 1111111 on|08:00 0000011 off", AlarmListActivityTest.describe(activity));
        assertEquals(1, column(3, AlarmSettingDb.DB_INDEX_ENABLE));
        assertEquals(730, column(3, AlarmSettingDb.DB_INDEX_TIME));
        // The new alarm must already be scheduled under "a3" for its next 07:30, with every day
        // allowed.
        assertEquals(Alarms.nextTrigger(7, 30, Alarms.everyDay()), Alarms.scheduled("a3").get(0).getTriggerAtMs());
        // The settings screen is then opened for the new id, passed as the "id" extra.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmSetting.class.getName(), settings.getComponent().getClassName());
        assertEquals(3, settings.getIntExtra("id", 0));
    }

    @Test
    public void theCheckboxTurnsAnAlarmOnAndOff() {
        AlarmListActivity activity = launch();
        // Row 0 starts disabled. One click enables alarm 1, schedules only its next weekday 07:00,
        // shows the set toast and draws its time at full opacity; alarm 2 stays unscheduled.
        checkbox(activity, 0).performClick();
        assertEquals(1, column(1, AlarmSettingDb.DB_INDEX_ENABLE));
        assertEquals(Alarms.nextTrigger(7, 0, WEEKDAYS), Alarms.scheduled("a1").get(0).getTriggerAtMs());
        assertEquals(context.getString(R.string.toast_set_alarm), ShadowToast.getTextOfLatestToast());
        assertEquals(1.0f, timeView(activity).getAlpha(), 0f);
        assertTrue(Alarms.scheduled("a2").isEmpty());

        // A pending snooze for alarm 1 gives the second click a snooze to cancel.
        Alarms.snooze(1);
        shadowOf(Alarms.app()).clearStartedServices();
        // Unchecking disables alarm 1. It is expected to drop both its "a1" and "s1" schedules,
        // cancel the snooze notification, stop BellService and dim the time to half opacity.
        checkbox(activity, 0).performClick();
        assertEquals(0, column(1, AlarmSettingDb.DB_INDEX_ENABLE));
        assertTrue(Alarms.scheduled("a1").isEmpty());
        assertTrue(Alarms.scheduled("s1").isEmpty());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(AlarmCommonDefs.ALARM_NOTIFICATION_SNOOZE_TAG, 1));
        assertEquals(BellService.class.getName(), shadowOf(Alarms.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0.5f, timeView(activity).getAlpha(), 0f);
    }

    private static View timeView(AlarmListActivity activity) {
        TableRow row = (TableRow) ((TableLayout) activity.findViewById(R.id.alarmListTable)).getChildAt(0);
        // The time view is the first child of the LinearLayout in column 0 of row 0; its alpha
        // follows the enabled state, 1.0 on and 0.5 off.
        return ((LinearLayout) row.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void theBannerOpensRecommendedSettingsWhoseSectionsShowWhatIsMissing() {
        launch();
        // The banner of the second launch must be visible and open RecommendedSettingActivity when
        // tapped.
        AlarmListActivity activity = launch();
        View banner = activity.findViewById(R.id.recommended_setting_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals(RecommendedSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications blocked and overlays not granted, both sections of the recommended
        // screen show, and each button opens its matching system settings action.
        shadowOf(notifications).setNotificationsEnabled(false);
        ActivityController<RecommendedSettingActivity> controller = Robolectric.buildActivity(RecommendedSettingActivity.class).setup();
        RecommendedSettingActivity recommended = controller.get();
        assertEquals(View.VISIBLE, recommended.findViewById(R.id.recommen_setting_notification).getVisibility());
        assertEquals(View.VISIBLE, recommended.findViewById(R.id.recommen_setting_overlay).getVisibility());
        recommended.findViewById(R.id.recommen_setting_notify_setting_button).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(recommended).getNextStartedActivity().getAction());
        recommended.findViewById(R.id.recommen_setting_overlay_setting_button).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(recommended).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // pause().resume() makes the screen check the permissions again without being rebuilt;
        // granting overlays hides only the overlay section.
        controller.pause().resume();
        assertEquals(View.VISIBLE, recommended.findViewById(R.id.recommen_setting_notification).getVisibility());
        assertEquals(View.GONE, recommended.findViewById(R.id.recommen_setting_overlay).getVisibility());
        shadowOf(notifications).setNotificationsEnabled(true);
        controller.pause().resume();
        assertEquals(View.GONE, recommended.findViewById(R.id.recommen_setting_notification).getVisibility());
        // Once both are allowed, a freshly launched list hides the banner.
        assertEquals(View.GONE, launch().findViewById(R.id.recommended_setting_container).getVisibility());
    }

    @Test
    public void theListAsksForNotificationsAndOpensTheirSettingsWhenBlocked() {
        AlarmListActivity activity = launch();
        // Without the notification permission, the first launch requests POST_NOTIFICATIONS and
        // shows no dialog.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(Alarms.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted but notifications switched off, the next launch makes no
        // request and shows the permit dialog instead.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        activity = launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.oobe_notification_permit_title), shadowOf(dialog).getTitle().toString());
        // Clears recorded starts so the next one read comes from the positive button; the check
        // reads the application's starts, not the activity's.
        shadowOf(Alarms.app()).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the started intent is checked.
        shadowOf(context.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(Alarms.app()).getNextStartedActivity().getAction());

        ShadowAlertDialog.reset();
        // Notifications are still off here, yet once overlays are allowed a further launch shows
        // no permit dialog.
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Sets the default time zone so that the local hour now is the given one. */
    private static void hourNow(int hour) {
        // Picks the whole-hour GMT offset in -12..11 that turns the current UTC hour into the
        // wanted local hour. Example: wanted 20 with UTC hour 3 gives 20 - 3 + 12 = 29; floorMod
        // 24 gives 5, minus 12 gives -7, and 3 - 7 = -4, which is 20 on the day before. Minutes
        // are left as they are.
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
        // %+d always writes a sign, giving IDs such as GMT-7 or GMT+5.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    private void ringOnce() {
        // Opens the ringing screen for alarm 1 and destroys it at once: one ringing screen per
        // call.
        Robolectric.buildActivity(AlarmShakeActivity.class, new Intent(context, AlarmShakeActivity.class).putExtra("id", 1)).setup().destroy();
    }

    @Test
    public void theRatePromptComesWhenRingingScreensCountedDownOncePerDayAndStops() {
        launch();
        hourNow(20);
        SharedPreferences prefs = context.getSharedPreferences(AlarmPreference.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Seeds the rate-prompt counter at 2 together with a stored day in the past.
        prefs.edit().putInt(AlarmPreference.SUGGEST_EVALUATION_COUNTER_KEY_NAME, 2)
                .putInt(AlarmPreference.SUGGEST_EVALUATION_DATE_KEY_NAME, 20000101).commit();
        ringOnce();
        // After two ringing screens on the same day, a launch at 20:00 is expected to show no
        // prompt.
        ringOnce();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Putting the stored day back in the past lets the next ringing screen count again.
        prefs.edit().putInt(AlarmPreference.SUGGEST_EVALUATION_DATE_KEY_NAME, 20000101).commit();
        ringOnce();

        // After that ring, the prompt still stays away at 07:00 but appears at 03:00.
        hourNow(7);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        hourNow(3);
        AlarmListActivity activity = launch();
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.eval_1st_request_dialog_title), shadowOf(first).getTitle().toString());
        // Negative on the first prompt brings the second; negative on the second opens the store
        // URL with ACTION_VIEW.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(context.getMainLooper()).idle();
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.eval_2nd_request_dialog_title), shadowOf(second).getTitle().toString());
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(context.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(context.getString(R.string.google_play_url), store.getDataString());

        ShadowAlertDialog.reset();
        // Once the store has been offered, a later launch shows no prompt.
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void declaringTheFirstPromptThanksAndStopsAsking() {
        launch();
        hourNow(23);
        SharedPreferences prefs = context.getSharedPreferences(AlarmPreference.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A counter of 0 at 23:00 makes the first prompt appear on the next launch.
        prefs.edit().putInt(AlarmPreference.SUGGEST_EVALUATION_COUNTER_KEY_NAME, 0).commit();
        launch();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Positive on the first prompt leads to the thank-you message, and a later launch asks
        // nothing.
        shadowOf(context.getMainLooper()).idle();
        assertEquals(context.getString(R.string.eval_thankyou_dialog_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aChangedAndroidReleaseSchedulesEnabledAlarmsAgainOnce() {
        launch();
        // Enables the 08:00 alarm (row 1, id 2), then removes its schedule so that only the
        // release check can restore it.
        checkbox(launch(), 1).performClick();
        AlarmCommonDefs.cancelAlarm(context, 2);
        // Storing a release string that differs from the running one makes the next launch treat
        // it as a system update.
        context.getSharedPreferences(AlarmPreference.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(AlarmPreference.BUILD_VERSION_RELEASE_KEY_NAME, "older").commit();
        launch();
        assertEquals(context.getString(R.string.system_update_alert_message), ShadowToast.getTextOfLatestToast());
        // The update toast shows and only enabled alarms are scheduled again: alarm 2 for its next
        // weekend 08:00, and the disabled alarm 1 not at all.
        assertEquals(Alarms.nextTrigger(8, 0, new boolean[]{false, false, false, false, false, true, true}), Alarms.scheduled("a2").get(0).getTriggerAtMs());
        assertTrue(Alarms.scheduled("a1").isEmpty());
        ShadowToast.reset();
        // A second launch shows no toast, so the rescheduling happens once per change.
        launch();
        assertNull(ShadowToast.getLatestToast());
    }
}
