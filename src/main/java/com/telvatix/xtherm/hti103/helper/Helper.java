/*
 * Byte widening and Celsius-to-unit conversion.
 */
package com.telvatix.xtherm.hti103.helper;

import com.telvatix.xtherm.hti103.Config;

public class Helper {
    /**
     * Widens two little-endian bytes to the four of an int, the high bytes 0.
     */
    public static byte[] getIntBytes(byte[] bytes) {
        // Reads only bytes[0] and bytes[1]; a shorter array throws.
        return new byte[]{bytes[0], bytes[1], 0, 0};
    }

    /**
     * Converts a Celsius temperature to the given unit.
     */
    public static float getTemperatureValue(float celsius, Config.Tempunit tempunit) {
        if (tempunit == Config.Tempunit.Fahrenheit) {
            // 30 C gives 30 x 9 / 5 + 32 = 86 F.
            return celsius * 9f / 5f + 32f;
        }
        return celsius;
    }
}
