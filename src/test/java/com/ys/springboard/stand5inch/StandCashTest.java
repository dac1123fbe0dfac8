/*
 * Checks how Stand5inchDrive keeps the balance: credits from coins and bills, amounts held by
 * trades, refunds of held amounts, and removal of trades.
 */
package com.ys.springboard.stand5inch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ys.springboard.DriveControl.TradeInfo;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/** VendProtoControl.getBalance returns the Stand5inchDrive.getPayBalance used here. */
@RunWith(RobolectricTestRunner.class)
public class StandCashTest {

    @AfterClass
    public static void stop() {
        StandRig.stop();
    }

    /**
     * compareTo ignores scale, so "6.5" equals "6.50"; StandPayoutTest uses this helper too.
     */
    static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
    }

    @Test
    public void coinsAndBillsAreCreditedAndTheBalanceKept() throws Exception {
        StandRig rig = StandRig.get();
        Stand5inchDrive drive = rig.m_Drive;

        rig.m_Board.insertCoin("1.50");
        // Each credit sends the new balance as 1302 and the credited amount as text, 1300 for a
        // coin and 1301 for a bill.
        assertAmount("1.50", rig.m_App.await(1302).obj);
        assertEquals("1.50", rig.m_App.await(1300).obj);
        rig.m_Board.insertBill("5");
        // 1.50 + 5 = 6.50.
        assertAmount("6.50", rig.m_App.await(1302).obj);
        assertEquals("5", rig.m_App.await(1301).obj);
        assertAmount("6.50", drive.getPayBalance());

        drive.setPayBalanceMinus(3, "2.50", "T3");
        // Trade 3 holds 2.50: 6.50 − 2.50 = 4.00.
        assertAmount("4.00", rig.m_App.await(1302).obj);
        drive.setPayBalancePlus(3, "T3");
        assertAmount("6.50", rig.m_App.await(1302).obj);
        // The trade was refunded already: a second refund finds no amount and changes nothing.
        drive.setPayBalancePlus(3, "T3");
        assertAmount("6.50", drive.getPayBalance());

        drive.setPayBalanceMinus(4, "1.00", "T4");
        // remove returns the dropped trade with its amount, and that amount does not return to the
        // balance: 6.50 − 1.00 = 5.50.
        TradeInfo removed = drive.remove(4, "T4");
        assertEquals("1.00", removed.getAmount());
        assertNull(drive.getTradeNoPayAmount(4, "T4"));
        assertAmount("5.50", drive.getPayBalance());
    }
}
