/*
 * Keeps each alarm's settings as one row of a single SQLite table, and converts between the packed
 * values stored there and the values the screens use. insert adds rows, replace changes them,
 * delete removes them and query reads one; query's cursor lists its columns in the order of the
 * DB_INDEX_* constants. hasAlarm and hasEnabledAlarm scan the whole table. Each of these data
 * methods opens the database with getReadableDatabase and closes it before returning. Static
 * helpers decode the packed forms: weekdays as seven decimal digits, time as HHMM, and snooze and
 * fade-in as list indexes versus minutes or seconds.
 */
package com.alronix.android.alarmful;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlarmSettingDb extends SQLiteOpenHelper {
    // 固有
    public static final int DB_INDEX_ID = 0;
    public static final int DB_INDEX_ENABLE = 1;
    public static final int DB_INDEX_TIME = 2;
    public static final int DB_INDEX_DAY = 3;
    public static final int DB_INDEX_SOUND = 4;
    public static final int DB_INDEX_SOUND_VOLUME = 5;
    public static final int DB_INDEX_SOUND_IN_MANNER_MODE = 6;
    public static final int DB_INDEX_VIBRATION = 7;
    public static final int DB_INDEX_SNOOZE = 8;
    public static final int DB_INDEX_SNOOZE_DURATION = 9;
    public static final int DB_INDEX_SOUND_FADEIN = 10;
    public static final int DB_INDEX_STOP_TYPE = 11;
    public static final int DB_INDEX_CALC_LEVEL = 12;
    public static final int DB_INDEX_CALC_NUM = 13;
    public static final int DB_INDEX_SHAKE_NUM = 14;

    /**
     * Slots of the boolean array returned by getDayValue(int), where slot 0 comes from the
     * leftmost of the seven digits.
     */
    public static final int DB_DAY_INDEX_MONDAY = 0;    // 配列のインデックス番号
    public static final int DB_DAY_INDEX_TUESDAY = 1;   //
    public static final int DB_DAY_INDEX_WEDNESDAY = 2; //
    public static final int DB_DAY_INDEX_THURSDAY = 3;  //
    public static final int DB_DAY_INDEX_FRIDAY = 4;    //
    public static final int DB_DAY_INDEX_SATURDAY = 5;  //
    public static final int DB_DAY_INDEX_SUNDAY = 6;    //

    public static final String DB_TABLE_NAME = "my_map_info";       // テーブル名

    /**
     * Indexes of the fade-in choices; getSoundFadeIn turns index 0 to 4 into 0, 5, 10, 30 or 60
     * seconds.
     */
    public static final int DB_SOUND_FADEIN_INDEX_0SEC = 0;
    public static final int DB_SOUND_FADEIN_INDEX_5SEC = 1;
    public static final int DB_SOUND_FADEIN_INDEX_10SEC = 2;
    public static final int DB_SOUND_FADEIN_INDEX_30SEC = 3;
    public static final int DB_SOUND_FADEIN_INDEX_60SEC = 4;

    // スヌーズ時間について
    public static final int DB_SNOOZE_DURATION_DEFAULT = 5; // 5分
    /**
     * Indexes of the snooze duration choices; the column itself stores minutes. Indexes 0 to 6
     * map to 1, 2, 3, 5, 10, 15 and 30 minutes. DB_SNOOZE_DURATION_DEFAULT above is in minutes,
     * not an index.
     */
    public static final int DB_SNOOZE_DURATION_INDEX_10MIN = 4;
    public static final int DB_SNOOZE_DURATION_INDEX_15MIN = 5;
    public static final int DB_SNOOZE_DURATION_INDEX_1MIN = 0;
    public static final int DB_SNOOZE_DURATION_INDEX_2MIN = 1;
    public static final int DB_SNOOZE_DURATION_INDEX_30MIN = 6;
    public static final int DB_SNOOZE_DURATION_INDEX_3MIN = 2;
    public static final int DB_SNOOZE_DURATION_INDEX_5MIN = 3;

    public static final int DB_SOUND_VOLUME_DEFAULT = 100;      // 音量の設定初期値.
    public static final int DB_SOUND_IN_MANNER_MODE_OFF = 0;
    public static final int DB_SOUND_IN_MANNER_MODE_ON = 1;
    public static final int DB_SOUND_FADEIN_DEFAULT = DB_SOUND_FADEIN_INDEX_0SEC;      // フェードイン初期設定OFF
    /**
     * 0 and 1 are also what insert and replace write into the vibration and snooze columns.
     */
    public static final int DB_BOOLEAN_FALSE = 0;
    public static final int DB_BOOLEAN_TRUE = 1;

    // 停止設定
    public static final int DB_STOP_TYPE_NORMAL = 0;
    public static final int DB_STOP_TYPE_CALC = 1;
    public static final int DB_STOP_TYPE_SHAKE = 2;

    // 停止設定 のデフォルト
    public static final int DB_STOP_TYPE_DEFAULT = DB_STOP_TYPE_SHAKE;

    // 計算停止設定 レベル
    public static final int DB_CALC_LEVEL_0 = 0;
    public static final int DB_CALC_LEVEL_1 = 1;
    public static final int DB_CALC_LEVEL_2 = 2;
    public static final int DB_CALC_LEVEL_3 = 3;
    public static final int DB_CALC_LEVEL_4 = 4;

    // 計算停止設定 レベルのデフォルト
    public static final int DB_CALC_LEVEL_DEFAULT = DB_CALC_LEVEL_2;

    // 計算停止設定 回数
    public static final int DB_CALC_NUM_MIN = 1;
    public static final int DB_CALC_NUM_MAX = 10;

    // 計算停止設定 回数のデフォルト
    public static final int DB_CALC_NUM_DEFAULT = 3;

    // 振り停止設定 回数
    public static final int DB_SHAKE_NUM_MIN = 5;
    public static final int DB_SHAKE_NUM_MAX = 50;
    public static final int DB_SHAKE_NUM_INTERVAL = 5;

    // 振り停止設定 回数のデフォルト
    public static final int DB_SHAKE_NUM_DEFAULT = 20;

    // カテゴリ　未設定
    public static final String DB_CATEGORY_DEFAULT = "0000";


    /**
     *
     * コンストラクタ
     * @param context
     */
    public AlarmSettingDb(Context context) {
        // The table name also serves as the database file name, and the schema version passed here
        // is 1.
        super(context, DB_TABLE_NAME, null, 1);
    }


    /**
     * データベース作成.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here matches the DB_INDEX_* constants. Because id is declared integer
        // primary key, SQLite fills it from the row id when insert leaves it out.
        StringBuilder table = new StringBuilder();
        table.append("create table ");
        table.append(DB_TABLE_NAME);
        table.append(" (id integer primary key, ");
        table.append("enable integer, ");
        table.append("time integer, ");
        table.append("day integer, ");
        table.append("sound text, ");
        table.append("soundVolume integer,");
        table.append("soundInMannerMode integer,");
        table.append("vibration integer,");
        table.append("snooze integer,");
        table.append("snoozeDuration integer,");
        table.append("soundFadeIn integer,");
        table.append("stopType integer,");
        table.append("calcLevel integer,");
        table.append("calcNum integer,");
        table.append("shakeNum integer");
        table.append(");");

        db.execSQL(table.toString());
    }

    /**
     * Left empty: the constructor passes version 1, and onCreate defines the only schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }



    /**
     * Adds a new alarm row and returns the id SQLite gives it, or -1 when the insert fails. The
     * caller passes no id, because the id column takes the row id.
     */
    public int insert(boolean enable, int time, int day, String sound, int soundVolume, int soundInMannerMode,
                      boolean vibration, boolean snooze, int snoozeDuration,
                      int soundFadeIn, int stopType, int calcLevel, int calcNum, int shakeNum) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues values = new ContentValues();
        // enable is put as a Boolean, whereas vibration and snooze are turned into 1 or 0 by hand
        // below.
        values.put("enable", enable);
        values.put("time", time);
        values.put("day", day);
        values.put("sound", sound);
        values.put("soundVolume", soundVolume);
        values.put("soundInMannerMode", soundInMannerMode);
        if (vibration) {
            values.put("vibration", 1);
        } else {
            values.put("vibration", 0);
        }
        if (snooze) {
            values.put("snooze", 1);
        } else {
            values.put("snooze", 0);
        }
        values.put("snoozeDuration", snoozeDuration);
        values.put("soundFadeIn", soundFadeIn);
        values.put("stopType", stopType);
        values.put("calcLevel", calcLevel);
        values.put("calcNum", calcNum);
        values.put("shakeNum", shakeNum);

        // db.insert returns the new row id, or -1 on failure, which leaves id at -1.
        long rid = db.insert(DB_TABLE_NAME, "", values);
        int id = -1;
        Cursor c;
        if (rid != -1) {
            // Reads the id back by row id; since id is the integer primary key, it holds the same
            // number as rid, so rid 7 gives id 7.
            c = db.query(DB_TABLE_NAME, new String[]{"id"}, "ROWID = " + Long.toString(rid), null, null, null, null);
            c.moveToFirst();
            id = c.getInt(0);
            c.close();
        }
        db.close();

        return id;
    }

    /**
     * Returns a cursor over the row with this id, already moved to that row so callers can read
     * columns by DB_INDEX_* at once. For an unknown id the cursor is empty and has no row to read.
     * The caller owns the cursor and must close it.
     */
    public Cursor query(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(DB_TABLE_NAME, new String[]{"id", "enable", "time", "day", "sound", "soundVolume", "soundInMannerMode",
                        "vibration", "snooze", "snoozeDuration", "soundFadeIn", "stopType", "calcLevel", "calcNum", "shakeNum"},
                        "id = " + Integer.toString(id), null, null, null, null);
        c.moveToFirst();
        db.close();

        return c;
    }

    /**
     * Removes the row with this id; an unknown id removes nothing.
     */
    public void delete(int id) {
        SQLiteDatabase db = getReadableDatabase();
        db.delete(DB_TABLE_NAME, "id=" + Integer.toString(id), null);
        db.close();
    }

    /**
     * Overwrites every setting of the row with this id, using the same column encoding as insert;
     * here enable comes before id in the parameter list. An unknown id changes no row.
     */
    public void replace(boolean enable, int id, int time, int day,
                        String sound, int soundVolume, int soundInMannerMode,
                        boolean vibration, boolean snooze, int snoozeDuration,
                        int soundFadeIn, int stopType, int calcLevel, int calcNum, int shakeNum) {

        ContentValues values = new ContentValues();
        values.put("enable", enable);
        values.put("time", time);
        values.put("day", day);
        values.put("sound", sound);
        values.put("soundVolume", soundVolume);
        values.put("soundInMannerMode", soundInMannerMode);
        if (vibration) {
            values.put("vibration", 1);
        } else {
            values.put("vibration", 0);
        }
        if (snooze) {
            values.put("snooze", 1);
        } else {
            values.put("snooze", 0);
        }
        values.put("snoozeDuration", snoozeDuration);
        values.put("soundFadeIn", soundFadeIn);
        values.put("stopType", stopType);
        values.put("calcLevel", calcLevel);
        values.put("calcNum", calcNum);
        values.put("shakeNum", shakeNum);

        SQLiteDatabase db = getReadableDatabase();
        db.update(DB_TABLE_NAME, values, "id = " + id, null);
        db.close();
    }

    /**
     *
     * @param day  7桁の数字の組み合わせ
     *             左から順に 0:月曜, 1:火曜, 2:水曜, 3:木曜, 4:金曜, 5:土曜, 6:日曜
     *             計算過程では 1が有効なものを表す.
     */
    public static boolean[] getDayValue(int day) {
        boolean[] result = new boolean[7];
        // Walks from the millions digit down to the units digit and puts digit i, counted from the
        // right, into slot 6-i, so Monday is the leftmost digit. Only a digit of exactly 1 counts
        // as on. For example, 1000001 sets Monday and Sunday, and 11 (0000011 without its leading
        // zeros) sets Saturday and Sunday.
        for (int i = 6; i >= 0; --i) {
            double x = Math.pow(10, i);
            // The division is done in double, and the cast drops the fraction, keeping the digits
            // left of position i; 1010000 / 10^4 gives 101.
            var value = (int)(day/x);
            // value minus (value/10)*10 is the last digit of value, so 101 gives 1.
            var remainder = value - ((value/10)*10);
            if (remainder == 1) {
                result[6-i] = true;
            } else {
                result[6-i] = false;
            }
        }

        return result;
    }

    /**
     * Inverse of getDayValue(int): each true slot i adds 10^(6-i), so Monday adds 1000000 and
     * Sunday adds 1. Monday and Sunday alone give 1000001, and all false gives 0. The array needs
     * at least seven elements.
     */
    public static int getDayValue(boolean[] day) {
        int result = 0;

        for (int i = 0; i < 7; ++i) {
            if (day[i]) {
                // Math.pow returns a double; += casts the sum back to int.
                result += Math.pow(10, 6-i);
            }
        }

        return result;
    }

    /**
     *
     * @param time  4桁の数字
     *             左2桁が時、右2桁が分
     *             23時55分を表す場合は2355
     */
    public static int getMin(int time) {
        // Minutes are the last two digits, so 2355 gives 55 and 705 (7:05) gives 5.
        return (time%100);
    }

    /**
     * Hours are everything above the last two digits, so 2355 gives 23 and 705 gives 7.
     */
    public static int getHour(int time) {
        return time/100;
    }

    /**
     * True as soon as one row has enable equal to 1; an empty table gives false without reading
     * any row.
     */
    public boolean hasEnabledAlarm() {
        SQLiteDatabase db = getReadableDatabase();
        // Alarmの件数取得
        Cursor c = db.query(DB_TABLE_NAME,
                new String[]{"id", "enable", "time", "day", "sound", "soundVolume", "soundInMannerMode",
                        "vibration", "snooze", "snoozeDuration", "soundFadeIn", "stopType", "calcLevel", "calcNum", "shakeNum"},
                null,   // selection
                null,   // selectionArgs
                null,   // groupBy
                null,   // having
                null); // orderBy

        boolean result = false;
        c.moveToFirst();
        // On an empty cursor moveToFirst finds no row, so the count is checked before the do-while
        // reads one.
        if (!(c.getCount() == 0)) {
            do {
                int enable = c.getInt(DB_INDEX_ENABLE);
                if (enable == 1) {
                    result = true;
                    break;
                }
            } while(c.moveToNext());
        }
        c.close();
        db.close();

        return result;
    }

    /**
     * True when the table has at least one row, enabled or not.
     */
    public boolean hasAlarm() {
        SQLiteDatabase db = getReadableDatabase();
        // Alarmの件数取得
        Cursor c = db.query(DB_TABLE_NAME,
                new String[]{"id", "enable", "time", "day", "sound", "soundVolume", "soundInMannerMode",
                        "vibration", "snooze", "snoozeDuration", "soundFadeIn", "stopType", "calcLevel", "calcNum", "shakeNum"},
                null,   // selection
                null,   // selectionArgs
                null,   // groupBy
                null,   // having
                null); // orderBy

        int count = c.getCount();
        c.close();
        db.close();

        return (count != 0);
    }

    /**
     * Turns a snooze index into minutes, so DB_SNOOZE_DURATION_INDEX_10MIN (4) gives 10. An index
     * outside 0 to 6 falls back to DB_SNOOZE_DURATION_DEFAULT, which is 5 minutes.
     */
    public static int getSnoozeDuration(int value) {
        int result = DB_SNOOZE_DURATION_DEFAULT;
        switch (value) {
            case DB_SNOOZE_DURATION_INDEX_1MIN:
                result = 1;
                break;
            case DB_SNOOZE_DURATION_INDEX_2MIN:
                result = 2;
                break;
            case DB_SNOOZE_DURATION_INDEX_3MIN:
                result = 3;
                break;
            case DB_SNOOZE_DURATION_INDEX_5MIN:
                result = 5;
                break;
            case DB_SNOOZE_DURATION_INDEX_10MIN:
                result = 10;
                break;
            case DB_SNOOZE_DURATION_INDEX_15MIN:
                result = 15;
                break;
            case DB_SNOOZE_DURATION_INDEX_30MIN:
                result = 30;
                break;
        }

        return result;
    }

    /**
     * Inverse of getSnoozeDuration: turns minutes into an index, so 15 gives 5. A minute count not
     * in the list, such as 7, falls back to index 3, the 5-minute choice, so both directions use 5
     * minutes as the fallback.
     */
    public static int getSnoozeDurationIndex(int value) {
        int result = DB_SNOOZE_DURATION_INDEX_5MIN;
        switch (value) {
            case 1:
                result = DB_SNOOZE_DURATION_INDEX_1MIN;
                break;
            case 2:
                result = DB_SNOOZE_DURATION_INDEX_2MIN;
                break;
            case 3:
                result = DB_SNOOZE_DURATION_INDEX_3MIN;
                break;
            case 5:
                result = DB_SNOOZE_DURATION_INDEX_5MIN;
                break;
            case 10:
                result = DB_SNOOZE_DURATION_INDEX_10MIN;
                break;
            case 15:
                result = DB_SNOOZE_DURATION_INDEX_15MIN;
                break;
            case 30:
                result = DB_SNOOZE_DURATION_INDEX_30MIN;
                break;
        }

        return result;
    }

    /**
     * Turns a fade-in index into seconds, so DB_SOUND_FADEIN_INDEX_30SEC (3) gives 30; any other
     * index gives 0.
     */
    public static int getSoundFadeIn(int value) {
        int result = 0;
        switch (value) {
            case DB_SOUND_FADEIN_INDEX_0SEC:
                result = 0;
                break;
            case DB_SOUND_FADEIN_INDEX_5SEC:
                result = 5;
                break;
            case DB_SOUND_FADEIN_INDEX_10SEC:
                result = 10;
                break;
            case DB_SOUND_FADEIN_INDEX_30SEC:
                result = 30;
                break;
            case DB_SOUND_FADEIN_INDEX_60SEC:
                result = 60;
                break;
        }

        return result;
    }

    /**
     * Inverse of getSoundFadeIn: turns seconds into an index, so 60 gives 4. A number of seconds
     * not in the list, such as 20, gives index 2, the 10-second choice.
     */
    public static int getSoundFadeInIndex(int value) {
        int result = DB_SOUND_FADEIN_INDEX_10SEC;
        switch (value) {
            case 0:
                result = DB_SOUND_FADEIN_INDEX_0SEC;
                break;
            case 5:
                result = DB_SOUND_FADEIN_INDEX_5SEC;
                break;
            case 10:
                result = DB_SOUND_FADEIN_INDEX_10SEC;
                break;
            case 30:
                result = DB_SOUND_FADEIN_INDEX_30SEC;
                break;
            case 60:
                result = DB_SOUND_FADEIN_INDEX_60SEC;
                break;
        }

        return result;
    }
}
