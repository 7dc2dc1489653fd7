/*
 * Receives the alarm broadcast, reads the alarm id from the intent's MIME type and starts
 * BellService with it, as a foreground service from Android O on. Before the start it asks the
 * keyguard to exit, and that callback takes a wake lock. After the start it marks itself
 * re-enabled and releases any lock it holds, so a callback arriving later takes none.
 */
package com.alronix.android.alarmful;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

public class AlarmingReceiver extends BroadcastReceiver {
	
	private Context mContext;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Set once onReceive has started the service; the keyguard callback checks it before taking a
	 * lock.
	 */
	private boolean mReenabled = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("alronix", "AlarmingReceiver is called.");

		// アラーム ID は Intent の type ("/" + ID) から取り出し、BellService に渡す
		mContext = context;
		disableWakeLockAndKeyguard();
		Intent i = new Intent(context, BellService.class);
		// The type has the form "/" plus the id, so "/12" gives 12; a non-numeric rest makes
		// parseInt throw.
		i.putExtra("id", Integer.parseInt(intent.getType().substring(1)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(i);
		} else {
			context.startService(i);
		}
		reenableWakeLockAndKeyguard();
	}
	
    private void disableWakeLockAndKeyguard() {
        KeyguardManager km = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
        km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
            @Override
            public void onKeyguardExitResult(boolean success) {
                // An answer after onReceive() has finished takes no lock, as nothing would release it.
                if (mReenabled) {
                    return;
                }
                PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE, "FindMyPhone");
                mWakeLock.acquire();
            }
        });
    }

    private void reenableWakeLockAndKeyguard() {
        mReenabled = true;
        // The lock exists only if the keyguard callback ran before this point.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
