/*
 * Stand-in for the lattice (locker) boards on one serial port, as DriveControlLattice drives them:
 * StandBase frames with id = board number, answered with cmd | 0x80 and the same id and sn. It
 * answers from its own state: the boards it has with their rows and columns of doors (address =
 * (row - 1) * columns + column), which doors are open, which cells are marked invalid, the lit
 * rows, and the doors it is told to jam. A board number it does not have stays silent, as an
 * absent board does. Its doors have locks, so they are closed by command.
 */
package com.ys.springboard.stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LatticeBoard extends StandFrameBoard {

    private static final int NONE = 0xFF;

    private static class Board {
        final int rows;
        final int columns;
        final Set<Integer> open = new HashSet<>();
        final Set<Integer> invalid = new HashSet<>();
        final Set<Integer> jammed = new HashSet<>();
        int litMin = 0;
        int litMax = 0;

        Board(int rows, int columns) {
            this.rows = rows;
            this.columns = columns;
        }

        boolean isDoor(int address) {
            return (address >= 1) && (address <= rows * columns) && !invalid.contains(address);
        }

        // 0 closed, 1 open, 2 marked invalid, 0xFF no such slot
        int state(int address) {
            if ((address < 1) || (address > rows * columns)) {
                return NONE;
            }
            if (invalid.contains(address)) {
                return 2;
            }
            return open.contains(address) ? 1 : 0;
        }
    }

    private final Map<Integer, Board> m_Boards = new HashMap<>();

    public LatticeBoard(String boardEnd) throws IOException {
        super(boardEnd);
    }

    public synchronized void addBoard(int number, int rows, int columns) {
        m_Boards.put(number, new Board(rows, columns));
    }

    /** The door at this address neither opens nor closes. */
    public synchronized void jam(int number, int address) {
        m_Boards.get(number).jammed.add(address);
    }

    /** The door at this address works again. */
    public synchronized void unjam(int number, int address) {
        m_Boards.get(number).jammed.remove(address);
    }

    public synchronized boolean isOpen(int number, int address) {
        return m_Boards.get(number).open.contains(address);
    }

    @Override
    protected synchronized void onFrame(int cmd, int id, int sn, byte[] data) {
        Board board = m_Boards.get(id);
        if (null == board) {
            return;
        }
        switch (cmd) {
            case 0x01: {
                int address = data[0] & 0xFF;
                reply(0x81, id, sn, new byte[]{(byte) address, (byte) board.state(address)});
                break;
            }
            case 0x02: {
                int address = data[0] & 0xFF;
                int result = !board.isDoor(address) ? NONE : (board.jammed.contains(address) ? 1 : 0);
                if (0 == result) {
                    board.open.add(address);
                }
                reply(0x82, id, sn, new byte[]{(byte) address, (byte) result, 1});
                break;
            }
            case 0x03: {
                int address = data[0] & 0xFF;
                int result = !board.isDoor(address) ? NONE : (board.jammed.contains(address) ? 1 : 0);
                if (0 == result) {
                    board.open.remove(address);
                }
                reply(0x83, id, sn, new byte[]{(byte) address, (byte) result});
                break;
            }
            case 0x04:
                reply(0x84, id, sn, new byte[]{(byte) id, (byte) board.rows, (byte) board.columns});
                break;
            case 0x05:
                board.litMin = Math.max(1, data[0] & 0xFF);
                board.litMax = Math.min(board.rows, data[1] & 0xFF);
                reply(0x85, id, sn, new byte[]{(byte) board.litMin, (byte) board.litMax});
                break;
            case 0x06: {
                int row = data[0] & 0xFF;
                int column = data[1] & 0xFF;
                int flag = data[2] & 0xFF;
                if ((row >= 1) && (row <= board.rows) && (column >= 1) && (column <= board.columns)) {
                    int address = (row - 1) * board.columns + column;
                    if (1 == flag) {
                        board.invalid.remove(address);
                    } else {
                        board.invalid.add(address);
                    }
                } else {
                    flag = NONE;
                }
                reply(0x86, id, sn, new byte[]{(byte) row, (byte) column, (byte) flag});
                break;
            }
            default:
                break;
        }
    }
}
