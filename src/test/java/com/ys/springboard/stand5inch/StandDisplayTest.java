/*
 * Sends display commands through Stand5inchDrive and through UI requests, then reads the stand
 * board's screen fields to check what is shown. Each command answered by the board also gives one
 * event 14, which assertShown takes.
 */
package com.ys.springboard.stand5inch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ys.springboard.AppHandler;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * VendProtoControl.showMainMenu, inputKey, showWaitPayMenu and sendShowPickUpGoodsCmd call the
 * Stand5inchDrive methods used here.
 */
@RunWith(RobolectricTestRunner.class)
public class StandDisplayTest {

    @AfterClass
    public static void stop() {
        StandRig.stop();
    }

    /**
     * Waits until the screen has the key with that exact text, then takes one event 14 and expects
     * 0, so each call uses up one command's answer in order.
     */
    private static void assertShown(StandRig rig, String key, String value) {
        assertTrue(key + " " + value, StandRig.awaitTrue(() -> rig.m_Board.getScreen().has(key)
                && value.equals(rig.m_Board.getScreen().get(key).getAsString())));
        assertEquals(0, rig.awaitEvent(14, e -> true).getIntData1());
    }

    @Test
    public void pagesAndContentAreShown() throws Exception {
        StandRig rig = StandRig.get();
        Stand5inchDrive drive = rig.m_Drive;
        rig.clear();

        // Two commands in a row: the waiting-payment page (5) and its QR code must not overwrite
        // the pick-up code.
        drive.sendShowPickUpGoodsCmd("8899");
        drive.showWaitPayMenu(5, "2.50", "qr://pay/5");
        assertShown(rig, "PICKC", "8899");
        assertShown(rig, "QRCODE", "qr://pay/5");
        assertEquals(5, rig.m_Board.getScreen().get("PAGE").getAsInt());
        drive.sendShowPageKeysCmd("12");
        assertShown(rig, "KEYNUMS", "12");
        AppHandler.idle(1000); // the main menu goes out at most once a second
        drive.showMainMenu();
        // The main menu clears the typed keys to an empty field.
        assertShown(rig, "KEYNUMS", "");
        // Request 162 shows str1 as the pick-up code.
        StandRig.request(162, 0, 4, "5566", null, null);
        assertShown(rig, "PICKC", "5566");

        // In whole seconds; the 1 s idle below makes the time sent later at least start + 1.
        long start = System.currentTimeMillis() / 1000;
        drive.sendShowTitleContentCmd(3, "M01", "5", "1.00", "Welcome");
        drive.sendShowTipsContentCmd("Sold out", "Slot 12", null, null, null, null);
        StandRig.request(160, 0, -1, null, null, StandRig.json("NOTICE", "Back soon"));
        AppHandler.idle(1000);
        drive.sendShowTimeCmd();
        assertShown(rig, "ADVTXT", "Welcome");
        assertShown(rig, "TIPL1", "Slot 12");
        assertShown(rig, "NOTICE", "Back soon");
        assertTrue(StandRig.awaitTrue(() -> rig.m_Board.getScreen().get("TIME").getAsLong() > start));
    }
}
