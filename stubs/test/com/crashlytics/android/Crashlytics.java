/*
 * Stand-in for Crashlytics, which the registries here do not serve. Test class path only: it logs
 * each key and value it is handed.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    /**
     * Only logs the pair, where Crashlytics attaches it to crash reports.
     */
    public static void setString(String key, String value) {
        Log.i("Crashlytics", key + "=" + value);
    }
}
