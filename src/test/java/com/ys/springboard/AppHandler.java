/*
 * Gives tests a handler on its own HandlerThread that keeps a copy of every message it receives,
 * plus helpers that move Robolectric's main looper forward in 10 ms steps alongside real sleeps. A
 * test calls writeSettings first, then passes the handler to the library. It then blocks in await,
 * which scans the kept list under its lock, removes and returns the first match, and otherwise
 * steps until 15 s of wall time pass. pending gives a snapshot copy for asserts and failure text.
 */
package com.ys.springboard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ys.springboard.control.TcnShareUseData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The app's side in tests: a handler on a thread of its own that keeps every message it gets.
 * While a test waits, Robolectric's clock moves on with real time and the main looper runs, so
 * delayed messages fire as on a device.
 */
public class AppHandler extends Handler {

    /**
     * Compared with System.currentTimeMillis, not the looper clock, so a wait lasts 15 s of wall
     * time.
     */
    private static final long WAIT_MS = 15000;

    /**
     * Guarded by its own monitor, because handleMessage adds to it from the handler thread while
     * await and pending read it from the test thread.
     */
    private final List<Message> m_Messages = new ArrayList<>();

    public AppHandler() {
        super(startLooper());
    }

    private static Looper startLooper() {
        HandlerThread thread = new HandlerThread("App");
        thread.start();
        // getLooper blocks until the new thread has prepared its looper, so the Handler
        // constructor gets a ready looper.
        return thread.getLooper();
    }

    /** Writes the settings file that the library reads at its first use, and loads it. */
    public static void writeSettings(Map<String, String> settings) throws IOException {
        File file = new File(TcnUtility.getExternalStorageDirectory() + "/TcnFolder", "TcnShareUseData.properties");
        // mkdirs creates TcnFolder when it is missing; FileWriter then overwrites the file, so
        // only the latest map's keys remain.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
            }
        }
        // Called after try-with-resources has closed the writer, so the whole file is on disk when
        // the instance is made.
        TcnShareUseData.getInstance();
    }

    @Override
    public void handleMessage(Message msg) {
        synchronized (m_Messages) {
            // A copy is kept because the looper recycles msg once handleMessage returns; the copy
            // keeps what, arg1, arg2 and obj.
            m_Messages.add(Message.obtain(msg));
        }
    }

    /** Runs the clock for a while; the messages that arrive are kept. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        // Runs main-looper tasks due in the next 10 ms of Robolectric time, then sleeps 10 ms so
        // serial and handler threads get real time. For example, idle(100) takes about ten steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits for the first message matching, takes it out and returns it; null after 15 s. */
    public Message await(Predicate<Message> match) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            synchronized (m_Messages) {
                for (Message message : m_Messages) {
                    if (match.test(message)) {
                        // Removing while iterating works only because the method returns at once;
                        // the loop must not go on after it.
                        m_Messages.remove(message);
                        return message;
                    }
                }
            }
            // Called outside the lock, so handleMessage can keep adding while the clock moves.
            step();
        }
        return null;
    }

    public Message await(int what) {
        return await(m -> m.what == what);
    }

    public Message await(int what, int arg1) {
        return await(m -> m.what == what && m.arg1 == arg1);
    }

    /** The messages received and not taken, in order. */
    public List<Message> pending() {
        synchronized (m_Messages) {
            // Only the list is copied; the Message objects are shared, so await(m -> m == message)
            // still finds each one.
            return new ArrayList<>(m_Messages);
        }
    }
}
