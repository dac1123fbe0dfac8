/*
 * Checks how BoardGroupControl builds groups from a board type string and a comma list of board
 * numbers for each of four ports, and how it maps slots and walks between groups. Every test first
 * calls initialize on the shared singleton, which replaces what earlier tests left. assertGroup
 * compares id/port/board/type as one string, so a failure shows all four at once.
 */
package com.ys.springboard.DriveControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ys.springboard.TcnConstant;
import com.ys.springboard.control.GroupInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BoardGroupControlTest {

    /**
     * Used on port 1 in the first test, index 1 gives type 5 groups and index 2 gives type 6.
     */
    private static final String SPRING = TcnConstant.DEVICE_CONTROL_TYPE[1];
    private static final String LATTICE = TcnConstant.DEVICE_CONTROL_TYPE[2];

    private static void assertGroup(GroupInfo info, int id, int port, int board, int type) {
        assertEquals(id + "/" + port + "/" + board + "/" + type,
                info.getID() + "/" + info.getSerGrpNo() + "/" + info.getBoardGrpNo() + "/" + info.getBoardType());
    }

    @Test
    public void slotsMapToGroupAndAddressAcrossPortsAndTypes() {
        BoardGroupControl control = BoardGroupControl.getInstance();
        // Port 3's group string is ignored: its board string names no board type.
        control.initialize(SPRING, LATTICE, "NONE", null, "2,1", "3", "5", "");

        // Port 1's list "2,1" gives board 1 as group 0 (slot 7) and board 2 as group 1 (slot 199,
        // start 101). Groups follow ascending board number, not list order.
        assertGroup(control.getGroupInfo(7), 0, 1, 1, 5);
        assertGroup(control.getGroupInfo(199), 1, 1, 2, 5);
        assertGroup(control.getGroupInfo(215), 2, 2, 3, 6);
        // Group 2 starts at slot 201, so slot 215 is address 215 - 200 = 15.
        assertEquals(15, control.getAddrSlotNo(215));
        assertNull(control.getGroupInfo(0));
        // Slot 301 would fall in group 3, which port 3's ignored string never made.
        assertNull(control.getGroupInfo(301));
        assertNull(control.getMachineGroupInfo(-1));

        assertEquals(201, control.getFirstSlotNo(6));
        assertEquals(101, control.getStartSlotNo(1));
        // Gives -1 for a group id that was not built.
        assertEquals(-1, control.getStartSlotNo(3));
        assertEquals(5, control.getGroupFirstType());
        assertEquals(6, control.getGroupSecondType());
        assertFalse(control.hasGroupThird());
    }

    @Test
    public void walkMovesToTheNextGroupAcrossPortsAndEndsAfterTheLast() {
        BoardGroupControl control = BoardGroupControl.getInstance();
        control.initialize(SPRING, "NONE", LATTICE, SPRING, "1,2", "", "4", "1");

        assertGroup(control.getGroupInfoNext(1, (byte) 2), 2, 3, 4, 6);
        assertGroup(control.getGroupInfoNext(3, (byte) 4), 3, 4, 1, 5);
        // Port 4 board 1 is the last group, so the walk ends there.
        assertNull(control.getGroupInfoNext(4, (byte) 1));
        // Port 2 holds no group, and from that start getGroupInfoNext gives null even though
        // groups on ports 3 and 4 follow.
        assertNull(control.getGroupInfoNext(2, (byte) 1));

        // The temperature walk starts from a position that is no group and ends after the last.
        assertGroup(control.getGroupInfoNextHave(-1, (byte) 0), 0, 1, 1, 5);
        // From port 2 board 9, which is no group, it goes on to the first group of a later port.
        assertGroup(control.getGroupInfoNextHave(2, (byte) 9), 2, 3, 4, 6);
        assertNull(control.getGroupInfoNextHave(4, (byte) 1));
    }

    @Test
    public void latticePortReRegisteredRenumbersTheGroupsAfterIt() {
        BoardGroupControl control = BoardGroupControl.getInstance();
        control.initialize(LATTICE, SPRING, "", "", "", "1", "", "");
        // True with no lattice group yet: port 1 is typed as lattice, though its board list is
        // empty.
        assertTrue(control.hasLatMachine());
        assertNull(control.getGroupInfoFirst(6));
        // With port 1 empty, the spring board on port 2 is group 0 and covers slot 5.
        assertGroup(control.getGroupInfo(5), 0, 2, 1, 5);

        // Boards 3 and 1 on port 1 come first in ascending order, as ids 0 and 1. This pushes the
        // spring group to id 2, from slot 201.
        control.setBoardGroup(1, 6, Arrays.asList("3", "1"));
        assertGroup(control.getGroupInfoFirst(6), 0, 1, 1, 6);
        assertGroup(control.getGroupInfo(150), 1, 1, 3, 6);
        assertEquals(201, control.getFirstSlotNo(5));

        // A second call replaces port 1's list rather than adding to it, so the spring group moves
        // back to id 1 and slot 201 maps to nothing.
        control.setBoardGroup(1, 6, Arrays.asList("2"));
        assertGroup(control.getGroupInfo(1), 0, 1, 2, 6);
        assertGroup(control.getGroupInfo(101), 1, 2, 1, 5);
        assertNull(control.getGroupInfo(201));
    }
}
