/*
 * The project's debug log: hands tag and message on to android.util.Log.
 */
package com.common.common.utils;

import android.util.Log;

public class Logger {
    public static void LogD(String tag, String msg) {
        Log.d(tag, msg);
    }
}
