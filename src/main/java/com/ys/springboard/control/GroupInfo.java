/*
 * Bundles the four numbers that place one board: its machine-group ID, its serial port, its number
 * on that port and its type. Everything is set once in the constructor and only read back
 * afterwards.
 */
package com.ys.springboard.control;

/**
 * One board of the machine, as BoardGroupControl maps it. Immutable, so a group handed out can
 * be read from any thread.
 */
public class GroupInfo {

    private final int m_iID;
    private final int m_iSerGrpNo;
    private final int m_iBoardGrpNo;
    private final int m_iBoardType;

    /**
     * @param id         machine-group ID: 0, 1, 2, ... over all boards; the board's slots are
     *                   id * 100 + 1 to id * 100 + 99
     * @param serGrpNo   serial port the board sits on, 1 to 4
     * @param boardGrpNo the board's number on that port, sent to the board as one byte
     * @param boardType  VendProtoControl.BOARD_SPRING (5) or BOARD_LATTICE (6)
     */
    public GroupInfo(int id, int serGrpNo, int boardGrpNo, int boardType) {
        m_iID = id;
        m_iSerGrpNo = serGrpNo;
        m_iBoardGrpNo = boardGrpNo;
        m_iBoardType = boardType;
    }

    public int getID() {
        return m_iID;
    }

    public int getSerGrpNo() {
        return m_iSerGrpNo;
    }

    public int getBoardGrpNo() {
        return m_iBoardGrpNo;
    }

    public int getBoardType() {
        return m_iBoardType;
    }

    @Override
    public String toString() {
        return "GroupInfo{ID=" + m_iID + ", serGrpNo=" + m_iSerGrpNo + ", boardGrpNo=" + m_iBoardGrpNo + ", boardType=" + m_iBoardType + "}";
    }
}
