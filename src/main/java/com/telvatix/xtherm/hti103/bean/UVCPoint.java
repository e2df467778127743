/*
 * Carries one whole-grid or picked reading to the callbacks; the grid lookup truncates and then
 * clamps, so any fraction lands on a real cell.
 */
package com.telvatix.xtherm.hti103.bean;

import android.graphics.Point;

import com.telvatix.xtherm.hti103.Config;

/**
 * A point on the image, x and y from 0 to 1, with its temperature.
 */
public class UVCPoint {
    public float x;
    public float y;
    public float temp;
    public Config.FeatureType type;
    public boolean illegal = false;    //Outside the measure range
    public Config.Tempunit tempunit = Config.Tempunit.Celsius;

    public UVCPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The cell of a width x height grid, so 0.5 gives 48 of 96 and 1.0 the last cell.
     */
    public Point convertPointSize(int width, int height) {
        // An x of -0.1 gives (int) -9.6 = -9, which is clamped to 0.
        return new Point(Math.max(0, Math.min(width - 1, (int) (x * width))),
                Math.max(0, Math.min(height - 1, (int) (y * height))));
    }
}
