/*
 * Stand-in for the TrueTime library, which the registries here do not serve: the members that
 * UserXManager and Clock call, under the library's own names. It asks an NTP host for the time over
 * SNTP (RFC 4330) and keeps the clock's offset, in memory and in the SharedPreferences of the
 * context it is given.
 */
package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {

    private static final String PREFERENCES = "com.instacart.library.truetime";
    private static final String OFFSET = "offset";
    /**
     * Seconds from 1900, where NTP time starts, to 1970.
     */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;
    private static final TrueTime INSTANCE = new TrueTime();
    private static volatile Long offset;

    private String host;
    private int timeout = 30000;
    private SharedPreferences preferences;

    /**
     * Clears the kept offset.
     */
    public static void clearCachedInfo() {
        offset = null;
        if (INSTANCE.preferences != null) {
            INSTANCE.preferences.edit().remove(OFFSET).apply();
        }
    }

    /**
     * The one instance.
     */
    public static TrueTime build() {
        return INSTANCE;
    }

    /**
     * Whether an offset is held.
     */
    public static boolean isInitialized() {
        // Reads only the in-memory offset and never the offset kept in preferences, so a fresh
        // process is uninitialized, while the library also counts a result cached earlier in the
        // same boot.
        return offset != null;
    }

    /**
     * The system clock corrected by the held offset.
     */
    public static Date now() {
        // With no offset this gives the plain system clock, where the library's now() throws
        // IllegalStateException until it is initialized.
        Long held = offset;
        return new Date(System.currentTimeMillis() + (held == null ? 0 : held));
    }

    public TrueTime withNtpHost(String host) {
        this.host = host;
        return this;
    }

    public TrueTime withConnectionTimeout(int timeoutMs) {
        this.timeout = timeoutMs;
        return this;
    }

    public TrueTime withSharedPreferencesCache(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return this;
    }

    /**
     * Sends one SNTP request to the host and keeps the offset taken from its four timestamps.
     */
    public void initialize() throws IOException {
        byte[] buffer = new byte[48];
        // LI 0, version 3, mode 3 (client).
        buffer[0] = 0x1B;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);
            long originate = System.currentTimeMillis();
            writeTimestamp(buffer, 40, originate);
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), 123));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long destination = System.currentTimeMillis();
            long receive = readTimestamp(buffer, 32);
            long transmit = readTimestamp(buffer, 40);
            offset = ((receive - originate) + (transmit - destination)) / 2;
            if (preferences != null) {
                preferences.edit().putLong(OFFSET, offset).apply();
            }
        }
    }

    private static long readTimestamp(byte[] buffer, int index) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buffer[index + i] & 0xFF);
            fraction = (fraction << 8) | (buffer[index + 4 + i] & 0xFF);
        }
        return (seconds - NTP_EPOCH_OFFSET) * 1000 + (fraction * 1000 >> 32);
    }

    private static void writeTimestamp(byte[] buffer, int index, long time) {
        long seconds = time / 1000 + NTP_EPOCH_OFFSET;
        long fraction = (time % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[index + i] = (byte) seconds;
            buffer[index + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
