package com.alronix.android.alarmful;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

/** Preference for alarm application. */
public class AlarmPreference {

    public static final String PREFERENCE_NAME = "alarm_pref";

    public static final String ALARMING_ID_KEY_NAME = "alarming_id_key";                   // int value.
    public static final String ALARMING_AUTO_CLOSE_KEY_NAME = "alarming_auto_close_key";    // int boolean value.
    public static final String BUILD_VERSION_RELEASE_KEY_NAME = "build_version_release_key";// String value.
    public static final String LOW_POWER_APP_ALART_KEY_NAME = "low_power_app_alart_key";
    public static final String INITIAL_BOOT_KEY_NAME = "initial_boot_key";
    public static final String SUGGEST_EVALUATION_COUNTER_KEY_NAME = "suggest_evaluation_counter_key";
    public static final String SUGGEST_EVALUATION_DATE_KEY_NAME = "suggest_evaluation_date_key";
    public static final String SORT_SETTING_KEY_NAME = "sort_setting_key";                  // int value.

    // Invalid values.
    public static final int ALARMING_ID_INVALID = -1;
    public static final String BUILD_VERSION_RELEASE_INVALID = "";
    public static final int LOW_POWER_APP_ALART_INVALID = -100;
    /**
     * -100 must stay distinct from DISABLED (-1), FIRED (0) and the 15..29 reset range, because it
     * is the only signal that the key was never written.
     */
    public static final int SUGGEST_EVALUATION_COUNTER_INVALID = -100;
    public static final int SUGGEST_EVALUATION_DATE_INVALID = -1;
    public static final int SORT_SETTING_VAL_INVALID = -1;

    // Values.
    public static final int ALARMING_AUTO_CLOSE_FALSE = 0;
    public static final int ALARMING_AUTO_CLOSE_TRUE = 1;
    public static final int LOW_POWER_APP_ALART_KILLED = 1;
    public static final int LOW_POWER_APP_ALART_DISABLED = -1;
    public static final int INITIAL_BOOT_VAL_FIRST_BOOT = -1;
    public static final int INITIAL_BOOT_VAL_BOOTED = 1;
    public static final int SUGGEST_EVALUATION_COUNTER_DISABLED = -1;
    public static final int SUGGEST_EVALUATION_COUNTER_FIRED = 0;
    public static final int SORT_SETTING_VAL_NO_SORT = 0;
    public static final int SORT_SETTING_VAL_TIME_SORT = 1;
    
    // Default values.
    private static final int SUGGEST_EVALUATION_COUNTER_DEFAULT_MAX = 30;
    private static final int SUGGEST_EVALUATION_COUNTER_DEFAULT_MIN = 15;

    /** Sets boot flag. */
    public static void setBootFlag(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(INITIAL_BOOT_KEY_NAME, INITIAL_BOOT_VAL_BOOTED);
        editor.commit();
    }

    /** Checks if this is the initial boot, i.e. the boot flag has not been set yet. */
    public static boolean isInitialBoot(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A missing key reads as FIRST_BOOT. Once setBootFlag has run, this returns false.
        int val = preferences.getInt(INITIAL_BOOT_KEY_NAME, INITIAL_BOOT_VAL_FIRST_BOOT);
        return (val == INITIAL_BOOT_VAL_FIRST_BOOT);
    }

    /** Sets the alarming auto close flag. */
    public static void setAlarmingAutoCloseFlag(Context context, int autoClose) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(ALARMING_AUTO_CLOSE_KEY_NAME, autoClose);
        editor.commit();
    }

    /** Returns the alarming auto close flag. */
    public static int getAlarmingAutoCloseFlag(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A missing key reads as ALARMING_AUTO_CLOSE_FALSE.
        return preferences.getInt(ALARMING_AUTO_CLOSE_KEY_NAME, ALARMING_AUTO_CLOSE_FALSE);
    }

    /** returns alarm list sort setting. */
    public static int getSortSetting(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        int setting = preferences.getInt(SORT_SETTING_KEY_NAME, SORT_SETTING_VAL_INVALID);
        if (setting == SORT_SETTING_VAL_INVALID) {
            // The default is written back so later reads find a stored value instead of INVALID.
            setSortSetting(context, SORT_SETTING_VAL_NO_SORT);
            setting = SORT_SETTING_VAL_NO_SORT;
        }
        return setting;
    }

    /** Sets alarm list sort setting. */
    public static void setSortSetting(Context context, int val) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SORT_SETTING_KEY_NAME, val);
        editor.commit();
    }


    /** Decrements 1 to reach the target value (which is equal
     *  to {@link #SUGGEST_EVALUATION_COUNTER_FIRED}), at most once a day.
     */
    public static void decrementSuggestEvaluationCounter(Context context) {
    	Log.d("alarmful", "decrementSuggestEvaluationCounter");
    	
    	// An uninitialized counter is reset rather than decremented. Reset stamps today's date, so
    	// the first real decrement happens on a later day.
    	if(!isSuggestEvaluationCounterInitialized(context)) {
    		resetSuggestEvaluationCounter(context);
    		return;
    	}
    	
    	// The checks below treat anything <= 0 as finished. That covers both FIRED (0) and
    	// DISABLED (-1), so a disabled counter is never decremented back into range. INVALID was
    	// already handled above.
    	int counter = getSuggestedEvaluationCounter(context);
    	
    	// If the counter is already the target value, do nothing.
    	if(counter <= 0) {
    		return;
    	}
    	
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Only equality with today is tested, so the counter drops at most once per distinct
        // calendar day, however many calls arrive. A missing date (-1) never equals today, so it
        // allows a decrement.
        int lastSetDate = preferences.getInt(SUGGEST_EVALUATION_DATE_KEY_NAME, SUGGEST_EVALUATION_DATE_INVALID);
        
        // If the date is not updated, do nothing.
        if(lastSetDate == getDate()) {
        	return;
        }
        
        // Decrements counter.
        int newCounter = counter - 1;
    	editor.putInt(SUGGEST_EVALUATION_COUNTER_KEY_NAME, newCounter);
    	Log.d("alarmful", "DECREMENT: counter = " + newCounter + " in decrementSuggestEvaluationCounter.");
    	// The counter and date are written in one commit so they cannot drift apart. Otherwise a
    	// second call on the same day could decrement again.
    	editor.putInt(SUGGEST_EVALUATION_DATE_KEY_NAME, getDate());
    	editor.commit();
    }

    /** Checks if the suggest evaluation counter has reached
     *  {@link #SUGGEST_EVALUATION_COUNTER_FIRED}, initializing it if needed.
     */
    public static boolean isSuggestEvaluationFired(Context context) {
    	Log.d("alarmful", "[XXX] isSuggestEvaluationFired: counter=" + getSuggestedEvaluationCounter(context));
    	
    	if(!isSuggestEvaluationCounterInitialized(context)) {
    		resetSuggestEvaluationCounter(context);
    	}
    	
    	// Only exactly 0 counts as fired. DISABLED (-1) never fires, and a freshly reset counter
    	// (15..29) returns false.
    	return getSuggestedEvaluationCounter(context) == AlarmPreference.SUGGEST_EVALUATION_COUNTER_FIRED;
    }

    /** Disables the suggest evaluation counter. */
    public static void disableSuggestEvaluationCounter(Context context) {
    	Log.d("alarmful", "disableSuggestEvaluationCounter");
    	
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
    	// -1 is outside the reset range and already <= 0, so once disabled the counter stays off
    	// until resetSuggestEvaluationCounter is called.
    	editor.putInt(SUGGEST_EVALUATION_COUNTER_KEY_NAME, SUGGEST_EVALUATION_COUNTER_DISABLED);
    	editor.commit();
    }

    /* Resets the suggested evalutation counter and returns new counter.
     * Counter will range from SUGGEST_EVALUATION_COUNTER_DEFAULT_MIN
     * up to, but excluding, SUGGEST_EVALUATION_COUNTER_DEFAULT_MAX.
     */
    public static int resetSuggestEvaluationCounter(Context context) {
    	SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    	Random random = new Random();
        // nextInt(30 - 15) yields 0..14, so the counter starts between 15 and 29. nextInt throws
        // unless the bound is positive, so MAX must stay above MIN.
        int initialCounter = SUGGEST_EVALUATION_COUNTER_DEFAULT_MIN +
            random.nextInt(SUGGEST_EVALUATION_COUNTER_DEFAULT_MAX - SUGGEST_EVALUATION_COUNTER_DEFAULT_MIN);
        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(SUGGEST_EVALUATION_COUNTER_KEY_NAME, initialCounter);
        Log.d("alarmful", "RESET: initialCounter=" + initialCounter);
        // Stamping today means decrementSuggestEvaluationCounter will not take a step on the same
        // day as the reset.
        editor.putInt(SUGGEST_EVALUATION_DATE_KEY_NAME, getDate());
        editor.commit();
        return initialCounter;
    }

    /* Checks if the suggested evaluation counter is initialized. */
    private static boolean isSuggestEvaluationCounterInitialized(Context context) {
    	return getSuggestedEvaluationCounter(context) != SUGGEST_EVALUATION_COUNTER_INVALID;
    }

    /* Returns the suggested evaluation counter.
     * @return SUGGEST_EVALUATION_COUNTER_INVALID if not initialized,
     *         SUGGEST_EVALUATION_COUNTER_DISABLED if disabled,
     *         SUGGEST_EVALUATION_COUNTER_FIRED (0) if the target value is reached,
     *         or the remaining count otherwise.
     */
    private static int getSuggestedEvaluationCounter(Context context) {
    	SharedPreferences preferences = context.getSharedPreferences (PREFERENCE_NAME, Context.MODE_PRIVATE);
    	int val = preferences.getInt(SUGGEST_EVALUATION_COUNTER_KEY_NAME, SUGGEST_EVALUATION_COUNTER_INVALID);
    	return val;
    }

    /** Returns the current date value, for instance, 20150501. */
    private static int getDate() {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. Day and month each get two decimal digits,
        // so every calendar day maps to a distinct, increasing int.
        return (cal.get(Calendar.YEAR) * 10000) + ((cal.get(Calendar.MONTH) + 1) * 100) + (cal.get(Calendar.DAY_OF_MONTH));
    }

    /** Checks if system is updated from the last launch, and save current system version. */
    public static boolean isSystemUpdated(Context context) {
        boolean result = false;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String val = preferences.getString(AlarmPreference.BUILD_VERSION_RELEASE_KEY_NAME, AlarmPreference.BUILD_VERSION_RELEASE_INVALID);
        // The empty string means nothing has been stored yet. The first launch records the release
        // and reports no update.
        if(val.equals(AlarmPreference.BUILD_VERSION_RELEASE_INVALID)) {
            // If this is the first launch, initialize RELEASE string
            editor.putString(AlarmPreference.BUILD_VERSION_RELEASE_KEY_NAME, Build.VERSION.RELEASE);
            editor.commit();
        }
        else {
            // If it is not initial launch, check if the app's last been used with the same system as now.
            if(!val.equals(Build.VERSION.RELEASE)) {
                // System is updated.
                editor.putString(AlarmPreference.BUILD_VERSION_RELEASE_KEY_NAME, Build.VERSION.RELEASE);
                editor.commit();
                // The new release is stored before returning true, so each change of
                // Build.VERSION.RELEASE is reported only once.
                result = true;
            }
        }
        return result;
    }

    /** Sets alarming id that can be get by {@link #getAlarmingId}. */
    public static void setAlarmingId(Context context, int id) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(ALARMING_ID_KEY_NAME, id);
        editor.commit();
    }

    /** Returns alarming id. */
    public static int getAlarmingId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns ALARMING_ID_INVALID (-1) when no id has been stored.
        return preferences.getInt(ALARMING_ID_KEY_NAME, ALARMING_ID_INVALID);
    }
}
