package com.ys.springboard.digitaldisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ys.springboard.AppHandler;
import com.ys.springboard.control.Coil_info;
import com.ys.springboard.stubs.DigitalDisplayBoard;
import com.ys.springboard.stubs.SerialCable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs in name order: the first two tests need the writer idle, as it is after initialize. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DigitalDisplayTest {

    /**
     * Shared by every test and closed once, after the last.
     */
    private static SerialCable s_Cable;
    private static DigitalDisplayBoard s_Board;

    @BeforeClass
    public static void startBoard() throws Exception {
        s_Cable = new SerialCable();
        AppHandler.writeSettings(Map.of("DEVICEDGTDSP", s_Cable.getLibraryEnd()));
        s_Board = new DigitalDisplayBoard(s_Cable.getBoardEnd());
        DigitalControl.getInstance().initialize();
        Thread.sleep(1000);
    }

    @AfterClass
    public static void stopBoard() throws Exception {
        s_Board.close();
        s_Cable.close();
    }

    /** Waits up to 3 s for done; false if it did not come. */
    private static boolean until(BooleanSupplier done) {
        // Checks once more after the deadline, so the result reflects the last state seen.
        long end = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHandler.idle(20);
        }
        return done.getAsBoolean();
    }

    /** A request made while the writer is busy is dropped, so the app asks again until it shows. */
    private static void request(Runnable request, BooleanSupplier shown) {
        // At most five tries, each waiting up to 3 s, and no call at all if the board already
        // shows the value.
        for (int i = 0; i < 5 && !shown.getAsBoolean(); i++) {
            request.run();
            until(shown);
        }
        assertTrue(s_Board.toString(), shown.getAsBoolean());
    }

    @Test
    public void badPriceOrSlotSendsNothing() {
        // Each call breaks one rule: a non-numeric price, a negative slot, three decimals, and
        // 655.36, one hundredth above the 655.35 shown later. The board must receive no frame at
        // all.
        DigitalControl.getInstance().reqCmdDisplay(4, "abc");
        DigitalControl.getInstance().reqCmdDisplay(-1, "1.5");
        DigitalControl.getInstance().reqCmdDisplay(4, "1.234");
        DigitalControl.getInstance().reqCmdDisplay(4, "655.36");
        AppHandler.idle(1000);
        assertEquals(0, s_Board.getFrames());
    }

    @Test
    public void modifiedSlotsAreShownOneByOneAsRepliesCome() {
        // Slot 250 is not in the full list and never shows; the other slots appear in the order
        // given.
        List<Coil_info> modified = List.of(new Coil_info(3, "1.5"), new Coil_info(250, "9"),
                new Coil_info(5, "2"), new Coil_info(7, "12.50"));
        List<Coil_info> all = List.of(new Coil_info(1, "4"), new Coil_info(3, "1.5"),
                new Coil_info(5, "2"), new Coil_info(7, "12.50"));
        DigitalControl.getInstance().reqModifyDisplay(modified, all);
        assertTrue(s_Board.toString(), until(() -> s_Board.getShows().size() == 3));
        // Waiting 1.5 s more after three shows confirms that no fourth show follows.
        AppHandler.idle(1500);
        assertEquals(List.of(3, 5, 7), s_Board.getShows());
        assertEquals("3: 1.5, 5: 2, 7: 12.50", s_Board.toString());
    }

    @Test
    public void onePriceNowAndAllDigitsOnOff() {
        request(() -> DigitalControl.getInstance().reqCmdDisplay(1, "5"), () -> "5".equals(s_Board.shows(1)));
        request(() -> DigitalControl.getInstance().reqCmdDisplay(2, "0.5"), () -> "0.5".equals(s_Board.shows(2)));
        request(() -> DigitalControl.getInstance().reqCmdDisplay(3, "655.35"), () -> "655.35".equals(s_Board.shows(3)));
        request(() -> DigitalProtocol.getInstance().reqOnAll(), () -> DigitalDisplayBoard.ALL_ON.equals(s_Board.shows(1)));
        // After all digits are off, slot 1 shows the empty string.
        request(() -> DigitalProtocol.getInstance().reqOffAll(), () -> "".equals(s_Board.shows(1)));
        assertEquals("all digits off", s_Board.toString());
    }
}
