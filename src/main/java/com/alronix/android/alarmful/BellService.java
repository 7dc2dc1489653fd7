/*
 * Rings one stored alarm. onStartCommand takes the alarm id from the intent, loads that row's
 * settings from AlarmSettingDb and schedules the same alarm again from its stored time. It then
 * checks whether today is one of the alarm's set days. On a set day it goes foreground, opens
 * AlarmShakeActivity, starts a looping alarm sound and a repeating vibration, and records the id
 * in the static RINGING_ID and in AlarmPreference. onDestroy clears that id, cancels the
 * notification and stops sound and vibration unless mAlarmIgnore is set.
 */
package com.alronix.android.alarmful;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;

public class BellService extends Service {

    private static final String TAG = "sampledev";

    /**
     * Public static flag, true from the start of onCreate until the end of onDestroy.
     */
    public static boolean IS_SERVICE_RUNNING = false;

    /**
     * Id of the alarm now ringing, or ALARMING_ID_INVALID when none. It is set only after a ring
     * has really started, and reset in onDestroy. onStartCommand reads it to tell whether another
     * alarm is still ringing.
     */
    public static int RINGING_ID = AlarmCommonDefs.ALARMING_ID_INVALID;

    private AlarmSettingDb mDb;

    private MediaPlayer mPlayer = null;
    /**
     * Comes from the start intent's "id" extra, and is 0 when that extra is missing.
     */
    private int mId = 0;
    private boolean mEnable = false;
    private int mTime = -1;
    private boolean[] mDay = new boolean[7];    //  Monday (0) - Sunday (6)
    private boolean[] mTmpSettingDay = new boolean[7];
    private String mSound = null;
    private int mSoundVolume = -1;
    private int mSoundInMannerMode = -1; //ON:1 / OFF:0
    private boolean mVibration = false;
    private boolean mSnooze = false;
    private int mSnoozeDuration = -1;
    private int mStopType = -1;
    private int mCalcLevel = -1;
    private int mCalcNum = -1;
    private int mShakeNum = -1;
    private Vibrator mVibrator = null;
    /**
     * Vibrator timings in milliseconds: a 1000 ms pause, then alternating 200 ms on and 700 or 400
     * ms off, for a 2700 ms cycle.
     */
    private final long[] ALARM_VIBRATION_PATTERN = new long[] {
             1000,  200, 700, 200, 400, 200 };

    /**
     * True when today is not a set day and no other alarm is ringing. Then no player or vibrator
     * was started, so onDestroy skips stopping them.
     */
    private boolean mAlarmIgnore = false;

    @Override
    public void onCreate() {
        super.onCreate();
        IS_SERVICE_RUNNING = true;

        mDb = new AlarmSettingDb(getApplicationContext());
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    }
 
    @Override
    public void onDestroy() {
        Log.d(TAG, "BellService::onDestroy()");
        super.onDestroy();
        // Cleared both in memory and in preferences, so a later start sees no alarm ringing.
        RINGING_ID = AlarmCommonDefs.ALARMING_ID_INVALID;
        AlarmPreference.setAlarmingId(this, RINGING_ID);
        AlarmCommonDefs.cancelAlarmingNotification(this);   //	cancel notification
        if (!mAlarmIgnore) {
            finalizeVibrator();
            finalizePlayer();
        }
        IS_SERVICE_RUNNING = false;
    }
 
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not offered.
        return null;
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "BellService::onStartCommand(" + (intent==null) + "," + flags + "," + startId + ");");
        super.onStartCommand(intent, flags, startId);

        // START_STICKY lets the system recreate the service after its process is killed. Such a
        // restart delivers a null intent, which is handled just below.
        int ret = START_STICKY;

        // A null intent carries no alarm id, so nothing can ring; the notification is cleared and
        // the service ends.
        if ( intent==null ) {
            AlarmCommonDefs.cancelAlarmingNotification(this);   //	cancel notification
            stopSelf();
            return START_NOT_STICKY;   //	If the app process is killed, does not restart.
        }

        mId = intent.getIntExtra("id", 0);
        // mId must be set before this call, because loadParams and resetAlarmForSetAlarmClockAPI
        // both query by mId.
        loadParams(intent);

        // The next occurrence is scheduled before the day check, so the alarm is set again even
        // when today is skipped.
        resetAlarmForSetAlarmClockAPI();

        mAlarmIgnore = !isAlarmDayOfTheWeek();
        if (!mAlarmIgnore) {
            // From Android Q the foreground service type is passed explicitly as media playback.
            // Every branch uses Integer.MAX_VALUE as the notification id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(Integer.MAX_VALUE,
                                AlarmCommonDefs.getAlarmingNotification(this, mId), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(Integer.MAX_VALUE,
                                AlarmCommonDefs.getAlarmingNotification(this, mId));
            }

            // The ringing screen here is always AlarmShakeActivity, whatever the stop type.
            // CLEAR_TOP closes any activities above an existing instance in its task.
            Intent intentTmp = new Intent(this, AlarmShakeActivity.class);
            intentTmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                               | Intent.FLAG_ACTIVITY_CLEAR_TOP
                               | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                               | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intentTmp.putExtra("id", mId);
            intentTmp.putExtra(AlarmCommonDefs.ALARM_POPUP, AlarmCommonDefs.ALARM_POPUP_POPUPED);
            startActivity(intentTmp);

            // start Player here
            initializePlayer(mId);
            // Sound starts before vibration; each initializer first stops what was running before.
            initializeVibrator(mId);

            // cancel snooze if (mId) snoozes are set.
            AlarmCommonDefs.cancelSnoozeNotification(this, mDb, mId);

            // save running BellService's ID
            RINGING_ID = mId;
            AlarmPreference.setAlarmingId(this, RINGING_ID);
        } else if (RINGING_ID == AlarmCommonDefs.ALARMING_ID_INVALID) {
            // Started by startForegroundService(), so startForeground() is still due before the
            // service stops itself.
            startForeground(Integer.MAX_VALUE, AlarmCommonDefs.getAlarmingNotification(this, mId));
            stopSelf();
        } else {
            // Another alarm is ringing; its player and vibrator must still be stopped at destroy.
            mAlarmIgnore = false;
        }

        // Every path past the null-intent check returns START_STICKY, including the one that has
        // just called stopSelf.
        return ret;
    }

    private void startActivityWithType() {
        Intent intent = new Intent(this, AlarmActivity.class);
        if (mStopType==AlarmSettingDb.DB_STOP_TYPE_CALC
            || mStopType==AlarmSettingDb.DB_STOP_TYPE_SHAKE) {
            intent = new Intent(this, AlarmShakeActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", mId);
        startActivity(intent);
    }

    /**
     * Cancels this id's pending alarm, then sets it again from its stored time.
     */
    private void resetAlarmForSetAlarmClockAPI() {

        AlarmCommonDefs.cancelAlarm(this, mId);
        // A separate AlarmSettingDb instance is opened here instead of mDb; its cursor is closed
        // after the single read.
        Cursor cursor = new AlarmSettingDb(this).query(mId);
        AlarmCommonDefs.setAlarm(this, cursor.getInt(AlarmSettingDb.DB_INDEX_TIME), mId);
        cursor.close();
    }

    //  Note:
    //      Calendar.SUNDAY (=1) - Calendar.SATURDAY (=7)
    private boolean isAlarmDayOfTheWeek() {
        // Today is taken in the device's default time zone.
        Calendar cal = Calendar.getInstance();
        int nowDayOfWeekInt = cal.get(Calendar.DAY_OF_WEEK);

        // Maps Calendar's Sunday-first numbering onto the DB day indexes. For example, on a
        // Wednesday DAY_OF_WEEK is 4, and the result is mDay[DB_DAY_INDEX_WEDNESDAY].
        switch (nowDayOfWeekInt) {
        case Calendar.SUNDAY:
            return mDay[AlarmSettingDb.DB_DAY_INDEX_SUNDAY];
        case Calendar.MONDAY:
            return mDay[AlarmSettingDb.DB_DAY_INDEX_MONDAY];
        case Calendar.TUESDAY:
            return mDay[AlarmSettingDb.DB_DAY_INDEX_TUESDAY];
        case Calendar.WEDNESDAY:
            return mDay[AlarmSettingDb.DB_DAY_INDEX_WEDNESDAY];
        case Calendar.THURSDAY:
            return mDay[AlarmSettingDb.DB_DAY_INDEX_THURSDAY];
        case Calendar.FRIDAY:
            return mDay[AlarmSettingDb.DB_DAY_INDEX_FRIDAY];
        case Calendar.SATURDAY:
            return mDay[AlarmSettingDb.DB_DAY_INDEX_SATURDAY];
        default:
            break;
        }
        // Any value outside SUNDAY to SATURDAY counts as a day off, so nothing rings.
        return false;
    }

    private void loadParams(Intent intent) {
        // Reads the row for mId. Flag columns store 1 for on; the fade-in column is not read.
        Cursor cursor = mDb.query(mId);
        mEnable = cursor.getInt(AlarmSettingDb.DB_INDEX_ENABLE)==1;
        mTime = cursor.getInt(AlarmSettingDb.DB_INDEX_TIME);
        // Replaces the whole array with the flags decoded from the stored day column.
        mDay = AlarmSettingDb.getDayValue(cursor.getInt(AlarmSettingDb.DB_INDEX_DAY));
        mSound = cursor.getString(AlarmSettingDb.DB_INDEX_SOUND);
        mSoundVolume = cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME);
        mSoundInMannerMode = cursor.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE);
        mVibration = cursor.getInt(AlarmSettingDb.DB_INDEX_VIBRATION)==1;
        mSnooze = cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE)==1;
        mSnoozeDuration = cursor.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
        mStopType = cursor.getInt(AlarmSettingDb.DB_INDEX_STOP_TYPE);
        mCalcLevel = cursor.getInt(AlarmSettingDb.DB_INDEX_CALC_LEVEL);
        mCalcNum = cursor.getInt(AlarmSettingDb.DB_INDEX_CALC_NUM);
        mShakeNum = cursor.getInt(AlarmSettingDb.DB_INDEX_SHAKE_NUM);
        cursor.close();
    }

    private void initializePlayer(int id) {
        // Any earlier player is released first, so a repeated start or the retry below does not
        // leave two players.
        finalizePlayer();

        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Sound plays if the manner-mode override is on, or if the ringer is neither silent nor
        // vibrate-only.
        if ( (mSoundInMannerMode==AlarmSettingDb.DB_SOUND_IN_MANNER_MODE_ON)
               || ( ringerMode!=AudioManager.RINGER_MODE_SILENT
                    && ringerMode!=AudioManager.RINGER_MODE_VIBRATE ) ) {

            // A null stored sound selects the system default alarm ringtone.
            Uri uri = (mSound!=null) ? Uri.parse(mSound) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(this, uri);
                // The stream type is set before prepare(), as MediaPlayer requires.
                mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mPlayer.setLooping(true);
                mPlayer.prepare();
                // The volume setting is a percentage of the alarm stream maximum. For example, 70
                // with a maximum of 7 gives 4.9, cast down to 4. Flag 0 sets the volume without
                // showing the system volume UI.
                float vol = ((float)mSoundVolume / 100.0f) * audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (int)vol, 0);
                mPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // The stored sound cannot be played, so this player is dropped and the default
                // alarm sound is tried once instead.
                mPlayer.release();
                mPlayer = null;
                // If the default sound also fails, mSound is already null, so no further retry
                // happens and the alarm has no sound.
                if (mSound != null) {
                    mSound = null;
                    initializePlayer(id);
                }
            }
        }
    }

    private void initializeVibrator(int id) {
        finalizeVibrator();
        // Repeat index 0 loops the pattern from its start until finalizeVibrator cancels it.
        if (mVibration) {
            mVibrator.vibrate(ALARM_VIBRATION_PATTERN, 0);
        }
    }

    private void finalizePlayer() {
        if ( mPlayer != null ) {
            // Stops playback and releases the player; a new one is made for the next ring.
            mPlayer.pause();
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void finalizeVibrator() {
        // cancel() also stops a vibration started by an earlier start of this service.
        if ( mVibrator != null ) {
            mVibrator.cancel();
        }
    }

}
