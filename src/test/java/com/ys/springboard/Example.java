package com.ys.springboard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ys.springboard.DriveControl.MsgToSend;
import com.ys.springboard.DriveControl.VendProtoControl;
import com.ys.springboard.control.Coil_info;
import com.ys.springboard.control.GroupInfo;
import com.ys.springboard.digitaldisplay.DigitalControl;
import com.ys.springboard.mdb.MdbControl;
import com.ys.springboard.stubs.DigitalDisplayBoard;
import com.ys.springboard.stubs.LatticeBoard;
import com.ys.springboard.stubs.MdbBoard;
import com.ys.springboard.stubs.SerialCable;
import com.ys.springboard.stubs.SpringBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app's part, as a short example: it starts the board stand-ins on socat cables, writes the
 * settings that point the ports at them, starts the library, runs a few jobs and prints every
 * message the app's handlers get. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The app's handler of one part of the library: prints what it gets, and keeps it. */
    private static class PrintingHandler extends AppHandler {
        /**
         * Printed before each message, so the vend handler's lines can be told from the mdb
         * handler's.
         */
        private final String m_Name;

        PrintingHandler(String name) {
            m_Name = name;
        }

        @Override
        public void handleMessage(Message msg) {
            System.out.println(m_Name + " what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2 + " obj=" + describe(msg.obj));
            // Calling the parent keeps AppHandler's own handling, so the awaits below still see
            // the message.
            super.handleMessage(msg);
        }
    }

    /**
     * Turns a message payload into one line: MsgToSend as slot, trade, amount and error code,
     * GroupInfo as its ID, a byte array as its element list, and anything else through
     * String.valueOf, which prints "null" for null.
     */
    private static String describe(Object obj) {
        if (obj instanceof MsgToSend) {
            MsgToSend msg = (MsgToSend) obj;
            return "{slot " + msg.getSlotNo() + ", trade " + msg.getTradeNo() + ", amount " + msg.getAmount() + ", errCode " + msg.getErrCode() + "}";
        }
        if (obj instanceof GroupInfo) {
            return "{group " + ((GroupInfo) obj).getID() + "}";
        }
        return (obj instanceof byte[]) ? Arrays.toString((byte[]) obj) : String.valueOf(obj);
    }

    private static void step(String text) {
        System.out.println();
        System.out.println("== " + text);
    }

    /** Lets the library run until done is true (at most 60 s), its clock moving as given. */
    private static void until(BooleanSupplier done, Duration clockPer10ms) {
        // Gives up silently after 60 s, unlike the tests' helpers; each pass moves the main
        // looper's clock by clockPer10ms so its delayed work comes due.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(clockPer10ms);
            AppHandler.idle(10);
        }
    }

    @Test
    public void run() throws Exception {
        SerialCable springCable = new SerialCable();
        SerialCable latticeCable = new SerialCable();
        SerialCable mdbCable = new SerialCable();
        SerialCable displayCable = new SerialCable();
        AppHandler.writeSettings(Map.of("MAINDEVICE", springCable.getLibraryEnd(), "SERVERDEVICE", latticeCable.getLibraryEnd(),
                "DEVICEMDB", mdbCable.getLibraryEnd(), "DEVICEDGTDSP", displayCable.getLibraryEnd()));
        SpringBoard spring = new SpringBoard(springCable.getBoardEnd(), 1, 4);
        LatticeBoard lattice = new LatticeBoard(latticeCable.getBoardEnd());
        lattice.addBoard(1, 1, 3);
        MdbBoard mdb = new MdbBoard(mdbCable.getBoardEnd(), Map.of("1", 5, "5", 2), Map.of("0.50", 10, "1", 10), false);
        DigitalDisplayBoard display = new DigitalDisplayBoard(displayCable.getBoardEnd());
        System.out.println("Stand-ins: spring board 1 (slots 1-4) on port 1, lattice board 1 (doors 1-3) on port 2, MDB board, price display");

        step("VendProtoControl.initialize(\"SPRING\", \"LATTICE\", \"NONE\", \"NONE\", \"1\", \"1\", \"\", \"\", vend), unlock, load the slot map");
        PrintingHandler vend = new PrintingHandler("vend");
        VendProtoControl vpc = VendProtoControl.getInstance();
        HandlerThread appMain = new HandlerThread("AppMain");
        appMain.start();
        new Handler(appMain.getLooper()).post(() -> vpc.initialize("SPRING", "LATTICE", "NONE", "NONE", "1", "1", "", "", vend));
        vpc.setUnlock(true);
        vpc.reqSlotNoInfo();
        // The group lists and start slots are read only after message 145 has arrived.
        vend.await(145);
        System.out.println("board map: spring groups " + vpc.getGroupListSpring().size() + ", lattice groups " + vpc.getGroupListLattice().size()
                + ", start slots " + vpc.getStartSlotNo(0) + " and " + vpc.getStartSlotNo(1));

        step("ship spring slot 2 for 1.50 in cash");
        // Spring slot 2 is shipped with a Coil_info carrying its price, and the wait ends on a 120
        // message whose arg2 is 2.
        vpc.shipWithCashPay(2, "T1", new Coil_info(2, "1.50"));
        vend.await(m -> m.what == 120 && m.arg2 == 2);

        step("ship lattice slot 101 for 2.00 in cash");
        // The lattice sale uses the overload that takes the price as text instead of a Coil_info.
        vpc.shipWithCashPay(101, "T2", "2.00");
        vend.await(m -> m.what == 120 && m.arg2 == 2);

        step("MdbControl.initialize(mdb, ...), a customer puts in a 1.00 coin, the balance is paid out");
        PrintingHandler mdbApp = new PrintingHandler("mdb");
        MdbControl mdbControl = MdbControl.getInstance();
        mdbControl.initialize(mdbApp, 1, BigDecimal.ZERO, BigDecimal.ZERO, -1, -1);
        // Each pass moves the main looper clock 100 ms, until the coin changer is found.
        until(mdbControl::isCoinDeviceExist, Duration.ofMillis(100));
        // The balance is printed once message 29 reaches the mdb handler, and the payout ends on
        // message 31 with arg2 0.
        mdb.insertCoin("1");
        mdbApp.await(29);
        System.out.println("balance " + mdbControl.getPayBalance());
        AppHandler.idle(2100);
        mdbControl.payOutCashBalance();
        mdbApp.await(m -> m.what == 31 && m.arg2 == 0);
        System.out.println("balance " + mdbControl.getPayBalance());

        step("DigitalControl.initialize(), show the prices of slots 2 and 3");
        DigitalControl digital = DigitalControl.getInstance();
        digital.initialize();
        AppHandler.idle(1000);
        Coil_info slot2 = new Coil_info(2, "1.50");
        Coil_info slot3 = new Coil_info(3, "12.80");
        digital.reqModifyDisplay(Arrays.asList(slot2, slot3), Arrays.asList(slot2, slot3));
        // Waits until the display has shown both slots, moving the clock 10 ms per pass.
        until(() -> display.getShows().size() == 2, Duration.ofMillis(10));
        System.out.println("price display shows: " + display);

        // Boards are closed before the cables they sit on.
        for (AutoCloseable closeable : new AutoCloseable[]{spring, lattice, mdb, display, springCable, latticeCable, mdbCable, displayCable}) {
            closeable.close();
        }
    }
}
