/*
 * Implements the framed serial protocol for a controller board: it builds STX/ETX commands, hands
 * them to a WriteThread, and puts replies back together from raw byte chunks. init starts a static
 * HandlerThread whose DriveHandler opens the serial port, takes each incoming chunk, turns it into
 * hex text and feeds protocolAnalyse. protocolAnalyse cuts complete frames out of the shared text
 * buffer and passes each one to commondAnalyse and then to the commondAnalyseData hook. Results
 * and busy notices go back through the receive handler given to init. writeData clears the reply
 * buffer before every send, so the text parsed next belongs to the command written last.
 */
package com.ys.springboard.stand5inch;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ys.springboard.DriveControl.CrcUtil;
import com.ys.springboard.DriveControl.MsgToSend;
import com.ys.springboard.DriveControl.WriteThread;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.android_serialport_api.SerialPortController;
import com.ys.springboard.vend.TcnLog;

import java.util.Arrays;

/**
 * Most protocol-specific steps are empty or pass-through public methods here (sendInitCmd,
 * OnSendMassageHandlePre, isNotShowLog, showLog, commondAnalyseData, OnInit, OnQueryMachineInfo),
 * so this class alone only frames, sends and splits messages.
 */
public class StandBase {

    private static final String TAG = "StandBase";

    /**
     * Start and end marker bytes of every frame; getCMD writes them and protocolAnalyse searches
     * the hex text for "02" and "03".
     */
    public static final byte CMD_STX = (byte) 0x02;
    public static final byte CMD_ETX = (byte) 0x03;

    public static final int ERR_CODE_0 = 0;
    public static final int ERR_CODE_255 = 255;

    public static final int ERR_CODE_UNKNOW = -99999;

    public static final int SHIP_STATUS_INVALID = -1;
    public static final int SHIP_STATUS_SHIPING = 1;
    public static final int SHIP_STATUS_SUCCESS = 2;
    public static final int SHIP_STATUS_FAIL = 3;
    public static final int SHIP_STATUS_SUCCESS_FREE = 5;

    public static final int STATUS_INVALID = -1;
    public static final int STATUS_FREE = 1;
    public static final int STATUS_BUSY = 2;
    public static final int STATUS_WAIT_TAKE_GOODS = 3;
    public static final int STATUS_HEATING = 4;
    public static final int STATUS_HEATING_START = 5;
    public static final int STATUS_HEATING_END = 6;

    public static final int DO_NONE = -1;
    public static final int DO_START = 0;
    public static final int DO_END = 1;

    public static final int SUCCESS = 0;
    public static final int FAIL = -1;

    public static final int GOODS_STATUS_NO_GOODS = 0;
    public static final int GOODS_STATUS_HAVE_GOODS = 1;

    public static final int DOOR_STATUS_CHANGE = 1;
    public static final int DOOR_OPEN = 0;
    public static final int DOOR_CLOSE = 1;

    /**
     * These codes are used as Message.what values; CMD_INITED is posted to the drive handler one
     * second after the looper starts, and CMD_REQ_MACHINE also triggers OnQueryMachineInfo there.
     */
    public static final int CMD_INITED = 3600;
    public static final int CMD_REQ_MACHINE = 3601;

    public static final int CMD_QUERY_STATUS_INIT = 2504;

    public static final int CMD_QUERY_STATUS = 3605;
    public static final int CMD_SELECT_SLOTNO = 3606;
    public static final int CMD_SHIP = 3607;
    public static final int CMD_SHIP_TEST = 3608;
    public static final int CMD_CLEAN_FAULTS = 3610;
    public static final int CMD_QUERY_PARAMETERS = 3611;
    public static final int CMD_SET_PARAMETERS = 3612;
    public static final int CMD_QUERY_WORK_STATUS = 3613;
    public static final int CMD_SET_ID = 3614;
    public static final int CMD_READ_REAL_STATUS_LOOP = 3616;

    public static final int CMD_ACTION_DO = 3620;
    public static final int CMD_QUERY_BOARD_INFO_UPDATE = 3621;
    public static final int CMD_QUERY_MACHINE_INFO = 3622;
    public static final int CMD_UPDATE_SOFT = 3623;

    public static final int CMD_QUERY_SLOTNO_EXISTS = 3630;
    public static final int CMD_DETECT_SHIP_TO_SELECT = 3631;
    public static final int CMD_READ_CURRENT_TEMP = 3635;
    public static final int CMD_READ_CURRENT_TEMP_LOOP = 3636;
    public static final int CMD_READ_DOOR_STATUS = 3637;
    public static final int CMD_QUERY_SLOTNO_GOODS_STATUS = 3640;

    public static final int CMD_QUERY_TO_SHIP = 3660;
    public static final int CMD_QUERY_TO_SHIP_TEST = 3661;
    public static final int CMD_QUERY_SHIP_STATUS = 3670;
    public static final int CMD_QUERY_SHIP_TEST_STATUS = 3671;

    public static final int CMD_QUERY_SHIP_STATUS_LOOP = 3672;
    public static final int CMD_QUERY_SHIP_TEST_STATUS_LOOP = 3673;

    public static final int CMD_REQ_DO_UPDATA_INDEPEND_SERIP = 3681;
    public static final int CMD_REQ_DO_UPDATA = 3682;
    public static final int CMD_REQ_NO_FILE = 3683;
    public static final int CMD_REQ_UPDATA = 3684;
    public static final int CMD_UPDATA_DATA = 3685;
    public static final int CMD_UPDATA_END = 3686;
    public static final int CMD_CHECK_SERIPORT = 3687;
    public static final int CMD_UPDATA_NEXT = 3688;

    public static final int CMD_BUSY = 3690;

    public static final int GROUP_SERIPORT_1 = 1;
    public static final int GROUP_SERIPORT_2 = 2;
    public static final int GROUP_SERIPORT_3 = 3;
    public static final int GROUP_SERIPORT_4 = 4;

    public static final int SERIAL_PORT_TYPE_MDB = 6;
    public static final int MACHINE_TYPE_NONE = -1;

    public static final int CMD_INVALID = -1;
    /**
     * These fields are volatile because the drive thread, the write path and callers read and
     * write them without locks.
     */
    public volatile int m_iShipStatus = SHIP_STATUS_INVALID;
    public volatile int m_iShipStatusTest = SHIP_STATUS_INVALID;
    /**
     * m_iCmdType and m_iNextCmd are passed unchanged to commondAnalyse for every frame parsed, so
     * they must describe the command in flight before its reply arrives.
     */
    public volatile int m_iCmdType = CMD_INVALID;
    public volatile int m_iNextCmd = CMD_INVALID;
    public volatile int m_iActionType = -1;
    public volatile int m_iAction = -1;
    public volatile int m_iQueryStatus = -1;
    public volatile int m_iMachieType = -1;
    public volatile int m_iID = 0;
    public volatile int m_iSN = 0;
    public volatile int m_iSNPre = -1;
    public volatile int m_iSNQuery = 0;
    public volatile int m_iSNQueryPre = -1;

    public volatile boolean m_isInited = false;
    public volatile boolean m_bBoardInited = false;
    public volatile boolean m_bIsUpdating = false;
    public volatile boolean m_bHaveTemp = false;
    public volatile boolean m_bDoorOpen = false;

    /**
     * Set to true by commondAnalyse as soon as any complete frame is parsed; nothing shown sets it
     * back to false.
     */
    private volatile boolean m_bIsSeriPortOK = false;

    public volatile int m_iOpenedCount = 0;
    public volatile int m_iReUpdaeCount = -1;
    public volatile int m_iQueryStartSlotNo = 1;
    public volatile int m_iMaxSlotNo = 100;


    public volatile long m_lShipLastTime = 1;
    /**
     * The 1000 default is overwritten on every writeData by OnSetOverTimeSpan, which uses 6000 for
     * CMD_UPDATE_SOFT and 3000 otherwise.
     */
    public volatile long m_lCmdOverTimeSpan = 1000;
    public volatile byte[] m_currentBytessMsgSend = null;
    public String m_strVersionNameSoft = null;
    /**
     * Holds received data as upper- or lower-case hex text, two characters per byte, so byte
     * boundaries are the even offsets.
     */
    public volatile StringBuffer m_read_sbuff = new StringBuffer();
    public volatile MsgToSend m_currentSendMsg = new MsgToSend();

    public Handler m_ReceiveHandler = null;
    public Handler m_DriveHandler = null;
    public WriteThread m_WriteThread = null;

    /**
     * Calls after m_isInited is set return at once. Because m_ThreadDrive is static, starting a
     * new drive thread here first stops any thread already started by another instance.
     */
    public void init(Handler handlerReceive) {


        TcnLog.getInstance().LoggerInfoForce(TAG, "init  m_isInited: " + m_isInited);
        if (m_isInited) {
            return;
        }
        // Must be set before the thread starts, since every sendMessage and sendBusyMessage call
        // drops its message while this handler is null.
        m_ReceiveHandler = handlerReceive;

        if (null != m_ThreadDrive) {
            m_ThreadDrive.quit();
            m_ThreadDrive = null;
        }

        m_ThreadDrive = new ThreadDrive("ThreadDrive");
        m_ThreadDrive.setPriority(Thread.MAX_PRIORITY);
        m_ThreadDrive.start();
    }

    public void sendInitCmd() {
    }


    /**
     * Returning null or an empty array keeps the original bytes in writeData; bEqual tells whether
     * these bytes match the last frame sent.
     */
    public byte[] OnSendMassageHandlePre(int groupPort, int cmdTpye, byte[] infoBytes, boolean bEqual) {
        return null;
    }

    /**
     * False when either array is null, so the first send after start never counts as a repeat.
     */
    public boolean isMsgSendSame(byte[] bytesMsgToSend) {
        boolean bRet = false;
        if (null == bytesMsgToSend) {
            return bRet;
        }
        if (null == m_currentBytessMsgSend) {
            return bRet;
        }

        bRet = Arrays.equals(bytesMsgToSend, m_currentBytessMsgSend);
        return bRet;
    }

    public boolean isNotShowLog(int cmdType, boolean bNotShowLog, byte[] bytesMsgToSend) {
        return bNotShowLog;
    }

    public boolean showLog(int cmdType, int nextCmdType, String cmdData) {
        boolean bRet = true;
        return bRet;
    }


    public int getSN() {
        return m_iSN;
    }

    public int getCurrentSerptGrp() {
        return m_currentSendMsg.getSerialType();
    }

    public byte getCurrentGroupNumber() {
        return m_currentSendMsg.getBoardGrp();
    }

    public boolean isDoorOpen() {
        return m_bDoorOpen;
    }

    /**
     * Messages are silently dropped while no receive handler has been given through init.
     */
    public void sendMessage(int cmd, int arg1, int arg2, Object obj) {
        if (null == m_ReceiveHandler) {
            return;
        }

        Message message = m_ReceiveHandler.obtainMessage();


        message.what = cmd;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;

        m_ReceiveHandler.sendMessage(message);
    }

    public void sendMessageDelay(int cmd, int arg1, int arg2, long sendtime, Object obj) {
        if (null == m_ReceiveHandler) {
            return;
        }

        Message message = m_ReceiveHandler.obtainMessage();
        message.what = cmd;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;

        m_ReceiveHandler.sendMessageDelayed(message, sendtime);
    }

    public void sendMessageDriveDelay(int cmd, int arg1, int arg2, long sendtime, Object obj) {
        if (null == m_DriveHandler) {
            return;
        }

        Message message = m_DriveHandler.obtainMessage();
        message.what = cmd;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;

        m_DriveHandler.sendMessageDelayed(message, sendtime);
    }

    /**
     * True when either the normal or the test delivery is in the shipping state.
     */
    public boolean isShiping() {
        boolean bRet = false;
        if (SHIP_STATUS_SHIPING == m_iShipStatus) {
            bRet = true;
        } else if (SHIP_STATUS_SHIPING == m_iShipStatusTest) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Only busy, waiting-for-pickup and heating block the next delivery; HEATING_START and
     * HEATING_END do not.
     */
    public boolean isCannotShipNext() {

        boolean bRet = false;
        if ((STATUS_BUSY == m_iQueryStatus) || (STATUS_WAIT_TAKE_GOODS == m_iQueryStatus) || (STATUS_HEATING == m_iQueryStatus)) {
            bRet = true;
        }
        return bRet;
    }

    public boolean isSeriPortOK() {
        return m_bIsSeriPortOK;
    }

    /**
     * Builds a fresh MsgToSend for each call, so later calls cannot change it, and posts it to the
     * receive handler after 50 ms with what = CMD_BUSY, arg1 = cmdType and arg2 = serptGrp.
     */
    public void sendBusyMessage(int serptGrp, int cmdType, int slotNO, int addrNumCurrent, int maxCount,
                                boolean bFlag, byte boardGrp, long timeoutTimeSpan, String paymethod, String tradeNo, int heat,
                                int slotShipMode, int shipData1, int shipData2, int shipData3, int shipData4, int shipData5, int shipData6,
                                int param1, int param2, int data, int valInt, String value, boolean bValue) {
        if (null == m_ReceiveHandler) {
            return;
        }

        // The slot number modulo 100 gives the address within a board, e.g. slot 215 gives address
        // 15.
        int addrNum = slotNO % 100;

        long currentime = System.currentTimeMillis();
        MsgToSend msfSend = new MsgToSend(serptGrp, cmdType, slotNO, addrNum, addrNumCurrent, maxCount, -1, bFlag, boardGrp, currentime, timeoutTimeSpan,
                paymethod, tradeNo, heat, slotShipMode, shipData1, shipData2, shipData3, shipData4, shipData5, shipData6);

        msfSend.setBValue(bValue);

        msfSend.setPram1(param1);
        msfSend.setPram2(param2);
        msfSend.setDataInt(data);
        msfSend.setValueInt(valInt);
        msfSend.setValue(value);


        Message messageOut = m_ReceiveHandler.obtainMessage();
        messageOut.what = CMD_BUSY;
        messageOut.arg1 = cmdType;
        messageOut.arg2 = serptGrp;
        messageOut.obj = msfSend;
        m_ReceiveHandler.sendMessageDelayed(messageOut, 50);
    }

    /**
     * Same as the overload above, except the caller chooses the Message.what code instead of
     * CMD_BUSY.
     */
    public void sendBusyMessage(int busyCmdType, int serptGrp, int cmdType, int slotNO, int addrNumCurrent, int maxCount,
                                boolean bFlag, byte boardGrp, long timeoutTimeSpan, String paymethod, String tradeNo, int heat,
                                int slotShipMode, int shipData1, int shipData2, int shipData3, int shipData4, int shipData5, int shipData6,
                                int param1, int param2, int data, int valInt, String value, boolean bValue) {
        if (null == m_ReceiveHandler) {
            return;
        }

        int addrNum = slotNO % 100;

        long currentime = System.currentTimeMillis();
        MsgToSend msfSend = new MsgToSend(serptGrp, cmdType, slotNO, addrNum, addrNumCurrent, maxCount, -1, bFlag, boardGrp, currentime, timeoutTimeSpan,
                paymethod, tradeNo, heat, slotShipMode, shipData1, shipData2, shipData3, shipData4, shipData5, shipData6);

        msfSend.setBValue(bValue);

        msfSend.setPram1(param1);
        msfSend.setPram2(param2);
        msfSend.setDataInt(data);
        msfSend.setValueInt(valInt);
        msfSend.setValue(value);


        Message messageOut = m_ReceiveHandler.obtainMessage();
        messageOut.what = busyCmdType;
        messageOut.arg1 = cmdType;
        messageOut.arg2 = serptGrp;
        messageOut.obj = msfSend;
        m_ReceiveHandler.sendMessageDelayed(messageOut, 50);
    }

    /**
     * Reuses the single m_currentSendMsg object and overwrites all its fields, so any earlier
     * reference to it shows the new values. writeData later reads its serial type to choose the
     * port.
     */
    public MsgToSend getCurrentMessage(int serptGrp, int cmdType, int slotNO, int addrNumCurrent, int maxCount, byte boardGrp, long timeoutTimeSpan,
                                       String paymethod, String tradeNo, int heat, int slotShipMode,
                                       int shipData1, int shipData2, int shipData3, int shipData4, int shipData5, int shipData6,
                                       int param1, int param2, int data, int valInt, String value) {

        long currentime = System.currentTimeMillis();
        if (null == m_currentSendMsg) {
            m_currentSendMsg = new MsgToSend(serptGrp, cmdType, slotNO, addrNumCurrent, 0, maxCount, -1, false,
                    boardGrp, currentime, timeoutTimeSpan, paymethod, tradeNo, heat, slotShipMode,
                    shipData1, shipData2, shipData3, shipData4, shipData5, shipData6);
        } else {
            m_currentSendMsg.setMsgToSend(serptGrp, cmdType, slotNO, addrNumCurrent, 0, maxCount, -1, false,
                    boardGrp, currentime, timeoutTimeSpan, paymethod, tradeNo, heat, slotShipMode,
                    shipData1, shipData2, shipData3, shipData4, shipData5, shipData6);
        }

        m_currentSendMsg.setPram1(param1);
        m_currentSendMsg.setPram2(param2);
        m_currentSendMsg.setDataInt(data);
        m_currentSendMsg.setValueInt(valInt);
        m_currentSendMsg.setValue(value);

        return m_currentSendMsg;
    }

    /**
     * The byte id and sn are widened to int with sign, so 0x80 is stored as -128.
     */
    public void sendCMD(int cmdType, byte CMD, byte id, byte sn, byte[] value) {
        m_iID = id;
        m_iSN = sn;
        byte[] cmdData = getCMD(CMD, id, sn, value);
        writeData(cmdType, cmdData);
    }

    /**
     * Layout: STX, 2-byte big-endian length, cmd, id, sn, value bytes, ETX, then two bytes for the
     * CRC. The length counts everything after the first six bytes, e.g. a 2-byte value gives an
     * 11-byte array and a length field of 00 05. With no value it is 9 bytes with length 00 03.
     */
    public byte[] getCMD(byte CMD, byte id, byte sn, byte[] value) {
        byte[] CmdData = null;
        if (value != null && value.length > 0) {
            CmdData = new byte[9 + value.length];
            System.arraycopy(value, 0, CmdData, 6, value.length);
        } else {
            CmdData = new byte[9];
        }
        CmdData[0] = StandBase.CMD_STX;
        CmdData[1] = (byte) ((CmdData.length - 6) / 256);
        CmdData[2] = (byte) ((CmdData.length - 6) % 256);
        CmdData[3] = CMD;
        CmdData[4] = id;
        CmdData[5] = sn;
        // ETX sits third from the end; the last two bytes stay zero until the array goes through
        // CrcUtil.getCrc.
        CmdData[CmdData.length - 3] = StandBase.CMD_ETX;
        CmdData = getDataCrc(CmdData);
        return CmdData;
    }

    /**
     * Adds bytes with 8-bit wrap-around, e.g. 0x80 + 0x90 = 0x110, which is kept as 0x10.
     */
    public byte getSumVerify(byte... data) {
        byte by = 0;
        for (int i = 0; i < data.length; i++) {
            by += data[i];
        }
        return by;

    }

    /**
     * XOR of all bytes, e.g. 0x02 ^ 0x03 = 0x01; null or empty input gives 0.
     */
    public byte getCheckXorData(byte... datas) {

        byte bCheck = 0;
        if (null == datas) {
            return bCheck;
        }

        int iLength = datas.length;
        if (iLength < 1) {
            return bCheck;
        }
        byte temp = datas[0];

        for (int i = 1; i < datas.length; i++) {
            temp ^= datas[i];
        }


        return temp;
    }

    private byte[] getDataCrc(byte[] data) {

        data = CrcUtil.getCrc(data);

        return data;
    }

    public void OnSetOverTimeSpan(int cmdType) {
        if (CMD_UPDATE_SOFT == cmdType) {
            m_lCmdOverTimeSpan = 6000;
        } else {
            m_lCmdOverTimeSpan = 3000;
        }
    }

    /**
     * While a software update runs, every command other than CMD_UPDATE_SOFT is dropped before
     * anything is logged or sent.
     */
    public void writeData(int cmdType, byte[] bytessMsg) {

        if (m_bIsUpdating) {
            if (CMD_UPDATE_SOFT != cmdType) {
                TcnLog.getInstance().LoggerInfoForce(TAG, "writeData m_bIsUpdating return cmdType: " + cmdType);
                return;
            }
        }
        OnSetOverTimeSpan(cmdType);
        boolean bNotShowLog = isNotShowLog(cmdType, false, bytessMsg);
        // Leftover reply text is discarded so that the reply to this command is not parsed
        // together with old bytes.
        m_read_sbuff.delete(0, m_read_sbuff.length());
        if (CMD_READ_CURRENT_TEMP == cmdType) {
            bNotShowLog = true;
        }
        // Lets the send-time step substitute different bytes; the comparison with the previous
        // frame must happen here, before m_currentBytessMsgSend is replaced.
        byte[] bSendBytes = OnSendMassageHandlePre(m_currentSendMsg.getSerialType(), cmdType, bytessMsg, isMsgSendSame(bytessMsg));
        if ((null != bSendBytes) && (bSendBytes.length > 0)) {
            bytessMsg = bSendBytes;
        }

        if (!bNotShowLog) {
            TcnLog.getInstance().LoggerInfoForce(TAG, "writeData cmdType: " + cmdType + " bSendBytes: " + TcnUtility.bytesToHexString(bytessMsg));
        }

        // Kept so the next writeData can tell whether it is resending the same frame.
        m_currentBytessMsgSend = bytessMsg;


        // Routes by the serial type of m_currentSendMsg, so getCurrentMessage or an equivalent
        // setter must have run for this command. Any type other than 1–4 or MDB is sent on port 1.
        if (GROUP_SERIPORT_1 == m_currentSendMsg.getSerialType()) {
            m_WriteThread.sendMsg(GROUP_SERIPORT_1, cmdType, m_lCmdOverTimeSpan, bytessMsg, bNotShowLog, new MsgToSend(m_currentSendMsg));
        } else if (GROUP_SERIPORT_2 == m_currentSendMsg.getSerialType()) {
            m_WriteThread.sendMsg(GROUP_SERIPORT_2, cmdType, m_lCmdOverTimeSpan, bytessMsg, bNotShowLog, new MsgToSend(m_currentSendMsg));
        } else if (GROUP_SERIPORT_3 == m_currentSendMsg.getSerialType()) {
            m_WriteThread.sendMsg(GROUP_SERIPORT_3, cmdType, m_lCmdOverTimeSpan, bytessMsg, bNotShowLog, new MsgToSend(m_currentSendMsg));
        } else if (GROUP_SERIPORT_4 == m_currentSendMsg.getSerialType()) {
            m_WriteThread.sendMsg(GROUP_SERIPORT_4, cmdType, m_lCmdOverTimeSpan, bytessMsg, bNotShowLog, new MsgToSend(m_currentSendMsg));
        } else if (SERIAL_PORT_TYPE_MDB == m_currentSendMsg.getSerialType()) {
            m_WriteThread.sendMsg(SERIAL_PORT_TYPE_MDB, cmdType, m_lCmdOverTimeSpan, bytessMsg, bNotShowLog, new MsgToSend(m_currentSendMsg));
        } else {
            m_WriteThread.sendMsg(GROUP_SERIPORT_1, cmdType, m_lCmdOverTimeSpan, bytessMsg, bNotShowLog, new MsgToSend(m_currentSendMsg));
        }
    }



    /**
     * Turns the first bytesCount bytes into hex text and appends them to the reply buffer;
     * groupNumber is not used.
     */
    private void OnAnalyseProtocolData(int bytesCount, int groupNumber, byte[] bytesData) {

        String data = TcnUtility.bytesToHexString(bytesData, bytesCount);
        protocolAnalyse(data);
    }

    public void OnAnalyseProtocolDataUpdate(int bytesCount, int groupNumber, byte[] bytesData) {


        String data = TcnUtility.bytesToHexString(bytesData, bytesCount);
        protocolAnalyse(data);
    }

    private void OnAnalyseProtocolDataMDB(int bytesCount, int groupNumber, byte[] bytesData) {
        String data = TcnUtility.bytesToHexString(bytesData, bytesCount);
        protocolAnalyse(data);
    }

    private void OnAnalyseProtocolDataDropCheck(int bytesCount, int groupNumber, byte[] bytesData) {
        String data = TcnUtility.bytesToHexString(bytesData, bytesCount);
        protocolAnalyse(data);
    }


    // Buffer holds hex text; a frame is 02, 2-byte length, cmd, id, sn, data, 03, 2-byte CRC.
    public void protocolAnalyse(String data) {
        // Null or empty input is logged and ignored without touching the buffered text.
        if ((null == data) || (data.length() <= 0)) {
            TcnLog.getInstance().LoggerError(TAG, "protocolAnalyse data: " + data + " m_read_sbuff: " + m_read_sbuff);
            return;
        }


        m_read_sbuff.append(data);
        // Until both a "02" and a "03" appear somewhere, the text is kept and parsing waits for
        // more chunks.
        if ((m_read_sbuff.indexOf("02") < 0) || (m_read_sbuff.indexOf("03") < 0)) {
            return;
        }


        try {
            // Six bytes (12 hex characters) is the shortest span that holds the header up to sn,
            // so shorter text waits.
            while (m_read_sbuff.length() >= 12) {
                int indexS = m_read_sbuff.indexOf("02");
                int indexE = m_read_sbuff.indexOf("03");

                if (indexE < 0) {
                    TcnLog.getInstance().LoggerDebug(TAG, "protocolAnalyse break m_read_sbuff: " + m_read_sbuff);
                    return;
                }

                // A "03" before the first "02" is leftover data; when both lie on byte boundaries
                // everything before the STX is dropped.
                if (indexS > indexE) {
                    if (indexS % 2 == 0 && indexE % 2 == 0) {
                        m_read_sbuff.delete(0, indexS);
                        TcnLog.getInstance().LoggerDebug(TAG, "protocolAnalyse Error indexS: " + indexS + " indexE: " + indexE + " m_read_sbuff: " + m_read_sbuff);
                        continue;
                    }
                }

                if (indexS < 0) {
                    m_read_sbuff.delete(0, m_read_sbuff.length());
                    continue;
                }

                // A "02" at an odd offset spans two bytes, e.g. "1020" matches at offset 1, so it
                // is not an STX byte. Text through that match is discarded and the scan restarts.
                if (indexS % 2 != 0) {
                    if (m_read_sbuff.length() > (indexS + 2)) {
                        m_read_sbuff.delete(0, indexS + 2);
                        continue;
                    } else {
                        m_read_sbuff.delete(0, m_read_sbuff.length());
                        continue;
                    }
                }

                if (m_read_sbuff.length() < (indexS + 12)) {
                    return;
                }

                String lengthStr = m_read_sbuff.substring(indexS + 2, indexS + 6);
                int iLength = Integer.valueOf(lengthStr, 16);
                // A length above 600 is treated as a false STX: only that "02" is removed so that
                // a later STX can still be found.
                if (iLength > 600) {
                    m_read_sbuff.delete(0, indexS + 2);
                    continue;
                }

                String subStr = m_read_sbuff.substring(indexS + 6);
                // The full frame is 2*iLength + 12 hex characters from the STX, so this waits
                // until the buffer holds all of it, CRC included.
                if (subStr.length() < (6 + iLength * 2)) {
                    TcnLog.getInstance().LoggerDebug(TAG, "protocolAnalyse subStr break m_read_sbuff: " + m_read_sbuff);
                    return;
                }

                // ETX is expected 2*iLength characters after the length field, e.g. iLength 5 puts
                // it 16 characters after the STX.
                subStr = subStr.substring((iLength * 2), (iLength * 2 + 2));
                if (subStr.equals("03")) {
                    String dataCmd = m_read_sbuff.substring(indexS, indexS + iLength * 2 + 12);
                    // The CRC bytes are not checked here; the whole frame text goes to
                    // commondAnalyse together with the current command type.
                    commondAnalyse(m_iCmdType, m_iNextCmd, dataCmd);
                    if ((indexS + iLength * 2 + 12) < m_read_sbuff.length()) {
                        m_read_sbuff.delete(0, indexS + iLength * 2 + 12);
                    } else if ((indexS + iLength * 2 + 12) == m_read_sbuff.length()) {
                        m_read_sbuff.delete(0, m_read_sbuff.length());
                    }
                } else {
                    // When the byte at the ETX position is not 03, parsing jumps to the next "02"
                    // or, if there is none, clears everything.
                    int indexTemp = m_read_sbuff.indexOf("02", indexS + 2);
                    if (indexTemp > 0) {
                        m_read_sbuff.delete(0, indexTemp);
                        continue;
                    } else {
                        m_read_sbuff.delete(0, m_read_sbuff.length());
                        continue;
                    }

                }
            }
        } catch (Exception e) {
            // Non-hex text makes the length parse throw; the whole buffer is then discarded, so a
            // frame split across chunks at that moment is lost.
            TcnLog.getInstance().LoggerError(TAG, "protocolAnalyse Exception  e: " + e + " m_read_sbuff: " + m_read_sbuff);
            if (null != m_read_sbuff) {
                m_read_sbuff.delete(0, m_read_sbuff.length());
            }
        }

    }





    /**
     * Expects one complete frame as hex text, as cut out by protocolAnalyse; it splits out the
     * cmd, id and sn bytes at fixed offsets.
     */
    public void commondAnalyse(int cmdType, int nextCmd, String data) {
        m_bIsSeriPortOK = true;
        if ((CMD_READ_CURRENT_TEMP != cmdType) && showLog(cmdType, nextCmd, data)) {
            TcnLog.getInstance().LoggerDebug(TAG, "commondAnalyse cmdData: " + data + " cmdType: " + cmdType + " nextCmdType: " + nextCmd);
        }
        String cmd = data.substring(6, 8);
        String id = data.substring(8, 10);
        String sn = data.substring(10, 12);

        String content = null;

        // Frames shorter than 20 characters (10 bytes) have no payload, so content stays null.
        // Otherwise content excludes the trailing ETX and CRC (6 characters), e.g. a 10-byte frame
        // gives 2 characters.
        if (data.length() >= 20) {
            content = data.substring(12, data.length() - 6);
        }


        commondAnalyseData(cmdType, nextCmd, cmd, id, sn, content);
    }

    public void commondAnalyseData(int cmdType, int nextCmd, String cmd, String id, String sn, String content) {
    }

    /**
     * Unlike sendMessageDriveDelay this has no null check, so it may only be called once
     * ThreadDrive's looper is prepared and m_DriveHandler exists.
     */
    public void sendDriveMessage(int what, int arg1, int arg2, long delay, Object object) {
        Message message = m_DriveHandler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = object;
        m_DriveHandler.sendMessageDelayed(message, delay);
    }


    /**
     * Static, so one drive thread is shared by all instances, while each instance keeps its own
     * m_DriveHandler field.
     */
    private static ThreadDrive m_ThreadDrive = null;

    public class ThreadDrive extends HandlerThread {
        public ThreadDrive(String name) {
            super(name);
        }

        public ThreadDrive(String name, int priority) {
            super(name, priority);
        }

        /**
         * Runs on the new thread, so DriveHandler binds to this thread's looper. The serial port
         * is opened before CMD_INITED is queued, and OnInit runs one second later.
         */
        @Override
        protected void onLooperPrepared() {
            m_DriveHandler = new DriveHandler();
            OnInitInHandlerThread();
            m_DriveHandler.sendEmptyMessageDelayed(CMD_INITED, 1000);
            super.onLooperPrepared();
        }

        @Override
        public void run() {
            super.run();
        }

        @Override
        public Looper getLooper() {
            return super.getLooper();
        }

        @Override
        public boolean quit() {
            return super.quit();
        }

        @Override
        public boolean quitSafely() {
            return super.quitSafely();
        }

        @Override
        public int getThreadId() {
            return super.getThreadId();
        }
    }

    /**
     * Each incoming chunk arrives with the byte count in arg1, the port group in arg2 and the
     * bytes in obj; codes 70, 74, 75 and 76 share one parser, and 80 uses the MDB path.
     */
    private class DriveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CMD_INITED: {
                    OnInit();
                }
                break;
                case CMD_REQ_MACHINE: {
                    OnQueryMachineInfo();

                }
                break;
                case 70: {
                    OnAnalyseProtocolData(msg.arg1, msg.arg2, (byte[]) msg.obj);
                }
                break;
                case 74: {
                    OnAnalyseProtocolData(msg.arg1, msg.arg2, (byte[]) msg.obj);
                }
                break;
                case 75: {
                    OnAnalyseProtocolData(msg.arg1, msg.arg2, (byte[]) msg.obj);
                }
                break;
                case 76: {
                    OnAnalyseProtocolData(msg.arg1, msg.arg2, (byte[]) msg.obj);
                }
                break;
                case 80: {
                    OnAnalyseProtocolDataMDB(msg.arg1, msg.arg2, (byte[]) msg.obj);
                }
                break;
                default:
                    break;
            }
        }
    }

    protected void OnInit() {
    }

    public void OnQueryMachineInfo() {

    }



    /**
     * Registers the drive handler with SerialPortController so that received data comes back to
     * DriveHandler, then opens the port with the given device and baud rate keys.
     */
    public void OnInitInHandlerThread() {
        TcnLog.getInstance().LoggerDebug(TAG, "OnInitInHandlerThread in");
        SerialPortController.getInstance().setHandler(m_DriveHandler);
        SerialPortController.getInstance().openSerialPort(51, "MAINDEVICE", "MAINBAUDRATE");
    }


}
