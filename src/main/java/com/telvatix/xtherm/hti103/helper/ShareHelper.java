/*
 * Stores the alarm switches, the alarm thresholds and the display unit in one private
 * SharedPreferences file. Every getter reads with a default and every setter writes through
 * apply(), which updates the in-memory values at once and writes to disk in the background. Alarm
 * keys end in the range's enum name, so Normal and High never share a setting.
 */
package com.telvatix.xtherm.hti103.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvatix.xtherm.hti103.Config;

/**
 * The saved settings. The caller calls init once before the threads read them. Alarm settings
 * are kept per TempRange; thresholds are in Celsius.
 */
public class ShareHelper {
    /**
     * Null until init, so any get or set before it throws NullPointerException.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("hti103", Context.MODE_PRIVATE);
    }

    public static boolean getAlarmMaxEnable(Config.TempRange range) {
        return preferences.getBoolean("alarm_max_enable_" + range.name(), false);
    }

    public static void setAlarmMaxEnable(Config.TempRange range, boolean enable) {
        preferences.edit().putBoolean("alarm_max_enable_" + range.name(), enable).apply();
    }

    public static boolean getAlarmMinEnable(Config.TempRange range) {
        return preferences.getBoolean("alarm_min_enable_" + range.name(), false);
    }

    public static void setAlarmMinEnable(Config.TempRange range, boolean enable) {
        preferences.edit().putBoolean("alarm_min_enable_" + range.name(), enable).apply();
    }

    /**
     * Float.MAX_VALUE when unset.
     */
    public static float getAlarmMaxValue(Config.TempRange range) {
        // SplitThreadTest expects this default never to raise ALARM_MAX, even with the alarm
        // enabled.
        return preferences.getFloat("alarm_max_value_" + range.name(), Float.MAX_VALUE);
    }

    public static void setAlarmMaxValue(Config.TempRange range, float value) {
        preferences.edit().putFloat("alarm_max_value_" + range.name(), value).apply();
    }

    /**
     * Float.MIN_VALUE when unset.
     */
    public static float getAlarmMinValue(Config.TempRange range) {
        // Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not the most negative
        // one; SplitThreadTest expects this default not to raise ALARM_MIN all the same.
        return preferences.getFloat("alarm_min_value_" + range.name(), Float.MIN_VALUE);
    }

    public static void setAlarmMinValue(Config.TempRange range, float value) {
        preferences.edit().putFloat("alarm_min_value_" + range.name(), value).apply();
    }

    public static Config.Tempunit getTempunit() {
        // A stored string that is not a Tempunit constant name makes valueOf throw
        // IllegalArgumentException.
        return Config.Tempunit.valueOf(preferences.getString("tempunit", Config.Tempunit.Celsius.name()));
    }

    public static void setTempunit(Config.Tempunit tempunit) {
        preferences.edit().putString("tempunit", tempunit.name()).apply();
    }
}
