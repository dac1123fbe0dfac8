/*
 * Checks that the stand board carries out one action request and refuses another, reading the
 * result from the drive's action event.
 */
package com.ys.springboard.stand5inch;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandActionTest {

    @AfterClass
    public static void stop() {
        StandRig.stop();
    }

    @Test
    public void actionsAreCarriedOutOrRefused() throws Exception {
        StandRig rig = StandRig.get();
        rig.clear();

        // Request 100 with data1 2 is answered 0 (carried out); with data1 9 it is answered 1
        // (refused).
        StandRig.request(100, 0, 2, null, null, null);
        assertEquals(0, StandCardTest.awaitAction(rig));
        StandRig.request(100, 0, 9, null, null, null);
        assertEquals(1, StandCardTest.awaitAction(rig));
    }
}
