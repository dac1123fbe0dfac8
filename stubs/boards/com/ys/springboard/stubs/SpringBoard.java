/*
 * Stand-in for one spring-motor board on a serial port, as DriveControl drives it: it answers the
 * frames addressed to its board number (the ID byte) from its own state, with the command byte
 * | 0x80 and the same ID and SN. It holds motors at addresses 1 to its last address, each spring
 * or belt, single or double no-goods detection, and possibly empty or jammed; a set-point and
 * mode of its temperature control, its temperature, door, lights, buzzer, glass heater, the
 * drop-detect light channels and its version. A ship reply comes when the motor has turned
 * (setTurnMillis).
 */
package com.ys.springboard.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SpringBoard extends StandFrameBoard {

    private static final int OK = 0;
    private static final int NO_MOTOR = 1;
    private static final int EMPTY = 2;
    private static final int JAMMED = 4;

    private final int m_iBoardNo;
    private final int m_iLastAddr;
    private final boolean[] m_bMotor;
    private final boolean[] m_bBelt;
    private final boolean[] m_bDouble;
    private final boolean[] m_bEmpty;
    private final boolean[] m_bJammed;
    private final boolean[] m_bDropLight = new boolean[3];
    private final String m_strVersion = "SPRING-2.1";
    private volatile int m_iTemp = 20;
    private volatile int m_iTempMode = 0;
    private volatile int m_iTempTarget = 0;
    private volatile boolean m_bDoorOpen = false;
    private volatile boolean m_bLight = false;
    private volatile boolean m_bBuzzer = false;
    private volatile boolean m_bGlassHeat = false;
    private volatile boolean m_bTestMode = false;
    private volatile long m_lTurnMillis = 100;

    public SpringBoard(String boardEnd, int boardNo, int lastAddr) throws IOException {
        super(boardEnd);
        m_iBoardNo = boardNo;
        m_iLastAddr = lastAddr;
        m_bMotor = new boolean[lastAddr + 1];
        m_bBelt = new boolean[lastAddr + 1];
        m_bDouble = new boolean[lastAddr + 1];
        m_bEmpty = new boolean[lastAddr + 1];
        m_bJammed = new boolean[lastAddr + 1];
        for (int addr = 1; addr <= lastAddr; addr++) {
            m_bMotor[addr] = true;
        }
    }

    public void removeMotor(int addr) {
        m_bMotor[addr] = false;
    }

    public void setEmpty(int addr, boolean empty) {
        m_bEmpty[addr] = empty;
    }

    public void setJammed(int addr, boolean jammed) {
        m_bJammed[addr] = jammed;
    }

    public void setTemperature(int temp) {
        m_iTemp = temp;
    }

    public void setDoorOpen(boolean open) {
        m_bDoorOpen = open;
    }

    public void setTurnMillis(long millis) {
        m_lTurnMillis = millis;
    }

    private boolean hasMotor(int addr) {
        return (addr >= 1) && (addr <= m_iLastAddr) && m_bMotor[addr];
    }

    // What keeps a slot from shipping; empty counts only where the board can see it.
    private int getSlotStatus(int addr, boolean emptyCounts) {
        if (!hasMotor(addr)) {
            return NO_MOTOR;
        } else if (m_bJammed[addr]) {
            return JAMMED;
        } else if (emptyCounts && m_bEmpty[addr]) {
            return EMPTY;
        }
        return OK;
    }

    private int getFirstJammed() {
        for (int addr = 1; addr <= m_iLastAddr; addr++) {
            if (m_bMotor[addr] && m_bJammed[addr]) {
                return addr;
            }
        }
        return 0;
    }

    @Override
    protected void onFrame(int cmd, int id, int sn, byte[] data) {
        if (id != m_iBoardNo) {
            return;
        }
        int arg = (data.length > 0) ? (data[0] & 0xFF) : 0;
        byte[] reply;
        switch (cmd) {
            case 0:     // query slot
                reply = bytes(arg, getSlotStatus(arg, true), m_iLastAddr);
                break;
            case 2: {   // self-check of a slot, or of the whole board at address 0
                int addr = (0 == arg) ? getFirstJammed() : arg;
                reply = bytes((0 == addr) ? OK : getSlotStatus(addr, false), addr);
                break;
            }
            case 3:     // reset: clears the jams and leaves test mode
                for (int addr = 1; addr <= m_iLastAddr; addr++) {
                    m_bJammed[addr] = false;
                }
                m_bTestMode = false;
                reply = bytes(OK);
                break;
            case 4:     // ship
            case 16: {  // ship test
                int status = getSlotStatus(arg, (data.length > 1) && (1 == data[1]));
                if (NO_MOTOR != status) {
                    sleep(m_lTurnMillis);
                }
                reply = bytes(status);
                break;
            }
            case 6:
                m_bTestMode = true;
                reply = bytes(OK);
                break;
            case 7:     // spring
            case 8:     // belt
                reply = bytes(hasMotor(arg) ? OK : NO_MOTOR);
                if (hasMotor(arg)) {
                    m_bBelt[arg] = (8 == cmd);
                }
                break;
            case 9:     // all spring
            case 10:    // all belt
                for (int addr = 1; addr <= m_iLastAddr; addr++) {
                    m_bBelt[addr] = (10 == cmd);
                }
                reply = bytes(OK);
                break;
            case 11:    // single
            case 12:    // double
                reply = bytes(hasMotor(arg) ? OK : NO_MOTOR);
                if (hasMotor(arg)) {
                    m_bDouble[arg] = (12 == cmd);
                }
                break;
            case 13:    // all single
                for (int addr = 1; addr <= m_iLastAddr; addr++) {
                    m_bDouble[addr] = false;
                }
                reply = bytes(OK);
                break;
            case 14:    // select
                reply = bytes(getSlotStatus(arg, true));
                break;
            case 20:    // temperature controller: mode, set-point
                m_iTempMode = arg;
                m_iTempTarget = data[1];
                reply = bytes(OK);
                break;
            case 21:    // cool
            case 22:    // heat
                m_iTempMode = cmd - 20;
                m_iTempTarget = data[0];
                reply = bytes(OK);
                break;
            case 23:
                m_iTempTarget = data[0];
                reply = bytes(OK);
                break;
            case 24:
            case 25:
                m_bGlassHeat = (24 == cmd);
                reply = bytes(OK);
                break;
            case 26:
                reply = bytes(m_iTemp);
                break;
            case 27:
            case 28:
                m_bLight = (27 == cmd);
                reply = bytes(OK);
                break;
            case 29:
            case 30:
                m_bBuzzer = (29 == cmd);
                reply = bytes(OK);
                break;
            case 31:    // read door
                reply = bytes(m_bDoorOpen ? 1 : 0);
                break;
            case 32:    // open door
            case 36:    // close door
                m_bDoorOpen = (32 == cmd);
                reply = bytes(m_bDoorOpen ? 1 : 0);
                break;
            case 35:    // cooling and heating off
                m_iTempMode = 0;
                reply = bytes(OK);
                break;
            case 48:    // drop-detect light channel on
            case 49:    // off
                if ((1 == arg) || (2 == arg)) {
                    m_bDropLight[arg] = (48 == cmd);
                    reply = bytes(OK);
                } else {
                    reply = bytes(1);
                }
                break;
            case 60:
                reply = m_strVersion.getBytes(StandardCharsets.US_ASCII);
                break;
            default:
                return;
        }
        reply(cmd | 0x80, id, sn, reply);
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
