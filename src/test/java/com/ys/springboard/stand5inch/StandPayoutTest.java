/*
 * Checks that the balance is paid out: by the drive's two payOutCashBalance forms, and by request
 * 150 from the UI. The outcome is read from app messages 1303 and 1302.
 */
package com.ys.springboard.stand5inch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/** VendProtoControl.payOutCashBalance (both forms) calls the Stand5inchDrive methods used here. */
@RunWith(RobolectricTestRunner.class)
public class StandPayoutTest {

    @AfterClass
    public static void stop() {
        StandRig.stop();
    }

    @Test
    public void balanceIsPaidOut() throws Exception {
        StandRig rig = StandRig.get();
        Stand5inchDrive drive = rig.m_Drive;
        rig.clear();

        drive.setPayBalance(new BigDecimal("6.50"));
        drive.payOutCashBalance();
        // A payout gives 1303 with arg1 0, then the balance 0 as 1302, then 1303 with arg1 1 and
        // three amounts split by "|".
        StandCashTest.assertAmount("0", rig.m_App.await(1303, 0).obj);
        StandCashTest.assertAmount("0", rig.m_App.await(1302).obj);
        assertEquals("6.50|6.50|0.00", rig.m_App.await(1303, 1).obj);
        assertFalse(drive.isPayOuting());

        drive.setPayBalance(new BigDecimal("3.00"));
        drive.setPayBalanceMinus(5, "1.00", "T5");
        // Trade 5 holds 1.00, so 3.00 − 1.00 = 2.00 is paid and the held amount is not.
        drive.payOutCashBalance(5, "T5");
        assertEquals("2.00|2.00|0.00", rig.m_App.await(1303, 1).obj);

        drive.setPayBalance(new BigDecimal("1.20"));
        // Request 150 carries the order in str1 and the amount in str2.
        StandRig.request(150, 0, -1, "ORDER150", "1.20", null);
        assertEquals("1.20|1.20|0.00", rig.m_App.await(1303, 1).obj);
    }
}
