/*
 * Holds one pick's shape and its two corners; a RECT's corners may come in either order, as
 * SplitThreadTest checks.
 */
package com.telvatix.xtherm.hti103.bean;

import com.telvatix.xtherm.hti103.Config;

/**
 * A point, line or rectangle picked on the image, from touch_down to touch_up.
 */
public class UVCRange {
    public Config.PatternType patternType;
    public UVCPoint touch_down;
    public UVCPoint touch_up;
}
