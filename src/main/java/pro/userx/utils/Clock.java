/*
 * Gives times for records: now() prefers the synchronised time from TrueTime, while systemTime()
 * always reads the device clock.
 */
package pro.userx.utils;

import com.instacart.library.truetime.TrueTime;

public class Clock {

    /**
     * The time synchronised by TrueTime once it has synced, else the system clock.
     */
    public static long now() {
        return TrueTime.isInitialized() ? TrueTime.now().getTime() : System.currentTimeMillis();
    }

    public static long systemTime() {
        return System.currentTimeMillis();
    }
}
