/*
 * Runs the ringing-alarm screen, shown over the lock screen with the screen kept on. onCreate adds
 * window flags to show over and dismiss the keyguard; the keyguard-exit callback then takes a wake
 * lock, and onDestroy releases it and clears the flags. The alarm id comes from the intent, but
 * BellService.RINGING_ID wins when it is valid and differs. Stop stops the alarm, shows a toast,
 * opens AlarmListActivity marked as after-alarming and finishes. Snooze also schedules the snooze
 * and its notification from the database row for the id. A handler auto-closes the screen through
 * the stop path, and BACK is ignored.
 */
package com.alronix.android.alarmful;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AlarmActivity extends Activity {
    private int mId = 0;
    private AlarmSettingDb mDb;
    /**
     * That is 600000 - 10000 = 590000 ms after onCreate.
     */
    private static final int AUTO_CLOSE_DURATION = 10 * 60 * 1000 - 10 * 1000 ;  // 10 min - 10 sec
    private static final float ALARM_CURRENT_TIME_FONT_ZOOM_RATIO = 3.0f;
    private static final float SNOOZE_BUTTON_TEXT_ZOOM_RATIO = 1.5f;
    /**
     * Taken in the keyguard callback and released in onDestroy; each instance holds its own.
     */
    private PowerManager.WakeLock mWakeLock;
    private CurrentTimePicker currentTimePicker = null;
    private Runnable mAutoCloseRunnable;
    /**
     * Created during construction, so it is bound to the main looper, and the auto-close runnable
     * runs on the UI thread.
     */
    private Handler mAutoCloseHandler=new Handler();
    private AdManager mAdManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disableWakeLockAndKeyguard();
        mDb = new AlarmSettingDb(getApplicationContext());

        setContentView(R.layout.alarm);
        AlarmCommonDefs.setStatusBarColor(this, getWindow());
        setupButtons();
        TextView currentTime = findViewById(R.id.alarm_current_time);
        currentTimePicker = new CurrentTimePicker(currentTime);
        AlarmCommonDefs.setupCurrentTime(this, currentTime, ALARM_CURRENT_TIME_FONT_ZOOM_RATIO, currentTimePicker);
        setVolumeControlStream(AudioManager.STREAM_ALARM);

        // A missing extra gives 0, which the check below replaces only when a valid ringing id
        // exists.
        mId = getIntent().getIntExtra("id", 0);
        if (mId != BellService.RINGING_ID && BellService.RINGING_ID != AlarmCommonDefs.ALARMING_ID_INVALID) {
            // Sometimes, old id is passed. old id had used last time and it's alarm setting may have been deleted.
            // If such old id is sent, RINGING_ID has a correct id.
            Log.d("alronix", "old id is passed. mId = " + mId + "  RINGING_ID=" + BellService.RINGING_ID);
            mId = BellService.RINGING_ID;
        }

        AlarmPreference.decrementSuggestEvaluationCounter(this);
        setupAutoClose();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // The banner is shown only when this extra is 2; a missing extra defaults to 1, meaning no
        // banner. It is loaded on the first resume only, so a later resume adds no second one.
        int alarm_popup = intent.getIntExtra(AlarmCommonDefs.ALARM_POPUP, AlarmCommonDefs.ALARM_POPUP_POPUPED);
        // The check on mAdManager keeps a later resume from creating a second AdManager and
        // banner.
        if (alarm_popup == AlarmCommonDefs.ALARM_POPUP_NOT_POPUPED && mAdManager == null) {
            mAdManager = new AdManager(this, this);
            FrameLayout adContainer = findViewById(R.id.ad_view_container);
            mAdManager.loadAdBanner(adContainer, getString(R.string.adUnitId_ringing));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable first keeps a destroyed activity from stopping the alarm
        // or setting the auto-close flag later.
        unsetupAutoClose();
        reenableWakeLockAndKeyguard();
        AlarmCommonDefs.unsetupCurrentTime(this, currentTimePicker);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ignore BACK key, but other keys are handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning here without calling super means the default back handling never starts
            // for this key, so only the buttons or the timer close the screen.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setupAutoClose() {
        mAutoCloseRunnable=new Runnable() {
            @Override
            public void run() {
                mAutoCloseHandler.removeCallbacks(mAutoCloseRunnable);
                // The flag is stored before stopAlarmAllProcedure finishes the activity, so the
                // list screen it opens can see it.
                setAlarmingAutoCloseFlag();
                stopAlarmAllProcedure();
            }
        };
        mAutoCloseHandler.postDelayed(mAutoCloseRunnable, AUTO_CLOSE_DURATION);
    }
    private void unsetupAutoClose() {
        mAutoCloseHandler.removeCallbacks(mAutoCloseRunnable);
    }
    private void setAlarmingAutoCloseFlag() {
        AlarmPreference.setAlarmingAutoCloseFlag(this, AlarmPreference.ALARMING_AUTO_CLOSE_TRUE);
    }
    private int getButtonHeight() {
        DisplayMetrics dMetrics = getResources().getDisplayMetrics(); // use dpi information.

        final double BUTTON_HEIGHT_RATIO = 0.49;
        // Dividing by density and then multiplying by it again leaves 49% of the width in pixels;
        // for example, a 1080 px width gives (int)529.2 = 529.
        int buttonHeight = (int)(dMetrics.widthPixels / dMetrics.density * BUTTON_HEIGHT_RATIO * getResources().getDisplayMetrics().density);

        return buttonHeight;
    }

    private void disableWakeLockAndKeyguard() {
        final KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // These flags show the window over the lock screen and ask to dismiss a non-secure
        // keyguard; reenableWakeLockAndKeyguard clears the same set.
        int flagOrList = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        getWindow().addFlags(flagOrList);

        // The wake lock is taken inside the callback, whatever the success value, so it is null
        // until the callback has run. A callback after onDestroy takes none, as nothing would
        // release it.
        km.exitKeyguardSecurely( new KeyguardManager.OnKeyguardExitResult() {
            public void onKeyguardExitResult(boolean success) {
                // If this callback arrives after onDestroy, it takes no lock, because nothing
                // would release it.
                if (isDestroyed()) {
                    return;
                }

                // Keep the screen awake while the alarm is shown.
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquiring, and ON_AFTER_RELEASE
                // keeps it on briefly after release.
                int mode = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
                mWakeLock = pm.newWakeLock(mode, "FindMyPhone");
                mWakeLock.acquire();
            }
        });
    }

    private void reenableWakeLockAndKeyguard() {
        // The lock is still null if the keyguard callback never ran, and isHeld stops a second
        // release.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        int flagOrList = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        getWindow().clearFlags(flagOrList);
    }

    private void setupButtons() {
        Button stop_button = findViewById(R.id.alarm_stop_button);
        Button snooze_button = findViewById(R.id.alarm_snooze_button);

        stop_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarmAllProcedure();
            }
        });

        snooze_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alarm is stopped before the snooze is set, and the snooze, notification and
                // toast each re-read the database row for mId.
                stopAlarm();
                setSnooze();
                setSnoozeNotification();
                showSetSnoozeToast();
                startAlarmListActivity();
                finish();
            }
        });
        snooze_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, snooze_button.getTextSize() * SNOOZE_BUTTON_TEXT_ZOOM_RATIO);
    }

    private void stopAlarmAllProcedure() {
        stopAlarm();
        showStopAlarmToast();
        startAlarmListActivity();
        finish();
    }
    private void startAlarmListActivity() {
        Intent intent = new Intent(AlarmActivity.this, AlarmListActivity.class);
        // CLEAR_TOP brings an existing list activity forward and removes the activities above it,
        // instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(AlarmCommonDefs.AFTER_ALARMING_EXTRA_NAME, AlarmCommonDefs.AFTER_ALARMING_YES);
        startActivity(intent);
    }

    private void showStopAlarmToast() {
        Toast.makeText(this, getResources().getString(R.string.toast_stop_alarm), Toast.LENGTH_SHORT).show();
    }
    private void showSetSnoozeToast() {
        Cursor cursor = mDb.query(mId);
        // This reads the snooze duration column from the cursor returned for mId and closes the
        // cursor before building the text.
        int snooze_minute = cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
        cursor.close();
        String mes = getResources().getString(R.string.toast_set_snooze);
        // replaceAll treats the placeholder string from resources as a regular expression and
        // replaces every match with the minutes, for example "5".
        mes = mes.replaceAll(getResources().getString(R.string.replacedStr_snooze_duration), String.valueOf(snooze_minute));
        Toast.makeText(this, mes, Toast.LENGTH_SHORT).show();
    }

    private void setSnoozeNotification() {
        Cursor cursor = mDb.query(mId);
        int time = cursor.getInt(AlarmSettingDb.DB_INDEX_TIME);
        int snooze_minute = cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
        cursor.close();

        int hour = AlarmSettingDb.getHour(time);
        int min = AlarmSettingDb.getMin(time);

        // The stored time is split into hour and minute and padded; for example, hour 7 and minute
        // 5 give "07:05".
        AlarmCommonDefs.setSnoozeNotification(this, mId, String.format("%02d:%02d", hour, min), snooze_minute);
    }

    private void stopAlarm() {
        AlarmCommonDefs.stopAlarm(this);
    }

    private void setSnooze() {
        Cursor cursor = mDb.query(mId);
        int snooze_after_minute = cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
        AlarmCommonDefs.setSnooze(this, mId, snooze_after_minute);
        // The cursor is closed only after setSnooze, but the duration was already copied out, so
        // the order does not affect the value passed.
        cursor.close();
    }
}
