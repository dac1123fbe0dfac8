/*
 * Base of the stand-ins for boards that speak the StandBase frame
 * (02, 2-byte length, cmd, id, sn, data, 03, CRC-16/MODBUS): it gathers the bytes into whole
 * frames, drops those whose length, ETX or CRC is wrong, hands each good one to onFrame and builds
 * reply frames the same way.
 */
package com.ys.springboard.stubs;

import com.ys.springboard.DriveControl.CrcUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public abstract class StandFrameBoard extends BoardStandIn {

    private final ByteArrayOutputStream m_Pending = new ByteArrayOutputStream();

    protected StandFrameBoard(String boardEnd) throws IOException {
        super(boardEnd);
    }

    /** One good frame from the library; data is empty when the frame has none. */
    protected abstract void onFrame(int cmd, int id, int sn, byte[] data);

    @Override
    protected void onBytes(byte[] bytes) {
        m_Pending.write(bytes, 0, bytes.length);
        byte[] buf = m_Pending.toByteArray();
        int start = 0;
        while (true) {
            while (start < buf.length && buf[start] != 0x02) {
                start++;
            }
            if (buf.length - start < 6) {
                break;
            }
            int length = ((buf[start + 1] & 0xFF) << 8) | (buf[start + 2] & 0xFF);
            int end = start + 3 + length + 3;
            if (length < 3 || length > 600) {
                start++;
                continue;
            }
            if (end > buf.length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(buf, start, end);
            byte[] check = CrcUtil.getCrc(frame.clone());
            if (frame[frame.length - 3] != 0x03 || !Arrays.equals(frame, check)) {
                start++;
                continue;
            }
            onFrame(frame[3] & 0xFF, frame[4] & 0xFF, frame[5] & 0xFF, Arrays.copyOfRange(frame, 6, frame.length - 3));
            start = end;
        }
        m_Pending.reset();
        m_Pending.write(buf, start, buf.length - start);
    }

    /** Writes a reply frame: 02, length, cmd, id, sn, data, 03 and the CRC. */
    protected void reply(int cmd, int id, int sn, byte[] data) {
        int length = 3 + data.length;
        byte[] frame = new byte[length + 6];
        frame[0] = 0x02;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        frame[3] = (byte) cmd;
        frame[4] = (byte) id;
        frame[5] = (byte) sn;
        System.arraycopy(data, 0, frame, 6, data.length);
        frame[frame.length - 3] = 0x03;
        write(CrcUtil.getCrc(frame));
    }
}
