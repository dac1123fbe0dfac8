/*
 * Drives spring-motor boards through StandBase frames. Public request methods build a MsgToSend,
 * request() writes it unless the writer is busy, and the board's answer comes back through
 * commondAnalyseData, which matches it against m_currentSendMsg and m_iSN and turns it into
 * handler messages in handleReply. All writing and reply handling run under CMD_LOCK, so one
 * command is outstanding at a time; a busy writer makes request post the command back as 15 after
 * 50 ms for handleBusyMessage. A ship is two commands, a self-check of the slot and then the motor
 * command, and a query of all slots chains itself from reply to reply in onSlotReply, whose end
 * starts the temperature, drop-detect and door loops.
 */
package com.ys.springboard.DriveControl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ys.springboard.TcnUtility;
import com.ys.springboard.control.GroupInfo;
import com.ys.springboard.control.TcnDriveCmdType;
import com.ys.springboard.stand5inch.StandBase;
import com.ys.springboard.vend.TcnLog;

import java.nio.charset.StandardCharsets;

/**
 * 弹簧板驱动: the spring-motor board driver behind VendProtoControl.
 *
 * Frames are StandBase's: 02, 2-byte length, CMD, ID, SN, DATA, 03, CRC. ID is the board number,
 * SN a running number; the board answers with CMD | 0x80 and the same ID and SN. The command
 * types below are the message codes posted to the handler given to init, the cmdType handed to
 * the WriteThread (so 84 names them) and the command byte (see getWireCmd).
 * Request data and reply data, one byte each:
 * - query slot: [address] → [address, status, last address]; status 0 ready, 1 no motor there,
 *   2 empty, 4 motor jammed
 * - self-check: [address, 0 = whole board] → [error code, address of the fault]; before a ship
 *   or ship test the slot is checked this way, then the ship follows through 35
 * - ship, ship test: [address, 1 = with drop-sensor check] → [error code], once the motor stopped;
 *   2 = nothing dropped (checked only with the drop sensor), 4 = motor jammed
 * - select, slot settings: [address] → [error code as for ship]
 * - temperature controller: [mode 0 off / 1 cool / 2 heat, °C]; cool, heat, set-point: [°C]
 * - drop-detect lights: [channel 1 or 2]
 * - read temperature → [°C as signed byte]; door read/open/close → [0 closed, 1 open, FF no switch]
 * - board version → [ASCII text]; every other command → [0 done, else an error code]
 */
public class DriveControl extends StandBase {

    private static final String TAG = "DriveControl";

    /**
     * Created lazily in getInstance under the class lock; VendProtoControl's spring ports share
     * this one driver.
     */
    private static DriveControl m_Instance = null;

    // Command types. 0-31 are those of TcnDriveCmdType; VendProtoControl's handler reads them.
    private static final int TYPE_QUERY_SLOT = TcnDriveCmdType.CMD_QUERY_SLOTNO_EXISTS;
    private static final int TYPE_LOAD_DONE = TcnDriveCmdType.CMD_REQ_QUERY_SLOTNO_EXISTS;
    private static final int TYPE_SELF_CHECK = TcnDriveCmdType.CMD_SELF_CHECK;
    private static final int TYPE_RESET = TcnDriveCmdType.CMD_RESET;
    private static final int TYPE_SHIP = TcnDriveCmdType.CMD_SHIP;
    private static final int TYPE_TEST_MODE = TcnDriveCmdType.CMD_TEST_MODE;
    private static final int TYPE_SET_SPRING = TcnDriveCmdType.CMD_SET_SLOTNO_SPRING;
    private static final int TYPE_SET_BELT = TcnDriveCmdType.CMD_SET_SLOTNO_BELTS;
    private static final int TYPE_SET_ALL_SPRING = TcnDriveCmdType.CMD_SET_SLOTNO_ALL_SPRING;
    private static final int TYPE_SET_ALL_BELT = TcnDriveCmdType.CMD_SET_SLOTNO_ALL_BELT;
    private static final int TYPE_SET_SINGLE = TcnDriveCmdType.CMD_SET_SLOTNO_SINGLE;
    private static final int TYPE_SET_DOUBLE = TcnDriveCmdType.CMD_SET_SLOTNO_DOUBLE;
    private static final int TYPE_SET_ALL_SINGLE = TcnDriveCmdType.CMD_SET_SLOTNO_ALL_SINGLE;
    private static final int TYPE_SELECT = TcnDriveCmdType.CMD_SELECT_SLOTNO;
    private static final int TYPE_BUSY = 15;
    private static final int TYPE_SHIP_TEST = TcnDriveCmdType.CMD_SHIP_TEST;
    private static final int TYPE_TEMP_CONTROL = TcnDriveCmdType.CMD_SET_TEMP_CONTROL;
    private static final int TYPE_COOL = TcnDriveCmdType.CMD_SET_COOL;
    private static final int TYPE_HEAT = TcnDriveCmdType.CMD_SET_HEAT;
    private static final int TYPE_SET_TEMP = TcnDriveCmdType.CMD_SET_TEMP;
    private static final int TYPE_GLASS_HEAT_OPEN = TcnDriveCmdType.CMD_SET_GLASS_HEAT_OPEN;
    private static final int TYPE_GLASS_HEAT_CLOSE = TcnDriveCmdType.CMD_SET_GLASS_HEAT_CLOSE;
    private static final int TYPE_READ_TEMP = TcnDriveCmdType.CMD_READ_CURRENT_TEMP;
    private static final int TYPE_LIGHT_OPEN = TcnDriveCmdType.CMD_SET_LIGHT_OPEN;
    private static final int TYPE_LIGHT_CLOSE = TcnDriveCmdType.CMD_SET_LIGHT_CLOSE;
    private static final int TYPE_BUZZER_OPEN = TcnDriveCmdType.CMD_SET_BUZZER_OPEN;
    private static final int TYPE_BUZZER_CLOSE = TcnDriveCmdType.CMD_SET_BUZZER_CLOSE;
    private static final int TYPE_READ_DOOR = TcnDriveCmdType.CMD_READ_DOOR_STATUS;
    /**
     * Codes from 32 up are this driver's own. Of those that are written, 33, 34 and 37 are mapped
     * by getWireCmd and the rest go out as the byte itself; 35, 40, 41, 42 and 45 are only posted
     * to the handler, never written.
     */
    private static final int TYPE_OPEN_DOOR = 32;
    private static final int TYPE_SHIP_CHECK = 33;
    private static final int TYPE_SHIP_TEST_CHECK = 34;
    private static final int TYPE_TO_SHIP = 35;
    private static final int TYPE_CLOSE_DOOR = 36;
    private static final int TYPE_CLOSE_COOL_HEAT = 37;
    private static final int TYPE_LOOP_TEMP = 40;
    private static final int TYPE_LOOP_DOOR = 41;
    private static final int TYPE_QUERY_DEFERRED = 42;
    private static final int TYPE_LOOP_DROP_DETECT = 45;
    private static final int TYPE_DROP_DETECT_OPEN = 48;
    private static final int TYPE_DROP_DETECT_CLOSE = 49;
    private static final int TYPE_BOARD_VERSION = 60;

    /**
     * OR'ed onto the command byte that was written to match the answer: a command byte 0x1A is
     * answered with 0x9A.
     */
    private static final int REPLY = 0x80;

    private static final int TEMP_MODE_CLOSE = 0;
    private static final int TEMP_MODE_COOL = 1;
    private static final int TEMP_MODE_HEAT = 2;
    private static final int DOOR_NO_SWITCH = 0xFF;

    private static final int BOARD_SPRING = VendProtoControl.BOARD_SPRING;

    // A command that finds the writer busy comes back through 15 every 50 ms, this often and long.
    private static final int BUSY_MAX_COUNT = 40;
    /**
     * Age limit in ms, counted from the message's creation time. 41 retries at 50 ms take about 2
     * s, so this limit ends the retries only when they are delayed beyond their 50 ms.
     */
    private static final long BUSY_OVER_TIME = 3000;
    /**
     * Loop periods in ms between two reads of the temperature and of the door.
     */
    private static final long TEMP_LOOP_TIME = 10000;
    private static final long DOOR_LOOP_TIME = 3000;

    /**
     * Guards m_currentSendMsg, m_iCmdType, m_iSN, the writer's busy flag and the ship status
     * across the request, reply and no-reply paths.
     */
    private final Object CMD_LOCK = new Object();

    /**
     * True while a query of all slots chains from slot to slot; once false, the next slot reply
     * ends the query.
     */
    private volatile boolean m_bQueryingAll = false;
    private volatile int m_iStatusDo = DO_NONE;
    private volatile boolean m_bHaveDoorSwitch = false;
    /**
     * Set by the last drop-detect command the board accepted; both cleared when a new load starts.
     */
    private volatile boolean m_bOpenDropDetectSeted = false;
    private volatile boolean m_bCloseDropDetectSeted = false;
    /**
     * Board the temperature loop last read; -1 after a load, so the loop starts over.
     */
    private volatile int m_iSerialTypeTemp = -1;
    private volatile int m_iBoardGrpTemp = -1;
    /**
     * Reply wait for a ship or ship test in ms, applied by OnSetOverTimeSpan; the motor must stop
     * before the board answers.
     */
    private volatile long m_lShipOverTimeSpan = 20000;

    public static synchronized DriveControl getInstance() {
        if (null == m_Instance) {
            m_Instance = new DriveControl();
        }
        return m_Instance;
    }

    /**
     * Only the first call counts (VendProtoControl calls it for every spring port). It starts no
     * drive thread and opens no port: VendProtoControl opens the ports and hands the bytes to
     * protocolAnalyse. The writer's 84 passes onNoReply on its way to the handler.
     */
    @Override
    public void init(Handler handlerReceive) {
        // The lock makes two ports calling at once create only one writer.
        synchronized (CMD_LOCK) {
            TcnLog.getInstance().LoggerInfoForce(TAG, "init m_isInited: " + m_isInited);
            if (m_isInited) {
                return;
            }
            m_isInited = true;
            m_ReceiveHandler = handlerReceive;
            m_WriteThread = new WriteThread();
            // NoReplyHandler runs on the receive handler's looper, so the no-reply handling
            // happens on the same thread just before the message is forwarded.
            m_WriteThread.setSendHandler(new NoReplyHandler(handlerReceive.getLooper()));
            m_WriteThread.startWriteThreads();
        }
    }

    public boolean isBusy() {
        // False before init, when there is no writer yet.
        return (m_WriteThread != null) && m_WriteThread.isBusyOrNotFinishOneMsg();
    }

    public void setDoorOpen(boolean open) {
        m_bDoorOpen = open;
    }

    /**
     * Known from the board's door replies.
     */
    public boolean haveDoorSwitch() {
        return m_bHaveDoorSwitch;
    }

    /**
     * Seconds the board may take to answer a ship or ship test.
     */
    public void setShipOverTime(int time) {
        if (time > 0) {
            // Seconds to ms: 30 gives 30000; zero or a negative time keeps the last value.
            m_lShipOverTimeSpan = time * 1000L;
        }
    }

    /**
     * DO_START while a slot query of all boards runs, DO_END once it ended, DO_NONE before or
     * after one that got no answer.
     */
    public int getStatusDo() {
        return m_iStatusDo;
    }

    public boolean isQueryingAllSlotNo() {
        return m_bQueryingAll;
    }

    public int getSerialTypeTemp() {
        return m_iSerialTypeTemp;
    }

    public int getBoardGrpTemp() {
        return m_iBoardGrpTemp;
    }

    public boolean isOpenDropDetectSeted() {
        return m_bOpenDropDetectSeted;
    }

    public boolean isCloseDropDetectSeted() {
        return m_bCloseDropDetectSeted;
    }

    /**
     * Queries every slot of a board from startSlotNo on, one 0 each; the last one comes with
     * isQueryingAllSlotNo() false. bFlag is false for the first board of a load: it starts a new
     * load, so the drop-detect lights are set again when it ends.
     */
    public void sendCmdGetData(boolean bFlag, int serGrpNo, int startSlotNo, int addrSlotNo, byte boardGrp) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendCmdGetData bFlag: " + bFlag + " serGrpNo: " + serGrpNo + " startSlotNo: " + startSlotNo + " boardGrp: " + boardGrp);
        // Only the first board of a load clears the flags; later boards of the same load keep
        // them.
        if (!bFlag) {
            m_bOpenDropDetectSeted = false;
            m_bCloseDropDetectSeted = false;
        }
        // DO_START also makes reqReadTempLoop and reqReadDoorStatusLoop skip their reads until the
        // load ends.
        m_iStatusDo = DO_START;
        m_bQueryingAll = true;
        // startSlotNo is the machine slot posted back with each reply and addrSlotNo the address
        // written; onSlotReply advances both by one per slot.
        queryOrDefer(newMsg(serGrpNo, TYPE_QUERY_SLOT, startSlotNo, addrSlotNo, boardGrp));
    }

    /**
     * A slot query put off by 42 while shipping.
     */
    public void sendCmdGetData(MsgToSend msg) {
        // newMsg(from, ...) gives a new count and time, so the busy retries start afresh after the
        // deferral.
        queryOrDefer(newMsg(msg, msg.getCmdType()));
    }

    /**
     * One slot; its 0 carries bValue true, so the query ends there.
     */
    public void reqQuerySlotExists(int serGrpNo, int slotNo, int addrSlotNo, byte boardGrp) {
        MsgToSend msg = newMsg(serGrpNo, TYPE_QUERY_SLOT, slotNo, addrSlotNo, boardGrp);
        // bValue true makes onSlotReply post only this slot and keeps onNoReply from ending a
        // query of all slots that may be running.
        msg.setBValue(true);
        queryOrDefer(msg);
    }

    private void queryOrDefer(MsgToSend msg) {
        // While isShiping() reports a ship, the query is not written but posted as 42 (arg1 slot,
        // arg2 port) and returns through sendCmdGetData(MsgToSend).
        if (isShiping()) {
            sendMessage(TYPE_QUERY_DEFERRED, msg.getSlotNo(), msg.getSerialType(), msg);
            return;
        }
        request(msg);
    }

    /**
     * Checks the slot first (33), then ships through 35 and selfCheckToShip: 4 with status 1 when
     * it starts, then 2 or 3 with the board's error code in the MsgToSend.
     */
    public void ship(boolean dropSensorCheck, int serGrpNo, int slotNo, int addrSlotNo, byte boardGrp, String payMethod, String tradeNo, String amount) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "ship slotNo: " + slotNo + " addrSlotNo: " + addrSlotNo + " boardGrp: " + boardGrp + " tradeNo: " + tradeNo);
        // 33 goes out as the self-check command byte with data [address], through getWireCmd and
        // getData.
        MsgToSend msg = newMsg(serGrpNo, TYPE_SHIP_CHECK, slotNo, addrSlotNo, boardGrp);
        // Carried through newMsg(from, ...) into the second data byte of the motor command.
        msg.setUseLightCheck(dropSensorCheck);
        msg.setPayMethod(payMethod);
        msg.setTradeNo(tradeNo);
        msg.setAmount(amount);
        request(msg);
    }

    /**
     * As ship, with 16 in place of 4.
     */
    public void shipTest(boolean dropSensorCheck, int serGrpNo, int slotNo, int addrSlotNo, byte boardGrp) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "shipTest slotNo: " + slotNo + " addrSlotNo: " + addrSlotNo + " boardGrp: " + boardGrp);
        MsgToSend msg = newMsg(serGrpNo, TYPE_SHIP_TEST_CHECK, slotNo, addrSlotNo, boardGrp);
        msg.setUseLightCheck(dropSensorCheck);
        request(msg);
    }

    /**
     * The slot passed its check (35): the motor turns now.
     */
    public void selfCheckToShip(MsgToSend msg) {
        // The check's type picks ship test or ship; newMsg(from, ...) keeps the port, slot,
        // address, board, drop-sensor flag, pay method and trade number.
        request(newMsg(msg, (TYPE_SHIP_TEST_CHECK == msg.getCmdType()) ? TYPE_SHIP_TEST : TYPE_SHIP));
    }

    /**
     * A ship or ship test that got no answer ends as failed, error code -1.
     */
    public void sendNoDataShipFail(MsgToSend msg) {
        if (null == msg) {
            return;
        }
        synchronized (CMD_LOCK) {
            // Under the lock because shipResult sets the ship status that the reply path also
            // sets.
            shipResult(msg, SHIP_STATUS_FAIL, -1);
        }
    }

    public void reqSelectSlotNo(int serGrpNo, int slotNo, int addrSlotNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_SELECT, slotNo, addrSlotNo, boardGrp));
    }

    public void selfCheck(int serGrpNo, byte boardGrp) {
        // Board-wide commands carry slot -1 and address 0; getData sends the self-check as [0] and
        // the other board-wide commands without data.
        request(newMsg(serGrpNo, TYPE_SELF_CHECK, -1, 0, boardGrp));
    }

    public void reset(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_RESET, -1, 0, boardGrp));
    }

    public void testMode(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_TEST_MODE, -1, 0, boardGrp));
    }

    public void setSlotSpring(int serGrpNo, int slotNo, int addrSlotNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_SET_SPRING, slotNo, addrSlotNo, boardGrp));
    }

    public void setSlotBelt(int serGrpNo, int slotNo, int addrSlotNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_SET_BELT, slotNo, addrSlotNo, boardGrp));
    }

    public void setSlotAllSpring(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_SET_ALL_SPRING, -1, 0, boardGrp));
    }

    public void setSlotAllBelt(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_SET_ALL_BELT, -1, 0, boardGrp));
    }

    public void setSingleSlotno(int serGrpNo, int slotNo, int addrSlotNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_SET_SINGLE, slotNo, addrSlotNo, boardGrp));
    }

    public void setDoubleSlotno(int serGrpNo, int slotNo, int addrSlotNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_SET_DOUBLE, slotNo, addrSlotNo, boardGrp));
    }

    public void setAllSlotnoSingle(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_SET_ALL_SINGLE, -1, 0, boardGrp));
    }

    public void setGlassHeatEnable(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_GLASS_HEAT_OPEN, -1, 0, boardGrp));
    }

    public void setGlassHeatDisEnable(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_GLASS_HEAT_CLOSE, -1, 0, boardGrp));
    }

    public void setLightOpen(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_LIGHT_OPEN, -1, 0, boardGrp));
    }

    public void setLightClose(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_LIGHT_CLOSE, -1, 0, boardGrp));
    }

    public void setBuzzerOpen(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_BUZZER_OPEN, -1, 0, boardGrp));
    }

    public void setBuzzerClose(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_BUZZER_CLOSE, -1, 0, boardGrp));
    }

    /**
     * The board's door answer is posted as a door state (31).
     */
    public void reqOpenDoor(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_OPEN_DOOR, -1, 0, boardGrp));
    }

    public void reqCloseDoor(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_CLOSE_DOOR, -1, 0, boardGrp));
    }

    /**
     * Answered as 60 with the version text.
     */
    public void reqQueryBoardVersion(int serGrpNo, byte boardGrp) {
        request(newMsg(serGrpNo, TYPE_BOARD_VERSION, -1, 0, boardGrp));
    }

    public void reqOpenLightDetect(int serGrpNo, byte boardGrp, int channel) {
        MsgToSend msg = newMsg(serGrpNo, TYPE_DROP_DETECT_OPEN, -1, 0, boardGrp);
        msg.setPram1(channel);
        request(msg);
    }

    public void reqCloseLightDetect(int serGrpNo, byte boardGrp, int channel) {
        MsgToSend msg = newMsg(serGrpNo, TYPE_DROP_DETECT_CLOSE, -1, 0, boardGrp);
        msg.setPram1(channel);
        request(msg);
    }

    /**
     * byController: set through the temperature controller (20, mode and set-point in one
     * command) instead of the cooling command (21). The same holds for setHeatOpen and
     * setTempControlClose.
     */
    public void setCoolOpen(int serGrpNo, byte boardGrp, int temp, boolean byController) {
        // Through the controller the data is [1, temp]; through the cooling command it is [temp]
        // alone.
        setTempMode(serGrpNo, boardGrp, byController ? TYPE_TEMP_CONTROL : TYPE_COOL, TEMP_MODE_COOL, temp);
    }

    public void setHeatOpen(int serGrpNo, byte boardGrp, int temp, boolean byController) {
        setTempMode(serGrpNo, boardGrp, byController ? TYPE_TEMP_CONTROL : TYPE_HEAT, TEMP_MODE_HEAT, temp);
    }

    public void setTempControlClose(int serGrpNo, byte boardGrp, boolean byController) {
        // Through the controller the data is [0, 0]; otherwise 37 goes out as CMD_CLOSE_COOL_HEAT
        // with no data.
        setTempMode(serGrpNo, boardGrp, byController ? TYPE_TEMP_CONTROL : TYPE_CLOSE_COOL_HEAT, TEMP_MODE_CLOSE, 0);
    }

    public void setTemp(int temp, int serGrpNo, byte boardGrp) {
        // Mode -1 is never sent: getData writes only pram2 for 23.
        setTempMode(serGrpNo, boardGrp, TYPE_SET_TEMP, -1, temp);
    }

    private void setTempMode(int serGrpNo, byte boardGrp, int cmdType, int mode, int temp) {
        MsgToSend msg = newMsg(serGrpNo, cmdType, -1, 0, boardGrp);
        msg.setPram1(mode);
        msg.setPram2(temp);
        request(msg);
    }

    /**
     * One step of the temperature loop (40): reads this board's temperature (26, arg1 grpId, the
     * text in obj) and comes back with 40 after TEMP_LOOP_TIME. No read while slots are loaded.
     */
    public void reqReadTempLoop(int serGrpNo, int boardGrpNo, int grpId, int loopArg) {
        // The next loop step is scheduled before the read and even when the read is skipped, so
        // the loop keeps running through a load.
        MsgToSend msg = nextTempRead(serGrpNo, boardGrpNo, grpId, loopArg);
        if (DO_START != m_iStatusDo) {
            request(msg);
        }
    }

    private MsgToSend nextTempRead(int serGrpNo, int boardGrpNo, int grpId, int loopArg) {
        // Read back through getSerialTypeTemp and getBoardGrpTemp; onLoadEnd resets both to -1.
        m_iSerialTypeTemp = serGrpNo;
        m_iBoardGrpTemp = boardGrpNo;
        // loopArg counts steps: 0 from onLoadEnd, then 1, 2 and on.
        sendLoopMessage(TYPE_LOOP_TEMP, loopArg + 1, TEMP_LOOP_TIME);
        MsgToSend msg = newMsg(serGrpNo, TYPE_READ_TEMP, -1, 0, (byte) boardGrpNo);
        // grpId rides in pram1 and comes back as arg1 of 26 in handleReply.
        msg.setPram1(grpId);
        return msg;
    }

    /**
     * One step of the door loop (41): reads the door (31) and comes back with 41 after
     * DOOR_LOOP_TIME. No read while slots are loaded.
     */
    public void reqReadDoorStatusLoop(int serGrpNo, int boardGrpNo, int loopArg) {
        sendLoopMessage(TYPE_LOOP_DOOR, loopArg + 1, DOOR_LOOP_TIME);
        if (DO_START != m_iStatusDo) {
            request(newMsg(serGrpNo, TYPE_READ_DOOR, -1, 0, (byte) boardGrpNo));
        }
    }

    // One message of a loop is pending at a time.
    private void sendLoopMessage(int what, int loopArg, long delay) {
        if (null == m_ReceiveHandler) {
            return;
        }
        // Dropping the pending step first keeps a restart from onLoadEnd from running two loops
        // side by side.
        m_ReceiveHandler.removeMessages(what);
        sendMessageDelay(what, loopArg, 0, delay, null);
    }

    /**
     * A command that found the writer busy (15): sent now, put off again, or given up with 15 and
     * arg2 -1 after BUSY_MAX_COUNT tries or BUSY_OVER_TIME; a ship given up fails.
     */
    public void handleBusyMessage(MsgToSend msg) {
        if (null == msg) {
            return;
        }
        // abs makes a clock that was set back count as age instead of a negative value.
        long age = Math.abs(System.currentTimeMillis() - msg.getCmdTime());
        // The count starts at 0 and grows by one per retry, so with a limit of 40 the 41st retry
        // gives up.
        if ((msg.getCurrentCount() > msg.getMaxCount()) || (age > msg.getOverTimeSpan())) {
            TcnLog.getInstance().LoggerInfoForce(TAG, "handleBusyMessage give up cmdType: " + msg.getCmdType() + " slotNo: " + msg.getSlotNo() + " count: " + msg.getCurrentCount() + " age: " + age);
            // arg2 -1 marks giving up; the retry posts of request carry the port in arg2.
            sendMessage(TYPE_BUSY, msg.getCmdType(), -1, msg);
            synchronized (CMD_LOCK) {
                // Giving up is handled as a no-reply: a query of all slots ends and a ship fails.
                onNoReply(msg.getCmdType(), msg);
                // A check that was never written fails its ship here, since onNoReply handles only
                // the motor commands.
                if ((TYPE_SHIP_CHECK == msg.getCmdType()) || (TYPE_SHIP_TEST_CHECK == msg.getCmdType())) {
                    shipResult(msg, SHIP_STATUS_FAIL, -1);
                }
            }
            return;
        }
        msg.setCurrentCount(msg.getCurrentCount() + 1);
        if (TYPE_QUERY_SLOT == msg.getCmdType()) {
            // A retried query passes queryOrDefer again, so a ship started meanwhile defers it.
            queryOrDefer(msg);
        } else {
            request(msg);
        }
    }

    /**
     * 84 of a slot query of all boards ends the load; of a ship or ship test the ship fails.
     */
    private void onNoReply(int cmdType, MsgToSend msg) {
        // Only a running query of all slots (bValue false) is ended; a single-slot query leaves
        // the status alone.
        if ((TYPE_QUERY_SLOT == cmdType) && !msg.getBValue() && (DO_START == m_iStatusDo)) {
            m_bQueryingAll = false;
            m_iStatusDo = DO_NONE;
        } else if ((TYPE_SHIP == cmdType) || (TYPE_SHIP_TEST == cmdType)) {
            shipResult(msg, SHIP_STATUS_FAIL, -1);
        }
    }

    @Override
    public void OnSetOverTimeSpan(int cmdType) {
        if ((TYPE_SHIP == cmdType) || (TYPE_SHIP_TEST == cmdType)) {
            // m_lCmdOverTimeSpan is StandBase's reply wait; every other command keeps the base
            // class's span.
            m_lCmdOverTimeSpan = m_lShipOverTimeSpan;
        } else {
            super.OnSetOverTimeSpan(cmdType);
        }
    }

    private static MsgToSend newMsg(int serGrpNo, int cmdType, int slotNo, int addrSlotNo, byte boardGrp) {
        // Count 0, limit BUSY_MAX_COUNT and the creation time feed handleBusyMessage's two limits.
        return new MsgToSend(serGrpNo, cmdType, slotNo, addrSlotNo, 0, BUSY_MAX_COUNT, -1, false, boardGrp,
                System.currentTimeMillis(), BUSY_OVER_TIME, null, null, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    // A fresh command from an earlier one: same target, sale and parameters, new count and time.
    private static MsgToSend newMsg(MsgToSend from, int cmdType) {
        MsgToSend msg = new MsgToSend(from);
        msg.setMsgToSend(from.getSerialType(), cmdType, from.getSlotNo(), from.getAddrNum(), 0, BUSY_MAX_COUNT, -1,
                from.isUseLightCheck(), from.getBoardGrp(), System.currentTimeMillis(), BUSY_OVER_TIME,
                from.getPayMethod(), from.getTradeNo(), 0, 0, 0, 0, 0, 0, 0, 0);
        return msg;
    }

    private void request(MsgToSend msg) {
        synchronized (CMD_LOCK) {
            if (isBusy()) {
                // Nothing is written: a copy is posted as 15 after 50 ms (arg1 type, arg2 port)
                // for handleBusyMessage.
                sendMessageDelay(TYPE_BUSY, msg.getCmdType(), msg.getSerialType(), 50, new MsgToSend(msg));
                return;
            }
            write(msg);
        }
    }

    // Caller holds CMD_LOCK and the writer is free (or has just been freed by a reply).
    private void write(MsgToSend msg) {
        int cmdType = msg.getCmdType();
        // commondAnalyseData matches the reply against this message, so every write replaces the
        // one awaited.
        m_currentSendMsg = msg;
        m_iCmdType = cmdType;
        // The status is set and 4 (or 16 below) posted with status 1 when the check is written,
        // before the board answers.
        if (TYPE_SHIP_CHECK == cmdType) {
            m_iShipStatus = SHIP_STATUS_SHIPING;
            sendMessage(TYPE_SHIP, msg.getSlotNo(), SHIP_STATUS_SHIPING, new MsgToSend(msg));
        } else if (TYPE_SHIP_TEST_CHECK == cmdType) {
            m_iShipStatusTest = SHIP_STATUS_SHIPING;
            sendMessage(TYPE_SHIP_TEST, msg.getSlotNo(), SHIP_STATUS_SHIPING, new MsgToSend(msg));
        }
        // The next running number goes out; commondAnalyseData compares the reply's SN with m_iSN.
        sendCMD(cmdType, getWireCmd(cmdType), msg.getBoardGrp(), (byte) (m_iSN + 1), getData(msg));
    }

    private static byte getWireCmd(int cmdType) {
        if ((TYPE_SHIP_CHECK == cmdType) || (TYPE_SHIP_TEST_CHECK == cmdType)) {
            // Ship checks go out as the self-check byte, so their reply is matched as self-check |
            // 0x80.
            return (byte) TYPE_SELF_CHECK;
        } else if (TYPE_CLOSE_COOL_HEAT == cmdType) {
            return (byte) TcnDriveCmdType.CMD_CLOSE_COOL_HEAT;
        }
        return (byte) cmdType;
    }

    private static byte[] getData(MsgToSend msg) {
        switch (msg.getCmdType()) {
            case TYPE_QUERY_SLOT:
            case TYPE_SHIP_CHECK:
            case TYPE_SHIP_TEST_CHECK:
            case TYPE_SELECT:
            case TYPE_SET_SPRING:
            case TYPE_SET_BELT:
            case TYPE_SET_SINGLE:
            case TYPE_SET_DOUBLE:
                return new byte[]{(byte) msg.getAddrNum()};
            case TYPE_SELF_CHECK:
                // 0 asks for the whole board.
                return new byte[]{0};
            case TYPE_SHIP:
            case TYPE_SHIP_TEST:
                return new byte[]{(byte) msg.getAddrNum(), (byte) (msg.isUseLightCheck() ? 1 : 0)};
            case TYPE_TEMP_CONTROL:
                return new byte[]{(byte) msg.getPram1(), (byte) msg.getPram2()};
            case TYPE_COOL:
            case TYPE_HEAT:
            case TYPE_SET_TEMP:
                return new byte[]{(byte) msg.getPram2()};
            case TYPE_DROP_DETECT_OPEN:
            case TYPE_DROP_DETECT_CLOSE:
                return new byte[]{(byte) msg.getPram1()};
            default:
                // No data bytes for every other command.
                return null;
        }
    }

    /**
     * A reply counts only while the writer waits for it and it answers the frame written last.
     */
    @Override
    public void commondAnalyseData(int cmdType, int nextCmd, String cmd, String id, String sn, String content) {
        synchronized (CMD_LOCK) {
            MsgToSend msg = m_currentSendMsg;
            // Four checks: the writer waits, the command byte is the one written with 0x80 set,
            // the ID equals the board as a byte (id "C8" gives 200, cast to -56, matching a board
            // stored as (byte) 200) and the SN equals m_iSN's low byte. A reply arriving after 84
            // fails the first check.
            if (!m_WriteThread.isBusy() || (Integer.parseInt(cmd, 16) != ((getWireCmd(msg.getCmdType()) & 0xFF) | REPLY))
                    || ((byte) Integer.parseInt(id, 16) != msg.getBoardGrp()) || (Integer.parseInt(sn, 16) != (m_iSN & 0xFF))) {
                TcnLog.getInstance().LoggerInfoForce(TAG, "commondAnalyseData not awaited cmd: " + cmd + " id: " + id + " sn: " + sn + " cmdType: " + msg.getCmdType());
                return;
            }
            // Freed before handleReply, so onSlotReply can write the next query at once under the
            // same lock.
            m_WriteThread.setBusy(false);
            handleReply(msg, TcnUtility.hexStringToBytes(content));
        }
    }

    private void handleReply(MsgToSend msg, byte[] data) {
        int cmdType = msg.getCmdType();
        // Every reply must hold at least one data byte, and a slot reply three: address, status
        // and last address.
        int result = data[0] & 0xFF;
        // Unsigned board number for the handler, e.g. (byte) -56 gives 200.
        int board = msg.getBoardGrp() & 0xFF;
        switch (cmdType) {
            case TYPE_QUERY_SLOT:
                onSlotReply(msg, result, data[1] & 0xFF, data[2] & 0xFF);
                break;
            case TYPE_SHIP_CHECK:
            case TYPE_SHIP_TEST_CHECK:
                if (0 == result) {
                    // Check passed: 35 is posted with a copy, and the motor turns once
                    // selfCheckToShip is called for it.
                    sendMessage(TYPE_TO_SHIP, msg.getSlotNo(), 0, new MsgToSend(msg));
                } else {
                    shipResult(msg, SHIP_STATUS_FAIL, result);
                }
                break;
            case TYPE_SHIP:
            case TYPE_SHIP_TEST:
                shipResult(msg, (0 == result) ? SHIP_STATUS_SUCCESS : SHIP_STATUS_FAIL, result);
                break;
            case TYPE_SELECT:
            case TYPE_SET_SPRING:
            case TYPE_SET_BELT:
            case TYPE_SET_SINGLE:
            case TYPE_SET_DOUBLE:
                sendMessage(cmdType, msg.getSlotNo(), result, null);
                break;
            case TYPE_READ_TEMP:
                // The temperature is the signed byte as text: 0xFB gives "-5".
                sendMessage(cmdType, msg.getPram1(), board, String.valueOf(data[0]));
                break;
            case TYPE_READ_DOOR:
            case TYPE_OPEN_DOOR:
            case TYPE_CLOSE_DOOR:
                // 0xFF means no door switch, and the door then counts as closed.
                m_bHaveDoorSwitch = (DOOR_NO_SWITCH != result);
                m_bDoorOpen = (1 == result);
                // Read, open and close answers are all posted as 31.
                sendMessage(TYPE_READ_DOOR, m_bDoorOpen ? 1 : 0, board, null);
                break;
            case TYPE_DROP_DETECT_OPEN:
            case TYPE_DROP_DETECT_CLOSE:
                if (0 == result) {
                    // After a success exactly one flag is true; a failure leaves both as they
                    // were.
                    m_bOpenDropDetectSeted = (TYPE_DROP_DETECT_OPEN == cmdType);
                    m_bCloseDropDetectSeted = (TYPE_DROP_DETECT_CLOSE == cmdType);
                }
                sendMessage(cmdType, result, msg.getPram1(), new MsgToSend(msg));
                break;
            case TYPE_BOARD_VERSION:
                // trim strips spaces and NULs at both ends of the text.
                sendMessage(cmdType, board, 0, new String(data, StandardCharsets.US_ASCII).trim());
                break;
            default:
                // arg1 the board, arg2 the board's result code.
                sendMessage(cmdType, board, result, null);
                break;
        }
    }

    // This slot is posted before the next one is written, so VendProtoControl handles it before
    // the next slot's reply can end the query; the board's last one ends it.
    private void onSlotReply(MsgToSend msg, int addr, int status, int lastAddr) {
        MsgToSend reply = new MsgToSend(msg);
        if (msg.getBValue()) {
            sendMessage(TYPE_QUERY_SLOT, msg.getSlotNo(), status, reply);
            return;
        }
        // Example: address 5 of last address 8 posts this slot and writes address 6 as slot + 1;
        // address 8 ends the board.
        if (m_bQueryingAll && (addr < lastAddr)) {
            sendMessage(TYPE_QUERY_SLOT, msg.getSlotNo(), status, reply);
            // Written directly: the lock is held and the writer was freed in commondAnalyseData,
            // so neither the busy retry nor a ship's deferral applies.
            write(newMsg(msg.getSerialType(), TYPE_QUERY_SLOT, msg.getSlotNo() + 1, addr + 1, msg.getBoardGrp()));
            return;
        }
        m_bQueryingAll = false;
        sendMessage(TYPE_QUERY_SLOT, msg.getSlotNo(), status, reply);
        // Found by port and board byte; the next group by ID may sit on another port.
        GroupInfo next = BoardGroupControl.getInstance().getGroupInfoNext(msg.getSerialType(), msg.getBoardGrp());
        // m_iStatusDo stays DO_START while the load goes on with the next spring board.
        if ((null != next) && (next.getID() >= 0) && (BOARD_SPRING == next.getBoardType())) {
            return;    // VendProtoControl queries it (0)
        }
        // A lattice board next ends the spring part without posting 1; 1 is posted only after the
        // last group.
        m_iStatusDo = DO_END;
        if ((null == next) || (next.getID() < 0)) {
            sendMessage(TYPE_LOAD_DONE, msg.getSlotNo(), status, null);
        }
        onLoadEnd();
    }

    // The temperature loop (40) starts again from the first spring board, so the drop-detect
    // lights (45), which go to the board of the current command, start there and go on board by
    // board. It is posted, not written here: VendProtoControl's 0 of this board, posted before,
    // must still find this board as the current one to go on with the board after it.
    private void onLoadEnd() {
        m_iSerialTypeTemp = -1;
        m_iBoardGrpTemp = -1;
        // Delay 0 and step 0 restart the loops at once.
        sendLoopMessage(TYPE_LOOP_TEMP, 0, 0);
        sendMessage(TYPE_LOOP_DROP_DETECT, 0, 0, null);
        sendLoopMessage(TYPE_LOOP_DOOR, 0, 0);
    }

    private void shipResult(MsgToSend msg, int status, int errCode) {
        // Either test type counts, so a failing 34 check reports as 16, not as 4.
        boolean bTest = (TYPE_SHIP_TEST == msg.getCmdType()) || (TYPE_SHIP_TEST_CHECK == msg.getCmdType());
        if (bTest) {
            m_iShipStatusTest = status;
        } else {
            m_iShipStatus = status;
        }
        MsgToSend result = new MsgToSend(msg);
        result.setErrCode(errCode);
        TcnLog.getInstance().LoggerInfoForce(TAG, "shipResult slotNo: " + msg.getSlotNo() + " status: " + status + " errCode: " + errCode + " test: " + bTest);
        // A copy carries the error code: the board's code, or -1 when nothing answered.
        sendMessage(bTest ? TYPE_SHIP_TEST : TYPE_SHIP, msg.getSlotNo(), status, result);
    }

    /**
     * Every 84 of the writer passes here on its way to the receive handler.
     */
    private class NoReplyHandler extends Handler {
        NoReplyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (CMD_LOCK) {
                // The writer's 84 carries the command type in arg1 and the message in obj, as
                // onNoReply reads them.
                if (WriteThread.SERIAL_PORT_RECEIVE_NO_DATA == msg.what) {
                    onNoReply(msg.arg1, (MsgToSend) msg.obj);
                }
            }
            // Every message, 84 or not, goes on unchanged, after any no-reply handling.
            DriveControl.this.sendMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
        }
    }
}
