package com.dradania.gshockplus.gts;

import android.os.SystemClock;

import com.dradania.gshockplus.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One SNTP (RFC 4330) request over UDP. After a successful {@link #requestTime} the getters hold
 * the answer; after a failed one {@link #getError()} holds the cause.
 */
class SntpClient {
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;

    private static final int OFFSET_STRATUM = 1;
    private static final int OFFSET_RECEIVE_TIME = 32;
    private static final int OFFSET_TRANSMIT_TIME = 40;

    // Seconds from 1900-01-01 (NTP era 0) to 1970-01-01: 70 years with 17 leap days.
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private String mIPAddress;
    private int mStratum;
    private long mNtpTime;
    private long mNtpTimeReference;
    private long mRoundTripTime;
    private Exception mError;

    /**
     * @param aHost    server host name or address
     * @param aTimeout receive timeout (ms)
     * @return true if the server answered
     */
    boolean requestTime(String aHost, int aTimeout) {
        DatagramSocket socket = null;
        try {
            final InetAddress address = InetAddress.getByName(aHost);
            socket = new DatagramSocket();
            socket.setSoTimeout(aTimeout);

            final byte[] buffer = new byte[NTP_PACKET_SIZE];
            // Leap indicator 0, version 3, mode 3 (client) gives 0x1B; the rest of the 48 bytes
            // stay 0.
            buffer[0] = (byte) ((NTP_VERSION << 3) | NTP_MODE_CLIENT);
            // The server copies this transmit time into its originate field.
            final long requestTime = System.currentTimeMillis();
            // Captured with the wall time so the reply can be timed on the monotonic clock. A
            // device clock change during the request then cannot skew the result.
            final long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, OFFSET_TRANSMIT_TIME, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            // The reply is read into the same buffer, overwriting the request.
            final DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            final long responseTicks = SystemClock.elapsedRealtime();
            // Derived from the monotonic ticks instead of a second currentTimeMillis call, so the
            // pair stays consistent even if the wall clock is set meanwhile.
            final long responseTime = requestTime + (responseTicks - requestTicks);

            // The mode is the low 3 bits of the first byte.
            final int mode = buffer[0] & 0x07;
            if (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST) {
                throw new IOException("unexpected NTP mode " + mode);
            }
            final long receiveTime = readTimeStamp(buffer, OFFSET_RECEIVE_TIME);
            final long transmitTime = readTimeStamp(buffer, OFFSET_TRANSMIT_TIME);

            // RTT without the time the server held the request; offset as in RFC 4330 section 5.
            final long roundTripTime = (responseTicks - requestTicks) - (transmitTime - receiveTime);
            // Example: request 1,000, server receive 1,060, server transmit 1,062, response 1,100
            // give (60 + -38) / 2 = 11 ms.
            final long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;

            mIPAddress = address.getHostAddress();
            mStratum = buffer[OFFSET_STRATUM] & 0xff;
            // The NTP time valid at responseTicks; callers carry it forward with elapsedRealtime.
            mNtpTime = responseTime + clockOffset;
            mNtpTimeReference = responseTicks;
            mRoundTripTime = roundTripTime;
            Log.d(Log.Tag.GTS, "SNTP " + aHost + " (" + mIPAddress + ") stratum=" + mStratum
                    + " rtt=" + roundTripTime + " offset=" + clockOffset);
            return true;
        } catch (Exception e) {
            Log.d(Log.Tag.GTS, "SNTP " + aHost + " failed: " + e);
            mError = e;
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    String getIPAddress() { return mIPAddress; }

    int getStratum() { return mStratum; }

    /** NTP time (ms since 1970, UTC) at the moment of {@link #getNtpTimeReference()} */
    long getNtpTime() { return mNtpTime; }

    /** SystemClock.elapsedRealtime() when the answer came */
    long getNtpTimeReference() { return mNtpTimeReference; }

    long getRoundTripTime() { return mRoundTripTime; }

    Exception getError() { return mError; }

    /** Reads a 64-bit NTP time stamp as ms since 1970 (fraction rounded to the nearest ms). */
    private static long readTimeStamp(byte[] aBuffer, int aOffset) {
        final long seconds = read32(aBuffer, aOffset);
        final long fraction = read32(aBuffer, aOffset + 4);
        // The fraction is below 2^32, so fraction * 1000 fits in a long. Adding 2^31 rounds to the
        // nearest ms: 0x80000000 gives 500.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + (((fraction * 1000L) + (1L << 31)) >>> 32);
    }

    /** Writes ms since 1970 as a 64-bit NTP time stamp. */
    private static void writeTimeStamp(byte[] aBuffer, int aOffset, long aTime) {
        // Example: 1,500 ms gives 1 s past 1970 plus the offset to 1900, with a fraction of (500
        // << 32) / 1000 = 2^31.
        final long seconds = aTime / 1000L + OFFSET_1900_TO_1970;
        final long fraction = ((aTime % 1000L) << 32) / 1000L;
        write32(aBuffer, aOffset, seconds);
        write32(aBuffer, aOffset + 4, fraction);
    }

    /**
     * Masking with 0xffL keeps each byte unsigned, so the result is 0 to 2^32 - 1.
     */
    private static long read32(byte[] aBuffer, int aOffset) {
        return ((aBuffer[aOffset] & 0xffL) << 24) | ((aBuffer[aOffset + 1] & 0xffL) << 16)
                | ((aBuffer[aOffset + 2] & 0xffL) << 8) | (aBuffer[aOffset + 3] & 0xffL);
    }

    /**
     * Only the low 32 bits of aValue are written, big-endian.
     */
    private static void write32(byte[] aBuffer, int aOffset, long aValue) {
        aBuffer[aOffset] = (byte) (aValue >> 24);
        aBuffer[aOffset + 1] = (byte) (aValue >> 16);
        aBuffer[aOffset + 2] = (byte) (aValue >> 8);
        aBuffer[aOffset + 3] = (byte) aValue;
    }
}
