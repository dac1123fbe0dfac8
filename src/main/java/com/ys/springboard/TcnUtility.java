/*
 * Gathers static helpers for hex conversion, number-text checks, timestamps and storage paths.
 * None of them keeps state between calls, and getTime builds a new SimpleDateFormat on every call.
 */
package com.ys.springboard;

import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TcnUtility {

    /**
     * Upper-case hex text of the first count bytes, two characters a byte; null in gives null.
     */
    public static String bytesToHexString(byte[] src, int count) {
        if (null == src) {
            return null;
        }
        // Clamps count to the range 0 to src.length: {0x0A, 0xFF} with count 5 gives 0AFF, and a
        // negative count gives an empty string.
        int length = Math.max(0, Math.min(count, src.length));
        StringBuilder builder = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            builder.append(String.format("%02X", src[i] & 0xFF));
        }
        return builder.toString();
    }

    public static String bytesToHexString(byte[] src) {
        if (null == src) {
            return null;
        }
        return bytesToHexString(src, src.length);
    }

    public static String bytesToHexString(byte src) {
        return String.format("%02X", src & 0xFF);
    }

    /**
     * Hex text of either case to bytes, two characters a byte; null or empty gives null.
     */
    public static byte[] hexStringToBytes(String hex) {
        // A single character also gives null. With an odd length the last character is ignored, so
        // ABC gives the one byte 0xAB. A pair that is not hex throws NumberFormatException.
        if ((null == hex) || (hex.length() < 2)) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static long hexStringToDecimal(String hex) {
        // Throws NumberFormatException for null, empty or non-hex text and for values above
        // 7FFFFFFFFFFFFFFF.
        return Long.parseLong(hex, 16);
    }

    /**
     * True for a non-empty text of decimal digits only.
     */
    public static boolean isDigital(String text) {
        return (null != text) && text.matches("[0-9]+");
    }

    /**
     * True for a decimal number with one point between digits, such as 12.50.
     */
    public static boolean isContainDeciPoint(String text) {
        return (null != text) && text.matches("[0-9]+\\.[0-9]+");
    }

    /**
     * Upper-case hex of the value with no padding, e.g. 125 gives 7D.
     */
    public static String deciToHexData(long value) {
        // A negative value gives its 64-bit two's complement; for example, -1 gives
        // FFFFFFFFFFFFFFFF.
        return Long.toHexString(value).toUpperCase(Locale.ROOT);
    }

    public static String getTime(String pattern) {
        // Formats with the device's default locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * The current time as 14 characters, yyyyMMddHHmmss.
     */
    public static String getTime14B() {
        return getTime("yyyyMMddHHmmss");
    }

    /**
     * The first secondary (removable) storage Android announces in SECONDARY_STORAGE, or null.
     */
    public static String getExternalMountPath() {
        String secondary = System.getenv("SECONDARY_STORAGE");
        if ((null == secondary) || (secondary.length() < 1)) {
            return null;
        }
        // A value that starts with a colon gives an empty string, not null.
        return secondary.split(":")[0];
    }

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
