/*
 * Checks the text and number helpers of TcnUtility and the CRC that CrcUtil puts on a frame, each
 * with fixed inputs and expected outputs.
 */
package com.ys.springboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ys.springboard.DriveControl.CrcUtil;

import org.junit.Test;

public class TcnUtilityTest {

    @Test
    public void hexTextIsUpperCaseAndLimitedToTheByteCount() {
        byte[] frame = {(byte) 0x8A, 0x0F, 0x4a, 0x00};
        assertEquals("8A0F", TcnUtility.bytesToHexString(frame, 2));
        // A byte count past the array's length is cut to the array, so 99 gives all four bytes.
        assertEquals("8A0F4A00", TcnUtility.bytesToHexString(frame, 99));
        assertEquals("8A0F4A00", TcnUtility.bytesToHexString(frame));
        assertEquals("05", TcnUtility.bytesToHexString((byte) 5));
        assertNull(TcnUtility.bytesToHexString((byte[]) null));
        assertArrayEquals(frame, TcnUtility.hexStringToBytes("8a0f4A00"));
        assertNull(TcnUtility.hexStringToBytes(""));
    }

    @Test
    public void numbersAndAmounts() {
        // The text 012C05 parses to 0x012C05, which is 76805, with the leading zero ignored.
        assertEquals(0x012C05L, TcnUtility.hexStringToDecimal("012C05"));
        assertEquals("7D", TcnUtility.deciToHexData(125));
        assertTrue(TcnUtility.isDigital("0150"));
        assertFalse(TcnUtility.isDigital(null));
        assertFalse(TcnUtility.isDigital(""));
        // A minus sign makes the text fail, as null and the empty string do.
        assertFalse(TcnUtility.isDigital("-1"));
        assertTrue(TcnUtility.isContainDeciPoint("12.50"));
        assertFalse(TcnUtility.isContainDeciPoint("12"));
        // Text with two points, such as 1.2.3, fails the check.
        assertFalse(TcnUtility.isContainDeciPoint("1.2.3"));
        assertFalse(TcnUtility.isContainDeciPoint(null));
        assertEquals(14, TcnUtility.getTime14B().length());
    }

    @Test
    public void crcIsModbusOverAllButTheLastTwoBytes() {
        // The last two bytes receive the CRC of the nine digits "123456789", whose CRC-16/MODBUS
        // is 0x4B37, stored low byte first as 0x37 then 0x4B.
        byte[] frame = {'1', '2', '3', '4', '5', '6', '7', '8', '9', 0, 0};
        byte[] withCrc = CrcUtil.getCrc(frame);
        assertEquals(11, withCrc.length);
        assertEquals(0x37, withCrc[9] & 0xFF);
        assertEquals(0x4B, withCrc[10] & 0xFF);
    }
}
