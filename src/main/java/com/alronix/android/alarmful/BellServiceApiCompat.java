/*
 * Helpers that each pass their arguments straight to a platform constructor or call from a newer
 * API level and return its result, if any.
 */
package com.alronix.android.alarmful;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

/**
 * Static helpers that only forward their arguments to platform constructors or calls from newer
 * API levels.
 */
public final class BellServiceApiCompat {
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static void noOp() {
    }

    /**
     * Hands the foreground service type on to the three-argument startForeground of the given
     * BellService.
     */
    public static void startForegroundWithType(BellService bellService, int id, Notification notification, int foregroundServiceType) {
        bellService.startForeground(id, notification, foregroundServiceType);
    }
}
