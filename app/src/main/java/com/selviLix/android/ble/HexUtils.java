package com.selviLix.android.ble;

/**
 * Byte/hex helpers of the charger protocol: hex text for logs, hex digits parsed back as numbers,
 * fixed-width big-endian fields.
 */
public final class HexUtils {

    private HexUtils() {
    }

    /** "A1 0F 3C": spaced hex for logs. */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** "A10F3C": plain hex digits, read back with Long.parseLong(…, 16). */
    public static String toHexDigits(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /** "0000001e" → {0, 0, 0, 0x1E}: two hex digits per byte, most significant first. */
    public static byte[] fromHexString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Spaced hex followed by the printable ASCII of the same bytes ('.' for the rest), for logs. */
    public static String toHexDump(byte[] bytes) {
        StringBuilder ascii = new StringBuilder();
        for (byte b : bytes) ascii.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        return toHexString(bytes) + " | " + ascii;
    }

    /** The 8 bytes of a long, most significant first. */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return bytes;
    }
}
