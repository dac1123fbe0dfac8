/*
 * Calls VendProtoControl's public API end to end against four boards, one per cable, through one
 * library instance shared by all tests. Setup writes the four port keys and starts the boards. On
 * an AppMain thread it then sets a MainBaudrateListener that opens ports 2-4 with the board type
 * it is given, and calls initialize, while the test thread waits on a latch. Each test first drops
 * the messages left in s_App, then awaits its results by what, arg1 and arg2. For 182 the status
 * is matched in obj instead, so a test sees mainly what its own calls cause.
 */
package com.ys.springboard.DriveControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.ys.springboard.AppHandler;
import com.ys.springboard.android_serialport_api.SerialPortController;
import com.ys.springboard.control.Coil_info;
import com.ys.springboard.control.GroupInfo;
import com.ys.springboard.control.TcnShareUseData;
import com.ys.springboard.stubs.LatticeBoard;
import com.ys.springboard.stubs.SerialCable;
import com.ys.springboard.stubs.SpringBoard;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * VendProtoControl as an app calls it, on four cables: a spring board (number 1,
 * addresses 1-6, 3 empty) on port 1, a lattice board (number 1, 2 rows of 3 doors) on port 2, and
 * a smaller spring board (2 addresses) and lattice board (1 row of 2 doors) on ports 3 and 4. The
 * app opens ports 2-4 itself through its MainBaudrateListener. Groups 0-3 are these boards in port
 * order (slots 1-99, 101-199, 201-299, 301-399); most tests use the first two.
 */
@RunWith(RobolectricTestRunner.class)
public class VendProtoControlTest {

    private static final AppHandler s_App = new AppHandler();
    /**
     * Records each listener call as seriIndex:boardType; copy-on-write because the listener runs
     * on AppMain and the test reads it.
     */
    private static final List<String> s_PortsTaken = new CopyOnWriteArrayList<>();
    private static final VendProtoControl s_Vpc = VendProtoControl.getInstance();
    /**
     * Index i is the key of port i + 1; the listener opens ports 2-4 with keys 1-3.
     */
    private static final String[] PORT_KEYS = {"MAINDEVICE", "SERVERDEVICE", "DEVICETHIRD", "DEVICEFOURTH"};
    private static final SerialCable[] s_Cables = new SerialCable[4];
    private static SpringBoard s_Spring;
    private static LatticeBoard s_Lattice;
    private static SpringBoard s_Spring3;
    private static LatticeBoard s_Lattice4;

    @BeforeClass
    public static void start() throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (int port = 0; port < 4; port++) {
            s_Cables[port] = new SerialCable();
            settings.put(PORT_KEYS[port], s_Cables[port].getLibraryEnd());
        }
        AppHandler.writeSettings(settings);
        s_Spring = new SpringBoard(s_Cables[0].getBoardEnd(), 1, 6);
        // Address 3 is empty, so its load status and query status are 2.
        s_Spring.setEmpty(3, true);
        s_Lattice = new LatticeBoard(s_Cables[1].getBoardEnd());
        s_Lattice.addBoard(1, 2, 3);
        s_Spring3 = new SpringBoard(s_Cables[2].getBoardEnd(), 1, 2);
        s_Lattice4 = new LatticeBoard(s_Cables[3].getBoardEnd());
        s_Lattice4.addBoard(1, 1, 2);
        // The app's main thread: initialize makes its receive handler there.
        HandlerThread main = new HandlerThread("AppMain");
        main.start();
        CountDownLatch started = new CountDownLatch(1);
        new Handler(main.getLooper()).post(() -> {
            // seriIndex 1, 2 and 3 pick the second, third and fourth port open; the board type
            // passed in is used as the port's type.
            s_Vpc.setOnMainBaudrateListener((seriIndex, boardType) -> {
                s_PortsTaken.add(seriIndex + ":" + boardType);
                if (1 == seriIndex) {
                    SerialPortController.getInstance().openSerialPortNew(boardType, "SERVERDEVICE", "MAINBAUDRATE");
                } else if (2 == seriIndex) {
                    SerialPortController.getInstance().openSerialPortThird(boardType, "DEVICETHIRD", "MAINBAUDRATE");
                } else {
                    SerialPortController.getInstance().openSerialPortFourth(boardType, "DEVICEFOURTH", "MAINBAUDRATE");
                }
            });
            s_Vpc.initialize("SPRING", "LATTICE", "SPRING", "LATTICE", "1", "1", "1", "1", s_App);
            started.countDown();
        });
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Unlocked so load and ship calls go out; mistakesSendNothing locks it for a while and
        // unlocks it in finally.
        s_Vpc.setUnlock(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        s_Spring.close();
        s_Lattice.close();
        s_Spring3.close();
        s_Lattice4.close();
        for (SerialCable cable : s_Cables) {
            cable.close();
        }
    }

    /** What earlier tests left behind is dropped. */
    @Before
    public void clear() {
        // pending returns a copy, so iterating it lets await remove each original by identity.
        for (Message message : s_App.pending()) {
            s_App.await(m -> m == message);
        }
    }

    private static Message await(int what, int arg1, int arg2) {
        Message message = s_App.await(m -> (what == m.what) && (arg1 == m.arg1) && (arg2 == m.arg2));
        assertNotNull(what + " " + arg1 + " " + arg2 + " pending " + s_App.pending(), message);
        return message;
    }

    private static Message await(int what, int arg1) {
        Message message = s_App.await(what, arg1);
        assertNotNull(what + " " + arg1 + " pending " + s_App.pending(), message);
        return message;
    }

    /** A ship or test result: code, slot, status, and the MsgToSend of the sale. */
    private static MsgToSend awaitShip(int what, int slotNo, int status) {
        return (MsgToSend) await(what, slotNo, status).obj;
    }

    /** A 182 (ship or test step) of this slot and status; returns its error code. */
    private static int await182(int slotNo, int status) {
        // For 182 the status is in obj as an Integer and the error code in arg2, so status is
        // boxed and compared with equals.
        Message message = s_App.await(m -> (182 == m.what) && (slotNo == m.arg1) && Integer.valueOf(status).equals(m.obj));
        assertNotNull("182 " + slotNo + " " + status + " pending " + s_App.pending(), message);
        return message.arg2;
    }

    @Test
    public void unlockedLoadReadsEverySlotOfEveryBoardAndEnds() {
        // Spring addresses 1-6 come as 144 with arg2 their status (address 3 gives 2) and obj
        // false.
        s_Vpc.reqSlotNoInfo();
        int[] springStatus = {0, 0, 2, 0, 0, 0};
        for (int slotNo = 1; slotNo <= 6; slotNo++) {
            Message slot = await(144, slotNo);
            assertEquals(springStatus[slotNo - 1], slot.arg2);
            assertEquals(false, slot.obj);
        }
        // Then lattice doors 101-106, the two spring addresses on port 3 and the two doors on port
        // 4.
        for (int slotNo : new int[]{101, 102, 103, 104, 105, 106, 201, 202, 301, 302}) {
            assertEquals(false, await(144, slotNo).obj);
        }
        // Slot 303, one past the last door of port 4, ends the load: 144 with 0xFF and obj true,
        // then a 145 and a 191 with 6.
        assertEquals(true, await(144, 303, 0xFF).obj);
        assertEquals(true, await(145, 303, 0xFF).obj);
        assertEquals(6, await(191, 303, 0xFF).obj);
        // No slot report is left over after the end.
        assertTrue(s_App.pending().toString(), s_App.pending().stream().noneMatch(m -> (144 == m.what) || (145 == m.what)));
    }

    @Test
    public void boardMapIsRead() {
        List<GroupInfo> all = s_Vpc.getGroupListAll();
        assertEquals(4, all.size());
        assertEquals(3, all.get(2).getSerGrpNo());
        // The spring list holds groups 0 and 2, so its second entry has id 2.
        assertEquals(2, s_Vpc.getGroupListSpring().get(1).getID());
        assertEquals(4, s_Vpc.getGroupListLattice().get(1).getSerGrpNo());
        assertEquals(List.of(0, 1, 2, 3), s_Vpc.getMachineGroupListAll());
        assertEquals(List.of(0, 2), s_Vpc.getMachineGroupListSpring());
        // Group 1 is the lattice board on port 2, type 6.
        assertEquals(6, s_Vpc.getMachineGroupInfo(1).getBoardType());
        assertEquals(301, s_Vpc.getStartSlotNo(3));
        assertArrayEquals(new String[]{"1", "1", "1", "1"}, s_Vpc.getBoardGroupNumberArr());
    }

    @Test
    public void oneSlotIsQueried() {
        // The empty spring address 3 answers 145 with arg2 2; door 105 answers 0 and also sends a
        // 191 with 6.
        s_Vpc.reqQuerySlotExists(3);
        assertEquals(true, await(145, 3, 2).obj);
        s_Vpc.reqQuerySlotExists(105);
        assertEquals(true, await(145, 105, 0).obj);
        assertEquals(6, await(191, 105, 0).obj);
    }

    @Test
    public void selectTellsWhetherASlotCanSell() {
        // 150 means the slot can sell and 151 that it cannot. Slot 3 is empty, and 150 lies on
        // lattice board 1 past its six doors.
        s_Vpc.reqSelectSlotNo(1);
        await(150, 1, -1);
        s_Vpc.reqSelectSlotNo(3);
        await(151, 3, -1);
        s_Vpc.reqSelectSlotNo(105);
        await(150, 105, -1);
        s_Vpc.reqSelectSlotNo(150);
        await(151, 150, -1);
    }

    @Test
    public void selfCheckResetTestModeAndVersion() {
        s_Vpc.selfCheck();
        await(195, 1, 0);
        s_Vpc.reset(0);
        await(197, 1, 0);
        // setTestMode gives no message; the selfCheck(0) after it still answers 195.
        s_Vpc.setTestMode();
        s_Vpc.selfCheck(0);
        await(195, 1, 0);
        // The board answered the test mode (no 500 for it); VendProtoControl has no result for it.
        assertTrue(s_App.pending().stream().noneMatch(m -> 500 == m.what));
        s_Vpc.reqQueryBoardVersion(-1);
        // The port 1 board's version text comes as the obj of a 3000.
        assertEquals("SPRING-2.1", await(3000, 1, 0).obj);
    }

    @Test
    public void analyseDataListenerGetsTheRawFramesInsteadOfTheParsers() {
        StringBuilder spring = new StringBuilder();
        StringBuilder lattice = new StringBuilder();
        // Spring frames (board type 5) go to one builder and lattice frames to the other; while
        // the listener is set, the parsers do not run.
        s_Vpc.setOnAnalyseDataListener((boardType, data) -> (5 == boardType ? spring : lattice).append(data));
        try {
            s_Vpc.selfCheck();
            s_Vpc.reqQueryAddress(101);
            // Unparsed, the replies leave both commands unanswered.
            await(500, 2, -1);
            await(351, 1, -1);
        } finally {
            // Cleared in finally so later tests get parsed replies again.
            s_Vpc.setOnAnalyseDataListener(null);
        }
        // Each regex pins the fixed head of a reply and leaves one byte free.
        assertTrue(spring.toString(), spring.toString().matches("0200058201..0000.*"));
        assertTrue(lattice.toString(), lattice.toString().matches("0200068401..010203.*"));
        assertTrue(s_App.pending().stream().noneMatch(m -> 195 == m.what));
    }

    @Test
    public void mainBaudrateListenerTakesPortsTwoToFour() {
        // Ports 2 and 4 are lattice (6) and port 3 spring (5); port 1 is never asked for.
        assertEquals(List.of("1:6", "2:5", "3:6"), s_PortsTaken);
    }

    @Test
    public void springSlotShipsWithEachForm() {
        // isShiping and isCannotShipNext(1) are set at once and both clear after 121 arg2 2. The
        // sale keeps its trade number and amount and has board type 5.
        s_Vpc.ship(1, "11", "T1", "1.50");
        assertTrue(s_Vpc.isShiping());
        assertTrue(s_Vpc.isCannotShipNext(1));
        awaitShip(121, 1, 1);
        MsgToSend sale = awaitShip(121, 1, 2);
        assertEquals("T1", sale.getTradeNo());
        assertEquals("1.50", sale.getAmount());
        assertEquals(5, sale.getBoardType());
        assertFalse(s_Vpc.isShiping());
        assertFalse(s_Vpc.isCannotShipNext(1));

        // Each cash form reports on 120, with arg2 1 then 2, keeping the amount or trade number
        // given.
        s_Vpc.shipWithCashPay(1, "T2", new Coil_info(1, "2.00"));
        awaitShip(120, 1, 1);
        assertEquals("2.00", awaitShip(120, 1, 2).getAmount());
        s_Vpc.shipWithCashPay(1, "T3", 30, new Coil_info(1, "2.50"));
        awaitShip(120, 1, 1);
        assertEquals("2.50", awaitShip(120, 1, 2).getAmount());
        s_Vpc.shipWithCashPay(1, "T4", "3.00");
        awaitShip(120, 1, 1);
        assertEquals("T4", awaitShip(120, 1, 2).getTradeNo());
        // None of these ships sent a 292; the jammed spring ship below does.
        assertTrue(s_App.pending().stream().noneMatch(m -> 292 == m.what));
    }

    @Test
    public void latticeSlotShipsWithEachForm() {
        // With pay method "4", the results come as 129, and each step is also reported as a 182
        // with error 0.
        s_Vpc.ship(101, "4", "L1", "1.00");
        awaitShip(129, 101, 1);
        await182(101, 1);
        assertEquals("L1", awaitShip(129, 101, 2).getTradeNo());
        assertEquals(0, await182(101, 2));
        assertFalse(s_Vpc.isCannotShipNext(101));

        s_Vpc.shipWithCashPay(102, "L2", new Coil_info(102, "2.00"));
        awaitShip(120, 102, 1);
        assertEquals(6, awaitShip(120, 102, 2).getBoardType());
        s_Vpc.shipWithCashPay(103, "L3", 30, new Coil_info(103, "2.50"));
        awaitShip(120, 103, 1);
        awaitShip(120, 103, 2);
        s_Vpc.shipWithCashPay(104, "L4", "3.00");
        awaitShip(120, 104, 1);
        awaitShip(120, 104, 2);
        // Doors 2-4 of board 1 stay open after these ships.
        assertTrue(s_Lattice.isOpen(1, 2) && s_Lattice.isOpen(1, 3) && s_Lattice.isOpen(1, 4));
        // Resets the shipping flag before the next test.
        s_Vpc.setShiping(false);
    }

    @Test
    public void jammedSlotsFailAndUnknownSlotsFailWithoutABoard() {
        // Read first so the count can be compared at the end, where it is one higher.
        int failCount = TcnShareUseData.getInstance().getShipContinFailCount();
        s_Spring.setJammed(4, true);
        try {
            s_Vpc.ship(4, "0", "J1", "1");
            awaitShip(120, 4, 1);
            // Jammed spring address 4 fails with error 4, followed by a 292 with 4, 4.
            assertEquals(4, awaitShip(120, 4, 3).getErrCode());
            await(292, 4, 4);
        } finally {
            s_Spring.setJammed(4, false);
        }

        s_Lattice.jam(1, 6);
        s_Vpc.ship(106, "0", "J2", "1");
        awaitShip(120, 106, 1);
        // A jammed lattice door fails with error 1, and the 182 carries the same error.
        assertEquals(1, awaitShip(120, 106, 3).getErrCode());
        assertEquals(1, await182(106, 3));

        // Slot 450 is in no group, so a 126 with arg2 3 comes at once, and nothing else about 450
        // arrives within 300 ms.
        s_Vpc.ship(450, "2", "J3", "1");
        assertEquals("J3", awaitShip(126, 450, 3).getTradeNo());
        AppHandler.idle(300);
        assertTrue(s_App.pending().stream().noneMatch(m -> 450 == m.arg1));
        assertEquals(failCount + 1, TcnShareUseData.getInstance().getShipContinFailCount());
    }

    @Test
    public void shipTestOfOneSlotAndOfAListAcrossBothBoards() {
        s_Vpc.reqShipTest(2, null);
        await182(2, 1);
        assertEquals(0, await182(2, 2));

        CopyOnWriteArrayList<Integer> list = new CopyOnWriteArrayList<>(List.of(103, 5, 6));
        // The list mixes lattice door 103 with spring slots 5 and 6; each slot tested is removed
        // from it, so it ends empty.
        s_Vpc.reqShipTest(0, 0, 0, 0, 0, list);
        for (int slotNo : new int[]{103, 5, 6}) {
            await182(slotNo, 1);
            assertEquals(0, await182(slotNo, 2));
        }
        assertTrue(list.isEmpty());
    }

    @Test
    public void slotTypesAreSet() {
        // Each setter answers with its own code and arg2 0; the calls for all slots answer with
        // arg1 1.
        s_Vpc.setSlotSpring(2);
        await(199, 2, 0);
        s_Vpc.setSlotBelt(2);
        await(201, 2, 0);
        s_Vpc.setSlotAllSpring();
        await(203, 1, 0);
        s_Vpc.setSlotAllBelt(0);
        await(205, 1, 0);
        s_Vpc.setSingleSlotno(2);
        await(207, 2, 0);
        s_Vpc.setDoubleSlotno(2);
        await(209, 2, 0);
        s_Vpc.setAllSlotnoSingle(-1);
        await(211, 1, 0);
    }

    @Test
    public void dropDetectLightsAreSwitchedPerChannel() {
        // Both -1 and 0 select group 0 here; obj is that GroupInfo and arg2 the channel given.
        s_Vpc.reqOpenLightDetect(-1, 1);
        assertEquals(0, ((GroupInfo) await(3001, 0, 1).obj).getID());
        s_Vpc.reqCloseLightDetect(0, 2);
        assertEquals(0, ((GroupInfo) await(3002, 0, 2).obj).getID());
    }

    @Test
    public void cabinetControlsAnswer() {
        // Each control answers on its own code with arg1 1 and arg2 0, except the door.
        s_Vpc.setLightControl(true);
        await(230, 1, 0);
        s_Vpc.setLightControl(0, false);
        await(232, 1, 0);
        s_Vpc.setBuzzerControl(true);
        await(234, 1, 0);
        s_Vpc.setBuzzerControl(0, false);
        await(236, 1, 0);
        s_Vpc.reqOpenDoor();
        // The door answers 240 with arg1 1 on open and 0 on close, and isDoorOpen follows it.
        await(240, 1, 1);
        assertTrue(s_Vpc.isDoorOpen());
        assertTrue(s_Vpc.haveDoorSwitch());
        s_Vpc.reqCloseDoor(0);
        await(240, 0, 1);
        assertFalse(s_Vpc.isDoorOpen());
        s_Vpc.setGlassHeatEnable(true);
        await(224, 1, 0);
        s_Vpc.setGlassHeatEnable(0, false);
        await(226, 1, 0);
        s_Vpc.reqCoolOpen(-1, 5, 4);
        await(218, 1, 0);
        s_Vpc.reqHeatOpen(0, 5, 50);
        await(220, 1, 0);
        s_Vpc.reqCoolAndHeatClose(5);
        await(238, 1, 0);
        s_Vpc.setTemp(0, 6);
        await(222, 1, 0);
    }

    @Test
    public void temperatureAndDoorAreReportedAfterTheLoad() {
        s_Spring.setTemperature(-3);
        s_Spring.setDoorOpen(true);
        try {
            // The -3 and the open door set on the board are reported once the load ends: 147 and
            // 228 for group 0 with the text "-3", then 240.
            s_Vpc.reqSlotNoInfo();
            await(145, 303, 0xFF);
            assertEquals("-3", await(147, 0, 1).obj);
            assertEquals("-3", await(228, 0, 1).obj);
            await(240, 1, 1);
        } finally {
            // Put back in finally so later loads read 20 and a shut door.
            s_Spring.setTemperature(20);
            s_Spring.setDoorOpen(false);
        }
    }

    @Test
    public void latticeAddressLightRowsAndColumns() {
        // Door 105 answers the address query with 351, arg1 1 and arg2 6.
        s_Vpc.reqQueryAddress(105);
        await(351, 1, 6);
        s_Vpc.reqLightSet(1, 1, 2);
        await(353, 1, 2);
        s_Vpc.reqLightSet(2, 5);
        await(353, 2, 2);

        // Marks columns 2-3 of row 2 on board 1 invalid, one 357 per column with obj 2. Door 106
        // then answers 151.
        s_Vpc.reqLatticeNumSetInVaild(1, 2, 2, 3);
        assertEquals(2, await(357, 1, 2).obj);
        assertEquals(2, await(357, 1, 3).obj);
        s_Vpc.reqSelectSlotNo(106);
        await(151, 106, -1);
        // -1 also reaches board 1; row 2's columns 1-3 come back valid, and door 105 sells again.
        s_Vpc.reqLatticeNumSetVaild(-1, 2, 1, 3);
        for (int column = 1; column <= 3; column++) {
            assertEquals(2, await(355, 1, column).obj);
        }
        s_Vpc.reqSelectSlotNo(105);
        await(150, 105, -1);
    }

    @Test
    public void mistakesSendNothing() {
        // Slots 0 and 100 lie outside every group, so these calls send nothing.
        s_Vpc.ship(0, "0", "M1", "1");
        s_Vpc.shipWithCashPay(0, "M2", new Coil_info(0, "1"));
        s_Vpc.shipWithCashPay(0, "M3", "1");
        s_Vpc.reqShipTest(0, null);
        s_Vpc.reqQuerySlotExists(100);
        // Locked, even valid load, ship and query calls send nothing.
        s_Vpc.setUnlock(false);
        try {
            s_Vpc.reqSlotNoInfo();
            s_Vpc.ship(1, "0", "M4", "1");
            s_Vpc.ship(101, "0", "M5", "1");
            s_Vpc.reqQuerySlotExists(1);
            AppHandler.idle(1000);
            List<Message> pending = s_App.pending();
            // Only temperature and door reports may arrive during that second.
            assertTrue(pending.toString(), pending.stream().allMatch(m -> (147 == m.what) || (228 == m.what) || (240 == m.what)));
        } finally {
            s_Vpc.setUnlock(true);
            // Restored in finally so a failure here leaves later tests unlocked and not shipping.
            s_Vpc.setShiping(false);
        }
    }
}
