/*
 * Stand-in for Google Analytics' Tracker, which the registries here do not serve. Test class path
 * only: it logs each hit it is sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    /**
     * Only logs the map, where Analytics dispatches the hit.
     */
    public void send(Map<String, String> params) {
        Log.i("Tracker", "send " + params);
    }
}
