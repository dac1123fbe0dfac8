package com.ys.springboard.DriveControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.ys.springboard.AppHandler;
import com.ys.springboard.control.Coil_info;
import com.ys.springboard.stubs.SerialCable;
import com.ys.springboard.stubs.SpringBoard;
import com.ys.springboard.stubs.StandBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A cash sale on a machine whose MDB port has a stand board (MDB board type 256), through
 * VendProtoControl: initialize starts the stand drive, the balance, the wait-pay page, the sale
 * deducting its price before the spring board ships, and the change paid out. The stand drive's
 * status polling ends with the test that started it, so this is the class's only test.
 */
@RunWith(RobolectricTestRunner.class)
public class VendProtoStandTest {

    /**
     * On a timeout the failure text lists the messages still pending, so it shows what did arrive
     * instead of the expected what and arg1.
     */
    private static Message await(AppHandler app, int what, int arg1) {
        Message message = app.await(what, arg1);
        assertNotNull(what + " " + arg1 + " pending " + app.pending(), message);
        return message;
    }

    /**
     * Polls for up to 15 s, letting the library work between checks, and fails with the given text
     * once the deadline passes.
     */
    private static void awaitTrue(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            AppHandler.idle(10);
        }
    }

    /**
     * Compares with BigDecimal.compareTo, so scale is ignored: "0" matches a balance of 0.00, and
     * "2.00" matches 2.0.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " " + actual, 0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
    }

    @Test
    public void cashSaleIsDeductedShippedAndTheChangePaidOut() throws Exception {
        AppHandler app = new AppHandler();
        VendProtoControl vpc = VendProtoControl.getInstance();
        try (SerialCable springCable = new SerialCable(); SerialCable standCable = new SerialCable()) {
            AppHandler.writeSettings(Map.of("MAINDEVICE", springCable.getLibraryEnd(), "DEVICEMDB", standCable.getLibraryEnd(),
                    "MDBBOARDTYPE", "256"));
            SpringBoard spring = new SpringBoard(springCable.getBoardEnd(), 1, 6);
            StandBoard stand = new StandBoard(standCable.getBoardEnd(), "2.1|1A", "S5.03", true, true, true, "20.00");
            HandlerThread main = new HandlerThread("AppMain");
            main.start();
            // The latch lets the test go on only after initialize has returned on the AppMain
            // thread, and it waits at most 10 s.
            CountDownLatch started = new CountDownLatch(1);
            new Handler(main.getLooper()).post(() -> {
                vpc.initialize("SPRING", "NONE", "NONE", "NONE", "1", "", "", "", app);
                started.countDown();
            });
            assertTrue(started.await(10, TimeUnit.SECONDS));
            vpc.setUnlock(true);
            // The coin is sent only after the controller reports the coin changer.
            awaitTrue("coin changer found", vpc::isCoinDeviceExist);

            stand.insertCoin("2.00");
            assertAmount("2.00", app.await(1302).obj);
            assertAmount("2.00", vpc.getBalance());
            vpc.showWaitPayMenu(1, "1.50", "qr://pay/1");
            awaitTrue("wait-pay page", () -> stand.getScreen().has("QRCODE") && "qr://pay/1".equals(stand.getScreen().get("QRCODE").getAsString()));

            vpc.shipWithCashPay(1, "S1", new Coil_info(1, "1.50"));
            // The 2.00 inserted less the 1.50 price leaves 0.50, and this balance message comes
            // before the shipping messages awaited next.
            assertAmount("0.50", app.await(1302).obj);
            await(app, 120, 1);
            // Two 120 messages with arg1 1 arrive, and only the second is checked, for arg2 2.
            assertEquals(2, await(app, 120, 1).arg2);

            vpc.payOutCashBalance(1, "S1");
            await(app, 1303, 0);
            // The payout first comes with arg1 0, then with arg1 1 carrying this text, after which
            // the balance is zero.
            assertEquals("0.50|0.50|0.00", await(app, 1303, 1).obj);
            assertAmount("0", vpc.getBalance());
            spring.close();
            stand.close();
        }
    }
}
