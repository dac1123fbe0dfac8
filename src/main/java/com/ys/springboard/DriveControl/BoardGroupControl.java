/*
 * Keeps one process-wide map from the four serial ports to their boards and numbers those boards
 * as machine groups for slot addressing. initialize and setBoardGroup both turn the ports into
 * rows of {port, board number, board type} and hand them to setGroupList, which sorts them and
 * makes each row's position its ID. Every reader then finds groups in that one list, by ID, by
 * slot number (slot / 100) or by port and board number. Port types are held apart in m_iPortType,
 * so a port can be present with no groups. Every method touching the list or port types is
 * synchronized on the instance.
 */
package com.ys.springboard.DriveControl;

import com.ys.springboard.TcnConstant;
import com.ys.springboard.control.GroupInfo;
import com.ys.springboard.control.TcnDriveType;
import com.ys.springboard.vend.TcnLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * The board map: which board type each of the serial ports 1-4 carries and which boards sit on
 * them. Every board is one group (GroupInfo). The groups are kept in one list ordered by port,
 * then board number, and a group's machine-group ID is its index in that list (0, 1, 2, ...).
 * Slot numbers follow from the ID: slot = ID * 100 + address, so slots 1-99 are on group 0,
 * 101-199 on group 1, and slot 215 is address 15 on group 2.
 */
public class BoardGroupControl {

    private static final String TAG = "BoardGroupControl";
    /**
     * Width of one group's slot range. getGroupInfo, getFirstSlotNo and getAddrSlotNo all rest on
     * slot = ID * 100 + address, so changing this moves every slot number.
     */
    private static final int SLOTS_PER_GROUP = 100;
    private static final int BOARD_SPRING = VendProtoControl.BOARD_SPRING;
    private static final int BOARD_LATTICE = VendProtoControl.BOARD_LATTICE;
    private static final int TYPE_NONE = TcnDriveType.MACHINE_TYPE_NONE;

    /**
     * Created lazily in getInstance under the class lock, so every caller shares one map.
     */
    private static BoardGroupControl m_Instance = null;

    // Board type of ports 1-4 (index 0 unused): BOARD_SPRING, BOARD_LATTICE or TYPE_NONE.
    private final int[] m_iPortType = {TYPE_NONE, TYPE_NONE, TYPE_NONE, TYPE_NONE, TYPE_NONE};
    // Unmodifiable, replaced as a whole; index = machine-group ID.
    private List<GroupInfo> m_GroupList = Collections.emptyList();

    public static synchronized BoardGroupControl getInstance() {
        if (null == m_Instance) {
            m_Instance = new BoardGroupControl();
        }
        return m_Instance;
    }

    /**
     * Builds the map again from scratch. boardN is the board type on port N
     * (TcnConstant.DEVICE_CONTROL_TYPE[1] spring, [2] lattice, anything else none) and groupN the
     * board numbers on port N: decimal numbers separated by any other characters, e.g. "1,2".
     * A port with no board type gets no groups; a typed port with an empty group string counts as
     * present but has no groups until setBoardGroup() registers them.
     */
    public synchronized void initialize(String board1, String board2, String board3, String board4,
                                        String group1, String group2, String group3, String group4) {
        // Index 0 stays null so both arrays are indexed by port number 1-4, as m_iPortType is.
        String[] boards = {null, board1, board2, board3, board4};
        String[] groups = {null, group1, group2, group3, group4};
        List<int[]> rows = new ArrayList<>();
        for (int port = 1; port <= 4; port++) {
            // Every port's type is overwritten here, so a port left out of this call drops back to
            // TYPE_NONE.
            m_iPortType[port] = getBoardType(boards[port]);
            if (m_iPortType[port] != TYPE_NONE) {
                // parseBoardNumbers returns a sorted set, so "1,1" gives a single group.
                for (int board : parseBoardNumbers(groups[port])) {
                    rows.add(new int[]{port, board, m_iPortType[port]});
                }
            }
        }
        // Example: port 1 spring "1,2" and port 2 lattice "1" give rows (1,1), (1,2), (2,1), so
        // IDs 0, 1, 2 and slots 1-99, 101-199, 201-299.
        setGroupList(rows);
        TcnLog.getInstance().LoggerInfoForce(TAG, "initialize groups: " + m_GroupList);
    }

    /**
     * Replaces the boards of one port, e.g. with the lattice boards the lattice driver found. The
     * other ports keep theirs; IDs are numbered again, so the groups on later ports may move.
     */
    public synchronized void setBoardGroup(int serGrpNo, int boardType, List<String> boardNumbers) {
        // An out-of-range port changes nothing, not even a port type.
        if ((serGrpNo < 1) || (serGrpNo > 4)) {
            TcnLog.getInstance().LoggerErrorForce(TAG, "setBoardGroup serGrpNo: " + serGrpNo);
            return;
        }
        // The type is taken as given and set even when boardNumbers is null or empty, so the port
        // counts as present with no groups.
        m_iPortType[serGrpNo] = boardType;
        List<int[]> rows = new ArrayList<>();
        // Rows of the other ports are kept with their own types; every old row of this port is
        // dropped.
        for (GroupInfo info : m_GroupList) {
            if (info.getSerGrpNo() != serGrpNo) {
                rows.add(new int[]{info.getSerGrpNo(), info.getBoardGrpNo(), info.getBoardType()});
            }
        }
        // All strings are merged into one sorted set, so a number repeated across strings still
        // gives one row, as setGroupList requires.
        TreeSet<Integer> boards = new TreeSet<>();
        if (boardNumbers != null) {
            for (String numbers : boardNumbers) {
                boards.addAll(parseBoardNumbers(numbers));
            }
        }
        // Example: port 1 boards 1,2 (IDs 0,1) and port 2 board 1 (ID 2); setBoardGroup(1,
        // lattice, ["1","2","3"]) gives port 1 IDs 0-2 and moves port 2's board to ID 3, its slots
        // now from 301.
        for (int board : boards) {
            rows.add(new int[]{serGrpNo, board, boardType});
        }
        setGroupList(rows);
        TcnLog.getInstance().LoggerInfoForce(TAG, "setBoardGroup serGrpNo: " + serGrpNo + " groups: " + m_GroupList);
    }

    private static int getBoardType(String board) {
        // equals is called on the constant, so a null board string yields TYPE_NONE without an
        // exception.
        if (TcnConstant.DEVICE_CONTROL_TYPE[1].equals(board)) {
            return BOARD_SPRING;
        } else if (TcnConstant.DEVICE_CONTROL_TYPE[2].equals(board)) {
            return BOARD_LATTICE;
        }
        return TYPE_NONE;
    }

    private static TreeSet<Integer> parseBoardNumbers(String numbers) {
        TreeSet<Integer> boards = new TreeSet<>();
        if (numbers != null) {
            // Splits on runs of non-digits; a leading separator leaves an empty first part,
            // skipped below. " 1, 2;3" gives {1, 2, 3}, and "-3" gives 3 because '-' is a
            // separator. A digit run too long for an int makes parseInt throw
            // NumberFormatException to the caller.
            for (String number : numbers.split("[^0-9]+")) {
                if (!number.isEmpty()) {
                    boards.add(Integer.parseInt(number));
                }
            }
        }
        return boards;
    }

    // rows hold {port, board number, board type}, each pair once; IDs follow the sorted order.
    private void setGroupList(List<int[]> rows) {
        // Sorted by port, then board number; since IDs are positions, this order fixes every slot
        // number.
        rows.sort((a, b) -> (a[0] != b[0]) ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
        List<GroupInfo> list = new ArrayList<>();
        for (int[] row : rows) {
            // list.size() before the add is the new entry's index, so ID equals position, which
            // getMachineGroupInfo relies on.
            list.add(new GroupInfo(list.size(), row[0], row[1], row[2]));
        }
        m_GroupList = Collections.unmodifiableList(list);
    }

    /**
     * The group with this machine-group ID, or null (also for a negative ID).
     */
    public synchronized GroupInfo getMachineGroupInfo(int grpId) {
        if ((grpId < 0) || (grpId >= m_GroupList.size())) {
            return null;
        }
        return m_GroupList.get(grpId);
    }

    /**
     * The group holding the slot (slot / 100 is its ID), or null for slot 0 or less or a slot
     * whose group does not exist.
     */
    public synchronized GroupInfo getGroupInfo(int slotNo) {
        if (slotNo < 1) {
            return null;
        }
        // Slot 99 gives ID 0, slot 215 gives ID 2; slot 100 gives ID 1 although its address is 0.
        return getMachineGroupInfo(slotNo / SLOTS_PER_GROUP);
    }

    /**
     * The group of a port and board number; the board number is compared as the byte sent to
     * the board.
     */
    public synchronized GroupInfo getGroupInfo(int serGrpNo, int boardGrpNo) {
        for (GroupInfo info : m_GroupList) {
            // Both sides are cut to a byte: a caller passing (byte) 200, i.e. -56, matches a
            // stored 200, and boards 1 and 257 look alike, the lower ID winning.
            if ((info.getSerGrpNo() == serGrpNo) && ((byte) info.getBoardGrpNo() == (byte) boardGrpNo)) {
                return info;
            }
        }
        return null;
    }

    public synchronized GroupInfo getGroupInfoFirst() {
        // ID 0 is the lowest board on the lowest port; null when there are no groups.
        return getMachineGroupInfo(0);
    }

    /**
     * The group with the lowest ID of that board type, or null.
     */
    public synchronized GroupInfo getGroupInfoFirst(int boardType) {
        // The list is in ID order, so the first match has the lowest ID.
        for (GroupInfo info : m_GroupList) {
            if (info.getBoardType() == boardType) {
                return info;
            }
        }
        return null;
    }

    /**
     * The group after the group of this port and board number, of either type; null when that
     * group is the last one or unknown.
     */
    public synchronized GroupInfo getGroupInfoNext(int serGrpNo, int boardGrpNo) {
        // Found by the byte comparison of getGroupInfo; the next group may sit on another port or
        // be of another type.
        GroupInfo current = getGroupInfo(serGrpNo, boardGrpNo);
        if (current == null) {
            return null;
        }
        // ID + 1 past the end gives null through the bounds check of getMachineGroupInfo.
        return getMachineGroupInfo(current.getID() + 1);
    }

    /**
     * The first group that comes after this port and board number, whether or not they are a
     * group themselves (so a position not yet set, such as port -1, gives group 0); null after
     * the last group. Board numbers are compared as unsigned bytes.
     */
    public synchronized GroupInfo getGroupInfoNextHave(int serGrpNo, int boardGrpNo) {
        // The list is sorted by port, then board, so the first entry past the position is the next
        // one. With groups (1,1), (1,2), (2,1): (1,2) gives (2,1), (-1,0) gives (1,1) and (2,1)
        // gives null; a board passed as (byte) 200 compares as 200.
        for (GroupInfo info : m_GroupList) {
            if ((info.getSerGrpNo() > serGrpNo)
                    || ((info.getSerGrpNo() == serGrpNo) && ((info.getBoardGrpNo() & 0xFF) > (boardGrpNo & 0xFF)))) {
                return info;
            }
        }
        return null;
    }

    public synchronized int getGroupFirstType() {
        // Port types, not group types: TYPE_NONE for an unused port even if groups were expected
        // there.
        return m_iPortType[1];
    }

    public synchronized int getGroupSecondType() {
        return m_iPortType[2];
    }

    public synchronized int getGroupThirdType() {
        return m_iPortType[3];
    }

    public synchronized int getGroupFourthType() {
        return m_iPortType[4];
    }

    // A port is present when it has a board type, even before its boards are known.
    public synchronized boolean hasGroupSecond() {
        return m_iPortType[2] != TYPE_NONE;
    }

    public synchronized boolean hasGroupThird() {
        return m_iPortType[3] != TYPE_NONE;
    }

    public synchronized boolean hasGroupFourth() {
        return m_iPortType[4] != TYPE_NONE;
    }

    public synchronized boolean hasSprMachine() {
        return hasPortOfType(BOARD_SPRING);
    }

    public synchronized boolean hasLatMachine() {
        return hasPortOfType(BOARD_LATTICE);
    }

    /**
     * Only called from synchronized methods, so it runs with the instance lock held.
     */
    private boolean hasPortOfType(int boardType) {
        for (int port = 1; port <= 4; port++) {
            if (m_iPortType[port] == boardType) {
                return true;
            }
        }
        return false;
    }

    public synchronized List<GroupInfo> getGroupListAll() {
        // A copy, so the caller may change it without touching the map.
        return new ArrayList<>(m_GroupList);
    }

    public synchronized List<GroupInfo> getGroupListSpring() {
        return getGroupList(BOARD_SPRING);
    }

    public synchronized List<GroupInfo> getGroupListLattice() {
        return getGroupList(BOARD_LATTICE);
    }

    /**
     * Called with the lock held; a new list each call, in ID order.
     */
    private List<GroupInfo> getGroupList(int boardType) {
        List<GroupInfo> list = new ArrayList<>();
        for (GroupInfo info : m_GroupList) {
            if (info.getBoardType() == boardType) {
                list.add(info);
            }
        }
        return list;
    }

    public synchronized List<Integer> getMachineGroupListAll() {
        return getIDs(m_GroupList);
    }

    public synchronized List<Integer> getMachineGroupListSpring() {
        return getIDs(getGroupList(BOARD_SPRING));
    }

    private static List<Integer> getIDs(List<GroupInfo> groups) {
        List<Integer> ids = new ArrayList<>();
        for (GroupInfo info : groups) {
            ids.add(info.getID());
        }
        return ids;
    }

    /**
     * The board number of every group, in ID order.
     */
    public synchronized String[] getBoardGroupNumberArr() {
        // Index i is group ID i; each entry is the decimal board number.
        String[] numbers = new String[m_GroupList.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = String.valueOf(m_GroupList.get(i).getBoardGrpNo());
        }
        return numbers;
    }

    /**
     * First slot of the first group of that board type, -1 when there is none.
     */
    public synchronized int getFirstSlotNo(int boardType) {
        return getFirstSlotNo(getGroupInfoFirst(boardType));
    }

    /**
     * First slot of a group (ID * 100 + 1), -1 for null.
     */
    public synchronized int getFirstSlotNo(GroupInfo groupInfo) {
        if (groupInfo == null) {
            return -1;
        }
        // Example: ID 2 gives 201.
        return groupInfo.getID() * SLOTS_PER_GROUP + 1;
    }

    /**
     * First slot of the group with this machine-group ID, -1 when there is none.
     */
    public synchronized int getStartSlotNo(int grpId) {
        return getFirstSlotNo(getMachineGroupInfo(grpId));
    }

    /**
     * Address of the slot on its board: the last two digits, e.g. slot 215 gives 15.
     */
    public int getAddrSlotNo(int slotNo) {
        // Pure arithmetic, so not synchronized; a negative slot gives a negative or zero result,
        // as Java's % keeps the dividend's sign.
        return slotNo % SLOTS_PER_GROUP;
    }

    /**
     * The byte a board number is sent as (the number itself, cut to one byte).
     */
    public byte getGroup(int boardGrpNo) {
        // Values above 127 wrap: 200 gives -56 and 256 gives 0.
        return (byte) boardGrpNo;
    }
}
