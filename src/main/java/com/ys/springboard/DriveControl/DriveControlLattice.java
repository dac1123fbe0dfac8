/*
 * Turns requests into lattice board frames and turns the replies and silences into handler
 * messages. request() builds a frame under CMD_LOCK and records the command, sequence number and
 * MsgToSend being waited on. commondAnalyseData() checks a reply against that record, frees the
 * port and decodes it. A command with no answer reaches fail() through LatticeHandler, and one
 * that met a busy port reaches it through handleBusyMessage(). Slot reads and board searches go
 * one command at a time, each next step posted as 112 for the caller to send back.
 */
package com.ys.springboard.DriveControl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ys.springboard.TcnUtility;
import com.ys.springboard.control.GroupInfo;
import com.ys.springboard.control.TcnVendEventResultID;
import com.ys.springboard.stand5inch.StandBase;
import com.ys.springboard.vend.TcnLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Driver of the lattice (locker) boards: each slot is a door that is opened to sell and closed
 * later. It writes StandBase frames through its own WriteThread to the port of each command's
 * serial group and gets the replies from VendProtoControl, which owns the ports and hands the
 * bytes read to protocolAnalyse. Results go to the handler given to init as codes 100-115; the
 * code of a request is also its command type (arg1 of 110). One command is on the wire at a time;
 * a request made meanwhile comes back as 110 and is tried again through handleBusyMessage.
 */
public class DriveControlLattice extends StandBase {

    private static final String TAG = "DriveControlLattice";

    /**
     * These codes are both the what of every message posted to the receive handler and the cmdType
     * kept in MsgToSend, which is what the switches in request(), commondAnalyseData() and fail()
     * branch on.
     */
    private static final int WHAT_BOARDS_FOUND = 100;
    private static final int WHAT_ADDRESS = 101;
    private static final int WHAT_SLOT = 102;
    private static final int WHAT_SLOT_EXISTS = 103;
    private static final int WHAT_LIGHT = 104;
    private static final int WHAT_VALID = 105;
    private static final int WHAT_INVALID = 106;
    private static final int WHAT_SHIP = 107;
    private static final int WHAT_SHIP_TEST = 108;
    private static final int WHAT_SELECT = 109;
    private static final int WHAT_BUSY = 110;
    private static final int WHAT_READ_NEXT = 112;
    private static final int WHAT_OFF = 113;
    private static final int WHAT_OFF_DELAY = 114;
    private static final int WHAT_OFF_CHECK = 115;

    // The lattice board's commands, sent in the StandBase frame with id = board number and a
    // sequence number in sn; the board answers with cmd | 0x80, the same id and sn, and the data
    // noted after the arrow.
    private static final byte FRAME_QUERY_SLOT = 0x01;     // address -> address, slot state
    private static final byte FRAME_OPEN = 0x02;           // address -> address, result, 1 if closed by command
    private static final byte FRAME_CLOSE = 0x03;          // address -> address, result
    private static final byte FRAME_QUERY_ADDRESS = 0x04;  // none -> board number, rows, columns
    private static final byte FRAME_LIGHT = 0x05;          // min row, max row -> lit min row, max row
    private static final byte FRAME_NUM_SET = 0x06;        // row, column, 1 valid / 0 invalid -> the same
    /**
     * A reply's command byte is matched against the sent one with this bit set, e.g. an open,
     * 0x02, is answered by 0x82.
     */
    private static final int FRAME_REPLY = 0x80;
    // Slot states in a query reply: 0 closed, 1 open, 2 marked invalid, 0xFF no such slot. Results
    // of an open or close: 0 done, anything else the board's error code.
    private static final int SLOT_NONE = 0xFF;

    /**
     * A slot read stops at this address even when the board still reports a real state there, so
     * address 99 always ends the board.
     */
    private static final int MAX_ADDR = 99;
    // The first-flag query probes board numbers from the one given up to this one; VendProtoControl
    // registers what it found only when arg2 (the last number probed) is at least 9.
    private static final int BOARD_SCAN_LAST = 9;
    // A request waiting for the port is tried every 50 ms and given up after 40 tries or 2 s,
    // before the 3 s an unanswered command holds the port.
    private static final int BUSY_MAX_COUNT = 40;
    /**
     * Measured from the cmdTime stamped once in newMsg and kept across retries, so this bounds the
     * whole wait, not one try.
     */
    private static final long BUSY_OVER_TIME_SPAN = 2000;
    /**
     * Period in ms of MSG_OFF_CHECK; the first check comes this long after init.
     */
    private static final long OFF_CHECK_SPAN = 10000;
    /**
     * Used only on m_LatticeHandler, apart from the 100-115 codes that go to the receive handler.
     */
    private static final int MSG_OFF_CHECK = 1;

    /**
     * Static and shared by init, request and commondAnalyseData, so the busy check, the frame
     * record and the freeing of the port never interleave.
     */
    private static final Object CMD_LOCK = new Object();
    private static DriveControlLattice m_Instance = null;

    private volatile boolean m_bQueryingAllSlotNo = false;
    private volatile boolean m_bCanCabOff = false;
    // The board of the slot read in progress or last ended, for VendProtoControl's case 102.
    private volatile int m_iQuerySerptGrp = -1;
    /**
     * Board number of the slot read in progress, set together with m_iQuerySerptGrp when a read
     * starts.
     */
    private volatile byte m_bQueryBoardGrp = -1;
    /**
     * Command byte of the frame on the wire, compared with the reply's command in
     * commondAnalyseData.
     */
    private volatile int m_iFrameCmd = -1;
    /**
     * Starts at 0, so the first frame carries 1; request() cycles it through 1..255 and never
     * sends 0.
     */
    private volatile int m_iFrameSN = 0;
    /**
     * Cleared at the start of each search and filled with unsigned board numbers as text; a copy
     * goes out with 100.
     */
    private final List<String> m_FoundBoards = new CopyOnWriteArrayList<>();
    /**
     * Runs on its own HandlerThread, made once in init.
     */
    private Handler m_LatticeHandler = null;

    /**
     * Lazily made singleton; the class lock keeps two first callers from making two drivers.
     */
    public static synchronized DriveControlLattice getInstance() {
        if (null == m_Instance) {
            m_Instance = new DriveControlLattice();
        }
        return m_Instance;
    }

    /**
     * VendProtoControl calls this for every lattice port and again on each initialize(): the
     * newest handler gets the results, the thread and writer are made once. StandBase.init is not
     * used: its drive thread is shared with the stand board and opens port 1.
     */
    @Override
    public void init(Handler receiveHandler) {
        synchronized (CMD_LOCK) {
            TcnLog.getInstance().LoggerInfoForce(TAG, "init m_isInited: " + m_isInited);
            // Replaced before the inited check, so every call, even a repeated one, redirects
            // later results to the newest handler.
            m_ReceiveHandler = receiveHandler;
            if (m_isInited) {
                return;
            }
            HandlerThread thread = new HandlerThread("ThreadLattice");
            thread.start();
            m_LatticeHandler = new LatticeHandler(thread.getLooper());
            // Unanswered frames (84) come back here, not to VendProtoControl, whose 84 is the
            // spring board's.
            m_WriteThread = new WriteThread();
            m_WriteThread.setSendHandler(m_LatticeHandler);
            m_WriteThread.startWriteThreads();
            // Scheduled only on the first init, since later calls return above; it then
            // reschedules itself.
            m_LatticeHandler.sendEmptyMessageDelayed(MSG_OFF_CHECK, OFF_CHECK_SPAN);
            m_isInited = true;
        }
    }

    /**
     * Reads a board slot by slot from startSlotNo: one 102 (slot, state, MsgToSend) for each slot,
     * each next read going through 112, until the first address the board does not have, which
     * ends the board with 102 (that slot, 0xFF) after isQueryingAllSlotNo() turned false, and
     * the last board of the map the load with 103 (VendProtoControl's 145 and 191). With
     * bFirst the boards on the port are looked for instead: board numbers from boardGrp to 9 are
     * asked for their address and the ones that answer are posted as 100 (port, 9, their numbers).
     * bNext only tells that the read follows the board before.
     */
    public void sendCmdGetData(boolean bFirst, boolean bNext, int serGrpNo, int startSlotNo, int addrSlotNo, byte boardGrp) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendCmdGetData bFirst: " + bFirst + " bNext: " + bNext + " serGrpNo: " + serGrpNo
                + " startSlotNo: " + startSlotNo + " addrSlotNo: " + addrSlotNo + " boardGrp: " + boardGrp);
        // A search does not touch m_iQuerySerptGrp or the querying flag; only a slot read does.
        if (bFirst) {
            // Emptied before the first probe so boards from an earlier search are not reported
            // again.
            m_FoundBoards.clear();
            request(newMsg(serGrpNo, WHAT_BOARDS_FOUND, startSlotNo, addrSlotNo, boardGrp, null, null));
        } else {
            m_iQuerySerptGrp = serGrpNo;
            m_bQueryBoardGrp = boardGrp;
            // Set before the request so that isQueryingAllSlotNo() is already true when the first
            // 102 arrives.
            m_bQueryingAllSlotNo = true;
            request(newMsg(serGrpNo, WHAT_SLOT, startSlotNo, addrSlotNo, boardGrp, null, null));
        }
    }

    /**
     * The next read of a slot query or board search (112).
     */
    public void sendCmdGetData(MsgToSend msg) {
        // The 112 messages built in commondAnalyseData and searchNextBoard are fresh, so each step
        // gets its own retry count and 2 s limit.
        request(msg);
    }

    public void shipTest(int serGrpNo, int slotNo, int addrSlotNo, byte boardGrp) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "shipTest serGrpNo: " + serGrpNo + " slotNo: " + slotNo + " addrSlotNo: " + addrSlotNo + " boardGrp: " + boardGrp);
        // Stamped when asked, even if the request then waits for a busy port.
        m_lShipLastTime = System.currentTimeMillis();
        request(newMsg(serGrpNo, WHAT_SHIP_TEST, slotNo, addrSlotNo, boardGrp, null, null));
    }

    /**
     * 109 (slot, state): 0 when the door is there and closed, so the slot can sell.
     */
    public void reqSelectSlotNo(int serGrpNo, int slotNo, int addrSlotNo, byte boardGrp) {
        request(newMsg(serGrpNo, WHAT_SELECT, slotNo, addrSlotNo, boardGrp, null, null));
    }

    /**
     * Opens the door: 107 (slot, -1) when the command goes out, then 0 opened or 1 failed, with
     * the MsgToSend of the sale (errCode 0, the board's error code, or -1 for no answer).
     */
    public void ship(int serGrpNo, int slotNo, int addrSlotNo, byte boardGrp, String payMethod, String tradeNo) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "ship serGrpNo: " + serGrpNo + " slotNo: " + slotNo + " addrSlotNo: " + addrSlotNo
                + " boardGrp: " + boardGrp + " payMethod: " + payMethod + " tradeNo: " + tradeNo);
        m_lShipLastTime = System.currentTimeMillis();
        request(newMsg(serGrpNo, WHAT_SHIP, slotNo, addrSlotNo, boardGrp, payMethod, tradeNo));
    }

    public boolean isBusy() {
        // False before init, when there is no writer yet.
        return (null != m_WriteThread) && m_WriteThread.isBusyOrNotFinishOneMsg();
    }

    /**
     * 103 (slot, state), which VendProtoControl reports as loaded.
     */
    public void reqQuerySlotExists(int serGrpNo, int slotNo, int addrSlotNo, byte boardGrp) {
        request(newMsg(serGrpNo, WHAT_SLOT_EXISTS, slotNo, addrSlotNo, boardGrp, null, null));
    }

    /**
     * 101 (the board number the board answers with, its number of doors); -1 doors for no answer.
     */
    public void reqQueryAddress(int serGrpNo, byte boardGrp) {
        // The address query carries no data, so slot and address are 0.
        request(newMsg(serGrpNo, WHAT_ADDRESS, 0, 0, boardGrp, null, null));
    }

    /**
     * 104 (first, last row the board lit); -1, -1 for no answer.
     */
    public void reqLightSet(int serGrpNo, int minRow, int maxRow, byte boardGrp) {
        MsgToSend msg = newMsg(serGrpNo, WHAT_LIGHT, 0, 0, boardGrp, null, null);
        // The rows travel in pram1 and pram2 and are cut to one byte each in request(), so a value
        // of 256 goes out as 0.
        msg.setPram1(minRow);
        msg.setPram2(maxRow);
        request(msg);
    }

    /**
     * 105 (machine group ID, column, Integer row) once the board took it.
     */
    public void LatticeNumSetValid(int serGrpNo, int row, int colum, byte boardGrp) {
        reqLatticeNumSet(WHAT_VALID, serGrpNo, row, colum, boardGrp);
    }

    /**
     * 106, as 105.
     */
    public void LatticeNumSetInvalid(int serGrpNo, int row, int colum, byte boardGrp) {
        reqLatticeNumSet(WHAT_INVALID, serGrpNo, row, colum, boardGrp);
    }

    private void reqLatticeNumSet(int cmdType, int serGrpNo, int row, int colum, byte boardGrp) {
        MsgToSend msg = newMsg(serGrpNo, cmdType, 0, 0, boardGrp, null, null);
        msg.setPram1(row);
        msg.setPram2(colum);
        request(msg);
    }

    /**
     * True once the board of the last door opened said it closes its doors by command.
     */
    public boolean isCanCabOff() {
        return m_bCanCabOff;
    }

    /**
     * 114 with the door's MsgToSend after delaySeconds.
     */
    public void reqLatticeOffDelay(int serialType, int slotNo, int addrNum, byte boardGrp, int delaySeconds) {
        reqLatticeOffDelay(newMsg(serialType, WHAT_OFF, slotNo, addrNum, boardGrp, null, null), delaySeconds);
    }

    public void reqLatticeOffDelay(MsgToSend msg, int delaySeconds) {
        // Delay is turned into ms in long arithmetic, e.g. 5 s gives 5000 ms; arg2 keeps the
        // seconds.
        sendMessageDelay(WHAT_OFF_DELAY, msg.getSlotNo(), delaySeconds, delaySeconds * 1000L, new MsgToSend(msg));
    }

    /**
     * Closes the door: 113 (slot, -1) when the command goes out, then 1 closed or 0 failed. A door
     * already closed is closed again.
     */
    public void reqLatticeOff(int serGrpNo, int slotNo, int addrSlotNo, byte boardGrp) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "reqLatticeOff serGrpNo: " + serGrpNo + " slotNo: " + slotNo + " addrSlotNo: " + addrSlotNo + " boardGrp: " + boardGrp);
        request(newMsg(serGrpNo, WHAT_OFF, slotNo, addrSlotNo, boardGrp, null, null));
    }

    public boolean isQueryingAllSlotNo() {
        return m_bQueryingAllSlotNo;
    }

    @Override
    public int getCurrentSerptGrp() {
        return m_iQuerySerptGrp;
    }

    @Override
    public byte getCurrentGroupNumber() {
        return m_bQueryBoardGrp;
    }

    /**
     * Time of the last ship or ship test, in ms.
     */
    public long getCurrentShipTime() {
        return m_lShipLastTime;
    }

    /**
     * A request that met a busy port (110): given up with 110 (cmdType, -1) once tried too often
     * or too long, and then reported as if the board had not answered; else tried again.
     */
    public void handleBusyMessage(MsgToSend msg) {
        if (null == msg) {
            return;
        }
        // The absolute value keeps a clock set backwards from making the wait look negative and
        // never expire.
        long abTimeSpan = Math.abs(System.currentTimeMillis() - msg.getCmdTime());
        // currentCount starts at 0 and rises once per retry, so the count limit allows 41 retries,
        // about 2.05 s at 50 ms each; the 2 s limit is checked as well, and whichever is exceeded
        // first ends the waiting.
        if ((msg.getCurrentCount() > msg.getMaxCount()) || (abTimeSpan > msg.getOverTimeSpan())) {
            TcnLog.getInstance().LoggerInfoForce(TAG, "handleBusyMessage give up cmdType: " + msg.getCmdType() + " slotNo: " + msg.getSlotNo()
                    + " getCurrentCount: " + msg.getCurrentCount() + " abTimeSpan: " + abTimeSpan);
            // arg2 -1 marks the give-up; a 110 for a retry carries the serial group there instead.
            sendMessage(WHAT_BUSY, msg.getCmdType(), -1, new MsgToSend(msg));
            fail(msg);
            return;
        }
        // The same object goes round again, so the count and first cmdTime carry into the next
        // check.
        msg.setCurrentCount(msg.getCurrentCount() + 1);
        request(msg);
    }

    private static MsgToSend newMsg(int serGrpNo, int cmdType, int slotNo, int addrSlotNo, byte boardGrp, String payMethod, String tradeNo) {
        // Every request starts with count 0, BUSY_MAX_COUNT as its limit, the current time as
        // cmdTime and BUSY_OVER_TIME_SPAN as its time limit.
        return new MsgToSend(serGrpNo, cmdType, slotNo, addrSlotNo, 0, BUSY_MAX_COUNT, -1, false, boardGrp,
                System.currentTimeMillis(), BUSY_OVER_TIME_SPAN, payMethod, tradeNo, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Writes the frame of msg's command, or, while a frame is on the wire, posts 110 (cmdType,
     * serial group, msg) after 50 ms.
     */
    private void request(MsgToSend msg) {
        synchronized (CMD_LOCK) {
            // Checked inside the lock, so two callers cannot both find the port free and write at
            // once.
            if (isBusy()) {
                // The caller gets msg itself back as 110 and is to hand it to handleBusyMessage.
                sendMessageDelay(WHAT_BUSY, msg.getCmdType(), msg.getSerialType(), 50, msg);
                return;
            }
            // Addresses above 127 become negative bytes but keep the same bits on the wire.
            byte addr = (byte) msg.getAddrNum();
            byte cmd;
            byte[] data;
            switch (msg.getCmdType()) {
                case WHAT_SHIP:
                case WHAT_SHIP_TEST:
                    cmd = FRAME_OPEN;
                    data = new byte[]{addr};
                    // The "going out" notice is posted before the frame is written, so it always
                    // comes ahead of the result.
                    sendMessage(msg.getCmdType(), msg.getSlotNo(), -1, new MsgToSend(msg));
                    break;
                case WHAT_OFF:
                    cmd = FRAME_CLOSE;
                    data = new byte[]{addr};
                    sendMessage(WHAT_OFF, msg.getSlotNo(), TcnVendEventResultID.OFF_CLOSING, new MsgToSend(msg));
                    break;
                case WHAT_BOARDS_FOUND:
                case WHAT_ADDRESS:
                    cmd = FRAME_QUERY_ADDRESS;
                    // The address query is sent with no data bytes.
                    data = null;
                    break;
                case WHAT_LIGHT:
                    cmd = FRAME_LIGHT;
                    data = new byte[]{(byte) msg.getPram1(), (byte) msg.getPram2()};
                    break;
                case WHAT_VALID:
                case WHAT_INVALID:
                    cmd = FRAME_NUM_SET;
                    // E.g. row 2, column 3 marked valid goes out as {2, 3, 1}; invalid as {2, 3,
                    // 0}.
                    data = new byte[]{(byte) msg.getPram1(), (byte) msg.getPram2(), (byte) ((WHAT_VALID == msg.getCmdType()) ? 1 : 0)};
                    break;
                // Slot read, slot-exists and select all ask for the slot state.
                default:
                    cmd = FRAME_QUERY_SLOT;
                    data = new byte[]{addr};
                    break;
            }
            // Recorded while the lock is held, and commondAnalyseData takes the same lock, so a
            // reply is never checked against the record of an earlier frame.
            m_currentSendMsg = msg;
            m_iFrameCmd = cmd;
            // E.g. 254 gives 255, and 255 gives (255 % 255) + 1 = 1.
            m_iFrameSN = (m_iFrameSN % 255) + 1;
            sendCMD(msg.getCmdType(), cmd, msg.getBoardGrp(), (byte) m_iFrameSN, data);
        }
    }

    @Override
    public void OnSetOverTimeSpan(int cmdType) {
        // An absent board is found by its silence, so the board search waits less.
        m_lCmdOverTimeSpan = (WHAT_BOARDS_FOUND == cmdType) ? 500 : 3000;
    }

    /**
     * A reply frame from protocolAnalyse. Only the answer to the frame on the wire counts (same
     * command, board and sequence number); it frees the port and is reported.
     */
    @Override
    public void commondAnalyseData(int cmdType, int nextCmd, String cmd, String id, String sn, String content) {
        MsgToSend msg;
        synchronized (CMD_LOCK) {
            // A reply is dropped when the port is no longer waiting, which covers late answers
            // after a timeout, or when command, sequence or board differ; the board is compared as
            // a byte, so id "FF" (255) matches board -1.
            if (!m_WriteThread.isBusy() || (Integer.parseInt(cmd, 16) != (m_iFrameCmd | FRAME_REPLY))
                    || (Integer.parseInt(sn, 16) != m_iFrameSN) || ((byte) Integer.parseInt(id, 16) != m_currentSendMsg.getBoardGrp())) {
                TcnLog.getInstance().LoggerError(TAG, "commondAnalyseData not waited for cmd: " + cmd + " id: " + id + " sn: " + sn);
                return;
            }
            // Copied before the port is freed, since a request made after that point replaces
            // m_currentSendMsg.
            msg = new MsgToSend(m_currentSendMsg);
            m_WriteThread.setBusy(false);
        }
        // Decoding and posting run outside the lock, so a handler that sends a new request at once
        // is not held up.
        byte[] data = TcnUtility.hexStringToBytes(content);
        int slotNo = msg.getSlotNo();
        switch (msg.getCmdType()) {
            case WHAT_SLOT: {
                // data[0] is the address echoed back and data[1] the state.
                int state = data[1] & 0xFF;
                // E.g. address 99 ends the board whatever its state, and 0xFF at any address does
                // too.
                if ((SLOT_NONE == state) || (msg.getAddrNum() >= MAX_ADDR)) {
                    endBoard(msg, state);
                    // The last board of the map ends the load, as the spring driver's does with 1.
                    GroupInfo next = BoardGroupControl.getInstance().getGroupInfoNext(msg.getSerialType(), msg.getBoardGrp());
                    // No next group, or one with a negative ID, means this was the last board of
                    // the map.
                    if ((null == next) || (next.getID() < 0)) {
                        sendMessage(WHAT_SLOT_EXISTS, slotNo, state, null);
                    }
                } else {
                    sendMessage(WHAT_SLOT, slotNo, state, msg);
                    // The next slot is read through VendProtoControl (112), so other commands
                    // wait no longer than one slot.
                    sendMessage(WHAT_READ_NEXT, slotNo + 1, msg.getAddrNum() + 1,
                            newMsg(msg.getSerialType(), WHAT_SLOT, slotNo + 1, msg.getAddrNum() + 1, msg.getBoardGrp(), null, null));
                }
                break;
            }
            case WHAT_SLOT_EXISTS:
            case WHAT_SELECT:
                sendMessage(msg.getCmdType(), slotNo, data[1] & 0xFF, null);
                break;
            case WHAT_SHIP:
            case WHAT_SHIP_TEST:
                // The third byte is optional; a two-byte reply leaves the flag false.
                m_bCanCabOff = (data.length > 2) && (1 == data[2]);
                msg.setErrCode(data[1] & 0xFF);
                // errCode keeps the board's code unsigned, while arg2 folds it to 0 for success
                // and 1 for any error.
                sendMessage(msg.getCmdType(), slotNo, (0 == data[1]) ? 0 : 1, msg);
                break;
            case WHAT_OFF:
                msg.setErrCode(data[1] & 0xFF);
                sendMessage(WHAT_OFF, slotNo, (0 == data[1]) ? TcnVendEventResultID.OFF_SUCCESS : TcnVendEventResultID.OFF_FAIL, msg);
                break;
            case WHAT_BOARDS_FOUND:
                // Masked so board 200 is stored as "200", not "-56"; only boards that answered are
                // added.
                m_FoundBoards.add(String.valueOf(msg.getBoardGrp() & 0xFF));
                searchNextBoard(msg);
                break;
            case WHAT_ADDRESS:
                // The door count is rows times columns, e.g. 4 rows of 6 give 24.
                sendMessage(WHAT_ADDRESS, data[0] & 0xFF, (data[1] & 0xFF) * (data[2] & 0xFF), null);
                break;
            case WHAT_LIGHT:
                sendMessage(WHAT_LIGHT, data[0] & 0xFF, data[1] & 0xFF, null);
                break;
            case WHAT_VALID:
            case WHAT_INVALID: {
                // VendProtoControl removes the column by the value it sent and sends the next one
                // to the group in arg1.
                GroupInfo info = BoardGroupControl.getInstance().getGroupInfo(msg.getSerialType(), msg.getBoardGrp());
                // The column goes in arg2 and the row is boxed as obj; arg1 is -1 when the board's
                // group is not in the map.
                sendMessage(msg.getCmdType(), (null == info) ? -1 : info.getID(), msg.getPram2(), Integer.valueOf(msg.getPram1()));
                break;
            }
            default:
                break;
        }
    }

    /**
     * What a command that got no answer, or was given up, reports: a ship or test failed, a close
     * failed, a slot not there, the end of the board being read, the next board searched.
     */
    private void fail(MsgToSend msg) {
        // Copy given errCode -1, the value the ship and close results carry for no answer.
        MsgToSend failed = new MsgToSend(msg);
        failed.setErrCode(-1);
        switch (msg.getCmdType()) {
            case WHAT_SHIP:
            case WHAT_SHIP_TEST:
                sendMessage(msg.getCmdType(), msg.getSlotNo(), 1, failed);
                break;
            case WHAT_OFF:
                sendMessage(WHAT_OFF, msg.getSlotNo(), TcnVendEventResultID.OFF_FAIL, failed);
                break;
            case WHAT_SLOT_EXISTS:
            case WHAT_SELECT:
                // 0xFF reads as "no such slot", so a select that got no answer never lets the slot
                // sell.
                sendMessage(msg.getCmdType(), msg.getSlotNo(), SLOT_NONE, null);
                break;
            case WHAT_SLOT:
                // Unlike a reply of 0xFF, this posts no 103, even for the last board of the map.
                endBoard(failed, SLOT_NONE);
                break;
            case WHAT_BOARDS_FOUND:
                // A silent board number is skipped without being added, and the search goes on.
                searchNextBoard(msg);
                break;
            case WHAT_ADDRESS:
                // arg1 is the board number asked, since none answered.
                sendMessage(WHAT_ADDRESS, msg.getBoardGrp() & 0xFF, -1, null);
                break;
            case WHAT_LIGHT:
                sendMessage(WHAT_LIGHT, -1, -1, null);
                break;
            default:
                TcnLog.getInstance().LoggerError(TAG, "fail cmdType: " + msg.getCmdType());
                break;
        }
    }

    private void endBoard(MsgToSend msg, int state) {
        m_bQueryingAllSlotNo = false;
        sendMessage(WHAT_SLOT, msg.getSlotNo(), state, msg);
    }

    /**
     * After the board search asked one board number: the next through 112, or, after number 9,
     * 100 with the boards found. With none found, the slot load ends (102 with slot -1).
     */
    private void searchNextBoard(MsgToSend msg) {
        int board = msg.getBoardGrp() & 0xFF;
        // E.g. from 1, numbers 1 to 8 each lead to the next and 9 reports; a start above 9 reports
        // after one probe, with that number as arg2.
        if (board < BOARD_SCAN_LAST) {
            sendMessage(WHAT_READ_NEXT, board + 1, -1,
                    newMsg(msg.getSerialType(), WHAT_BOARDS_FOUND, msg.getSlotNo(), msg.getAddrNum(), (byte) (board + 1), null, null));
        } else if (m_FoundBoards.isEmpty()) {
            TcnLog.getInstance().LoggerErrorForce(TAG, "searchNextBoard no board on serGrpNo: " + msg.getSerialType());
            // 102 with slot -1 and 0xFF tells the caller the load is over with nothing read.
            sendMessage(WHAT_SLOT, -1, SLOT_NONE, null);
        } else {
            TcnLog.getInstance().LoggerInfoForce(TAG, "searchNextBoard serGrpNo: " + msg.getSerialType() + " boards: " + m_FoundBoards);
            // arg2 is the last number probed; the list is a snapshot, so the next search's clear()
            // does not reach it.
            sendMessage(WHAT_BOARDS_FOUND, msg.getSerialType(), board, new ArrayList<>(m_FoundBoards));
        }
    }

    /**
     * The driver's own thread: the writer's no-answer reports and the close check, which posts
     * 115 every 10 s for VendProtoControl to close doors left open.
     */
    private class LatticeHandler extends Handler {
        LatticeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A no-answer report carries the MsgToSend of the frame that timed out in obj.
            if (WriteThread.SERIAL_PORT_RECEIVE_NO_DATA == msg.what) {
                TcnLog.getInstance().LoggerInfoForce(TAG, "no reply cmdType: " + msg.arg1 + " slotNo: " + msg.arg2);
                fail((MsgToSend) msg.obj);
            } else if (MSG_OFF_CHECK == msg.what) {
                DriveControlLattice.this.sendMessage(WHAT_OFF_CHECK, -1, -1, null);
                // Reposts itself, so the check repeats for as long as the thread's looper runs.
                sendEmptyMessageDelayed(MSG_OFF_CHECK, OFF_CHECK_SPAN);
            }
        }
    }
}
