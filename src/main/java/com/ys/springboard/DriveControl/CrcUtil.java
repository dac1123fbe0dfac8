/*
 * Fills in the two trailing check bytes of a serial frame in place; the caller must leave those
 * two positions free at the end.
 */
package com.ys.springboard.DriveControl;

public class CrcUtil {

    /**
     * Writes the CRC-16/MODBUS (poly 0xA001 reflected, init 0xFFFF) of every byte before the last
     * two into those two bytes, low byte first as MODBUS sends it, and returns the same array.
     */
    public static byte[] getCrc(byte[] data) {
        // Shorter arrays come back unchanged; exactly two bytes get the CRC of nothing, 0xFFFF.
        if ((null == data) || (data.length < 2)) {
            return data;
        }
        int crc = 0xFFFF;
        for (int i = 0; i < data.length - 2; i++) {
            crc ^= (data[i] & 0xFF);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        data[data.length - 2] = (byte) (crc & 0xFF);
        data[data.length - 1] = (byte) ((crc >> 8) & 0xFF);
        return data;
    }
}
