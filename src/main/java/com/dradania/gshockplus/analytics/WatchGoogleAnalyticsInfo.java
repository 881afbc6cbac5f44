package com.dradania.gshockplus.analytics;

import java.util.Arrays;

/**
 * This class manages for file to be acquired from the watch.
 */
public final class WatchGoogleAnalyticsInfo {

    // Convenience to refer to the file configuration.
    private static final int SAVE_TIME_INDEX = 0; // Save Time
    /**
     * The file layout is contiguous: each index equals the previous index plus its length, ending
     * at byte 102.
     */
    private static final int SAVE_TIME_LENGTH = 5;

    private static final int AUTO_RECEIVE_INDEX = 5; // Auto Receive
    private static final int AUTO_RECEIVE_LENGTH = 2;

    private static final int KEY_TIME_CONNECTION_INDEX = 7; // Key TIME connection
    private static final int KEY_TIME_CONNECTION_LENGTH = 2;

    private static final int KEY_NORMAL_CONNECTION_INDEX = 9; // Key NORMAL Connection
    private static final int KEY_NORMAL_CONNECTION_LENGTH = 2;

    private static final int FIND_ME_INDEX = 11; // Find me
    private static final int FIND_ME_LENGTH = 2;

    private static final int SLEEP_INDEX = 13; // Sleep
    private static final int SLEEP_LENGTH = 2;

    private static final int SWAP_CITY_INDEX = 15; // Swap City
    private static final int SWAP_CITY_LENGTH = 1;

    private static final int CORRECT_PULSE_OUTPUT_INDEX = 16; // Correct and Pulse Output
    private static final int CORRECT_PULSE_OUTPUT_LENGTH = 4;

    private static final int PARUKON_LEVEL_INDEX = 20; // Parukon level
    /**
     * This block is 64 bytes, the largest field, spanning offsets 20 to 83.
     */
    private static final int PARUKON_LEVEL_LENGTH = 64;

    private static final int CORRECT_MODE_INDEX = 84; // Correct Mode
    private static final int CORRECT_MODE_LENGTH = 2;

    private static final int CROWN_TURN_INDEX = 86; // Crown Turn
    private static final int CROWN_TURN_LENGTH = 1;

    private static final int BATTERY_LOG_HISTORY_INDEX = 87; // Battery LOG history
    /**
     * Twelve bytes of history are followed directly by the single latest byte at 99.
     */
    private static final int BATTERY_LOG_HISTORY_LENGTH = 12;

    private static final int BATTERY_LOG_LATEST_INDEX = 99; // Battery LOG latest
    private static final int BATTERY_LOG_LATEST_LENGTH = 1;

    private static final int HEAVY_LOAD_MONITORING_INDEX = 100; // Heavy load monitoring
    private static final int HEAVY_LOAD_MONITORING_LENGTH = 1;

    private static final int HAND_RECOVERY_INDEX = 101; // Hand recovery
    private static final int HAND_RECOVERY_LENGTH = 1;


    /**
     * Original data.
     */
    private final byte[] mData;


    /**
     * Constructor
     *
     * @param aData the file data get from the watch
     */
    public WatchGoogleAnalyticsInfo(byte[] aData) {
        // The input is copied so that later changes to the caller's array do not alter this
        // object; a null array throws here.
        mData = Arrays.copyOf(aData, aData.length);
    }

    /**
     * Get a partial array of original data.
     *
     * @param aIndex  start index
     * @param aLength length
     * @return a partial array of original data, or null if the start index/length is out of bounds.
     */
    private byte[] getData(int aIndex, int aLength) {
        // Only the end is range-checked; a short file yields null for the trailing fields instead
        // of throwing. The returned array is a copy, so callers cannot alter mData.
        return (aIndex + aLength > mData.length) ? null : Arrays.copyOfRange(mData, aIndex, aIndex + aLength);
    }

    /**
     * Get the value for Save Time
     *
     * @return the value for Save Time
     */
    public byte[] getSaveTime() {
        // Offsets 0 to 4; null when the file is shorter than 5 bytes.
        return getData(SAVE_TIME_INDEX, SAVE_TIME_LENGTH);
    }

    /**
     * Get the value for Auto Receive
     *
     * @return the value for Auto Receive
     */
    public byte[] getAutoReceive() {
        return getData(AUTO_RECEIVE_INDEX, AUTO_RECEIVE_LENGTH);
    }

    /**
     * Get the value for Key TIME connection
     *
     * @return the value for Key TIME connection
     */
    public byte[] getKeyTimeConnection() {
        return getData(KEY_TIME_CONNECTION_INDEX, KEY_TIME_CONNECTION_LENGTH);
    }

    /**
     * Get the value for Key NORMAL connection
     *
     * @return the value for Key NORMAL connection
     */
    public byte[] getKeyNormalConnection() {
        return getData(KEY_NORMAL_CONNECTION_INDEX, KEY_NORMAL_CONNECTION_LENGTH);
    }

    /**
     * Get the value for Find me
     *
     * @return the value for Find me
     */
    public byte[] getFindMe() {
        return getData(FIND_ME_INDEX, FIND_ME_LENGTH);
    }

    /**
     * Get the value for Sleep
     *
     * @return the value for Sleep
     */
    public byte[] getSleep() {
        return getData(SLEEP_INDEX, SLEEP_LENGTH);
    }

    /**
     * Get the value for Swap City
     *
     * @return the value for Swap City
     */
    public byte[] getSwapCity() {
        return getData(SWAP_CITY_INDEX, SWAP_CITY_LENGTH);
    }

    /**
     * Get the value for Correct and Pulse Output
     *
     * @return the value for Correct and Pulse Output
     */
    public byte[] getCorrectPulseOutput() {
        return getData(CORRECT_PULSE_OUTPUT_INDEX, CORRECT_PULSE_OUTPUT_LENGTH);
    }

    /**
     * Get the value for Parukon level
     *
     * @return the value for Parukon level
     */
    public byte[] getParukonLevel() {
        // Returns null unless the data holds at least 84 bytes.
        return getData(PARUKON_LEVEL_INDEX, PARUKON_LEVEL_LENGTH);
    }

    /**
     * Get the value for Correct Mode
     *
     * @return the value for Correct Mode
     */
    public byte[] getCorrectMode() {
        return getData(CORRECT_MODE_INDEX, CORRECT_MODE_LENGTH);
    }

    /**
     * Get the value for Crown Turn
     *
     * @return the value for Crown Turn
     */
    public byte[] getCrownTurn() {
        return getData(CROWN_TURN_INDEX, CROWN_TURN_LENGTH);
    }

    /**
     * Get the value for Battery LOG history
     *
     * @return the value for Battery LOG history
     */
    public byte[] getBatteryLogHistory() {
        return getData(BATTERY_LOG_HISTORY_INDEX, BATTERY_LOG_HISTORY_LENGTH);
    }

    /**
     * Get the value for Battery LOG latest
     *
     * @return the value for Battery LOG latest
     */
    public byte[] getBatteryLogLatest() {
        return getData(BATTERY_LOG_LATEST_INDEX, BATTERY_LOG_LATEST_LENGTH);
    }

    /**
     * Get the value for Heavy load monitoring
     *
     * @return the value for Heavy load monitoring
     */
    public byte[] getHeavyLoadMonitoring() {
        return getData(HEAVY_LOAD_MONITORING_INDEX, HEAVY_LOAD_MONITORING_LENGTH);
    }

    /**
     * Get the value for Hand recovery
     *
     * @return the value for Hand recovery
     */
    public byte[] getHandRecovery() {
        // The last field, at offset 101; only files of at least 102 bytes return it.
        return getData(HAND_RECOVERY_INDEX, HAND_RECOVERY_LENGTH);
    }

}
