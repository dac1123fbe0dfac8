/*
 * Runs Stand5inchDrive's card payment, cancel and sale-upload calls against the stand board. It
 * reads each outcome from the app messages and from the action events that the drive posts on
 * EventBus.
 */
package com.ys.springboard.stand5inch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.ys.springboard.control.MessageFromDrive;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * VendProtoControl.reqCardPay, reqCardPayCancel, reqUploadMDBCardPay and reqUploadMDBCashPay call
 * the Stand5inchDrive methods used here.
 */
@RunWith(RobolectricTestRunner.class)
public class StandCardTest {

    @AfterClass
    public static void stop() {
        StandRig.stop();
    }

    /**
     * Takes the next action event, whatever it is, and returns its first int: 0 when the board
     * carried the action out, 1 when it refused it.
     */
    static int awaitAction(StandRig rig) {
        MessageFromDrive action = rig.awaitEvent(13, e -> true);
        assertNotNull(action);
        return action.getIntData1();
    }

    @Test
    public void cardPaymentIsChargedRefusedOrCancelledAndSalesReported() throws Exception {
        StandRig rig = StandRig.get();
        Stand5inchDrive drive = rig.m_Drive;

        drive.reqCardPay(7, "2.00");
        assertEquals(0, awaitAction(rig));
        // 5.00 covers 2.00, so message 1321 comes and then 1322 with trade 7 in arg1.
        rig.m_Board.presentCard("5.00");
        assertNotNull(rig.m_App.await(1321));
        Message charged = rig.m_App.await(1322);
        assertEquals(7, charged.arg1);

        drive.reqCardPay(8, "3.00");
        assertEquals(0, awaitAction(rig));
        // 1.00 does not cover 3.00 and gives 1323.
        rig.m_Board.presentCard("1.00");
        assertNotNull(rig.m_App.await(1323));

        drive.reqCardPay(9, "1.00");
        assertEquals(0, awaitAction(rig));
        drive.reqCardPayCancel();
        assertEquals(0, awaitAction(rig));

        // Turns the cashless device off through the parameter request; event 11 with 0 confirms it
        // was set.
        StandRig.request(2512, 0, -1, null, null, StandRig.json("CASHLESS", "{\"ENABLE\":0}"));
        assertEquals(0, rig.awaitEvent(11, e -> true).getIntData1());
        drive.reqCardPay(9, "1.00");
        // With cashless off, the request gives 1325 and the board refuses the action.
        assertNotNull(rig.m_App.await(1325));
        assertEquals(1, awaitAction(rig));

        drive.reqUploadMDBCardPay(true, 7, "2.00", "T7");
        // isUploadingMDBPay stays true from the upload request until the board answers the action.
        assertTrue(drive.isUploadingMDBPay());
        assertEquals(0, awaitAction(rig));
        assertFalse(drive.isUploadingMDBPay());
        drive.reqUploadMDBCashPay(false, 3, "1.50", "T3");
        assertEquals(0, awaitAction(rig));
        assertFalse(drive.isUploadingMDBPay());
    }
}
