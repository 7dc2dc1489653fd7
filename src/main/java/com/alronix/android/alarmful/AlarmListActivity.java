/*
 * Shows the stored alarms as a table with one row per database record, each row holding an HH:MM
 * time, day markers and an on/off checkbox, and lets the user add an alarm or open one for
 * editing. onCreate sets up the ad banner, the clock displays and the database helper, inserts two
 * default alarms on first boot and asks for notification permission. onResume checks the alarm and
 * permission state again, refreshes the recommended-settings banner and rebuilds the whole list
 * from the database. Ticking or clearing a checkbox writes the enable flag to the database first,
 * then schedules or cancels the alarm through AlarmCommonDefs, which reads the stored time back.
 * Rows go either in time order or to the top of the table, depending on the sort preference.
 */
package com.alronix.android.alarmful;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Every alarm row in the table has the alarm's database id as its view id, so click handlers and
 * database calls use the same id.
 */
public class AlarmListActivity extends Activity {

    /**
     * Set only in onCreate's first-boot branch and kept for the life of this instance; while true,
     * the recommended-settings banner stays hidden.
     */
    private boolean mIsFirstBoot = false;
    private boolean mUiRefreshFlag = false;

    private AlarmSettingDb mDb;

    /*** 現在日時を更新 ***/
    private CurrentTimePicker currentTimePicker = null;
    /**
     * Both clock pickers are created in onCreate and handed back to AlarmCommonDefs in onDestroy,
     * so setup and teardown stay paired.
     */
    private CurrentDatePicker currentDatePicker = null;

    /**
     * Alphas for the time text and the day markers of a row: full for an enabled alarm, half for a
     * disabled one.
     */
    private static final float ENABLED_ALPHA = 1.0f;
    private static final float DISABLED_ALPHA = 0.5f;

    /**
     * Each row's time text is enlarged by this factor from its inflated size, so 20px text becomes
     * 36px.
     */
    private static final float TIME_ZOOM_RATIO = 1.8F;

    /**
     * One listener per row, holding the alarm id and the row's views, so a toggle can update the
     * database, the schedule and the row's look without looking the row up again.
     */
    private class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private int id;
        private TextView timeTextView;
        private LinearLayout dayLinearLayout;

        CheckBoxOnCheckedChangeListener(int id, TextView timeTextView, LinearLayout dayLinearLayout) {
            this.id = id;
            this.timeTextView = timeTextView;
            this.dayLinearLayout = dayLinearLayout;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The enable flag is written before setAlarm runs because setAlarm reads the alarm
            // back from the database to get its time.
            updateAlarmEnable(id, isChecked);
            if (isChecked) {
                setAlarm(id);
                showSetAlarmToast();
            } else {
                // Turning an alarm off stops any sound that is playing through a call that takes
                // no id, then removes the scheduled alarm, the pending snooze and the snooze
                // notification for this id.
                stopAlarm();
                cancelAlarm(id);
                cancelSnooze(id);
                cancelSnoozeNotification(id);
            }
            // The alpha change runs last and in both branches, so the row's look matches the
            // checkbox state.
            updateEnabledView(isChecked, timeTextView, dayLinearLayout);
        }

    }


    @Override public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
        setContentView(R.layout.alarmlist);

        // ステータスバの色を変更
        AlarmCommonDefs.setStatusBarColor(this, getWindow());
        // The ad unit depends on the launching intent: an extra equal to AFTER_ALARMING_YES picks
        // the after-alarm unit, and anything else, including no extra, picks the normal list unit.
        AdManager adManager = new AdManager(this, this);
        String adUnitId = getString(R.string.adUnitId);
        // The value read above is always replaced by one of these two branches.
        if (isLaunchedFromAlarmActivity()) adUnitId = getString(R.string.adUnitId_list_after_alarm);
        else adUnitId = getString(R.string.adUnitId_list);
        adManager.loadAdBanner(findViewById(R.id.ad_view_container), adUnitId);

        // アラーム追加ボタン
        final ImageButton addAlarmButton = findViewById(R.id.ala_add_alarm_button);
        // A new alarm is inserted and scheduled first, and the settings screen then opens on its
        // freshly returned id.
        addAlarmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int insertId = addAlarmButtonPressed();
                startAlarmSettingActivity(insertId);
            }
        });

        // 現在時刻の設定
        currentTimePicker = new CurrentTimePicker(findViewById(R.id.ala_currentTime));
        // The clock views are bound here and released in onDestroy.
        AlarmCommonDefs.setupCurrentTime(this, findViewById(R.id.ala_currentTime), currentTimePicker);

        // 現在日付の設定
        currentDatePicker = new CurrentDatePicker(findViewById(R.id.ala_currentDate_year),
                                                  findViewById(R.id.ala_currentDate_month_day));
        AlarmCommonDefs.setupCurrentDate(
                this,
                findViewById(R.id.ala_currentDate_year),
                findViewById(R.id.ala_currentDate_month_day),
                currentDatePicker);

        // The application context is passed so the helper is not tied to this activity's lifetime.
        mDb = new AlarmSettingDb(getApplicationContext());

        // The rating prompt needs both conditions: the current hour is outside 4–10, and the
        // preference reports that it is due.
        if (isSuggestEvaluationProperTime() && AlarmPreference.isSuggestEvaluationFired(this)) {
            show1stSuggestEvaluationDialog();
        }

        // On first boot with no usable ringtone, the app inserts nothing and leaves the boot flag
        // unset, so the same check runs again on the next launch; the dialog's OK button then
        // finishes the activity.
        if (AlarmPreference.isInitialBoot(this)) {
            if (RingtoneManager.getValidRingtoneUri(getApplicationContext()) == null) {
                noRingtoneFinish();
            } else {
                // The first default alarm is disabled (first argument false), stored as time 700
                // (07:00), with the first five day slots set and the last two cleared.
                mDb.insert(false, 700, AlarmSettingDb.getDayValue(new boolean[]{true ,true ,true ,true ,true ,false,false}), RingtoneManager.getValidRingtoneUri(getApplicationContext()).toString(),
                        AlarmSettingDb.DB_SOUND_VOLUME_DEFAULT, AlarmSettingDb.DB_SOUND_IN_MANNER_MODE_ON, true, true,
                        AlarmSettingDb.DB_SNOOZE_DURATION_DEFAULT, AlarmSettingDb.DB_SOUND_FADEIN_DEFAULT, AlarmSettingDb.DB_STOP_TYPE_DEFAULT,
                        AlarmSettingDb.DB_CALC_LEVEL_DEFAULT, AlarmSettingDb.DB_CALC_NUM_DEFAULT, AlarmSettingDb.DB_SHAKE_NUM_DEFAULT);
                // The second default alarm is disabled, stored as 800 (08:00), with only the last
                // two day slots set, which is the reverse of the alarm above.
                mDb.insert(false, 800, AlarmSettingDb.getDayValue(new boolean[]{false,false,false,false,false,true ,true }), RingtoneManager.getValidRingtoneUri(getApplicationContext()).toString(),
                        AlarmSettingDb.DB_SOUND_VOLUME_DEFAULT, AlarmSettingDb.DB_SOUND_IN_MANNER_MODE_ON, true, true,
                        AlarmSettingDb.DB_SNOOZE_DURATION_DEFAULT, AlarmSettingDb.DB_SOUND_FADEIN_DEFAULT, AlarmSettingDb.DB_STOP_TYPE_DEFAULT,
                        AlarmSettingDb.DB_CALC_LEVEL_DEFAULT, AlarmSettingDb.DB_CALC_NUM_DEFAULT, AlarmSettingDb.DB_SHAKE_NUM_DEFAULT);
                AlarmPreference.setBootFlag(this);
                // Marks this instance as the first boot, which keeps the recommended-settings
                // banner hidden until the activity is created again.
                mIsFirstBoot = true;
                AlarmPreference.setSortSetting(this, AlarmPreference.SORT_SETTING_VAL_TIME_SORT);
            }
        }

        // When the preference reports a system update, all alarms are rescheduled and the user is
        // told with a long toast.
        if (AlarmPreference.isSystemUpdated(this)) {
            AlarmCommonDefs.resetAllAlarm(this);
            Toast toast = Toast.makeText(this, getResources().getString(R.string.system_update_alert_message), Toast.LENGTH_LONG);
            toast.show();
        }

        requestPermissions();
        // The list is built here and again in onResume; clearAlarmEntries at the start of
        // loadAlarms stops the rows from doubling.
        loadAlarms();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The permission dialog is considered only when no alarm is ringing, meaning the shake
        // screen was not started, and overlay permission is missing.
        if (!AlarmCommonDefs.startAlarmShakeActivityIfAlarming(this)) {
            // The returned dialog is kept so onPause can dismiss it; it may be null.
            if (!AlarmCommonDefs.isOverlayEnabled(this)) mNotificationPermissionDialog = AlarmCommonDefs.requestNotificationPermission(this);
        }

        Log.d("sampledev", "IS_SERVICE_RUNNING = " + BellService.IS_SERVICE_RUNNING);

        // The banner is re-checked on every resume, so permission changes made in system settings
        // show up on return.
        setupUI();
        // Rebuilding on resume picks up edits made in the settings screen opened from a row.
        loadAlarms();
        showAlarmingAutoCloseDialog();
    }

    private AlertDialog mNotificationPermissionDialog = null;

    /**
     * The stored permission dialog is dismissed and dropped when the activity pauses, so it is not
     * left open.
     */
    @Override protected void onPause() {
        super.onPause();
        if (mNotificationPermissionDialog != null) {
            mNotificationPermissionDialog.dismiss();
            mNotificationPermissionDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlarmCommonDefs.unsetupCurrentTime(this, currentTimePicker);
        AlarmCommonDefs.unsetupCurrentDate(this, currentDatePicker);
    }

    // アラームが自動的に終了されたことを通知
    private void showAlarmingAutoCloseDialog() {
        // The flag is cleared before the dialog is shown, so the notice appears once per automatic
        // close, even if the activity resumes again.
        if (AlarmPreference.getAlarmingAutoCloseFlag(this) == AlarmPreference.ALARMING_AUTO_CLOSE_TRUE) {
            // 次は開かないようにする
            AlarmPreference.setAlarmingAutoCloseFlag(this, AlarmPreference.ALARMING_AUTO_CLOSE_FALSE);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // ダイアログの設定
            alertDialogBuilder.setTitle(getResources().getString(R.string.alarming_auto_close_title));
            alertDialogBuilder.setMessage(getResources().getString(R.string.alarming_auto_close_message));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), null);

            alertDialogBuilder.show();
        }
    }

    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * The request result comes back under NOTIFICATION_PERMISSION_REQUEST_CODE.
     */
    private void requestPermissions() {
        // パーミッションを求める必要があるか
        ArrayList<String> permissions = new ArrayList<>();
        if (!AlarmCommonDefs.isPostNotificationsPermissionGranted(this)) {
            // It is requested only while not yet granted. Nothing is requested when the list
            // stays empty.
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // パーミッションを求める必要がある場合
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]),
                    NOTIFICATION_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * The banner is visible and opens the recommended-settings screen only while
     * isRecommendedSettingEnabled holds; otherwise it is removed from layout with GONE.
     */
    private void setupUI() {
        LinearLayout recommendedLayout = findViewById(R.id.recommended_setting_container);
        if (isRecommendedSettingEnabled()) {
            recommendedLayout.setVisibility(View.VISIBLE);
            recommendedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRecommendedSettingAcvitity();
                }
            });
        }
        else {
            recommendedLayout.setVisibility(View.GONE);
        }
    }

    private boolean isRecommendedSettingEnabled() {
        // True when either notifications or overlay are not enabled, and this instance did not
        // just do the first-boot setup.
        return (!AlarmCommonDefs.isNotificationEnabled(this) || !AlarmCommonDefs.isOverlayEnabled(this)) && !mIsFirstBoot;
    }

    private boolean isLaunchedFromAlarmActivity() {
        // If the extra is missing, the default AFTER_ALARMING_INVALID is used, which never equals
        // AFTER_ALARMING_YES, so a plain launch counts as not after an alarm.
        return getIntent().getIntExtra(AlarmCommonDefs.AFTER_ALARMING_EXTRA_NAME, AlarmCommonDefs.AFTER_ALARMING_INVALID) == AlarmCommonDefs.AFTER_ALARMING_YES;
    }

    private boolean isSuggestEvaluationProperTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Allows hours 0–3 and 11–23: hour 10 gives false, and hour 11 gives true.
        return (hour < 4 || hour > 10);
    }

    private int addAlarmButtonPressed() {
        int id = addAlarm();
        return id;
    }

    private void clearAlarmEntries() {
        TableLayout alarmListTable = findViewById(R.id.alarmListTable);
        alarmListTable.removeAllViews();
    }

    /**
     * Reads every alarm row and rebuilds the table from it; no ordering is requested, so the
     * on-screen order comes from the row placement in addAlarmEntry.
     */
    private void loadAlarms() {
        // アラームエントリの全消去
        clearAlarmEntries();

        SQLiteDatabase db = mDb.getReadableDatabase();
        // The DB_INDEX_* constants used below are positions in this projection, so the column
        // order here must match them.
        Cursor cursor = db.query(AlarmSettingDb.DB_TABLE_NAME,
                new String[]{
                        "id",
                        "enable",
                        "time",
                        "day",
                        "sound",
                        "soundVolume",
                        "soundInMannerMode",
                        "vibration",
                        "snooze",
                        "snoozeDuration",
                        "soundFadeIn",
                        "stopType",
                        "calcLevel",
                        "calcNum",
                        "shakeNum"
                },
                null, null, null, null, null);
        // The count check keeps an empty table from entering the do-while, which would read from a
        // cursor with no row.
        cursor.moveToFirst();
        if (cursor.getCount()!=0) {
            do {
                Log.d("demostudio", "[" + cursor.getInt(AlarmSettingDb.DB_INDEX_ID)+","
                        +cursor.getInt(AlarmSettingDb.DB_INDEX_ENABLE)+","
                        +cursor.getInt(AlarmSettingDb.DB_INDEX_TIME)+","
                        +cursor.getInt(AlarmSettingDb.DB_INDEX_DAY)+","
                        +cursor.getString(AlarmSettingDb.DB_INDEX_SOUND)+","
                        +cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME)+","
                        +cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE)+","
                        +cursor.getInt(AlarmSettingDb.DB_INDEX_VIBRATION)+","
                        +cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE)+","
                        +cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION) +"]");
                // Only the first ten columns are passed to the row.
                addAlarmEntry(cursor.getInt(AlarmSettingDb.DB_INDEX_ID)
                        , cursor.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == 1
                        , cursor.getInt(AlarmSettingDb.DB_INDEX_TIME)
                        , AlarmSettingDb.getDayValue(cursor.getInt(AlarmSettingDb.DB_INDEX_DAY))
                        , cursor.getString(AlarmSettingDb.DB_INDEX_SOUND)
                        , cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME)
                        , cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE)
                        , cursor.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == 1
                        , cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == 1
                        , cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION)
                );
            } while (cursor.moveToNext());
        }
        // Both the cursor and the readable database are closed once the rows are built.
        cursor.close();
        db.close();
    }

    /**
     * Inserts an enabled alarm with every day slot set, the current valid ringtone and default
     * options, adds its row, schedules it, and returns the new id.
     */
    private int addAlarm() {
        // 今の時刻に設定し、3秒戻す
        Time calendar = new Time();
        calendar.setToNow();
        // Subtracting 3000 ms changes the stored minute only in a minute's first three seconds:
        // 09:05:02 becomes 09:04:59, stored as 904, while 09:05:10 stays 905.
        calendar.set(calendar.toMillis(false)-3000); // 3秒戻す

        // The time is packed as hour*100+minute, the same encoding that getTimeSortIndex reads
        // back from the "HH:MM" text.
        int insertId = mDb.insert(true
                , (calendar.hour*100+calendar.minute)
                , AlarmSettingDb.getDayValue(new boolean[]{true ,true ,true ,true ,true ,true ,true })
                , RingtoneManager.getValidRingtoneUri(getApplicationContext()).toString()
                , AlarmSettingDb.DB_SOUND_VOLUME_DEFAULT, AlarmSettingDb.DB_SOUND_IN_MANNER_MODE_ON, true, true
                , AlarmSettingDb.DB_SNOOZE_DURATION_DEFAULT, AlarmSettingDb.DB_SOUND_FADEIN_DEFAULT, AlarmSettingDb.DB_STOP_TYPE_DEFAULT
                , AlarmSettingDb.DB_CALC_LEVEL_DEFAULT, AlarmSettingDb.DB_CALC_NUM_DEFAULT, AlarmSettingDb.DB_SHAKE_NUM_DEFAULT);

        addAlarmEntry(insertId);
        setAlarm(insertId);

        return insertId;
    }

    private void addAlarmEntry(int id) {
        // Reads the row by id the same way updateAlarmEnable does, copies the first ten columns
        // into the full overload, and closes the cursor.
        Cursor cursor = mDb.query(id);
        addAlarmEntry(id
                , cursor.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == 1
                , cursor.getInt(AlarmSettingDb.DB_INDEX_TIME)
                , AlarmSettingDb.getDayValue(cursor.getInt(AlarmSettingDb.DB_INDEX_DAY))
                , cursor.getString(AlarmSettingDb.DB_INDEX_SOUND)
                , cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME)
                , cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE)
                , cursor.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == 1
                , cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == 1
                , cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION)
        );
        cursor.close();
    }

    /**
     * Builds one table row: the time as zero-padded HH:MM, the day markers, a click handler that
     * opens settings for this id, a flexible spacer and the checkbox.
     */
    private void addAlarmEntry(int id, boolean isChecked, int time, boolean[] dayValue, String sound, int soundVolume, int soundInMannerMode, boolean isVibrationChecked, boolean isSnoozeChecked, int snoozeDuration) {
        TableLayout alarmListTable = findViewById(R.id.alarmListTable);
        final TableRow alarmListElement = (TableRow) getLayoutInflater().inflate(R.layout.alarmlist_element, alarmListTable, false);
        // alarmListElementの設定
        alarmListElement.setId(id);

        // TextView関連のUI処理
        LinearLayout linearLayout = (LinearLayout) alarmListElement.getChildAt(0);
        // 時刻
        TextView timeTextView = (TextView) linearLayout.getChildAt(0);
        // Each row is freshly inflated, so the zoom is applied once to the layout's base size and
        // does not build up across reloads.
        timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTextView.getTextSize()* TIME_ZOOM_RATIO);
        timeTextView.setText(String.format("%02d:%02d", AlarmSettingDb.getHour(time), AlarmSettingDb.getMin(time)));

        // 曜日
        LinearLayout dayLinearLayout = (LinearLayout) linearLayout.getChildAt(1);

        // ONOFFで色を変える
        updateEnabledView(isChecked, timeTextView, dayLinearLayout);

        // dayStatusを設定
        AlarmCommonDefs.setDayStatus(dayLinearLayout, dayValue);

        // The row's view id was set to the alarm id above, so v.getId() gives the alarm to edit.
        alarmListElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAlarmSettingActivity(v.getId());
            }
        });

        // 全体のレイアウトを伸ばすためのView
        View view = new View(this);
        // Width 0, height 1 and weight 1 let this spacer take the row's spare width, which pushes
        // the checkbox to the far end.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, 1, 1);
        view.setLayoutParams(layoutParams);

        CheckBox checkbox = (CheckBox) getLayoutInflater().inflate(R.layout.alarmlist_element_checkbox, alarmListElement, false);
        checkbox.setChecked(isChecked);
        // The listener is attached after setChecked, so the initial state set here does not run
        // the database and scheduling code.
        checkbox.setOnCheckedChangeListener(new CheckBoxOnCheckedChangeListener(id, timeTextView, dayLinearLayout));

        int sortSetting = AlarmPreference.getSortSetting(this);
        // 1: 時刻順
        if (sortSetting == AlarmPreference.SORT_SETTING_VAL_TIME_SORT) {
            // In time-sort mode, the insertion index comes from the rows already in the table, so
            // rows stay ordered by time even when built one at a time.
            alarmListTable.addView(alarmListElement, getTimeSortIndex(alarmListTable, time));
        } else {
            // In any other sort mode, each row goes to the top, so loadAlarms shows rows in the
            // reverse of the cursor order, and a newly added alarm appears first.
            alarmListTable.addView(alarmListElement, 0);
        }

        // The spacer and checkbox are appended after the row is placed, but getTimeSortIndex reads
        // only the row's first child, so placement is not affected.
        alarmListElement.addView(view);
        alarmListElement.addView(checkbox);
    }

    /**
     * Finds the first row whose time is later than the given one and returns its position, or the
     * row count when none is later; for rows 06:30, 07:15 and 08:00 with time 700, it returns 1.
     */
    private int getTimeSortIndex(TableLayout alarmListTable, int time) {
        int index = alarmListTable.getChildCount();
        for (int i = 0; i < alarmListTable.getChildCount(); i++) {
            TableRow child = (TableRow) alarmListTable.getChildAt(i);
            LinearLayout linearLayout = (LinearLayout) child.getChildAt(0);
            TextView timeText = (TextView) linearLayout.getChildAt(0);
            String timeString = timeText.getText().toString();
            // Turns "07:15" into "0715", which parses to 715 to match the stored hour*100+minute
            // encoding; this depends on the text keeping the two-digit HH:MM format set in
            // addAlarmEntry.
            timeString = timeString.substring(0, 2) + timeString.substring(3, 5);
            int timeInt = Integer.parseInt(timeString);
            // The comparison is strict, so a row with an equal time goes after the existing ones
            // with that time; an empty table gives index 0.
            if (time < timeInt) {
                index = i;
                break;
            }
        }
        return index;
    }

    private void startAlarmSettingActivity(int id) {
        // The settings screen receives the alarm id under the "id" extra.
        Intent intent = new Intent(AlarmListActivity.this, AlarmSetting.class);
        intent.putExtra("id", id);
        startActivity(intent);
        mUiRefreshFlag = true;
    }

    private void startRecommendedSettingAcvitity() {
        Intent intent = new Intent(AlarmListActivity.this, RecommendedSettingActivity.class);
        startActivity(intent);
    }

    private void updateEnabledView(boolean isChecked, TextView textView, LinearLayout linearLayout) {
        if (isChecked) {
            textView.setAlpha(ENABLED_ALPHA);
            linearLayout.setAlpha(ENABLED_ALPHA);
        }
        else {
            textView.setAlpha(DISABLED_ALPHA);
            linearLayout.setAlpha(DISABLED_ALPHA);
        }
    }


    private void showSetAlarmToast() {
        Toast toast = Toast.makeText(AlarmListActivity.this, getResources().getString(R.string.toast_set_alarm), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Schedules using the time stored in the database for this id, not a value held by the caller.
     */
    private void setAlarm(int insertedId) {
        Cursor cursor = mDb.query(insertedId);
        AlarmCommonDefs.setAlarm(this
                , cursor.getInt(AlarmSettingDb.DB_INDEX_TIME)
                , insertedId);
        cursor.close();
    }

    private void stopAlarm() {
        AlarmCommonDefs.stopAlarm(this);
    }

    private void cancelAlarm(int id) {
        AlarmCommonDefs.cancelAlarm(this, id);
    }

    private void cancelSnooze(int id) {
        AlarmCommonDefs.cancelSnooze(this, id);
    }

    private void cancelSnoozeNotification(int id) {
        AlarmCommonDefs.cancelSnoozeNotification(this, mDb, id);
    }


    /**
     * Copies every column of the stored alarm into replace with only the enable flag changed, so
     * all other settings keep their stored values.
     */
    private void updateAlarmEnable(int insertId, boolean isChecked) {
        // Reads the cursor without moving it, so this relies on mDb.query returning a cursor
        // already on the row.
        Cursor cursor = mDb.query(insertId);
        int time = cursor.getInt(AlarmSettingDb.DB_INDEX_TIME);
        int day = cursor.getInt(AlarmSettingDb.DB_INDEX_DAY);
        String music = cursor.getString(AlarmSettingDb.DB_INDEX_SOUND);
        int musicVolume = cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME);
        int soundInMannerMode = cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE);
        boolean isVibrationChecked = cursor.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == 1;
        boolean isSnoozeChecked = cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == 1;
        int snoozeDuration = cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
        int fadeIn = cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_FADEIN);
        int stopType = cursor.getInt(AlarmSettingDb.DB_INDEX_STOP_TYPE);
        int calcLevel = cursor.getInt(AlarmSettingDb.DB_INDEX_CALC_LEVEL);
        int calcNum = cursor.getInt(AlarmSettingDb.DB_INDEX_CALC_NUM);
        int shakeNum = cursor.getInt(AlarmSettingDb.DB_INDEX_SHAKE_NUM);

        mDb.replace(isChecked, insertId, time, day, music, musicVolume, soundInMannerMode, isVibrationChecked, isSnoozeChecked, snoozeDuration, fadeIn, stopType, calcLevel, calcNum, shakeNum);
        cursor.close();
    }


    /**
     * Three results: the button labelled by the "positive" resource opens the second prompt, and
     * the other button turns off further prompts and shows the thank-you dialog; dismissing the
     * dialog does neither.
     */
    private void show1stSuggestEvaluationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.eval_1st_request_dialog_title))
                .setMessage(getResources().getString(R.string.eval_1st_request_dialog_message))
                .setNegativeButton(getResources().getString(R.string.eval_1st_request_dialog_positive), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                show2ndSuggestEvaluationDialog();
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.eval_1st_request_dialog_negative), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                disableSuggestEvaluationCounter();
                                showSuggestThankYouDialog();
                            }
                        })
                .show();
    }

    /**
     * The button labelled by the "positive" resource opens the Google Play address from the string
     * resource and turns off further prompts; the other button turns off prompts and says thanks.
     */
    private void show2ndSuggestEvaluationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.eval_2nd_request_dialog_title))
                .setMessage(getResources().getString(R.string.eval_2nd_request_dialog_message))
                .setNegativeButton(getResources().getString(R.string.eval_2nd_request_dialog_positive), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(getResources().getString(R.string.google_play_url)));
                                startActivity(intent);
                                disableSuggestEvaluationCounter();
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.eval_2nd_request_dialog_negative), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                disableSuggestEvaluationCounter();
                                showSuggestThankYouDialog();
                            }
                        })
                .show();
    }

    private void showSuggestThankYouDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.eval_thankyou_dialog_message))
                .setPositiveButton(getResources().getString(R.string.eval_thankyou_dialog_positive), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

    private void resetSuggestEvaluationCounter() {
        AlarmPreference.resetSuggestEvaluationCounter(this);
    }

    private void disableSuggestEvaluationCounter() {
        AlarmPreference.disableSuggestEvaluationCounter(this);
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which finishes this activity.
     */
    private void noRingtoneFinish() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.toast_no_ringtone));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishAlarmSetting();
            }
        });
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void finishAlarmSetting() {
        AlarmListActivity.this.finish();
    }
}
