/*
 * Stand-in for the digital price display board (seven-segment price displays, one per address)
 * on the display serial port. It reads the frames DigitalProtocol writes,
 * 02 LEN CMD DATA.. SUM 03 XOR (LEN counts CMD to SUM, SUM is the 8-bit sum of CMD and DATA, XOR
 * that of every byte before it), and checks them as DigitalProtocol.isValidCmd checks replies.
 * A0 (decimals flag 00/10/20, address, price high, price low) shows a price at an address and
 * A1 (01 on, 00 off) lights or darkens all digits. An A0 frame is answered with
 * 02 02 A0 STATUS 03 XOR, with no sum (the replies DigitalProtocol's CMD_A0_* constants name),
 * an A1 frame with 02 03 A1 STATUS SUM 03 XOR: status 00 done, 01 bad sum, 02 bad XOR.
 */
package com.ys.springboard.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DigitalDisplayBoard extends BoardStandIn {

    /** Every segment of the five digits two price bytes can need, points included. */
    public static final String ALL_ON = "8.8.8.8.8.";

    private final ByteArrayOutputStream m_Pending = new ByteArrayOutputStream();
    private final Map<Integer, String> m_Shown = new TreeMap<>();
    private final List<Integer> m_Shows = new ArrayList<>();
    /** null while the prices show, true with all digits on, false with all off. */
    private Boolean m_AllOn = null;
    private int m_iFrames = 0;

    public DigitalDisplayBoard(String boardEnd) throws IOException {
        super(boardEnd);
    }

    @Override
    protected synchronized void onBytes(byte[] bytes) {
        m_Pending.write(bytes, 0, bytes.length);
        byte[] buf = m_Pending.toByteArray();
        int start = 0;
        while (true) {
            while (start < buf.length && buf[start] != 0x02) {
                start++;
            }
            if (buf.length - start < 2) {
                break;
            }
            int end = start + (buf[start + 1] & 0xFF) + 4;
            if (end > buf.length) {
                break;
            }
            if ((buf[start + 1] & 0xFF) < 2 || buf[end - 2] != 0x03) {
                start++;
                continue;
            }
            answer(Arrays.copyOfRange(buf, start, end));
            start = end;
        }
        m_Pending.reset();
        m_Pending.write(buf, start, buf.length - start);
    }

    private void answer(byte[] frame) {
        m_iFrames++;
        int cmd = frame[2] & 0xFF;
        byte xor = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            xor ^= frame[i];
        }
        byte sum = 0;
        for (int i = 2; i < frame.length - 3; i++) {
            sum += frame[i];
        }
        int status = 0x00;
        if (xor != frame[frame.length - 1]) {
            status = 0x02;
        } else if (sum != frame[frame.length - 3]) {
            status = 0x01;
        } else if (cmd == 0xA0 && frame.length == 10) {
            int addr = frame[4] & 0xFF;
            int price = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
            m_Shown.put(addr, new BigDecimal(BigInteger.valueOf(price), (frame[3] & 0xFF) >> 4).toPlainString());
            m_Shows.add(addr);
            m_AllOn = null;
        } else if (cmd == 0xA1 && frame.length == 7) {
            m_AllOn = (frame[3] == 0x01);
        } else {
            return;
        }
        byte[] reply = (cmd == 0xA0) ? new byte[] {0x02, 0x02, (byte) cmd, (byte) status, 0x03, 0x00}
                : new byte[] {0x02, 0x03, (byte) cmd, (byte) status, (byte) (cmd + status), 0x03, 0x00};
        for (int i = 0; i < reply.length - 1; i++) {
            reply[reply.length - 1] ^= reply[i];
        }
        write(reply);
    }

    /** What the display at an address shows: its price, ALL_ON, or "" when dark or never set. */
    public synchronized String shows(int addr) {
        if (null != m_AllOn) {
            return m_AllOn ? ALL_ON : "";
        }
        return m_Shown.getOrDefault(addr, "");
    }

    /** The addresses given a price, in the order the frames came. */
    public synchronized List<Integer> getShows() {
        return new ArrayList<>(m_Shows);
    }

    /** Frames received, good or bad. */
    public synchronized int getFrames() {
        return m_iFrames;
    }

    /** What the board shows, e.g. "3: 1.5, 5: 2", "all digits on" or "all digits off". */
    @Override
    public synchronized String toString() {
        if (null != m_AllOn) {
            return m_AllOn ? "all digits on" : "all digits off";
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Integer, String> entry : m_Shown.entrySet()) {
            text.append(text.length() > 0 ? ", " : "").append(entry.getKey()).append(": ").append(entry.getValue());
        }
        return text.toString();
    }
}
