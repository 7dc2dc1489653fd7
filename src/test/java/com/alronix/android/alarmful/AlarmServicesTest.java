/*
 * Robolectric tests of what happens while and after an alarm rings. They cover AlarmActivity
 * closing itself when unanswered, the list showing the auto-close notice once, and snooze
 * notification taps handled by AlarmSnoozeCancelService. They also cover AlarmStartupResetter
 * scheduling alarms again after boot and package updates. setUp stores an enabled 07:15 alarm and
 * a disabled 08:00 alarm, both every day. Scheduled alarms are then looked up by intent type
 * through Alarms.scheduled.
 */
package com.alronix.android.alarmful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlarmServicesTest {
    private Context context;
    private int id;
    private int off;

    @Before
    public void setUp() {
        MediaStoreProvider.install();
        context = Alarms.app();
        id = Alarms.insert(true, 715, Alarms.everyDay());
        off = Alarms.insert(false, 800, Alarms.everyDay());
    }

    @Test
    public void anUnansweredAlarmClosesItselfAndTheListTellsOnce() {
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(context, AlarmActivity.class).putExtra("id", id)).setup();
        AlarmActivity activity = controller.get();
        // At 600 - 11 = 589 seconds of looper time the screen is still open; by 590 seconds it has
        // finished.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMinutes(10).minusSeconds(11));
        assertFalse(activity.isFinishing());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        // Closing also stops BellService and opens the alarm list.
        assertEquals(BellService.class.getName(), shadowOf(Alarms.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(AlarmListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();

        // With the boot flag set, the first list launch shows the auto-close message. Resetting
        // ShadowAlertDialog lets the second launch prove that no dialog follows.
        AlarmPreference.setBootFlag(context);
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.alarming_auto_close_message), shadowOf(dialog).getMessage().toString());
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anAnsweredAlarmDoesNotCloseItselfLater() {
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(context, AlarmActivity.class).putExtra("id", id)).setup();
        controller.get().findViewById(R.id.alarm_stop_button).performClick();
        controller.destroy();
        // Takes the stop caused by the stop button off the queue, so the later null check sees
        // only stops from the following ten minutes.
        shadowOf(Alarms.app()).getNextStoppedService();
        shadowOf(context.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertNull(shadowOf(Alarms.app()).getNextStoppedService());
        // After an answered alarm, the auto-close flag reads 0.
        assertEquals(0, AlarmPreference.getAlarmingAutoCloseFlag(context));
    }

    @Test
    public void tappingASnoozeNotificationCancelsOnlyThatAlarmsSnooze() {
        // A second enabled alarm at 13:30 is scheduled, and both alarms are snoozed, so two snooze
        // notifications share the same tag under different ids.
        int second = Alarms.insert(true, 1330, Alarms.everyDay());
        AlarmCommonDefs.setAlarm(context, 1330, second);
        Alarms.snooze(id);
        Alarms.snooze(second);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // contentIntent is a PendingIntent; its saved intent is what a tap would start.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(AlarmCommonDefs.ALARM_NOTIFICATION_SNOOZE_TAG, second).contentIntent).getSavedIntent();
        assertEquals(AlarmSnoozeCancelService.class.getName(), tap.getComponent().getClassName());

        // Starting the service with that intent runs onStartCommand once with startId 1.
        AlarmSnoozeCancelService service = Robolectric.buildService(AlarmSnoozeCancelService.class, tap).create().startCommand(0, 1).get();
        assertTrue(Alarms.scheduled("s" + second).isEmpty());
        assertNull(shadowOf(notifications).getNotification(AlarmCommonDefs.ALARM_NOTIFICATION_SNOOZE_TAG, second));
        assertEquals(1, Alarms.scheduled("s" + id).size());
        assertNotNull(shadowOf(notifications).getNotification(AlarmCommonDefs.ALARM_NOTIFICATION_SNOOZE_TAG, id));
        assertEquals(context.getString(R.string.toast_cancel_snooze), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Cancelling the snooze leaves the alarm itself scheduled.
        assertEquals(1, Alarms.scheduled("a" + second).size());
    }

    @Test
    public void bootAndUpdatesScheduleEveryEnabledAlarmAgain() {
        // Each action schedules the enabled alarm at its next 07:15 and the disabled one not at
        // all; cancelAlarm clears the alarm so the next pass starts empty.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            new AlarmStartupResetter().onReceive(context, new Intent(action));
            assertEquals(Alarms.nextTrigger(7, 15, Alarms.everyDay()), Alarms.scheduled("a" + id).get(0).getTriggerAtMs());
            assertTrue(Alarms.scheduled("a" + off).isEmpty());
            AlarmCommonDefs.cancelAlarm(context, id);
        }
        // ACTION_PACKAGE_REPLACED schedules nothing for another package's URI and schedules only
        // for this app's own package.
        new AlarmStartupResetter().onReceive(context, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        assertTrue(Alarms.scheduled("a" + id).isEmpty());
        new AlarmStartupResetter().onReceive(context, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + context.getPackageName())));
        assertEquals(1, Alarms.scheduled("a" + id).size());
        assertTrue(Alarms.scheduled("a" + off).isEmpty());
    }
}
