/*
 * Drives DriveControlLattice over a serial cable to a lattice board holding board 1 (one row of
 * four doors) and board 3 (two rows of two). Setup points SERVERDEVICE at the cable and opens it
 * as type 6 with Vpc as the new-port handler. It then gives Vpc to the driver, so the port's bytes
 * and the driver's results both pass through Vpc. The driver and board are shared by all three
 * tests, so each test awaits the messages its own calls cause.
 */
package com.ys.springboard.DriveControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.os.SystemClock;

import com.ys.springboard.AppHandler;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.android_serialport_api.SerialPortController;
import com.ys.springboard.stubs.LatticeBoard;
import com.ys.springboard.stubs.SerialCable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class DriveControlLatticeTest {

    private static SerialCable s_Cable;
    private static LatticeBoard s_Board;
    private static Vpc s_Vpc;

    /**
     * Does with the driver's messages what VendProtoControl's handler does with them: port 2's
     * bytes go to protocolAnalyse, 110 with arg2 >= 0 to handleBusyMessage, 112 to
     * sendCmdGetData. It also notes isQueryingAllSlotNo() as each 102 is handled.
     */
    private static class Vpc extends AppHandler {
        /**
         * Maps the slot of each 102 to what isQueryingAllSlotNo returned while it was handled;
         * concurrent because the handler thread writes and the test thread reads.
         */
        final Map<Integer, Boolean> m_Querying = new ConcurrentHashMap<>();

        @Override
        public void handleMessage(Message msg) {
            DriveControlLattice lattice = DriveControlLattice.getInstance();
            // Port bytes are parsed here and not kept, so no test can await a 74 on Vpc.
            if (74 == msg.what) {
                lattice.protocolAnalyse(TcnUtility.bytesToHexString((byte[]) msg.obj, msg.arg1));
                return;
            }
            if (102 == msg.what) {
                // Read before the message is kept, so it records the driver's flag at handling
                // time, not when the test looks.
                m_Querying.put(msg.arg1, lattice.isQueryingAllSlotNo());
            }
            // Kept before the driver is called back, so the test can await this message whatever
            // the callback sends next.
            super.handleMessage(msg);
            // A 110 with negative arg2 is only kept; the driver is not called again for it.
            if ((110 == msg.what) && (msg.arg2 >= 0)) {
                lattice.handleBusyMessage((MsgToSend) msg.obj);
            } else if (112 == msg.what) {
                lattice.sendCmdGetData((MsgToSend) msg.obj);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        s_Cable = new SerialCable();
        AppHandler.writeSettings(Map.of("SERVERDEVICE", s_Cable.getLibraryEnd()));
        s_Board = new LatticeBoard(s_Cable.getBoardEnd());
        s_Board.addBoard(1, 1, 4);
        s_Board.addBoard(3, 2, 2);
        s_Vpc = new Vpc();
        SerialPortController.getInstance().setHandlerNew(s_Vpc);
        // Opened after setHandlerNew, so reads from this port reach Vpc.
        SerialPortController.getInstance().openSerialPortNew(6, "SERVERDEVICE", "MAINBAUDRATE");
        DriveControlLattice.getInstance().init(s_Vpc);
    }

    @AfterClass
    public static void stop() throws Exception {
        s_Board.close();
        s_Cable.close();
    }

    private static Message await(int what, int arg1, int arg2) {
        return s_Vpc.await(m -> (m.what == what) && (m.arg1 == arg1) && (m.arg2 == arg2));
    }

    @Test
    public void queryReportsEachSlotThenEndsTheBoardAndTheFirstQueryFindsTheBoards() {
        DriveControlLattice lattice = DriveControlLattice.getInstance();
        // Queries board 3 from slot 201. Each of its four doors reports a 102 while the query flag
        // is still set.
        lattice.sendCmdGetData(false, false, 2, 201, 1, (byte) 3);
        for (int slotNo = 201; slotNo <= 204; slotNo++) {
            assertEquals(slotNo, s_Vpc.await(102).arg1);
            assertTrue(s_Vpc.m_Querying.get(slotNo));
        }
        // Slot 205, one past the last door, ends the board with arg2 0xFF, and by then the flag is
        // off.
        Message end = s_Vpc.await(102);
        assertEquals(205, end.arg1);
        assertEquals(0xFF, end.arg2);
        assertFalse(s_Vpc.m_Querying.get(205));
        assertEquals(2, lattice.getCurrentSerptGrp());
        assertEquals(3, lattice.getCurrentGroupNumber());

        // With the first flag set, the answer is a 100 for port 2 whose obj lists the boards
        // found, "1" and "3". Its arg2 is only checked from below.
        lattice.sendCmdGetData(true, false, 2, 1, 1, (byte) 1);
        Message found = s_Vpc.await(100);
        assertEquals(2, found.arg1);
        assertTrue(found.arg2 >= 9);
        assertEquals(List.of("1", "3"), found.obj);
    }

    @Test
    public void shipOpensJammedDoorFailsCloseClosesAndDelayedCloseFires() {
        DriveControlLattice lattice = DriveControlLattice.getInstance();
        long before = System.currentTimeMillis();
        // Each ship sends two 107s for its slot: first arg2 -1, then the outcome, which is 0 when
        // the door opened.
        lattice.ship(2, 1, 1, (byte) 1, "0", "T1");
        assertEquals(-1, s_Vpc.await(107, 1).arg2);
        Message opened = s_Vpc.await(107, 1);
        assertEquals(0, opened.arg2);
        assertEquals("T1", ((MsgToSend) opened.obj).getTradeNo());
        assertTrue(s_Board.isOpen(1, 1));
        assertTrue(lattice.getCurrentShipTime() >= before);
        assertTrue(lattice.isCanCabOff());

        // With door 2 jammed, the second 107 has arg2 1 and the door stays shut.
        s_Board.jam(1, 2);
        lattice.ship(2, 2, 2, (byte) 1, "0", "T2");
        assertEquals(-1, s_Vpc.await(107, 2).arg2);
        assertEquals(1, s_Vpc.await(107, 2).arg2);

        // Closing follows the same two-step pattern on 113, and door 1 ends shut.
        lattice.reqLatticeOff(2, 1, 1, (byte) 1);
        assertEquals(-1, s_Vpc.await(113, 1).arg2);
        assertEquals(1, s_Vpc.await(113, 1).arg2);
        assertFalse(s_Board.isOpen(1, 1));

        long asked = SystemClock.uptimeMillis();
        // With 1 as the last argument, the 114 comes at least 1000 ms of looper time later and
        // carries the same port, slot, address and board.
        lattice.reqLatticeOffDelay(2, 1, 1, (byte) 1, 1);
        MsgToSend off = (MsgToSend) s_Vpc.await(114).obj;
        assertTrue(SystemClock.uptimeMillis() - asked >= 1000);
        assertEquals(2, off.getSerialType());
        assertEquals(1, off.getSlotNo());
        assertEquals(1, off.getAddrNum());
        assertEquals(1, off.getBoardGrp());
    }

    @Test
    public void commandWhileBusyIsRetriedAndGivenUpPastItsLimit() {
        DriveControlLattice lattice = DriveControlLattice.getInstance();
        // Board 9 is not there: its test open holds the port for 3 s, longer than a ship may wait.
        lattice.shipTest(2, 901, 1, (byte) 9);
        lattice.ship(2, 4, 4, (byte) 1, "0", "T4");
        // The ship's 110 has arg1 107 and arg2 -1, which Vpc does not pass back. It then fails as
        // a 107 with arg2 1 and error -1, and door 4 stays shut.
        assertNotNull(await(110, 107, -1));
        Message failed = await(107, 4, 1);
        assertEquals(-1, ((MsgToSend) failed.obj).getErrCode());
        assertFalse(s_Board.isOpen(1, 4));

        // A ship now waits less than its limit and goes out once board 9's time is up.
        lattice.ship(2, 3, 3, (byte) 1, "0", "T3");
        // This 110 has arg2 2, so Vpc hands it to handleBusyMessage. After board 9's test ends
        // (108 for 901 with arg2 1), the ship goes out and door 3 opens.
        Message busy = s_Vpc.await(m -> (110 == m.what) && (3 == ((MsgToSend) m.obj).getSlotNo()));
        assertEquals(107, busy.arg1);
        assertEquals(2, busy.arg2);
        assertNotNull(await(108, 901, 1));
        assertNotNull(await(107, 3, 0));
        assertTrue(s_Board.isOpen(1, 3));
    }
}
