/*
 * Builds the shared setup for the stand-board tests: a SerialCable with a StandBoard at one end,
 * settings that point the drive at the other end, and Stand5inchDrive started on an AppHandler.
 * The rig also subscribes to EventBus so tests can wait for MessageFromDrive events. Tests send UI
 * requests through request() and then wait with awaitEvent, awaitTrue or the AppHandler's await;
 * clear() drops earlier results first.
 */
package com.ys.springboard.stand5inch;

import android.os.Message;

import com.google.gson.JsonObject;
import com.ys.springboard.AppHandler;
import com.ys.springboard.DriveControl.BoardGroupControl;
import com.ys.springboard.TcnConstant;
import com.ys.springboard.control.MessageFromDrive;
import com.ys.springboard.control.MessageFromUI0203Crc;
import com.ys.springboard.stubs.SerialCable;
import com.ys.springboard.stubs.StandBoard;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The app's part for the stand-board tests: a stand board on a cable as the MDB port, the board
 * map VendProtoControl.initialize would load, the drive started with the app's handler, and the
 * EventBus events the drive posts. One per test JVM, started by the first test that asks for it
 * (not in @BeforeClass: Robolectric sets up its clock and loopers for each test). Robolectric also
 * empties the loopers after each test, which ends the drive's status polling; so a test that needs
 * the polling is the only test of its class.
 */
public class StandRig {

    /**
     * The drive type put into every UI request that the rig posts.
     */
    public static final int DRIVE_STAND = 52;

    /**
     * Created by the first get(), so every later get() returns the same rig, board and drive.
     */
    private static StandRig s_Rig = null;

    public final AppHandler m_App = new AppHandler();
    public final StandBoard m_Board;
    public final Stand5inchDrive m_Drive = Stand5inchDrive.getInstance();
    private final SerialCable m_Cable;
    /**
     * Written by onEvent and searched by awaitEvent, both while holding this list's lock.
     */
    private final List<MessageFromDrive> m_Events = new ArrayList<>();

    public static synchronized StandRig get() throws Exception {
        if (null == s_Rig) {
            s_Rig = new StandRig();
            // As an app would, wait until the board has answered its first full status query.
            if (!awaitTrue(() -> s_Rig.m_Drive.m_bQueriedAllStatus)) {
                throw new IllegalStateException("the stand board did not answer");
            }
        }
        return s_Rig;
    }

    public static synchronized void stop() {
        if (null != s_Rig) {
            // Closing the cable ends the link to the board; s_Rig itself stays set.
            s_Rig.m_Cable.close();
        }
    }

    private StandRig() throws Exception {
        m_Cable = new SerialCable();
        // The first two texts are the hardware and software versions that StandStartTest reads
        // back as HVER and SVER.
        m_Board = new StandBoard(m_Cable.getBoardEnd(), "2.1|1A", "S5.03", true, true, true, "20.00", 1, 2);
        // Only DEVICEMDB is written, so the other settings fall back to their defaults.
        AppHandler.writeSettings(Map.of("DEVICEMDB", m_Cable.getLibraryEnd()));
        BoardGroupControl.getInstance().initialize(TcnConstant.DEVICE_CONTROL_TYPE[1], "", "", "", "1", "", "", "");
        // Registered before initHandle so events from the drive's startup are already collected.
        EventBus.getDefault().register(this);
        m_Drive.initHandle(m_App);
    }

    @Subscribe
    public void onEvent(MessageFromDrive event) {
        synchronized (m_Events) {
            m_Events.add(event);
        }
    }

    /** Posts a request as the app's UI does. */
    public static void request(int msgType, int driveIndex, int data1, String str1, String str2, JsonObject json) {
        // data1 is the only int the caller sets; the other ints go out as −1.
        EventBus.getDefault().post(new MessageFromUI0203Crc(DRIVE_STAND, driveIndex, msgType, data1, -1, -1, -1, false,
                null, str1, str2, null, null, json));
    }

    /** A JSON object of one text field. */
    public static JsonObject json(String key, Object value) {
        JsonObject json = new JsonObject();
        // Every value is stored as text, so json("TARGET", 4) holds "4".
        json.addProperty(key, value.toString());
        return json;
    }

    /** Forgets the events and the app's messages received so far. */
    public void clear() {
        synchronized (m_Events) {
            m_Events.clear();
        }
        // Takes each pending message out by identity, leaving the handler's queue empty.
        for (Message message : m_App.pending()) {
            m_App.await(m -> m == message);
        }
    }

    /** Waits for the first event of this msgType matching, takes it out; null after 15 s. */
    public MessageFromDrive awaitEvent(int msgType, Predicate<MessageFromDrive> match) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            synchronized (m_Events) {
                // Events are kept in arrival order; the first match is removed so that a later
                // wait cannot return it again.
                for (MessageFromDrive event : m_Events) {
                    if ((event.getMsgType() == msgType) && match.test(event)) {
                        m_Events.remove(event);
                        return event;
                    }
                }
            }
            // Idles between scans so the drive and board threads can run.
            AppHandler.idle(10);
        }
        return null;
    }

    /** Waits up to 15 s for the condition. */
    public static boolean awaitTrue(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            AppHandler.idle(10);
        }
        return true;
    }
}
