/*
 * Challenge screen for a firing alarm: it shows over the lock screen, keeps the display lit and
 * asks the user to solve arithmetic problems on an on-screen keypad. onCreate reads the alarm row
 * chosen by the intent's "id" extra. That load must come before the UI setup and the first
 * problem, because the progress text reads mCalcNum and problem generation reads mCalcLevel. After
 * mCalcNum correct answers it starts AlarmActivity for the same id and finishes. A mute button
 * silences the alarm stream for 30 seconds. onDestroy releases the wake lock, clears the
 * lock-screen flags and puts the volume back if a mute is still active.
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
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Random;

public class AlarmCalcActivity extends Activity {

    /**
     * Zoom factor passed to AlarmCommonDefs.setupCurrentTime to scale the clock text.
     */
    private static final float ALARM_CURRENT_TIME_FONT_ZOOM_RATIO = 3.0f;
    /**
     * Alarm row id taken from the intent's "id" extra, or 0 when the extra is absent; used for
     * every database query and passed on to AlarmActivity.
     */
    private int mId = 0;
    /**
     * Static, so the lock is shared by every instance of this activity; it is assigned only inside
     * the keyguard exit callback and released in onDestroy.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    private AlarmSettingDb mDb;
    private CurrentTimePicker currentTimePicker = null;

    private int mCalcLevel = -1;
    private int mCalcNum = -1;
    /**
     * Stored as a percentage: setAlarmVolume divides it by 100 before scaling to the stream
     * maximum.
     */
    private int mSoundVolume = -1;

    /**
     * Count of correct answers so far; the challenge ends when it reaches mCalcNum.
     */
    private int mCalcAnsweredNum = 0;
    /**
     * Expected result of the problem on screen, set by initializeMathProblem and compared in
     * checkAnswer.
     */
    private int mAnswer = -1;
    /**
     * Milliseconds, so the mute lasts 30 seconds.
     */
    private final int ALARM_CALC_MUTE_DURATION = 30 * 1000;

    /**
     * True between a mute tap and the delayed restore, so onDestroy knows whether the volume still
     * needs putting back.
     */
    private boolean mOnMute = false;

    /**
     * Pixel side length for the digit buttons; backspace and enter use 1.5 times this width.
     */
    private int mNumberButtonHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Computed from display metrics only, so it does not depend on the layout set below.
        mNumberButtonHeight = getButtonHeight();

        mDb = new AlarmSettingDb(getApplicationContext());
        setContentView(R.layout.alarm_calc);

        // Google Mobile Ads SDK を初期化します。
        MobileAds.initialize(getApplicationContext(),
                getString(R.string.ad_app_id));
        AdView adView = findViewById(R.id.setting_ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        TextView timeText = findViewById(R.id.alarm_currentTime);
        currentTimePicker = new CurrentTimePicker(timeText);

        AlarmCommonDefs.setupCurrentTime(this, timeText, ALARM_CURRENT_TIME_FONT_ZOOM_RATIO,
                currentTimePicker);

        // ボリュームキーでのアラームボリューム変更を、アラームボリューム
        // に固定する
        setVolumeControlStream(AudioManager.STREAM_ALARM);

        Intent i = getIntent();
        mId = i.getIntExtra("id", 0);

        loadCalcSettingData();
        setupUiComponents();
        initializeMathProblem();

        disableWakeLockAndKeyguard();

        AlarmPreference.decrementSuggestEvaluationCounter(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        reenableWakeLockAndKeyguard();
        AlarmCommonDefs.unsetupCurrentTime(this, currentTimePicker);

        if (mOnMute) {
            // The activity can close while a 30-second mute is running; without this the alarm
            // stream would stay at zero.
            setAlarmVolume(mSoundVolume);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of BACK is consumed, so the activity's default back handling never
        // sees it and the user cannot leave without solving; every other key goes to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private int getButtonHeight() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float widthPixels = displayMetrics.widthPixels / displayMetrics.density;
        // Converting pixels to dp and back cancels out, so the result is widthPixels / 6.5. For
        // example, with 1080 px and density 3: 360 dp / 6.5 = 55.38, times 3 = 166 px.
        return (int) (widthPixels / 6.5
                * getResources().getDisplayMetrics().density);
    }

    private void disableWakeLockAndKeyguard() {
        // ダイアログを表示して、キーガードを解除する
        KeyguardManager keyguardmanager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

        // アクリビティのディスプレイフラグにオン
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // キーガード解除のコールバック
        keyguardmanager.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
            // The wake lock is acquired whatever the success value is, so the screen stays bright
            // even if the keyguard was not dismissed.
            public void onKeyguardExitResult(boolean success) {
                // 画面点灯をキープ
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "FindMyPhone");
                mWakeLock.acquire();
            }
        });
    }

    private void reenableWakeLockAndKeyguard() {
        // 画面点灯解除
        if(mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();

        // キーガード抑制を解除
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    private void loadCalcSettingData() {
        // Reads level, problem count and volume from the row for mId, then closes the cursor.
        Cursor cursor = mDb.query(mId);

        mCalcLevel = cursor.getInt(AlarmSettingDb.DB_INDEX_CALC_LEVEL);
        mCalcNum = cursor.getInt(AlarmSettingDb.DB_INDEX_CALC_NUM);
        mSoundVolume = cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME);

        cursor.close();
    }

    private void setupUiComponents() {
        // アラーム一時停止(30秒ボリューム0)ボタン
        Button muteButton = findViewById(R.id.alarm_calc_30sec_mute);
        muteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Volume 0 maps to stream level 0 in setAlarmVolume.
                        setAlarmVolume(0);
                        mOnMute = true;
                        // 30秒間ミュートにして、その後復活する
                        Handler handler = new Handler();
                        // Each tap posts its own restore, so after two taps the first restore ends
                        // the mute 30 seconds after the first tap, and the second restore sets the
                        // same volume again later.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setAlarmVolume(mSoundVolume);
                                mOnMute = false;
                            }
                        }, ALARM_CALC_MUTE_DURATION);
                    }
                });

        final EditText answerEditText = findViewById(R.id.alarm_calc_answer);
        // EditTextボックスのタッチイベントを無効化するためのリスナー
        // softkeyboardを表示させないようにする。
        answerEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The input type is set to TYPE_NULL only for the length of this touch, so the
                // EditText still handles the touch without raising the soft keyboard; the old type
                // is restored afterwards. Returning true consumes the event.
                EditText edittext = (EditText) v;
                int inType = edittext.getInputType();
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.onTouchEvent(event);
                edittext.setInputType(inType);
                return true;
            }
        });

        TextView progressTextView = findViewById(R.id.alarm_calc_progress);
        // Initial progress, such as "0 / 3" followed by the unit string.
        progressTextView.setText("0 / " + String.valueOf(mCalcNum) + " "
                + getResources().getString(R.string.calc_time_unit));

        Button num1Button = findViewById(R.id.button1);
        setupNumberButton(answerEditText, num1Button, 1);

        Button num2Button = findViewById(R.id.button2);
        setupNumberButton(answerEditText, num2Button, 2);

        Button num3Button = findViewById(R.id.button3);
        setupNumberButton(answerEditText, num3Button, 3);

        Button num4Button = findViewById(R.id.button4);
        setupNumberButton(answerEditText, num4Button, 4);

        Button num5Button = findViewById(R.id.button5);
        setupNumberButton(answerEditText, num5Button, 5);

        Button num6Button = findViewById(R.id.button6);
        setupNumberButton(answerEditText, num6Button, 6);

        Button num7Button = findViewById(R.id.button7);
        setupNumberButton(answerEditText, num7Button, 7);

        Button num8Button = findViewById(R.id.button8);
        setupNumberButton(answerEditText, num8Button, 8);

        Button num9Button = findViewById(R.id.button9);
        setupNumberButton(answerEditText, num9Button, 9);

        Button num0Button = findViewById(R.id.button0);
        setupNumberButton(answerEditText, num0Button, 0);

        ImageButton bsButton = findViewById(R.id.button_bs);
        bsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String currentAnswerStr = answerEditText.getText().toString();
                        // Removes only the last character; on an empty field the text stays empty.
                        if (currentAnswerStr != null && currentAnswerStr.length() > 0) {
                            currentAnswerStr = currentAnswerStr.substring(0, currentAnswerStr.length() - 1);
                        } else {
                            currentAnswerStr = "";
                        }
                        answerEditText.setText(currentAnswerStr);
                    }
                });
        bsButton.getLayoutParams().height = mNumberButtonHeight;
        bsButton.getLayoutParams().width = (int) (mNumberButtonHeight * 1.5);

        ImageButton enterButton = findViewById(R.id.button_enter);
        enterButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tryAnswerStr = answerEditText.getText().toString();
                        // An empty answer counts as 0, so pressing enter with nothing typed only
                        // succeeds when the answer is 0.
                        if (tryAnswerStr.length() == 0) {
                            tryAnswerStr = "0";
                        }
                        int tryAnswer;
                        try {
                            // Only digits can be typed, so parsing fails only when the value is
                            // too large for an int; that case gets the same toast as a wrong
                            // answer and the problem stays.
                            tryAnswer = Integer.parseInt(tryAnswerStr);
                        } catch (NumberFormatException e) {
                            // 桁数が多すぎる入力は不正解として扱う
                            showToast(getResources().getString(R.string.calc_wrong));
                            return;
                        }
                        if (checkAnswer(tryAnswer)) {
                            mCalcAnsweredNum++;
                            // With mCalcNum = 3, the third correct answer makes the count 3, and 3
                            // >= 3 starts AlarmActivity and closes this screen. A count of 0 or
                            // less ends the challenge on the first correct answer.
                            if (mCalcAnsweredNum >= mCalcNum) {
                                showToast(getResources().getString(R.string.calc_clear));
                                startAlarmActivity();
                                finish();
                            } else {
                                showToast(getResources().getString(R.string.calc_correct));
                                TextView progressTextView = findViewById(R.id.alarm_calc_progress);
                                // A new problem is drawn only after a correct answer; a wrong
                                // answer keeps both the problem and the typed text.
                                progressTextView.setText(
                                        mCalcAnsweredNum + " / " + mCalcNum);
                                initializeMathProblem();
                            }
                        } else {
                            showToast(getResources().getString(R.string.calc_wrong));
                        }
                    }
                });
        enterButton.getLayoutParams().height = mNumberButtonHeight;
        enterButton.getLayoutParams().width = (int) (mNumberButtonHeight * 1.5);
    }

    private void showToast(String str) {
        Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
        toast.show();
    }

    private void setupNumberButton(EditText answerEditText, Button button,
                                    int number) {
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Appends the digit to the current text; the next line moves the cursor so
                        // it stays at the end.
                        answerEditText.setText(answerEditText.getText() + String.valueOf(number));
                        // EditTextのカーソル位置を末尾に移動
                        answerEditText.setSelection(
                                answerEditText.getText().length());
                    }
                });
        button.getLayoutParams().width = mNumberButtonHeight;
        button.getLayoutParams().height = mNumberButtonHeight;
    }

    private void initializeMathProblem() {
        EditText answerEditText = findViewById(R.id.alarm_calc_answer);
        // Clears the previous entry so the new problem starts with an empty answer.
        answerEditText.setText("");

        TextView problemTextView = findViewById(R.id.alarm_calc_problem);
        Random rand = new Random();
        int left, center, right;
        // Any level not listed below leaves the problem text and mAnswer unchanged.
        switch (mCalcLevel) {
            case AlarmSettingDb.DB_CALC_LEVEL_0: // 1桁の足し算のみ
                // Both operands are 1 to 9, so answers range from 2 to 18.
                left = rand.nextInt(9) + 1;
                right = rand.nextInt(9) + 1;
                mAnswer = left + right;
                problemTextView.setText(String.valueOf(left) + " + " + String.valueOf(right) + " =");
                break;
            case AlarmSettingDb.DB_CALC_LEVEL_1: // 2桁の足し算、1桁の引き算
                left = rand.nextInt(90) + 10;  // 10 - 99
                right = rand.nextInt(9) + 1;
                // The parity of left picks the operator. An odd left is at least 11 and right is
                // at most 9, so the difference is never below 2.
                if ((left % 2) == 0) {
                    mAnswer = left + right;
                    problemTextView.setText(String.valueOf(left) + " + " + String.valueOf(right) + " =");
                } else {
                    mAnswer = left - right;
                    problemTextView.setText(String.valueOf(left) + " - " + String.valueOf(right) + " =");
                }
                break;
            case AlarmSettingDb.DB_CALC_LEVEL_2: // 2桁の足し算、引き算
                left = rand.nextInt(90) + 10;  // 10 - 99
                right = rand.nextInt(90) + 10;
                if ((left % 2) == 0) {
                    mAnswer = left + right;
                    problemTextView.setText(String.valueOf(left) + " + " + String.valueOf(right) + " =");
                } else {
                    int tmp;
                    // 正の数で引き算になるようにする
                    if (left < right) {
                        tmp = left;
                        left = right;
                        right = tmp;
                    }
                    mAnswer = left - right;
                    problemTextView.setText(String.valueOf(left) + " - " + String.valueOf(right) + " =");
                }
                break;
            case AlarmSettingDb.DB_CALC_LEVEL_3: // 3つの数字の足し算、引き算
                left = rand.nextInt(50) + 50;  // 50 - 99
                center = rand.nextInt(99) + 1;  // 1 - 99
                right = rand.nextInt(50) + 1;   // 1 - 50
                if ((left % 2) == 0) {
                    // The smallest case is 50 + 1 - 50 = 1, so a subtraction problem here never
                    // has a negative answer.
                    mAnswer = left + center - right;
                    problemTextView.setText(String.valueOf(left) + " + " + String.valueOf(center) + " - " +
                            String.valueOf(right) + " = ");
                } else {
                    mAnswer = left + center + right;
                    problemTextView.setText(String.valueOf(left) + " + " + String.valueOf(center) + " + " +
                            String.valueOf(right) + " = ");
                }
                break;
            case AlarmSettingDb.DB_CALC_LEVEL_4: // 3つの数字の足し算、引き算
                left = rand.nextInt(500) + 500;  // 500 - 999
                center = rand.nextInt(999) + 1;  // 1 - 999
                right = rand.nextInt(500) + 1;   // 1 - 500
                if ((left % 2) == 0) {
                    // The smallest case is 500 + 1 - 500 = 1, so this level's subtraction also
                    // stays positive.
                    mAnswer = left + center - right;
                    problemTextView.setText(String.valueOf(left) + " + " + String.valueOf(center) + " - " +
                            String.valueOf(right) + " = ");
                } else {
                    mAnswer = left + center + right;
                    problemTextView.setText(String.valueOf(left) + " + " + String.valueOf(center) + " + " +
                            String.valueOf(right) + " = ");
                }
                break;
        }
    }

    private boolean checkAnswer(int tryAnswer) {
        return tryAnswer == mAnswer;
    }

    private void setAlarmVolume(int volume) {
        AudioManager am =
                (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_ALARM,
                (int) (((float)volume / 100) * am.getStreamMaxVolume(AudioManager.STREAM_ALARM)), 0);
    }

    private void startAlarmActivity() {
        Intent i = new Intent(this, AlarmActivity.class);
        // NEW_TASK starts AlarmActivity in its own task; this activity finishes right after the
        // call.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("id", mId);
        this.startActivity(i);
    }

    private void showStopAlarmToast() {
        Toast toast = Toast.makeText(this,
                getResources().getString(R.string.toast_stop_alarm),
                Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showSetSnoozeToast() {
        Cursor cursor = mDb.query(mId);

        int snoozeDuration = cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);

        cursor.close();

        // replaceAll treats the placeholder resource as a regular expression and puts the snooze
        // minutes in its place.
        String text = getResources().getString(R.string.toast_set_snooze).replaceAll(
                getResources().getString(R.string.replacedStr_snooze_duration),
                String.valueOf(snoozeDuration));

        Toast toast = Toast.makeText(this,
                text, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void setSnoozeNotification() {
        Cursor cursor = mDb.query(mId);

        int time = cursor.getInt(AlarmSettingDb.DB_INDEX_TIME);
        int snoozeDuration = cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);

        cursor.close();

        AlarmCommonDefs.setSnoozeNotification(this, mId,
                String.format("%02d:%02d", AlarmSettingDb.getHour(time), AlarmSettingDb.getMin(time)),
                snoozeDuration);
    }

    private void stopAlarm() {
        Intent i = new Intent(this, BellService.class);
        // Stops BellService.
        stopService(i);
    }

    private void setSnooze() {
        Cursor cursor = mDb.query(mId);

        int snoozeDuration = cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
        // The row's snooze duration and id are handed to AlarmCommonDefs.setSnooze.
        AlarmCommonDefs.setSnooze(this, mId, snoozeDuration);

        cursor.close();
    }
}
