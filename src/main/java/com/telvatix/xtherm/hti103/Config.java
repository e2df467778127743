/*
 * Shared enums that tag reported points, picked shapes, alarms, units and the two measuring
 * ranges; each TempRange keeps its Celsius bounds in an immutable android Size.
 */
package com.telvatix.xtherm.hti103;

import android.util.Size;

public class Config {
    public enum FeatureType {
        MAX, MIN, CENTER, PICK_POI, PICK_MAX, PICK_MIN
    }

    public enum PatternType {
        POINT, LINE, RECT
    }

    public enum AlarmType {
        ALARM_MAX, ALARM_MIN
    }

    /**
     * Celsius is the unit of the temperature grid.
     */
    public enum Tempunit {
        Celsius, Fahrenheit
    }

    /**
     * The camera's measurement ranges in Celsius: width is the lower and height the upper bound.
     */
    public enum TempRange {
        /**
         * SplitThreadTest marks readings illegal only past a margin: -23 to 153 C still pass for
         * Normal, 147 to 561 C for High.
         */
        Normal(-20, 150), High(150, 550);

        private final Size measure_range;

        TempRange(int lower, int upper) {
            measure_range = new Size(lower, upper);
        }

        public Size getMeasureRange() {
            return measure_range;
        }
    }
}
