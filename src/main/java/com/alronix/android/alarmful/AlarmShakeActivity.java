/*
 * Alarm screen shown over the lock screen that the user ends by shaking the phone a set number of
 * times; reaching that count hands off to AlarmActivity. onCreate picks the alarm id, loads the
 * alarm's shake target from AlarmSettingDb, writes it into the message and hooks a ShakeListener.
 * The activity's onResume and onPause resume and pause that listener. Each shake raises the
 * counter, and reaching the target starts AlarmActivity with the id and popup type, then finishes
 * this screen.
 */
package com.alronix.android.alarmful;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AlarmShakeActivity extends Activity {

    private static final float ALARM_CURRENT_TIME_FONT_ZOOM_RATIO = 3.0f;  // 現在時刻の文字サイズを何倍にするか

    /**
     * Each instance holds its own lock, so a second screen cannot replace the first one's.
     */
    private PowerManager.WakeLock mWakeLock;

    private static final int LOAD_AD_TIMING_OF_SHAKE_NUM = 1;

    /**
     * Row id of the alarm this screen handles; 0 if the intent carries no "id".
     */
    private int mId = 0;
    private AlarmSettingDb mDb;
    private CurrentTimePicker currentTimePicker = null;

    // 振り停止設定
    private ShakeListener mShakeListener;
    /**
     * Shakes needed to stop, read from the alarm's shakeNum column; it stays -1 only until
     * loadShakeSettingData runs.
     */
    private int mShakeNum = -1;
    private int mSoundVolume = -1;

    /**
     * Shakes seen so far, also shown on screen.
     */
    private int mShakeCounter = 0;

    private int mPopup = AlarmCommonDefs.ALARM_POPUP_POPUPED;    // 鳴動画面の種別 (2 の場合は広告を表示)

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the show-when-locked and dismiss-keyguard window flags and requests a wake lock;
        // onDestroy undoes both.
        disableWakeLockAndKeyguard();

        mDb = new AlarmSettingDb(getApplicationContext());

        setContentView(R.layout.alarm_shake);
        AlarmCommonDefs.setStatusBarColor(this, getWindow());

        TextView currentTime = findViewById(R.id.alarm_currentTime);
        currentTimePicker = new CurrentTimePicker(currentTime);
        AlarmCommonDefs.setupCurrentTime(this, currentTime, ALARM_CURRENT_TIME_FONT_ZOOM_RATIO, currentTimePicker);

        setVolumeControlStream(AudioManager.STREAM_ALARM);

        mId = getIntent().getIntExtra("id", 0);

        // When another alarm is ringing, this screen follows that alarm and not the id it was
        // started with: intent id 3 with RINGING_ID 5 gives mId 5. When RINGING_ID is invalid, the
        // intent's id stays.
        if (mId != BellService.RINGING_ID && BellService.RINGING_ID != AlarmCommonDefs.ALARMING_ID_INVALID) {
            Log.d("alronix", "old id is passed. mId = " + mId + "  RINGING_ID=" + BellService.RINGING_ID);
            mId = BellService.RINGING_ID;
        }

        // 振り停止設定データの読み込み
        loadShakeSettingData();

        // メッセージ設定
        setupShakeMessage();

        // 提案実行確率をデクリメント
        AlarmPreference.decrementSuggestEvaluationCounter(this);

        // 振り停止設定用 リスナーの取得
        mShakeListener = new ShakeListener(this);
        // The listener is created here, so onResume and onPause find one to forward to.
        mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
            @Override
            public void onShake() {
                receiveShakeEvent();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        reenableWakeLockAndKeyguard();
        AlarmCommonDefs.unsetupCurrentTime(this, currentTimePicker);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mShakeListener.onResume();
    }

    @Override
    public void onPause() {
        mShakeListener.onPause();

        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the press of the back key is consumed, so the back key cannot close the screen; its
        // release and all other keys go to default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void receiveShakeEvent() {
        mShakeCounter++;
        ((TextView)findViewById(R.id.alarm_shake_counter)).setText(String.valueOf(mShakeCounter));

        // The ad banner is loaded once, on the first shake, and only when alarm_popup is 2. This
        // comes before the count check, so one shake also passes the popup type on.
        if (mShakeCounter == LOAD_AD_TIMING_OF_SHAKE_NUM) {
            mPopup = getIntent().getIntExtra(AlarmCommonDefs.ALARM_POPUP, AlarmCommonDefs.ALARM_POPUP_POPUPED);
            if (mPopup == AlarmCommonDefs.ALARM_POPUP_NOT_POPUPED) {
                // ポップアップ種別が 2 の場合は、広告を表示する
                var adManager = new AdManager(this, this);
                FrameLayout adView = findViewById(R.id.ad_view_container);
                adManager.loadAdBanner(adView, getString(R.string.adUnitId_ringing));
            }
        }

        // A target of 20 ends on the 20th shake; with >=, a target of 0 or less ends on the first
        // shake.
        if (mShakeCounter >= mShakeNum) {
            startAlarmActivity();
            finish();
        }
    }

    private void disableWakeLockAndKeyguard() {
        KeyguardManager km = (KeyguardManager)getSystemService(Activity.KEYGUARD_SERVICE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The wake lock is acquired inside the keyguard-exit callback, so it may not be held yet
        // when onCreate() returns; after onDestroy() none is acquired, as nothing would release it.
        km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
            @Override
            public void onKeyguardExitResult(boolean success) {
                if (isDestroyed()) {
                    return;
                }
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                mWakeLock = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "FindMyPhone");
                mWakeLock.acquire();
            }
        });
    }

    private void reenableWakeLockAndKeyguard() {
        // mWakeLock stays null if the keyguard callback never ran.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    private void loadShakeSettingData() {
        Cursor c = mDb.query(mId);
        // Reads at once, because query has already moved the cursor to the row.
        mShakeNum = c.getInt(AlarmSettingDb.DB_INDEX_SHAKE_NUM);
        mSoundVolume = c.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME);
        c.close();
    }

    private void setupShakeMessage() {
        String orgText = getResources().getString(R.string.shake_message);
        // replaceAll takes a regex, but this placeholder has no special characters.
        String msg = orgText.replaceAll("_SHAKE_NUM_", String.valueOf(mShakeNum));
        ((TextView)findViewById(R.id.alarm_shake_message)).setText(msg);
    }

    // 振り回数を満たしたので、AlarmActivity を起動する.
    private void startAlarmActivity() {
        Intent activityIntent = new Intent(this, AlarmActivity.class);
        // Starts AlarmActivity as a new task; if one is already in the task, CLEAR_TOP removes the
        // activities above it.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Passes on the id this screen settled on and the popup type read on the first shake.
        activityIntent.putExtra("id", mId);
        activityIntent.putExtra(AlarmCommonDefs.ALARM_POPUP, mPopup);
        startActivity(activityIntent);
    }

    private void showStopAlarmToast() {
        Toast toast = Toast.makeText(this,
                getResources().getString(R.string.toast_stop_alarm),
                Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showSetSnoozeToast() {
        Cursor c = mDb.query(mId);
        int snoozeDuration = c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
        String orgMsg = getResources().getString(R.string.toast_set_snooze);
        // The placeholder text comes from resources and is matched as a regex.
        String text = orgMsg.replaceAll(getResources().getString(R.string.replacedStr_snooze_duration),
                String.valueOf(snoozeDuration));
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
        c.close();
    }

    private void setSnoozeNotification() {
        Cursor c = mDb.query(mId);
        int time = c.getInt(AlarmSettingDb.DB_INDEX_TIME);
        int snoozeDuration = c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
        c.close();

        // Formats HHMM time as HH:MM, so 705 becomes "07:05".
        AlarmCommonDefs.setSnoozeNotification(this, mId,
                String.format("%02d:%02d", AlarmSettingDb.getHour(time), AlarmSettingDb.getMin(time)), snoozeDuration);
    }

    private void stopAlarm() {
        // アラーム鳴動停止
        Intent intent = new Intent(this, BellService.class);
        // Stopping BellService ends the ringing.
        stopService(intent);
    }

    private void setSnooze() {
        Cursor c = mDb.query(mId);
        int snoozeDuration = c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);

        // 次のアラーム設定
        AlarmCommonDefs.setSnooze(this, mId, snoozeDuration);

        c.close();
    }
}
