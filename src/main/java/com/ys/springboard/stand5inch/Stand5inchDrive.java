/*
 * Drives a vending machine's MDB-side controller. It turns requests from the vend layer and from
 * EventBus UI events into serial commands, holds back the ones that arrive while the link is busy,
 * and turns the replies into numbered messages for the vend handler. Each public request method
 * takes CMD_LOCK and picks a serial port group. It then either makes the request the current
 * message (m_currentSendMsg) and sends it through the inherited send methods, or wraps it in a
 * MsgToSend and posts it as CMD_BUSY for a later retry. The CommunicationHandler runs on the
 * ThreadMdbSend looper that initHandle starts; it replays those retries, runs the status
 * heartbeat, steps through test-ship lists and relays results with sendToVendMessage. A per-trade
 * list of paid amounts links cash payments to later refunds or payouts. initHandle must run first:
 * until it does, both handlers are null and every message is dropped.
 */
package com.ys.springboard.stand5inch;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ys.springboard.DriveControl.BoardGroupControl;
import com.ys.springboard.DriveControl.MsgToSend;
import com.ys.springboard.DriveControl.TradeInfo;
import com.ys.springboard.DriveControl.Utility;
import com.ys.springboard.DriveControl.WriteThread;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.android_serialport_api.SerialPortController;
import com.ys.springboard.control.GroupInfo;
import com.ys.springboard.control.MessageFromUI0203Crc;
import com.ys.springboard.control.TcnDriveCmdType;
import com.ys.springboard.control.TcnDriveType;
import com.ys.springboard.control.TcnShareUseData;
import com.ys.springboard.vend.TcnLog;

import java.math.BigDecimal;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lazy singleton. The per-request state lives in instance fields, but the vend handler, the
 * communication handler and the send thread are static, so every instance shares them.
 */
public class Stand5inchDrive extends Stand5inchDriveCmdBase {
    private static final String TAG = "Stand5inchDrive";

    private static Stand5inchDrive m_Instance = null;
    /**
     * Handler bound to the ThreadMdbSend looper. It stays null until onLooperPrepared runs, so
     * sendMessage and sendMessageDelay silently drop anything posted before then.
     */
    private static CommunicationHandler m_cmunicatHandler = null;

    /**
     * Message codes that CommunicationHandler handles itself. CMD_INITED repeats every 2 s until
     * the all-status query has succeeded; CMD_INITED_LOOP repeats once an hour.
     */
    public static final int CMD_INITED = 5;
    public static final int CMD_INITED_LOOP = 8;


    /**
     * Synchronized, so two threads calling at the same moment cannot each build an instance.
     */
    public static synchronized Stand5inchDrive getInstance() {
        if (null == m_Instance)
            m_Instance = new Stand5inchDrive();

        return m_Instance;
    }


    /**
     * Cleared whenever a test-ship run finishes, runs out of slots or is abandoned through
     * cleanShipTestList.
     */
    private volatile boolean m_isTestingSlotNo = false;
    private volatile boolean m_isInited = false;
    /**
     * Raised when a ship command goes out. getShipStatus lowers it again once a success, fail or
     * unrecognised status comes back.
     */
    private volatile boolean m_bShiping = false;
    /**
     * Moves in step with m_bShiping inside getShipStatus: it is true only while a shipping status
     * is the latest one reported.
     */
    private volatile boolean m_bIsCannotShipNext = false;
    private volatile int m_signal = 0;
    /**
     * Time of the last keypad page that carried digits. An empty key page sets it to -1, which
     * makes every isTimeMoreThanSeconds check against it true. handleBusyMessage resends a stale
     * select-goods page only within 10 s of this time, and the heartbeat polls only once it is
     * more than 5 s old.
     */
    private volatile long m_lKeySendLastTime = -1;
    /**
     * Time of the last showMainMenu call that actually sent a page. It is used to collapse calls
     * that come in quick succession.
     */
    private volatile long m_lMainMenuSendLastTime = -1;
    private volatile StringBuffer m_sStringBuffer = null;

    /**
     * Vend-side handler that receives every numbered result message. It is static and set by the
     * first initHandle call only.
     */
    private static Handler m_vendhandler = null;
    /**
     * Slot numbers still to test in a test-ship run, parsed from the CMD_SHIP_TEST event. The
     * handler removes each slot as it finishes and then ships the new head of the list.
     */
    private CopyOnWriteArrayList<Integer> m_slotNoTestList = null;
    /**
     * Only the first call does any work. Later calls keep the first vend handler and the thread
     * already started.
     */
    public void initHandle(Handler vendhandler) {
        if (!m_isInited){
            m_isInited = true;
            // Slot numbers are forced to at least two digits before the digit count is cached in
            // m_slotLengthCount; for example, a stored 1 becomes 2.
            if (TcnShareUseData.getInstance().getSlotNoDigitCount() < 2) {
                TcnShareUseData.getInstance().setSlotNoDigitCount(2);
            }
            m_slotLengthCount = TcnShareUseData.getInstance().getSlotNoDigitCount();
            m_iPricePointCount = TcnShareUseData.getInstance().getPricePointCount();

            // Registration lets synchronizedonEventAsync receive MessageFromUI0203Crc events. The
            // m_isInited guard means it happens only once, so events are not delivered twice.
            EventBus.getDefault().register(this);

            Stand5inchDrive.m_vendhandler = vendhandler;

            // The send thread is static, so a thread left over from an earlier instance is quit
            // before a new one starts. Starting the thread leads to onLooperPrepared, which builds
            // the handler and begins the polling.
            if (null != m_ThreadMdbSend) {
                m_ThreadMdbSend.quit();
                m_ThreadMdbSend = null;
            }
            m_ThreadMdbSend = new ThreadMdbSend("ThreadMdbSend");
            m_ThreadMdbSend.start();
        }
    }

    public void setSignal(int signal) {
        m_signal = signal;
    }

    /**
     * Ends a test-ship run. It clears the flag and empties the slot list in place, so the
     * test-status handler finds nothing more to ship.
     */
    private void cleanShipTestList() {
        m_isTestingSlotNo = false;
        if ( m_slotNoTestList != null) {
            m_slotNoTestList.clear();
        }
    }

    /**
     * m_bIsPayingOut is raised by sendPayoutCmd. It is lowered when handleBusyMessage abandons a
     * payout and when a payout with no order number gets no reply.
     */
    public boolean isPayOuting() {
        return m_bIsPayingOut;
    }

    /**
     * Wraps a request that cannot go out now in a fresh MsgToSend and posts it to m_ReceiveHandler
     * 50 ms later, as busyCmdType, with arg1 the command type and arg2 the serial port group.
     * handleBusyMessage later checks its count against maxCount and its age against
     * cmdOverTimeSpan. The creation time is stamped here, so every re-post through this method
     * restarts the timeout.
     */
    private void sendBusyMessage(int busyCmdType, int serptGrp, int cmdType, int slotNo, int currentCount, int maxCount, boolean useLightCheck,
                                 byte grp, long cmdOverTimeSpan, String payMethod, String tradeNo, int heatTime, int shipMode,
                                 int shipData1, int shipData2, int shipData3, int shipData4, int shipData5, int shipData6,
                                 int param1, int patam2, int dataInt, int valueInt, String value, String amount, boolean queryUsable) {
        // With no receive handler, the request is dropped without any report.
        if (null == m_ReceiveHandler)
            return;

        // The address within a board is the last two digits of the slot number; slot 112 gives 12.
        int addrNum = slotNo%100;
        long cTime = System.currentTimeMillis();
        // The -1 and all the carried-through fields let the retry rebuild the same command later,
        // without asking the caller again.
        MsgToSend msfSend = new MsgToSend(serptGrp, cmdType, slotNo, addrNum, currentCount, maxCount,
                -1, useLightCheck, grp, cTime, cmdOverTimeSpan, payMethod, tradeNo, heatTime,
                shipMode, shipData1, shipData2, shipData3, shipData4, shipData5, shipData6);

        // bValue carries queryUsable. It later decides whether a select-slot answer goes out as
        // message 185 or as 150/160.
        msfSend.setBValue(queryUsable);

        // The generic fields hold command-specific data. pram1 holds a page flag, a query code or
        // an action type. dataInt, valueInt and value hold the MDB upload result, slot and trade
        // number. value also holds the JSON text of display and parameter commands.
        msfSend.setPram1(param1);
        msfSend.setPram2(patam2);
        msfSend.setDataInt(dataInt);
        msfSend.setValueInt(valueInt);
        msfSend.setValue(value);
        msfSend.setAmount(amount);

        Message message = m_ReceiveHandler.obtainMessage();
        message.what = busyCmdType;
        message.arg1 = cmdType;
        message.arg2 = serptGrp;
        message.obj = msfSend;
        // The 50 ms delay gives the command that is currently running time to finish before the
        // first retry looks at the link again.
        m_ReceiveHandler.sendMessageDelayed(message, 50);
    }


    /**
     * Called after a ship. For pay method "0", the amount is deducted from the cash balance and
     * the trade is recorded. For every pay method, a running card payment is asked to cancel;
     * reqCardPayCancel returns at once if none is being sent.
     */
    public void shipHandle(int slotNo, String amount, String tradeNo, String payMedthod) {
        if ("0".equals(payMedthod)) {
            setPayBalanceMinus(slotNo, amount, tradeNo);
        }

        reqCardPayCancel();
    }


    /**
     * Records the trade as paid, lowers the stored balance and reports the new balance to the vend
     * layer as message 1302. For example, a balance of 10.00 and an amount of "3.50" leave 6.50,
     * sent as the string "6.50".
     */
    public void setPayBalanceMinus(int slotNo, String amount, String tradeNo) {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "setPayBalanceMinus  slotNo: " + slotNo + " amount: " + amount + " tradeNo: " + tradeNo);
        // The BigDecimal is parsed before the trade is recorded. A non-numeric amount throws
        // NumberFormatException here and leaves both the list and the balance untouched.
        BigDecimal dAmount = new BigDecimal(amount);

        // The record lets setPayBalancePlus or payOutCashBalance(slot, trade) find this payment
        // again if the vend later fails.
        setAddTradeNoPaySuccess(slotNo, amount, tradeNo);

        setPayBalanceMinus(dAmount);
        String strBalance = getPayBalance().toString();
        // Message 1302 always carries the balance as text, so the vend layer gets the same figure
        // whether money came in or went out.
        sendToVendMessage(1302, -1, -1, strBalance);
    }

    /**
     * Refunds a recorded trade back into the balance. It looks up the paid amount for the slot and
     * trade, drops the record, adds the amount if it is a valid positive number, and reports the
     * balance as message 1302.
     */
    public void setPayBalancePlus(int slotNo, String tradeNo) {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "setPayBalancePlus  slotNo: " + slotNo + " tradeNo: " + tradeNo);
        // Without a trade number nothing can be matched, so nothing is refunded.
        if (TextUtils.isEmpty(tradeNo))
            return;

        String amount = getTradeNoPayAmount(slotNo, tradeNo);
        // The record is removed before the amount is checked. A trade can therefore be refunded at
        // most once, and a record holding an invalid amount is thrown away as well.
        remove(slotNo, tradeNo);
        if(!isValidAmount(amount))
            return ;

        BigDecimal dAmount = new BigDecimal(amount);
        // Zero or negative amounts leave the balance unchanged and send no report.
        if(dAmount.compareTo(BigDecimal.ZERO) <= 0)
            return ;

        setPayBalancePlus(dAmount);
        String strBalance = getPayBalance().toString();
        sendToVendMessage(1302, -1, -1, strBalance);
    }

    @Override
    public void setPayBalance(BigDecimal balance) {
        super.setPayBalance(balance);
    }

    /**
     * Pays out the whole stored balance under a new order number taken from
     * TcnUtility.getTime14B(). It refuses while a payout is already running and when the balance
     * is zero or below.
     */
    public void payOutCashBalance() {
        if (m_bIsPayingOut) {
            TcnLog.getInstance().LoggerInfoForce(TAG, "payOutCashBalance m_bIsPayingOut: " + m_bIsPayingOut);
            return;
        }

        BigDecimal bigDecimalBalance = getPayBalance();
        TcnLog.getInstance().LoggerInfoForce(TAG, "payOutCashBalance bigDecimalBalance: " + bigDecimalBalance);

        if (bigDecimalBalance.compareTo(BigDecimal.ZERO) <= 0)
            return;

        // Once the whole balance leaves the machine, no recorded trade can still be refunded into
        // it, so the list is emptied before the payout command is sent.
        removeAllTradeInfoList();

        String tradeNo = TcnUtility.getTime14B();
        sendPayoutCmd(tradeNo, bigDecimalBalance.toString());
    }

    /**
     * Pays out the whole current balance, not just the trade's amount. It does so only when a
     * record for this slot and trade existed, and that record is used up.
     */
    public void payOutCashBalance(int slotNo, String tradeNo) {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "payOutCashBalance slotNo: " + slotNo + " tradeNo: " + tradeNo);
        TradeInfo mTradeInfo = remove(slotNo, tradeNo);
        if (null == mTradeInfo)
            return;

        BigDecimal bigDecimalBalance = getPayBalance();
        sendPayoutCmd(tradeNo, bigDecimalBalance.toString());
    }

    /** 硬币器  纸币器 收款成功 调用这个方法去 跟新交易
     * 订单信息 方便  出货 成功  出货失败 使用
     */
    private void setAddTradeNoPaySuccess(int slotNo, String amount, String tradeNo) {
        // A null or empty trade number is ignored, and a slot/trade pair already in the list is
        // not added again, so repeated calls leave one record.
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "setAddTradeNoPaySuccess slotNo: " + slotNo + " amount: " + amount + " tradeNo: " + tradeNo);
        if (null == tradeNo || tradeNo.length() < 1)
            return;

        if (null == m_tradeInfoList) {
            m_tradeInfoList = new CopyOnWriteArrayList<>();
        }
        if (!isContainTradeNo(slotNo, tradeNo) && tradeNo.length() > 0) {
            m_tradeInfoList.add(new TradeInfo(slotNo, true, tradeNo, amount));
        }
    }

    /**
     * Paid trades, matched by slot number and trade number. A copy-on-write list lets the handler
     * thread, the EventBus thread and callers iterate while others add or remove entries.
     */
    private CopyOnWriteArrayList<TradeInfo> m_tradeInfoList = new CopyOnWriteArrayList<>();

    /**
     * Removes and returns the first record whose trade number and slot both match. It returns null
     * when the trade number is empty, the list is empty or nothing matches; callers use a non-null
     * result as proof the trade existed.
     */
    public TradeInfo remove(int slotNo, String tradeNo) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "remove slotNo: " + slotNo + " tradeNo: " + tradeNo);
        TradeInfo mInfo = null;
        if (TextUtils.isEmpty(tradeNo)) {
            return mInfo;
        }
        if (null == m_tradeInfoList || !(m_tradeInfoList.size() >= 1))
            return mInfo;

        // Only the first match is taken. A duplicate would stay behind, which is why
        // setAddTradeNoPaySuccess refuses duplicates.
        for (TradeInfo info : m_tradeInfoList) {
            if (tradeNo.equals(info.getTradeNo()) && info.getSlotNo() == slotNo) {
                mInfo = info;
                break;
            }
        }

        if(mInfo != null) {
            m_tradeInfoList.remove(mInfo);
        }
        return mInfo;
    }

    public void removeAllTradeInfoList() {
        if (null == m_tradeInfoList)
            return;
        m_tradeInfoList.clear();
    }

    /** 正常出货时获取 订单对应的金额
     */
    public String getTradeNoPayAmount(int slotNo,String tradeNo){
        // Returns the amount string of the first paid record for this slot and trade. It returns
        // null when the list is empty, the trade number is null or empty, or no paid record
        // matches. Unlike remove, it skips records not flagged as paid and leaves the list
        // unchanged.
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "getTradeNoPayAmount slotNo: " + slotNo + " tradeNo: " + tradeNo);
        String sAmount = null;
        if (!(m_tradeInfoList.size() >= 1) || null == tradeNo || tradeNo.length() < 1)
            return sAmount;

        for (TradeInfo info : m_tradeInfoList) {
            // Both the slot and the trade number must match; the same trade number on another slot
            // is a different record.
            if (info.isPaySuccess()
                    && tradeNo.equals(info.getTradeNo()) && info.getSlotNo() ==slotNo) {
                sAmount = info.getAmount();
                break;
            }
        }

        return sAmount;
    }
    /** 判断当前集合中 是否包含  指定货道号跟交易的 订单号
     */
    private boolean isContainTradeNo(int slotNo,String tradeNo){
        // Returns true only when a record with this slot and trade exists, whatever its paid flag.
        // Null or empty input gives false.
        boolean bRet = false;
        if (null == m_tradeInfoList || !(m_tradeInfoList.size() >= 1) || null == tradeNo || tradeNo.length() < 1)
            return bRet;

        for (TradeInfo info : m_tradeInfoList) {
            if (info.getSlotNo() == slotNo && tradeNo.equals(info.getTradeNo())) {
                bRet = true;
                break;
            }
        }

        return bRet;
    }

    /**
     * Accepts a string when Utility.isDigital reports digits or Utility.isContainDeciPoint reports
     * a decimal point. setPayBalancePlus relies on this before building a BigDecimal from the
     * string.
     */
    public boolean isValidAmount(String amount) {
        boolean bRet = false;

        if (Utility.isDigital(amount) || Utility.isContainDeciPoint(amount)) {
            bRet = true;
        }

        return bRet;
    }



    /**
     * EventBus ASYNC mode runs this on a background thread, not on the UI or send thread. Each UI
     * event type becomes the matching request, and those request methods take CMD_LOCK themselves.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void synchronizedonEventAsync(MessageFromUI0203Crc event) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "onEventAsync getDriveType: "
                + event.getDriveType()
                + " getMsgType: " + event.getMsgType()
                + " getIntData1: " + event.getIntData1()
                + " getIntData2: " + event.getIntData2()
                + " getStringData1: " + event.getStringData1()
                + " getJsonObject: " + event.getJsonObject());

        switch (event.getMsgType()) {
            case TcnDriveCmdType.CMD_SELECT_SLOTNO: {
                // The event's boolean becomes queryUsable, which picks the answer message the vend
                // layer receives.
                reqSelectSlotNo(event.getIntData1(), event.getBoolean());
            }
            break;

            // The string data is a JSON array of slot numbers; "[3,7,12]" becomes the list 3, 7,
            // 12. The event's own slot is shipped first, and the handler works through the list as
            // each slot reports success or fail.
            case TcnDriveCmdType.CMD_SHIP_TEST:{
                try {
                    String strJsonArry = event.getStringData1();
                    if (!TextUtils.isEmpty(strJsonArry)) {
                        Gson googleJson = new Gson();
                        m_slotNoTestList = new CopyOnWriteArrayList<>(googleJson.fromJson(strJsonArry, Integer[].class));
                    }
                }catch (Exception e){
                    TcnLog.getInstance().LoggerErrorForce(TAG, "onEventAsync CMD_SHIP_TEST e: " + e);
                }

                sendShipTest(event.getDriveIndex(), event.getIntData1(), event.getBoolean());
            }
            break;

            case TcnDriveCmdType.CMD_ACTION_DO: {
                reqSendDoActionCmd(event.getDriveIndex(), event.getIntData1());
            }
            break;

            case TcnDriveCmdType.CMD_QUERY_MACHINE_INFO: {
                // The machine-info query goes to board 0 with query code 10.
                sendQueryCmd(0, 10);
            }
            break;

            case TcnDriveCmdType.CMD_PAYOUT_AMOUNT: {
                // The first string is the order number and the second the amount, the argument
                // order sendPayoutCmd expects.
                sendPayoutCmd(event.getStringData1(), event.getStringData2());
            }
            break;

            case TcnDriveCmdType.CMD_CONTENT: {
                sendContentCmd(TcnDriveCmdType.CMD_CONTENT, event.getJsonObject());
            }
            break;

            // Chooses the page from the flag in intData1. The select-goods flag sends nothing, the
            // pick-up page uses the event's string, and the other pages are filled with the fixed
            // literal values written here.
            case TcnDriveCmdType.CMD_SHOW_PAGE: {
                if (event.getIntData1() == PageFlag.FLAG_SELECT_GOODS_2) {
                } else if (event.getIntData1() == PageFlag.FLAG_SHOPPING_CAR_3) {
                    int slotNo = 1;
                    String price01 = "0.50";
                    int slotNo1 = 2;
                    String price1 = "7.82";

                    int slotNo2 = 3;
                    String price2 = "18.51";

                    int slotNo3 = 4;
                    String price3 = "105.51";

                    int slotNo4 = -1;
                    String price4 = "0";

                    sendShowPageShoppingCarCmd(slotNo, slotNo1, price01, slotNo1, price1, slotNo2, price2, slotNo3, price3, slotNo4, price4);
                } else if (event.getIntData1() == PageFlag.FLAG_PICK_UP_GOODS_4) {
                    sendShowPickUpGoodsCmd(event.getStringData1());
                } else if (event.getIntData1() == PageFlag.FLAG_WAIT_PAY_5) {
                    sendShowWaitPayCmd(6, "3.05", "60.68", "https://qr.example/A?M=SAMPLECODE");
                } else if (event.getIntData1() == PageFlag.FLAG_TITLE) {
                    sendShowTitleContentCmd(25, "1912140089", "-12.6", "21.05", "示例自动售货机欢迎您");
                } else if (event.getIntData1() == PageFlag.FLAG_TIPS) {
                    String title = "这是标题";
                    String tipl1 = "这是提示内容1";
                    String tipl2 = "这是提示内容2";
                    String tipl3 = "这是提示内容3";
                    String tipl4 = "这是提示内容4";
                    String tipl5 = "这是提示内容5";

                    sendShowTipsContentCmd(title, tipl1, tipl2, tipl3, tipl4, tipl5);
                }
            }
            break;

            case TcnDriveCmdType.CMD_UPDATE_SOFT: {
                // intData1 is passed on as the serial type, though reqUpdataDrive replaces it with
                // the current message's serial type.
                reqUpdataDrive(event.getIntData1());
            }
            break;

            case TcnDriveCmdType.CMD_QUERY_STATUS: {
                sendQueryCmd(event.getDriveIndex(), event.getIntData1());
            }
            break;

            case TcnDriveCmdType.CMD_QUERY_PARAMETERS: {
                reqSendQueryParamsCmd(event.getDriveIndex(), event.getJsonObject());
            }
            break;

            case TcnDriveCmdType.CMD_SET_PARAMETERS: {
                reqSendSetParamsCmd(event.getDriveIndex(), event.getJsonObject());
            }
            break;

            default:
                break;
        }
    }

    /*******************************************************************************
     * 发送执行Vend的信息类--回调给vend
     ******************************************************************************/
    private void sendToVendMessage(final int what, final int arg1, final int arg2, final Object object) {
        // Posts a result to the vend handler at once. Before initHandle has set that handler, the
        // message is dropped.
        if (null == m_vendhandler)
            return;

        Message message = m_vendhandler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = object;
        m_vendhandler.sendMessage(message);
    }

    /*******************************************************************************
     * 延时发送执行Vend的信息类--回调给vend
     ******************************************************************************/
    private void sendToVendMessageDelay(final int what, final int arg1, final int arg2, final long delayTime, final Object object) {

        // Same as sendToVendMessage, but delivered delayTime milliseconds later.
        if (null == m_vendhandler)
            return;
        Message message = m_vendhandler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = object;
        m_vendhandler.sendMessageDelayed(message, delayTime);
    }

    /**
     * True when more than the given number of seconds separates now from time, in either
     * direction. For 10 seconds and a time 3 s ago, 3000 > 10000 is false. A time of -1 lies
     * decades in the past and counts as more.
     */
    private boolean isTimeMoreThanSeconds(int seconds, long time) {
        boolean bRet = false;
        if (Math.abs(System.currentTimeMillis() - time) > seconds * 1000) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Decides what happens to a request that was queued because the link was busy. After maxCount
     * retries it is abandoned, except display pages, which get their own rules. It is also
     * abandoned once its timeout passes. Otherwise its count goes up, and it is either queued
     * again after 50 ms or resent through the private overload for its command type, which may
     * queue it once more.
     */
    private void handleBusyMessage(MsgToSend msgToSend) {
        if (null == m_ReceiveHandler || null == msgToSend)
            return;

        // The count starts at 0. With a limit of 20, passes 1 to 21 retry, and the 22nd pass,
        // seeing 21 > 20, gives up.
        if (msgToSend.getCurrentCount() > msgToSend.getMaxCount()) {
            TcnLog.getInstance().LoggerInfoForce(TAG,
                    "handleBusyMessage cmdType: " + msgToSend.getCmdType()
                            + " m_iCmdType: " + m_iCmdType
                            + " slotNo: " + msgToSend.getSlotNo()
                            + " getAddrNum: " + msgToSend.getAddrNum()
                            + " getCurrentCount: " + msgToSend.getCurrentCount()
                            + " getMaxCount: " + msgToSend.getMaxCount());

            // A page that keeps failing is not reported as busy. While an action is still running,
            // only a select-goods page whose digits were sent in the last 10 s is queued again,
            // every 10 ms. When no action runs, the page is sent directly one more time; a
            // select-goods page only if its keys are still recent.
            if (TcnDriveCmdType.CMD_SHOW_PAGE == msgToSend.getCmdType()) {
                if (isBusyForAction()) {
                    if (PageFlag.FLAG_SELECT_GOODS_2 == msgToSend.getPram1()) {
                        if (!isTimeMoreThanSeconds(10, m_lKeySendLastTime))
                            sendMessageDelay(TcnDriveCmdType.CMD_BUSY, msgToSend.getCmdType(), msgToSend.getSerialType(), 10L, new MsgToSend(msgToSend));
                    }
                } else {
                    if (PageFlag.FLAG_SELECT_GOODS_2 == msgToSend.getPram1()) {
                        if (!isTimeMoreThanSeconds(10, m_lKeySendLastTime))
                            sendShowPageCmd(msgToSend);
                    } else {
                        sendShowPageCmd(msgToSend);
                    }
                }
                return;
            } else {
                // arg2 -1 makes the handler's CMD_BUSY case report message 180 to the vend layer
                // instead of retrying.
                sendMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getCmdType(), -1, msgToSend);

                // The error code is set on the same object just handed to sendMessage, so the busy
                // report and the ship-fail report both see -1.
                msgToSend.setErrCode(-1);
                // An abandoned ship is reported as failed so the vend layer is released. Payout
                // and MDB-upload flags are lowered so later requests are not held back by them.
                // Command type 3608 gets the test-ship fail report.
                if (TcnDriveCmdType.CMD_SHIP == msgToSend.getCmdType()) {

                    sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS, msgToSend.getSlotNo(), SHIP_STATUS_FAIL, new MsgToSend(msgToSend));

                } else if (3608 == msgToSend.getCmdType()) {

                    sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_TEST, msgToSend.getSlotNo(), SHIP_STATUS_FAIL, new MsgToSend(msgToSend));

                } else if (TcnDriveCmdType.CMD_PAYOUT_AMOUNT == msgToSend.getCmdType()) {
                    m_bIsPayingOut = false;

                } else if (TcnDriveCmdType.CMD_UPLOAD_MDB_CARD_PAY == msgToSend.getCmdType()) {
                    m_isUploadingMDBPay = false;

                } else if (TcnDriveCmdType.CMD_UPLOAD_MDB_CASH_PAY == msgToSend.getCmdType()) {
                    m_isUploadingMDBPay = false;
                }
                return;
            }
        }

        // The absolute value keeps the age positive even if the clock steps backwards. A ship
        // queued with 15000 ms times out once 15 s have passed since it was last stamped in
        // sendBusyMessage.
        long abTimeSpan = Math.abs(System.currentTimeMillis() - msgToSend.getCmdTime());
        if (msgToSend.getOverTimeSpan() < abTimeSpan) {
            TcnLog.getInstance().LoggerInfoForce(TAG,
                    "handleBusyMessage cmdType: " + msgToSend.getCmdType()
                            + " abTimeSpan: " + abTimeSpan
                            + " getOverTimeSpan: " + msgToSend.getOverTimeSpan());

            // A copy is posted here, so the -1 set on the next line does not reach this busy
            // report, only the ship-fail copies made after it.
            sendMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getCmdType(), -1, new MsgToSend(msgToSend));

            msgToSend.setErrCode(-1);
            if (TcnDriveCmdType.CMD_SHIP == msgToSend.getCmdType()) {

                sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS, msgToSend.getSlotNo(), SHIP_STATUS_FAIL, new MsgToSend(msgToSend));

            } else if (3608 == msgToSend.getCmdType()) {

                sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_TEST, msgToSend.getSlotNo(), SHIP_STATUS_FAIL, new MsgToSend(msgToSend));

            } else if (TcnDriveCmdType.CMD_PAYOUT_AMOUNT == msgToSend.getCmdType()) {
                m_bIsPayingOut = false;

            } else if (TcnDriveCmdType.CMD_UPLOAD_MDB_CARD_PAY == msgToSend.getCmdType()) {
                m_isUploadingMDBPay = false;

            } else if (TcnDriveCmdType.CMD_UPLOAD_MDB_CASH_PAY == msgToSend.getCmdType()) {
                m_isUploadingMDBPay = false;
            }
            return;
        }

        // The count goes up before the busy check, so the copies queued below carry the new value.
        msgToSend.setCurrentCount(msgToSend.getCurrentCount() + 1);
        if (isBusy()) {
            // Still busy: a copy is queued again in 50 ms without calling the command method at
            // all.
            sendMessageDelay(TcnDriveCmdType.CMD_BUSY, msgToSend.getCmdType(), msgToSend.getSerialType(), 50L, new MsgToSend(msgToSend));
        } else {
            TcnLog.getInstance().LoggerInfoForce(TAG,
                    "handleBusyMessage cmdType: " + msgToSend.getCmdType()
                            + " m_iCmdType: " + m_iCmdType
                            + " slotNo: " + msgToSend.getSlotNo()
                            + " getAddrNum: " + msgToSend.getAddrNum()
                            + " getCurrentCount: " + msgToSend.getCurrentCount()
                            + " getMaxCount: " + msgToSend.getMaxCount());

            // Not busy: the overload for the command type resends it. Each overload runs its own
            // busy check (isBusy or isBusyForAction) and may queue it again through
            // sendBusyMessage.
            if (TcnDriveCmdType.CMD_QUERY_STATUS == msgToSend.getCmdType()) {
                sendQueryCmd(msgToSend);
            } else if (TcnDriveCmdType.CMD_SELECT_SLOTNO == msgToSend.getCmdType()) {
                reqSelectSlotNo(msgToSend);
            } else if (TcnDriveCmdType.CMD_SHIP == msgToSend.getCmdType()) {
                sendShip(msgToSend);
            } else if (TcnDriveCmdType.CMD_SHIP_TEST == msgToSend.getCmdType()) {
                sendShipTest(msgToSend);
            } else if (TcnDriveCmdType.CMD_PAYOUT_AMOUNT == msgToSend.getCmdType()) {
                sendPayoutCmd(msgToSend);
            } else if (TcnDriveCmdType.CMD_QUERY_PARAMETERS == msgToSend.getCmdType()) {
                reqSendQueryParamsCmd(msgToSend);
            } else if (TcnDriveCmdType.CMD_SET_PARAMETERS == msgToSend.getCmdType()) {
                reqSendSetParamsCmd(msgToSend);
            } else if (TcnDriveCmdType.CMD_ACTION_DO == msgToSend.getCmdType()) {
                reqSendDoActionCmd(msgToSend);
            } else if (TcnDriveCmdType.CMD_CONTENT == msgToSend.getCmdType()) {
                sendContentCmd(msgToSend);
            } else if (TcnDriveCmdType.CMD_SHOW_PAGE == msgToSend.getCmdType()) {
                sendShowPageCmd(msgToSend);
            } else if (TcnDriveCmdType.CMD_SHOW_TITLE_CONCENT == msgToSend.getCmdType()) {
                sendShowTitleContentCmd(msgToSend);
            } else if (TcnDriveCmdType.CMD_SHOW_TIPS_CONCENT == msgToSend.getCmdType()) {
                sendShowTipsContentCmd(msgToSend);
            } else if (TcnDriveCmdType.CMD_SHOW_TIME == msgToSend.getCmdType()) {
                sendShowTimeCmd(msgToSend);
            } else if (TcnDriveCmdType.CMD_START_CARD_PAY == msgToSend.getCmdType()) {
                reqCardPay(msgToSend);
            } else if (TcnDriveCmdType.CMD_CANCEL_CARD_PAY == msgToSend.getCmdType()) {
                reqCardPayCancel(msgToSend);
            } else if (TcnDriveCmdType.CMD_UPLOAD_MDB_CARD_PAY == msgToSend.getCmdType()) {
                reqUploadMDBCardPay(msgToSend);
            } else if (TcnDriveCmdType.CMD_UPLOAD_MDB_CASH_PAY == msgToSend.getCmdType()) {
                reqUploadMDBCashPay(msgToSend);
            } else if (CMD_UPDATE_SOFT == msgToSend.getCmdType()) {
                reqUpdataDrive(msgToSend);
            }
        }
        return;
    }

    public boolean isCardDeviceExist() {
       return m_bIsCardDeviceExist;
    }

    /**
     * True when either a coin or a bill acceptor was detected.
     */
    public boolean isCashDeviceExist() {
        return (m_bIsCoinDeviceExist || m_bIsBillDeviceExist);
    }

    public boolean isCoinDeviceExist() {
        return m_bIsCoinDeviceExist;
    }

    public boolean isPaperDeviceExist() {
        return m_bIsBillDeviceExist;
    }

    /**
     * Inverts m_isCardCannotPay.
     */
    public boolean isCardCanPay() {
        return !m_isCardCannotPay;
    }

    public boolean isUploadingMDBPay() {
        return m_isUploadingMDBPay;
    }

    public boolean isOnlyUseCashDevice() {
        return m_bIsOnlyUseCashDevice;
    }

    /**
     * Starts a card payment for a slot and price. Under CMD_LOCK it defers in three cases. If a
     * card payment is already being sent, it cancels first and retries in 2 s. If the last query
     * said busy, it queries now and retries in 2 s. If the card state was never queried, it only
     * queries. Otherwise it sends the consume command at once or, while the link is busy, queues
     * it for up to 150 retries or 8 s.
     */
    public void reqCardPay(int slotNo, String price) {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "reqCardPay slotNo: " + slotNo + " price: " + price
                        + " m_bCardPayHasQueryed: " + m_bCardPayHasQueryed + " m_swipeStatus: " + m_swipeStatus
                        + " m_isCmdCardPaySending: " + m_isCmdCardPaySending);

        // Raised on every direct call and lowered only when this call falls back to the queue. The
        // queued overload returns when it sees true, so a later direct call overrides an older
        // queued one.
        m_bCardPayImmediately = true;
        synchronized (CMD_LOCK) {
            if (m_isCmdCardPaySending) {
                reqCardPayCancel();
                // removeOld drops any pending CMD_TO_DO message, so only the newest deferred
                // card-pay or cancel step survives.
                sendMessageDelay(true, TcnDriveCmdType.CMD_TO_DO, TcnDriveCmdType.CMD_START_CARD_PAY, slotNo, 2000L, price);
                return;
            }

            if (m_iQueryStatus == STATUS_BUSY) {
                sendQueryCmdNoDelay(0, VMC_QUERY_CK_NORMAL);
                sendMessageDelay(true, TcnDriveCmdType.CMD_TO_DO, TcnDriveCmdType.CMD_START_CARD_PAY, slotNo, 2000L, price);
                return;
            }

            // With no query reply yet and swipe status 0, only a query goes out and no retry is
            // scheduled; the caller has to ask again.
            if (!m_bCardPayHasQueryed && m_swipeStatus == 0) {
                sendQueryCmdNoDelay(0, VMC_QUERY_CK_NORMAL);
                return;
            }

            // Port group: the MDB port in cash-only mode, which OnInitInHandlerThread turns on;
            // otherwise the group of the slot's board. If no group is found it stays -1 and the
            // request is dropped below.
            int serptGrp = -1;
            int iBoardGrpNo = 0;
            if (m_bIsOnlyUseCashDevice) {
                serptGrp = SERIAL_PORT_TYPE_MDB;
                iBoardGrpNo = 0;
            } else {
                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
                if (null != mGroupInfo) {
                    serptGrp = mGroupInfo.getSerGrpNo();
                    iBoardGrpNo = mGroupInfo.getBoardGrpNo();
                }
            }

            if (serptGrp < 0) {
                TcnLog.getInstance().LoggerErrorForce(TAG, "reqCardPay serptGrp: " + serptGrp);
                return;
            }

            // The queued retry keeps the caller's price in the amount field, so the replay sends
            // the same price.
            if (isBusyForConsumTime(3)) {
                m_bCardPayImmediately = false;
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, serptGrp, TcnDriveCmdType.CMD_START_CARD_PAY, slotNo, 0, 150, m_currentSendMsg.isUseLightCheck(),
                        (byte) iBoardGrpNo, 8000L, m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                        m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                        m_currentSendMsg.getValue(), price, m_currentSendMsg.getBValue());

                return;
            }

            // The slot address is slot % 100, so slot 203 gives 3. The other fields are copied
            // from the previous current message, so values such as the pay method carry over.
            m_currentSendMsg = getCurrentMessage(serptGrp, TcnDriveCmdType.CMD_START_CARD_PAY, slotNo, slotNo%100, 20, (byte) iBoardGrpNo, 1000L,
                    m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                    m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                    m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                    m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                    m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                    m_currentSendMsg.getValue());
            m_currentSendMsg.setAmount(price);

            sendReqCardConsumCmd(TcnDriveCmdType.CMD_START_CARD_PAY, slotNo, TcnShareUseData.getInstance().getPayTime(), price);
        }
    }

    /**
     * Replay path for a queued card payment, called from handleBusyMessage. It does nothing when
     * m_bCardPayImmediately shows a newer direct request. Otherwise it queues again while an
     * action runs, or sends the consume command with the stored slot and amount.
     */
    private void reqCardPay(MsgToSend msgToSend) {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "reqCardPay slotNo: " + msgToSend.getSlotNo()
                        + " getAmount: " + msgToSend.getAmount()
                        + " m_bCardPayImmediately: " + m_bCardPayImmediately);
        if (m_bCardPayImmediately)
            return;

        synchronized (CMD_LOCK) {
            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), TcnDriveCmdType.CMD_START_CARD_PAY, msgToSend.getSlotNo(),
                        msgToSend.getCurrentCount(), msgToSend.getMaxCount(), msgToSend.isUseLightCheck(),
                        msgToSend.getBoardGrp(), msgToSend.getOverTimeSpan(), msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());
                return;
            }

            m_currentSendMsg = msgToSend;
            sendReqCardConsumCmd(TcnDriveCmdType.CMD_START_CARD_PAY, msgToSend.getSlotNo(), TcnShareUseData.getInstance().getPayTime(), msgToSend.getAmount());
        }
    }

    /**
     * Cancels a card payment in progress. It first schedules a resend check 1 s later. If the card
     * state was never queried, it queries and hands over to the looping overload. It leaves the
     * payment alone when the swipe status is 1, 3 or 4. Otherwise it sends the cancel now, or
     * queues it for up to 100 retries or 20 s while busy.
     */
    public void reqCardPayCancel() {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "reqCardPayCancel m_isCmdCardPaySending: " + m_isCmdCardPaySending
                        +  " m_swipeStatus: " + m_swipeStatus);
        synchronized (CMD_LOCK) {
            // Nothing is being sent, so there is nothing to cancel: no check is scheduled and no
            // command goes out.
            if (!m_isCmdCardPaySending)
                return;

            // The check is scheduled whatever happens below, so a cancel that gets no effect is
            // resent by reqCardPayCancelResendCheck.
            sendMessageDelay(true, TcnDriveCmdType.CMD_CHECK_RESEND, TcnDriveCmdType.CMD_CANCEL_CARD_PAY, 0, 1000L, null);

            if (!m_bCardPayHasQueryed) {
                sendQueryCmdNoDelay(0, VMC_QUERY_CK_NORMAL);
                sendMessageDelay(true, TcnDriveCmdType.CMD_TO_DO, TcnDriveCmdType.CMD_CANCEL_CARD_PAY, 0, 10L, null);
                return;
            }

            // Swipe statuses 1, 3 and 4 end the method without a cancel; the looping overload
            // skips the same three.
            if (1 == m_swipeStatus) {
                return;
            }
            if (3 == m_swipeStatus) {
                return;
            }
            if (4 == m_swipeStatus) {
                return;
            }

            // The queued cancel gets a long 20 s timeout, so it outlasts a busy period instead of
            // being abandoned.
            if (isBusyForConsumTime(3)) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, m_currentSendMsg.getSerialType(), TcnDriveCmdType.CMD_CANCEL_CARD_PAY, m_currentSendMsg.getSlotNo(), 0, 100, m_currentSendMsg.isUseLightCheck(),
                        m_currentSendMsg.getBoardGrp(), 20000L, m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                        m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                        m_currentSendMsg.getValue(), m_currentSendMsg.getAmount(), m_currentSendMsg.getBValue());

                return;
            }

            m_currentSendMsg = getCurrentMessage(m_currentSendMsg.getSerialType(), TcnDriveCmdType.CMD_CANCEL_CARD_PAY, m_currentSendMsg.getSlotNo(), m_currentSendMsg.getSlotNo()%100, 20, m_currentSendMsg.getBoardGrp(), 1000L,
                    m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                    m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                    m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                    m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                    m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                    m_currentSendMsg.getValue());

            sendReqCardCancelCmd(TcnDriveCmdType.CMD_CANCEL_CARD_PAY);
        }
    }

    /**
     * Looping cancel driven by CMD_TO_DO. Every 10 ms it waits for a query reply and for the write
     * thread to finish its current message, then sends the cancel. The handler stops the loop once
     * loopCount passes 200, about 2 s of 10 ms steps.
     */
    private void reqCardPayCancel(int loopCount) {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "reqCardPayCancel m_isCmdCardPaySending: " + m_isCmdCardPaySending
                        + " m_swipeStatus: " + m_swipeStatus + " loopCount: " + loopCount);
        synchronized (CMD_LOCK) {
            if (1 == m_swipeStatus) {
                return;
            }
            if (3 == m_swipeStatus) {
                return;
            }
            if (4 == m_swipeStatus) {
                return;
            }

            if(!m_bCardPayHasQueryed) {
                sendQueryCmdNoDelay(0, VMC_QUERY_CK_NORMAL);
                sendMessageDelay(true, TcnDriveCmdType.CMD_TO_DO, TcnDriveCmdType.CMD_CANCEL_CARD_PAY, loopCount, 10L, null);
                return;
            }

            // A cancel is written only once the write thread reports it is neither busy nor
            // partway through a message; until then, this step is tried again in 10 ms.
            if (m_WriteThread.isBusyOrNotFinishOneMsg()) {
                sendMessageDelay(true, TcnDriveCmdType.CMD_TO_DO, TcnDriveCmdType.CMD_CANCEL_CARD_PAY, loopCount, 10L, null);
                return;
            }

            sendReqCardCancelCmd(TcnDriveCmdType.CMD_CANCEL_CARD_PAY);
        }
    }

    /**
     * Runs 1 s after a cancel request. If the card payment is still flagged as being sent, it
     * waits in 100 ms steps for the write thread and then sends the cancel again, once. The
     * handler drops the check once loopCount passes 100, about 10 s of waiting.
     */
    private void reqCardPayCancelResendCheck(int loopCount) {
        synchronized (CMD_LOCK) {
            if (!m_isCmdCardPaySending) {
                return; //cancel ok
            }

            if (m_WriteThread.isBusyOrNotFinishOneMsg()) {
                sendMessageDelay(true, TcnDriveCmdType.CMD_CHECK_RESEND, TcnDriveCmdType.CMD_CANCEL_CARD_PAY, loopCount, 100L, null);
                return;
            }

            sendReqCardCancelCmd(TcnDriveCmdType.CMD_CANCEL_CARD_PAY);
        }
    }

    /**
     * Replay path for a queued cancel. It queues again while an action runs; otherwise it makes
     * the message current and sends the cancel without the swipe-status checks of the public
     * method.
     */
    private void reqCardPayCancel(MsgToSend msgToSend) {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "reqCardPayCancel getSlotNo: " + msgToSend.getSlotNo());
        synchronized (CMD_LOCK) {
            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), TcnDriveCmdType.CMD_CANCEL_CARD_PAY, msgToSend.getSlotNo(),
                        msgToSend.getCurrentCount(), msgToSend.getMaxCount(), msgToSend.isUseLightCheck(),
                        msgToSend.getBoardGrp(), msgToSend.getOverTimeSpan(), msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());
                return;
            }

            m_currentSendMsg = msgToSend;
            sendReqCardCancelCmd(TcnDriveCmdType.CMD_CANCEL_CARD_PAY);
        }
    }

    /**
     * Reports the outcome of a card-paid vend to the MDB board. Success is coded as 0 and failure
     * as 1 in dataInt, with the slot in valueInt and the trade number in value, so the private
     * overload can decode a queued copy. m_isUploadingMDBPay is raised first; handleBusyMessage
     * lowers it if the upload is abandoned.
     */
    public void reqUploadMDBCardPay(boolean isSuccess, int slotNo, String amount, String tradeNo) {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "reqUploadMDBCardPay isSuccess: " + isSuccess
                        + " slotNo: " + slotNo + " amount: " + amount + " tradeNo: " + tradeNo);
        synchronized (CMD_LOCK) {
            int iSuccess = -1;
            if (isSuccess) {
                iSuccess = 0;
            } else {
                iSuccess = 1;
            }

            m_isUploadingMDBPay = true;
            // While an action runs, the upload waits in the queue for up to 100 retries or 20 s.
            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, m_currentSendMsg.getSerialType(), TcnDriveCmdType.CMD_UPLOAD_MDB_CARD_PAY, m_currentSendMsg.getSlotNo(), 0, 100, m_currentSendMsg.isUseLightCheck(),
                        m_currentSendMsg.getBoardGrp(), 20000L, m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                        m_currentSendMsg.getPram2(), iSuccess, slotNo,
                        tradeNo, amount, m_currentSendMsg.getBValue());

                return;
            }

            m_currentSendMsg = getCurrentMessage(m_currentSendMsg.getSerialType(), TcnDriveCmdType.CMD_UPLOAD_MDB_CARD_PAY, m_currentSendMsg.getSlotNo(), m_currentSendMsg.getSlotNo()%100, 20, m_currentSendMsg.getBoardGrp(), 1000L,
                    m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                    m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                    m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                    m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                    m_currentSendMsg.getPram2(), iSuccess, slotNo,
                    tradeNo);

            m_currentSendMsg.setAmount(amount);
            sendMDBCardOrCashUploadCmd(TcnDriveCmdType.CMD_UPLOAD_MDB_CARD_PAY, true, isSuccess, slotNo, amount, tradeNo);
        }
    }

    /**
     * Decodes the fields packed by the public method: dataInt 1 means failure and any other value
     * success. The slot comes from valueInt, the trade number from value and the amount from the
     * amount field.
     */
    private void reqUploadMDBCardPay(MsgToSend msgToSend) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "reqUploadMDBCardPay getSlotNo: " + msgToSend.getSlotNo()
                + " getValue: " + msgToSend.getValue());
        synchronized (CMD_LOCK) {
            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), TcnDriveCmdType.CMD_UPLOAD_MDB_CARD_PAY, msgToSend.getSlotNo(),
                        msgToSend.getCurrentCount(), msgToSend.getMaxCount(), msgToSend.isUseLightCheck(),
                        msgToSend.getBoardGrp(), msgToSend.getOverTimeSpan(), msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());
                return;
            }

            m_currentSendMsg = msgToSend;
            boolean issuccess = false;
            if (msgToSend.getDataInt() ==1){
                issuccess = false;
            }else{
                issuccess = true;
            }
            sendMDBCardOrCashUploadCmd(TcnDriveCmdType.CMD_UPLOAD_MDB_CARD_PAY, true, issuccess, msgToSend.getValueInt(),
                    msgToSend.getAmount(), msgToSend.getValue());
        }
    }

    /**
     * Same flow as reqUploadMDBCardPay, but for cash: false is passed as the card flag to
     * sendMDBCardOrCashUploadCmd.
     */
    public void reqUploadMDBCashPay(boolean isSuccess, int slotNo, String amount, String tradeNo) {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "reqUploadMDBCashPay isSuccess: " + isSuccess
                        + " slotNo: " + slotNo + " amount: " + amount + " tradeNo: " + tradeNo);
        synchronized (CMD_LOCK) {
            m_isUploadingMDBPay = true;
            int iSuccess = -1;
            if (isSuccess) {
                iSuccess = 0;
            } else {
                iSuccess = 1;
            }

            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, m_currentSendMsg.getSerialType(), TcnDriveCmdType.CMD_UPLOAD_MDB_CASH_PAY, m_currentSendMsg.getSlotNo(), 0, 100, m_currentSendMsg.isUseLightCheck(),
                        m_currentSendMsg.getBoardGrp(), 20000L, m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                        m_currentSendMsg.getPram2(), iSuccess, slotNo,
                        tradeNo, amount, m_currentSendMsg.getBValue());

                return;
            }

            m_currentSendMsg = getCurrentMessage(m_currentSendMsg.getSerialType(), TcnDriveCmdType.CMD_UPLOAD_MDB_CASH_PAY, m_currentSendMsg.getSlotNo(), m_currentSendMsg.getSlotNo()%100, 20, m_currentSendMsg.getBoardGrp(), 1000L,
                    m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                    m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                    m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                    m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                    m_currentSendMsg.getPram2(), iSuccess, slotNo,
                    tradeNo);

            m_currentSendMsg.setAmount(amount);
            sendMDBCardOrCashUploadCmd(TcnDriveCmdType.CMD_UPLOAD_MDB_CASH_PAY, false, isSuccess, slotNo, amount, tradeNo);
        }
    }

    /**
     * Replay path for a queued cash upload. Unlike the card overload, a re-queue here restarts the
     * count at 0 with a limit of 100.
     */
    private void reqUploadMDBCashPay(MsgToSend msgToSend) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "reqUploadMDBCardOrCashCmd getSlotNo: " + msgToSend.getSlotNo()
                + " getValue: " + msgToSend.getValue());
        synchronized (CMD_LOCK) {
            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), TcnDriveCmdType.CMD_UPLOAD_MDB_CASH_PAY, msgToSend.getSlotNo(),
                        0, 100, msgToSend.isUseLightCheck(),
                        msgToSend.getBoardGrp(), msgToSend.getOverTimeSpan(), msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());
                return;
            }

            m_currentSendMsg = msgToSend;
            boolean issuccess = false;
            if (msgToSend.getDataInt() ==1){
                issuccess = false;
            }else{
                issuccess = true;
            }
            sendMDBCardOrCashUploadCmd(TcnDriveCmdType.CMD_UPLOAD_MDB_CASH_PAY, false, issuccess, msgToSend.getValueInt(),
                    msgToSend.getAmount(), msgToSend.getValue());
        }
    }

    /**
     * Asks the board whether a slot can be selected. If the link is busy but isTimeLessThan shows
     * a recent query reply, it answers at once from m_iQueryStatus. If busy otherwise, it queues
     * for 20 retries or 2 s. If free, it sends a query-status command tagged as a select.
     */
    public void reqSelectSlotNo(int slotNo, boolean queryUsable) {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "reqSelectSlotNo slotNo: " + slotNo);

        synchronized (CMD_LOCK) {
            int serptGrp = -1;
            int iBoardGrpNo = 0;
            if (m_bIsOnlyUseCashDevice) {
                serptGrp = SERIAL_PORT_TYPE_MDB;
                iBoardGrpNo = 0;
            } else {
                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
                if (null != mGroupInfo) {
                    serptGrp = mGroupInfo.getSerGrpNo();
                    iBoardGrpNo = mGroupInfo.getBoardGrpNo();
                }
            }

            if (serptGrp < 0) {
                TcnLog.getInstance().LoggerErrorForce(TAG, "reqSelectSlotNo serptGrp: " + serptGrp);
                return;
            }

            if (isBusy()) {
                if (isTimeLessThan(m_lLastTimeQueryCmdRecv, 1)) {
                    MsgToSend mMsgToSend = getCurrentMessage(serptGrp, TcnDriveCmdType.CMD_SELECT_SLOTNO, slotNo, slotNo%100, 20, (byte) iBoardGrpNo, 1000L, m_currentSendMsg.getPayMethod(),
                            m_currentSendMsg.getTradeNo(), m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(),
                            m_currentSendMsg.getShipData1(), m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(),
                            m_currentSendMsg.getShipData4(), m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(),
                            m_currentSendMsg.getPram1(), m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(),
                            m_currentSendMsg.getValueInt(), m_currentSendMsg.getValue());

                    mMsgToSend.setBValue(queryUsable);

                    // The answer is posted as CMD_SELECT_SLOTNO with arg1 the cached query status
                    // and arg2 the slot, the layout the handler's select case reads.
                    sendMessage(TcnDriveCmdType.CMD_SELECT_SLOTNO, m_iQueryStatus, mMsgToSend.getSlotNo(), mMsgToSend);
                } else {
                    sendBusyMessage(TcnDriveCmdType.CMD_BUSY, serptGrp, TcnDriveCmdType.CMD_SELECT_SLOTNO, slotNo, 0, 20, m_currentSendMsg.isUseLightCheck(),
                            (byte) iBoardGrpNo, 2000L, m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                            m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                            m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                            m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                            m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                            m_currentSendMsg.getValue(), m_currentSendMsg.getAmount(), queryUsable);
                }
                return;
            }

            // The fresh current message keeps only the slot and port data from this call;
            // everything else is carried over from the previous message.
            m_currentSendMsg = getCurrentMessage(serptGrp, TcnDriveCmdType.CMD_SELECT_SLOTNO, slotNo, slotNo%100, 20, (byte) iBoardGrpNo, 1000L, m_currentSendMsg.getPayMethod(),
                    m_currentSendMsg.getTradeNo(), m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(),
                    m_currentSendMsg.getShipData1(), m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(),
                    m_currentSendMsg.getShipData4(), m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(),
                    m_currentSendMsg.getPram1(), m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(),
                    m_currentSendMsg.getValueInt(), m_currentSendMsg.getValue());
            // queryUsable travels in bValue, so the reply path knows whether to answer as 185 or
            // as 150/160.
            m_currentSendMsg.setBValue(queryUsable);

            sendQueryStatusCmd(TcnDriveCmdType.CMD_SELECT_SLOTNO, VMC_QUERY_CK_NORMAL);
        }
    }

    /**
     * Replay path for a queued select. While busy it queues again, keeping the count but with a 2
     * s timeout; otherwise it makes the stored message current and sends the tagged query.
     */
    private void reqSelectSlotNo(MsgToSend msgToSend) {
        synchronized (CMD_LOCK) {
            if (isBusy()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), TcnDriveCmdType.CMD_SELECT_SLOTNO, msgToSend.getSlotNo(),
                        msgToSend.getCurrentCount(), msgToSend.getMaxCount(), msgToSend.isUseLightCheck(),
                        msgToSend.getBoardGrp(), 2000L, msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());
                return;
            }

            m_currentSendMsg = msgToSend;
            sendQueryStatusCmd(TcnDriveCmdType.CMD_SELECT_SLOTNO, VMC_QUERY_CK_NORMAL);
        }
    }

    /**
     * Sends a status query with code ck to the board group of boardId, or queues it for 20 retries
     * or 2 s while busy. The code is kept in pram1, so a queued copy is resent with the same code.
     */
    public void sendQueryCmd(int boardId, int ck) {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "sendQueryCmd boardId: " + boardId + " ck: " + ck);


        synchronized (CMD_LOCK) {
            int serptGrp = -1;
            int iBoardGrpNo = 0;
            if (m_bIsOnlyUseCashDevice) {
                serptGrp = SERIAL_PORT_TYPE_MDB;
                iBoardGrpNo = 0;
            } else {
                // Queries are routed by machine board number, not by slot.
                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(boardId);
                if (null != mGroupInfo) {
                    serptGrp = mGroupInfo.getSerGrpNo();
                    iBoardGrpNo = mGroupInfo.getBoardGrpNo();
                }
            }

            if (serptGrp < 0) {
                TcnLog.getInstance().LoggerErrorForce(TAG, "sendQueryCmd serptGrp: " + serptGrp);
                return;
            }

            if (isBusy()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, serptGrp, TcnDriveCmdType.CMD_QUERY_STATUS,
                        m_currentSendMsg.getSlotNo(), 0, 20, m_currentSendMsg.isUseLightCheck(),
                        (byte) iBoardGrpNo, 2000L, m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), ck,
                        m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                        m_currentSendMsg.getValue(), m_currentSendMsg.getAmount(), m_currentSendMsg.getBValue());

                return;
            }

            TcnLog.getInstance().LoggerInfoForce(TAG,
                    "sendQueryCmd ck: " + ck);
            m_currentSendMsg = getCurrentMessage(serptGrp, TcnDriveCmdType.CMD_QUERY_STATUS, m_currentSendMsg.getSlotNo(),
                    m_currentSendMsg.getAddrNum(), 20, (byte) iBoardGrpNo, 1000L, m_currentSendMsg.getPayMethod(),
                    m_currentSendMsg.getTradeNo(), m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(),
                    m_currentSendMsg.getShipData1(), m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(),
                    m_currentSendMsg.getShipData4(), m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), ck,
                    m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                    m_currentSendMsg.getValue());

            m_iCmdType = TcnDriveCmdType.CMD_QUERY_STATUS;
            sendQueryStatusCmd(m_iCmdType, ck);
        }
    }

    /**
     * Replay path for a queued query. A re-queue restarts the count at 0, and pram1 is sent back
     * as the query code.
     */
    private void sendQueryCmd(MsgToSend msgToSend) {
        synchronized (CMD_LOCK) {

            if (isBusy()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), TcnDriveCmdType.CMD_QUERY_STATUS, msgToSend.getSlotNo(), 0, 20, msgToSend.isUseLightCheck(),
                        msgToSend.getBoardGrp(), 2000L, msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());

                return;
            }

            TcnLog.getInstance().LoggerInfoForce(TAG, "sendQueryCmd getPram1: " + msgToSend.getPram1());
            m_currentSendMsg = msgToSend;
            m_iCmdType = TcnDriveCmdType.CMD_QUERY_STATUS;
            sendQueryStatusCmd(m_iCmdType, msgToSend.getPram1());
        }
    }

    /**
     * Used by polling and by the card-pay checks. It never queues: while the link is busy the
     * query is skipped, and the next poll tries again.
     */
    private void sendQueryCmdNoDelay(int boardId, int ck) {
        synchronized (CMD_LOCK) {
            if (isBusy())
                return;

            int serptGrp = -1;
            int iBoardGrpNo = 0;
            if (m_bIsOnlyUseCashDevice) {
                serptGrp = SERIAL_PORT_TYPE_MDB;
                iBoardGrpNo = 0;
            } else {
                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(boardId);
                if (null != mGroupInfo) {
                    serptGrp = mGroupInfo.getSerGrpNo();
                    iBoardGrpNo = mGroupInfo.getBoardGrpNo();
                }
            }

            if (serptGrp < 0) {
                TcnLog.getInstance().LoggerErrorForce(TAG, "sendQueryCmdNoDelay serptGrp: " + serptGrp);
                return;
            }

            m_currentSendMsg = getCurrentMessage(serptGrp, TcnDriveCmdType.CMD_QUERY_STATUS, m_currentSendMsg.getSlotNo(),
                    m_currentSendMsg.getAddrNum(), 20, (byte) iBoardGrpNo, 1000L, m_currentSendMsg.getPayMethod(),
                    m_currentSendMsg.getTradeNo(), m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(),
                    m_currentSendMsg.getShipData1(), m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(),
                    m_currentSendMsg.getShipData4(), m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), ck,
                    m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                    m_currentSendMsg.getValue());

            m_iCmdType = TcnDriveCmdType.CMD_QUERY_STATUS;
            sendQueryStatusCmd(m_iCmdType, ck);
        }
    }

    /**
     * Clears m_bQueriedAllStatus and sends the all-status query. The flag is cleared only when the
     * link is free, so CMD_INITED and the heartbeat keep trying until a reply sets it again.
     */
    private void sendQueryAllStatusCmdNoDelay() {
        synchronized (CMD_LOCK) {
            if (isBusy())
                return;

            m_bQueriedAllStatus = false;
            sendQueryCmdNoDelay(0, VMC_QUERY_CK_STATUS_ALL);
        }
    }

    /**
     * Turns the pay-method string into the code sent with a ship. A digit string is parsed ("5"
     * gives 5), the letters A, B and F map to their ASCII codes 0x41, 0x42 and 0x46, and anything
     * else becomes 0x100.
     */
    private int getPayMethod(String payMethod) {
        int iPayMethod = -1;

        if (TcnUtility.isDigital(payMethod)) {
            iPayMethod = Integer.parseInt(payMethod);
        } else {
            if ("A".equals(payMethod)) {
                iPayMethod = 0x41;
            } else if ("B".equals(payMethod)) {
                iPayMethod = 0x42;
            } else if ("F".equals(payMethod)) {
                iPayMethod = 0x46;
            } else {
                iPayMethod = 0x100;
            }
        }

        return iPayMethod;
    }

    /**
     * Sends a vend for one slot. While an action runs, the request is queued for 30 retries or 15
     * s, keeping its pay method, order and amount. Otherwise it becomes current with a 10 s
     * timeout and is marked as shipping. A shipping status then goes to the vend layer through the
     * handler, and the ship command goes out with the light-check flag as 1 or 0 and the coded pay
     * method.
     */
    public void sendShip(int boardId, int slotNo, boolean shipCheck, String payMethod, String payAmount, String order) {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "sendShip boardId: " + boardId + " slotNo: " + slotNo + " shipCheck: " + shipCheck + " payMethod: " + payMethod
                        + " order: " + order);

        synchronized (CMD_LOCK) {
            GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(boardId);
            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, mGroupInfo.getSerGrpNo(),
                        TcnDriveCmdType.CMD_SHIP, slotNo, 0, 30, shipCheck,
                        (byte) mGroupInfo.getBoardGrpNo(), 15000L, payMethod, order,
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                        m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                        m_currentSendMsg.getValue(), payAmount, m_currentSendMsg.getBValue());
                return;
            }

            m_currentSendMsg = getCurrentMessage(mGroupInfo.getSerGrpNo(), TcnDriveCmdType.CMD_SHIP, slotNo, m_currentSendMsg.getAddrNum(), 20,
                    (byte) mGroupInfo.getBoardGrpNo(), 10000L, payMethod, order, m_currentSendMsg.getHeatTime(),
                    m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(), m_currentSendMsg.getShipData2(),
                    m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(), m_currentSendMsg.getShipData5(),
                    m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(), m_currentSendMsg.getPram2(),
                    m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(), m_currentSendMsg.getValue());
            m_currentSendMsg.setUseLightCheck(shipCheck);
            m_currentSendMsg.setAmount(payAmount);
            m_iCmdType = TcnDriveCmdType.CMD_SHIP;
            // The ship status is set before the command goes out, so the heartbeat pauses its
            // polling for the whole vend.
            m_iShipStatus = SHIP_STATUS_SHIPING;
            m_bShiping = true;

            // A copy is posted, so later changes to the current message do not alter this report.
            // handShipData turns it into the pay-method message with a shipping status.
            sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS, slotNo, SHIP_STATUS_SHIPING, new MsgToSend(m_currentSendMsg));

            int iPayMethod = getPayMethod(payMethod);
            if (shipCheck) {
                sendShip(m_iCmdType, slotNo, 1, iPayMethod, payAmount, order);
            } else {
                sendShip(m_iCmdType, slotNo, 0, iPayMethod, payAmount, order);
            }
        }
    }

    /**
     * Replay path for a queued ship. The stored message itself, not a copy, becomes current and is
     * reported.
     */
    private void sendShip(MsgToSend msgToSend) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendShip slotNo: " + msgToSend.getSlotNo()
                + " getTradeNo: " + msgToSend.getTradeNo() + " payMethod: " + msgToSend.getPayMethod());
        synchronized (CMD_LOCK) {
            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), TcnDriveCmdType.CMD_SHIP, msgToSend.getSlotNo(),
                        msgToSend.getCurrentCount(), msgToSend.getMaxCount(), msgToSend.isUseLightCheck(),
                        msgToSend.getBoardGrp(), msgToSend.getOverTimeSpan(), msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());
                return;
            }

            m_currentSendMsg = msgToSend;
            m_iCmdType = TcnDriveCmdType.CMD_SHIP;
            m_iShipStatus = SHIP_STATUS_SHIPING;
            m_bShiping = true;

            sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS, msgToSend.getSlotNo(), SHIP_STATUS_SHIPING, msgToSend);

            int iPayMethod = getPayMethod(msgToSend.getPayMethod());
            if (msgToSend.isUseLightCheck()) {
                sendShip(m_iCmdType, msgToSend.getSlotNo(), 1, iPayMethod, msgToSend.getAmount(), msgToSend.getTradeNo());
            } else {
                sendShip(m_iCmdType, msgToSend.getSlotNo(), 0, iPayMethod, msgToSend.getAmount(), msgToSend.getTradeNo());
            }
        }
    }

    /**
     * Test vend for one slot, with an order number built from the current time in the pattern
     * yyyyMMddHHmmss. It sets m_iShipStatusTest rather than the sale ship status and reports
     * through CMD_QUERY_SHIP_STATUS_TEST, whose handler also starts the next slot of a test list.
     */
    public void sendShipTest(int boardId, int slotNo, boolean shipCheck) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(boardId);

        String order = TcnUtility.getTime("yyyyMMddHHmmss");
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendShipTest boardId: " + boardId
                + " slotNo: " + slotNo + " shipCheck: " + shipCheck + " order: " + order);

        synchronized (CMD_LOCK) {
            if (isBusyForAction()) {
                // Queued for 20 retries or 2 s; the generated order number goes with it.
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, mGroupInfo.getSerGrpNo(), TcnDriveCmdType.CMD_SHIP_TEST, slotNo, 0, 20, shipCheck,
                        (byte) mGroupInfo.getBoardGrpNo(), 2000L, m_currentSendMsg.getPayMethod(), order,
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                        m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                        m_currentSendMsg.getValue(), m_currentSendMsg.getAmount(), m_currentSendMsg.getBValue());
                return;
            }

            m_currentSendMsg = getCurrentMessage(mGroupInfo.getSerGrpNo(), TcnDriveCmdType.CMD_SHIP_TEST, slotNo, m_currentSendMsg.getAddrNum(), 20,
                    (byte) mGroupInfo.getBoardGrpNo(), 1000L, m_currentSendMsg.getPayMethod(), order, m_currentSendMsg.getHeatTime(),
                    m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(), m_currentSendMsg.getShipData2(),
                    m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(), m_currentSendMsg.getShipData5(),
                    m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(), m_currentSendMsg.getPram2(),
                    m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(), m_currentSendMsg.getValue());
            m_currentSendMsg.setUseLightCheck(shipCheck);
            m_iCmdType = TcnDriveCmdType.CMD_SHIP_TEST;
            m_iShipStatusTest = SHIP_STATUS_SHIPING;

            sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_TEST, slotNo, SHIP_STATUS_SHIPING, new MsgToSend(m_currentSendMsg));
            if (shipCheck) {
                sendShipTest(m_iCmdType, slotNo, 1, order);
            } else {
                sendShipTest(m_iCmdType, slotNo, 0, order);
            }
        }
    }

    /**
     * Replay path for a queued test ship; the trade number stored in the message is reused as the
     * order.
     */
    private void sendShipTest(MsgToSend msgToSend) {
        synchronized (CMD_LOCK) {
            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), TcnDriveCmdType.CMD_SHIP_TEST, msgToSend.getSlotNo(),
                        msgToSend.getCurrentCount(), msgToSend.getMaxCount(), msgToSend.isUseLightCheck(),
                        msgToSend.getBoardGrp(), msgToSend.getOverTimeSpan(), msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());
                return;
            }

            m_currentSendMsg = msgToSend;
            m_iCmdType = TcnDriveCmdType.CMD_SHIP_TEST;
            m_iShipStatusTest = SHIP_STATUS_SHIPING;

            sendMessage(TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_TEST, msgToSend.getSlotNo(), SHIP_STATUS_SHIPING, msgToSend);
            if (msgToSend.isUseLightCheck()) {
                sendShipTest(m_iCmdType, msgToSend.getSlotNo(), 1, msgToSend.getTradeNo());
            } else {
                sendShipTest(m_iCmdType, msgToSend.getSlotNo(), 0, msgToSend.getTradeNo());
            }
        }
    }

    /**
     * Sends a ship-status query for order, or does nothing while the link is busy. The command
     * type is stored both in m_iCmdType and on the current message.
     */
    public void sendQueryShipStatus(boolean isTest, String order) {
        synchronized (CMD_LOCK) {
            if (isBusy())
                return;

            if (isTest)
                m_iCmdType = TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_TEST;
            else
                m_iCmdType = TcnDriveCmdType.CMD_QUERY_SHIP_STATUS;

            m_currentSendMsg.setCmdType(m_iCmdType);
            sendQueryShipCmd(m_iCmdType, order);
        }
    }

    /**
     * Pays out amount under order. Zero or negative amounts are ignored, and a non-numeric amount
     * makes the BigDecimal constructor throw. m_bIsPayingOut is raised before the busy check, so
     * refund keys and further payout calls are held off even while the request waits in the queue
     * for up to 50 retries or 10 s.
     */
    public void sendPayoutCmd(String order, String amount) {
        synchronized (CMD_LOCK) {
            BigDecimal amountBig = new BigDecimal(amount);
            if (amountBig.compareTo(BigDecimal.ZERO) <= 0) {
                return;
            }

            TcnLog.getInstance().LoggerInfoForce(TAG, "sendPayoutCmd order: " + order + " amount: " + amount);
            int serptGrp = -1;
            int iBoardGrpNo = 0;
            if (m_bIsOnlyUseCashDevice) {
                serptGrp = SERIAL_PORT_TYPE_MDB;
                iBoardGrpNo = 0;
            } else {
                // Outside cash-only mode, the payout goes to the group of board 0.
                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(0);
                if (null != mGroupInfo) {
                    serptGrp = mGroupInfo.getSerGrpNo();
                    iBoardGrpNo = mGroupInfo.getBoardGrpNo();
                }
            }

            if (serptGrp < 0) {
                TcnLog.getInstance().LoggerErrorForce(TAG, "sendPayoutCmd serptGrp: " + serptGrp);
                return;
            }

            m_bIsPayingOut = true;

            if (isBusyForActionTime(1)) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, serptGrp, TcnDriveCmdType.CMD_PAYOUT_AMOUNT, m_currentSendMsg.getSlotNo(), 0, 50, m_currentSendMsg.isUseLightCheck(),
                        (byte) iBoardGrpNo, 10000L, m_currentSendMsg.getPayMethod(), order,
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                        m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                        m_currentSendMsg.getValue(), amount, m_currentSendMsg.getBValue());
                return;
            }

            // The live payout command gets a 3 s timeout.
            m_currentSendMsg = getCurrentMessage(serptGrp, TcnDriveCmdType.CMD_PAYOUT_AMOUNT, m_currentSendMsg.getSlotNo(), m_currentSendMsg.getAddrNum(), 20, (byte) iBoardGrpNo, 3000L,
                    m_currentSendMsg.getPayMethod(), order, m_currentSendMsg.getHeatTime(),
                    m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(), m_currentSendMsg.getShipData2(),
                    m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(), m_currentSendMsg.getShipData5(),
                    m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(), m_currentSendMsg.getPram2(),
                    m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(), m_currentSendMsg.getValue());
            m_currentSendMsg.setAmount(amount);

            m_iCmdType = TcnDriveCmdType.CMD_PAYOUT_AMOUNT;
            sendPayoutCmd(m_iCmdType, order, amount);
        }
    }

    /**
     * Replay path for a queued payout, using the same isBusyForActionTime(1) check as the public
     * method.
     */
    private void sendPayoutCmd(MsgToSend msgToSend) {
        synchronized (CMD_LOCK) {
            if (isBusyForActionTime(1)) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), TcnDriveCmdType.CMD_PAYOUT_AMOUNT, msgToSend.getSlotNo(), msgToSend.getCurrentCount(), msgToSend.getMaxCount(), msgToSend.isUseLightCheck(),
                        msgToSend.getBoardGrp(), msgToSend.getOverTimeSpan(), msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());
                return;
            }

            m_currentSendMsg = msgToSend;
            m_iCmdType = TcnDriveCmdType.CMD_PAYOUT_AMOUNT;
            sendPayoutCmd(m_iCmdType, msgToSend.getTradeNo(), msgToSend.getAmount());
        }
    }

    /**
     * Queries payout progress for order, or does nothing while busy. The order is kept in
     * m_strPayoutOrder.
     */
    public void sendQueryPayoutCmd(String order) {
        synchronized (CMD_LOCK) {
            if (isBusy())
                return;

            m_iCmdType = TcnDriveCmdType.CMD_QUERY_PAYOUT_AMOUNT;
            m_currentSendMsg.setCmdType(m_iCmdType);
            m_strPayoutOrder = order;
            sendQueryPayoutCmd(m_iCmdType, order);
        }
    }

    /**
     * Sends a parameter query described by jsonObject to the board group of boardId, or queues it
     * for 20 retries or 2 s, with the JSON kept as text in value.
     */
    public void reqSendQueryParamsCmd(int boardId, JsonObject jsonObject) {
        synchronized (CMD_LOCK) {
            int serptGrp = -1;
            int iBoardGrpNo = 0;
            if (m_bIsOnlyUseCashDevice) {
                serptGrp = SERIAL_PORT_TYPE_MDB;
                iBoardGrpNo = 0;
            } else {
                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(boardId);
                if (null != mGroupInfo) {
                    serptGrp = mGroupInfo.getSerGrpNo();
                    iBoardGrpNo = mGroupInfo.getBoardGrpNo();
                    TcnLog.getInstance().LoggerInfoForce(TAG, "reqSendQueryParamsCmd getBoardType: " + mGroupInfo.getBoardType() + " getID: " + mGroupInfo.getID());
                }
            }

            if (serptGrp < 0) {
                TcnLog.getInstance().LoggerErrorForce(TAG, "reqSendQueryParamsCmd serptGrp: " + serptGrp);
                return;
            }

            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, serptGrp, TcnDriveCmdType.CMD_QUERY_PARAMETERS, m_currentSendMsg.getSlotNo(), 0, 20, m_currentSendMsg.isUseLightCheck(),
                        (byte) iBoardGrpNo, 2000L, m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                        m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                        jsonObject.toString(), m_currentSendMsg.getAmount(), m_currentSendMsg.getBValue());
                return;
            }

            m_currentSendMsg = getCurrentMessage(serptGrp, TcnDriveCmdType.CMD_QUERY_PARAMETERS, m_currentSendMsg.getSlotNo(), m_currentSendMsg.getAddrNum(), 20, (byte) iBoardGrpNo, 1000L,
                    m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                    m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                    m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                    m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                    m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                    jsonObject.toString());

            m_iCmdType = TcnDriveCmdType.CMD_QUERY_PARAMETERS;

            sendQueryParamsCmd(m_iCmdType, jsonObject);
        }
    }

    /**
     * Replay path for a queued parameter query. It rebuilds the JSON object from value; if parsing
     * throws, the exception is caught and nothing is sent or logged.
     */
    private void reqSendQueryParamsCmd(MsgToSend msgToSend) {
        synchronized (CMD_LOCK) {
            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), TcnDriveCmdType.CMD_QUERY_PARAMETERS, msgToSend.getSlotNo(), 0, 20, msgToSend.isUseLightCheck(),
                        msgToSend.getBoardGrp(), 2000L, msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());
                return;
            }
            m_currentSendMsg = msgToSend;
            m_iCmdType = TcnDriveCmdType.CMD_QUERY_PARAMETERS;

            try {
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(msgToSend.getValue()).getAsJsonObject();

                sendQueryParamsCmd(m_iCmdType, jsonObject);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same flow as reqSendQueryParamsCmd, but sends the parameters to be set.
     */
    public void reqSendSetParamsCmd(int boardId, JsonObject jsonObject) {
        synchronized (CMD_LOCK) {
            int serptGrp = -1;
            int iBoardGrpNo = 0;
            if (m_bIsOnlyUseCashDevice) {
                serptGrp = SERIAL_PORT_TYPE_MDB;
                iBoardGrpNo = 0;
            } else {
                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(boardId);
                if (null != mGroupInfo) {
                    serptGrp = mGroupInfo.getSerGrpNo();
                    iBoardGrpNo = mGroupInfo.getBoardGrpNo();
                    TcnLog.getInstance().LoggerInfoForce(TAG, "reqSendQueryParamsCmd getBoardType: " + mGroupInfo.getBoardType() + " getID: " + mGroupInfo.getID());
                }
            }

            if (serptGrp < 0) {
                TcnLog.getInstance().LoggerErrorForce(TAG, "reqSendSetParamsCmd serptGrp: " + serptGrp);
                return;
            }

            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, serptGrp, TcnDriveCmdType.CMD_SET_PARAMETERS, m_currentSendMsg.getSlotNo(), 0, 20, m_currentSendMsg.isUseLightCheck(),
                        (byte) iBoardGrpNo, 2000L, m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                        m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                        jsonObject.toString(), m_currentSendMsg.getAmount(), m_currentSendMsg.getBValue());
                return;
            }

            m_currentSendMsg = getCurrentMessage(serptGrp, TcnDriveCmdType.CMD_SET_PARAMETERS, m_currentSendMsg.getSlotNo(), m_currentSendMsg.getAddrNum(), 20, (byte) iBoardGrpNo, 1000L,
                    m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                    m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                    m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                    m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                    m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                    jsonObject.toString());
            m_iCmdType = TcnDriveCmdType.CMD_SET_PARAMETERS;

            sendSetParamsCmd(m_iCmdType, jsonObject);
        }
    }

    /**
     * Replay path for a queued parameter set. It parses value back into JSON, and a parse
     * exception means nothing is sent.
     */
    private void reqSendSetParamsCmd(MsgToSend msgToSend) {
        synchronized (CMD_LOCK) {
            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), TcnDriveCmdType.CMD_SET_PARAMETERS, msgToSend.getSlotNo(), 0, 20, msgToSend.isUseLightCheck(),
                        msgToSend.getBoardGrp(), 2000L, msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());
                return;
            }

            m_currentSendMsg = msgToSend;
            m_iCmdType = TcnDriveCmdType.CMD_SET_PARAMETERS;

            try {
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(msgToSend.getValue()).getAsJsonObject();

                sendSetParamsCmd(m_iCmdType, jsonObject);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Triggers an action of type doType on the board. The type is carried in pram1, so a queued
     * copy repeats the same action. The trailing 0 is passed to sendDoActionCmd as given.
     */
    public void reqSendDoActionCmd(int boardId, int doType) {
        synchronized (CMD_LOCK) {
            int serptGrp = -1;
            int iBoardGrpNo = 0;
            if (m_bIsOnlyUseCashDevice) {
                serptGrp = SERIAL_PORT_TYPE_MDB;
                iBoardGrpNo = 0;
            } else {
                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(boardId);
                if (null != mGroupInfo) {
                    serptGrp = mGroupInfo.getSerGrpNo();
                    iBoardGrpNo = mGroupInfo.getBoardGrpNo();
                    TcnLog.getInstance().LoggerInfoForce(TAG, "reqSendDoActionCmd getBoardType: " + mGroupInfo.getBoardType() + " getID: " + mGroupInfo.getID());
                }
            }

            if (serptGrp < 0) {
                TcnLog.getInstance().LoggerErrorForce(TAG, "reqSendDoActionCmd serptGrp: " + serptGrp);
                return;
            }

            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, serptGrp, TcnDriveCmdType.CMD_ACTION_DO, m_currentSendMsg.getSlotNo(), 0, 20, m_currentSendMsg.isUseLightCheck(),
                        (byte) iBoardGrpNo, 2000L, m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), doType,
                        m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                        m_currentSendMsg.getValue(), m_currentSendMsg.getAmount(), m_currentSendMsg.getBValue());
                return;
            }

            m_currentSendMsg = getCurrentMessage(serptGrp, TcnDriveCmdType.CMD_ACTION_DO, m_currentSendMsg.getSlotNo(), m_currentSendMsg.getAddrNum(), 20, (byte) iBoardGrpNo, 1000L,
                    m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                    m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                    m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                    m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), doType, m_currentSendMsg.getPram2(),
                    m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(), m_currentSendMsg.getValue());

            m_iCmdType = TcnDriveCmdType.CMD_ACTION_DO;
            sendDoActionCmd(m_iCmdType, doType, 0);
        }
    }

    /**
     * Replay path for a queued action. It takes the port group from board 0 rather than the stored
     * serial type, and resends pram1 as the action type.
     */
    private void reqSendDoActionCmd(MsgToSend msgToSend) {
        synchronized (CMD_LOCK) {
            GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(0);

            if (isBusyForAction()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, mGroupInfo.getSerGrpNo(), TcnDriveCmdType.CMD_ACTION_DO, msgToSend.getSlotNo(),
                        msgToSend.getCurrentCount(), msgToSend.getMaxCount(), msgToSend.isUseLightCheck(),
                        (byte) mGroupInfo.getBoardGrpNo(), msgToSend.getOverTimeSpan(), msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());
                return;
            }

            m_currentSendMsg = msgToSend;
            m_iCmdType = TcnDriveCmdType.CMD_ACTION_DO;
            sendDoActionCmd(m_iCmdType, msgToSend.getPram1(), 0);
        }
    }

    /**
     * Common sender for display content: title, tips, time and raw content all come through here
     * with their own command type. While busy it queues for 50 retries or 5 s, with the JSON as
     * text; otherwise it makes the request current and calls sendDisplayCmd.
     */
    public void sendContentCmd(int cmdType, JsonObject jsonObject) {
        synchronized (CMD_LOCK) {
            int serptGrp = -1;
            int iBoardGrpNo = 0;
            if (m_bIsOnlyUseCashDevice) {
                serptGrp = SERIAL_PORT_TYPE_MDB;
                iBoardGrpNo = 0;
            } else {
                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(0);
                if (null != mGroupInfo) {
                    serptGrp = mGroupInfo.getSerGrpNo();
                    iBoardGrpNo = mGroupInfo.getBoardGrpNo();
                    TcnLog.getInstance().LoggerInfoForce(TAG, "sendContentCmd getBoardType: " + mGroupInfo.getBoardType() + " getID: " + mGroupInfo.getID());
                }
            }

            if (serptGrp < 0) {
                TcnLog.getInstance().LoggerErrorForce(TAG, "sendContentCmd serptGrp: " + serptGrp);
                return;
            }

            if (isBusy()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, serptGrp, cmdType, m_currentSendMsg.getSlotNo(), 0, 50, m_currentSendMsg.isUseLightCheck(),
                        (byte) iBoardGrpNo, 5000L, m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                        m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                        jsonObject.toString(), m_currentSendMsg.getAmount(), m_currentSendMsg.getBValue());
                return;
            }

            m_currentSendMsg = getCurrentMessage(serptGrp, cmdType, m_currentSendMsg.getSlotNo(), m_currentSendMsg.getAddrNum(), 20, (byte) iBoardGrpNo, 1000L,
                    m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                    m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                    m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                    m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                    m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                    jsonObject.toString());

            m_iCmdType = cmdType;

            sendDisplayCmd(m_iCmdType, jsonObject);
        }
    }

    /**
     * Replay path for queued display content. The command type comes from the stored message, so a
     * title, tips or time request resumes as itself.
     */
    private void sendContentCmd(MsgToSend msgToSend) {
        synchronized (CMD_LOCK) {
            if (isBusy()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), msgToSend.getCmdType(), m_currentSendMsg.getSlotNo(), msgToSend.getCurrentCount(), msgToSend.getMaxCount(), msgToSend.isUseLightCheck(),
                        msgToSend.getBoardGrp(), msgToSend.getOverTimeSpan(), msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());
                return;
            }

            m_currentSendMsg = msgToSend;
            m_iCmdType = msgToSend.getCmdType();

            try {
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(msgToSend.getValue()).getAsJsonObject();

                sendDisplayCmd(m_iCmdType, jsonObject);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Builds the title-bar JSON. MID is always set. TEMP is added only when non-empty and SIGNAL
     * only when 0 or above. ADVTXT defaults to an empty string. BALANCE is blanked when empty or
     * numerically zero, so "0.00" becomes "". m_bHasShowTitle is cleared before sending.
     */
    public void sendShowTitleContentCmd(int signal, String machineId, String temp, String balance, String adText) {
        // CMD_LOCK is taken here and again inside sendContentCmd. Java monitors are re-entrant, so
        // the nested lock does not block.
        synchronized (CMD_LOCK) {
            m_bHasShowTitle = false;
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("MID", machineId);
            if (!TextUtils.isEmpty(temp)) {
                jsonObject.addProperty("TEMP", temp);
            }
            if (signal > -1) {
                jsonObject.addProperty("SIGNAL", signal);
            }

            if (TextUtils.isEmpty(adText)) {
                adText = "";
            }
            jsonObject.addProperty("ADVTXT", adText);
            TcnLog.getInstance().LoggerInfoForce(TAG, "sendShowTitleContentCmd adText: " + adText);

            if (TextUtils.isEmpty(balance)) {
                balance = "";
            } else if (TcnUtility.isDigital(balance) || TcnUtility.isContainDeciPoint(balance)) {
                BigDecimal balanceBig = new BigDecimal(balance);
                if (balanceBig.compareTo(BigDecimal.ZERO) == 0) {
                    balance = "";
                }
            }
            jsonObject.addProperty("BALANCE", balance);

            sendContentCmd(TcnDriveCmdType.CMD_SHOW_TITLE_CONCENT, jsonObject);
        }
    }

    private void sendShowTitleContentCmd(MsgToSend msgToSend) {
        sendContentCmd(msgToSend);
    }

    /**
     * The title and each tip line are added only when non-empty, so the board receives just the
     * lines that have text.
     */
    public void sendShowTipsContentCmd(String title, String tipl1, String tipl2, String tipl3, String tipl4, String tipl5) {
        JsonObject jsonObject = new JsonObject();
        if (!TextUtils.isEmpty(title)) {
            jsonObject.addProperty("TITLE", title);
        }
        if (!TextUtils.isEmpty(tipl1)) {
            jsonObject.addProperty("TIPL1", tipl1);
        }
        if (!TextUtils.isEmpty(tipl2)) {
            jsonObject.addProperty("TIPL2", tipl2);
        }
        if (!TextUtils.isEmpty(tipl3)) {
            jsonObject.addProperty("TIPL3", tipl3);
        }
        if (!TextUtils.isEmpty(tipl4)) {
            jsonObject.addProperty("TIPL4", tipl4);
        }
        if (!TextUtils.isEmpty(tipl5)) {
            jsonObject.addProperty("TIPL5", tipl5);
        }
        sendContentCmd(TcnDriveCmdType.CMD_SHOW_TIPS_CONCENT, jsonObject);
    }

    private void sendShowTipsContentCmd(MsgToSend msgToSend) {
        sendContentCmd(msgToSend);
    }

    /**
     * Sends the current time as Unix epoch seconds: milliseconds divided by 1000, with the
     * remainder dropped.
     */
    public void sendShowTimeCmd() {
        long time = System.currentTimeMillis() / 1000;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("TIME", time);
        sendContentCmd(TcnDriveCmdType.CMD_SHOW_TIME, jsonObject);
    }

    private void sendShowTimeCmd(MsgToSend msgToSend) {
        sendContentCmd(msgToSend);
    }

    //设置画面背景
    public void sendShowPageBackgroundCmd(int x, int y, String text, String color) {

        // Background page with position, text and colour. Like any other page, it is queued while
        // the link is busy.
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("PAGE", PageFlag.FLAG_BACKGROUND_1);
        jsonObject.addProperty("XPOS", x);
        jsonObject.addProperty("YPOS", y);
        jsonObject.addProperty("TEXT", text);
        jsonObject.addProperty("COLOUR", color);

        sendShowPageCmd(PageFlag.FLAG_BACKGROUND_1, jsonObject);
    }

    /**
     * Shows the select-goods page with no keys. A call within isTimeLessThan(…, 1) of the previous
     * one only cancels a running card payment. Otherwise m_bHasInitShowMainMenu is cleared, the
     * time is stamped and the empty key page is sent.
     */
    public void showMainMenu() {
        if (isTimeLessThan(m_lMainMenuSendLastTime, 1)) {
            reqCardPayCancel();
            return;
        }

        m_bHasInitShowMainMenu = false;

        m_lMainMenuSendLastTime = System.currentTimeMillis();
        sendShowPageKeysCmd("");
    }

    //设置键盘页面输入的选号
    public void sendShowPageKeysCmd(String keys) {
        // Shows the select-goods page with the typed digits in KEYNUMS. An empty string resets
        // m_lKeySendLastTime to -1, which marks the keypad as idle for the 10 s and 5 s checks in
        // handleBusyMessage and the heartbeat. A string with digits stamps the current time.
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendShowPageKeysCmd  keys: " + keys);
        if (null == m_sStringBuffer) {
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("PAGE", PageFlag.FLAG_SELECT_GOODS_2);

        if (TextUtils.isEmpty(keys)) {
            jsonObject.addProperty("KEYNUMS", "");
            m_lKeySendLastTime = -1;
        } else {
            jsonObject.addProperty("KEYNUMS", keys);
            m_lKeySendLastTime = System.currentTimeMillis();
        }

        sendShowPageCmd(PageFlag.FLAG_SELECT_GOODS_2, jsonObject);
    }

    //设置购物车界面
    public void sendShowPageShoppingCarCmd(int slotNo, int slotNo1, String price1, int slotNo2, String price2,
                                           int slotNo3, String price3, int slotNo4, String price4, int slotNo5, String price5) {
        // Shopping-cart page. CHNUM is sent as given, and each SLNUMn/PRICEn pair only when its
        // slot number is above 0, so a slot of -1 or 0 leaves that line out.
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("PAGE", PageFlag.FLAG_SHOPPING_CAR_3);
        jsonObject.addProperty("CHNUM", slotNo);
        if (slotNo1 > 0) {
            jsonObject.addProperty("SLNUM1", slotNo1);
            jsonObject.addProperty("PRICE1", price1);
        }

        if (slotNo2 > 0) {
            jsonObject.addProperty("SLNUM2", slotNo2);
            jsonObject.addProperty("PRICE2", price2);
        }

        if (slotNo3 > 0) {
            jsonObject.addProperty("SLNUM3", slotNo3);
            jsonObject.addProperty("PRICE3", price3);
        }

        if (slotNo4 > 0) {
            jsonObject.addProperty("SLNUM4", slotNo4);
            jsonObject.addProperty("PRICE4", price4);
        }

        if (slotNo5 > 0) {
            jsonObject.addProperty("SLNUM5", slotNo5);
            jsonObject.addProperty("PRICE5", price5);
        }

        sendShowPageCmd(PageFlag.FLAG_SHOPPING_CAR_3, jsonObject);
    }


    //设置取物码界面
    public void sendShowPickUpGoodsCmd(String pickUpCode) {
        // Pick-up code page; the code is sent exactly as given.
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("PAGE", PageFlag.FLAG_PICK_UP_GOODS_4);
        jsonObject.addProperty("PICKC", pickUpCode);

        sendShowPageCmd(PageFlag.FLAG_PICK_UP_GOODS_4, jsonObject);
    }

    //等待付款界面
    public void sendShowWaitPayCmd(int slotNo, String price, String balance, String qrcode) {
        // Wait-to-pay page. The slot is added only when above 0, and price and balance only when
        // non-empty; the QR code text is always sent.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("PAGE", PageFlag.FLAG_WAIT_PAY_5);

        if (slotNo > 0) {
            jsonObject.addProperty("SLNUM", slotNo);
        }

        if (!TextUtils.isEmpty(price)) {
            jsonObject.addProperty("PRICE", price);
        }

        if (!TextUtils.isEmpty(balance)) {
            jsonObject.addProperty("BALANCE", balance);
        }

        jsonObject.addProperty("QRCODE", qrcode);

        sendShowPageCmd(PageFlag.FLAG_WAIT_PAY_5, jsonObject);
    }

    /**
     * Fills the wait-to-pay balance from the stored balance at the moment of the call.
     */
    public void showWaitPayMenu(int slotNo, String price, String qrcode) {
        sendShowWaitPayCmd(slotNo, price, getPayBalance().toString(), qrcode);
    }

    /**
     * Sends a page with flag pageFlag. The flag is stored in pram1, so handleBusyMessage can apply
     * its select-goods rules to a queued copy, and the JSON is stored as text in value. Busy
     * requests queue for 50 retries or 5 s.
     */
    private void sendShowPageCmd(int pageFlag, JsonObject jsonObject) {
        synchronized (CMD_LOCK) {
            int serptGrp = -1;
            int iBoardGrpNo = 0;
            if (m_bIsOnlyUseCashDevice) {
                serptGrp = SERIAL_PORT_TYPE_MDB;
                iBoardGrpNo = 0;
            } else {
                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(0);
                if (null != mGroupInfo) {
                    serptGrp = mGroupInfo.getSerGrpNo();
                    iBoardGrpNo = mGroupInfo.getBoardGrpNo();
                    TcnLog.getInstance().LoggerInfoForce(TAG, "sendShowPageCmd getBoardType: " + mGroupInfo.getBoardType() + " getID: " + mGroupInfo.getID());
                }
            }

            if (serptGrp < 0) {
                TcnLog.getInstance().LoggerErrorForce(TAG, "sendShowPageCmd serptGrp: " + serptGrp);
                return;
            }

            if (isBusy()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, serptGrp, TcnDriveCmdType.CMD_SHOW_PAGE, m_currentSendMsg.getSlotNo(), 0, 50, m_currentSendMsg.isUseLightCheck(),
                        (byte) iBoardGrpNo, 5000L, m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), pageFlag,
                        m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                        jsonObject.toString(), m_currentSendMsg.getAmount(), m_currentSendMsg.getBValue());
                return;
            }

            m_currentSendMsg = getCurrentMessage(serptGrp, TcnDriveCmdType.CMD_SHOW_PAGE, m_currentSendMsg.getSlotNo(), m_currentSendMsg.getAddrNum(), 20, (byte) iBoardGrpNo, 1000L,
                    m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                    m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                    m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                    m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), pageFlag,
                    m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                    jsonObject.toString());

            m_iCmdType = TcnDriveCmdType.CMD_SHOW_PAGE;

            sendDisplayCmd(m_iCmdType, jsonObject);
        }
    }

    /**
     * Replay path for a queued page. Only the page flag, JSON text, port group, board and counters
     * come from the queued message; when it is queued again, the other fields are taken from the
     * current message.
     */
    private void sendShowPageCmd(MsgToSend msgToSend) {
        synchronized (CMD_LOCK) {
            if (isBusy()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), TcnDriveCmdType.CMD_SHOW_PAGE,
                        m_currentSendMsg.getSlotNo(), msgToSend.getCurrentCount(), msgToSend.getMaxCount(),
                        m_currentSendMsg.isUseLightCheck(), msgToSend.getBoardGrp(), msgToSend.getOverTimeSpan(),
                        m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), msgToSend.getPram1(),
                        m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                        msgToSend.getValue(), m_currentSendMsg.getAmount(), m_currentSendMsg.getBValue());
                return;
            }

            m_currentSendMsg = msgToSend;
            m_iCmdType = TcnDriveCmdType.CMD_SHOW_PAGE;

            try {
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(msgToSend.getValue()).getAsJsonObject();

                sendDisplayCmd(m_iCmdType, jsonObject);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Starts a firmware update of the board from the named update source. It refuses while an
     * update runs. It reports failure through CMD_REQ_UPDATA when the source has no frames or
     * frame 1 is empty. It queues while busy, and otherwise sends frame 1 of the total count and
     * raises m_bIsUpdating.
     */
    public void reqUpdataDrive(int sertType) {
        TcnLog.getInstance().LoggerInfoForce(TAG,
                "reqUpdataDrive sertType "+ sertType + " m_bIsUpdating: " + m_bIsUpdating);
        synchronized (CMD_LOCK) {
            if (m_bIsUpdating) {
                return;
            }

            // initUpdata loads the frames; a total count below 1 means there is nothing to send.
            DriveUpgradeStand.getInstance().initUpdata("ys_updata_drive_5inch");
            if (DriveUpgradeStand.getInstance().getTotalCount() < 1) {
                m_bIsUpdating = false;
                // arg1 -1 makes the CMD_REQ_UPDATA case send message 491 with 0 to the vend layer.
                sendMessage(CMD_REQ_UPDATA, -1, -1, null);
                return;
            }

            // isNo5InchBoard returns true, so the current message's serial type replaces the
            // argument.
            if (isNo5InchBoard()) {
                sertType = m_currentSendMsg.getSerialType();
            }

            if (isBusy()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, sertType, CMD_UPDATE_SOFT, m_currentSendMsg.getSlotNo(), 0, 20, m_currentSendMsg.isUseLightCheck(),
                        (byte) 0, 2000L, m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                        m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                        m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                        m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                        m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                        m_currentSendMsg.getValue(), m_currentSendMsg.getAmount(), m_currentSendMsg.getBValue());
                return;
            }

            m_currentSendMsg = getCurrentMessage(sertType, CMD_UPDATE_SOFT, m_currentSendMsg.getSlotNo(), m_currentSendMsg.getAddrNum(), 20, (byte) 0, 1000L,
                    m_currentSendMsg.getPayMethod(), m_currentSendMsg.getTradeNo(),
                    m_currentSendMsg.getHeatTime(), m_currentSendMsg.getShipMode(), m_currentSendMsg.getShipData1(),
                    m_currentSendMsg.getShipData2(), m_currentSendMsg.getShipData3(), m_currentSendMsg.getShipData4(),
                    m_currentSendMsg.getShipData5(), m_currentSendMsg.getShipData6(), m_currentSendMsg.getPram1(),
                    m_currentSendMsg.getPram2(), m_currentSendMsg.getDataInt(), m_currentSendMsg.getValueInt(),
                    m_currentSendMsg.getValue());

            String strZhen1 = DriveUpgradeStand.getInstance().getZhenData(1);

            if (TextUtils.isEmpty(strZhen1)) {
                m_bIsUpdating = false;
                sendMessage(CMD_REQ_UPDATA, -1, -1, null);
                return;
            }
            Object object = "TotalCount: " + String.valueOf(DriveUpgradeStand.getInstance().getTotalCount());

            // Message 3687 with a "TotalCount: n" text is posted 2 s later.
            sendMessageDelay(3687,  -1, -1, 2000L, object);

            m_bIsUpdating = true;

            // Frame 1 is sent as bytes decoded from its hex string; frame numbering starts at 1,
            // and the total count goes with it.
            sendUpdateCmd(CMD_UPDATE_SOFT, 1, DriveUpgradeStand.getInstance().getTotalCount(),
                    TcnUtility.hexStringToBytes(strZhen1));
        }
    }

    /**
     * Replay path for a queued update. It uses the frames loaded by the public call and repeats
     * the frame-1 send.
     */
    private void reqUpdataDrive(MsgToSend msgToSend) {
        synchronized (CMD_LOCK) {
            if (isBusy()) {
                sendBusyMessage(TcnDriveCmdType.CMD_BUSY, msgToSend.getSerialType(), CMD_UPDATE_SOFT, msgToSend.getSlotNo(), msgToSend.getCurrentCount(), msgToSend.getMaxCount(), msgToSend.isUseLightCheck(),
                        msgToSend.getBoardGrp(), 2000L, msgToSend.getPayMethod(), msgToSend.getTradeNo(),
                        msgToSend.getHeatTime(), msgToSend.getShipMode(), msgToSend.getShipData1(),
                        msgToSend.getShipData2(), msgToSend.getShipData3(), msgToSend.getShipData4(),
                        msgToSend.getShipData5(), msgToSend.getShipData6(), msgToSend.getPram1(),
                        msgToSend.getPram2(), msgToSend.getDataInt(), msgToSend.getValueInt(),
                        msgToSend.getValue(), msgToSend.getAmount(), msgToSend.getBValue());
                return;
            }

            m_currentSendMsg = msgToSend;
            String strZhen1 = DriveUpgradeStand.getInstance().getZhenData(1);

            if (TextUtils.isEmpty(strZhen1)) {
                m_bIsUpdating = false;
                sendMessage(CMD_REQ_UPDATA, -1, -1, null);
                return;
            }

            Object object = "TotalCount: " + String.valueOf(DriveUpgradeStand.getInstance().getTotalCount());

            sendMessageDelay(3687,  -1, -1, 2000L, object);
            m_bIsUpdating = true;

            sendUpdateCmd(CMD_UPDATE_SOFT, 1, DriveUpgradeStand.getInstance().getTotalCount(),
                    TcnUtility.hexStringToBytes(strZhen1));
        }
    }

    /**
     * Fixed to true. It selects the MDB-only path in OnInitInHandlerThread, reqUpdataDrive and the
     * machine-info case.
     */
    private boolean isNo5InchBoard() {
        return true;
    }

    @Override
    public void OnQueryMachineInfo() {
        super.OnQueryMachineInfo();
    }

    /**
     * Called on the send thread. With isNo5InchBoard true, it switches to cash-only mode and opens
     * the MDB serial port using the keys DEVICEMDB and MDBBAUDRATE, giving it m_DriveHandler for
     * received data.
     */
    @Override
    public void OnInitInHandlerThread() {
        TcnLog.getInstance().LoggerInfoForce(TAG, "OnInitInHandlerThread in isNo5InchBoard(): " + isNo5InchBoard());

        if (isNo5InchBoard()) {
            m_bIsOnlyUseCashDevice = true;
            TcnLog.getInstance().LoggerInfoForce(TAG,
                    "OnInitInHandlerThread getBoardSerPortMDB: " + TcnShareUseData.getInstance().getBoardSerPortMDB());
            SerialPortController.getInstance().setHandlerMDB(m_DriveHandler);
            SerialPortController.getInstance().openSerialPortMDB("DEVICEMDB", "MDBBAUDRATE");
        } else {
            SerialPortController.getInstance().setHandler(m_DriveHandler);
            SerialPortController.getInstance().openSerialPort(52, "MAINDEVICE", "MAINBAUDRATE");
        }
    }

    @Override
    public void commondAnalyseData(int cmdType, int nextCmdType, String cmdHex, String idHex, String snHex, String dataHex) {
        super.commondAnalyseData(cmdType, nextCmdType, cmdHex, idHex, snHex, dataHex);
    }

    /**
     * Overrides the inherited sender so messages land on the communication handler at once. Before
     * the send thread exists, they are dropped.
     */
    @Override
    public void sendMessage(final int what, final int arg1, final int arg2, final Object object) {
        if (null == m_cmunicatHandler)
            return;

        Message message = m_cmunicatHandler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = object;
        m_cmunicatHandler.sendMessage(message);
    }

    /**
     * removeOld removes every pending message with the same what, whatever its args. For example,
     * a pending CMD_TO_DO card-pay step is replaced by a new CMD_TO_DO cancel step.
     */
    public void sendMessageDelay(boolean removeOld, final int what, final int arg1, final int arg2, long delayTime, final Object object) {
        if (null == m_cmunicatHandler)
            return;

        if (removeOld) {
            m_cmunicatHandler.removeMessages(what);
        }

        Message message = m_cmunicatHandler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = object;
        m_cmunicatHandler.sendMessageDelayed(message, delayTime);
    }

    /**
     * Maps a numeric pay method to the vend message code for a ship result: 0→120, 2→126, 4→129,
     * 5→127, 11→121, 13→122, 15→123, 16→124, 17→125. Any other number, and any non-numeric text,
     * gives 130. handShipData uploads to MDB only for 120 (cash upload) and 126 (card upload).
     */
    private int getPayShipMedthod(String payMethod) {
        int sendWhat = -1;
        int iPayMethod = -1;
        if (TcnUtility.isDigital(payMethod)) {
            iPayMethod = Integer.valueOf(payMethod);

            if (0 == iPayMethod) {
                sendWhat = 120;
            } else if (2 == iPayMethod) {
                sendWhat = 126;
            } else if (4 == iPayMethod) {
                sendWhat = 129;
            } else if (5 == iPayMethod) {
                sendWhat = 127;
            } else if (11 == iPayMethod) {
                sendWhat = 121;
            } else if (13 == iPayMethod) {
                sendWhat = 122;
            } else if (15 == iPayMethod) {
                sendWhat = 123;
            } else if (16 == iPayMethod) {
                sendWhat = 124;
            } else if (17 == iPayMethod) {
                sendWhat = 125;
            } else {
                sendWhat = 130;
            }
        } else {
            sendWhat = 130;
        }

        return sendWhat;
    }

    /**
     * Converts a reported ship status into the arg2 for the vend message, keeping m_bShiping and
     * m_bIsCannotShipNext in step. Both become true for shipping and false for success, fail or
     * any other value; an unrecognised value also returns -1.
     */
    private int getShipStatus(int boardType, int shipStatus) {
        int iArg2 = -1;
        if (SHIP_STATUS_SHIPING == shipStatus) {
            iArg2 = SHIP_STATUS_SHIPING;
            m_bShiping = true;
            m_bIsCannotShipNext = true;
        } else if (SHIP_STATUS_SUCCESS == shipStatus) {
            m_bShiping = false;
            m_bIsCannotShipNext = false;
            iArg2 = SHIP_STATUS_SUCCESS;
        } else if (SHIP_STATUS_FAIL == shipStatus) {
            m_bShiping = false;
            m_bIsCannotShipNext = false;
            iArg2 = SHIP_STATUS_FAIL;
        } else {
            m_bShiping = false;
            m_bIsCannotShipNext = false;
        }
        return iArg2;
    }

    /**
     * Turns a sale ship status into vend messages. On success the consecutive-fail count is reset.
     * On fail it is raised only while getShipFailCountLock() is below 9. For the cash (120) and
     * card (126) codes, the outcome is also uploaded to MDB. The pay-method message then goes out
     * with the slot and status.
     */
    private void handShipData(int boardType, int slotNo, int shipStatus, MsgToSend msgToSend) {
        if (null == msgToSend) {
            TcnLog.getInstance().LoggerErrorForce(TAG, "handShipData  msgToSend is null");
            return;
        }

        int sendWhat = getPayShipMedthod(msgToSend.getPayMethod());
        int iShipStatus = getShipStatus(boardType, shipStatus);

        TcnLog.getInstance().LoggerInfoForce(TAG, "handShipData slotNo: " + slotNo
                + " shipStatus: " + shipStatus + " getAmount: " + msgToSend.getAmount() + " sendWhat: " + sendWhat);

        if (SHIP_STATUS_SUCCESS == iShipStatus) {
            TcnShareUseData.getInstance().setShipContinFailCount(0);
            if (120 == sendWhat) {
                reqUploadMDBCashPay(true, slotNo, msgToSend.getAmount(), msgToSend.getTradeNo());
            } else if (126 == sendWhat) {
                reqUploadMDBCardPay(true, slotNo, msgToSend.getAmount(), msgToSend.getTradeNo());
            }
        } else if (SHIP_STATUS_FAIL == iShipStatus) {
            int iFailCountLock = TcnShareUseData.getInstance().getShipFailCountLock();
            if (iFailCountLock < 9) {
                int count = TcnShareUseData.getInstance().getShipContinFailCount();
                TcnShareUseData.getInstance().setShipContinFailCount(count + 1);
            }

            if (120 == sendWhat) {
                reqUploadMDBCashPay(false, slotNo, msgToSend.getAmount(), msgToSend.getTradeNo());
            } else if (126 == sendWhat) {
                reqUploadMDBCardPay(false, slotNo, msgToSend.getAmount(), msgToSend.getTradeNo());
            }
        }

        int errCode = msgToSend.getErrCode();
        sendToVendMessage(sendWhat, slotNo, iShipStatus, msgToSend);

        // Only a positive error code adds message 292; the -1 set by handleBusyMessage does not.
        if (errCode > 0) {
            sendToVendMessage(292, slotNo, errCode, null);
        }
    }

    /**
     * Test-ship status report. For board type 52, which both calls here pass, message 182 carries
     * the slot, error code and status. Other statuses and board types send nothing.
     */
    private void shipForTestSlot(int boardType, int slotNo, int shipStatus, MsgToSend msgToSend) {
        if (null == msgToSend) {
            TcnLog.getInstance().LoggerErrorForce(TAG, "shipForTestSlot msgToSend is null");
            return;
        }

        TcnLog.getInstance().LoggerInfoForce(TAG,
                "shipForTestSlot() boardType: " + boardType + " slotNo: " + slotNo + " shipStatus: " + shipStatus + " getErrCode: " + msgToSend.getErrCode());

        int errCode = msgToSend.getErrCode();
        if (52 == boardType) {
            if (SHIP_STATUS_SHIPING == shipStatus) {
                sendToVendMessage(182, slotNo, errCode, SHIP_STATUS_SHIPING);
            } else if (SHIP_STATUS_SUCCESS == shipStatus) {
                sendToVendMessage(182, slotNo, errCode, SHIP_STATUS_SUCCESS);
            } else if (SHIP_STATUS_FAIL == shipStatus) {
                sendToVendMessage(182, slotNo, errCode, SHIP_STATUS_FAIL);
            }
        }
    }

    //主要用于 状态变化为失败时恢复  初始化 状态
    private void sendNoDataCmd(int cmdType, int arg2, MsgToSend msgToSend) {
        // Handles a write that got no reply. Query-status commands are ignored. A payout with no
        // order just clears m_bIsPayingOut. With an order, the payout is resent while
        // m_iCountPayout is 3 or less; after that the state is set to busy and the payout status
        // is polled 1 s later. A lost card cancel is asked for again if isSeriPortOK(). Lost ship
        // and test-ship commands are marked failed.
        if (TcnDriveCmdType.CMD_QUERY_STATUS == cmdType) {
            return;
        }

        if (null != msgToSend) {
            TcnLog.getInstance().LoggerInfoForce(TAG, "sendNoDataCmd cmdType: " + cmdType
                    + " arg2: " + arg2 + " getTradeNo: " + msgToSend.getTradeNo() + " getAmount: " + msgToSend.getAmount() + " getDataBytes: " + TcnUtility.bytesToHexString(msgToSend.getDataBytes()));
        } else {
            TcnLog.getInstance().LoggerInfoForce(TAG, "sendNoDataCmd cmdType: " + cmdType
                    + " arg2: " + arg2);
        }

        if (TcnDriveCmdType.CMD_PAYOUT_AMOUNT == cmdType) {
            if (TextUtils.isEmpty(msgToSend.getTradeNo())) {
                m_bIsPayingOut = false;
            } else {
                if (m_iCountPayout > 3) {
                    m_bIsPayingOut = true;
                    m_iQueryStatus = STATUS_BUSY;
                    reqQueryPayoutStatusDelay(true, 1000L, msgToSend.getTradeNo());
                } else {
                    sendPayoutCmd(msgToSend.getTradeNo(), msgToSend.getAmount());
                }
            }
        } else if (TcnDriveCmdType.CMD_CANCEL_CARD_PAY == cmdType) {
            if (isSeriPortOK()) {
                reqCardPayCancel();
            }
        } else if (TcnDriveCmdType.CMD_SHIP == cmdType) {
            m_iShipStatus = SHIP_STATUS_FAIL;
        } else if (TcnDriveCmdType.CMD_SHIP_TEST == cmdType) {
            m_iShipStatusTest = SHIP_STATUS_FAIL;
        }
    }

    /**
     * Runs on the ThreadMdbSend looper, so every case here runs one at a time on that thread. It
     * dispatches replies, retries and loop messages by what, and relays results to the vend
     * handler.
     */
    private class CommunicationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Slot-exists replies carry the slot in arg1, the status in arg2 and a finished
                // flag in obj. When the last reply is for a slot below 60, the remaining slots up
                // to 60 are filled in with status 255, with the flag true only on slot 60. For
                // arg1 57, this sends 57 with arg2 and false, 58 and 59 with 255 and false, and 60
                // with 255 and true.
                case TcnDriveCmdType.CMD_QUERY_SLOTNO_EXISTS: {
                    boolean bFinishStand = (Boolean) msg.obj;
                    if (bFinishStand) {
                        if (msg.arg1 < 60) {
                            sendToVendMessage(144, msg.arg1, msg.arg2, false);

                            for (int i = (msg.arg1 + 1); i <= 60; i++) {
                                if (i == 60) {
                                    sendToVendMessage(144, i, 255, true);
                                } else {
                                    sendToVendMessage(144, i, 255, false);
                                }
                            }
                        } else {
                            sendToVendMessage(144, msg.arg1, msg.arg2, true);
                        }
                    } else {
                        sendToVendMessage(144, msg.arg1, msg.arg2, false);
                    }
                }
                break;

                case CMD_INITED: {
                    // Repeats every 2 s until the all-status query has succeeded.
                    if (!m_bQueriedAllStatus) {
                        sendQueryAllStatusCmdNoDelay();
                        sendEmptyMessageDelayed(CMD_INITED, 2000L);
                    }
                }
                break;

                // Hourly (3,600,000 ms): reruns the all-status query if it is still missing;
                // otherwise refreshes the clock when no ship is running.
                case CMD_INITED_LOOP: {
                    if (!m_bQueriedAllStatus) {
                        sendQueryAllStatusCmdNoDelay();
                    } else if (!isShiping()) {
                        sendShowTimeCmd();
                    }
                    sendEmptyMessageDelayed(CMD_INITED_LOOP, 3600000L);
                }
                break;

                // With queryUsable set, the answer is message 185 with the slot in arg2 and 1 or 0
                // depending on whether arg1 is 1, and board type 52 is set on the message. Without
                // it, arg1 of 1 gives message 150 with 0, and anything else gives 160 with -1.
                case TcnDriveCmdType.CMD_SELECT_SLOTNO: {
                    MsgToSend mMsgToSendSelectStand = (MsgToSend) msg.obj;
                    if (mMsgToSendSelectStand != null && mMsgToSendSelectStand.getBValue()) {
                        mMsgToSendSelectStand.setBoardType(52);
                        if (1 == msg.arg1) {
                            sendToVendMessage(185, msg.arg2, 1, mMsgToSendSelectStand);
                        } else {
                            sendToVendMessage(185, msg.arg2, 0, mMsgToSendSelectStand);
                        }
                    } else {
                        if (1 == msg.arg1) {
                            sendToVendMessage(150, mMsgToSendSelectStand.getSlotNo(), 0, mMsgToSendSelectStand);
                        } else {
                            sendToVendMessage(160, mMsgToSendSelectStand.getSlotNo(), -1, mMsgToSendSelectStand);
                        }
                    }
                }
                break;

                case WriteThread.SERIAL_PORT_RECEIVE_NO_DATA: {
                    // arg1 carries the command type that went unanswered and obj the message that
                    // was written.
                    sendNoDataCmd(msg.arg1, msg.arg2, (MsgToSend) msg.obj);
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_MACHINE_INFO: {
                    // Cash pay is switched on only when the stored board type changes to the
                    // 5-inch type, so repeated replies do not switch it on again after it has been
                    // turned off.
                    if (TcnShareUseData.getInstance().getMdbBoardType() != TcnDriveType.MACHINE_TYPE_5INCH) {
                        TcnShareUseData.getInstance().setCashPayOpen(true);
                    }
                    TcnShareUseData.getInstance().setMdbBoardType(TcnDriveType.MACHINE_TYPE_5INCH);

                    if (isNo5InchBoard())
                        break;

                    sendToVendMessage(1088, msg.arg1, msg.arg2, msg.obj);
                }
                break;

                case TcnDriveCmdType.CMD_PAYOUT_AMOUNT: {
                    // arg1 1 with arg2 0 reports the new balance (1302) and then a result of 1
                    // (1303). arg1 0 reports a result of 0. Other combinations send nothing.
                    if (msg.arg1 == 1) {
                        if (msg.arg2 == 0) {
                            String strBalancePayout = getPayBalance().toString();
                            sendToVendMessage(1302, -1, -1, strBalancePayout);
                            sendToVendMessage(1303, 1, -1, (String) msg.obj);
                        }
                    } else if (msg.arg1 == 0) {
                        sendToVendMessage(1303, 0, -1, (String) msg.obj);
                    }
                }
                break;

                case TcnDriveCmdType.CMD_SHOW_PAGE: {
                    // Showing the select-goods page cancels a card payment in progress, unless the
                    // swipe status is 1 or 3.
                    if (msg.arg1 == PageFlag.FLAG_SELECT_GOODS_2 && 1 != m_swipeStatus && 3 != m_swipeStatus && m_isCmdCardPaySending) {
                        reqCardPayCancel();
                    }
                }
                break;

                // Each accepted coin or note first updates the balance display (1302) and then
                // reports the amount text: 1300 for a coin, 1301 for a note.
                case TcnDriveCmdType.CMD_RECIVE_COIN_MONEY: {
                    String strBalanceRecvCoin = getPayBalance().toString();
                    sendToVendMessage(1302, -1, -1, strBalanceRecvCoin);
                    sendToVendMessage(1300, 0, -1, (String) msg.obj);
                }
                break;

                case TcnDriveCmdType.CMD_RECIVE_PAPER_MONEY: {
                    String strBalanceRevPaper = getPayBalance().toString();
                    sendToVendMessage(1302, -1, -1, strBalanceRevPaper);
                    sendToVendMessage(1301, 0, -1, (String) msg.obj);
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_SWIPE_STATUS: {
                    sendToVendMessage(1320, msg.arg1, msg.arg2, msg.obj);
                }
                break;

                case TcnDriveCmdType.CMD_CARD_SWIPED: {
                    sendToVendMessage(1321, -1, -1, null);
                }
                break;

                case TcnDriveCmdType.CMD_CARD_CONSUMED_SUCCESS: {
                    sendToVendMessage(1322, msg.arg1, msg.arg2, null);
                }
                break;

                case TcnDriveCmdType.CMD_CARD_CONSUMED_FAIL: {
                    sendToVendMessage(1323, msg.arg1, msg.arg2, null);
                }
                break;

                case TcnDriveCmdType.CMD_START_CARD_PAY: {
                    // arg1 1 and arg1 2 both give the same message, 1325 with 0 and arg2.
                    if (msg.arg1 == 1) {
                        sendToVendMessage(1325, 0, msg.arg2, null);
                    } else if (msg.arg1 == 2) {
                        sendToVendMessage(1325, 0, msg.arg2, null);
                    }
                }
                break;

                case TcnDriveCmdType.CMD_CARD_CONSUMED_RETRY: {
                    // A retry request restarts the card payment 1.5 s later through CMD_TO_DO,
                    // replacing any pending CMD_TO_DO, with arg1 as the slot and obj as the price.
                    sendMessageDelay(true, TcnDriveCmdType.CMD_TO_DO, TcnDriveCmdType.CMD_START_CARD_PAY, msg.arg1, 1500L, msg.obj);
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_KEY_NUMBER: {
                    // A digit key is forwarded as 1310, and the keypad page is redrawn with the
                    // buffered keys when there are any.
                    String key = (String) msg.obj;
                    sendToVendMessage(1310, -1, -1, key);
                    if (m_sBfKeys != null && m_sBfKeys.length() > 0) {
                        sendShowPageKeysCmd(m_sBfKeys.toString());
                    }
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_KEY_ENTER: {
                    TcnLog.getInstance().LoggerInfoForce(TAG,
                            "CommunicationHandler CMD_QUERY_KEY_ENTER msg.obj: " + msg.obj);
                    sendToVendMessage(1315, -1, -1, msg.obj);
                    sendToVendMessage(1312, msg.arg1, msg.arg2, msg.obj);

                    // The buffer is redrawn even when empty; an empty redraw shows a blank keypad
                    // and marks the keypad as idle.
                    if (m_sBfKeys != null) {
                        sendShowPageKeysCmd(m_sBfKeys.toString());
                    }
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_KEY_CANCEL: {
                    // Cancel is always forwarded as 1315. With swipe status 1 or 3 nothing else
                    // happens; otherwise 1314 is sent and a card payment being sent is cancelled.
                    sendToVendMessage(1315, -1, -1, msg.obj);
                    if (1 == m_swipeStatus || 3 == m_swipeStatus) {

                    } else {
                        sendToVendMessage(1314, -1, -1, msg.obj);

                        if (m_isCmdCardPaySending) {
                            reqCardPayCancel();
                        }
                    }
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_KEY_BACK: {
                    sendToVendMessage(1315, -1, -1, msg.obj);
                    sendToVendMessage(1313, -1, -1, msg.obj);
                    if (m_sBfKeys != null) {
                        sendShowPageKeysCmd(m_sBfKeys.toString());
                    }
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_KEY_NUMBER_ALL: {
                    sendToVendMessage(1315, -1, -1, msg.obj);
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_KEY_PICKUP_GOODS: {
                    sendToVendMessage(1316, -1, -1, msg.obj);
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_KEY_REFUND: {
                    // A refund is honoured only when isTimeLessThan(m_lShipSendLastTime, 2) is
                    // false, no ship is running and no payout is in progress. In cash-only mode
                    // the vend layer decides, through 1317; otherwise the balance is paid out
                    // here.
                    if (!isTimeLessThan(m_lShipSendLastTime, 2) && !isShiping() && !m_bIsPayingOut) {
                        if (m_bIsOnlyUseCashDevice) {
                            sendToVendMessage(1317, -1, -1, msg.obj);
                        } else {
                            payOutCashBalance();
                        }
                    }
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_CABINET_TEMPERATURE: {
                    // Cabinet temperature from key TC is cached in m_strTemp and sent as message
                    // 228 with arg1. The value -127 is sent as the text "--".
                    if (null != msg.obj) {
                        JsonObject jsonObjects = (JsonObject) msg.obj;
                        if (jsonObjects.has("TC")) {
                            int mTemp = jsonObjects.get("TC").getAsInt();
                            if (!String.valueOf(mTemp).equals(m_strTemp)) {
                            }
                            m_strTemp = String.valueOf(mTemp);
                            if (mTemp == -127) {
                                sendToVendMessage(228, msg.arg1, 0, "--");
                            } else {
                                sendToVendMessage(228, msg.arg1, 0, String.valueOf(mTemp));
                            }
                        }
                    }
                }
                break;

                case TcnDriveCmdType.CMD_SNED_TO_UI_STRING: {
                    sendToVendMessage(1340, msg.arg1, msg.arg2, msg.obj);
                }
                break;

                // periodic polling: query status and keep the display initialized
                case TcnDriveCmdType.CMD_QUERY_STATUS_HEART: {
                    // Polling pauses while either a sale or a test ship is shipping, checking
                    // again each second. Otherwise each pass performs the first step still needed
                    // and reschedules itself: all-status query, then a normal query when busy or
                    // when no reply has come for more than 2 s, then the time display, then the
                    // main menu, then a regular poll.
                    if (SHIP_STATUS_SHIPING != m_iShipStatus && SHIP_STATUS_SHIPING != m_iShipStatusTest) {
                        if (!m_bQueriedAllStatus) {
                            sendQueryAllStatusCmdNoDelay();
                            m_cmunicatHandler.sendEmptyMessageDelayed(TcnDriveCmdType.CMD_QUERY_STATUS_HEART, 1000L);
                            break;
                        }

                        if (m_iQueryStatus == STATUS_BUSY) {
                            sendQueryCmdNoDelay(0, VMC_QUERY_CK_NORMAL);
                            m_cmunicatHandler.sendEmptyMessageDelayed(TcnDriveCmdType.CMD_QUERY_STATUS_HEART, 1000L);
                            break;
                        }

                        if (isTimeMoreThanSeconds(2, m_lLastTimeQueryCmdRecv)) {
                            sendQueryCmdNoDelay(0, VMC_QUERY_CK_NORMAL);
                            m_cmunicatHandler.sendEmptyMessageDelayed(TcnDriveCmdType.CMD_QUERY_STATUS_HEART, 1000L);
                            break;
                        }

                        if (!m_bHasShowTime) {
                            sendShowTimeCmd();
                            m_cmunicatHandler.sendEmptyMessageDelayed(TcnDriveCmdType.CMD_QUERY_STATUS_HEART, 1000L);
                            break;
                        }

                        if (!m_bHasInitShowMainMenu) {
                            showMainMenu();
                            m_cmunicatHandler.sendEmptyMessageDelayed(TcnDriveCmdType.CMD_QUERY_STATUS_HEART, 1000L);
                            break;
                        }

                        if (isTimeMoreThanSeconds(2, m_lLastTimeQueryCmdRecv)) {
                            sendQueryCmdNoDelay(0, VMC_QUERY_CK_NORMAL);
                            m_cmunicatHandler.sendEmptyMessageDelayed(TcnDriveCmdType.CMD_QUERY_STATUS_HEART, 800L);
                            break;
                        }

                        // A regular poll runs only when no ship is running, the keypad has been
                        // idle for more than 5 s and no payout is in progress; otherwise the next
                        // pass simply comes 800 ms later.
                        if ((!isShiping())
                                && isTimeMoreThanSeconds(5, m_lKeySendLastTime) && !m_bIsPayingOut) {
                            if (m_bQueriedAllStatus) {
                                sendQueryCmdNoDelay(0, VMC_QUERY_CK_NORMAL);
                            } else {
                                sendQueryAllStatusCmdNoDelay();
                            }

                            // When m_isHasKey is set, polling comes every 600 ms instead of 800
                            // ms.
                            if (m_isHasKey) {
                                m_cmunicatHandler.sendEmptyMessageDelayed(TcnDriveCmdType.CMD_QUERY_STATUS_HEART, 600L);
                            } else {
                                m_cmunicatHandler.sendEmptyMessageDelayed(TcnDriveCmdType.CMD_QUERY_STATUS_HEART, 800L);
                            }
                        } else {
                            m_cmunicatHandler.sendEmptyMessageDelayed(TcnDriveCmdType.CMD_QUERY_STATUS_HEART, 800L);
                        }
                    } else {
                        m_cmunicatHandler.sendEmptyMessageDelayed(TcnDriveCmdType.CMD_QUERY_STATUS_HEART, 1000L);
                    }
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_LOOP: {
                    // The ship-status, test-status and payout-status loops each schedule their
                    // next query 1 s later, using the order text in obj.
                    reqQueryShipStatusDelay(false, 1000L, (String) msg.obj);
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_SHIP_TEST_STATUS_LOOP: {
                    reqQueryShipTestStatusDelay(false, 1000L, (String) msg.obj);
                }
                break;

                case TcnDriveCmdType.CMD_BOARD_RESET: {
                    // After a board reset, every display and status flag is cleared so the
                    // heartbeat repeats the all-status query, the time and the main menu; the main
                    // menu is also requested at once.
                    m_bHasInitShowMainMenu = false;
                    m_bHasShowTitle = false;
                    m_bHasShowTime = false;
                    m_bQueriedAllStatus = false;
                    showMainMenu();
                }
                break;

                case CMD_REQ_DO_UPDATA: {
                    reqUpdataDrive(msg.arg1);
                }
                break;

                case CMD_REQ_NO_FILE: {
                    sendToVendMessage(490, msg.arg1, msg.arg2, msg.obj);
                }
                break;

                case CMD_REQ_UPDATA: {
                    // Update results flip arg1: 0 becomes 1 in the vend message (491, 492 and 493
                    // for request, data and end), and any other value becomes 0.
                    if (0 == msg.arg1) {
                        sendToVendMessage(491, 1, msg.arg2, msg.obj);
                    } else {
                        sendToVendMessage(491, 0, msg.arg2, msg.obj);
                    }
                }
                break;

                case CMD_UPDATA_DATA: {
                    if (0 == msg.arg1) {
                        sendToVendMessage(492, 1, msg.arg2, msg.obj);
                    } else {
                        sendToVendMessage(492, 0, msg.arg2, msg.obj);
                    }
                }
                break;

                case CMD_UPDATA_END: {
                    if (0 == msg.arg1) {
                        sendToVendMessage(493, 1, msg.arg2, msg.obj);
                    } else {
                        sendToVendMessage(493, 0, msg.arg2, msg.obj);
                    }
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_SHIP_STATUS: {
                    // Sale ship statuses go to handShipData as board type 52.
                    handShipData(52, msg.arg1, msg.arg2, (MsgToSend) msg.obj);
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_SHIP_STATUS_TEST: {
                    shipForTestSlot(52, msg.arg1, msg.arg2, (MsgToSend) msg.obj);

                    // Once a test slot finishes with success or fail, it is removed from the test
                    // list. The new head is shipped if its board is type 52. A head on another
                    // board type ends the run. An empty list, or no list at all, just clears the
                    // testing flag.
                    if (msg.arg2 == SHIP_STATUS_SUCCESS || msg.arg2 == SHIP_STATUS_FAIL) {
                        if(m_slotNoTestList != null) {
                            // remove(Integer.valueOf(...)) removes by value; remove(int) would
                            // have treated arg1 as an index.
                            if( m_slotNoTestList.contains(msg.arg1)) {
                                m_slotNoTestList.remove(Integer.valueOf(msg.arg1));
                            }

                            if(m_slotNoTestList.size() > 0) {
                                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(m_slotNoTestList.get(0));
                                if(mGroupInfo != null) {
                                    if (52 == mGroupInfo.getBoardType()) {
                                        sendShipTest(mGroupInfo.getID(), m_slotNoTestList.get(0), TcnShareUseData.getInstance().isDropSensorCheck());
                                    } else {
                                        cleanShipTestList();
                                    }
                                }
                            } else {
                                m_isTestingSlotNo = false;
                            }
                        } else {
                            m_isTestingSlotNo = false;
                        }
                    }
                }
                break;

                case TcnDriveCmdType.CMD_QUERY_PAYOUT_STATUS_LOOP: {
                    reqQueryPayoutStatusDelay(false, 1000L, (String) msg.obj);
                }
                break;

                case TcnDriveCmdType.CMD_TO_DO: {
                    // Deferred-action dispatcher: arg1 names the action and arg2 counts attempts.
                    // Card pay restarts with arg2 as the slot and obj as the price. Display
                    // commands are resent through sendDisplayCmd and cancel steps call
                    // reqCardPayCancel, each with arg2 raised by one. Pages and cancels stop after
                    // 200 attempts; title, tips, time and content stop after 100.
                    if (TcnDriveCmdType.CMD_START_CARD_PAY == msg.arg1) {
                        reqCardPay(msg.arg2, (String) msg.obj);
                    } else if (TcnDriveCmdType.CMD_SHOW_PAGE == msg.arg1) {
                        if (msg.arg2 > 200) {
                            TcnLog.getInstance().LoggerInfoForce(TAG, "CMD_TO_DO out time"
                                    + " arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                            break;
                        }

                        sendDisplayCmd(msg.arg1, ++msg.arg2, (JsonObject) msg.obj);
                    } else if (TcnDriveCmdType.CMD_CANCEL_CARD_PAY == msg.arg1) {
                        if (msg.arg2 > 200) {
                            TcnLog.getInstance().LoggerInfoForce(TAG, "CMD_TO_DO out time"
                                    + " arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                            break;
                        }

                        reqCardPayCancel(++msg.arg2);
                    } else if (TcnDriveCmdType.CMD_SHOW_TITLE_CONCENT == msg.arg1) {
                        if (msg.arg2 > 100) {
                            TcnLog.getInstance().LoggerInfoForce(TAG, "CMD_TO_DO out time"
                                    + " arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                            break;
                        }

                        sendDisplayCmd(msg.arg1, ++msg.arg2, (JsonObject) msg.obj);
                    } else if (TcnDriveCmdType.CMD_SHOW_TIPS_CONCENT == msg.arg1) {
                        if (msg.arg2 > 100) {
                            TcnLog.getInstance().LoggerInfoForce(TAG, "CMD_TO_DO out time "
                                    + " arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                            break;
                        }

                        sendDisplayCmd(msg.arg1, ++msg.arg2, (JsonObject) msg.obj);
                    } else if (TcnDriveCmdType.CMD_SHOW_TIME == msg.arg1) {
                        if (msg.arg2 > 100) {
                            TcnLog.getInstance().LoggerInfoForce(TAG, "CMD_TO_DO out time"
                                    + " arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                            break;
                        }

                        sendDisplayCmd(msg.arg1, ++msg.arg2, (JsonObject) msg.obj);
                    } else if (TcnDriveCmdType.CMD_CONTENT == msg.arg1) {
                        if (msg.arg2 > 100) {
                            TcnLog.getInstance().LoggerInfoForce(TAG, "CMD_TO_DO out time"
                                    + " arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                            break;
                        }

                        sendDisplayCmd(msg.arg1, ++msg.arg2, (JsonObject) msg.obj);
                    }
                }
                break;

                case TcnDriveCmdType.CMD_CHECK_RESEND: {
                    // Resend checks stop after 100 attempts; only the card-cancel check is
                    // handled.
                    if (msg.arg2 > 100) {
                        TcnLog.getInstance().LoggerInfoForce(TAG, "CMD_CHECK_RESEND out time"
                                + " arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " obj: " + msg.obj);
                        break;
                    }

                    if (TcnDriveCmdType.CMD_CANCEL_CARD_PAY == msg.arg1) {
                        reqCardPayCancelResendCheck(++msg.arg2);
                    }
                }
                break;

                case TcnDriveCmdType.CMD_BUSY: {
                    // Retries carry the port group (0 or above) in arg2 and are handled. A give-up
                    // from handleBusyMessage carries -1 and becomes message 180 with the command
                    // type.
                    if (msg.arg2 >= 0) {
                        handleBusyMessage((MsgToSend) msg.obj);
                    } else {
                        sendToVendMessage(180, msg.arg1, msg.arg2, null);
                    }
                }
                break;

                default:
                    break;
            }
        }

    }

    /**
     * Static send thread; initHandle quits any earlier one before starting a new one.
     */
    private static ThreadMdbSend m_ThreadMdbSend = null;

    /**
     * HandlerThread whose looper hosts the communication handler and the driver's startup.
     */
    public class ThreadMdbSend extends HandlerThread {

        public ThreadMdbSend(String name) {
            super(name);
        }

        public ThreadMdbSend(String name, int priority) {
            super(name, priority);
        }

        /**
         * Runs on the new thread just before its loop starts. The handler is created with no
         * looper argument, so it binds to this thread. The write thread gets it as its send
         * handler, init receives it, and the first init message (1 s), the hourly loop (1.5 s) and
         * the heartbeat (3 s) are scheduled.
         */
        @Override
        protected void onLooperPrepared() {
            TcnLog.getInstance().LoggerInfoForce(TAG, "ThreadMdbSend onLooperPrepared()");
            m_cmunicatHandler = new CommunicationHandler();
            m_WriteThread = new WriteThread();
            m_WriteThread.setSendHandler(m_cmunicatHandler);
            m_WriteThread.startWriteThreads();

            init(m_cmunicatHandler);

            m_cmunicatHandler.sendEmptyMessageDelayed(CMD_INITED, 1000);
            m_cmunicatHandler.sendEmptyMessageDelayed(CMD_INITED_LOOP, 1500);
            m_cmunicatHandler.sendEmptyMessageDelayed(TcnDriveCmdType.CMD_QUERY_STATUS_HEART, 3000);

            super.onLooperPrepared();
        }

        @Override
        public void run() {
            super.run();
        }

        /**
         * These overrides only delegate to HandlerThread.
         */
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

}
