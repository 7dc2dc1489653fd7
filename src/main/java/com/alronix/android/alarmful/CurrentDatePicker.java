/*
 * Broadcast receiver that redraws the day-of-week and date labels given at construction. It acts
 * only when it is delivered during the 00:00 minute and ignores the intent's contents.
 */
package com.alronix.android.alarmful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.widget.TextView;

public class CurrentDatePicker extends BroadcastReceiver {

    private TextView dayOfTheWeekTextView;
    private TextView dateTextView;

    public CurrentDatePicker(TextView dayOfTheWeekTextView, TextView dateTextView) {
        super();
        this.dayOfTheWeekTextView = dayOfTheWeekTextView;
        this.dateTextView = dateTextView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Time t = new Time();
        t.setToNow();

        // Time.setToNow uses the current time zone, so any broadcast received in the first minute
        // after local midnight refreshes the date.
        if (t.hour == 0 && t.minute == 0) {
            AlarmCommonDefs.refreshCurrentDate(context, dayOfTheWeekTextView, dateTextView);
        }
    }

}
