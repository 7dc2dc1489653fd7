/*
 * Robolectric tests of AlarmListActivity. They cover the default alarms stored on first launch,
 * the no-ringtone dialog when MediaStoreProvider is not installed, and the clock redrawn on
 * time-tick broadcasts. They also cover the date row shown only under the ja qualifier and the
 * banner placed in the ad container. describe() and now() turn the table rows and the current time
 * into strings that the tests compare.
 */
package com.alronix.android.alarmful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {

    @Test
    public void firstLaunchStoresTheDefaultAlarmsAndLaterLaunchesListThem() {
        MediaStoreProvider.install();
        AlarmListActivity first = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        // Two defaults: 07:00 Monday to Friday and 08:00 Saturday and Sunday, both off.
        assertEquals("07:00 1111100 off|08:00 0000011 off", describe(first));
        assertTrue(new AlarmSettingDb(first).hasAlarm());
        assertEquals(View.GONE, first.findViewById(R.id.recommended_setting_container).getVisibility());

        // A later launch lists the same two rows, not four.
        AlarmListActivity later = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        assertEquals("07:00 1111100 off|08:00 0000011 off", describe(later));
    }

    @Test
    public void aDeviceWithoutAlarmSoundGetsTheNoRingtoneDialogAndTheScreenEnds() {
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.toast_no_ringtone), shadowOf(dialog).getMessage().toString());
        // No sound installed, so the table stays empty.
        assertEquals("", describe(activity));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dialog's click handling before checking that the screen finishes.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The initial-boot flag is still set after this path.
        assertTrue(AlarmPreference.isInitialBoot(activity));
    }

    @Test
    public void timeTickShowsTheTimeAndTheDateRowIsHiddenOutsideJapanese() {
        MediaStoreProvider.install();
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        TextView time = activity.findViewById(R.id.ala_currentTime);
        String before = time.getText().toString();
        // 61 minutes of looper time leave the text unchanged; the test expects it to change only
        // on the ACTION_TIME_TICK broadcast.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals(before, time.getText().toString());
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(now(), time.getText().toString());
        // Confirms the tick really changed the text, since the clock has moved past the minute
        // shown at launch.
        assertFalse(before.equals(now()));
        assertEquals(View.GONE, activity.findViewById(R.id.ala_currentDate_month_day).getVisibility());
    }

    @Test
    @Config(qualifiers = "ja")
    public void theDateRowShowsInJapanese() {
        MediaStoreProvider.install();
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        TextView date = activity.findViewById(R.id.ala_currentDate_month_day);
        Calendar c = Calendar.getInstance();
        assertEquals(View.VISIBLE, date.getVisibility());
        // Calendar months are zero-based, hence the + 1; the parts are unpadded and joined by
        // dots.
        assertEquals(c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.DAY_OF_MONTH), date.getText().toString());
    }

    @Test
    public void theBannerIsAddedToTheAdContainer() {
        MediaStoreProvider.install();
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        FrameLayout container = activity.findViewById(R.id.ad_view_container);
        // The AdView is the second child, at index 1; the spacer is found by its id inside the
        // same container.
        assertEquals(2, container.getChildCount());
        assertTrue(container.getChildAt(1) instanceof AdView);
        float density = activity.getResources().getDisplayMetrics().density;
        // The spacer is 50 dp converted to pixels and truncated: density 2.0 gives 100 and density
        // 1.5 gives 75.
        assertEquals((int) (50 * density), container.findViewById(R.id.ad_spacer).getLayoutParams().height);
    }

    /** The time as the app reads it (android.text.format.Time, on Robolectric's clock). */
    static String now() {
        Time t = new Time();
        t.setToNow();
        // Zero-padded 24-hour time, so hour 7 and minute 5 give 07:05.
        return String.format("%02d:%02d", t.hour, t.minute);
    }

    /** Each row as "HH:MM days on/off", days Monday first as 1/0, rows joined by "|". */
    static String describe(AlarmListActivity activity) {
        TableLayout table = activity.findViewById(R.id.alarmListTable);
        StringBuilder sb = new StringBuilder();
        // Each row holds a left LinearLayout (the time text at 0 and seven day toggles at 1) and
        // the on/off CheckBox at index 2; the casts fail if that layout changes.
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            LinearLayout left = (LinearLayout) row.getChildAt(0);
            LinearLayout days = (LinearLayout) left.getChildAt(1);
            sb.append(r == 0 ? "" : "|").append(((TextView) left.getChildAt(0)).getText()).append(' ');
            for (int i = 0; i < 7; i++) sb.append(((ToggleButton) days.getChildAt(i)).isChecked() ? 1 : 0);
            sb.append(((CheckBox) row.getChildAt(2)).isChecked() ? " on" : " off");
        }
        return sb.toString();
    }
}
