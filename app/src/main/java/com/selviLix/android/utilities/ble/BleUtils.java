package com.selviLix.android.utilities.ble;

import com.selviLix.android.ble.HexUtils;

/**
 * The 002 names of the charger protocol's byte helpers; the work is HexUtils', which the SDK's
 * BoltBleManager uses for the same packets.
 */
public final class BleUtils {

    private BleUtils() {
    }

    public static String ByteArraytoHex(byte[] bytes) {
        return HexUtils.toHexString(bytes);
    }

    public static String byteArrayToHexString(byte[] bytes) {
        return HexUtils.toHexDigits(bytes);
    }

    public static String byteToASCII(byte[] bytes) {
        return HexUtils.toHexDump(bytes);
    }

    public static byte[] hexStringToByteArray(String hex) {
        return HexUtils.fromHexString(hex);
    }

    /** The handshake's time field: the 8 bytes of the epoch time in ms, as the SDK manager sends it. */
    public static byte[] constructSetEpochTimeByteArray(long epochMillis) {
        return HexUtils.longToBytes(epochMillis);
    }
}
