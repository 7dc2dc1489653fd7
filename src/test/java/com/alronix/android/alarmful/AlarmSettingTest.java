/*
 * Robolectric tests of the AlarmSetting editor for one stored alarm. setUp stores an enabled
 * every-day alarm and a disabled 06:30 weekday alarm, registers media info for PICKED, and opens
 * the editor on the weekday alarm. The tests edit every setting and save, try a denied permission
 * and an empty sound pick before backing out, and delete after confirming. row() reads the stored
 * values back through AlarmSettingDb, and Alarms.scheduled shows what ends up scheduled.
 */
package com.alronix.android.alarmful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingTest {
    /**
     * Monday first: Monday to Friday set, Saturday and Sunday clear.
     */
    private static final boolean[] WEEKDAYS = {true, true, true, true, true, false, false};
    private static final Uri PICKED = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "2");
    private Context context;
    private int id;
    private int other;
    private AlarmSetting activity;

    @Before
    public void setUp() {
        MediaStoreProvider.install();
        context = Alarms.app();
        // Gives PICKED a 30000 ms media entry so ShadowMediaPlayer can load it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, PICKED), new ShadowMediaPlayer.MediaInfo(30000, 0));
        other = Alarms.insert(true, 600, Alarms.everyDay());
        id = Alarms.insert(false, 630, WEEKDAYS);
        activity = Robolectric.buildActivity(AlarmSetting.class, new Intent(context, AlarmSetting.class).putExtra("id", id)).setup().get();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private Cursor row() {
        return new AlarmSettingDb(context).query(id);
    }

    /** The system's answer to the permission request that the sound row made. */
    private void permissionResult(int result) {
        // Checks that READ_MEDIA_AUDIO was requested and drops any pending started activity. It
        // then calls the result callback directly with request code 1.
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivityForResult();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, new int[]{result});
    }

    @Test
    public void editingEverySettingThenSaveStoresItTurnsItOnAndReschedules() {
        assertEquals(MediaStoreProvider.TITLE, text(R.id.setting_sound_val));
        // The defaults come from Alarms.insert: a 5 min snooze and 5 shakes.
        assertEquals("5 min", text(R.id.setting_snooze_duration_val));
        assertEquals("5 times", text(R.id.setting_shake_val));

        TimePicker picker = activity.findViewById(R.id.setting_time_picker);
        picker.setHour(9);
        picker.setMinute(45);
        ((ToggleButton) activity.findViewById(R.id.setting_day_mon)).setChecked(false);
        ((ToggleButton) activity.findViewById(R.id.setting_day_sun)).setChecked(true);

        activity.findViewById(R.id.setting_snooze_duration_row).performClick();
        // Item 4 of the snooze list is expected to read 10 min.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("10 min", text(R.id.setting_snooze_duration_val));

        activity.findViewById(R.id.setting_shake_row).performClick();
        AlertDialog shakeDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shakeDialog.findViewById(R.id.shake_numberPicker)).setValue(3);
        shakeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dialog's positive-click handling before the label is checked.
        shadowOf(context.getMainLooper()).idle();
        assertEquals("20 times", text(R.id.setting_shake_val));

        activity.findViewById(R.id.setting_sound_row).performClick();
        // The permission is granted in the shadow as well as reported as granted to the callback.
        shadowOf(Alarms.app()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        permissionResult(PackageManager.PERMISSION_GRANTED);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        ((TextView) activity.findViewById(R.id.setting_sound_val)).setText("");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, PICKED));
        assertEquals(MediaStoreProvider.TITLE, text(R.id.setting_sound_val));

        activity.findViewById(R.id.setting_save).performClick();
        assertTrue(activity.isFinishing());
        Cursor c = row();
        assertEquals(1, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        // Time is stored as hour * 100 + minute, so 9:45 gives 945 and 6:30 gave 630.
        assertEquals(945, c.getInt(AlarmSettingDb.DB_INDEX_TIME));
        assertEquals(111101, c.getInt(AlarmSettingDb.DB_INDEX_DAY));
        assertEquals(PICKED.toString(), c.getString(AlarmSettingDb.DB_INDEX_SOUND));
        assertEquals(10, c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION));
        assertEquals(20, c.getInt(AlarmSettingDb.DB_INDEX_SHAKE_NUM));
        c.close();
        // Monday first, after the edits above: Monday cleared and Sunday set.
        boolean[] days = {false, true, true, true, true, false, true};
        // Saving turns the alarm on, so it is scheduled for the next 09:45 on those days.
        assertEquals(Alarms.nextTrigger(9, 45, days), Alarms.scheduled("a" + id).get(0).getTriggerAtMs());
    }

    @Test
    public void aDeniedPermissionOrAnEmptyPickChangesNothing() {
        activity.findViewById(R.id.setting_sound_row).performClick();
        // Denied: a please-permit dialog shows and no picker is started.
        permissionResult(PackageManager.PERMISSION_DENIED);
        assertEquals(context.getString(R.string.please_permit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(Alarms.app()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // With the permission already granted, tapping the row is expected to start the picker
        // without a new request.
        activity.findViewById(R.id.setting_sound_row).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null picked URI brings the sound-not-found toast and keeps the stored sound.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        assertEquals(context.getString(R.string.alarm_sound_not_found), ShadowToast.getTextOfLatestToast());

        ((TimePicker) activity.findViewById(R.id.setting_time_picker)).setHour(11);
        // Back discards the changed hour, so the row keeps 630, stays off, keeps the original
        // sound, and nothing is scheduled.
        activity.findViewById(R.id.setting_back).performClick();
        assertTrue(activity.isFinishing());
        Cursor c = row();
        assertEquals(0, c.getInt(AlarmSettingDb.DB_INDEX_ENABLE));
        assertEquals(630, c.getInt(AlarmSettingDb.DB_INDEX_TIME));
        assertEquals(MediaStoreProvider.SOUND.toString(), c.getString(AlarmSettingDb.DB_INDEX_SOUND));
        c.close();
        assertTrue(Alarms.scheduled("a" + id).isEmpty());
    }

    @Test
    public void deleteAsksThenRemovesTheRowAndCancelsItsAlarmSnoozeAndNotification() {
        // Both alarms are scheduled and id is snoozed, so the delete must remove id's alarm,
        // snooze and notification while other stays scheduled.
        AlarmCommonDefs.setAlarm(context, 630, id);
        AlarmCommonDefs.setAlarm(context, 600, other);
        Alarms.snooze(id);

        activity.findViewById(R.id.setting_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.confirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the confirmation click's handling before the results are checked.
        shadowOf(context.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        Cursor c = row();
        assertEquals(0, c.getCount());
        c.close();
        assertTrue(Alarms.scheduled("a" + id).isEmpty());
        assertTrue(Alarms.scheduled("s" + id).isEmpty());
        assertEquals(1, Alarms.scheduled("a" + other).size());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(AlarmCommonDefs.ALARM_NOTIFICATION_SNOOZE_TAG, id));
    }
}
