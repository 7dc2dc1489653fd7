/*
 * Robolectric tests of AlarmCalcActivity, opened for one stored alarm. setUp stores two enabled
 * every-day alarms and opens the screen on the second one. The tests drive the screen only through
 * its views: answer() parses the shown problem, type() clicks one digit button per character, and
 * enter() presses enter. They then check the toasts, the progress line, the next started activity
 * and the alarm stream volume.
 */
package com.alronix.android.alarmful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlarmCalcActivityTest {
    /**
     * Indexed by digit value, so type() maps a character c to DIGITS[c - '0']; the order must stay
     * 0 to 9.
     */
    private static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
    private Context context;
    private int id;
    private ActivityController<AlarmCalcActivity> controller;
    private AlarmCalcActivity activity;

    @Before
    public void setUp() {
        // Comes before any alarm is stored, since Alarms.insert takes its sound from
        // MediaStoreProvider.SOUND.
        MediaStoreProvider.install();
        context = Alarms.app();
        Alarms.insert(true, 600, Alarms.everyDay());
        id = Alarms.insert(true, 700, Alarms.everyDay());   // 2 sums at level 2
        // setup() takes the activity through create, start and resume, so its views exist before
        // any test runs; the "id" extra names the stored alarm.
        controller = Robolectric.buildActivity(AlarmCalcActivity.class, new Intent(context, AlarmCalcActivity.class).putExtra("id", id)).setup();
        activity = controller.get();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Solves the shown problem, "a + b =" or "a - b =". */
    private int answer() {
        // Splits on single spaces, so "12 + 34 =" gives [12, +, 34, =]; the loop takes operator
        // and operand pairs from index 1 and stops before the trailing "=" (i = 3 fails 4 < 4),
        // giving 46.
        String[] t = text(R.id.alarm_calc_problem).trim().split(" ");
        int result = Integer.parseInt(t[0]);
        for (int i = 1; i + 1 < t.length; i += 2) {
            result += (t[i].equals("+") ? 1 : -1) * Integer.parseInt(t[i + 1]);
        }
        return result;
    }

    private void type(String digits) {
        for (char c : digits.toCharArray()) activity.findViewById(DIGITS[c - '0']).performClick();
    }

    private void enter() {
        activity.findViewById(R.id.button_enter).performClick();
    }

    @Test
    public void solvingTheAlarmsCountOfSumsOpensTheStopScreen() {
        // Expects exactly two-digit operands, one operator and a trailing "=".
        assertTrue(text(R.id.alarm_calc_problem).matches("\\d\\d [+-] \\d\\d ="));
        assertEquals("0 / 2 " + context.getString(R.string.calc_time_unit), text(R.id.alarm_calc_progress));
        // A true return means the activity consumed the back key rather than passing it on.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // Types the correct answer plus a trailing 5; one backspace must remove only the 5, as the
        // next assertion checks.
        type(answer() + "5");
        activity.findViewById(R.id.button_bs).performClick();
        assertEquals(String.valueOf(answer()), text(R.id.alarm_calc_answer));
        // Appending 1 makes the entry wrong, so the wrong-answer toast shows and progress stays at
        // 0 of 2.
        type("1");
        enter();
        assertEquals(context.getString(R.string.calc_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(text(R.id.alarm_calc_progress).startsWith("0 / 2"));
        // Eleven nines exceed the int range on their own; the test expects only the wrong-answer
        // toast.
        type("99999999999");
        enter();
        assertEquals(context.getString(R.string.calc_wrong), ShadowToast.getTextOfLatestToast());

        while (!text(R.id.alarm_calc_answer).isEmpty()) activity.findViewById(R.id.button_bs).performClick();
        // With the field cleared, the correct answer moves progress to 1 of 2, empties the field
        // and starts no activity yet.
        type(String.valueOf(answer()));
        enter();
        assertEquals(context.getString(R.string.calc_correct), ShadowToast.getTextOfLatestToast());
        assertEquals("1 / 2", text(R.id.alarm_calc_progress));
        assertEquals("", text(R.id.alarm_calc_answer));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // answer() now reads the new problem shown after the first correct one; solving it
        // completes the second and last sum.
        type(String.valueOf(answer()));
        enter();
        assertEquals(context.getString(R.string.calc_clear), ShadowToast.getTextOfLatestToast());
        // The last sum opens AlarmActivity for the same alarm id and finishes this screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getIntExtra("id", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void muteSilencesTheAlarmFor30SecondsOrUntilTheScreenCloses() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The volume expected after the mute ends is the stream maximum scaled by the stored
        // VOLUME percentage, using integer division; for example, a maximum of 7 gives 7 * 50 /
        // 100 = 3.
        int volume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * Alarms.VOLUME / 100;
        activity.findViewById(R.id.alarm_calc_30sec_mute).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Advances 29 seconds of looper time and the stream is still muted; one more second
        // reaches 30 and the volume is back.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // A second mute, then destroying the activity must restore the volume without waiting out
        // the 30 seconds.
        activity.findViewById(R.id.alarm_calc_30sec_mute).performClick();
        assertFalse(volume == audio.getStreamVolume(AudioManager.STREAM_ALARM));
        controller.destroy();
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
