/*
 * Checks that starting the drive finds the board's coin, bill and card devices and sets the MDB
 * board type. It then checks the version and status queries, whose replies come as event 18: a
 * first int of 2 for the decoded JSON and 1 for the raw frame.
 */
package com.ys.springboard.stand5inch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ys.springboard.control.MessageFromDrive;
import com.ys.springboard.control.TcnShareUseData;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandStartTest {

    @AfterClass
    public static void stop() {
        StandRig.stop();
    }

    @Test
    public void startFindsTheBoardAndItsDevices() throws Exception {
        // The rig writes a settings file without the MDB board type, so it starts at 0.
        StandRig rig = StandRig.get();
        Stand5inchDrive drive = rig.m_Drive;
        // The devices are found by the drive's status polling, so this waits for them.
        assertTrue(StandRig.awaitTrue(() -> drive.isCoinDeviceExist() && drive.isPaperDeviceExist() && drive.isCardDeviceExist()));
        assertTrue(drive.isCashDeviceExist());
        assertTrue(drive.isOnlyUseCashDevice());
        // Starts at 0 and is set by the drive once the board answers.
        assertTrue(StandRig.awaitTrue(() -> 256 == TcnShareUseData.getInstance().getMdbBoardType()));

        rig.clear();
        StandRig.request(101, 0, -1, null, null, null);
        // Request 101 is answered with a JSON status that includes the board's software version.
        assertNotNull(rig.awaitEvent(18, e -> (2 == e.getIntData1()) && e.getStringData1().contains("\"SVER\":\"S5.03\"")));
        StandRig.request(2505, 0, 9, null, null, null);
        // Request 2505 with data1 9 gives the cashless status.
        assertNotNull(rig.awaitEvent(18, e -> (2 == e.getIntData1()) && e.getStringData1().contains("\"CASHLESS\":[{\"STA\":0}]")));
    }

    @Test
    public void rawTrafficIsPassedOn() throws Exception {
        StandRig rig = StandRig.get();
        rig.clear();

        StandRig.request(2505, 0, 10, null, null, null);
        MessageFromDrive raw = rig.awaitEvent(18, e -> 1 == e.getIntData1());
        // The raw frame is uppercase hex that starts with 02 and ends with 03 plus four hex
        // digits.
        assertTrue(raw.getStringData1(), raw.getStringData1().matches("02[0-9A-F]{4}80[0-9A-F]{4}00[0-9A-F]*03[0-9A-F]{4}"));
        // The decoded reply holds exactly the two versions the rig's board was built with.
        assertEquals("{\"HVER\":\"2.1|1A\",\"SVER\":\"S5.03\"}", rig.awaitEvent(18, e -> 2 == e.getIntData1()).getStringData1());
    }
}
