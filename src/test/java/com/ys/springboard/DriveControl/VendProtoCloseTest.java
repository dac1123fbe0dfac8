/*
 * Starts VendProtoControl inside the test with a 1 s close delay, so its recurring close check
 * runs during this test. It checks that a door opened by a ship is closed after the delay. It also
 * checks that a door stuck on the first close is shut by a later check. Both cables close through
 * try-with-resources, and initialize runs on its own looper thread as on an app's main thread.
 */
package com.ys.springboard.DriveControl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.ys.springboard.AppHandler;
import com.ys.springboard.stubs.LatticeBoard;
import com.ys.springboard.stubs.SerialCable;
import com.ys.springboard.stubs.SpringBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Closing opened lattice doors through VendProtoControl, with a spring board on port 1 and a
 * lattice board (number 1, 2 rows of 3 doors) on port 2. The lattice driver's close check (115)
 * runs from the driver's start and Robolectric drops queued messages after each test, so the
 * library is started in the test.
 */
@RunWith(RobolectricTestRunner.class)
public class VendProtoCloseTest {

    private static Message await(AppHandler app, int what, int arg1, int arg2) {
        Message message = app.await(m -> (what == m.what) && (arg1 == m.arg1) && (arg2 == m.arg2));
        // The message names the expected triple and what is pending, so a wrong message shows in
        // the report.
        assertNotNull(what + " " + arg1 + " " + arg2 + " pending " + app.pending(), message);
        return message;
    }

    @Test
    public void openedDoorsCloseAfterTheDelayAndAFailedCloseIsTriedAgain() throws Exception {
        AppHandler app = new AppHandler();
        VendProtoControl vpc = VendProtoControl.getInstance();
        try (SerialCable springCable = new SerialCable(); SerialCable latticeCable = new SerialCable()) {
            AppHandler.writeSettings(Map.of("MAINDEVICE", springCable.getLibraryEnd(), "SERVERDEVICE", latticeCable.getLibraryEnd()));
            SpringBoard spring = new SpringBoard(springCable.getBoardEnd(), 1, 6);
            LatticeBoard lattice = new LatticeBoard(latticeCable.getBoardEnd());
            lattice.addBoard(1, 2, 3);
            HandlerThread main = new HandlerThread("AppMain");
            main.start();
            CountDownLatch started = new CountDownLatch(1);
            // initialize runs on the AppMain looper, and the latch waits up to 10 s for it to
            // return.
            new Handler(main.getLooper()).post(() -> {
                vpc.initialize("SPRING", "LATTICE", "NONE", "NONE", "1", "1", "", "", app);
                started.countDown();
            });
            assertTrue(started.await(10, TimeUnit.SECONDS));
            vpc.setUnlock(true);
            // The close delay of 1 gives the at-least-1000 ms gap checked below.
            vpc.setCloseDelaySeconds(1);

            vpc.ship(102, "0", "C1", "1");
            // Slot 102 is door 2 of lattice board 1; its cash ship ends with 120 arg2 2.
            await(app, 120, 102, 2);
            long opened = SystemClock.uptimeMillis();
            // Each close reports 359 twice: arg1 -1, then 1 once the door is shut.
            await(app, 359, -1, 102);
            await(app, 359, 1, 102);
            assertTrue(SystemClock.uptimeMillis() - opened >= 1000);
            assertFalse(lattice.isOpen(1, 2));

            // A door that sticks when it is closed is closed by the next check.
            vpc.ship(101, "0", "C2", "1");
            await(app, 120, 101, 2);
            // Jamming after the open makes the close report 0 and leaves door 1 open.
            lattice.jam(1, 1);
            await(app, 359, 0, 101);
            assertTrue(lattice.isOpen(1, 1));
            lattice.unjam(1, 1);
            // A 146 with -1, -1 is sent. Once the jam is cleared, a later check closes the door
            // and reports 1.
            await(app, 146, -1, -1);
            await(app, 359, 1, 101);
            assertFalse(lattice.isOpen(1, 1));
            spring.close();
            lattice.close();
        }
    }
}
