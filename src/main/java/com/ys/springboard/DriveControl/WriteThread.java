/*
 * Sends frames to the serial ports through a single daemon thread. sendMsg wraps a frame and
 * queues it, run takes frames in order, and write sends each one and then waits under m_Lock for a
 * parser's setBusy(false) or the frame's timeout. A frame counts as unfinished from queueing until
 * write returns, so isBusyOrNotFinishOneMsg also covers frames still in the queue. Nothing is
 * written until startWriteThreads runs; frames queued before then wait.
 */
package com.ys.springboard.DriveControl;

import android.os.Handler;
import android.os.Message;

import com.ys.springboard.TcnUtility;
import com.ys.springboard.android_serialport_api.SerialPortController;
import com.ys.springboard.vend.TcnLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes queued frames one at a time to the port of their serial type (1-4, 6 MDB, 7 display).
 * After a write it is busy until a parser calls setBusy(false); when the reply time runs out the
 * frame is written again, reSendCount times, and then busy is cleared and 84 (arg1 = cmdType,
 * arg2 = slot, obj = the MsgToSend) is posted to the send handler.
 */
public class WriteThread {

    private static final String TAG = "WriteThread";

    public static final int SERIAL_PORT_RECEIVE_NO_DATA = 84;

    private final LinkedBlockingQueue<Frame> m_Queue = new LinkedBlockingQueue<>();
    private final Object m_Lock = new Object();
    private volatile boolean m_bBusy = false;
    /**
     * Incremented before a frame enters the queue and decremented only after write returns, so it
     * is never zero while a frame is pending.
     */
    private final AtomicInteger m_iUnfinished = new AtomicInteger();
    private volatile int m_iReSendCount = 0;
    private volatile boolean m_bNotShowLog = false;
    private volatile Handler m_SendHandler = null;
    private Thread m_Thread = null;

    public void setSendHandler(Handler handler) {
        m_SendHandler = handler;
    }

    public void setReSendCount(int count) {
        m_iReSendCount = count;
    }

    public void setNotShowLog(boolean notShowLog) {
        m_bNotShowLog = notShowLog;
    }

    /**
     * Synchronized and returns early on a second call, so at most one writer thread exists and
     * frames stay in order; as a daemon the thread does not keep the process alive.
     */
    public synchronized void startWriteThreads() {
        if (null != m_Thread) {
            return;
        }
        m_Thread = new Thread(this::run, TAG);
        m_Thread.setDaemon(true);
        m_Thread.start();
    }

    public boolean isBusy() {
        return m_bBusy;
    }

    /**
     * True from the moment a frame is queued until it is answered or given up.
     */
    public boolean isBusyOrNotFinishOneMsg() {
        return m_bBusy || (m_iUnfinished.get() > 0);
    }

    public void setBusy(boolean busy) {
        synchronized (m_Lock) {
            m_bBusy = busy;
            m_Lock.notifyAll();
        }
    }

    public void sendMsg(int serialType, int cmdType, long overTimeSpan, byte[] frame, boolean notShowLog, MsgToSend msg) {
        queue(new Frame(serialType, cmdType, (null == msg) ? -1 : msg.getSlotNo(), overTimeSpan, frame, notShowLog, msg));
    }

    public void sendMsg(int serialType, int cmdType, int slotNo, long overTimeSpan, byte[] frame) {
        queue(new Frame(serialType, cmdType, slotNo, overTimeSpan, frame, false, null));
    }

    /**
     * Counting first means a caller that checks isBusyOrNotFinishOneMsg right after sendMsg
     * already sees true.
     */
    private void queue(Frame frame) {
        m_iUnfinished.incrementAndGet();
        m_Queue.add(frame);
    }

    private void run() {
        while (true) {
            Frame frame;
            try {
                frame = m_Queue.take();
            } catch (InterruptedException e) {
                return;
            }
            write(frame);
            m_iUnfinished.decrementAndGet();
        }
    }

    private void write(Frame frame) {
        boolean bShowLog = !m_bNotShowLog && !frame.notShowLog;
        // Runs m_iReSendCount + 1 times, one first write plus the resends; a count of 2 writes the
        // frame three times before giving up.
        for (int i = 0; i <= m_iReSendCount; i++) {
            // Holding m_Lock across both the write and the wait makes a setBusy(false) from the
            // read side block until wait releases the lock. A reply that arrives during writeData
            // is therefore still seen by the check after the wait.
            synchronized (m_Lock) {
                m_bBusy = true;
                if (bShowLog) {
                    TcnLog.getInstance().LoggerDebug(TAG, "write serialType: " + frame.serialType + " cmdType: " + frame.cmdType
                            + " count: " + i + " data: " + TcnUtility.bytesToHexString(frame.data));
                }
                SerialPortController.getInstance().writeData(frame.serialType, frame.data);
                long end = System.currentTimeMillis() + frame.overTimeSpan;
                long left;
                // Waits again for the time left after each wake-up, so spurious wake-ups and a
                // notifyAll from setBusy(true) do not shorten the timeout. An overTimeSpan of 0 or
                // less skips the wait and goes straight to the next write.
                while (m_bBusy && ((left = end - System.currentTimeMillis()) > 0)) {
                    try {
                        m_Lock.wait(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!m_bBusy) {
                    return;
                }
            }
        }
        // Busy is cleared before posting, so the handler of 84 sees the writer idle. obj is null
        // for frames queued without a MsgToSend.
        setBusy(false);
        TcnLog.getInstance().LoggerDebug(TAG, "no reply cmdType: " + frame.cmdType + " slotNo: " + frame.slotNo);
        Handler handler = m_SendHandler;
        if (null != handler) {
            Message message = handler.obtainMessage(SERIAL_PORT_RECEIVE_NO_DATA, frame.cmdType, frame.slotNo, frame.msg);
            handler.sendMessage(message);
        }
    }

    private static class Frame {
        final int serialType;
        final int cmdType;
        final int slotNo;
        final long overTimeSpan;
        final byte[] data;
        final boolean notShowLog;
        final MsgToSend msg;

        Frame(int serialType, int cmdType, int slotNo, long overTimeSpan, byte[] data, boolean notShowLog, MsgToSend msg) {
            this.serialType = serialType;
            this.cmdType = cmdType;
            this.slotNo = slotNo;
            this.overTimeSpan = overTimeSpan;
            this.data = data;
            this.notShowLog = notShowLog;
            this.msg = msg;
        }
    }
}
