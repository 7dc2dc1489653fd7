/*
 * Broadcast receiver that redraws the given time label through AlarmCommonDefs.refreshCurrentTime
 * on every broadcast it receives, without reading the intent.
 */
package com.alronix.android.alarmful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

public class CurrentTimePicker extends BroadcastReceiver {

    private TextView textView;

    public CurrentTimePicker(TextView textView) {
        super();
        this.textView = textView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmCommonDefs.refreshCurrentTime(textView);
    }

}
