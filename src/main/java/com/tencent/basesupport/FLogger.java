/*
 * Forwards a tag and message unchanged to Android's debug log.
 */
package com.tencent.basesupport;

import android.util.Log;

public class FLogger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
