/*
 * Writes error lines to the Android log under one fixed tag.
 */
package com.telvatix.xtherm.hti103.helper;

import android.util.Log;

public class Alog {
    private static final String TAG = "hti103";

    public static void e(String content) {
        Log.e(TAG, content);
    }
}
