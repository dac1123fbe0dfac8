/*
 * Builds JSON command frames for a slot-dispensing control board and interprets each reply in
 * commondAnalyseData. The frames cover dispensing, change payout, card and cash payment actions,
 * parameter reads and writes, display pages and firmware chunks, and each reply is routed by its
 * command hex into sendMessage calls and EventBus MessageFromDrive posts. Every sender records
 * m_iCmdType and hands bytes to the inherited sendCMD; every reply frees the write thread,
 * advances the serial counters and resets m_iCmdType. Dispensing, test dispensing and payout are
 * followed by polling: the reqQuery*Delay methods post a loop message on m_ReceiveHandler, each
 * tick sends a query under CMD_LOCK only when the writer is idle, and the reply handler cancels
 * the loop once a final result arrives. Credit lives in m_dPayBalance: coin and bill amounts in
 * status replies raise it, payouts lower it, and getFitAmount trims its decimals to
 * m_iPricePointCount.
 */
package com.ys.springboard.stand5inch;

import android.os.Message;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ys.springboard.DriveControl.MsgToSend;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.control.ConstantsDrive5inch;
import com.ys.springboard.control.MessageFromDrive;
import com.ys.springboard.control.TcnDriveCmdType;
import com.ys.springboard.vend.TcnLog;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * Extends StandBase and uses the members it inherits rather than declares, such as sendCMD,
 * getCMD, m_WriteThread, m_ReceiveHandler, m_iSN, m_iSNQuery, m_iQueryStatus and the ship status
 * fields. It overrides the base class's send and receive hooks to add this protocol.
 */
public class Stand5inchDriveCmdBase extends StandBase {
    private static final String TAG = "Stand5inchDriveCmdBase";
    /**
     * Values for the single check byte of a status query; within this class only
     * VMC_QUERY_CK_NORMAL is ever passed to sendQueryStatusCmd.
     */
    public static final int VMC_QUERY_CK_NORMAL = 0;
    public static final int VMC_QUERY_CK_AMOUNT_RECV = 1;
    public static final int VMC_QUERY_CK_KEY_PRESS = 2;
    public static final int VMC_QUERY_CK_STATUS_DOOR = 3;
    public static final int VMC_QUERY_CK_STATUS_TEMP = 4;
    public static final int VMC_QUERY_CK_STATUS_LED = 5;
    public static final int VMC_QUERY_CK_STATUS_GLASS_DEMIS = 6;
    public static final int VMC_QUERY_CK_STATUS_DROP_CHECK = 7;
    public static final int VMC_QUERY_CK_STATUS_SLOT = 8;
    public static final int VMC_QUERY_CK_STATUS_MDB = 9;
    public static final int VMC_QUERY_CK_STATUS_ALL = 200;
    /**
     * Values of the CARD field in a status reply, as compared with m_swipeStatus; the same handler
     * tests the further values 3 and 4 as literals.
     */
    public static final int CARD_CONSUMING = 1;
    public static final int CARD_ERR = 2;

    /**
     * When true, the status reply handler drops the door, cabinet temperature and slot list
     * reports, while key and payment data are still processed.
     */
    protected volatile boolean m_bIsOnlyUseCashDevice = false;
    protected volatile boolean m_bCardPayHasQueryed = false;
    /**
     * Current credit. Coin (C) and bill (B) amounts in status replies are added to it,
     * sendPayoutCmd deducts the requested change up front, and a finished payout query recomputes
     * it from m_dPayBalanceTemp.
     */
    protected volatile BigDecimal m_dPayBalance = new BigDecimal("0");
    /**
     * Snapshot of m_dPayBalance taken by sendPayoutCmd before its up-front deduction. The payout
     * result handler restores it and then subtracts only the change actually reported, so the
     * amount is not deducted twice.
     */
    protected volatile BigDecimal m_dPayBalanceTemp = new BigDecimal("0");
    private volatile BigDecimal m_dPayOutMoney = new BigDecimal("0");
    private volatile BigDecimal m_dBalanceCoin = new BigDecimal("0");
    private volatile BigDecimal m_dBalancePaper = new BigDecimal("0");
    private volatile BigDecimal m_dCoinPreStorage = new BigDecimal("0");
    private volatile BigDecimal m_dPaperPreStorage = new BigDecimal("0");
    /**
     * m_iQueryStatus takes this value when a reply's status byte is 0 or 252. The ship and payout
     * poll ticks send their result query only in this state and a plain status query otherwise,
     * and a dispense reply in any other state is reported as a failure.
     */
    public static final int VMC_QUERY_SHIP = 0x01;
    /**
     * Monitor for the check-then-send step of the poll ticks. Because it is created with new
     * Integer, it is a distinct object and not the cached instance that Integer.valueOf(8)
     * returns, so code locking on a boxed 8 elsewhere does not share it.
     */
    public static final Integer CMD_LOCK = new Integer(8);
    /**
     * Set on each fresh status reply; this class never sets it back to false.
     */
    public volatile boolean m_bQueriedAllStatus = false;
    /**
     * Set to true by the 8A reply handler when it answers CMD_SHOW_TITLE_CONCENT or CMD_SHOW_TIME
     * respectively.
     */
    protected volatile boolean m_bHasShowTitle = false;
    protected volatile boolean m_bHasShowTime = false;
    /**
     * Cleared whenever a dispense or test dispense is sent. It is set again only when the board
     * confirms page FLAG_SELECT_GOODS_2 with status 0.
     */
    protected volatile boolean m_bHasInitShowMainMenu = false;
    /**
     * Device presence read from the COIN, BILL and CASHLESS arrays of a status reply. An element
     * with STA 0xFF marks the device absent; any other STA, or none, marks it present.
     */
    protected volatile boolean m_bIsCardDeviceExist = false;
    protected volatile boolean m_bIsCoinDeviceExist = false;
    protected volatile boolean m_bIsBillDeviceExist = false;
    /**
     * Set while the card reader reports swipe status 1 or 2, and cleared on any other swipe
     * status.
     */
    protected volatile boolean m_isCardCannotPay = false;
    /**
     * Raised by sendReqCardConsumCmd. It is lowered by swipe statuses other than 1 and 2, or by
     * the reply to a card-pay cancel.
     */
    protected volatile boolean m_isCmdCardPaySending = false;
    /**
     * True from sendPayoutCmd until a payout reply ends it. While it is false, the payout poll
     * tick returns without rescheduling, which ends the loop.
     */
    protected volatile boolean m_bIsPayingOut = false;
    /**
     * Lowered when the action reply answers an MDB card or cash upload, or when the swipe status
     * falls into the catch-all branch.
     */
    protected volatile boolean m_isUploadingMDBPay = false;
    protected volatile boolean m_isHasKey = false;
    protected volatile boolean m_bCardPayImmediately = false;
    /**
     * Slot of a card payment the board has accepted (action reply with OPTSTA 0); -1 means none.
     * Swipe status 3 reports success for this slot and resets it, and a cancel request resets it
     * at once.
     */
    public volatile int m_iCardPaySlotNo = -1;
    /**
     * Both counters start at -1 and each card consume request or payout command adds one. Swipe
     * statuses other than 2 reset the first to 0, and a payout command acknowledgement (CMDSON 1)
     * resets the second to 0.
     */
    public volatile int m_iCountReqCardPay = -1;
    public volatile int m_iCountPayout = -1;
    /**
     * Slot and amount of the most recent card consume request, kept as sent.
     */
    public volatile int m_iReqCardPaySlotNo = -1;
    public volatile String m_iReqCardPayAmount;
    public volatile int m_slotLengthCount = -1;
    /**
     * Number of decimals used for prices. getFitAmount trims amounts to this, and a negative value
     * turns trimming off.
     */
    public volatile int m_iPricePointCount = -1;
    /**
     * Page flag taken from the param1 of the last show-page request the board answered. It is sent
     * as the first argument of CMD_QUERY_KEY_ENTER.
     */
    public volatile int m_iCurrentPageFlag = -1;
    /**
     * Last CARD value from a status reply; it is set to 0 when the board accepts a card payment
     * request.
     */
    public volatile int m_swipeStatus = -1;
    /**
     * Time of the last key batch. Buffered key input older than 3 seconds is discarded on the next
     * status reply.
     */
    private volatile long m_lLastTimeQueryKey = -1;
    /**
     * m_lShipSendLastTime is stamped on each dispense or test dispense; m_lLastTimeQueryCmdRecv is
     * stamped on each fresh status reply.
     */
    protected volatile long m_lShipSendLastTime = -1;
    protected volatile long m_lLastTimeQueryCmdRecv = -1;
    /**
     * Time of the last card consume request, compared by isBusyForConsumTime.
     */
    public volatile long m_lLastTimeConsum = -1;
    /**
     * Time of the last fresh action (85) reply, compared by isBusyForActionTime.
     */
    private volatile long m_lLastTimeAction = -1;

    /**
     * Last non-query frame seen by OnSendMassageHandlePre, kept so that a different frame reusing
     * the same serial number can be spotted.
     */
    public volatile byte[] m_currentBytessMsgSendNotQuery = null;

    protected volatile String m_strTemp = null;
    /**
     * Order of the latest payout; the payout reply handler passes it to every follow-up poll.
     */
    protected volatile String m_strPayoutOrder = null;
    /**
     * Characters typed on the keypad, collected from KEY codes. The buffer is created on the first
     * key batch and emptied by enter, cancel, clear, pickup or the 3-second timeout.
     */
    protected volatile StringBuffer m_sBfKeys = null;

    /**
     * Hold the payload hex of the last reply and the last raw frame text with header and trailer
     * stripped, as stored by the two receive handlers.
     */
    private volatile String m_recvCmdHex = null;
    private volatile String m_recvCmd = null;

    /**
     * Replaces the credit as given, without the trimming or range checks the other balance methods
     * apply.
     */
    public void setPayBalance(BigDecimal balance) {
        {
            m_dPayBalance = balance;
        }
    }

    public BigDecimal getPayBalance() {
        return m_dPayBalance;
    }

    public int getSwipeStatus() {
        return m_swipeStatus;
    }

    /**
     * Subtracts only when the amount is non-negative and not above the credit; otherwise the
     * credit is left unchanged. Both values are scaled by 100, subtracted, then divided by 100,
     * and division by 100 always terminates. For example, credit 5.50 and amount 1.2 give 550.00 −
     * 120.0 = 430.00, divided by 100 = 4.30, while amount 6 leaves 5.50 untouched.
     */
    public void setPayBalanceMinus(BigDecimal amount)
    {
        TcnLog.getInstance().LoggerInfoForce(TAG, "setPayBalanceMinus m_dPayBalance: " + m_dPayBalance + " amount: " + amount);
        if (m_dPayBalance.compareTo(amount) >= 0 && amount.compareTo(BigDecimal.ZERO) >= 0) {
            BigDecimal BigDecimal100 = new BigDecimal("100");
            m_dPayBalance = m_dPayBalance.multiply(BigDecimal100).subtract(amount.multiply(BigDecimal100)).divide(BigDecimal100);
            TcnLog.getInstance().LoggerInfoForce(TAG, "setPayBalanceMinus subed m_dPayBalance: " + m_dPayBalance   );
        }
    }

    /**
     * Adds only positive amounts, using the same scale-by-100 arithmetic; zero or negative amounts
     * leave the credit unchanged but are still logged. For example, 4.30 plus 0.5 gives 430.00 +
     * 50.0 = 480.00, divided by 100 = 4.80.
     */
    public void setPayBalancePlus(BigDecimal amount)
    {
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal BigDecimal100 = new BigDecimal("100");
            m_dPayBalance = m_dPayBalance.multiply(BigDecimal100).add(amount.multiply(BigDecimal100)).divide(BigDecimal100);
        }
        TcnLog.getInstance().LoggerInfoForce(TAG, "setPayBalancePlus plus m_dPayBalance: " + m_dPayBalance+ " amount: " + amount);
    }

    /**
     * Returns the first field of a three-part "a|b|c" string, such as the
     * deducted|requested|remaining text the payout reply handler builds. It returns null for null
     * input, a string without "|", or any other field count. String.split drops trailing empty
     * fields, so "2.00||" also gives null. Example: "3.50|5.00|1.50" gives "3.50".
     */
    public String getChangeAmount(String amountInfo) {
        if (null != amountInfo) {
            if (amountInfo.contains("|"))
            {
                String[] amountArry = amountInfo.split("\\|");
                if (amountArry.length != 3)
                {
                    return null;
                }
                return amountArry[0];
            }
        }
        return null;
    }

    /**
     * Same rules as getChangeAmount but returns the second field, so "3.50|5.00|1.50" gives
     * "5.00".
     */
    public String getChangeAgoAmount(String amountInfo) {
        if (null != amountInfo) {
            if (amountInfo.contains("|"))
            {
                String[] amountArry = amountInfo.split("\\|");
                if (amountArry.length != 3)
                {
                    return null;
                }
                return amountArry[1];
            }
        }
        return null;
    }

    /**
     * Same rules as getChangeAmount but returns the third field, so "3.50|5.00|1.50" gives "1.50".
     */
    public String getChangeAfterAmount(String amountInfo) {
        if (null != amountInfo) {
            if (amountInfo.contains("|"))
            {
                String[] amountArry = amountInfo.split("\\|");
                if (amountArry.length != 3)
                {
                    return null;
                }
                return amountArry[2];
            }
        }
        return null;
    }

    /**
     * Uses the absolute difference, so a clock set backwards still counts as recent. With lastTime
     * 1200 ms ago and seconds 3, 1200 < 3000 gives true. A lastTime of -1 (never stamped) gives a
     * huge difference and false.
     */
    public boolean isTimeLessThan(long lastTime, int seconds)
    {
        boolean bRet = false;
        if (Math.abs(System.currentTimeMillis() - lastTime) < seconds * 1000) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Reports busy only when a write thread exists and has an unfinished message; with no thread
     * it returns false.
     */
    public boolean isBusy() {
        boolean bRet = false;

        if (m_WriteThread != null) {
            bRet = m_WriteThread.isBusyOrNotFinishOneMsg();
        }
        return bRet;
    }

    /**
     * Also reports busy while m_iQueryStatus is STATUS_BUSY. That covers status bytes 1, 3, 4, 5
     * and unlisted values, plus the forced state after an accepted dispense or payout.
     * sendDisplayCmd uses this check to defer display frames.
     */
    public boolean isBusyForAction() {
        boolean bRet = false;

        if (m_WriteThread != null) {
            bRet = m_WriteThread.isBusyOrNotFinishOneMsg();
        }
        if (m_iQueryStatus == STATUS_BUSY) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Adds a cool-down: the board counts as busy for the given number of seconds after the last
     * action reply, for example up to 2 seconds when called with 2.
     */
    public boolean isBusyForActionTime(int seconds) {
        boolean bRet = false;

        if (m_WriteThread != null) {
            bRet = m_WriteThread.isBusyOrNotFinishOneMsg();
        }
        if (m_iQueryStatus == STATUS_BUSY) {
            bRet = true;
        }
        if (isTimeLessThan(m_lLastTimeAction, seconds)) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Same as isBusyForAction, plus a cool-down of the given number of seconds after the last card
     * consume request was sent.
     */
    public boolean isBusyForConsumTime(int seconds) {
        boolean bRet = false;

        if (m_WriteThread != null) {
            bRet = m_WriteThread.isBusyOrNotFinishOneMsg();
        }
        if (m_iQueryStatus == STATUS_BUSY) {
            bRet = true;
        }
        if (isTimeLessThan(m_lLastTimeConsum, seconds)) {
            bRet = true;
        }
        return bRet;
    }


    /**
     * With needSendCmdDelay true, this only schedules the next tick. On a tick (false) in
     * VMC_QUERY_SHIP state, it sends the ship result query if a dispense is in progress; otherwise
     * it returns without rescheduling, which ends the loop. In any other state, a plain status
     * query refreshes m_iQueryStatus and the loop continues. Pending loop messages are removed
     * before posting, so repeated calls keep a single pending tick.
     */
    public void reqQueryShipStatusDelay(boolean needSendCmdDelay, long delayMills, String order)
    {
        if (!needSendCmdDelay)
        {
            if (VMC_QUERY_SHIP == m_iQueryStatus)
            {
                if (m_iShipStatus == SHIP_STATUS_SHIPING)
                {
                    reqQueryShipStatusWhenShip(order);
                } else {
                    return;
                }
            } else {
                sendQueryStatusForLoop(TcnDriveCmdType.CMD_QUERY_STATUS);
            }
        }
        if (null != m_ReceiveHandler) {
            m_ReceiveHandler.removeMessages(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_LOOP);
            Message message = m_ReceiveHandler.obtainMessage();
            message.what = TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_LOOP;
            message.obj = order;
            m_ReceiveHandler.sendMessageDelayed(message, delayMills);
        }
    }

    /**
     * The busy test and the send both run under CMD_LOCK, so no other locked sender can write a
     * frame in between. When the writer is busy, the tick sends nothing and the next tick tries
     * again. Setting m_iCmdType first makes the reply be handled as CMD_QUERY_SHIP_STATUS.
     */
    private void reqQueryShipStatusWhenShip(String order) {
        synchronized (CMD_LOCK) {
            if (!isBusy()) {
                m_iCmdType = TcnDriveCmdType.CMD_QUERY_SHIP_STATUS;
                sendQueryShipCmd(m_iCmdType, order);
            }
            return;
        }
    }

    private void reqQueryShipStatusWhenShip() {
        synchronized (CMD_LOCK) {
            if (!isBusy()) {
                m_iCmdType = TcnDriveCmdType.CMD_QUERY_SHIP_STATUS;
                sendQueryShipCmd(m_iCmdType);
            }
            return;
        }
    }

    /**
     * Cancels any pending ship poll tick; the dispense reply handler calls it once a final result
     * is known.
     */
    public void removeQueryShipStatus() {
        if (null != m_ReceiveHandler) {
            m_ReceiveHandler.removeMessages(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_LOOP);
        }
    }

    /**
     * Unlike the ship loop, this sends the test result query on every call that does not return
     * early, including the first scheduling call. It stops only when a tick finds the board in
     * VMC_QUERY_SHIP state, and then it neither sends nor reschedules.
     */
    public void reqQueryShipTestStatusDelay(boolean needSendCmdDelay, long delayMills, String order)
    {
        if (!needSendCmdDelay && VMC_QUERY_SHIP == m_iQueryStatus)
        {
            return;
        }
        reqQueryShipStatusWhenShipTest(order);
        if (null != m_ReceiveHandler) {
            m_ReceiveHandler.removeMessages(TcnDriveCmdType.CMD_QUERY_SHIP_TEST_STATUS_LOOP);
            Message message = m_ReceiveHandler.obtainMessage();
            message.what = TcnDriveCmdType.CMD_QUERY_SHIP_TEST_STATUS_LOOP;
            message.obj = order;
            m_ReceiveHandler.sendMessageDelayed(message, delayMills);
        }
    }

    /**
     * Locked check-then-send as in the ship variant; the reply is handled as
     * CMD_QUERY_SHIP_STATUS_TEST.
     */
    private void reqQueryShipStatusWhenShipTest(String order) {
        synchronized (CMD_LOCK) {
            if (!isBusy()) {
                m_iCmdType = TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_TEST;
                sendQueryShipCmd(m_iCmdType, order);
            }
            return;
        }
    }

    private void reqQueryShipStatusWhenShipTest() {
        synchronized (CMD_LOCK) {
            if (!isBusy()) {
                m_iCmdType = TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_TEST;
                sendQueryShipCmd(m_iCmdType);
            }
            return;
        }
    }

    /**
     * Cancels pending test-dispense poll ticks; called when a final test result arrives.
     */
    public void removeQueryShipTestStatus() {
        if (null != m_ReceiveHandler) {
            m_ReceiveHandler.removeMessages(TcnDriveCmdType.CMD_QUERY_SHIP_TEST_STATUS_LOOP);
        }
    }

    /**
     * A tick (needSendCmdDelay false) does work only while m_bIsPayingOut is true. In
     * VMC_QUERY_SHIP state it sends the payout result query for the order, otherwise a plain
     * status query. Once paying out has ended, the tick returns without rescheduling. With true,
     * it only schedules, replacing any pending tick.
     */
    public void reqQueryPayoutStatusDelay(boolean needSendCmdDelay, long delayMills, String order)
    {
        TcnLog.getInstance().LoggerInfoForce(TAG, "reqQueryPayoutStatusDelay needSendCmdDelay: " + needSendCmdDelay + " order: " + order + " m_iQueryStatus: " + m_iQueryStatus + " m_bIsPayingOut: " + m_bIsPayingOut);
        if (!needSendCmdDelay)
        {
            if (m_bIsPayingOut)
            {
                if (VMC_QUERY_SHIP != m_iQueryStatus) {
                    sendQueryStatusForLoop(TcnDriveCmdType.CMD_QUERY_STATUS);
                } else {
                    reqQueryPayoutStatusWhenPayout(order);
                }
            } else {
                return;
            }
        }
        if (null != m_ReceiveHandler) {
            m_ReceiveHandler.removeMessages(TcnDriveCmdType.CMD_QUERY_PAYOUT_STATUS_LOOP);
            Message message = m_ReceiveHandler.obtainMessage();
            message.what = TcnDriveCmdType.CMD_QUERY_PAYOUT_STATUS_LOOP;
            message.obj = order;
            m_ReceiveHandler.sendMessageDelayed(message, delayMills);
        }
    }

    /**
     * Locked check-then-send; the reply is handled as CMD_QUERY_PAYOUT_AMOUNT, which the 82
     * handler reads as a change result.
     */
    private void reqQueryPayoutStatusWhenPayout(String order) {
        synchronized (CMD_LOCK) {
            if (!isBusy()) {
                m_iCmdType = TcnDriveCmdType.CMD_QUERY_PAYOUT_AMOUNT;
                sendQueryPayoutCmd(m_iCmdType, order);
            }
            return;
        }
    }

    /**
     * Cancels pending payout poll ticks; called when a payout result query reports status 0.
     */
    public void removeQueryPayoutStatus() {
        if (null != m_ReceiveHandler) {
            m_ReceiveHandler.removeMessages(TcnDriveCmdType.CMD_QUERY_PAYOUT_STATUS_LOOP);
        }
    }


    /**
     * Status queries carry one check byte and use type byte 0x00 with the separate m_iSNQuery
     * counter, so polling does not disturb the serial sequence of other commands. Replies come
     * back as command hex 80, matching the 0x80-plus-type pattern of the other handlers (81 for
     * 0x01 and so on).
     */
    public void sendQueryStatusCmd(int cmdType, int ck)
    {
        m_iCmdType = cmdType;
        byte[] data = new byte[1];
        data[0] = Integer.valueOf(ck).byteValue();
        sendCMD(cmdType, (byte) 0x00, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSNQuery).byteValue(), data);
    }

    /**
     * The cmdType argument is not used: this always sends CMD_QUERY_STATUS with the normal check
     * byte. It sends only when the writer is idle, checking and sending under CMD_LOCK.
     */
    private void sendQueryStatusForLoop(int cmdType)
    {
        synchronized (CMD_LOCK) {
            if (!m_WriteThread.isBusyOrNotFinishOneMsg()) {
                sendQueryStatusCmd(TcnDriveCmdType.CMD_QUERY_STATUS, VMC_QUERY_CK_NORMAL);
            }
            return;
        }
    }

    /**
     * Records the send time and clears m_bHasInitShowMainMenu, so the main menu counts as not
     * shown until the board confirms it again. Setting m_iCmdType lets the 81 reply start the ship
     * poll for this command.
     */
    public void sendShip(int cmdType, int slotNo, int mode, int payMethod, String payAmount, String order)
    {
        m_lShipSendLastTime = System.currentTimeMillis();
        m_bHasInitShowMainMenu = false;
        m_iCmdType = cmdType;
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendShip slotNo: "+slotNo+" mode: "+mode+" payMethod:: "+payMethod + " payAmount: "+ payAmount+" order:: "+ order);
        sendShipCmd(cmdType, slotNo, mode, payMethod, payAmount, order);
    }

    /**
     * Test dispense through the same frame, with payment method fixed at 300 and amount "1"; its
     * 81 reply starts the test poll instead of the ship poll.
     */
    public void sendShipTest(int cmdType, int slotNo, int mode, String order)
    {
        m_lShipSendLastTime = System.currentTimeMillis();
        m_bHasInitShowMainMenu = false;
        m_iCmdType = cmdType;
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendShipTest slotNo: "+slotNo+" mode: "+mode+" order:: "+ order);
        sendShipCmd(cmdType, slotNo, mode, 300, "1", order);
    }

    /**
     * Negative modes are sent as 0. CMDSON 1 marks an action request, while sendQueryShipCmd sends
     * CMDSON 0 on the same type byte 0x01 to ask for the result. The JSON text is encoded with the
     * platform default charset and sent with the main serial counter m_iSN.
     */
    private void sendShipCmd(int cmdType, int slotNo, int mode, int payMethod, String payAmount, String order)
    {
        if (mode < 0) {
            mode = 0;
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("ORDER", order);
        jsonObject.addProperty("CMDSON", 1);
        jsonObject.addProperty("SLNUM", slotNo);
        jsonObject.addProperty("WRL", mode);
        jsonObject.addProperty("PAIDT", payMethod);
        jsonObject.addProperty("PAIDV", payAmount);
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendShipCmd jsonObject: "+jsonObject);
        byte[] data = jsonObject.toString().getBytes();
        sendCMD(cmdType, (byte) 0x01, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSN).byteValue(), data);
    }

    /**
     * Result query for a dispense: type byte 0x01 with CMDSON 0 and the order. It is answered by
     * an 81 reply whose RESULT field the handler reads.
     */
    public void sendQueryShipCmd(int cmdType, String order)
    {
        m_iCmdType = cmdType;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("ORDER", order);
        jsonObject.addProperty("CMDSON", 0);
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendQueryShipCmd jsonObject: "+jsonObject);
        byte[] data = jsonObject.toString().getBytes();
        sendCMD(cmdType, (byte) 0x01, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSN).byteValue(), data);
    }

    /**
     * Sends a plain status query tagged with the given command type, so its 80 reply is processed
     * as a status reply.
     */
    public void sendQueryShipCmd(int cmdType)
    {
        sendQueryStatusCmd(cmdType, VMC_QUERY_CK_NORMAL);
    }

    /**
     * For CMD_PAYOUT_AMOUNT, the credit is saved into m_dPayBalanceTemp and the requested amount
     * is deducted at once, floored at zero. For example, credit 3.00 with amount "5" leaves 0 with
     * 3.00 saved, while amount "2" leaves 1.00. Other command types skip this step but still set
     * the order, the paying-out flag and the counter. A non-numeric amount makes new BigDecimal
     * throw before anything is sent.
     */
    public void sendPayoutCmd(int cmdType, String order, String amount)
    {
        if (TcnDriveCmdType.CMD_PAYOUT_AMOUNT == cmdType) {
            m_dPayBalanceTemp = m_dPayBalance;
            BigDecimal mBigDecimalAmount = new BigDecimal(amount);
            if (m_dPayBalance.compareTo(mBigDecimalAmount) >= 0) {
                m_dPayBalance = m_dPayBalance.subtract(new BigDecimal(amount));
            } else {
                m_dPayBalance = new BigDecimal("0");
            }
        }

        m_iCmdType = cmdType;
        m_strPayoutOrder = order;
        m_bIsPayingOut = true;
        m_iCountPayout += 1;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("ORDER", order);
        jsonObject.addProperty("CMDSON", 1);
        jsonObject.addProperty("AMOUNT", amount);
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendPayoutCmd cmdType: "+cmdType+ " jsonObject: "+jsonObject + " m_dPayBalance: "+m_dPayBalance+ " m_dPayBalanceTemp: "+ m_dPayBalanceTemp);
        byte[] data = jsonObject.toString().getBytes();
        sendCMD(cmdType, (byte) 0x02, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSN).byteValue(), data);
    }

    /**
     * Payout result query: type byte 0x02 with CMDSON 0. Its reply is treated as a change result
     * only when it arrives with cmdType CMD_QUERY_PAYOUT_AMOUNT.
     */
    public void sendQueryPayoutCmd(int cmdType, String order)
    {
        m_iCmdType = cmdType;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("ORDER", order);
        jsonObject.addProperty("CMDSON", 0);
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendQueryPayoutCmd cmdType: "+cmdType+"jsonObject: "+jsonObject);
        byte[] data = jsonObject.toString().getBytes();
        sendCMD(cmdType, (byte) 0x02, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSN).byteValue(), data);
    }



    /**
     * m_iCmdType is set before the null check, so a null object changes it even though no frame is
     * sent. Parameter reads use type byte 0x03 and are answered by 83 replies.
     */
    public void sendQueryParamsCmd(int cmdType, JsonObject jsonObject)
    {
        m_iCmdType = cmdType;
        if (null == jsonObject) {
            return;
        }
        byte[] data = jsonObject.toString().getBytes();
        sendCMD(m_iCmdType, (byte) 0x03, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSN).byteValue(), data);
    }

    /**
     * Parameter writes use type byte 0x04. The 84 reply is posted as CMD_SET_PARAMETERS, with 0
     * for status 0 and 1 otherwise. A null object sends nothing but still sets m_iCmdType.
     */
    public void sendSetParamsCmd(int cmdType, JsonObject jsonObject)
    {
        m_iCmdType = cmdType;
        if (null == jsonObject) {
            return;
        }
        byte[] data = jsonObject.toString().getBytes();
        sendCMD(cmdType, (byte) 0x04, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSN).byteValue(), data);
    }

    /**
     * Generic peripheral action with type byte 0x05. The 85 reply stamps m_lLastTimeAction and
     * posts its status as CMD_SET_PERIPHERAL.
     */
    public void sendDoActionCmd(int cmdType, int doType, int optType)
    {
        m_iCmdType = cmdType;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("OPT", doType);
        jsonObject.addProperty("OPTTYPE", optType);

        TcnLog.getInstance().LoggerInfoForce(TAG, "sendDoActionCmd jsonObject: "+jsonObject);
        byte[] data = jsonObject.toString().getBytes();
        sendCMD(cmdType, (byte) 0x05, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSN).byteValue(), data);
    }

    /**
     * Card payment request: action OPT 0x04 with OPTTYPE 0x00. It stores the slot and amount,
     * bumps the request counter, raises m_isCmdCardPaySending and stamps m_lLastTimeConsum for
     * isBusyForConsumTime. When the 85 reply answers CMD_START_CARD_PAY with OPTSTA 0, the
     * request's slot becomes m_iCardPaySlotNo.
     */
    public void sendReqCardConsumCmd(int cmdType, int slotNo, int payTime, String amount)
    {
        m_iCmdType = cmdType;
        m_iReqCardPaySlotNo = slotNo;
        m_iReqCardPayAmount = amount;
        m_iCountReqCardPay += 1;
        m_isCmdCardPaySending = true;
        m_lLastTimeConsum = System.currentTimeMillis();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("OPT", 0x04);
        jsonObject.addProperty("OPTTYPE", 0x00);
        jsonObject.addProperty("SLNUM", slotNo);
        jsonObject.addProperty("AMOUNT", amount);
        jsonObject.addProperty("PAYTIME", payTime);
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendReqCardConsumCmd jsonObject: "+jsonObject );
        byte[] data = jsonObject.toString().getBytes();
        sendCMD(cmdType, (byte) 0x05, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSN).byteValue(), data);
    }

    /**
     * Cancel uses OPTTYPE 0x03 and clears m_iCardPaySlotNo at once instead of waiting for the
     * reply. A swipe success that arrives afterwards therefore has no slot to report.
     */
    public void sendReqCardCancelCmd(int cmdType)
    {
        m_iCmdType = cmdType;
        m_iCardPaySlotNo = -1;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("OPT", 0x04);
        jsonObject.addProperty("OPTTYPE", 0x03);
        jsonObject.addProperty("PAYTIME", 0);

        TcnLog.getInstance().LoggerInfoForce(TAG, "sendReqCardCancelCmd jsonObject: "+ jsonObject);
        byte[] data = jsonObject.toString().getBytes();
        sendCMD(cmdType, (byte) 0x05, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSN).byteValue(), data);
    }

    /**
     * Reports an external payment result under OPT 0x04. OPTTYPE is 1 for card success, 2 for card
     * failure, 4 for cash success and 5 for cash failure; for example, a failed cash payment sends
     * OPTTYPE 5 with the slot and amount.
     */
    public void sendMDBCardOrCashUploadCmd(int cmdType, boolean isCardConsum, boolean issuccess, int slotNo, String amount, String tradeNo)
    {
        m_iCmdType = cmdType;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("OPT", 0x04);
        {
            if (isCardConsum) {
                if (issuccess) {
                    jsonObject.addProperty("OPTTYPE", 0x01);
                } else {
                    jsonObject.addProperty("OPTTYPE", 0x02);
                }
            } else {
                if (issuccess) {
                    jsonObject.addProperty("OPTTYPE", 0x04);
                } else {
                    jsonObject.addProperty("OPTTYPE", 0x05);
                }
            }
        }


        jsonObject.addProperty("SLNUM", slotNo);
        jsonObject.addProperty("AMOUNT", amount);
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendMDBCardOrCashUploadCmd jsonObject: "+ jsonObject );
        byte[] data = jsonObject.toString().getBytes();
        sendCMD(cmdType, (byte) 0x05, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSN).byteValue(), data);
    }

    /**
     * While the board counts as busy, the JSON is re-posted as a CMD_TO_DO message carrying
     * cmdType and retried after 50 ms, so display frames wait instead of interleaving with
     * commands. The null check comes after the busy test, so a null object is still deferred. The
     * text is encoded as GB2312; if that charset were unsupported, the exception is printed and
     * sendCMD receives null data.
     */
    public void sendDisplayCmd(int cmdType, JsonObject jsonObject)
    {
        if (isBusyForAction()) {
            sendMessageDelay(TcnDriveCmdType.CMD_TO_DO, cmdType, 0, 50L, jsonObject);
            return;
        }
        m_iCmdType = cmdType;
        if (null == jsonObject) {
            return;
        }
        byte[] data = null;
        try {
            data = jsonObject.toString().getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sendCMD(cmdType, (byte) 0x0A, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSN).byteValue(), data);
    }

    /**
     * Same deferral and encoding as the other overload, except that loopCount travels with the
     * deferred CMD_TO_DO message as its second argument.
     */
    public void sendDisplayCmd(int cmdType, int loopCount, JsonObject jsonObject)
    {
        if (isBusyForAction()) {
            sendMessageDelay(TcnDriveCmdType.CMD_TO_DO, cmdType, loopCount, 50L, jsonObject);
            return;
        }
        m_iCmdType = cmdType;
        if (null == jsonObject) {
            return;
        }
        byte[] data = null;
        try {
            data = jsonObject.toString().getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sendCMD(cmdType, (byte) 0x0A, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSN).byteValue(), data);

    }

    public void sendUpdateCmd(int cmdType, int currentIndex, int totalCount, byte[] data256B) {
        m_iCmdType = cmdType;
        // 4 header bytes (current index, total count) followed by a 256-byte frame
        byte[] dataArr = new byte[260];
        // Index and total are written big-endian in two bytes each: index 300 becomes 1 and 44
        // (300 / 256, 300 % 256), and total 1000 becomes 3 and 232. Values above 65535 do not fit
        // and wrap.
        dataArr[0] = Integer.valueOf(currentIndex / 256).byteValue();
        dataArr[1] = Integer.valueOf(currentIndex % 256).byteValue();

        dataArr[2] = Integer.valueOf(totalCount / 256).byteValue();
        dataArr[3] = Integer.valueOf(totalCount % 256).byteValue();
        // A shorter chunk leaves the rest of the 256 bytes as zero; a chunk longer than 256 bytes
        // makes System.arraycopy throw.
        System.arraycopy(data256B, 0, dataArr, 4, data256B.length);

        sendCMD(cmdType, (byte) 0x10, Integer.valueOf(m_iID).byteValue(), Integer.valueOf(m_iSN).byteValue(), dataArr);
    }

    /**
     * Serial numbers run from 1 to 255 and skip 0: 254 becomes 255, and 255 becomes 1.
     */
    private int getCalculPlusSN(int sn) {
        int mSN = sn;
        mSN += 1;
        if (mSN > 255) {
            mSN = 1;
        }

        return mSN;
    }

    /**
     * Treats a frame as a status query when its type byte at index 3 is 0x00, as written by
     * sendQueryStatusCmd.
     */
    private boolean isQueryCmd(byte[] bytessMsg) {
        boolean bRet = false;
        if (bytessMsg[3] == 0) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Returns false when either side is null; otherwise Arrays.equals compares length and every
     * byte.
     */
    public boolean isMsgSendSame(byte[] msg, byte[] msgOrg) {
        boolean bRet = false;

        if (null == msg) {
            return bRet;
        }
        if (null == msgOrg) {
            return bRet;
        }
        if (Arrays.equals(msg, msgOrg)) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Null-tolerant key test. A null object, as left when a reply had no parsable JSON, reports
     * every key as missing, so the reply handlers can skip fields without separate null checks.
     */
    private boolean isJsonObjectHasKey(JsonObject jsonObject, String key) {
        boolean bRet = false;
        if (null == jsonObject) {
            return bRet;
        }
        if (jsonObject.has(key)) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Trims through the string form and parses the result again; for example, 1.230 with two-digit
     * pricing becomes 1.23.
     */
    private BigDecimal getFitAmount(BigDecimal bigDecimalAmount) {
        String strAmount = getFitAmount(bigDecimalAmount.toString());
        return new BigDecimal(strAmount);
    }

    // Trims trailing zero decimals down to the configured price precision
    private String getFitAmount(String amount) {
        // Only exact trailing zeros beyond the precision are dropped; nothing is rounded or
        // padded. With precision 2, "1.230" becomes "1.23" but "1.235" stays. With precision 1,
        // "2.50" becomes "2.5". With precision 0, "5.00" becomes "5." with the point kept, which
        // BigDecimal still parses as 5.
        if (m_iPricePointCount < 0) {
            return amount;
        }

        String strAmount = amount;
        int indexPoint = strAmount.indexOf(".");
        // Text without a point, or starting with one as in ".5", is returned unchanged. Precisions
        // above 2, and decimal counts not handled below, also leave the text as it is.
        if (indexPoint <= 0) {
            return strAmount;
        }
        if (strAmount.length() < indexPoint + 1) {
            return strAmount;
        }
        String pointDigit = strAmount.substring(indexPoint + 1, strAmount.length());
        int iPointCount = pointDigit.length();
        if (m_iPricePointCount == 2) {
            if (iPointCount == 3)
            {
                if (strAmount.endsWith("0")) {
                    strAmount = strAmount.substring(0, strAmount.length() - 1);
                }
            }
        } else if (m_iPricePointCount == 1) {
            if (iPointCount == 3) {
                if (strAmount.endsWith("00")) {
                    strAmount = strAmount.substring(0, strAmount.length() - 2);
                }
            } else if (iPointCount == 2) {
                if (strAmount.endsWith("0")) {
                    strAmount = strAmount.substring(0, strAmount.length() - 1);
                }
            }
        } else if (m_iPricePointCount == 0) {
            if (iPointCount == 3) {
                if (strAmount.endsWith("000")) {
                    strAmount = strAmount.substring(0, strAmount.length() - 3);
                }
            } else if (iPointCount == 2) {
                if (strAmount.endsWith("00")) {
                    strAmount = strAmount.substring(0, strAmount.length() - 2);
                }
            } else if (iPointCount == 1) {
                if (strAmount.endsWith("0")) {
                    strAmount = strAmount.substring(0, strAmount.length() - 1);
                }
            }
        }

        return strAmount;
    }



    /**
     * After base initialisation, queues a CMD_REQ_MACHINE request with 3000 as its time argument.
     * The same request is queued again when a firmware update finishes.
     */
    @Override
    protected void OnInit() {
        super.OnInit();
        sendDriveMessage(CMD_REQ_MACHINE, -1, -1, 3000, null);
    }

    @Override
    public void OnQueryMachineInfo()
    {
        super.OnQueryMachineInfo();
    }

    /**
     * Reply time-outs per command: 8000 ms for firmware chunks (either update constant), 1500 ms
     * for status queries and slot selection, and 7000 ms for everything else, for example a
     * dispense.
     */
    @Override
    public void OnSetOverTimeSpan(int cmdType) {
        if (CMD_UPDATE_SOFT == cmdType || TcnDriveCmdType.CMD_UPDATE_SOFT == cmdType) {
            m_lCmdOverTimeSpan = 8 * 1000;
        } else if (TcnDriveCmdType.CMD_QUERY_STATUS == cmdType || TcnDriveCmdType.CMD_SELECT_SLOTNO == cmdType) {
            m_lCmdOverTimeSpan = 1500;
        } else {
            m_lCmdOverTimeSpan = 7 * 1000;
        }
    }

    /**
     * Called before each frame is written. Status query frames pass through unchanged and are
     * neither logged nor remembered. A byte-for-byte repeat of the last non-query frame also
     * passes unchanged and keeps its serial number. m_currentBytessMsgSendNotQuery always stores
     * the frame as it arrived, not the rebuilt one.
     */
    @Override
    public byte[] OnSendMassageHandlePre(int seriType, int cmdType, byte[] bytessMsg, boolean isMsgSendSame) {
        super.OnSendMassageHandlePre(seriType, cmdType, bytessMsg, isMsgSendSame);
        byte[] retBytessMsg = bytessMsg;
        if (cmdType != TcnDriveCmdType.CMD_QUERY_STATUS) {
            TcnLog.getInstance().LoggerInfoForce(TAG, "OnSendMassageHandlePre seriType: " + seriType + " cmdType: " + cmdType + "bytessMsg "+ TcnUtility.bytesToHexString(bytessMsg)+ " isMsgSendSame: " + isMsgSendSame);
        }


        if (!isQueryCmd(bytessMsg))
        {
            // A different non-query frame reusing the previous serial number is rebuilt with the next one
            if (!isMsgSendSame(bytessMsg, m_currentBytessMsgSendNotQuery))
            {
                if (null != m_currentBytessMsgSendNotQuery) {
                    // Frame layout read here: type byte at index 3, id at 4, serial at 5, payload
                    // from 6, and three trailing bytes, so a 12-byte frame has a 3-byte payload.
                    // Frames of 9 bytes or fewer are rebuilt with no payload. Serials are compared
                    // as signed bytes, which does not affect equality.
                    if (m_currentBytessMsgSendNotQuery.length > 8) {
                        int iSN = bytessMsg[5];
                        int iSNPre = m_currentBytessMsgSendNotQuery[5];
                        if (iSN == iSNPre) {
                            byte[] data = null;
                            if (bytessMsg.length > 9) {
                                data = new byte[bytessMsg.length - 9];
                                System.arraycopy(bytessMsg, 6, data, 0, bytessMsg.length - 9);
                            }
                            // Example: the last non-query frame had serial 7 and a different frame
                            // also carries 7, so getCMD rebuilds it with the same type, id and
                            // payload but serial 8.
                            retBytessMsg = getCMD(bytessMsg[3], bytessMsg[4], Integer.valueOf(getCalculPlusSN(iSN)).byteValue(), data);
                        }
                    }
                }
            }
            m_currentBytessMsgSendNotQuery = bytessMsg;
        }

        return retBytessMsg;
    }

    /**
     * Status polls are never logged here; other command types follow the base class rules.
     */
    @Override
    public boolean isNotShowLog(int cmdType, boolean notShowLog, byte[] bytessMsg)
    {
        if (cmdType == TcnDriveCmdType.CMD_QUERY_STATUS) {
            return true;
        }
        return super.isNotShowLog(cmdType, notShowLog, bytessMsg);
    }

    @Override
    public boolean showLog(int cmdType, int nextCmdType, String cmdData) {
        if (cmdType == TcnDriveCmdType.CMD_QUERY_STATUS) {
            return false;

        }
        return super.showLog(cmdType, nextCmdType, cmdData);
    }

    /**
     * Posts every raw reply frame to the UI as a type-1 string event. For frames of at least 20
     * hex characters, the text between the first 12 and last 6 characters (6 header bytes and 3
     * trailer bytes) is kept in m_recvCmd.
     */
    @Override
    public void commondAnalyse(int cmdType, int nextCmdType, String cmdData) {
        super.commondAnalyse(cmdType, nextCmdType, cmdData);
        String data = null;
        if (cmdData.length() >= 20) {
            data = cmdData.substring(12, cmdData.length() - 6);
            if (!data.equals(m_recvCmd))
            {
                m_recvCmd = data;
            }
        }
        EventBus.getDefault().post(new MessageFromDrive(52, 0, ConstantsDrive5inch.CMD_SEND_TO_UI_STRING, 1, -1, -1, -1, false, null, cmdData, null, null, null, null));
    }

    /**
     * Replies are routed by cmdHex: 80 status, 81 dispense, 82 payout, 83 parameter read, 84
     * parameter write, 85 action, 8A display, 90 firmware chunk; anything else only frees the
     * writer. Every branch clears the writer's busy flag, and all but 8A return early on a
     * repeated serial. The status byte is mapped into m_iQueryStatus first, because the dispense
     * and payout branches read it.
     */
    @Override
    public void commondAnalyseData(int cmdType, int nextCmdType, String cmdHex, String idHex, String snHex, String dataHex) {
        super.commondAnalyseData(cmdType, nextCmdType, cmdHex, idHex, snHex, dataHex);
        boolean bIsRepeatCmd = false;

        // currentSendMsg is built from m_currentSendMsg before m_iCmdType and m_iNextCmd are reset
        // to -1. The branches read the answered request's slot, trade number and param1 from it.
        MsgToSend currentSendMsg = new MsgToSend(m_currentSendMsg);
        m_iCmdType = -1;
        m_iNextCmd = -1;
        // The first two hex characters of dataHex are the status byte, so dataHex must have at
        // least two characters.
        int status = Integer.parseInt(dataHex.substring(0, 2), 16);
        if (!dataHex.equals(m_recvCmdHex) || cmdType != TcnDriveCmdType.CMD_QUERY_STATUS)
        {
            m_recvCmdHex = dataHex;
        }
        // Status mapping: 0 and 252 give VMC_QUERY_SHIP, and 2 gives 0x03. 253 and 254 leave
        // m_iQueryStatus as it was. 255 sets it to -1 and sends CMD_BOARD_RESET. 1, 3, 4, 5 and
        // any other value give STATUS_BUSY.
        if (status == 0) {
            m_iQueryStatus = VMC_QUERY_SHIP;
        } else if (status == 1) {
            m_iQueryStatus = STATUS_BUSY;
        } else if (status == 2) {
            m_iQueryStatus = 0x03;
        } else if (status == 3)
        {
            m_iQueryStatus = STATUS_BUSY;
        } else if (status == 4)
        {
            m_iQueryStatus = STATUS_BUSY;
        } else if (status == 5)
        {
            m_iQueryStatus = STATUS_BUSY;
        } else if (status == 252) {
            m_iQueryStatus = VMC_QUERY_SHIP;
        } else if (status == 253)
        {
            ;
        } else if (status == 254)
        {
            ;
        } else if (status == 255)
        {
            m_iQueryStatus = -1;
            sendMessage(TcnDriveCmdType.CMD_BOARD_RESET, -1, -1, m_iAction);
        } else {
            m_iQueryStatus = STATUS_BUSY;
        }

        JsonObject jsonObject = null;
        // Except for firmware replies, the bytes after the status byte are decoded from hex with
        // the default charset and parsed as a JSON object. Any failure, including JSON that is not
        // an object, is caught and leaves jsonObject null, so every later key test fails. A
        // successful parse is also posted to the UI as a type-2 string event.
        if(!cmdHex.equals("90"))
        {
            try {

                if (dataHex.length() > 2) {

                    String jsonContent = dataHex.substring(2);
                    String contentData = "";
                    contentData = new String(TcnUtility.hexStringToBytes(jsonContent));
                    jsonObject = new JsonParser().parse(contentData).getAsJsonObject();
                    if(!cmdHex.equals("90")) TcnLog.getInstance().LoggerInfoForce(TAG, "commondAnalyse "+" cmdType: " + cmdType+ " nextCmdType: " + nextCmdType+ " cmd: " + cmdHex+ " id: " + idHex + " sn: " + snHex + " dataHex: " + dataHex +" status: "+status+" jsonObject: "+jsonObject.toString());

                    EventBus.getDefault().post(new MessageFromDrive(52, 0, ConstantsDrive5inch.CMD_SEND_TO_UI_STRING, 2, -1, -1, -1, false, null, jsonObject.toString(), null, null, null, null));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Status replies use the m_iSNQuery pair of counters and all other replies the m_iSN pair;
        // a reply whose serial equals the previously answered one counts as a repeat. For example,
        // with m_iSN 7 and m_iSNPre 6, a reply with serial 7 is fresh and moves the pair to 8 and
        // 7. A second reply with serial 7 then matches m_iSNPre and is a repeat, though the
        // counters still advance.
        if (!cmdHex.equals("80"))
        {
            if (Integer.parseInt(snHex, 16) == m_iSNPre) {
                bIsRepeatCmd = true;
            }
            m_iSNPre = m_iSN;
            m_iSN = getCalculPlusSN(m_iSN);
        }

        if (cmdHex.equals("80"))
        {
            if (Integer.parseInt(snHex, 16) == m_iSNQueryPre) {
                bIsRepeatCmd = true;
            }
            m_iSNQueryPre = m_iSNQuery;
            m_iSNQuery = getCalculPlusSN(m_iSNQuery);
            // The writer is freed before the repeat check, so a duplicated reply still unblocks
            // the next frame while its data is ignored.
            m_WriteThread.setBusy(false);
            if (bIsRepeatCmd) {
                return;
            }
            m_bQueriedAllStatus = true;
            m_lLastTimeQueryCmdRecv = System.currentTimeMillis();
            // A slot selection is answered by a status reply; the current query state and the
            // requested slot are forwarded.
            if (cmdType == TcnDriveCmdType.CMD_SELECT_SLOTNO) {
                sendMessage(TcnDriveCmdType.CMD_SELECT_SLOTNO, m_iQueryStatus, currentSendMsg.getSlotNo(), currentSendMsg);
            }
            // HVER is "version|type" with the type in hex; for example, "x|1A" sets m_iMachieType
            // to 26. The version part is not stored.
            if (isJsonObjectHasKey(jsonObject, "HVER")) {
                String verAndType = jsonObject.get("HVER").getAsString();
                if (!TextUtils.isEmpty(verAndType)) {
                    if (verAndType.contains("|")) {
                        String[] strVerArr = verAndType.split("\\|");
                        if (strVerArr.length >= 2) {
                            String hVer = strVerArr[0];
                            m_iMachieType = Integer.parseInt(strVerArr[1], 16);
                        }
                    }
                }
            }
            if (isJsonObjectHasKey(jsonObject, "SVER")) {
                m_strVersionNameSoft = jsonObject.get("SVER").getAsString();
            }
            // Once both a machine type and a software version are known, each fresh status reply
            // repeats the machine info message.
            if (m_iMachieType > -1 && !TextUtils.isEmpty(m_strVersionNameSoft)) {
                sendMessage(TcnDriveCmdType.CMD_QUERY_MACHINE_INFO, m_iMachieType, -1, m_strVersionNameSoft);
            }

            String coinV = null;
            String paperV = null;
            String temporaryV = null;
            // Every reply carrying C or B adds that amount to the credit and reports it, so each
            // report counts as new money. Example with two-digit pricing: credit 1.00 and C
            // "0.500" trims to "0.50", giving credit 1.50.
            if (isJsonObjectHasKey(jsonObject, "C")) {
                coinV = jsonObject.get("C").getAsString();
                coinV = getFitAmount(coinV);
                m_dPayBalance = new BigDecimal(coinV).add(m_dPayBalance);
                m_dPayBalance = getFitAmount(m_dPayBalance);
                sendMessage(TcnDriveCmdType.CMD_RECIVE_COIN_MONEY, -1, 1, coinV);
            }
            if (isJsonObjectHasKey(jsonObject, "B")) {
                paperV = jsonObject.get("B").getAsString();
                paperV = getFitAmount(paperV);
                m_dPayBalance = new BigDecimal(paperV).add(m_dPayBalance);
                m_dPayBalance = getFitAmount(m_dPayBalance);
                sendMessage(TcnDriveCmdType.CMD_RECIVE_PAPER_MONEY, -1, 1, paperV);
            }
            if (isJsonObjectHasKey(jsonObject, "BS")) {
                temporaryV = jsonObject.get("BS").getAsString();
            }
            // Set on each fresh status reply. An accepted card payment request clears it, so it
            // shows whether a status poll has arrived since then.
            m_bCardPayHasQueryed = true;
            // Swipe status 1 marks card pay unavailable and sends CMD_CARD_SWIPED, while 2 only
            // marks it unavailable. Status 3 reports success for the accepted slot, if there is
            // one, then clears the slot. Status 4 reports failure when a slot is pending and
            // leaves m_iCardPaySlotNo unchanged. Other values clear all card flags, and every
            // value is then reported as CMD_QUERY_SWIPE_STATUS.
            if (isJsonObjectHasKey(jsonObject, "CARD")) {
                m_swipeStatus = jsonObject.get("CARD").getAsInt();
                TcnLog.getInstance().LoggerInfoForce(TAG, "commondAnalyse  CARD m_swipeStatus: "+m_swipeStatus + " m_iCardPaySlotNo: "+m_iCardPaySlotNo);
                if (CARD_CONSUMING == m_swipeStatus) {
                    m_isCardCannotPay = true;
                    sendMessage(TcnDriveCmdType.CMD_CARD_SWIPED, -1, 1, m_swipeStatus);
                    m_iCountReqCardPay = 0;
                } else if (CARD_ERR == m_swipeStatus) {
                    m_isCardCannotPay = true;
                } else if (3 == m_swipeStatus) {
                    m_isCardCannotPay = false;
                    m_iCountReqCardPay = 0;
                    if (m_iCardPaySlotNo > -1) {
                        sendMessage(TcnDriveCmdType.CMD_CARD_CONSUMED_SUCCESS, m_iCardPaySlotNo, 1, m_swipeStatus);
                        m_iCardPaySlotNo = -1;
                    }
                    m_isCmdCardPaySending = false;
                } else if (4 == m_swipeStatus) {
                    m_isCardCannotPay = false;
                    m_isCmdCardPaySending = false;
                    m_iCountReqCardPay = 0;
                    if (m_iCardPaySlotNo > -1) {
                        sendMessage(TcnDriveCmdType.CMD_CARD_CONSUMED_FAIL, -1, 1, m_swipeStatus);
                    }
                }
                else {
                    m_isCardCannotPay = false;
                    m_isCmdCardPaySending = false;
                    m_isUploadingMDBPay = false;
                    m_iCountReqCardPay = 0;
                }

                sendMessage(TcnDriveCmdType.CMD_QUERY_SWIPE_STATUS, m_swipeStatus, 1, m_swipeStatus);
            }


            // CPAY is forwarded as an int, with no change to the card state.
            if (isJsonObjectHasKey(jsonObject, "CPAY")) {
                int cpay = jsonObject.get("CPAY").getAsInt();
                sendMessage(TcnDriveCmdType.CMD_QUERY_CARD_PAYMENT_RESULT, -1, 1, cpay);
            }

            String keys = null;
            String cck = null;
            // KEY holds "|"-separated key codes or one numeric code; a single non-numeric value is
            // ignored. Code 10 sends the buffer as enter with the page flag and empties it, 11
            // sends it as cancel and empties it, 12 empties it, and 13 empties it and signals
            // pickup. Code 14 deletes the last character, 15 appends ".", and 200 signals refund
            // unless the status byte is 1, 3, 4 or 5. Other numeric codes are appended as digits;
            // for example, "1|2|10" reports 1 and 2, then sends "12" as enter.
            if (isJsonObjectHasKey(jsonObject, "KEY")) {
                keys = jsonObject.get("KEY").getAsString();
                String strKeyArr[] = null;
                if (keys.contains("|")) {
                    strKeyArr = keys.split("\\|");
                } else {
                    if (TcnUtility.isDigital(keys)) {
                        strKeyArr = new String[1];
                        strKeyArr[0] = keys;
                    }
                }
                if (null != strKeyArr) {
                    if (strKeyArr.length >= 1) {
                        if (null == m_sBfKeys) {
                            m_sBfKeys = new StringBuffer();
                        }
                        String dataKey = null;
                        for (int i = 0; i < strKeyArr.length; i++) {
                            dataKey = strKeyArr[i];
                            if (Integer.parseInt(dataKey) == 0x0A)
                            {
                                sendMessage(TcnDriveCmdType.CMD_QUERY_KEY_ENTER, m_iCurrentPageFlag, 1, m_sBfKeys.toString());
                                m_sBfKeys.setLength(0);
                                m_isHasKey = true;
                            } else if (Integer.parseInt(dataKey) == 0x0B)
                            {
                                sendMessage(TcnDriveCmdType.CMD_QUERY_KEY_CANCEL, -1, 1, m_sBfKeys.toString());
                                m_sBfKeys.setLength(0);
                            } else if (Integer.parseInt(dataKey) == 0x0C) {
                                m_sBfKeys.setLength(0);
                            } else if (Integer.parseInt(dataKey) == 0x0D) {
                                m_sBfKeys.setLength(0);
                                sendMessage(TcnDriveCmdType.CMD_QUERY_KEY_PICKUP_GOODS, -1, 1, null);

                            } else if (Integer.parseInt(dataKey) == 0x0E)
                            {
                                if (m_sBfKeys.length() > 0) {
                                    m_sBfKeys.delete(m_sBfKeys.length() - 1, m_sBfKeys.length());
                                }
                                sendMessage(TcnDriveCmdType.CMD_QUERY_KEY_BACK, -1, 1, m_sBfKeys.toString());
                            } else if (Integer.parseInt(dataKey) == 0x0F)
                            {
                                dataKey = ".";
                                m_sBfKeys.append(dataKey);
                                sendMessage(TcnDriveCmdType.CMD_QUERY_KEY_NUMBER, -1, 1, dataKey);
                            } else if (Integer.parseInt(dataKey) == 0xC8)
                            {
                                if (status != 1 && status != 3 && status != 4 && status != 5)
                                {
                                    sendMessage(TcnDriveCmdType.CMD_QUERY_KEY_REFUND, -1, 1, dataKey);
                                }
                            } else if (TcnUtility.isDigital(dataKey)) {
                                m_sBfKeys.append(dataKey);
                                sendMessage(TcnDriveCmdType.CMD_QUERY_KEY_NUMBER, -1, 1, dataKey);
                            }
                        }
                        m_lLastTimeQueryKey = System.currentTimeMillis();
                    }
                }


            }
            // Checked on every status reply, with or without keys, so a partial entry idle for
            // more than 3 seconds is dropped at the next poll. CMD_QUERY_KEY_NUMBER_ALL then
            // carries the emptied buffer.
            if (null != m_sBfKeys) {
                if (m_sBfKeys.length() > 0) {
                    TcnLog.getInstance().LoggerInfoForce(TAG, "commondAnalyse 80 m_sBfKeys: "+m_sBfKeys);
                    // Pending key input expires after 3 seconds without a new key
                    if (Math.abs(System.currentTimeMillis() - m_lLastTimeQueryKey) > 3 * 1000)
                    {
                        m_sBfKeys.setLength(0);
                        sendMessage(TcnDriveCmdType.CMD_QUERY_KEY_NUMBER_ALL, -1, 1, m_sBfKeys.toString());
                    }
                }
            }



            // The door state is forwarded as the raw string unless the machine is cash-only.
            if (!m_bIsOnlyUseCashDevice) {
                if (isJsonObjectHasKey(jsonObject, "DS")) {
                    String door = jsonObject.get("DS").getAsString();
                    sendMessage(TcnDriveCmdType.CMD_QUERY_MACHINE_DOOR, -1, 1, door);
                }
            }

            // -100 marks a temperature key as absent, and only present keys are copied into the
            // forwarded object. The object is sent even when empty, unless the machine is
            // cash-only. Example: TC 5 and TWS 1 yield {"TC":5,"TWS":1}.
            int tc = -100;
            int to = -100;
            int toa = -100;
            int tob = -100;
            int toc = -100;
            int tod = -100;
            int tws = -100;
            if (isJsonObjectHasKey(jsonObject, "TC")) {
                tc = jsonObject.get("TC").getAsInt();
            }
            if (isJsonObjectHasKey(jsonObject, "TO")) {
                to = jsonObject.get("TO").getAsInt();
            }
            if (isJsonObjectHasKey(jsonObject, "TOA")) {
                toa = jsonObject.get("TOA").getAsInt();
            }
            if (isJsonObjectHasKey(jsonObject, "TOB")) {
                tob = jsonObject.get("TOB").getAsInt();
            }
            if (isJsonObjectHasKey(jsonObject, "TOC")) {
                toc = jsonObject.get("TOC").getAsInt();
            }
            if (isJsonObjectHasKey(jsonObject, "TOD")) {
                tod = jsonObject.get("TOD").getAsInt();
            }

            if (isJsonObjectHasKey(jsonObject, "TWS")) {
                tws = jsonObject.get("TWS").getAsInt();
            }
            JsonObject jsonObjectTemp = new JsonObject();
            if (tc != -100) {
                jsonObjectTemp.addProperty("TC", tc);
            }
            if (to != -100) {
                jsonObjectTemp.addProperty("TO", to);
            }
            if (toa != -100) {
                jsonObjectTemp.addProperty("TOA", toa);
            }
            if (tob != -100) {
                jsonObjectTemp.addProperty("TOB", tob);
            }
            if (toc != -100) {
                jsonObjectTemp.addProperty("TOC", toc);
            }
            if (tod != -100) {
                jsonObjectTemp.addProperty("TOD", tod);
            }
            if (tws != -100) {
                jsonObjectTemp.addProperty("TWS", tws);
            }
            if (!m_bIsOnlyUseCashDevice) {
                sendMessage(TcnDriveCmdType.CMD_QUERY_CABINET_TEMPERATURE, -1, 1, jsonObjectTemp);
            }
            // LED strip, GLHS and RLS states are forwarded as the received strings, without
            // checks.
            if (isJsonObjectHasKey(jsonObject, "LEDS")) {
                String leds = jsonObject.get("LEDS").getAsString();
                sendMessage(TcnDriveCmdType.CMD_QUERY_LED_STRIP_STATUS, -1, 1, leds);
            }

            if (isJsonObjectHasKey(jsonObject, "GLHS")) {
                String glhs = jsonObject.get("GLHS").getAsString();
                sendMessage(TcnDriveCmdType.CMD_QUERY_GLHS_STATUS, -1, 1, glhs);
            }

            if (isJsonObjectHasKey(jsonObject, "RLS")) {
                String rls = jsonObject.get("RLS").getAsString();
                sendMessage(TcnDriveCmdType.CMD_QUERY_RLS_STATUS, -1, 1, rls);
            }

            // SLIS lists slot numbers separated by "|", each reported with status 0, and the last
            // element carries true to mark the end of the list. "3|7|12" gives three messages,
            // with only slot 12 carrying true. Non-numeric entries are skipped, so if the last
            // element is not numeric, no message carries true.
            if (!m_bIsOnlyUseCashDevice) {
                if (isJsonObjectHasKey(jsonObject, "SLIS")) {
                    String slis = jsonObject.get("SLIS").getAsString();
                    int iSlotNoStatus = 0;
                    if (!TextUtils.isEmpty(slis)) {
                        if (slis.contains("|")) {
                            String strSlotsArr[] = slis.split("\\|");
                            if (null != strSlotsArr) {
                                String slotData = null;
                                for (int i = 0; i < strSlotsArr.length; i++) {
                                    slotData = strSlotsArr[i];
                                    if (TcnUtility.isDigital(slotData)) {
                                        if (i == strSlotsArr.length - 1)
                                        {
                                            sendMessage(TcnDriveCmdType.CMD_QUERY_SLOTNO_EXISTS, Integer.parseInt(slotData), iSlotNoStatus, true);
                                        } else {
                                            sendMessage(TcnDriveCmdType.CMD_QUERY_SLOTNO_EXISTS, Integer.parseInt(slotData), iSlotNoStatus, false);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (TcnUtility.isDigital(slis)) {
                                sendMessage(TcnDriveCmdType.CMD_QUERY_SLOTNO_EXISTS, Integer.parseInt(slis), iSlotNoStatus, true);
                            }
                        }

                    }
                }
            }

            // MDBS holds JSON as a string, which is parsed a second time before forwarding.
            if (isJsonObjectHasKey(jsonObject, "MDBS")) {
                String mdbs = jsonObject.get("MDBS").getAsString();
                JsonObject jsonObjectMdbs = new JsonParser().parse(mdbs).getAsJsonObject();
                sendMessage(TcnDriveCmdType.CMD_QUERY_MDBS_STATUS, -1, 1, jsonObjectMdbs);
            }

            // Each element's STA decides the presence flag, so with several elements the last one
            // wins. An element without STA counts as present, since -1 differs from 0xFF.
            // Exceptions in this block are swallowed.
            try {
                if (isJsonObjectHasKey(jsonObject, "COIN")) {
                    JsonArray coinArry = jsonObject.get("COIN").getAsJsonArray();
                    if (coinArry != null && coinArry.size() > 0) {
                        for (JsonElement e : coinArry) {
                            JsonObject jsonObjectcoin=e.getAsJsonObject();
                            int staCoin = -1;
                            if (isJsonObjectHasKey(jsonObjectcoin, "STA")) {
                                staCoin = jsonObjectcoin.get("STA").getAsInt();
                            }

                            if (0xFF == staCoin) {
                                m_bIsCoinDeviceExist = false;
                            } else {
                                m_bIsCoinDeviceExist = true;
                            }

                            String snCoin = null;
                            if (isJsonObjectHasKey(jsonObjectcoin, "SN")) {
                                snCoin = jsonObjectcoin.get("SN").getAsString();
                            }

                            String verCoin = null;
                            if (isJsonObjectHasKey(jsonObjectcoin, "VER")) {
                                verCoin = jsonObjectcoin.get("VER").getAsString();
                            }

                            String typeCoin = null;
                            if (isJsonObjectHasKey(jsonObjectcoin, "TYPE")) {
                                typeCoin = jsonObjectcoin.get("TYPE").getAsString();
                            }
                        }
                    }
                }

                if (isJsonObjectHasKey(jsonObject, "BILL")) {
                    JsonArray billArry = jsonObject.get("BILL").getAsJsonArray();
                    if (billArry != null && billArry.size() > 0) {
                        for (JsonElement e : billArry) {
                            JsonObject jsonObjectbill=e.getAsJsonObject();
                            int staBill = -1;
                            if (isJsonObjectHasKey(jsonObjectbill, "STA")) {
                                staBill = jsonObjectbill.get("STA").getAsInt();
                            }

                            if (0xFF == staBill) {
                                m_bIsBillDeviceExist = false;
                            } else {
                                m_bIsBillDeviceExist = true;
                            }

                            String snBill = null;
                            if (isJsonObjectHasKey(jsonObjectbill, "SN")) {
                                snBill = jsonObjectbill.get("SN").getAsString();
                            }

                            String verBill = null;
                            if (isJsonObjectHasKey(jsonObjectbill, "VER")) {
                                verBill = jsonObjectbill.get("VER").getAsString();
                            }

                            String typeBill = null;
                            if (isJsonObjectHasKey(jsonObjectbill, "TYPE")) {
                                typeBill = jsonObjectbill.get("TYPE").getAsString();
                            }
                        }
                    }
                }

                if (isJsonObjectHasKey(jsonObject, "CASHLESS")) {
                    JsonArray cashlessArry = jsonObject.get("CASHLESS").getAsJsonArray();
                    if (cashlessArry != null && cashlessArry.size() > 0) {
                        for (JsonElement e : cashlessArry) {
                            JsonObject jsonObjectcashless=e.getAsJsonObject();
                            int sta = -1;
                            if (isJsonObjectHasKey(jsonObjectcashless, "STA")) {
                                sta = jsonObjectcashless.get("STA").getAsInt();
                            }

                            if (0xFF == sta) {
                                m_bIsCardDeviceExist = false;
                            } else {
                                m_bIsCardDeviceExist = true;
                            }

                            String ver = null;
                            if (isJsonObjectHasKey(jsonObjectcashless, "VER")) {
                                ver = jsonObjectcashless.get("VER").getAsString();
                            }
                        }
                    }
                }
            } catch (Exception ex) {

            }

        } else if (cmdHex.equals("81"))
        {
            // Dispense reply. m_iQueryStatus already reflects this reply's status byte, so status
            // 0 or 252 means the dispense was accepted: the state is forced to STATUS_BUSY and the
            // first result poll is scheduled 3 seconds later with the request's trade number. Any
            // other status reports a failed dispense for the requested slot at once.
            m_WriteThread.setBusy(false);
            TcnLog.getInstance().LoggerDebug(TAG, "commondAnalyse 81 cmdType: "+cmdType+ " m_iQueryStatus: "+m_iQueryStatus+ " bIsRepeatCmd: "+bIsRepeatCmd);
            if (bIsRepeatCmd) {
                return;
            }
            if (cmdType == TcnDriveCmdType.CMD_SHIP)
            {
                if (m_iQueryStatus == VMC_QUERY_SHIP) {
                    m_iQueryStatus = STATUS_BUSY;
                    reqQueryShipStatusDelay(true, 3 * 1000, currentSendMsg.getTradeNo());
                } else {
                    m_iShipStatus = SHIP_STATUS_FAIL;
                    sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS, currentSendMsg.getSlotNo(), SHIP_STATUS_FAIL, currentSendMsg);
                }
            } else if (cmdType == TcnDriveCmdType.CMD_SHIP_TEST)
            {
                // Accepted test dispense: reqQueryShipTestStatusDelay sends the first test query
                // immediately and schedules the next tick 3 seconds later. No STATUS_BUSY is
                // forced here.
                if (m_iQueryStatus == VMC_QUERY_SHIP) {
                    reqQueryShipTestStatusDelay(true, 3 * 1000, currentSendMsg.getTradeNo());
                } else {
                    m_iShipStatusTest = SHIP_STATUS_FAIL;
                    sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_TEST, currentSendMsg.getSlotNo(), SHIP_STATUS_FAIL, currentSendMsg);
                }

            } else {
                // Other 81 replies carry query results; fields that are missing or fail to parse
                // stay -1. ERRCODE is stored on currentSendMsg before any message is sent, so the
                // object handed to listeners carries it.
                int cmdson = -1;
                if (isJsonObjectHasKey(jsonObject, "CMDSON")) {
                    try {
                        cmdson = Integer.parseInt(jsonObject.get("CMDSON").getAsString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                String order = null;
                int slnum = -1;
                int result = -1;
                int errcode = -1;
                {
                    if (isJsonObjectHasKey(jsonObject, "ORDER"))
                    {
                        order = jsonObject.get("ORDER").getAsString();

                    }
                    if (isJsonObjectHasKey(jsonObject, "SLNUM"))
                    {
                        try {
                            slnum = Integer.parseInt(jsonObject.get("SLNUM").getAsString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (isJsonObjectHasKey(jsonObject, "ERRCODE"))
                    {
                        try {
                            errcode = Integer.parseInt(jsonObject.get("ERRCODE").getAsString());
                            currentSendMsg.setErrCode(errcode);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (isJsonObjectHasKey(jsonObject, "RESULT"))
                    {
                        try {
                            result = Integer.parseInt(jsonObject.get("RESULT").getAsString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // 0 (or unparsed) means success, 0xFF means still running, anything else is a failure
                        if (cmdType == TcnDriveCmdType.CMD_QUERY_SHIP_STATUS) {
                            // The m_iShipStatus guard sends each outcome only once, even if more
                            // replies with the same result arrive before the loop is cancelled. A
                            // result of 0xFF leaves both the status and the loop untouched, so
                            // polling continues.
                            if (0x00 == result || -1 == result) {
                                removeQueryShipStatus();
                                if (m_iShipStatus != SHIP_STATUS_SUCCESS)
                                {
                                    m_iShipStatus = SHIP_STATUS_SUCCESS;
                                    sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS, slnum, SHIP_STATUS_SUCCESS, currentSendMsg);
                                }
                            } else if (0xFF != result) {
                                removeQueryShipStatus();
                                if (m_iShipStatus != SHIP_STATUS_FAIL) {
                                    m_iShipStatus = SHIP_STATUS_FAIL;
                                    sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS, slnum, SHIP_STATUS_FAIL, currentSendMsg);
                                }
                            }
                        } else if (cmdType == TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_TEST) {
                            // Test results follow the same rules, using m_iShipStatusTest and the
                            // test poll loop.
                            if (0x00 == result || -1 == result) {
                                removeQueryShipTestStatus();
                                if (m_iShipStatusTest != SHIP_STATUS_SUCCESS)
                                {
                                    m_iShipStatusTest = SHIP_STATUS_SUCCESS;
                                    sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_TEST, slnum, SHIP_STATUS_SUCCESS, currentSendMsg);
                                }
                            } else if (0xFF != result) {
                                removeQueryShipTestStatus();
                                if (m_iShipStatusTest != SHIP_STATUS_FAIL) {
                                    m_iShipStatusTest = SHIP_STATUS_FAIL;
                                    sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_TEST, slnum, SHIP_STATUS_FAIL, currentSendMsg);
                                }
                            }
                        }
                    }
                }
            }
        } else if (cmdHex.equals("82"))
        {
            // Payout reply. Every path through it ends by returning or by falling out of the
            // CMDSON branches.
            m_WriteThread.setBusy(false);
            TcnLog.getInstance().LoggerInfo(TAG, "commondAnalyse 82 jsonObject: "+jsonObject+" status: "+status+" cmdType: "+cmdType + " bIsRepeatCmd: "+bIsRepeatCmd);
            if (bIsRepeatCmd) {
                return;
            }
            if (!isJsonObjectHasKey(jsonObject, "CMDSON")) {
                // Without CMDSON, this is a bare acknowledgement of a payout command. Status 5
                // keeps paying out and polls after 1 second, and 251 ends paying out silently. Any
                // other non-zero status ends it and reports failure (argument 1) with the current
                // credit. Status 0, or another command type, changes nothing.
                if (TcnDriveCmdType.CMD_PAYOUT_AMOUNT == cmdType && status != 0) {
                    if (status == 5)
                    {
                        m_bIsPayingOut = true;
                        m_iQueryStatus = STATUS_BUSY;
                        reqQueryPayoutStatusDelay(true, 1 * 1000, m_strPayoutOrder);
                    } else if (status == 251)
                    {
                        m_bIsPayingOut = false;
                    } else {
                        m_bIsPayingOut = false;
                        sendMessage(TcnDriveCmdType.CMD_PAYOUT_AMOUNT, 1, -1, m_dPayBalance.toString());
                    }
                }
                return;
            }
            if (isJsonObjectHasKey(jsonObject, "CMDSON")) {
                int iCMDSON = jsonObject.get("CMDSON").getAsInt();
                // CMDSON 0 answers a payout result query. CHAMT, CHCOIN, CHBILL, REMAIN and
                // PRECHAMT are read as strings and stay null when missing or unreadable.
                if (iCMDSON == 0) {
                    String order = null, chamt = null, refundCoin = null, refundBill = null, remain = null, preChamt = null;
                    if (isJsonObjectHasKey(jsonObject, "ORDER")) {
                        order = jsonObject.get("ORDER").getAsString();
                    }

                    if (isJsonObjectHasKey(jsonObject, "CHAMT")) {
                        try {
                            chamt = jsonObject.get("CHAMT").getAsString();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (isJsonObjectHasKey(jsonObject, "CHCOIN")) {
                        try {
                            refundCoin = jsonObject.get("CHCOIN").getAsString();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (isJsonObjectHasKey(jsonObject, "CHBILL")) {
                        try {
                            refundBill = jsonObject.get("CHBILL").getAsString();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (isJsonObjectHasKey(jsonObject, "REMAIN")) {
                        try {
                            remain = jsonObject.get("REMAIN").getAsString();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (isJsonObjectHasKey(jsonObject, "PRECHAMT")) {
                        try {
                            preChamt = jsonObject.get("PRECHAMT").getAsString();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (TcnDriveCmdType.CMD_QUERY_PAYOUT_AMOUNT == cmdType)
                    {

                        // Statuses 0 and 252 to 255 end the payout, so the next poll tick stops
                        // the loop; other statuses leave it running.
                        if (status == 0)
                        {
                            m_bIsPayingOut = false;
                        } else if (status == 252)
                        {
                            m_bIsPayingOut = false;
                        } else if (status == 253)
                        {
                            m_bIsPayingOut = false;
                        } else if (status == 254) {
                            m_bIsPayingOut = false;
                        } else if (status == 255) {
                            m_bIsPayingOut = false;
                        }

                        TcnLog.getInstance().LoggerInfoForce(TAG, "commondAnalyse 82 status: "+status + " order: "+order+ " chamt: "+chamt+" refundCoin: "+refundCoin+" refundBill: "+refundBill+" remain: "+remain+" m_dPayBalance: "+m_dPayBalance);
                        if (status == 0)
                        {
                            // Only status 0 cancels the loop explicitly; the other end statuses
                            // rely on the tick seeing m_bIsPayingOut false.
                            removeQueryPayoutStatus();
                            // On success with a numeric CHAMT, the credit is first restored from
                            // m_dPayBalanceTemp, undoing sendPayoutCmd's deduction, and then
                            // reduced by the amount paid. The report string is
                            // deducted|CHAMT|remaining, the field order read by getChangeAmount,
                            // getChangeAgoAmount and getChangeAfterAmount.
                            if (TcnUtility.isDigital(chamt) || TcnUtility.isContainDeciPoint(chamt)) {
                                m_dPayBalance = m_dPayBalanceTemp;
                                chamt = getFitAmount(chamt);
                                BigDecimal chamtBig = new BigDecimal(chamt);
                                if (TcnUtility.isDigital(preChamt) || TcnUtility.isContainDeciPoint(preChamt)) {
                                    BigDecimal preChamtBig = new BigDecimal(preChamt);
                                    // When PRECHAMT is above zero, the full CHAMT counts as paid,
                                    // so the remaining part is CHAMT minus itself. With two-digit
                                    // pricing and CHAMT 5.00, the string is "5.00|5.00|0.00".
                                    if (preChamtBig.compareTo(BigDecimal.ZERO) > 0) {
                                        m_dPayBalance = m_dPayBalance.subtract(chamtBig);
                                        m_dPayBalance = getFitAmount(m_dPayBalance);
                                        TcnLog.getInstance().LoggerInfoForce(TAG, "commondAnalyse 82 status: "+status + " order: "+order+" preChamtBig: "+preChamtBig+" m_dPayBalance: "+m_dPayBalance);

                                        sendMessage(TcnDriveCmdType.CMD_QUERY_PAYOUT_AMOUNT, -1, -1, chamtBig.toString());
                                        BigDecimal remainBig = chamtBig.subtract(chamtBig);
                                        remainBig = getFitAmount(remainBig);
                                        String payoutInfo = chamtBig.toString() + "|" + chamtBig.toString() + "|" + remainBig.toString();
                                        sendMessage(TcnDriveCmdType.CMD_PAYOUT_AMOUNT, 1, 0, payoutInfo.toString());
                                        return;
                                    }
                                }
                                // Without a numeric REMAIN, the paid amount is CHCOIN plus CHBILL.
                                // For example, CHCOIN "1.0" and CHBILL "2" with CHAMT 5.00 deduct
                                // 3.0 and report "3.0|5.00|2.00".
                                if (!TcnUtility.isDigital(remain) && !TcnUtility.isContainDeciPoint(remain)) {
                                    BigDecimal refund = new BigDecimal("0");
                                    if (TcnUtility.isDigital(refundCoin) || TcnUtility.isContainDeciPoint(refundCoin)) {
                                        refund = refund.add(new BigDecimal(refundCoin));
                                    }
                                    if (TcnUtility.isDigital(refundBill) || TcnUtility.isContainDeciPoint(refundBill)) {
                                        refund = refund.add(new BigDecimal(refundBill));
                                    }
                                    refund = getFitAmount(refund);

                                    m_dPayBalance = m_dPayBalance.subtract(refund);
                                    m_dPayBalance = getFitAmount(m_dPayBalance);

                                    sendMessage(TcnDriveCmdType.CMD_QUERY_PAYOUT_AMOUNT, -1, -1, refund.toString());
                                    BigDecimal remainBig = chamtBig.subtract(refund);
                                    remainBig = getFitAmount(remainBig);
                                    String payoutInfo = refund.toString() + "|" + chamtBig.toString() + "|" + remainBig.toString();
                                    sendMessage(TcnDriveCmdType.CMD_PAYOUT_AMOUNT, 1, 0, payoutInfo.toString());
                                } else {
                                    // With a numeric REMAIN, the paid amount is CHAMT minus
                                    // REMAIN, and nothing is deducted or reported when REMAIN is
                                    // not smaller than CHAMT. Example: saved credit 5.00, CHAMT
                                    // 5.00 and REMAIN 1.50 deduct 3.50, leaving credit 1.50 and
                                    // the string "3.50|5.00|1.50".
                                    remain = getFitAmount(remain);
                                    BigDecimal remainBig = new BigDecimal(remain);
                                    if (chamtBig.compareTo(remainBig) > 0) {
                                        BigDecimal subAmount = chamtBig.subtract(remainBig);
                                        subAmount = getFitAmount(subAmount);
                                        m_dPayBalance = m_dPayBalance.subtract(subAmount);

                                        m_dPayBalance = getFitAmount(m_dPayBalance);
                                        TcnLog.getInstance().LoggerInfoForce(TAG, "commondAnalyse 82 status: "+status + " order: "+order+" subAmount: "+subAmount+" m_dPayBalance: "+m_dPayBalance);

                                        sendMessage(TcnDriveCmdType.CMD_QUERY_PAYOUT_AMOUNT, -1, -1, subAmount.toString());
                                        String payoutInfo = subAmount.toString() + "|" + chamtBig.toString() + "|" + remainBig.toString();
                                        sendMessage(TcnDriveCmdType.CMD_PAYOUT_AMOUNT, 1, 0, payoutInfo.toString());
                                    }
                                }


                            }
                        }

                    }
                } else if (iCMDSON == 1)
                {
                    // CMDSON 1 acknowledges the payout command itself. Status 0 reports the start
                    // (argument 0) with the current credit and begins polling after 1 second, and
                    // 5 polls without a report. 251 ends paying out silently, and any other status
                    // ends it and reports failure (argument 1).
                    m_iCountPayout = 0;
                    if (status == 0)
                    {
                        sendMessage(TcnDriveCmdType.CMD_PAYOUT_AMOUNT, 0, -1, m_dPayBalance.toString());
                        m_bIsPayingOut = true;
                        m_iQueryStatus = STATUS_BUSY;
                        reqQueryPayoutStatusDelay(true, 1 * 1000, m_strPayoutOrder);
                    } else if (status == 5)
                    {
                        m_bIsPayingOut = true;
                        m_iQueryStatus = STATUS_BUSY;
                        reqQueryPayoutStatusDelay(true, 1 * 1000, m_strPayoutOrder);
                    } else if (status == 251)
                    {
                        m_bIsPayingOut = false;
                    } else {
                        m_bIsPayingOut = false;
                        sendMessage(TcnDriveCmdType.CMD_PAYOUT_AMOUNT, 1, -1, m_dPayBalance.toString());
                    }
                }

            }
        } else if (cmdHex.equals("83"))
        {
            // Parameter read reply: fields are grouped by kind and each group is posted as
            // CMD_QUERY_PARAMETERS with its tag (CHTP, CHLEDP, CHGLP, CHMDBP, CHSLP). A group is
            // posted only when at least one of its fields parsed to a non-negative number; missing
            // or unparsable fields stay -1.
            m_WriteThread.setBusy(false);
            if (bIsRepeatCmd) {
                return;
            }

            int tmode = -1;
            int target = -1;
            int frost = -1;
            int twork = -1;
            if (isJsonObjectHasKey(jsonObject, "TMODE")) {
                try {
                    tmode = Integer.parseInt(jsonObject.get("TMODE").getAsString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (isJsonObjectHasKey(jsonObject, "TARGET")) {
                try {
                    target = Integer.parseInt(jsonObject.get("TARGET").getAsString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (isJsonObjectHasKey(jsonObject, "FROST")) {
                try {
                    frost = Integer.parseInt(jsonObject.get("FROST").getAsString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (isJsonObjectHasKey(jsonObject, "TWORK")) {
                try {
                    twork = Integer.parseInt(jsonObject.get("TWORK").getAsString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if ((tmode >= 0) || (target >= 0) || (frost >= 0) || (twork >= 0)) {
                EventBus.getDefault().post(new MessageFromDrive(52, 0, ConstantsDrive5inch.CMD_QUERY_PARAMETERS, tmode, target, frost, twork, false, null,
                        "CHTP", null, null, null, null));
            }

            int ledl = -1;
            int lpower = -1;
            if (isJsonObjectHasKey(jsonObject, "LEDL")) {
                try {
                    ledl = Integer.parseInt(jsonObject.get("LEDL").getAsString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (isJsonObjectHasKey(jsonObject, "LPOWER")) {
                try {
                    lpower = Integer.parseInt(jsonObject.get("LPOWER").getAsString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if ((ledl >= 0) || (lpower >= 0)) {
                EventBus.getDefault().post(new MessageFromDrive(52, 0, ConstantsDrive5inch.CMD_QUERY_PARAMETERS, ledl, lpower, -1, -1, false, null,
                        "CHLEDP", null ,null, null, null));
            }

            int glhl = -1;
            int gpower = -1;
            if (isJsonObjectHasKey(jsonObject, "GLHL")) {
                try {
                    glhl = Integer.parseInt(jsonObject.get("GLHL").getAsString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (isJsonObjectHasKey(jsonObject, "GPOWER")) {
                try {
                    gpower = Integer.parseInt(jsonObject.get("GPOWER").getAsString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if ((glhl >= 0) || (gpower >= 0)) {
                EventBus.getDefault().post(new MessageFromDrive(52, 0, ConstantsDrive5inch.CMD_QUERY_PARAMETERS, glhl, gpower, -1, -1, false, null,
                        "CHGLP", null, null, null, null));
            }

            // The cash device group is read only when COIN is present, and BILL, CASHLESS and
            // ALIMIT are looked up inside that block. COIN, BILL and CASHLESS hold JSON as strings
            // that are parsed again here. All eight values are posted together, with -1 for each
            // one not found.
            if (isJsonObjectHasKey(jsonObject, "COIN")) {
                int coinEnable = -1, coinChange = -1, billEnable = -1, billChange = -1, billEcrow = -1, billChtype = -1, chashlessEnanle = -1,alimit = -1;
                if (jsonObject.has("COIN")) {
                    String Coin = jsonObject.get("COIN").getAsString();
                    JsonObject coinJsonObject = new JsonParser().parse(Coin).getAsJsonObject();
                    if (isJsonObjectHasKey(coinJsonObject,"ENABLE")) {
                        try {
                            coinEnable = Integer.parseInt(coinJsonObject.get("ENABLE").getAsString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (coinJsonObject.has("CHANGE")) {
                        try {
                            coinChange = Integer.parseInt(coinJsonObject.get("CHANGE").getAsString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                if (isJsonObjectHasKey(jsonObject,"BILL")) {
                    String Bill = jsonObject.get("BILL").getAsString();
                    JsonObject billJsonObject = new JsonParser().parse(Bill).getAsJsonObject();
                    if (isJsonObjectHasKey(billJsonObject,"ENABLE")) {
                        try {
                            billEnable =   Integer.parseInt(billJsonObject.get("ENABLE").getAsString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (isJsonObjectHasKey(billJsonObject,"CHANGE")) {
                        try {
                            billChange =   Integer.parseInt(billJsonObject.get("CHANGE").getAsString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (isJsonObjectHasKey(billJsonObject,"ECROW")) {
                        try {
                            billEcrow =   Integer.parseInt(billJsonObject.get("ECROW").getAsString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (isJsonObjectHasKey(billJsonObject,"CHTYPE")) {
                        try {
                            billChtype =   Integer.parseInt(billJsonObject.get("CHTYPE").getAsString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                if (isJsonObjectHasKey(jsonObject,"CASHLESS")) {
                    String Cahsless = jsonObject.get("CASHLESS").getAsString();
                    JsonObject cashlessJsonObject = new JsonParser().parse(Cahsless).getAsJsonObject();
                    if (isJsonObjectHasKey(cashlessJsonObject,"ENABLE")) {
                        try {
                            chashlessEnanle =   Integer.parseInt(cashlessJsonObject.get("ENABLE").getAsString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                if (isJsonObjectHasKey(jsonObject,"ALIMIT")) {
                    try {
                        alimit =   Integer.parseInt(jsonObject.get("ALIMIT").getAsString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if ((coinEnable >= 0) || (coinChange >= 0) || (billEnable >= 0 ) || (billChange >= 0)||  (billEcrow >= 0 ) || (billChtype >= 0)|| (chashlessEnanle >= 0)||(alimit >= 0 )) {
                    JsonObject jsonObjects = new JsonObject();
                    jsonObjects.addProperty("coinEnable", coinEnable);
                    jsonObjects.addProperty("coinChange",coinChange);
                    jsonObjects.addProperty("billEnable", billEnable);
                    jsonObjects.addProperty("billChange", billChange);
                    jsonObjects.addProperty("billEcrow", billEcrow);
                    jsonObjects.addProperty("billChtype", billChtype);
                    jsonObjects.addProperty("chashlessEnanle", chashlessEnanle);
                    jsonObjects.addProperty("alimit", alimit);
                    EventBus.getDefault().post(new MessageFromDrive(52, 0, ConstantsDrive5inch.CMD_QUERY_PARAMETERS, -1, -1, -1, -1, false, null,
                            "CHMDBP", null, null, null, jsonObjects));
                }
            }

            int array = -1;
            int shake = -1;
            int drive = -1;
            int comb = -1;
            if (isJsonObjectHasKey(jsonObject, "ARRAY")) {
                try {
                    array = Integer.parseInt(jsonObject.get("ARRAY").getAsString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (isJsonObjectHasKey(jsonObject, "SHAKE")) {
                try {
                    shake = Integer.parseInt(jsonObject.get("SHAKE").getAsString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (isJsonObjectHasKey(jsonObject, "DRIVE")) {
                try {
                    drive = Integer.parseInt(jsonObject.get("DRIVE").getAsString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (isJsonObjectHasKey(jsonObject, "COMB")) {
                try {
                    comb = Integer.parseInt(jsonObject.get("COMB").getAsString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if ((array >= 0) || (shake >= 0) || (drive >= 0) || (comb >= 0)) {
                EventBus.getDefault().post(new MessageFromDrive(52, 0, ConstantsDrive5inch.CMD_QUERY_PARAMETERS, array, shake, drive, comb, false, null,
                        "CHSLP", null, null, null, null));
            }
        }else if (cmdHex.equals("84"))
        {
            // Parameter write result: status 0 posts 0, and any other status posts 1.
            m_WriteThread.setBusy(false);
            if (bIsRepeatCmd) {
                return;
            }
            if (status == 0)
            {
                EventBus.getDefault().post(new MessageFromDrive(52, 0, ConstantsDrive5inch.CMD_SET_PARAMETERS, 0, -1, -1, -1, false, null,
                        null, null, null, null, null));
            } else {
                EventBus.getDefault().post(new MessageFromDrive(52, 0, ConstantsDrive5inch.CMD_SET_PARAMETERS, 1, -1, -1, -1, false, null,
                        null, null, null, null, null));
            }
        } else if (cmdHex.equals("85"))
        {
            // Action reply. The time is stamped for isBusyForActionTime before anything else, and
            // a reply without OPT only ends a pending cancel.
            m_WriteThread.setBusy(false);
            if (bIsRepeatCmd) {
                return;
            }
            TcnLog.getInstance().LoggerInfoForce(TAG, "commondAnalyse 85 cmdType: "+cmdType + " status: "+status);
            m_lLastTimeAction = System.currentTimeMillis();
            if (!isJsonObjectHasKey(jsonObject, "OPT")) {
                if (TcnDriveCmdType.CMD_CANCEL_CARD_PAY == cmdType)
                {
                    m_isCmdCardPaySending = false;
                }
                return;
            }
            if (isJsonObjectHasKey(jsonObject, "OPT")) {
                int opt = jsonObject.get("OPT").getAsInt();
                if (isJsonObjectHasKey(jsonObject, "OPTSTA")) {
                    int optSta = jsonObject.get("OPTSTA").getAsInt();
                    // Card actions (OPT 0x04) update card state according to the answered command.
                    // A cancel lowers the sending flag and, on OPTSTA 0, clears the slot. A start
                    // with OPTSTA 0 resets the swipe status to 0, adopts the request's slot and
                    // clears m_bCardPayHasQueryed; OPTSTA 1 or 2 is reported as CMD_START_CARD_PAY
                    // with that code. An MDB upload lowers m_isUploadingMDBPay.
                    if (opt == 0x04) {
                        if (TcnDriveCmdType.CMD_CANCEL_CARD_PAY == cmdType)
                        {
                            m_isCmdCardPaySending = false;
                            if (optSta == 0)
                            {
                                m_iCardPaySlotNo = -1;
                            }
                        } else if (TcnDriveCmdType.CMD_START_CARD_PAY == cmdType)
                        {
                            if (optSta == 0)
                            {
                                m_swipeStatus = 0;
                                m_iCardPaySlotNo = currentSendMsg.getSlotNo();
                                m_bCardPayHasQueryed = false;
                            } else if (optSta == 1)
                            {
                                sendMessage(TcnDriveCmdType.CMD_START_CARD_PAY, 1, -1, null);
                            } else if (optSta == 2)
                            {
                                sendMessage(TcnDriveCmdType.CMD_START_CARD_PAY, 2, -1, null);
                            }
                        } else if (TcnDriveCmdType.CMD_UPLOAD_MDB_CARD_PAY == cmdType)
                        {
                            m_isUploadingMDBPay = false;
                        } else if (TcnDriveCmdType.CMD_UPLOAD_MDB_CASH_PAY == cmdType)
                        {
                            m_isUploadingMDBPay = false;
                        }

                    }
                }
            }

            // The overall status is posted as CMD_SET_PERIPHERAL, 0 for success and 1 otherwise,
            // but only for replies that carried OPT.
            if (status == 0)
            {
                EventBus.getDefault().post(new MessageFromDrive(52, 0, ConstantsDrive5inch.CMD_SET_PERIPHERAL, 0, -1, -1, -1, false, null,
                        null, null, null, null, null));
            } else {
                EventBus.getDefault().post(new MessageFromDrive(52, 0, ConstantsDrive5inch.CMD_SET_PERIPHERAL, 1, -1, -1, -1, false, null,
                        null, null, null, null, null));
            }
        } else if (cmdHex.equals("8A")) {
            // Display reply: there is no repeat check, and the writer is freed only at the end.
            // The page flag comes from the request's param1, and the main-menu flag is set only
            // for FLAG_SELECT_GOODS_2 with status 0.
            if (TcnDriveCmdType.CMD_SHOW_TITLE_CONCENT == cmdType) {
                m_bHasShowTitle = true;
            } else if (TcnDriveCmdType.CMD_SHOW_TIME == cmdType) {
                m_bHasShowTime = true;
            } else if (TcnDriveCmdType.CMD_SHOW_PAGE == cmdType) {
                m_iCurrentPageFlag = currentSendMsg.getPram1();
                if (PageFlag.FLAG_SELECT_GOODS_2 == currentSendMsg.getPram1())
                {
                    if (status == 0)
                    {
                        m_bHasInitShowMainMenu = true;
                    }
                } else if (PageFlag.FLAG_PICK_UP_GOODS_4 == currentSendMsg.getPram1())
                {

                }
            }
            // The answered command type is echoed with its param1, and the status is posted as
            // CMD_SET_ISSUED, 0 for success and 1 otherwise.
            sendMessage(cmdType, currentSendMsg.getPram1(), -1, null);
            if (status == 0)
            {
                EventBus.getDefault().post(new MessageFromDrive(52, 0, ConstantsDrive5inch.CMD_SET_ISSUED, 0, -1, -1, -1, false, null,
                        null, null, null,null, null));
            } else {
                EventBus.getDefault().post(new MessageFromDrive(52, 0, ConstantsDrive5inch.CMD_SET_ISSUED, 1, -1, -1, -1, false, null,
                        null, null, null, null, null));
            }
            m_WriteThread.setBusy(false);
        } else if (cmdHex.equals("90"))
        {
            m_WriteThread.setBusy(false);
            if (bIsRepeatCmd) {
                return;
            }
            // Characters 2 to 5 of dataHex hold the acknowledged chunk index in big-endian hex, as
            // sendUpdateCmd wrote it; "00012C" means status 0 and chunk 300.
            int iCurrentCount = Integer.parseInt(dataHex.substring(2, 6), 16);
            TcnLog.getInstance().LoggerInfoForce(TAG, "commondAnalyse 90 iCurrentCount: "+iCurrentCount+ " status: "+status);
            // On success the retry count resets. When the index equals the total, the update ends
            // with result 0 and machine info is requested again after 5 seconds. Otherwise the
            // getBaifenData value for this index is reported as CMD_UPDATA_DATA and chunk index +
            // 1 is sent. A missing chunk ends the update with -1.
            if (0 == status)
            {
                m_iReUpdaeCount = 0;
                if (iCurrentCount == DriveUpgradeStand.getInstance().getTotalCount())
                {
                    m_bIsUpdating = false;
                    sendMessage(CMD_UPDATA_END, 0, -1, null);
                    sendDriveMessage(CMD_REQ_MACHINE, -1, -1, 5 * 1000, null);
                } else {
                    String strZhen = DriveUpgradeStand.getInstance().getZhenData(iCurrentCount + 1);
                    if (TextUtils.isEmpty(strZhen)) {
                        m_bIsUpdating = false;
                        sendMessage(CMD_UPDATA_END, -1, -1, null);
                    } else {
                        sendMessage(CMD_UPDATA_DATA, 0, DriveUpgradeStand.getInstance().getBaifenData(iCurrentCount), null);
                        iCurrentCount += 1;
                        sendUpdateCmd(CMD_UPDATE_SOFT, iCurrentCount, DriveUpgradeStand.getInstance().getTotalCount(), TcnUtility.hexStringToBytes(strZhen));
                    }
                }
            } else {
                // Resend the current frame, giving up after more than 10 retries
                if (m_iReUpdaeCount > 10) {
                    m_bIsUpdating = false;
                    sendMessage(CMD_UPDATA_END, -1, -1, null);
                } else {
                    // The counter is checked before it is incremented, so after a success resets
                    // it, one chunk is resent up to 11 times (counts 0 to 10). The twelfth failure
                    // ends the update with -1.
                    m_iReUpdaeCount += 1;
                    String strZhen = DriveUpgradeStand.getInstance().getZhenData(iCurrentCount);
                    if (TextUtils.isEmpty(strZhen)) {
                        m_bIsUpdating = false;
                        sendMessage(CMD_UPDATA_END, -1, -1, null);
                    } else {
                        sendUpdateCmd(CMD_UPDATE_SOFT, iCurrentCount, DriveUpgradeStand.getInstance().getTotalCount(), TcnUtility.hexStringToBytes(strZhen));
                    }
                }
            }
        } else if (cmdHex.equals("93")) {
            // Replies under 93, and under any other hex, only free the writer and are otherwise
            // ignored.
            m_WriteThread.setBusy(false);
            if (bIsRepeatCmd) {
                return;
            }
        } else {
            m_WriteThread.setBusy(false);
            if (bIsRepeatCmd) {
                return;
            }
        }
    }
}
