/*
 * Tests the serial layer under the drivers. WriteThread covers frame writing, the busy flag and
 * resend, and SerialPortController covers read threads, reopening and open errors. One settings
 * file names three cables: SERVERDEVICE, opened at setup as type 6 with s_Port2 as the new-port
 * handler; EARLIERDEVICE for the reopen test; and DEVICEMDB, set to a path that does not exist.
 * The test plays the board by reading and writing the server cable's board end as plain file
 * streams.
 */
package com.ys.springboard.DriveControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.ys.springboard.AppHandler;
import com.ys.springboard.android_serialport_api.SerialPortController;
import com.ys.springboard.stubs.SerialCable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {

    private static SerialCable s_Cable;
    private static SerialCable s_EarlierCable;
    private static FileInputStream s_BoardIn;
    private static FileOutputStream s_BoardOut;
    /**
     * Gets a 74 for each chunk read from the port opened by openSerialPortNew.
     */
    private static final AppHandler s_Port2 = new AppHandler();

    @BeforeClass
    public static void openCable() throws Exception {
        s_Cable = new SerialCable();
        s_EarlierCable = new SerialCable();
        AppHandler.writeSettings(Map.of("SERVERDEVICE", s_Cable.getLibraryEnd(), "EARLIERDEVICE", s_EarlierCable.getLibraryEnd(),
                "DEVICEMDB", "/nonexistent/tty"));
        s_BoardIn = new FileInputStream(s_Cable.getBoardEnd());
        s_BoardOut = new FileOutputStream(s_Cable.getBoardEnd());
        SerialPortController.getInstance().setHandlerNew(s_Port2);
        SerialPortController.getInstance().openSerialPortNew(6, "SERVERDEVICE", "MAINBAUDRATE");
    }

    @AfterClass
    public static void closeCable() {
        s_Cable.close();
        s_EarlierCable.close();
    }

    private static byte[] readBoard(int count) throws Exception {
        byte[] bytes = new byte[count];
        int read = 0;
        // A single read may return fewer bytes than asked, so it repeats until count bytes are in.
        while (read < count) {
            read += s_BoardIn.read(bytes, read, count - read);
        }
        return bytes;
    }

    @Test
    public void frameArrivesAndReplyFreesTheWriter() throws Exception {
        WriteThread writeThread = new WriteThread();
        writeThread.startWriteThreads();
        byte[] frame = {0x02, 0x00, 0x03, 0x04, 0x01, 0x00, 0x03, 0x12, 0x34};
        // The second argument comes back as arg1 of a no-data report, as the resend test shows.
        writeThread.sendMsg(2, 4, 3000, frame, false, new MsgToSend());
        assertTrue(writeThread.isBusyOrNotFinishOneMsg());

        assertArrayEquals(frame, readBoard(frame.length));
        // Busy stays set after the frame is written, until setBusy(false) clears it.
        assertTrue(writeThread.isBusy());
        writeThread.setBusy(false);
        // Gives the writer time to see the cleared flag before the check.
        AppHandler.idle(100);
        assertFalse(writeThread.isBusyOrNotFinishOneMsg());
    }

    @Test
    public void boardBytesReachTheHandlerOfTheirPort() throws Exception {
        s_BoardOut.write(new byte[]{0x02, 0x7F, 0x03});
        Message message = s_Port2.await(74);
        assertNotNull(message);
        assertEquals(3, message.arg1);
        // arg1 is the byte count, 3, and arg2 the type the port was opened with, 6.
        assertEquals(6, message.arg2);
        assertArrayEquals(new byte[]{0x02, 0x7F, 0x03}, (byte[]) message.obj);
    }

    @Test
    public void readOfAnEarlierOpenGoesOutWithTheNewType() throws Exception {
        try (FileOutputStream earlierBoard = new FileOutputStream(s_EarlierCable.getBoardEnd())) {
            // Opens a second read thread on the earlier cable as type 5.
            SerialPortController.getInstance().openSerialPortNew(5, "EARLIERDEVICE", "MAINBAUDRATE");
            earlierBoard.write(new byte[]{0x05});
            assertEquals(5, s_Port2.await(74).arg2);
            // Let the earlier read thread block in its next read before its port is closed.
            AppHandler.idle(100);
            // Reopening SERVERDEVICE as type 6 replaces the earlier open. A byte then written to
            // the earlier cable still reaches s_Port2, but tagged 6.
            SerialPortController.getInstance().openSerialPortNew(6, "SERVERDEVICE", "MAINBAUDRATE");
            earlierBoard.write(new byte[]{0x06});
            Message message = s_Port2.await(74);
            assertEquals(6, message.arg2);
            assertArrayEquals(new byte[]{0x06}, (byte[]) message.obj);
        }
    }

    @Test
    public void unansweredFrameIsWrittenAgainThenReportedAsNoData() throws Exception {
        AppHandler sendHandler = new AppHandler();
        WriteThread writeThread = new WriteThread();
        writeThread.setSendHandler(sendHandler);
        // With two resends, each unanswered frame goes out three times before its no-data report.
        // That gives 2 × 3 + 1 × 3 = 9 bytes read below.
        writeThread.setReSendCount(2);
        writeThread.startWriteThreads();
        MsgToSend msg = new MsgToSend();
        byte[] frame = {0x11, 0x22};
        writeThread.sendMsg(2, 16, 200, frame, false, msg);
        // Queued behind the first frame; this form takes no MsgToSend, and its 7 comes back as
        // arg2 of its report.
        writeThread.sendMsg(2, 0, 7, 200L, new byte[]{0x33});

        assertArrayEquals(new byte[]{0x11, 0x22, 0x11, 0x22, 0x11, 0x22, 0x33, 0x33, 0x33}, readBoard(9));
        Message noData = sendHandler.await(WriteThread.SERIAL_PORT_RECEIVE_NO_DATA, 16);
        // The report carries the same MsgToSend object that was given to sendMsg.
        assertSame(msg, noData.obj);
        assertEquals(7, sendHandler.await(WriteThread.SERIAL_PORT_RECEIVE_NO_DATA, 0).arg2);
        // After both frames give up, busy is clear.
        assertFalse(writeThread.isBusy());
    }

    @Test
    public void failedOpensAreReported() {
        AppHandler mdb = new AppHandler();
        SerialPortController.getInstance().setHandlerMDB(mdb);
        SerialPortController.getInstance().openSerialPortMDB("DEVICEMDB", "MDBBAUDRATE");
        // A key that names a missing path gives UNKNOWN_ERROR, and a key absent from the settings
        // gives CONFIG_ERROR.
        assertNotNull(mdb.await(SerialPortController.SERIAL_PORT_UNKNOWN_ERROR));
        SerialPortController.getInstance().openSerialPortMDB("NOSUCHKEY", "MDBBAUDRATE");
        assertNotNull(mdb.await(SerialPortController.SERIAL_PORT_CONFIG_ERROR));
    }
}
