/*
 * Drives the ringing path under Robolectric. A fired schedule intent starts BellService, which
 * plays the sound, vibrates and opens AlarmShakeActivity; enough shakes there open AlarmActivity,
 * whose stop and snooze buttons end the ringing. setUp installs the media store and stores two
 * enabled every-day alarms, 06:30 and 07:15, so tests can check that only the alarm that rang is
 * scheduled or snoozed. Effects are read from shadows: started intents, the private player,
 * vibration, toasts, notifications, wake locks and pending schedules. tearDown clears the static
 * ringing state that BellService keeps.
 */
package com.alronix.android.alarmful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.IOnKeyguardExitResult;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    private Context context;
    /**
     * The 07:15 alarm, which most tests ring.
     */
    private int id;
    /**
     * The 06:30 alarm, used to check that nothing is scheduled or snoozed for an alarm that did
     * not ring.
     */
    private int other;

    @Before
    public void setUp() {
        MediaStoreProvider.install();
        context = Alarms.app();
        other = Alarms.insert(true, 630, Alarms.everyDay());
        id = Alarms.insert(true, 715, Alarms.everyDay());
    }

    @After
    public void tearDown() {
        // BellService keeps these in static fields; resetting them keeps one test's ringing state
        // out of the next.
        BellService.IS_SERVICE_RUNNING = false;
        BellService.RINGING_ID = -1;
    }

    private ServiceController<BellService> ring(Intent intent) {
        // Creates the service and delivers one start command with start id 1.
        return Robolectric.buildService(BellService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void theScheduledAlarmRingsOnASelectedDay() {
        AlarmCommonDefs.setAlarm(context, 715, id);
        // Schedules the alarm for 07:15 and fires its "a" schedule, which yields the intent that
        // must start BellService.
        Intent start = Alarms.fire("a" + id);
        assertEquals(BellService.class.getName(), start.getComponent().getClassName());
        assertEquals(id, start.getIntExtra("id", 0));

        ServiceController<BellService> controller = ring(start);
        BellService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The player is read from the private mPlayer field by reflection.
        MediaPlayer player = ReflectionHelpers.getField(service, "mPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Alarm-stream volume must be VOLUME percent of the maximum, rounded down by integer
        // division; for example, a maximum of 7 with VOLUME 60 gives 420 / 100 = 4.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * Alarms.VOLUME / 100, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        Intent shake = shadowOf(Alarms.app()).getNextStartedActivity();
        assertEquals(AlarmShakeActivity.class.getName(), shake.getComponent().getClassName());
        assertEquals(id, shake.getIntExtra("id", 0));
        assertEquals(id, BellService.RINGING_ID);
        assertEquals(id, AlarmPreference.getAlarmingId(context));
        // Ringing schedules the next 07:15 for this alarm and leaves the other alarm unscheduled.
        assertEquals(Alarms.nextTrigger(7, 15, Alarms.everyDay()), Alarms.scheduled("a" + id).get(0).getTriggerAtMs());
        assertTrue(Alarms.scheduled("a" + other).isEmpty());

        // Destroying the service must release the player, stop vibration and clear both the stored
        // ringing id and the running flag.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(-1, AlarmPreference.getAlarmingId(context));
        assertFalse(BellService.IS_SERVICE_RUNNING);
    }

    @Test
    public void onAnotherDayNothingRingsButTheNextOccurrenceIsScheduled() {
        // An enabled 09:00 alarm whose days exclude today.
        int notToday = Alarms.insert(true, 900, Alarms.today(false));
        BellService service = ring(new Intent(context, BellService.class).putExtra("id", notToday)).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());   // due after startForegroundService()
        // The service stops itself without opening the shake screen or vibrating, yet the alarm's
        // next occurrence is still scheduled.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(Alarms.app()).getNextStartedActivity());
        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(-1, BellService.RINGING_ID);
        assertEquals(Alarms.nextTrigger(9, 0, Alarms.today(false)), Alarms.scheduled("a" + notToday).get(0).getTriggerAtMs());

        // skipped while another alarm rings: that bell rings on and still stops fully
        ServiceController<BellService> ringing = ring(new Intent(context, BellService.class).putExtra("id", id));
        MediaPlayer player = ReflectionHelpers.getField(ringing.get(), "mPlayer");
        // A second start command, start id 2, for the off-day alarm while the other alarm rings
        // must neither stop the service nor change RINGING_ID.
        ringing.withIntent(new Intent(context, BellService.class).putExtra("id", notToday)).startCommand(0, 2);
        assertFalse(shadowOf(ringing.get()).isStoppedBySelf());
        assertEquals(id, BellService.RINGING_ID);
        // Destroying the service still releases the first alarm's player and stops vibration.
        ringing.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void aSoundThatCannotBePlayedFallsBackToTheDefaultAlarmSound() {
        Uri missing = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "404");
        // Sound 404 throws IOException when set as the player's source, and the default alarm URI
        // is given media info so that it can play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, missing), new IOException("no such sound"));
        Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, fallback), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // An unplayable stored sound and a null sound must both end with the player started on the
        // default alarm URI.
        for (String sound : new String[]{missing.toString(), null}) {
            int alarm = Alarms.insert(true, 900, Alarms.everyDay(), sound, Alarms.SHAKES);
            MediaPlayer player = ReflectionHelpers.getField(ring(new Intent(context, BellService.class).putExtra("id", alarm)).get(), "mPlayer");
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
            assertEquals(DataSource.toDataSource(context, fallback), shadowOf(player).getDataSource());
        }
    }

    @Test
    public void shakingTheAlarmCountOfTimesOpensTheStopScreenAndBackDoesNothing() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        AlarmShakeActivity activity = Robolectric.buildActivity(AlarmShakeActivity.class,
                new Intent(context, AlarmShakeActivity.class).putExtra("id", id)).setup().get();
        // The message must show the shake count as a separate word.
        assertTrue(((TextView) activity.findViewById(R.id.alarm_shake_message)).getText().toString().contains(" " + Alarms.SHAKES + " "));
        // Back is consumed, since dispatchKeyEvent returns true, and the screen does not finish.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        // Sensor timestamps are in nanoseconds: t starts at 1 s and each round adds 400 ms.
        long t = 1_000_000_000L;
        for (int i = 1; i < Alarms.SHAKES; i++, t += 400_000_000L) {
            // Each round sends a swing of 25 twice, 100 ms apart, and then a resting reading of
            // 9.8. The counter must rise by exactly one per round, so the repeated swing is not
            // counted twice; for example, the first round runs at 1.0, 1.1 and 1.2 s and shows 1.
            shake(sensors, accelerometer, t, 25f);
            shake(sensors, accelerometer, t + 100_000_000L, 25f);   // the same swing
            shake(sensors, accelerometer, t + 200_000_000L, 9.8f);  // resting: gravity only
            assertEquals(String.valueOf(i), ((TextView) activity.findViewById(R.id.alarm_shake_counter)).getText().toString());
        }
        // After SHAKES - 1 rounds, no screen has opened yet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The last swing reaches the count: AlarmActivity opens for the same id and this screen
        // finishes.
        shake(sensors, accelerometer, t, 25f);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getIntExtra("id", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oneShakeHandsThePopupTypeOnToTheStopScreen() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The last argument, where the other inserts pass Alarms.SHAKES, is 1 here, so a single
        // swing completes the count.
        int once = Alarms.insert(true, 900, Alarms.everyDay(), MediaStoreProvider.SOUND.toString(), 1);
        AlarmShakeActivity activity = Robolectric.buildActivity(AlarmShakeActivity.class,
                new Intent(context, AlarmShakeActivity.class).putExtra("id", once).putExtra("alarm_popup", 2)).setup().get();
        shake(sensors, accelerometer, 1_000_000_000L, 25f);
        // The alarm_popup value of 2 reaches the stop screen unchanged.
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("alarm_popup", 0));
    }

    private static void shake(SensorManager sensors, Sensor sensor, long timestamp, float x) {
        // Only x is set, with y and z at zero, so the reading's magnitude equals x: 25 for a swing
        // and 9.8 at rest.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, 0f, 0f}).setTimestamp(timestamp).build());
    }

    @Test
    public void stopEndsRingingAndOpensTheList() {
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(context, AlarmActivity.class).putExtra("id", id)).setup().get();
        // Stop must stop BellService, show the stop toast and open the list with
        // AFTER_ALARMING_EXTRA_NAME set to 1. The screen then finishes and no snooze is scheduled.
        activity.findViewById(R.id.alarm_stop_button).performClick();
        assertEquals(BellService.class.getName(), shadowOf(Alarms.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(context.getString(R.string.toast_stop_alarm), ShadowToast.getTextOfLatestToast());
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(1, list.getIntExtra(AlarmCommonDefs.AFTER_ALARMING_EXTRA_NAME, -1));
        assertTrue(activity.isFinishing());
        assertTrue(Alarms.scheduled("s" + id).isEmpty());
    }

    @Test
    public void snoozeEndsRingingSchedulesTheSnoozeAndNotifies() {
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(context, AlarmActivity.class).putExtra("id", id)).setup().get();
        // before and after bracket the click, so the snooze trigger must lie SNOOZE_MINUTES after
        // some instant between them.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.alarm_snooze_button).performClick();
        long after = System.currentTimeMillis();
        assertEquals(BellService.class.getName(), shadowOf(Alarms.app()).getNextStoppedService().getComponent().getClassName());
        long trigger = Alarms.scheduled("s" + id).get(0).getTriggerAtMs();
        assertTrue(trigger >= before + Alarms.SNOOZE_MINUTES * 60_000L && trigger <= after + Alarms.SNOOZE_MINUTES * 60_000L);
        // Only the alarm whose screen was snoozed gets an "s" schedule.
        assertTrue(Alarms.scheduled("s" + other).isEmpty());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The snooze notification is posted under the snooze tag with the alarm id as its number,
        // and its text names the 07:15 time.
        Notification notification = shadowOf(notifications).getNotification(AlarmCommonDefs.ALARM_NOTIFICATION_SNOOZE_TAG, id);
        assertEquals("Alarm of 07:15 snoozed. Tap to cancel the snooze.", shadowOf(notification).getContentText().toString());
        assertEquals("Snoozing for 5 min.", ShadowToast.getTextOfLatestToast());
        assertEquals(AlarmListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumingTheStopScreenAddsNoSecondBanner() {
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(context, AlarmActivity.class).putExtra("id", id).putExtra("alarm_popup", 2)).setup();
        // A pause/resume cycle must not add another banner, so the container keeps the spacer and
        // one banner.
        controller.pause().resume();
        ViewGroup container = controller.get().findViewById(R.id.ad_view_container);
        assertEquals(2, container.getChildCount());   // the spacer and one banner
    }

    @Test
    public void aKeyguardAnswerAfterTheScreenIsGoneOrReplacedLeavesNoWakeLockHeld() {
        // answered after stop, once the stop screen is destroyed
        ActivityController<AlarmActivity> stop = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(context, AlarmActivity.class).putExtra("id", id));
        // The answers list is taken before setup; answer later expects exactly one pending
        // keyguard request in it, made while the screen started.
        List<IOnKeyguardExitResult> answers = Alarms.heldKeyguardAnswers(stop.get());
        stop.setup();
        stop.get().findViewById(R.id.alarm_stop_button).performClick();
        stop.pause().stop().destroy();
        // Replying only after stop and destroy must leave no wake lock held.
        answer(answers);
        assertNoWakeLockHeld();

        // a second shake screen opened over the first while both answers come
        ActivityController<AlarmShakeActivity> first = Robolectric.buildActivity(AlarmShakeActivity.class,
                new Intent(context, AlarmShakeActivity.class).putExtra("id", id));
        List<IOnKeyguardExitResult> firstAnswers = Alarms.heldKeyguardAnswers(first.get());
        first.setup();
        ActivityController<AlarmShakeActivity> second = Robolectric.buildActivity(AlarmShakeActivity.class,
                new Intent(context, AlarmShakeActivity.class).putExtra("id", id));
        List<IOnKeyguardExitResult> secondAnswers = Alarms.heldKeyguardAnswers(second.get());
        second.setup();
        answer(firstAnswers);
        // The latest wake lock just after the first screen's answer; it must no longer be held
        // once the second answer has come and the first screen is destroyed.
        PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
        answer(secondAnswers);
        first.pause().stop().destroy();
        assertFalse(firstLock.isHeld());
        second.pause().stop().destroy();
        assertNoWakeLockHeld();

        // answered after the alarm broadcast has been handled
        List<IOnKeyguardExitResult> receiverAnswers = Alarms.heldKeyguardAnswers(context);
        // The receiver handles this alarm's "a" schedule, and the keyguard answer arrives only
        // afterwards.
        new AlarmingReceiver().onReceive(context, new Intent().setType("a" + id));
        answer(receiverAnswers);
        assertNoWakeLockHeld();
    }

    private static void answer(List<IOnKeyguardExitResult> answers) {
        // Exactly one pending request is expected; it is answered with true, and the
        // RemoteException the interface declares becomes a test failure.
        assertEquals(1, answers.size());
        try {
            answers.get(0).onKeyguardExitResult(true);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertNoWakeLockHeld() {
        // Only the most recently created wake lock is checked; null means none was ever created.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock == null || !lock.isHeld());
    }

    @Test
    public void theSnoozeRingsAgain() {
        // Snoozes the alarm and fires its "s" schedule, which must carry the same id.
        Alarms.snooze(id);
        Intent start = Alarms.fire("s" + id);
        assertEquals(id, start.getIntExtra("id", 0));
        // Clears earlier starts so the next one recorded comes from ringing.
        shadowOf(Alarms.app()).clearNextStartedActivities();
        ring(start);
        Intent shake = shadowOf(Alarms.app()).getNextStartedActivity();
        assertEquals(AlarmShakeActivity.class.getName(), shake.getComponent().getClassName());
        assertEquals(id, BellService.RINGING_ID);
    }

    @Test
    public void resumingTheListOrTheSettingsWhileRingingReopensTheShakeScreen() {
        AlarmPreference.setBootFlag(context);
        ring(new Intent(context, BellService.class).putExtra("id", id));
        shadowOf(Alarms.app()).clearNextStartedActivities();

        // While the alarm rings, opening the list must start the shake screen for the ringing id.
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        Intent shake = shadowOf(Alarms.app()).getNextStartedActivity();
        assertEquals(AlarmShakeActivity.class.getName(), shake.getComponent().getClassName());
        assertEquals(id, shake.getIntExtra("id", 0));

        shadowOf(Alarms.app()).clearNextStartedActivities();
        // The settings screen is opened for the other alarm, yet the shake screen it starts
        // carries the ringing id.
        Robolectric.buildActivity(AlarmSetting.class, new Intent(context, AlarmSetting.class).putExtra("id", other)).setup();
        shake = shadowOf(Alarms.app()).getNextStartedActivity();
        assertEquals(AlarmShakeActivity.class.getName(), shake.getComponent().getClassName());
        assertEquals(id, shake.getIntExtra("id", 0));
    }
}
