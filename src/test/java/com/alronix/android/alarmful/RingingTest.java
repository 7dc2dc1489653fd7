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
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    private Context context;
    private int id;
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
        BellService.IS_SERVICE_RUNNING = false;
        BellService.RINGING_ID = -1;
    }

    private ServiceController<BellService> ring(Intent intent) {
        return Robolectric.buildService(BellService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void theScheduledAlarmRingsOnASelectedDay() {
        AlarmCommonDefs.setAlarm(context, 715, id);
        Intent start = Alarms.fire("a" + id);
        assertEquals(BellService.class.getName(), start.getComponent().getClassName());
        assertEquals(id, start.getIntExtra("id", 0));

        ServiceController<BellService> controller = ring(start);
        BellService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        MediaPlayer player = ReflectionHelpers.getField(service, "mPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * Alarms.VOLUME / 100, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        Intent shake = shadowOf(Alarms.app()).getNextStartedActivity();
        assertEquals(AlarmShakeActivity.class.getName(), shake.getComponent().getClassName());
        assertEquals(id, shake.getIntExtra("id", 0));
        assertEquals(id, BellService.RINGING_ID);
        assertEquals(id, AlarmPreference.getAlarmingId(context));
        assertEquals(Alarms.nextTrigger(7, 15, Alarms.everyDay()), Alarms.scheduled("a" + id).get(0).getTriggerAtMs());
        assertTrue(Alarms.scheduled("a" + other).isEmpty());

        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(-1, AlarmPreference.getAlarmingId(context));
        assertFalse(BellService.IS_SERVICE_RUNNING);
    }

    @Test
    public void onAnotherDayNothingRingsButTheNextOccurrenceIsScheduled() {
        int notToday = Alarms.insert(true, 900, Alarms.today(false));
        BellService service = ring(new Intent(context, BellService.class).putExtra("id", notToday)).get();
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(Alarms.app()).getNextStartedActivity());
        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(-1, BellService.RINGING_ID);
        assertEquals(Alarms.nextTrigger(9, 0, Alarms.today(false)), Alarms.scheduled("a" + notToday).get(0).getTriggerAtMs());
    }

    @Test
    public void shakingTheAlarmCountOfTimesOpensTheStopScreenAndBackDoesNothing() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        AlarmShakeActivity activity = Robolectric.buildActivity(AlarmShakeActivity.class,
                new Intent(context, AlarmShakeActivity.class).putExtra("id", id)).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.alarm_shake_message)).getText().toString().contains(" " + Alarms.SHAKES + " "));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        long t = 1_000_000_000L;
        for (int i = 1; i < Alarms.SHAKES; i++, t += 400_000_000L) {
            shake(sensors, accelerometer, t, 25f);
            shake(sensors, accelerometer, t + 100_000_000L, 25f);   // the same swing
            shake(sensors, accelerometer, t + 200_000_000L, 9.8f);  // resting: gravity only
            assertEquals(String.valueOf(i), ((TextView) activity.findViewById(R.id.alarm_shake_counter)).getText().toString());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        shake(sensors, accelerometer, t, 25f);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getIntExtra("id", 0));
        assertTrue(activity.isFinishing());
    }

    private static void shake(SensorManager sensors, Sensor sensor, long timestamp, float x) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, 0f, 0f}).setTimestamp(timestamp).build());
    }

    @Test
    public void stopEndsRingingAndOpensTheList() {
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(context, AlarmActivity.class).putExtra("id", id)).setup().get();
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
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.alarm_snooze_button).performClick();
        long after = System.currentTimeMillis();
        assertEquals(BellService.class.getName(), shadowOf(Alarms.app()).getNextStoppedService().getComponent().getClassName());
        long trigger = Alarms.scheduled("s" + id).get(0).getTriggerAtMs();
        assertTrue(trigger >= before + Alarms.SNOOZE_MINUTES * 60_000L && trigger <= after + Alarms.SNOOZE_MINUTES * 60_000L);
        assertTrue(Alarms.scheduled("s" + other).isEmpty());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(AlarmCommonDefs.ALARM_NOTIFICATION_SNOOZE_TAG, id);
        assertEquals("Alarm of 07:15 snoozed. Tap to cancel the snooze.", shadowOf(notification).getContentText().toString());
        assertEquals("Snoozing for 5 min.", ShadowToast.getTextOfLatestToast());
        assertEquals(AlarmListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSnoozeRingsAgain() {
        Alarms.snooze(id);
        Intent start = Alarms.fire("s" + id);
        assertEquals(id, start.getIntExtra("id", 0));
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

        Robolectric.buildActivity(AlarmListActivity.class).setup();
        Intent shake = shadowOf(Alarms.app()).getNextStartedActivity();
        assertEquals(AlarmShakeActivity.class.getName(), shake.getComponent().getClassName());
        assertEquals(id, shake.getIntExtra("id", 0));

        shadowOf(Alarms.app()).clearNextStartedActivities();
        Robolectric.buildActivity(AlarmSetting.class, new Intent(context, AlarmSetting.class).putExtra("id", other)).setup();
        shake = shadowOf(Alarms.app()).getNextStartedActivity();
        assertEquals(AlarmShakeActivity.class.getName(), shake.getComponent().getClassName());
        assertEquals(id, shake.getIntExtra("id", 0));
    }
}
