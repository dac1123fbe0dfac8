/*
 * Runs the spring DriveControl against a spring board on one cable. A port handler thread passes
 * each read (what 70) to protocolAnalyse, and the driver reports to s_App. The local await also
 * acts on the 35 and retriable 15 messages that arrive while a test waits, so queued commands go
 * on. The driver, board and group map are shared, so a test that changes turn time, timeout or
 * jams puts them back before it ends.
 */
package com.ys.springboard.DriveControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.ys.springboard.AppHandler;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.android_serialport_api.SerialPortController;
import com.ys.springboard.stubs.SerialCable;
import com.ys.springboard.stubs.SpringBoard;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.function.Predicate;

/**
 * The spring driver on a cable to a spring board (number 1, addresses 1-4, no motor at 2, 3
 * empty), joined as VendProtoControl joins it: the port's bytes go to protocolAnalyse, the results
 * to the app's handler.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveControlTest {

    private static final AppHandler s_App = new AppHandler();
    private static SerialCable s_Cable;
    private static SpringBoard s_Board;
    private static DriveControl s_Drive;

    @BeforeClass
    public static void start() throws Exception {
        s_Cable = new SerialCable();
        AppHandler.writeSettings(Map.of("MAINDEVICE", s_Cable.getLibraryEnd()));
        s_Board = new SpringBoard(s_Cable.getBoardEnd(), 1, 4);
        s_Board.removeMotor(2);
        s_Board.setEmpty(3, true);
        // One spring group, port 1 board 1, exists before init; the first test widens it to boards
        // 1 and 2.
        BoardGroupControl.getInstance().initialize("SPRING", "NONE", "NONE", "NONE", "1", "", "", "");
        s_Drive = DriveControl.getInstance();
        s_Drive.init(s_App);
        HandlerThread portThread = new HandlerThread("Port");
        portThread.start();
        // setHandler rather than setHandlerNew, because openSerialPort's reads arrive as 70.
        SerialPortController.getInstance().setHandler(new Handler(portThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (70 == msg.what) {
                    s_Drive.protocolAnalyse(TcnUtility.bytesToHexString((byte[]) msg.obj, msg.arg1));
                }
            }
        });
        SerialPortController.getInstance().openSerialPort(5, "MAINDEVICE", "MAINBAUDRATE");
    }

    @AfterClass
    public static void stop() throws Exception {
        s_Board.close();
        s_Cable.close();
    }

    /**
     * The first message matching; meanwhile does what VendProtoControl does with 15 (a retry goes
     * back to handleBusyMessage) and 35 (selfCheckToShip).
     */
    private static Message await(Predicate<Message> match) {
        while (true) {
            // The filter also takes 35s and 15s with arg2 >= 0, so they are removed and acted on
            // here instead of piling up. Each pass gets its own 15 s.
            Message message = s_App.await(m -> match.test(m) || (35 == m.what) || ((15 == m.what) && (m.arg2 >= 0)));
            // Null means 15 s went by with neither a match nor a message to act on.
            assertNotNull(message);
            if (match.test(message)) {
                return message;
            } else if (35 == message.what) {
                s_Drive.selfCheckToShip((MsgToSend) message.obj);
            } else {
                s_Drive.handleBusyMessage((MsgToSend) message.obj);
            }
        }
    }

    private static Message await(int what, int arg1) {
        return await(m -> (what == m.what) && (arg1 == m.arg1));
    }

    @Test
    public void slotQueryWalksTheBoardAndTheLastBoardEndsTheLoad() {
        BoardGroupControl.getInstance().initialize("SPRING", "NONE", "NONE", "NONE", "1,2", "", "", "");
        // Board 1's addresses report as 0 with arg2 as status: 0 normally, 1 for address 2 with no
        // motor, 2 for the empty address 3.
        s_Drive.sendCmdGetData(false, 1, 1, 1, (byte) 1);
        assertEquals(0, await(0, 1).arg2);
        assertEquals(1, await(0, 2).arg2);
        assertEquals(2, await(0, 3).arg2);
        assertEquals(0, await(0, 4).arg2);
        assertFalse(s_Drive.isQueryingAllSlotNo());
        assertEquals(1, s_Drive.getCurrentSerptGrp());
        assertEquals(1, s_Drive.getCurrentGroupNumber());
        // Board 2 is still in the group list, so no end message (what 1) is sent after board 1.
        assertTrue(s_App.pending().stream().noneMatch(m -> 1 == m.what));

        // board 2, next as VendProtoControl's case 0 finds it, is not on the cable
        s_Drive.sendCmdGetData(true, 1, 101, 1, (byte) 2);
        assertEquals(0, await(m -> 84 == m.what).arg1);
        assertNotEquals(1, s_Drive.getStatusDo());
        assertFalse(s_Drive.isQueryingAllSlotNo());

        // With only board 1 listed, address 4 ends the load: a 1, status 1, then 45 and 40.
        BoardGroupControl.getInstance().initialize("SPRING", "NONE", "NONE", "NONE", "1", "", "", "");
        s_Drive.sendCmdGetData(false, 1, 1, 1, (byte) 1);
        await(0, 4);
        assertNotNull(await(m -> 1 == m.what));
        assertEquals(1, s_Drive.getStatusDo());
        assertNotNull(await(m -> 45 == m.what));
        assertNotNull(await(m -> 40 == m.what));
    }

    @Test
    public void shipReportsShippingThenSuccessWithItsSale() {
        // A ship reports 4 with arg2 1 at its start and arg2 2 on success. Its MsgToSend keeps the
        // pay method, trade number and amount given.
        s_Drive.ship(false, 1, 1, 1, (byte) 1, "11", "T1", "1.50");
        assertEquals(1, await(4, 1).arg2);
        Message done = await(4, 1);
        assertEquals(2, done.arg2);
        MsgToSend sale = (MsgToSend) done.obj;
        assertEquals(0, sale.getErrCode());
        assertEquals("11", sale.getPayMethod());
        assertEquals("T1", sale.getTradeNo());
        assertEquals("1.50", sale.getAmount());
        assertFalse(s_Drive.isShiping());
    }

    @Test
    public void failedShipCarriesTheBoardsErrorCode() {
        // A jammed address fails with arg2 3 and the board's error code 4.
        s_Board.setJammed(4, true);
        s_Drive.ship(false, 1, 4, 4, (byte) 1, "0", "T2", "2");
        assertEquals(1, await(4, 4).arg2);
        Message jammed = await(4, 4);
        assertEquals(3, jammed.arg2);
        assertEquals(4, ((MsgToSend) jammed.obj).getErrCode());
        s_Board.setJammed(4, false);

        // only the drop sensor sees that slot 3 is empty
        s_Drive.ship(true, 1, 3, 3, (byte) 1, "0", "T3", "2");
        assertEquals(1, await(4, 3).arg2);
        Message empty = await(4, 3);
        assertEquals(3, empty.arg2);
        assertEquals(2, ((MsgToSend) empty.obj).getErrCode());
    }

    @Test
    public void shipWithoutReplyIsReportedAsFailed() {
        // A 2.5 s turn against setShipOverTime(1) leaves the ship unanswered. An 84 with arg1 4
        // comes, then failure with error -1 and isShiping false.
        s_Board.setTurnMillis(2500);
        s_Drive.setShipOverTime(1);
        s_Drive.ship(false, 1, 1, 1, (byte) 1, "0", "T4", "1");
        assertEquals(1, await(4, 1).arg2);
        assertEquals(4, await(m -> 84 == m.what).arg1);
        Message failed = await(4, 1);
        assertEquals(3, failed.arg2);
        assertEquals(-1, ((MsgToSend) failed.obj).getErrCode());
        assertFalse(s_Drive.isShiping());

        s_Drive.setShipOverTime(20);
        s_Board.setTurnMillis(100);
        // Gives the board time to finish the 2.5 s turn begun above before the next test.
        AppHandler.idle(1800);
    }

    @Test
    public void busyCommandIsRetriedUntilSentOrGivenUp() {
        // A 4 s turn keeps the port busy for the commands sent during it.
        s_Board.setTurnMillis(4000);
        s_Drive.ship(false, 1, 1, 1, (byte) 1, "0", "T5", "1");
        assertEquals(1, await(4, 1).arg2);
        // The 35 that follows the ship's start is taken and handed to selfCheckToShip by hand.
        s_Drive.selfCheckToShip((MsgToSend) s_App.await(35).obj);

        s_Drive.setLightOpen(1, (byte) 1);
        // The light command is refused with a 15 (arg1 27) whose negative arg2 keeps the local
        // await from sending it back.
        assertNotNull(await(m -> (15 == m.what) && (27 == m.arg1) && (m.arg2 < 0)));
        s_Drive.setBuzzerOpen(1, (byte) 1);
        // The buzzer command is retried through 15s until it goes out, answered by a 29 with arg1
        // 1 and arg2 0; the ship still ends with arg2 2.
        Message buzzer = await(m -> 29 == m.what);
        assertEquals(1, buzzer.arg1);
        assertEquals(0, buzzer.arg2);
        assertEquals(2, await(4, 1).arg2);
        s_Board.setTurnMillis(100);
    }

    @Test
    public void temperatureComesAsTextAndDoorAsState() {
        s_Board.setTemperature(-3);
        s_Board.setDoorOpen(true);
        // The board's -3 comes as the text "-3" in a 26 whose arg1, 2, matches the third argument.
        // The driver also keeps the port and board it read.
        s_Drive.reqReadTempLoop(1, 1, 2, 0);
        Message temp = await(m -> 26 == m.what);
        assertEquals(2, temp.arg1);
        assertEquals("-3", temp.obj);
        assertEquals(1, s_Drive.getSerialTypeTemp());
        assertEquals(1, s_Drive.getBoardGrpTemp());

        // The open door comes as a 31 with arg1 1 and sets both isDoorOpen and haveDoorSwitch.
        s_Drive.reqReadDoorStatusLoop(1, 1, 0);
        assertEquals(1, await(m -> 31 == m.what).arg1);
        assertTrue(s_Drive.isDoorOpen());
        assertTrue(s_Drive.haveDoorSwitch());
    }
}
