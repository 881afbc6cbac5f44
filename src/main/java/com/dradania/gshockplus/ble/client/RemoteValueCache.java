/*
 * Caches characteristic values by service and characteristic pair, with DST setting values kept in
 * a separate map keyed by their first byte. getDstSettingValue looks that byte up as a watch
 * number. General values are copied when stored and when returned, so callers never share an array
 * with the cache. DST values are copied when returned. Both maps are ConcurrentHashMap instances,
 * so puts and gets may come from different threads. put and clear are package-private, while the
 * two getters are public.
 */
package com.dradania.gshockplus.ble.client;

import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteValueCache {
    private final Map<Characteristic, byte[]> mCache = new ConcurrentHashMap<>();
    private final Map<Byte, byte[]> mDstSettingCache = new ConcurrentHashMap<>();

    void clear() {
        mCache.clear();
        // Empties both maps, including every stored DST setting.
        mDstSettingCache.clear();
    }

    void put(GattUuid aServiceUuid, GattUuid aCharacteristicUuid, byte[] aValue) {
        // Only the DST setting characteristic of the watch features service goes to the second
        // map; every other pair goes to mCache.
        if (isDstSetting(aServiceUuid, aCharacteristicUuid)) {
            // A null or empty DST value is ignored, and any entry already stored for that watch
            // stays as it was.
            if ((aValue != null) && (aValue.length > 0)) {
                // A later value with the same first byte replaces the earlier one, so one entry is
                // kept per leading byte.
                mDstSettingCache.put(aValue[0], aValue);
            }
        } else {
            Characteristic characteristic = new Characteristic(aServiceUuid, aCharacteristicUuid);
            // A null value removes the entry, because ConcurrentHashMap rejects null values with
            // an exception. get returns null in both cases.
            if (aValue == null) {
                mCache.remove(characteristic);
            } else {
                // Stores a copy, so changes the caller later makes to aValue do not reach the
                // cache.
                mCache.put(characteristic, Arrays.copyOf(aValue, aValue.length));
            }
        }
    }

    public byte[] get(GattUuid aServiceUuid, GattUuid aCharacteristicUuid) {
        // Builds a fresh key; the lookup works because Characteristic defines equality by its two
        // UUIDs, not by identity.
        Characteristic characteristic = new Characteristic(aServiceUuid, aCharacteristicUuid);
        byte[] value = mCache.get(characteristic);
        // Returns a copy, so a caller who edits the result cannot change the cached bytes.
        return value == null ? null : Arrays.copyOf(value, value.length);
    }

    public byte[] getDstSettingValue(byte aWatchNo) {
        // Returns null when no DST value starting with aWatchNo has been stored.
        byte[] value = mDstSettingCache.get(aWatchNo);
        return value == null ? null : Arrays.copyOf(value, value.length);
    }

    private static boolean isDstSetting(GattUuid aServiceUuid, GattUuid aCharacteristicUuid) {
        return aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == GattUuid.CASIO_DST_SETTING;
    }

    /**
     * Immutable map key that pairs a service UUID with a characteristic UUID. Either UUID may be
     * null.
     */
    private static final class Characteristic {
        private static final int HASHCODE_TIMES_NUMBER = 31;
        private static final int HASHCODE_DEFAULT_VALUE = 17;

        private final GattUuid mServiceUuid;

        private final GattUuid mCharacteristicUuid;

        public Characteristic(GattUuid aServiceUuid, GattUuid aCharacteristicUuid) {
            super();
            mServiceUuid = aServiceUuid;
            mCharacteristicUuid = aCharacteristicUuid;
        }

        /*
         * (非 Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object aObject) {
            boolean result;
            if (this == aObject) {
                result = true;
            } else if (!(aObject instanceof Characteristic)) {
                result = false;
            } else {
                Characteristic info = (Characteristic) aObject;
                // Compares the UUIDs by reference, so two keys match only when they hold the same
                // UUID objects.
                if (mServiceUuid != info.mServiceUuid
                        || mCharacteristicUuid != info.mCharacteristicUuid) {
                    result = false;
                } else {
                    result = true;
                }
            }
            return result;
        }

        /*
         * (非 Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Computes 31 * (31 * 17 + serviceHash) + characteristicHash, with null counting as 0.
            // Two null UUIDs give 31 * 527 = 16337. Keys that are equal hold the same references,
            // so their hashes match as a map key needs.
            return HASHCODE_TIMES_NUMBER
                    * (HASHCODE_TIMES_NUMBER * HASHCODE_DEFAULT_VALUE
                            + (mServiceUuid == null ? 0 : mServiceUuid.hashCode()))
                    + (mCharacteristicUuid == null ? 0 : mCharacteristicUuid
                            .hashCode());
        }
    }
}
