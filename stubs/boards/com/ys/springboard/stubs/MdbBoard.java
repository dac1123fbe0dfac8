/*
 * Stand-in for the MDB payment board: the board on the library's MDB port that drives a bill
 * acceptor with note recycler, a coin changer with tubes and a cashless card reader. It answers
 * the frames MdbProtocol writes (cmd, length, data, 8-bit sum of the bytes before it) the way
 * MdbProtocol's parser reads them: acceptor enable/disable (46/47), note, coin and card reader
 * queries (48 0C, 49 0C, 48 0D), card vend request and cancel (4D), cash sale upload (4E), card
 * vend result (52) and note/coin payout (53/54, the end frame carrying the amount NOT paid).
 * Which devices exist and which notes and coins it holds is set by whoever starts it; a note or
 * coin put in, or a card shown, is reported when they call insertBill, insertCoin or presentCard.
 * Amounts are in cents on the wire (decimal code 02).
 */
package com.ys.springboard.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MdbBoard extends BoardStandIn {

    private static final int DECIMALS_CENTS = 0x02;

    private final ByteArrayOutputStream m_Pending = new ByteArrayOutputStream();
    /** Value in cents to count, ascending; the MDB type of a note or coin is its index. Null: no device. */
    private final TreeMap<Integer, Integer> m_Notes;
    private final TreeMap<Integer, Integer> m_Coins;
    private final boolean m_bCardReader;
    private int m_iNoteMask = 0;
    private int m_iCoinMask = 0;
    private int m_iVendAmount = -1;
    private final List<String> m_CashSales = new ArrayList<>();
    private final List<String> m_VendResults = new ArrayList<>();

    /**
     * @param notes amount to count of the notes it knows and can pay out, e.g. {"5": 2}; null when
     *              there is no bill acceptor
     * @param coins the same for the coin tubes; null when there is no coin changer
     */
    public MdbBoard(String boardEnd, Map<String, Integer> notes, Map<String, Integer> coins, boolean cardReader) throws IOException {
        super(boardEnd);
        m_Notes = toCents(notes);
        m_Coins = toCents(coins);
        m_bCardReader = cardReader;
    }

    private static TreeMap<Integer, Integer> toCents(Map<String, Integer> amounts) {
        if (null == amounts) {
            return null;
        }
        TreeMap<Integer, Integer> cents = new TreeMap<>();
        for (Map.Entry<String, Integer> entry : amounts.entrySet()) {
            cents.put(cents(entry.getKey()), entry.getValue());
        }
        return cents;
    }

    private static int cents(String amount) {
        return new BigDecimal(amount).movePointRight(2).intValueExact();
    }

    /** A customer puts a note in; false when it is refused (no acceptor, unknown or disabled type). */
    public synchronized boolean insertBill(String amount) {
        int value = cents(amount);
        if (!isEnabled(m_Notes, m_iNoteMask, value)) {
            return false;
        }
        m_Notes.merge(value, 1, Integer::sum);
        send(0x4B, 0x00, value >> 16, value >> 8, value, DECIMALS_CENTS);
        return true;
    }

    /** A customer puts a coin in; false when it is refused. */
    public synchronized boolean insertCoin(String amount) {
        int value = cents(amount);
        if (!isEnabled(m_Coins, m_iCoinMask, value)) {
            return false;
        }
        m_Coins.merge(value, 1, Integer::sum);
        send(0x4C, 0x00, value >> 8, value, DECIMALS_CENTS);
        return true;
    }

    private static boolean isEnabled(TreeMap<Integer, Integer> held, int mask, int value) {
        if (null == held || !held.containsKey(value)) {
            return false;
        }
        int type = held.headMap(value).size();
        return 0 != (mask & (1 << type));
    }

    /**
     * A customer shows a card holding funds to the reader. With a vend request pending, the
     * reader approves it when the funds cover the amount asked and refuses it (amount 0)
     * otherwise; false when refused or nothing was asked.
     */
    public synchronized boolean presentCard(String funds) {
        if (m_iVendAmount < 0) {
            return false;
        }
        boolean approved = cents(funds) >= m_iVendAmount;
        int amount = approved ? m_iVendAmount : 0;
        m_iVendAmount = -1;
        send(0x4F, 0x00, amount >> 8, amount, DECIMALS_CENTS, 0x01);
        return approved;
    }

    /** The enabled coin types, bit n for the n-th coin from the smallest. */
    public synchronized int getCoinMask() {
        return m_iCoinMask;
    }

    /** The enabled note types, bit n for the n-th note from the smallest. */
    public synchronized int getNoteMask() {
        return m_iNoteMask;
    }

    /** Cash sales the library reported to the card reader, as "slot amount". */
    public synchronized List<String> getCashSales() {
        return new ArrayList<>(m_CashSales);
    }

    /** Card vend results the library reported, as "slot success" or "slot fail". */
    public synchronized List<String> getVendResults() {
        return new ArrayList<>(m_VendResults);
    }

    @Override
    protected synchronized void onBytes(byte[] bytes) {
        m_Pending.write(bytes, 0, bytes.length);
        byte[] buf = m_Pending.toByteArray();
        int start = 0;
        while (buf.length - start >= 2) {
            int length = buf[start + 1] & 0xFF;
            if (buf.length - start < length + 3) {
                break;
            }
            int sum = 0;
            for (int i = start; i < start + length + 2; i++) {
                sum += buf[i];
            }
            if ((byte) sum != buf[start + length + 2]) {
                start++;
                continue;
            }
            int[] data = new int[length];
            for (int i = 0; i < length; i++) {
                data[i] = buf[start + 2 + i] & 0xFF;
            }
            onFrame(buf[start] & 0xFF, data);
            start += length + 3;
        }
        m_Pending.reset();
        m_Pending.write(buf, start, buf.length - start);
    }

    private void onFrame(int cmd, int[] data) {
        switch (cmd) {
            case 0x46:
                if (null == m_Notes) {
                    send(0x46, 0x10);
                } else {
                    m_iNoteMask = (1 == data[0]) ? ((data[1] << 8) | data[2]) : 0;
                    send(0x46, 0x00);
                }
                break;
            case 0x47:
                if (null == m_Coins) {
                    send(0x47, 0x11);
                } else {
                    m_iCoinMask = (1 == data[0]) ? ((data[1] << 8) | data[2]) : 0;
                    send(0x47, 0x00);
                }
                break;
            case 0x48:
                if (0x0D == data[0]) {
                    // card reader: present, amounts in cents
                    send(m_bCardReader ? new int[]{0x48, 0x00, 0x0D, 0x00, 0x01, DECIMALS_CENTS, 0x00} : new int[]{0x48, 0x12});
                } else if (null == m_Notes) {
                    send(0x48, 0x10);
                } else {
                    sendLevels(0x48, m_Notes, 2);
                }
                break;
            case 0x49:
                if (null == m_Coins) {
                    send(0x49, 0x11);
                } else {
                    sendLevels(0x49, m_Coins, 1);
                }
                break;
            case 0x4D:
                // amount 0 and slot 0 cancels the pending request
                int amount = (data[0] << 8) | data[1];
                if (!m_bCardReader) {
                    send(0x4D, 0x12);
                    break;
                }
                m_iVendAmount = (amount > 0) ? amount : -1;
                send(0x4D, 0x00);
                break;
            case 0x4E:
                m_CashSales.add(data[3] + " " + BigDecimal.valueOf((data[0] << 8) | data[1], 2));
                send(0x4E, 0x00);
                break;
            case 0x52:
                m_VendResults.add(data[3] + ((0 == data[1]) ? " success" : " fail"));
                send(0x52, 0x00);
                break;
            case 0x53:
                payOut(0x53, m_Notes, 0x10, (data[0] << 8) | data[1]);
                break;
            case 0x54:
                payOut(0x54, m_Coins, 0x11, (data[0] << 8) | data[1]);
                break;
            default:
                send(cmd, 0x00);
                break;
        }
    }

    /**
     * Level frame: status, 0C, divisor (2 bytes), decimal code, count of types, then per type its
     * value / divisor (1 byte) and how many it holds (countBytes bytes).
     */
    private void sendLevels(int cmd, TreeMap<Integer, Integer> held, int countBytes) {
        int divisor = 0;
        for (int value : held.keySet()) {
            divisor = BigInteger.valueOf(divisor).gcd(BigInteger.valueOf(value)).intValue();
        }
        List<Integer> frame = new ArrayList<>(List.of(cmd, 0x00, 0x0C, divisor >> 8, divisor, DECIMALS_CENTS, held.size()));
        for (Map.Entry<Integer, Integer> entry : held.entrySet()) {
            frame.add(entry.getKey() / divisor);
            if (2 == countBytes) {
                frame.add(entry.getValue() >> 8);
            }
            frame.add(entry.getValue());
        }
        send(frame.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Pays out what it can of the amount, largest first: start frame, then end frame with what is left unpaid. */
    private void payOut(int cmd, TreeMap<Integer, Integer> held, int absent, int amount) {
        int left = amount;
        if (null != held) {
            for (Map.Entry<Integer, Integer> entry : held.descendingMap().entrySet()) {
                int count = Math.min(left / entry.getKey(), entry.getValue());
                entry.setValue(entry.getValue() - count);
                left -= count * entry.getKey();
            }
        }
        int status = (null == held) ? absent : 0x00;
        send(cmd, status, 0x01);
        send(cmd, status, 0x02, left >> 8, left);
    }

    /** Writes cmd, length, data and the 8-bit sum. */
    private void send(int... cmdAndData) {
        byte[] frame = new byte[cmdAndData.length + 2];
        frame[0] = (byte) cmdAndData[0];
        frame[1] = (byte) (cmdAndData.length - 1);
        for (int i = 1; i < cmdAndData.length; i++) {
            frame[i + 1] = (byte) cmdAndData[i];
        }
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        write(frame);
    }
}
