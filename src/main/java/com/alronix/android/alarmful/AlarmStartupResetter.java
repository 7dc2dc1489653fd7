/*
 * Re-schedules every stored alarm through AlarmCommonDefs.resetAllAlarm when a broadcast arrives,
 * unless it is a PACKAGE_REPLACED broadcast about some other package.
 */
package com.alronix.android.alarmful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmStartupResetter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("alronix", "[XXX] AlarmStartupResetter::onReceive():" + intent.getAction());

        // 自パッケージの更新時、または PACKAGE_REPLACED 以外の ACTION の場合はアラームを再設定する
        if (isOwnPkgReplaced(context, intent) || !Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            AlarmCommonDefs.resetAllAlarm(context, true);
        }

        // MY_PACKAGE_REPLACED の場合もアラームを再設定する
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            AlarmCommonDefs.resetAllAlarm(context, true);
        }
    }

    /**
     * True only for PACKAGE_REPLACED whose data is "package:" plus this app's package name.
     */
    private boolean isOwnPkgReplaced(Context context, Intent intent) {
        String action = intent.getAction();
        String dataString = intent.getDataString();
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action) &&
            dataString.equals("package:" + context.getPackageName())) {
            return true;
        }

        return false;
    }
}
