/*
 * Runs MdbControl over a serial cable to an MdbBoard and checks balance bookkeeping, acceptor
 * masks, pre-storage, change payout and the card reader. It checks them against the messages the
 * library posts to an AppHandler and the records the board keeps. Board stock, balance, masks and
 * the paper-change setting carry from one test to the next. So each test first sets the balance it
 * needs and puts masks and paper change back before it ends.
 */
package com.ys.springboard.mdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.ys.springboard.AppHandler;
import com.ys.springboard.stubs.MdbBoard;
import com.ys.springboard.stubs.SerialCable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * MdbControl as an app calls it, on a serial cable to the MDB board stand-in (notes
 * 1, 5 and 10, coins 0.10, 0.50 and 1, a card reader). The tests share the started board and run
 * in name order; Robolectric clears the loopers' queues after each test, so the library's
 * heartbeat runs during the first one only.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MdbControlTest {

    /**
     * One cable joins both sides: getBoardEnd feeds the board, and getLibraryEnd goes into the
     * settings as DEVICEMDB for the library to open.
     */
    private static SerialCable s_Cable;
    private static MdbBoard s_Board;
    /**
     * Receives every message the library sends to the app; tests read them with pending() and
     * await().
     */
    private static final AppHandler s_App = new AppHandler();
    /**
     * Makes sure initialize runs once for the whole class, because the library is a singleton.
     */
    private static boolean s_bStarted = false;

    @BeforeClass
    public static void startBoard() throws Exception {
        s_Cable = new SerialCable();
        // This stock decides the payouts further down: with no 10 notes held, a 6.50 payout comes
        // out as 5 + 1 in notes and 0.50 in coin.
        s_Board = new MdbBoard(s_Cable.getBoardEnd(), Map.of("1", 5, "5", 2, "10", 0), Map.of("0.10", 10, "0.50", 4, "1", 3), true);
        // PAYTIME: a card request may be stopped 2 s after it was made
        AppHandler.writeSettings(Map.of("DEVICEMDB", s_Cable.getLibraryEnd(), "PAYTIME", "2"));
    }

    @AfterClass
    public static void closeCable() {
        s_Cable.close();
    }

    /**
     * Starts the library once (it needs the main looper, so not in @BeforeClass): bill change on,
     * no pre-stored cash, all note and coin types. Its heartbeat finds one device every 10 s, so
     * the clock runs about five times faster until the card reader, the last one, is found.
     * Later tests start with the messages of the ones before taken out.
     */
    @Before
    public void startLibrary() {
        if (s_bStarted) {
            drain();
            return;
        }
        s_bStarted = true;
        // Called from the first test's @Before, after Robolectric has set up the main looper that
        // the library posts to.
        MdbControl.getInstance().initialize(s_App, 1, BigDecimal.ZERO, BigDecimal.ZERO, -1, -1);
        // The 120 s limit on simulated uptime ends the loop if the card reader never appears;
        // acceptorsAndCardReaderAreFoundAtStart then fails instead of the run hanging.
        while (!MdbControl.getInstance().isCardDeviceExist() && SystemClock.uptimeMillis() < 120000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppHandler.idle(10);
        }
    }

    /**
     * Polls on the real clock, because the board answers on its own thread, and fails with "timed
     * out" after 15 s.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHandler.idle(20);
        }
    }

    /** Takes out the messages that came before. */
    private static void drain() {
        // Waits 300 ms first so that late replies from the previous test arrive and are removed
        // along with the rest.
        AppHandler.idle(300);
        while (!s_App.pending().isEmpty()) {
            s_App.await(m -> true);
        }
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares with compareTo, so scale is ignored: "5.5" and "5.50" count as equal, while
        // equals would reject them.
        assertEquals("amount " + actual, 0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
    }

    private static Message await(int what, int arg1, int arg2) {
        // Skips other pending messages and matches on what, arg1 and arg2 together; a null result
        // fails the test with the values it was waiting for.
        Message message = s_App.await(m -> m.what == what && m.arg1 == arg1 && m.arg2 == arg2);
        assertNotNull("no message " + what + " " + arg1 + " " + arg2, message);
        return message;
    }

    @Test
    public void acceptorsAndCardReaderAreFoundAtStart() {
        MdbControl mdb = MdbControl.getInstance();
        assertTrue(mdb.isPaperDeviceExist());
        assertTrue(mdb.isCoinDeviceExist());
        assertTrue(mdb.isCardDeviceExist());
    }

    @Test
    public void balanceFollowsAcceptedCoinsBillsAndTrades() {
        MdbControl mdb = MdbControl.getInstance();
        // Balance and trades are shared with the other tests, so this one starts from zero.
        mdb.setPayBalance(BigDecimal.ZERO);
        assertTrue(s_Board.insertBill("5"));
        // Compared as exact text, so the reported bill value must read "5.0" and not "5".
        assertEquals("5.0", await(28, 0, -1).obj);
        assertTrue(s_Board.insertCoin("0.50"));
        assertEquals("0.5", await(29, 0, -1).obj);
        assertAmount("5.5", mdb.getPayBalance());

        // Trade 1 holds 2.00 back: 5.5 − 2.00 = 3.5, and the trade keeps the amount as the text it
        // was given.
        mdb.setPayBalanceMinus(1, "2.00", "T1");
        assertAmount("3.5", await(53, -1, -1).obj);
        assertEquals("2.00", mdb.getTradeNoPayAmount(1, "T1"));
        // Gives trade 1's 2.00 back: 3.5 + 2.00 = 5.5.
        mdb.setPayBalancePlus(1, "T1");
        assertAmount("5.5", await(53, -1, -1).obj);

        // a removed trade gives nothing back
        mdb.setPayBalanceMinus(2, "1.00", "T2");
        // 5.5 − 1.00 = 4.5 is held under trade 2.
        assertAmount("4.5", await(53, -1, -1).obj);
        mdb.remove(2, "T2");
        mdb.setPayBalancePlus(2, "T2");
        // Gives a late balance message time to arrive before checking that none came.
        AppHandler.idle(200);
        assertTrue(s_App.pending().stream().noneMatch(m -> m.what == 53));
        assertAmount("4.5", mdb.getPayBalance());
    }

    @Test
    public void coinAndBillTypesAreEnabledDisabledAndQueried() {
        MdbControl mdb = MdbControl.getInstance();
        // The library sends the mask to the board on its own time, so each change is polled for
        // before a coin is tried.
        mdb.closeCoinAll();
        waitFor(() -> 0 == s_Board.getCoinMask());
        assertFalse(s_Board.insertCoin("0.50"));
        mdb.openCoinAll();
        waitFor(() -> 0xFFFF == s_Board.getCoinMask());
        // This accepted coin adds a message that the drain below removes.
        assertTrue(s_Board.insertCoin("0.50"));
        // masks: bit n is the n-th type from the smallest
        mdb.openCoinMoney(0x0002);
        // 0x0002 sets bit 1, the second type (0.50), so the 0.10 coin on bit 0 is rejected.
        waitFor(() -> 0x0002 == s_Board.getCoinMask());
        assertFalse(s_Board.insertCoin("0.10"));
        mdb.openPaperMoney(0x0001);
        // 0x0001 leaves only the 1 note, so the 5 note is refused.
        waitFor(() -> 0x0001 == s_Board.getNoteMask());
        assertFalse(s_Board.insertBill("5"));

        // Clears out the messages from the coins above so the query answers below are the next
        // ones.
        drain();
        mdb.queryCoin();
        Message coins = await(26, 0, 2);
        // The answer is a JSON array of MdbInfoBean in type order, with values in hundredths:
        // 0.10, 0.50 and 1 read as 10, 50 and 100.
        List<Integer> values = Arrays.stream(new Gson().fromJson((String) coins.obj, MdbInfoBean[].class)).map(MdbInfoBean::getSingleValue).toList();
        assertEquals(List.of(10, 50, 100), values);
        mdb.queryPaperMoney();
        MdbInfoBean[] before = new Gson().fromJson((String) await(25, 0, 2).obj, MdbInfoBean[].class);
        // The 1 note is still allowed by mask 0x0001; the next answer shows its count one higher
        // than before.
        assertTrue(s_Board.insertBill("1"));
        MdbInfoBean[] after = new Gson().fromJson((String) await(25, 0, 2).obj, MdbInfoBean[].class);
        assertEquals(100, after[0].getSingleValue());
        assertEquals(before[0].getCount() + 1, after[0].getCount());

        // Opens every type again so the later tests can insert any note or coin.
        mdb.openCoinMoney(0xFFFF);
        mdb.openPaperMoney(0xFFFF);
        waitFor(() -> 0xFFFF == s_Board.getNoteMask() && 0xFFFF == s_Board.getCoinMask());
    }

    @Test
    public void depositsDuringPreStorageStayOutOfTheBalance() {
        MdbControl mdb = MdbControl.getInstance();
        mdb.setPayBalance(BigDecimal.ZERO);
        // Empties earlier pre-storage so the totals below start from zero.
        mdb.clearCoinPreStorage();
        mdb.setCoinPreStorageStart();
        assertTrue(s_Board.insertCoin("1"));
        assertEquals("1.0", await(29, 0, -1).obj);
        assertTrue(s_Board.insertBill("5"));
        assertEquals("5.0", await(28, 0, -1).obj);
        assertAmount("1", mdb.getMoneyCoinPreStorage());
        assertAmount("5", mdb.getMoneyPaperPreStorage());
        assertAmount("6", mdb.getMoneyPreStorage());
        // Money taken in while pre-storage runs is counted there and never reaches the balance.
        assertAmount("0", mdb.getPayBalance());

        // After the end call, deposits go to the balance again, but the 6 already stored stays
        // until it is cleared.
        mdb.setCoinPreStorageEnd();
        assertTrue(s_Board.insertCoin("0.50"));
        await(29, 0, -1);
        assertAmount("0.5", mdb.getPayBalance());
        assertAmount("6", mdb.getMoneyPreStorage());
        mdb.clearCoinPreStorage();
        assertAmount("0", mdb.getMoneyPreStorage());
    }

    @Test
    public void givesChangeAndRefundsTheBalance() {
        MdbControl mdb = MdbControl.getInstance();
        mdb.setPayBalance(BigDecimal.ZERO);
        assertTrue(s_Board.insertBill("10"));
        await(28, 0, -1);
        // no payout within 2 s of a credit
        AppHandler.idle(2100);

        // paid in notes (5 + 1) and the rest in coins
        mdb.payOutCash("6.50");
        // Each payout gives two messages of the same what: first with arg2 −1, then with arg2 0
        // carrying text that getChangeAmount reads.
        await(30, 0, -1);
        assertAmount("6", mdb.getChangeAmount((String) await(30, 0, 0).obj));
        await(31, 0, -1);
        assertAmount("0.5", mdb.getChangeAmount((String) await(31, 0, 0).obj));
        // 10 − 6.50 = 3.5 is left.
        assertAmount("3.5", mdb.getPayBalance());

        mdb.payOutPaperMoney("1");
        await(30, 0, -1);
        assertAmount("1", mdb.getChangeAmount((String) await(30, 0, 0).obj));
        mdb.payOutCoin("0.50");
        await(31, 0, -1);
        assertAmount("0.5", mdb.getChangeAmount((String) await(31, 0, 0).obj));
        // 3.5 − 1 − 0.50 = 2.
        assertAmount("2", mdb.getPayBalance());

        // coins only; the trade record goes with the refund
        mdb.setPaperChange(0);
        // Trade 9 holds 1.00 of the 2, which leaves a balance of 1 to refund.
        mdb.setPayBalanceMinus(9, "1.00", "T9");
        AppHandler.idle(2100);
        drain();
        // Pays out the remaining 1 and drops trade 9, so its 1.00 never comes back and
        // getTradeNoPayAmount then gives null.
        mdb.payOutCashBalance(9, "T9");
        await(31, 0, -1);
        assertAmount("1", mdb.getChangeAmount((String) await(31, 0, 0).obj));
        assertAmount("0", mdb.getPayBalance());
        assertEquals(null, mdb.getTradeNoPayAmount(9, "T9"));
        // With paper change at 0, no note payout message appears.
        assertTrue(s_App.pending().stream().noneMatch(m -> m.what == 30));

        assertTrue(s_Board.insertCoin("1"));
        await(29, 0, -1);
        AppHandler.idle(2100);
        // The no-argument form pays the whole balance, here the single 1 coin.
        mdb.payOutCashBalance();
        await(31, 0, -1);
        assertAmount("1", mdb.getChangeAmount((String) await(31, 0, 0).obj));
        assertAmount("0", mdb.getPayBalance());
        // Puts note change back for the tests that follow.
        mdb.setPaperChange(1);
    }

    @Test
    public void handlesCardPaymentRequestsAndStops() {
        MdbControl mdb = MdbControl.getInstance();
        mdb.reqCardPay(3, "2.50");
        // The request is confirmed with what 46, the trade number in arg1 and the amount as text.
        assertEquals("2.50", await(46, 3, -1).obj);
        assertTrue(mdb.isCardPayReqed());
        assertTrue(s_Board.presentCard("5.00"));
        // The card's 5.00 covers 2.50, so the result has arg1 0 and the trade number in arg2.
        assertEquals("2.50", await(48, 0, 3).obj);

        mdb.reqCardPay(4, "3.00");
        await(46, 4, -1);
        // A card with 1.00 cannot cover 3.00: the board refuses it and the result has arg1 −1.
        assertFalse(s_Board.presentCard("1.00"));
        assertEquals("3.00", await(48, -1, 4).obj);

        // a stop is put off until the card window (PAYTIME) is over
        mdb.reqCardPay(5, "1.00");
        await(46, 5, -1);
        mdb.reqStopCardPay();
        // The stop gives a 94 and then a 47 message, and after that a presented card is no longer
        // taken.
        assertNotNull(s_App.await(94));
        assertNotNull(s_App.await(47));
        assertFalse(s_Board.presentCard("5.00"));

        mdb.reqCardCanPay(6, "1.00");
        // reqCardCanPay is answered with what 96 and the trade number in arg1.
        assertEquals("1.00", await(96, 6, -1).obj);
    }

    @Test
    public void informsTheCardReaderOfTheSaleOutcome() {
        MdbControl mdb = MdbControl.getInstance();
        // Card numbers 3, 4 and 5 reuse the trades of the card test that runs before this one in
        // name order.
        mdb.payCardSuccess(3, "C3");
        waitFor(() -> s_Board.getVendResults().size() == 1);
        mdb.payCardFail(4, "C4");
        waitFor(() -> s_Board.getVendResults().size() == 2);
        mdb.upLoadMoneyToCard(5, "1.50", "C5");
        waitFor(() -> s_Board.getCashSales().size() == 1);
        // acknowledged, so nothing is sent again
        AppHandler.idle(3000);
        List<String> results = s_Board.getVendResults();
        assertEquals(2, results.size());
        assertEquals("3 success", results.get(0));
        // Only the ending is checked for the failed sale.
        assertTrue(results.get(1).endsWith(" fail"));
        assertEquals(List.of("5 1.50"), s_Board.getCashSales());
        assertTrue(s_App.pending().isEmpty());
    }

    @Test
    public void mistakeAmountThatIsNoNumberIsNotPaidOut() {
        MdbControl mdb = MdbControl.getInstance();
        // The comma makes the text invalid as an amount.
        assertFalse(mdb.isValidAmount("1,50"));
        mdb.setPayBalance(new BigDecimal("5"));
        mdb.payOutCash("1,50");
        AppHandler.idle(500);
        // The invalid amount leads to no payout and no message, and the balance stays at 5.
        assertTrue(s_App.pending().isEmpty());
        assertAmount("5", mdb.getPayBalance());
    }
}
