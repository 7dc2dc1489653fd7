/*
 * Schedules and cancels each saved alarm and its snooze through AlarmManager, builds the ringing
 * and snooze notifications, keeps clock and date labels current, and checks or asks for the
 * permissions the alarm needs. Scheduling reads a row of AlarmSettingDb, turns its packed time and
 * day values into the next matching epoch time in getTriggerEpochTime, and registers an
 * alarm-clock broadcast to AlarmingReceiver. Alarm and snooze PendingIntents for one id share the
 * id as request code but differ in MIME type, so each cancel call must rebuild exactly the intent
 * its set call used. Clock and date labels depend on a receiver registered for the minute tick,
 * which the matching unsetup call has to unregister. All members are static; state lives in the
 * database, AlarmPreference and BellService.
 */
package com.alronix.android.alarmful;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmCommonDefs {
    /**
     * The one-letter prefixes become the intent's MIME type ahead of the alarm id, e.g. "a3" for
     * alarm 3 and "s3" for its snooze; since the type is part of Intent equality, the two
     * PendingIntents stay distinct even though both use 3 as request code.
     */
    private static final String ALARM_TYPE_ALARM = "a";
    private static final String ALARM_TYPE_SNOOZE = "s";
    private static final int ALARM_NONE_CONFLICT_REQUEST_CODE = Integer.MAX_VALUE;
    public static final int ALARM_DB_INVALID_VALUE = -1;

    public static final int ALARM_START_FROM_NORMAL = 0;
    public static final String ALARM_START_FROM = "start_from";
    public static final String ALARM_START_FROM_SNOOZE_NOTIFIATION_ID = "snooze_id";

    /**
     * Intent extra key read by AlarmShakeActivity; both launches built in this class pass
     * ALARM_POPUP_NOT_POPUPED.
     */
    public static final String ALARM_POPUP = "alarm_popup";
    public static final int ALARM_POPUP_POPUPED = 1;
    public static final int ALARM_POPUP_NOT_POPUPED = 2;
    public static final int ALARM_NOTIFICATION_ALARM_ID = 1;
    public static final int ALARM_NOTIFICATION_SNOOZE_ID = 2;
    /**
     * Notification tags; together with the numeric id they identify a posted notification, so the
     * cancel calls here must use the same tag and id as the post.
     */
    public static final String ALARM_NOTIFICATION_ALARMING_TAG = "alarming";
    public static final String ALARM_NOTIFICATION_SNOOZE_TAG = "snooze";
    /**
     * Channel ids registered on Android 8.0 and later; the alarming channel id is also the one
     * isChannelBlocked checks.
     */
    private static final String NOTIFICATION_SNOOZE_CHANNEL = "snooze_channel";
    private static final String NOTIFICATION_ALARMING_CHANNEL = "alarming_channel";

    /**
     * Fixed id for the ringing notification, which cancelAlarmingNotification pairs with the
     * alarming tag.
     */
    public static final int ALARM_NOTIFICATION_ALARMING_ID = Integer.MAX_VALUE;

    public static final int ALARM_START_FROM_ALARM_NOTIFIATION = 0;
    public static final int ALARM_START_FROM_SNOOZE_NOTIFIATION = 0;

    public static final String AFTER_ALARMING_EXTRA_NAME = "after_alarming_flag";

    public static final int AFTER_ALARMING_INVALID = -1;
    public static final int AFTER_ALARMING_YES = 1;

    public static final int SETTING_START_FROM_LIST = 1;
    public static final int SETTING_START_FROM_WELCOME = 2;

    /**
     * Stored through AlarmPreference when no alarm is ringing; startAlarmShakeActivityIfAlarming
     * treats it as having no alarm screen to return to.
     */
    public static final int ALARMING_ID_INVALID = -1;

    /**
     * Sentinel from getTriggerEpochTime meaning no weekday is selected; a real trigger time is a
     * future epoch value and so never negative.
     */
    private static final long ALARM_TRIGGER_INVALID_TIME_MIL = -1;

    /**
     * Factor setupCurrentTime applies to the clock label's current pixel size, e.g. a 40px label
     * becomes 108px.
     */
    private static final float ALARM_CURRENT_TIME_ZOOM_RATIO = 2.7f;


    /**
     * Schedules alarm id at its next selected weekday with AlarmManager.setAlarmClock, which fires
     * even in doze and lets the system show it as the upcoming alarm. timeValue is the packed time
     * stored in the database, unpacked by AlarmSettingDb.getHour and getMin; the day mask is read
     * fresh from the row for id.
     */
    public static void setAlarm(Context context, int timeValue, int id){

        Log.d("AlarmLog", "[setAlarm] time=" + timeValue + " id=" + id);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmingReceiver.class);
        intent.setType(ALARM_TYPE_ALARM + Integer.toString(id));
        // Request code id plus type "a"+id must match cancelAlarm exactly or the cancel will not
        // find this PendingIntent; scheduling the same PendingIntent again replaces the earlier
        // trigger instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);

        // PendingIntent shown with the alarm clock info
        PendingIntent showPendingIntent =
                PendingIntent.getActivity(
                        context, 0, new Intent(context, AlarmListActivity.class), PendingIntent.FLAG_IMMUTABLE);

        // The row's day column holds a packed weekday value; getDayValue expands it to a
        // seven-entry boolean array indexed by the DB_DAY_INDEX constants.
        AlarmSettingDb alarmSettingDb = new AlarmSettingDb(context);
        Cursor cursor = alarmSettingDb.query(id);
        int day = cursor.getInt(AlarmSettingDb.DB_INDEX_DAY);
        boolean[] booleanDay = AlarmSettingDb.getDayValue(day);
        cursor.close();


        int hour = AlarmSettingDb.getHour(timeValue);
        int min = AlarmSettingDb.getMin(timeValue);

        // Yields ALARM_TRIGGER_INVALID_TIME_MIL when no day is checked.
        long triggerTimeMillis = getTriggerEpochTime(hour, min, booleanDay);

        if(triggerTimeMillis != ALARM_TRIGGER_INVALID_TIME_MIL) {
            AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerTimeMillis, showPendingIntent);
            alarmManager.setAlarmClock(info, pendingIntent);
        } else {
            // Nothing is scheduled and nothing earlier is cancelled on this path, which is why
            // resetAllAlarm cancels before calling this method.
            Log.d("AlarmLog", "ALARM is NOT set since none of the week of the day is checked.");
        }
    }

    /**
     * Rebuilds the same broadcast PendingIntent as setAlarm (receiver class, type "a"+id, request
     * code id) so AlarmManager can match and drop it.
     */
    public static void cancelAlarm(Context context, int id){

        Log.d("AlarmLog", "[cancelAlarm] id =" + id);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmingReceiver.class);
        intent.setType(ALARM_TYPE_ALARM + Integer.toString(id));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }

    // Cancels an alarm that was registered through BellService.
    public static void cancelAlarmWithOldVer(Context context, int id){

        // Matches a PendingIntent made with getService for BellService with the same type and
        // request code; a broadcast PendingIntent for the same id is a different intent and stays
        // scheduled.
        Log.d("AlarmLog", "[cancelAlarmWithOldVer] id =" + id);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BellService.class);
        intent.setType(ALARM_TYPE_ALARM + Integer.toString(id));
        PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }



    /**
     * Schedules the snooze for alarm intId duration minutes from now, with type "s"+id so it never
     * replaces or cancels the alarm's own schedule; AlarmingReceiver receives both kinds.
     */
    public static void setSnooze(Activity activity, int intId, int duration){

        Log.d("AlarmLog", "[setSnooze] snoozeDuration=" + duration + " id=" + intId);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, AlarmingReceiver.class);
        intent.setType(ALARM_TYPE_SNOOZE + Integer.toString(intId));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, intId, intent, PendingIntent.FLAG_IMMUTABLE);

        // Snooze time: now plus the duration in minutes
        Calendar nowCal = Calendar.getInstance();
        Date nowDate = new Date();
        nowCal.setTime(nowDate);
        nowCal.add(Calendar.MINUTE, duration);

        PendingIntent showPendingIntent =
                PendingIntent.getActivity(
                        activity, 0, new Intent(activity, AlarmListActivity.class), PendingIntent.FLAG_IMMUTABLE);


        // The trigger time is not rounded, e.g. duration 5 set at 07:00:12 fires at 07:05:12; the
        // show intent opens AlarmListActivity as in setAlarm.
        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(nowCal.getTimeInMillis(), showPendingIntent);
        alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);
    }


    /**
     * Counterpart of setSnooze: same receiver class, type "s"+id and request code id.
     */
    public static void cancelSnooze(Context context, int id){

        Log.d("AlarmLog", "[cancelSnooze] id=" + id);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmingReceiver.class);
        intent.setType(ALARM_TYPE_SNOOZE + Integer.toString(id));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Cancels pending snoozes of every enabled alarm row; rows whose enable column is not 1 are
     * skipped. It closes the database it opened from the given helper.
     */
    public static void cancelAllSnooze(Context context, AlarmSettingDb alarmSettingDb){

        SQLiteDatabase db = alarmSettingDb.getReadableDatabase();
        Cursor cursor = db.query(AlarmSettingDb.DB_TABLE_NAME,
                new String[] {"id", "enable", "time", "day", "sound", "soundVolume", "soundInMannerMode", "vibration", "snooze", "snoozeDuration", "soundFadeIn", "stopType", "calcLevel", "calcNum", "shakeNum"}, null, null,
                null, null, null);
        // On an empty result there is no row to read, so the count check keeps the do-while loop
        // from reading columns of a cursor with no current row.
        cursor.moveToFirst();

        if(cursor.getCount() != 0){

            do{
                if(cursor.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == 1){
                    int id = cursor.getInt(AlarmSettingDb.DB_INDEX_ID);
                    cancelSnooze(context, id);
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    /**
     * Reschedules every enabled alarm without touching BellService-based PendingIntents.
     */
    public static void resetAllAlarm(Context context){

        resetAllAlarm(context, false);
    }


    /**
     * For each enabled row, cancels and then schedules its alarm, and with cancelOldVer also
     * removes a BellService PendingIntent registered for that id. Disabled rows are not cancelled
     * here.
     */
    public static void resetAllAlarm(Context context, boolean cancelOldVer){

        AlarmSettingDb alarmSettingDb = new AlarmSettingDb(context);
        SQLiteDatabase db = alarmSettingDb.getReadableDatabase();

        Cursor cursor = db.query
                (AlarmSettingDb.DB_TABLE_NAME,
                        new String[] {"id", "enable", "time", "day", "sound", "soundVolume", "soundInMannerMode", "vibration", "snooze", "snoozeDuration", "soundFadeIn", "stopType", "calcLevel", "calcNum", "shakeNum"}, null, null,
                        null, null, null);

        cursor.moveToFirst();
        if(cursor.getCount()!=0){
            do{
                if (cursor.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == 1){
                    if(cancelOldVer) {
                        cancelAlarmWithOldVer(context, cursor.getInt(AlarmSettingDb.DB_INDEX_ID));
                    }
                    // Cancelling first matters because setAlarm schedules nothing when no weekday
                    // is set, so without it an alarm whose days were all cleared would keep its
                    // old trigger.
                    cancelAlarm(context, cursor.getInt(AlarmSettingDb.DB_INDEX_ID));
                    // setAlarm opens its own AlarmSettingDb and queries this id again for its day
                    // value while this cursor is still open.
                    setAlarm(context, cursor.getInt(AlarmSettingDb.DB_INDEX_TIME), cursor.getInt(AlarmSettingDb.DB_INDEX_ID));
                }
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }



    /**
     * Returns the epoch milliseconds of the next hour:min on a selected weekday, counted from now
     * in the default time zone, or ALARM_TRIGGER_INVALID_TIME_MIL when no day is selected.
     */
    private static long getTriggerEpochTime(int hour, int min, boolean[] booleanDay){

        Calendar nowCal = Calendar.getInstance();
        Date nowDate = new Date();
        nowCal.setTime(nowDate);


        Calendar setCal = Calendar.getInstance();
        Date setDate = new Date();
        setCal.setTime(setDate);
        setCal.set(Calendar.HOUR_OF_DAY, hour);
        setCal.set(Calendar.MINUTE, min);
        setCal.set(Calendar.SECOND, 0);
        setCal.set(Calendar.MILLISECOND, 0);


        // A time less than one second away counts as already passed
        nowCal.add(Calendar.SECOND, 1);


        // Example: at 07:00:00.5 an alarm for 07:00 gives 07:00:00.000, which is before
        // 07:00:01.5, so it moves to tomorrow; an alarm for 07:01 stays today.
        if(setCal.before(nowCal)){
            // Adding to DAY_OF_MONTH lets Calendar roll over month and year ends, e.g. the last
            // day of a month goes to day 1 of the next.
            setCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // No day of the week selected: no alarm
        if((booleanDay[0] != true) && (booleanDay[1] != true) && (booleanDay[2] != true) && (booleanDay[3] != true) && (booleanDay[4] != true) && (booleanDay[5] != true) && (booleanDay[6] != true)) {
            return ALARM_TRIGGER_INVALID_TIME_MIL;
        }

        // Move forward day by day until an enabled day of the week is reached
        for(int i = 0; i < 7; i++){

            // Example: on a Wednesday evening an alarm for 06:30 with Monday and Friday checked
            // starts at Thursday 06:30 after the step above; Thursday fails, one day is added, and
            // Friday 06:30 is returned. Seven steps visit each weekday once.
            switch (setCal.get(Calendar.DAY_OF_WEEK)){

                case Calendar.MONDAY:
                    if(booleanDay[AlarmSettingDb.DB_DAY_INDEX_MONDAY] == true){
                        return setCal.getTimeInMillis();
                    }
                    break;
                case Calendar.TUESDAY:
                    if(booleanDay[AlarmSettingDb.DB_DAY_INDEX_TUESDAY] == true){
                        return setCal.getTimeInMillis();
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if(booleanDay[AlarmSettingDb.DB_DAY_INDEX_WEDNESDAY] == true){
                        return setCal.getTimeInMillis();
                    }
                    break;
                case Calendar.THURSDAY:
                    if(booleanDay[AlarmSettingDb.DB_DAY_INDEX_THURSDAY] == true){
                        return setCal.getTimeInMillis();
                    }
                    break;
                case Calendar.FRIDAY:
                    if(booleanDay[AlarmSettingDb.DB_DAY_INDEX_FRIDAY] == true){
                        return setCal.getTimeInMillis();
                    }
                    break;
                case Calendar.SATURDAY:
                    if(booleanDay[AlarmSettingDb.DB_DAY_INDEX_SATURDAY] == true){
                        return setCal.getTimeInMillis();
                    }
                    break;
                case Calendar.SUNDAY:
                    if(booleanDay[AlarmSettingDb.DB_DAY_INDEX_SUNDAY] == true){
                        return setCal.getTimeInMillis();
                    }
                    break;
            }
            // Only the date moves; hour, minute and the zeroed seconds stay as set.
            setCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return setCal.getTimeInMillis();
    }


    /**
     * Enlarges tv by ALARM_CURRENT_TIME_ZOOM_RATIO, registers currentTimePicker for the
     * once-a-minute ACTION_TIME_TICK broadcast, which is delivered only to receivers registered in
     * code, and paints the time at once. Each call multiplies the label's current size again, and
     * each call must be paired with unsetupCurrentTime on the same context.
     */
    public static void setupCurrentTime(Context context, TextView tv, CurrentTimePicker currentTimePicker){
        String action = Intent.ACTION_TIME_TICK;
        IntentFilter filter = new IntentFilter(action);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * ALARM_CURRENT_TIME_ZOOM_RATIO);
        context.registerReceiver(currentTimePicker, filter);
        // Initial display; later updates come from the receiver
        refreshCurrentTime(tv);
    }

    /**
     * Same as the other overload but with a caller-chosen zoom ratio.
     */
    public static void setupCurrentTime(Context context, TextView tv, float zoomRatio, CurrentTimePicker currentTimePicker){
        String action = Intent.ACTION_TIME_TICK;
        IntentFilter filter = new IntentFilter(action);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * zoomRatio);
        context.registerReceiver(currentTimePicker, filter);
        // Initial display; later updates come from the receiver
        refreshCurrentTime(tv);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
     * call this only after a matching setupCurrentTime.
     */
    public static void unsetupCurrentTime(Context context, CurrentTimePicker currentTimePicker){
        context.unregisterReceiver(currentTimePicker);
    }

    /**
     * Formats the current local time as zero-padded 24-hour "HH:MM", e.g. 7:05 in the morning
     * becomes "07:05" and 9:30 in the evening "21:30".
     */
    public static void refreshCurrentTime(TextView tv){
        Time nowTime = new Time();
        nowTime.setToNow();
        String newStr = String.format("%02d", nowTime.hour) + ":" + String.format("%02d", nowTime.minute);
        tv.setText(newStr);
    }


    /**
     * Only for a Japanese default locale: registers currentDatePicker for the minute tick and
     * fills both labels; for other languages both labels are hidden and no receiver is registered.
     */
    public static void setupCurrentDate(Context context, TextView currentDayOfTheWeekTv, TextView currentDateTv, CurrentDatePicker currentDatePicker){


        if(Locale.getDefault().getLanguage().equals("ja")) {
            String action = Intent.ACTION_TIME_TICK;
            IntentFilter filter = new IntentFilter(action);
            context.registerReceiver(currentDatePicker, filter);
            refreshCurrentDate(context, currentDayOfTheWeekTv, currentDateTv);
        } else {
            currentDayOfTheWeekTv.setVisibility(View.GONE);
            currentDateTv.setVisibility(View.GONE);
        }
    }


    /**
     * Uses the same language test as setupCurrentDate to decide whether there is a receiver to
     * remove.
     */
    public static void unsetupCurrentDate(Context context, CurrentDatePicker currentDatePicker){
        if(Locale.getDefault().getLanguage().equals("ja")) {
            context.unregisterReceiver(currentDatePicker);
        }
    }


    /**
     * Reads the current date once and writes the abbreviated weekday to the first label and the
     * full date text to the second.
     */
    public static void refreshCurrentDate(Context context, TextView currentDayOfTheWeekTv, TextView currentDateTv) {
        Calendar nowCalendar = Calendar.getInstance();
        Date nowDate = new Date();
        nowCalendar.setTime(nowDate);

        currentDayOfTheWeekTv.setText(getDayOfWeekStr(context, nowCalendar));
        currentDateTv.setText(getCurrentDate(context, nowCalendar));
    }


    /**
     * Builds the date label text. The weekday array is indexed Monday first, 0 to 6, and the month
     * array by Calendar.MONTH, which counts from 0, so it needs twelve entries starting with
     * January.
     */
    private static String getCurrentDate(Context context, Calendar calendar){

        String[] dayOfTheWeekList = context.getResources().getStringArray(R.array.setting_day_of_the_week_current);
        String dayOfTheWeek;
        switch (calendar.get(Calendar.DAY_OF_WEEK)){
            case Calendar.MONDAY:
                dayOfTheWeek = dayOfTheWeekList[0];
                break;
            case Calendar.TUESDAY:
                dayOfTheWeek = dayOfTheWeekList[1];
                break;
            case Calendar.WEDNESDAY:
                dayOfTheWeek = dayOfTheWeekList[2];
                break;
            case Calendar.THURSDAY:
                dayOfTheWeek = dayOfTheWeekList[3];
                break;
            case Calendar.FRIDAY:
                dayOfTheWeek = dayOfTheWeekList[4];
                break;
            case Calendar.SATURDAY:
                dayOfTheWeek = dayOfTheWeekList[5];
                break;
            case Calendar.SUNDAY:
                dayOfTheWeek = dayOfTheWeekList[6];
                break;
            default:
                dayOfTheWeek = "";
        }




        String[] monthList = context.getResources().getStringArray(R.array.setting_month_current);

        String result;
        if(Locale.getDefault().getLanguage().equals("ja")) {
            // The Japanese form is year.month.day without padding; MONTH is zero-based, so one is
            // added, e.g. MONTH 2 prints as 3.
            result = calendar.get(Calendar.YEAR) + "." + (calendar.get(Calendar.MONTH)+1) + "." + calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            // Other languages get "weekday, day month, year" from the full weekday name and the
            // month name array.
            result = dayOfTheWeek + ", " + calendar.get(Calendar.DAY_OF_MONTH) + " " + monthList[calendar.get(Calendar.MONTH)] + ", " + calendar.get(Calendar.YEAR);
        }

        return result;
    }


    /**
     * Maps the Calendar weekday to the abbreviated name array, Monday at index 0 and Sunday at 6;
     * any other value gives an empty string.
     */
    private static String getDayOfWeekStr(Context context, Calendar calendar){

        String[] dayOfTheWeekList = context.getResources().getStringArray(R.array.setting_day_of_the_week_abbrev);
        String dayOfTheWeek;
        switch (calendar.get(Calendar.DAY_OF_WEEK)){
            case Calendar.MONDAY:
                dayOfTheWeek = dayOfTheWeekList[0];
                break;
            case Calendar.TUESDAY:
                dayOfTheWeek = dayOfTheWeekList[1];
                break;
            case Calendar.WEDNESDAY:
                dayOfTheWeek = dayOfTheWeekList[2];
                break;
            case Calendar.THURSDAY:
                dayOfTheWeek = dayOfTheWeekList[3];
                break;
            case Calendar.FRIDAY:
                dayOfTheWeek = dayOfTheWeekList[4];
                break;
            case Calendar.SATURDAY:
                dayOfTheWeek = dayOfTheWeekList[5];
                break;
            case Calendar.SUNDAY:
                dayOfTheWeek = dayOfTheWeekList[6];
                break;
            default:
                dayOfTheWeek = "";
        }

        return dayOfTheWeek;
    }






    /**
     * Summarises a seven-entry day selection: all seven set gives the everyday string, otherwise
     * the abbreviations of the set days joined by ", " in array order, and none set gives an empty
     * string. Entry i pairs with abbreviation i, so both arrays must use the same day order.
     */
    public static String getDayStr(Context context, boolean[] booleanDay){

        String result = "";
        String[] abbrList = context.getResources().getStringArray(R.array.setting_day_of_the_week_abbrev);


        if( (booleanDay[0] == true) && (booleanDay[1] == true) && (booleanDay[2] == true) && (booleanDay[3] == true) && (booleanDay[4] == true) && (booleanDay[5] == true) && (booleanDay[6] == true) ){
            result = context.getResources().getString(R.string.setting_everyday);
        } else {
            for (int i = 0; i < 7; i++) {
                if (booleanDay[i] == true) {
                    result += ", " + abbrList[i];
                }
            }
            if(result.length() != 0) {
                // Each name was appended with a leading ", ", so the first two characters are
                // dropped, e.g. ", Mon, Wed" becomes "Mon, Wed".
                result = result.substring(2);
            }
        }

        return result;
    }


    /**
     * Sets the first seven children of ll from booleanDay in index order; each of those children
     * must be a ToggleButton or the cast throws.
     */
    public static void setDayStatus(LinearLayout ll, boolean[] booleanDay){

        for(int i=0; i < 7; i++) {
            ToggleButton bt = (ToggleButton) ll.getChildAt(i);
            bt.setChecked(booleanDay[i]);
        }
    }

    // Builds the notification shown while the alarm is ringing
    public static Notification getAlarmingNotification(Context context, int alarmingIdInt){

        // Tapping the notification, or its full-screen intent, opens AlarmShakeActivity with the
        // ringing alarm's id.
        Intent intent = new Intent(context, AlarmShakeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", alarmingIdInt);
        intent.putExtra(AlarmCommonDefs.ALARM_POPUP, AlarmCommonDefs.ALARM_POPUP_NOT_POPUPED);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single such PendingIntent whose extras
        // each call replaces with the newest id.
        PendingIntent viewPendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stays null on Android 8.0 and later if the notification service is unavailable, so
        // callers can receive null in that case.
        Notification notification = null;
        Resources res = context.getResources();

        // Android 8.0 and later need a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;
            // Creating a channel whose id already exists does not reset the importance the user
            // chose, so repeated calls keep the user's channel settings.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_ALARMING_CHANNEL, context.getString(R.string.app_name), importance);
            notificationChannel.canShowBadge();
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setShowBadge(true);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
                // The full-screen intent lets the alarm screen open over the lock screen, and
                // FOREGROUND_SERVICE_IMMEDIATE shows the notification at once when it backs a
                // foreground service instead of after the system's usual delay.
                notification = new NotificationCompat.Builder(context, NOTIFICATION_ALARMING_CHANNEL)
                        .setContentTitle(res.getString(R.string.notification_alarming_msg_line1))
                        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                        .setContentText(res.getString(R.string.notification_alarming_msg_line2))
                        .setAutoCancel(false)
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setChannelId(NOTIFICATION_ALARMING_CHANNEL)
                        .setContentIntent(viewPendingIntent)
                        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                        .setFullScreenIntent(viewPendingIntent, true)
                        .build();

            }
        } else {
            // Before Android 8.0 there are no channels, so the builder without a channel id is
            // used; setWhen stamps the current time.
            notification = new Notification.Builder(context)
                    .setContentTitle(res.getString(R.string.notification_alarming_msg_line1))
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentText(res.getString(R.string.notification_alarming_msg_line2))
                    .setAutoCancel(false)
                    .setContentIntent(viewPendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
        }

        return notification;
    }


    /**
     * Removes only a notification posted under the alarming tag and
     * ALARM_NOTIFICATION_ALARMING_ID.
     */
    public static void cancelAlarmingNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ALARM_NOTIFICATION_ALARMING_TAG, ALARM_NOTIFICATION_ALARMING_ID);
    }






    /**
     * Posts the snooze notice for alarm id under the snooze tag, so each alarm has at most one and
     * a repeat call for the same id replaces it. Tapping it starts AlarmSnoozeCancelService with
     * the id in the snooze_id extra.
     */
    public static void setSnoozeNotification(Context context, int id, String altTimeString, int snoozeDuration){
        Log.d("AlarmLog", "setSnoozeNotification() id=" + id);
        // Tapping the notification cancels the snooze
        Intent intent = new Intent(context, AlarmSnoozeCancelService.class);
        intent.putExtra(ALARM_START_FROM_SNOOZE_NOTIFIATION_ID, id);
        // Request code id keeps each alarm's snooze-cancel PendingIntent separate, so tapping one
        // notification acts only on its own alarm.
        PendingIntent viewPendingIntent = PendingIntent.getService(
                context, id, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        Resources res = context.getResources();

        // Android 8.0 and later need a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_SNOOZE_CHANNEL, context.getString(R.string.app_name), importance);
            notificationChannel.canShowBadge();
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(true);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);

                // The content text swaps the placeholder resource for altTimeString and the ticker
                // swaps its placeholder for the duration in minutes; replaceAll reads each
                // placeholder as a regular expression.
                notification = new Notification.Builder(context, NOTIFICATION_ALARMING_CHANNEL)
                        .setContentTitle(res.getString(R.string.notification_snooze_msg_line1))
                        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                        .setContentText(res.getString(R.string.notification_snooze_msg_line2).replaceAll(context.getResources().getString(R.string.replacedStr_alarm_org_time), altTimeString))
                        .setAutoCancel(true)
                        .setChannelId(NOTIFICATION_SNOOZE_CHANNEL)
                        .setContentIntent(viewPendingIntent)
                        .setTicker(context.getString(R.string.notification_set_snooze).replaceAll(context.getString(R.string.replacedStr_snooze_duration)  , String.valueOf(snoozeDuration)))
                        .setWhen(System.currentTimeMillis())
                        .build();

            }
        } else {
            notification = new Notification.Builder(context)
                    .setContentTitle(res.getString(R.string.notification_snooze_msg_line1))
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentText(res.getString(R.string.notification_snooze_msg_line2).replaceAll(context.getResources().getString(R.string.replacedStr_alarm_org_time), altTimeString))
                    .setAutoCancel(true)
                    .setContentIntent(viewPendingIntent)
                    .setTicker(context.getString(R.string.notification_set_snooze).replaceAll(context.getString(R.string.replacedStr_snooze_duration)  , String.valueOf(snoozeDuration)))
                    .setWhen(System.currentTimeMillis())
                    .build();
        }

        // Without a notification service nothing is posted.
        if (notificationManager != null) {
            notificationManager.notify(ALARM_NOTIFICATION_SNOOZE_TAG, id, notification);
        }
    }




    /**
     * Removes the notification posted by setSnoozeNotification for this id, matching on the same
     * tag and id.
     */
    public static void cancelSnoozeNotification(Context context, AlarmSettingDb alarmSettingDb, int id){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ALARM_NOTIFICATION_SNOOZE_TAG, id);

    }

    // Whether permission to read audio files has been granted
    public static boolean isReadMediaPermissionGranted(Context context){

        // Before Android 13 audio files fall under READ_EXTERNAL_STORAGE; from Android 13 on,
        // READ_MEDIA_AUDIO is checked instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else {
            return (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED);
        }
        return false;
    }

    // Whether the user has already denied the read permission
    public static boolean isAlreadyReadMediaPermissionDenied(Activity activity){

        // shouldShowRequestPermissionRationale is true after the user has denied the request
        // without choosing not to be asked again, and false before any request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_AUDIO);
        }
    }

    // Read permission to request: READ_EXTERNAL_STORAGE before API 33, READ_MEDIA_AUDIO from API 33
    public static String getReadMediaPermissionId(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            return Manifest.permission.READ_MEDIA_AUDIO;
        }
    }

    // Whether posting notifications is permitted
    public static boolean isPostNotificationsPermissionGranted(Context context){

        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions
        // report it as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else {
            return (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Shows a non-cancelable dialog on Android 10 and later when overlay drawing is not allowed
     * and returns null otherwise, so callers must check for null. Its button opens the system
     * overlay permission screen for this package with request code 0, and the result arrives in
     * activity a.
     */
    public static AlertDialog showDrawOverOtherAppDialog(Context c, Activity a){

        // Android 10 and later: ask for the draw-over-other-apps permission
        android.app.AlertDialog dialog;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (!Settings.canDrawOverlays(c))){
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(c);

            Resources res = c.getResources();
            builder
                    .setTitle(res.getString(R.string.overlays_dialog_title))
                    .setMessage(res.getString(R.string.overlays_dialog_message))
                    .setPositiveButton(res.getString(R.string.overlays_dialog_ok), new android.content.DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            Intent overLayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + c.getPackageName()));
                            a.startActivityForResult(overLayIntent, 0);

                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener(){
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Consumes the search key so it has no effect on the dialog; every other
                            // key is handled normally.
                            if(keyCode == KeyEvent.KEYCODE_SEARCH){
                                return true;
                            }else{
                                return false;
                            }
                        }
                    })
                    .setCancelable(false);
            // show() builds, displays and returns the dialog, so the caller can dismiss it later.
            dialog = builder.show();
        } else {
            dialog = null;
        }

        return dialog;
    }

    public static void setStatusBarColor(Context context, Window window) {
        setStatusBarColor(context, window, R.color.theme_color);
    }

    /**
     * setStatusBarColor takes effect only when the window draws system bar backgrounds and the
     * status bar is not translucent, hence the two flag changes first; resource is a color
     * resource id.
     */
    public static void setStatusBarColor(Context context, Window window, int resource) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(context.getResources().getColor(resource));
    }

    /**
     * Stopping BellService ends the ringing; stopService does nothing when the service is not
     * running.
     */
    public static void stopAlarm(Context context){
        context.stopService(new Intent(context, BellService.class));
    }

    /**
     * Relies on BellService.IS_SERVICE_RUNNING and the id saved in AlarmPreference: if the service
     * runs and a valid id is stored, the alarm screen is reopened and true is returned. When the
     * service runs but no valid id is stored, false is returned and the preference is left as it
     * is.
     */
    public static boolean startAlarmShakeActivityIfAlarming(Context context){

        boolean alarming = false;
        if(BellService.IS_SERVICE_RUNNING){
            int id = AlarmPreference.getAlarmingId(context);
            if(id != AlarmCommonDefs.ALARMING_ID_INVALID){
                // Go back to the ringing alarm screen
                Intent intent = new Intent(context, AlarmShakeActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.putExtra("id", id);
                intent.putExtra(AlarmCommonDefs.ALARM_POPUP, AlarmCommonDefs.ALARM_POPUP_NOT_POPUPED);
                context.startActivity(intent);
                alarming = true;
            }

        } else {
            // Not ringing: clear any stored alarming id
            AlarmPreference.setAlarmingId(context, AlarmCommonDefs.ALARMING_ID_INVALID);
        }
        return alarming;
    }

    /**
     * Returns a shown dialog when notifications are off for the whole app or, on Android 8.0 and
     * later, when the alarming channel is blocked, with a button leading to the matching settings
     * screen; returns null when neither applies. The app-wide check comes first, so a blocked
     * channel is reported only once app notifications are on.
     */
    public static AlertDialog requestNotificationPermission(Context mContext){

        // Check whether the app's notifications are enabled
        if (!NotificationManagerCompat.from(mContext).areNotificationsEnabled()) {
            Log.d("NotifyLog", "notification blocked!!!");
            return new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getResources().getString(R.string.oobe_notification_permit_title))
                    .setMessage(mContext.getResources().getString(R.string.oobe_notification_permit_msg1) + "\n" + mContext.getResources().getString(R.string.oobe_notification_permit_msg2))
                    .setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openNotificationSettings(mContext);
                        }
                    })
                    .show();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isChannelBlocked(AlarmCommonDefs.NOTIFICATION_ALARMING_CHANNEL, mContext)) {
            // Android 8.0 and later: check the alarm channel
            Log.d("NotifyLog", "channel blocked!!!");
            return new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getResources().getString(R.string.oobe_notification_permit_title))
                    .setMessage(mContext.getResources().getString(R.string.oobe_notification_permit_msg1) + "\n" + mContext.getResources().getString(R.string.oobe_notification_permit_msg2))
                    .setPositiveButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openChannelSettings(AlarmCommonDefs.NOTIFICATION_ALARMING_CHANNEL, mContext);
                        }
                    })
                    .show();
        }

        return null;
    }

    /**
     * On Android 8.0 and later opens the app's notification settings, before that the app details
     * page; FLAG_ACTIVITY_NEW_TASK is needed since mContext may not be an Activity, and NO_HISTORY
     * with EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and recents list.
     */
    public static void openNotificationSettings(Context mContext) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + mContext.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mContext.startActivity(intent);
        }
    }

    // Whether the given notification channel has been turned off
    @androidx.annotation.RequiresApi(api = Build.VERSION_CODES.O)
    private static boolean isChannelBlocked(String channelId, Context mContext) {
        NotificationManager mNotificationManager = mContext.getSystemService(NotificationManager.class);
        NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);

        // A channel that was never created counts as not blocked, so before
        // getAlarmingNotification first runs only the app-wide switch has any effect.
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    // Opens the settings screen of the given notification channel
    @androidx.annotation.RequiresApi(api = Build.VERSION_CODES.O)
    private static void openChannelSettings(String channelId, Context mContext) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
        // Passing both the package and the channel id makes the settings app open that one
        // channel's page.
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        mContext.startActivity(intent);
    }

    /**
     * True only when app notifications are on and, on Android 8.0 and later, the alarming channel
     * is not at IMPORTANCE_NONE; the same two checks as requestNotificationPermission, without any
     * dialog.
     */
    public static boolean isNotificationEnabled(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        boolean enabled = notificationManagerCompat.areNotificationsEnabled();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later: a blocked alarm channel also counts as disabled
            if (isChannelBlocked(AlarmCommonDefs.NOTIFICATION_ALARMING_CHANNEL, context)) {
                enabled = false;
            }
        }
        return enabled;
    }

    /**
     * Before Android 10 overlay drawing is reported as allowed, matching the version test in
     * showDrawOverOtherAppDialog.
     */
    public static boolean isOverlayEnabled(Context context){
        boolean overlay = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (!Settings.canDrawOverlays(context))){
            overlay = false;
        }
        return overlay;
    }

    /**
     * True when this package is exempt from battery optimization.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context){
        return context.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Opens the overlay permission screen for this package; the result comes back to the
     * activity's onActivityResult with request code 0.
     */
    public static void openOverlaySettings(Activity activity) {
        Intent overLayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        overLayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        activity.startActivityForResult(overLayIntent, 0);
    }

    /**
     * ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS asks the user in a system dialog to exempt this
     * package; isIgnoringBatteryOptimizations reports the outcome afterwards.
     */
    public static void openBatteryOptimizationSettings(Activity activity) {

        Intent positiveIntent;
        positiveIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName()));

        activity.startActivityForResult(positiveIntent, 0);
    }
}
