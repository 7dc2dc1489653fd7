package com.alronix.android.alarmful;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.IOnKeyguardExitResult;
import android.view.IWindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Test helpers: alarms stored through AlarmSettingDb and what AlarmManager holds. */
final class Alarms {
    static final int VOLUME = 50;
    static final int SNOOZE_MINUTES = 5;
    static final int SHAKES = 5;

    private Alarms() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores an alarm: sound from MediaStoreProvider, vibration on, 5 min snooze, 2 sums at level 2, 5 shakes. */
    static int insert(boolean enable, int time, boolean[] days) {
        return insert(enable, time, days, MediaStoreProvider.SOUND.toString(), SHAKES);
    }

    /** Stores an alarm as above, with this sound (null for none) and number of shakes. */
    static int insert(boolean enable, int time, boolean[] days, String sound, int shakes) {
        return new AlarmSettingDb(app()).insert(enable, time, AlarmSettingDb.getDayValue(days),
                sound, VOLUME, 1, true, true, SNOOZE_MINUTES, 0, 2, 2, 2, shakes);
    }

    /** Snoozes alarm id from its stop/snooze screen, as the user does once it has been shaken off. */
    static void snooze(int id) {
        Robolectric.buildActivity(AlarmActivity.class, new Intent(app(), AlarmActivity.class).putExtra("id", id))
                .setup().get().findViewById(R.id.alarm_snooze_button).performClick();
    }

    /** Keeps back the keyguard's answers to context's exitKeyguardSecurely(), as a locked screen does, in the list returned. */
    static List<IOnKeyguardExitResult> heldKeyguardAnswers(Context context) {
        List<IOnKeyguardExitResult> answers = new ArrayList<>();
        ReflectionHelpers.setField(context.getSystemService(KeyguardManager.class), "mWM",
                Proxy.newProxyInstance(IWindowManager.class.getClassLoader(), new Class<?>[]{IWindowManager.class},
                        (proxy, method, args) -> {
                            answers.add((IOnKeyguardExitResult) args[0]);
                            return null;
                        }));
        return answers;
    }

    /** Monday-first days with only today set, or with every day but today when today is false. */
    static boolean[] today(boolean today) {
        int index = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        boolean[] days = new boolean[7];
        for (int i = 0; i < 7; i++) days[i] = (i == index) == today;
        return days;
    }

    static boolean[] everyDay() {
        return new boolean[]{true, true, true, true, true, true, true};
    }

    /** The scheduled alarms whose intent has this type ("a" + id for an alarm, "s" + id for a snooze). */
    static List<ScheduledAlarm> scheduled(String type) {
        List<ScheduledAlarm> result = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (type.equals(shadowOf(alarm.operation).getSavedIntent().getType())) result.add(alarm);
        }
        return result;
    }

    /** Fires the one scheduled alarm of this type and returns the service intent it started. */
    static Intent fire(String type) {
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(scheduled(type).get(0));
        shadowOf(app().getMainLooper()).idle();
        return shadowOf(app()).getNextStartedService();
    }

    /** The next time at hh:mm, at least a second ahead, on one of the Monday-first days. */
    static long nextTrigger(int hour, int minute, boolean[] days) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.SECOND, 1);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        while (c.before(now) || !days[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7]) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }
}
