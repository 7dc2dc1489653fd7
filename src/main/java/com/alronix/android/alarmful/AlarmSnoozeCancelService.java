package com.alronix.android.alarmful;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Started by a tap on the snooze notification: cancels the snooze of the alarm id in the
 * "snooze_id" extra, removes its notification, shows a toast and stops.
 */
public class AlarmSnoozeCancelService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int id = intent.getIntExtra(AlarmCommonDefs.ALARM_START_FROM_SNOOZE_NOTIFIATION_ID, AlarmCommonDefs.ALARM_DB_INVALID_VALUE);
        AlarmCommonDefs.cancelSnooze(this, id);
        AlarmCommonDefs.cancelSnoozeNotification(this, new AlarmSettingDb(this), id);
        Toast.makeText(this, getResources().getString(R.string.toast_cancel_snooze), Toast.LENGTH_SHORT).show();
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
