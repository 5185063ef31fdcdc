/*
 * Stand-in for Google Maps' GoogleMap, which exists only inside Google Play services on a device.
 * Test class path only: its snapshot is one plain solid bitmap.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class GoogleMap {

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /**
     * Calls back at once, before returning, where Maps delivers the snapshot later.
     */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap snapshot = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        snapshot.eraseColor(Color.GREEN);
        callback.onSnapshotReady(snapshot);
    }
}
