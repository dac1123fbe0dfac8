/*
 * Presses keys on the stand board and checks the messages Stand5inchDrive sends the app: one per
 * digit, one when the typed entry changes, and one each for Enter, Delete, Cancel, pick-up and
 * refund.
 */
package com.ys.springboard.stand5inch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandKeypadTest {

    /**
     * Key codes as the board sends them in pressKeys.
     */
    private static final int KEY_ENTER = 10;
    private static final int KEY_CANCEL = 11;
    private static final int KEY_PICK_UP = 13;
    private static final int KEY_DELETE = 14;
    private static final int KEY_REFUND = 200;

    @AfterClass
    public static void stop() {
        StandRig.stop();
    }

    @Test
    public void keysAreReportedAndCollected() throws Exception {
        StandRig rig = StandRig.get();
        // The customer types once the main menu (page 2, no keys) shows.
        assertTrue(StandRig.awaitTrue(() -> rig.m_Board.getScreen().has("KEYNUMS")));

        // Each digit comes as 1310; Enter then gives 1315 and 1312 with the entry "12" and arg1 2.
        rig.m_Board.pressKeys(1, 2, KEY_ENTER);
        assertEquals("1", rig.m_App.await(1310).obj);
        assertEquals("2", rig.m_App.await(1310).obj);
        assertNotNull(rig.m_App.await(1315));
        Message entered = rig.m_App.await(1312);
        assertEquals("12", entered.obj);
        assertEquals(2, entered.arg1);

        rig.m_Board.pressKeys(3, 4, KEY_DELETE);
        assertNotNull(rig.m_App.await(1315));
        // Delete removes the 4 and reports "3" left; Cancel then reports that same "3" as 1314.
        assertEquals("3", rig.m_App.await(1313).obj);
        rig.m_Board.pressKeys(KEY_CANCEL);
        assertEquals("3", rig.m_App.await(1314).obj);

        rig.m_Board.pressKeys(KEY_PICK_UP);
        assertNotNull(rig.m_App.await(1316));
        rig.m_Board.pressKeys(KEY_REFUND);
        assertNotNull(rig.m_App.await(1317));

        // Typed keys not followed by Enter are dropped after 3 s.
        rig.m_Board.pressKeys(5);
        // Matched by predicate, so earlier unrelated messages do not stop the wait; the 1315 with
        // "" is the entry cleared after the timeout.
        assertEquals("5", rig.m_App.await(m -> (1310 == m.what) && "5".equals(m.obj)).obj);
        assertNotNull(rig.m_App.await(m -> (1315 == m.what) && "".equals(m.obj)));
    }
}
