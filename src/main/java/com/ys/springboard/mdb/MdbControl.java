/*
 * Bridges the MDB serial port, the MdbProtocol singleton and the caller's Handler for bill, coin
 * and card payment events. initialize keeps the caller's Handler, registers MdbDataHandler with
 * SerialPortController, and starts ThreadMdb; once that thread's looper is ready, MdbHandler is
 * created and handed to MdbProtocol.init. MdbDataHandler turns received bytes into a hex string
 * for MdbProtocol to parse. MdbHandler receives messages carrying MdbProtocol codes and either
 * forwards them to the caller's Handler as TcnMDBDef codes or calls back into MdbProtocol for
 * heartbeats, resends and retries. Cash sales record slot, trade number and amount in
 * m_tradeInfoList so a deducted amount can later be credited back to the balance.
 */
package com.ys.springboard.mdb;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ys.springboard.DriveControl.MsgToSend;
import com.ys.springboard.DriveControl.TradeInfo;
import com.ys.springboard.DriveControl.Utility;
import com.ys.springboard.DriveControl.VendProtoControl;
import com.ys.springboard.DriveControl.WriteThread;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.android_serialport_api.SerialPortController;
import com.ys.springboard.control.Coil_info;
import com.ys.springboard.control.TcnShareUseData;
import com.ys.springboard.vend.TcnLog;

import java.math.BigDecimal;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MDB纸币机、硬币机及刷卡模块的控制接口
 */
public class MdbControl {

    private static final String TAG = "VendMdbControl";

    /**
     * Set in onLooperPrepared on ThreadMdb and read from callers' threads; volatile makes the new
     * value visible to them, and it stays null until that thread has started its looper.
     */
    private volatile Handler m_ReceiveHandler = null;
    /**
     * The caller's Handler, which receives every TcnMDBDef event; while it is null,
     * sendReceiveData and sendReceiveDataDelay drop messages without notice.
     */
    private volatile Handler m_SendHandler = null;

    /**
     * Replaced by a new instance on each initialize call and registered with SerialPortController
     * as the MDB receive handler.
     */
    private static MdbDataHandler m_MdbDataHandler = null;

    private static MdbControl mInstance;

    /**
     * Holds one TradeInfo per slot and trade number pair for cash sales. CopyOnWriteArrayList lets
     * the for-each loops below run while another thread adds or removes entries, without
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<TradeInfo> m_tradeInfoList = new CopyOnWriteArrayList<>();

    public static final int KEY_0 = 0;
    public static final int KEY_1 = 1;
    public static final int KEY_2 = 2;
    public static final int KEY_3 = 3;
    public static final int KEY_4 = 4;
    public static final int KEY_5 = 5;
    public static final int KEY_6 = 6;
    public static final int KEY_7 = 7;
    public static final int KEY_8 = 8;
    public static final int KEY_9 = 9;
    public static final int KEY_ENTER = 10;
    public static final int KEY_CANCEL = 11;

    /**
     * synchronized keeps two threads that call this at the same moment from each creating an
     * instance.
     */
    public static synchronized MdbControl getInstance() {
        if (null == mInstance) {
            mInstance = new MdbControl();
        }
        return mInstance;
    }

    //**********************************************************************************************************//
    //初始化相关方法列表
    //**********************************************************************************************************//
    public void initialize(Handler sendHandler, int paperChangeType, BigDecimal dCoinPreStorage, BigDecimal dPaperPreStorage, int OpenPaperData, int OpenCoinData) {
        // Order matters: MdbDataHandler must exist before openSerialPort registers it, and any
        // earlier ThreadMdb is quit before the new one starts, so only one looper hosts
        // MdbHandler. m_ReceiveHandler is replaced later and asynchronously, in onLooperPrepared.
        m_SendHandler = sendHandler;
        // Handler's no-argument constructor binds to the current thread's Looper, so initialize
        // must run on a thread that has one, or the constructor throws; received serial data is
        // handled on that thread.
        m_MdbDataHandler = new MdbDataHandler();
        openSerialPort();
        if (null != m_ThreadMdb) {
            // quit discards messages still queued on the old looper, including delayed card-pay
            // polls, and does not wait for them.
            m_ThreadMdb.quit();
            m_ThreadMdb = null;
        }
        // The payment settings are only stored here; they reach MdbProtocol when the new thread's
        // looper is ready.
        m_ThreadMdb = new ThreadMdb(paperChangeType, dCoinPreStorage, dPaperPreStorage, OpenPaperData, OpenCoinData, "ThreadMdb");
        m_ThreadMdb.start();
    }

    /**
     * Func: 打开MDB串口
     */
    private void openSerialPort() {
        // The handler is registered before the port is opened, so data that arrives right after
        // opening has a receiver.
        SerialPortController.getInstance().setHandlerMDB(m_MdbDataHandler);
        SerialPortController.getInstance().openSerialPortMDB("DEVICEMDB", "MDBBAUDRATE");
    }

    //**********************************************************************************************************//

    private static ThreadMdb m_ThreadMdb = null;

    /**
     * 自用延迟发送的内线程
     */
    public class ThreadMdb extends HandlerThread {
        /**
         * The name-only constructors leave these at -1 and null, and onLooperPrepared still passes
         * them to MdbProtocol.init unchanged.
         */
        int paperChangeType = -1;
        BigDecimal dCoinPreStorage = null;
        BigDecimal dPaperPreStorage = null;
        int OpenPaperData = -1;
        int OpenCoinData = -1;

        public ThreadMdb(String name) {
            super(name);
        }

        public ThreadMdb(String name, int priority) {
            super(name, priority);
        }

        public ThreadMdb(int paperChangeType, BigDecimal dCoinPreStorage, BigDecimal dPaperPreStorage, int OpenPaperData, int OpenCoinData, String name) {
            super(name);
            this.paperChangeType = paperChangeType;
            this.dCoinPreStorage = dCoinPreStorage;
            this.dPaperPreStorage = dPaperPreStorage;
            this.OpenPaperData = OpenPaperData;
            this.OpenCoinData = OpenCoinData;
        }

        @Override
        protected void onLooperPrepared() {
            // onLooperPrepared runs on the new thread before its loop starts, so MdbHandler binds
            // to this looper and every message it handles runs on ThreadMdb, including the calls
            // back into MdbProtocol.
            m_ReceiveHandler = new MdbHandler();
            MdbProtocol.getInstance().init(m_ReceiveHandler, paperChangeType, dCoinPreStorage, dPaperPreStorage, OpenPaperData, OpenCoinData, TcnShareUseData.getInstance().getPayTime());
            super.onLooperPrepared();
        }

        /**
         * These overrides only call HandlerThread's own methods, so the thread behaves exactly
         * like a plain HandlerThread.
         */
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
     * 自用接收Mdb的回复，处理完成后回复主界面线程
     */
    private class MdbHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Events meant for the UI are sent on with the TcnMDBDef code that matches their
            // MdbProtocol code. Heartbeats, resends, busy handling and card-upload loops are sent
            // back into MdbProtocol on this thread instead.
            switch (msg.what) {
                case MdbProtocol.CMD_QUERY_PAPER_MONEY:
                    sendReceiveData(TcnMDBDef.CMD_QUERY_PAPER_MONEY, msg.arg1, msg.arg2, msg.obj);
                    break;
                case MdbProtocol.CMD_QUERY_COIN:
                    sendReceiveData(TcnMDBDef.CMD_QUERY_COIN, msg.arg1, msg.arg2, msg.obj);
                    break;
                case MdbProtocol.CMD_RECIVE_PAPER_MONEY:
                    OnInputPaper(msg.arg1, (String) msg.obj);
                    break;
                case MdbProtocol.CMD_RECIVE_COIN_MONEY:
                    OnInputCoin(msg.arg1, (String) msg.obj);
                    break;
                case MdbProtocol.CMD_PAYOUT_PAPERMONEY:
                    // The START stage passes arg1 through unchanged. The END stage reduces arg1 to
                    // SUCCESS or FAIL, so any arg1 other than MdbProtocol.CMD_PAYOUT_SUCCESS is
                    // reported as a failure. Any other arg2 value sends nothing.
                    if (msg.arg2 == MdbProtocol.CMD_PAYOUT_START) {
                        sendReceiveData(TcnMDBDef.CMD_PAYOUT_PAPERMONEY, msg.arg1, TcnMDBResultDef.CMD_PAYOUT_START, msg.obj);
                    } else if (msg.arg2 == MdbProtocol.CMD_PAYOUT_END) {
                        if (msg.arg1 == MdbProtocol.CMD_PAYOUT_SUCCESS) {
                            sendReceiveData(TcnMDBDef.CMD_PAYOUT_PAPERMONEY, TcnMDBResultDef.CMD_PAYOUT_SUCCESS, TcnMDBResultDef.CMD_PAYOUT_END, msg.obj);
                        } else {
                            sendReceiveData(TcnMDBDef.CMD_PAYOUT_PAPERMONEY, TcnMDBResultDef.CMD_PAYOUT_FAIL, TcnMDBResultDef.CMD_PAYOUT_END, msg.obj);
                        }
                    }
                    break;
                case MdbProtocol.CMD_PAYOUT_COINMONEY:
                    // Same mapping as the bill payout above, for coin payouts.
                    if (msg.arg2 == MdbProtocol.CMD_PAYOUT_START) {
                        sendReceiveData(TcnMDBDef.CMD_PAYOUT_COINMONEY, msg.arg1, TcnMDBResultDef.CMD_PAYOUT_START, msg.obj);
                    } else if (msg.arg2 == MdbProtocol.CMD_PAYOUT_END) {
                        if (msg.arg1 == MdbProtocol.CMD_PAYOUT_SUCCESS) {
                            sendReceiveData(TcnMDBDef.CMD_PAYOUT_COINMONEY, TcnMDBResultDef.CMD_PAYOUT_SUCCESS, TcnMDBResultDef.CMD_PAYOUT_END, msg.obj);
                        } else {
                            sendReceiveData(TcnMDBDef.CMD_PAYOUT_COINMONEY, TcnMDBResultDef.CMD_PAYOUT_FAIL, TcnMDBResultDef.CMD_PAYOUT_END, msg.obj);
                        }
                    }
                    break;
                case MdbProtocol.CMD_LOOP_HEART:
                    // The heartbeat is handled in MdbProtocol on this thread and is never passed
                    // to the caller's Handler.
                    MdbProtocol.getInstance().sendLoopHeart((Boolean) msg.obj, msg.arg1, msg.arg2);
                    break;
                case MdbProtocol.CMD_OVERTIME:
                    TcnLog.getInstance().LoggerDebug(TAG, "CMD_OVERTIME()");
                    // Clearing the busy flag after a timeout lets MdbProtocol send its next
                    // command.
                    MdbProtocol.getInstance().setBusy(false);
                    break;
                case MdbProtocol.CMD_SHORT_CHANGE_PAPER:
                    sendReceiveData(TcnMDBDef.CMD_SHORT_CHANGE_PAPER, msg.arg1, msg.arg2, msg.obj);
                    break;
                case MdbProtocol.CMD_SHORT_CHANGE_COIN:
                    sendReceiveData(TcnMDBDef.CMD_SHORT_CHANGE_COIN, msg.arg1, msg.arg2, msg.obj);
                    break;
                case MdbProtocol.CMD_SHORT_CHANGE:
                    sendReceiveData(TcnMDBDef.CMD_SHORT_CHANGE, msg.arg1, msg.arg2, msg.obj);
                    break;
                case MdbProtocol.CMD_SHORT_AVAILAB_CHANGE:
                    sendReceiveData(TcnMDBDef.CMD_SHORT_AVAILAB_CHANGE, msg.arg1, msg.arg2, msg.obj);
                    break;
                case MdbProtocol.CMD_RE_SEND_CHANGE:
                    // obj must be the byte[] frame to resend; a different type makes the cast
                    // throw on this thread.
                    MdbProtocol.getInstance().sendReDatas(msg.arg1, (byte[]) msg.obj);
                    break;
                case MdbProtocol.CMD_START_CARD_PAY:
                    sendReceiveData(TcnMDBDef.CMD_START_CARD_PAY, msg.arg1, msg.arg2, msg.obj);
                    break;
                case MdbProtocol.CMD_STOP_CARD_PAY:
                    // Stop events reach the caller with null data, whatever obj held.
                    sendReceiveData(TcnMDBDef.CMD_STOP_CARD_PAY, msg.arg1, msg.arg2, null);
                    break;
                case MdbProtocol.CMD_CARD_PAY_FINISH:
                    // arg1 becomes TcnMDBResultDef.SUCCESS only when it equals
                    // MdbProtocol.SUCCESS; every other value becomes FAIL, while arg2 and obj pass
                    // through.
                    if (MdbProtocol.SUCCESS == msg.arg1) {
                        sendReceiveData(TcnMDBDef.CMD_CARD_PAY_FINISH, TcnMDBResultDef.SUCCESS, msg.arg2, msg.obj);
                    } else {
                        sendReceiveData(TcnMDBDef.CMD_CARD_PAY_FINISH, TcnMDBResultDef.FAIL, msg.arg2, msg.obj);
                    }
                    break;
                case MdbProtocol.CMD_LOOP_CARD_UPLOAD_CASH:
                    MdbProtocol.getInstance().upLoadMoneyToCardLoop();
                    break;
                case MdbProtocol.CMD_TIPS_CHANGE_WAIT:
                    sendReceiveData(TcnMDBDef.CMD_TIPS_CHANGE_WAIT, msg.arg1, msg.arg2, msg.obj);
                    break;
                case MdbProtocol.CMD_TIPS_CHANGING:
                    sendReceiveData(TcnMDBDef.CMD_TIPS_CHANGING, msg.arg1, msg.arg2, msg.obj);
                    break;
                case MdbProtocol.CMD_UPLOADING_CARD_PAY:
                    sendReceiveData(TcnMDBDef.CMD_UPLOADING_CARD_PAY, msg.arg1, msg.arg2, null);
                    break;
                case MdbProtocol.CMD_RE_UPLOADING_CARD_PAY:
                    MdbProtocol.getInstance().sendReCardShipDatas(msg.arg1, (byte[]) msg.obj);
                    break;
                case MdbProtocol.CMD_RE_UPLOADING_CARD_PAY_LOOP:
                    MdbProtocol.getInstance().sendReCardShipDatasLoop(msg.arg1);
                    break;
                case MdbProtocol.CMD_TIPS_PAPER_CHANGING:
                    sendReceiveData(TcnMDBDef.CMD_TIPS_PAPER_CHANGING, msg.arg1, msg.arg2, msg.obj);
                    break;
                case MdbProtocol.CMD_STOPING_CARD_PAY:
                    sendReceiveData(TcnMDBDef.CMD_STOPING_CARD_PAY, msg.arg1, msg.arg2, null);
                    break;
                case MdbProtocol.CMD_REQING_CARD_PAY:
                    sendReceiveData(TcnMDBDef.CMD_REQING_CARD_PAY, msg.arg1, msg.arg2, null);
                    break;
                case MdbProtocol.CMD_PAYOUTING_AND_LATTER_CARD_PAY:
                    sendReceiveData(TcnMDBDef.CMD_PAYOUTING_AND_LATTER_CARD_PAY, msg.arg1, msg.arg2, null);
                    break;
                case MdbProtocol.CMD_WAITING_PAY_TIMEOUT_CARD_PAY:
                    sendReceiveData(TcnMDBDef.CMD_WAITING_PAY_TIMEOUT_CARD_PAY, msg.arg1, msg.arg2, null);
                    break;
                case MdbProtocol.CMD_WAITING_STOP_CARD_PAY:
                    sendReceiveData(TcnMDBDef.CMD_WAITING_STOP_CARD_PAY, msg.arg1, msg.arg2, null);
                    break;
                case MdbProtocol.CMD_REQ_CARD_CAN_PAY:
                    // Polling loop: while the card reader cannot pay, the same message, with slot
                    // in arg1 and price in obj, is posted back to this handler 2000 ms later. It
                    // ends only when the reader can pay, which notifies the caller once, or when
                    // ThreadMdb quits.
                    if (isCardCanPay()) {
                        sendReceiveData(TcnMDBDef.CMD_REQ_CARD_CAN_PAY, msg.arg1, msg.arg2, msg.obj);
                    } else {
                        sendSelfReceiveDataDelay(MdbProtocol.CMD_REQ_CARD_CAN_PAY, msg.arg1, msg.arg2, 2000L, msg.obj);
                    }
                    break;
                case MdbProtocol.CMD_RE_STOP_CARD:
                    MdbProtocol.getInstance().reqStopCardPay();
                    break;
                case MdbProtocol.CMD_BUSY:
                    MdbProtocol.getInstance().handleBusyMessage((MsgToSend) msg.obj);
                    break;
                case WriteThread.SERIAL_PORT_RECEIVE_NO_DATA:
                    // The serial write layer reported no reply, so the unanswered MsgToSend goes
                    // back to MdbProtocol to be resent.
                    MdbProtocol.getInstance().sendReDatasHand(msg.arg1, (MsgToSend) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same as the five-argument version with the delay fixed at 2000 ms; messages are dropped
     * while ThreadMdb's handler has not been created.
     */
    private void sendSelfReceiveDataDelay(int what, int arg1, int arg2, Object data) {
        if (null == m_ReceiveHandler) {
            return;
        }
        Message message = m_ReceiveHandler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = data;
        m_ReceiveHandler.sendMessageDelayed(message, 2000L);
    }

    /**
     * Posts to this class's own MdbHandler, not to the caller, so the message comes back into the
     * switch above after delayTime ms.
     */
    private void sendSelfReceiveDataDelay(int what, int arg1, int arg2, long delayTime, Object data) {
        if (null == m_ReceiveHandler) {
            return;
        }
        Message message = m_ReceiveHandler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = data;
        m_ReceiveHandler.sendMessageDelayed(message, delayTime);
    }

    /**
     * obtainMessage takes a Message from Android's pool; once sendMessage succeeds the message
     * belongs to the target queue and must not be touched again.
     */
    private void sendReceiveData(int what, int arg1, int arg2, Object data) {
        if (null == m_SendHandler) {
            return;
        }
        // Create a Message
        Message msg = m_SendHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = data;

        // Send the Message
        m_SendHandler.sendMessage(msg);
    }


    /**
     * Same as sendReceiveData, but delivery to the caller is delayed by a fixed 5000 ms.
     */
    private void sendReceiveDataDelay(int what, int arg1, int arg2, Object data) {
        if (null == m_SendHandler) {
            return;
        }
        // Create a Message
        Message msg = m_SendHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = data;

        // Send the Message
        m_SendHandler.sendMessageDelayed(msg, 5000);
    }

    //**********************************************************************************************************//
    //外部调用方法列表
    //**********************************************************************************************************//

    /**
     * 卡设备是否存在
     *
     * @return
     */
    public boolean isCardDeviceExist() {
        return MdbProtocol.getInstance().isCardDeviceExist();
    }

    /**
     * 卡设备当前是否可以支付
     *
     * @return
     */
    public boolean isCardCanPay() {
        return MdbProtocol.getInstance().isCardCanPay();
    }

    /**
     * 卡设备是否在支付中
     *
     * @return
     */
    public boolean isCardPayReqed() {
        return MdbProtocol.getInstance().isCardPayReqed();
    }

    /**
     * 初始化后才可以调用，每2秒检查一次，直到卡设备可以支付时通知主界面
     */
    public void reqCardCanPay(int slotNo, String price) {
        // Starts the polling loop in MdbHandler: the first check is 2 s later, arg2 is -1, and the
        // caller is notified with CMD_REQ_CARD_CAN_PAY, slotNo in arg1 and price in obj. A call
        // made before ThreadMdb's looper is ready is dropped.
        sendSelfReceiveDataDelay(MdbProtocol.CMD_REQ_CARD_CAN_PAY, slotNo, -1, 2000L, price);
    }

    /**
     * Func: 判断金额是否有效
     */
    public boolean isValidAmount(String amount) {
        // The result rests only on the two Utility checks; no sign or range check is made here.
        boolean bRet = false;
        //01.判断是否是数字 or 小数点
        if (Utility.isDigital(amount) || Utility.isContainDeciPoint(amount)) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Func: 打开硬币可收币功能
     */
    public void openCoinAll() {
        MdbProtocol.getInstance().openCoinAll();
    }

    /**
     * Func: 关闭硬币可收币功能
     */
    public void closeCoinAll() {
        MdbProtocol.getInstance().closeCoinAll();
    }

    /**
     * Func: 获取预留金额
     */
    public BigDecimal getMoneyPreStorage() {
        return MdbProtocol.getInstance().getMoneyPreStorage();
    }

    public BigDecimal getMoneyCoinPreStorage() {
        return MdbProtocol.getInstance().getMoneyCoinPreStorage();
    }

    public BigDecimal getMoneyPaperPreStorage() {
        return MdbProtocol.getInstance().getMoneyPaperPreStorage();
    }

    /**
     * 硬币预留开始
     */
    public void setCoinPreStorageStart() {
        MdbProtocol.getInstance().setCoinPreStorageStart();
    }

    /**
     * 硬币预留结束
     */
    public void setCoinPreStorageEnd() {
        MdbProtocol.getInstance().setCoinPreStorageEnd();
    }

    /**
     * 硬币预留清空
     */
    public void clearCoinPreStorage() {
        MdbProtocol.getInstance().clearCoinPreStorage();
    }

    /**
     * Func: 硬币机是否存在
     */
    public boolean isCoinDeviceExist() {
        return MdbProtocol.getInstance().isCoinDeviceExist();
    }

    /**
     * Func: 纸币机是否存在
     */
    public boolean isPaperDeviceExist() {
        return MdbProtocol.getInstance().isPaperDeviceExist();
    }

    /**
     * Func: 发送Mdb出货指令
     *
     * @param slotNo 货道编号
     */
    public void ship(int slotNo, String amount, String tradeNo, Coil_info info) {
        // Unlike the overload with heatTime, this deducts the amount without checking the balance,
        // and it deducts before shipping. A later setPayBalancePlus with the same slot and trade
        // number can credit the amount back.
        setPayBalanceMinus(slotNo, amount, tradeNo);
        VendProtoControl.getInstance().shipWithCashPay(slotNo, tradeNo, info);
    }

    /**
     * Func: 发送Mdb出货指令，余额不足或金额为负时不出货
     *
     * @param slotNo   货道编号
     * @param heatTime 加热时间
     */
    public void ship(int slotNo, String amount, String tradeNo, int heatTime, Coil_info info) {
        // new BigDecimal throws NumberFormatException for text it cannot parse. Example: with a
        // balance of 5.00, an amount of 3.50 ships and leaves 1.50, while 6.00 or -1 ships nothing
        // and sends no message.
        BigDecimal dAmount = new BigDecimal(amount);
        if (this.getPayBalance().compareTo(dAmount) >= 0 && dAmount.compareTo(BigDecimal.ZERO) >= 0) {
            setPayBalanceMinus(slotNo, amount, tradeNo);
            VendProtoControl.getInstance().shipWithCashPay(slotNo, tradeNo, heatTime, info);
        }
    }

    /**
     * Func: 设置余额【减】
     */
    public void setPayBalanceMinus(int slotNo, String amount, String tradeNo) {
        // The trade is recorded before the deduction. setAddTradeNoPaySuccess ignores an empty
        // trade number and an existing slot and trade number pair, so a second deduction for the
        // same pair keeps the first recorded amount. The new balance is then sent to the caller as
        // a string.
        BigDecimal dAmount = new BigDecimal(amount);
        setAddTradeNoPaySuccess(slotNo, amount, tradeNo);
        MdbProtocol.getInstance().setPayBalanceMinus(dAmount);
        String strBalance = getInstance().getPayBalance().toString();
        sendReceiveData(TcnMDBDef.CMD_CASH_CHANGE_BLANCE, -1, -1, strBalance);
    }

    /**
     * 将该单号已扣的金额加回余额
     */
    public void setPayBalancePlus(int slotNo, String tradeNo) {
        if (TextUtils.isEmpty(tradeNo)) {
            return;
        }
        // The record is removed before the amount is checked, so a repeat call for the same slot
        // and trade number finds no recorded amount and credits nothing. Example: ship slot 3,
        // trade T1, 2.50 from 10.00, which leaves 7.50; setPayBalancePlus(3, "T1") restores 10.00.
        String amount = getTradeNoPayAmount(slotNo, tradeNo);
        remove(slotNo, tradeNo);
        if (!isValidAmount(amount)) {
            return;
        }
        BigDecimal dAmount = new BigDecimal(amount);
        // Zero and negative recorded amounts are not credited.
        if (dAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        MdbProtocol.getInstance().setPayBalancePlus(dAmount);
        String strBalance = getInstance().getPayBalance().toString();
        TcnLog.getInstance().LoggerDebug(TAG, "setPayBalancePlus() dAmount: " + dAmount + " strBalance: " + strBalance);
        sendReceiveData(TcnMDBDef.CMD_CASH_CHANGE_BLANCE, -1, -1, strBalance);
    }

    /**
     * 设置余额
     *
     * @param balance
     */
    public void setPayBalance(BigDecimal balance) {
        // Unlike the minus and plus methods, this neither touches the trade list nor notifies the
        // caller.
        MdbProtocol.getInstance().setPayBalance(balance);
    }

    /**
     * Func: 获取余额
     */
    public BigDecimal getPayBalance() {
        return MdbProtocol.getInstance().getPayBalance();
    }

    /**
     * Func: 设置找零方式
     */
    public void setPaperChange(int paperChangeType) {
        TcnLog.getInstance().LoggerDebug(TAG, "setPaperChange() paperChangeType: " + paperChangeType);
        MdbProtocol.getInstance().setPaperChange(paperChangeType);
    }

    /**
     * Func: 是否还在找零中
     */
    public boolean isPayOuting() {
        return MdbProtocol.getInstance().isPayOuting();
    }

    /**
     * Func: 请求刷卡支付
     */
    public void reqCardPay(int soltNo, String price) {
        MdbProtocol.getInstance().reqCardPay(soltNo, price);
    }

    /**
     * Func: 请求停止卡支付
     */
    public void reqStopCardPay() {
        MdbProtocol.getInstance().reqStopCardPay();
    }

    /**
     * Func: 上传扣款金额到刷卡器
     */
    public void upLoadMoneyToCard(int soltNo, String price, String tradeNo) {
        MdbProtocol.getInstance().upLoadMoneyToCard(soltNo, price, tradeNo);
    }

    /**
     * 刷卡支付成功
     */
    public void payCardSuccess(int soltNo, String tradeNo) {
        MdbProtocol.getInstance().payCardSuccess(soltNo, tradeNo);
    }

    /**
     * 刷卡支付失败
     */
    public void payCardFail(int soltNo, String tradeNo) {
        MdbProtocol.getInstance().payCardFail(soltNo, tradeNo);
    }

    /**
     * Func: 现金找零指定金额
     */
    public void payOutCash(String money) {
        if (!isValidAmount(money)) {
            TcnLog.getInstance().LoggerError(TAG, "payOutCash money: " + money);
            return;
        }
        // The amount is checked with isValidAmount first; text that fails is logged as an error
        // and nothing is paid out.
        MdbProtocol.getInstance().payOutCash(new BigDecimal(money));
    }

    /**
     * 退还全部余额
     */
    public void payOutCashBalance() {
        MdbProtocol.getInstance().payOutCashBalance();
    }

    public void payOutCashBalance(int slotNo, String tradeNo) {
        // Dropping the record first means the trade can no longer be credited back by
        // setPayBalancePlus; then the whole balance is paid out.
        remove(slotNo, tradeNo);
        MdbProtocol.getInstance().payOutCashBalance();
    }

    /**
     * Func: 纸币找零
     */
    public void payOutPaperMoney(String money) {
        if (!isValidAmount(money)) {
            TcnLog.getInstance().LoggerError(TAG, "payOutPaperMoney money: " + money);
            return;
        }
        MdbProtocol.getInstance().payOutPaperMoney(new BigDecimal(money));
    }

    /**
     * Func: 硬币找零
     */
    public void payOutCoin(String money) {
        if (!isValidAmount(money)) {
            TcnLog.getInstance().LoggerError(TAG, "payOutCoin money: " + money);
            return;
        }
        MdbProtocol.getInstance().payOutCoin(new BigDecimal(money));
    }

    /**
     * Func: 获取应找零钱总额
     */
    public String getChangeAmount(String amountInfo) {
        return MdbProtocol.getInstance().getChangeAmount(amountInfo);
    }

    public String getChangeAgoAmount(String amountInfo) {
        return MdbProtocol.getInstance().getChangeAgoAmount(amountInfo);
    }

    public String getChangeAfterAmount(String amountInfo) {
        return MdbProtocol.getInstance().getChangeAfterAmount(amountInfo);
    }

    /**
     * Func: 查询纸币机
     */
    public void queryPaperMoney() {
        MdbProtocol.getInstance().queryPaperMoney();
    }

    /**
     * Func: 查询硬币
     */
    public void queryCoin() {
        MdbProtocol.getInstance().queryCoin();
    }

    public void openPaperMoney(int data) {
        TcnLog.getInstance().LoggerDebug(TAG, "openPaperMoney() data: " + data);
        MdbProtocol.getInstance().openPaperMoney(data);
    }

    public void openCoinMoney(int data) {
        TcnLog.getInstance().LoggerDebug(TAG, "openCoinMoney() data: " + data);
        MdbProtocol.getInstance().openCoinMoney(data);
    }

    /**
     * Records are created with the pay-success flag set, which getTradeNoPayAmount requires when
     * it looks up an amount.
     */
    private void setAddTradeNoPaySuccess(int slotNo, String amount, String tradeNo) {
        if (null == tradeNo || tradeNo.length() < 1) {
            return;
        }
        if (null == m_tradeInfoList) {
            m_tradeInfoList = new CopyOnWriteArrayList<>();
        }
        // At most one record per slot and trade number pair is kept; a duplicate is ignored and
        // the original amount stays.
        if (!isContainTradeNo(slotNo, tradeNo)) {
            if (tradeNo.length() > 0) {
                m_tradeInfoList.add(new TradeInfo(slotNo, true, tradeNo, amount));
            }
        }
    }

    public void remove(int slotNo, String tradeNo) {
        TcnLog.getInstance().LoggerDebug(TAG, "remove tradeNo: " + tradeNo);
        if (TextUtils.isEmpty(tradeNo)) {
            return;
        }
        if (null == m_tradeInfoList || m_tradeInfoList.size() < 1) {
            return;
        }
        TradeInfo mInfo = null;
        // Only the first record that matches both trade number and slot is removed; the same trade
        // number under another slot stays.
        for (TradeInfo info : m_tradeInfoList) {
            if (tradeNo.equals(info.getTradeNo()) && info.getSlotNo() == slotNo) {
                mInfo = info;
                break;
            }
        }
        if (mInfo != null) {
            m_tradeInfoList.remove(mInfo);
        }
    }

    /**
     * 获取当前单号代表的支付金额，【此单号应该已经支付成功】，如果支付成功的单号有多个返回的是第一个单号支付的金额
     *
     * @param tradeNo
     * @return
     */
    public String getTradeNoPayAmount(int slotNo, String tradeNo) {
        // Returns null when the list is empty, when the trade number is null or empty, or when no
        // paid record matches both slot and trade number.
        String sAmount = null;
        if (m_tradeInfoList.size() < 1 || null == tradeNo || tradeNo.length() < 1) {
            return sAmount;
        }
        for (TradeInfo info : m_tradeInfoList) {
            if (info.isPaySuccess() && tradeNo.equals(info.getTradeNo()) && info.getSlotNo() == slotNo) {
                sAmount = info.getAmount();
                break;
            }
        }
        return sAmount;
    }

    /**
     * 判断订单号是否存在
     */
    private boolean isContainTradeNo(int slotNo, String tradeNo) {
        // Unlike getTradeNoPayAmount, this ignores the pay-success flag and matches on slot and
        // trade number alone.
        boolean bRet = false;
        if (null == m_tradeInfoList || m_tradeInfoList.size() < 1) {
            return bRet;
        }
        if (null == tradeNo || tradeNo.length() < 1) {
            return bRet;
        }
        for (TradeInfo info : m_tradeInfoList) {
            if (info.getSlotNo() == slotNo && tradeNo.equals(info.getTradeNo())) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }

    @SuppressWarnings("unused")
    private int getKeyValue(int keyNum) {
        int iKeyValue = -1;
        // Maps 0x30 to 0x3F onto 0 to 15, and anything else to -1. For example, 0x35 gives 5, and
        // 0x3A and 0x3B give 10 and 11, the values of KEY_ENTER and KEY_CANCEL.
        if (keyNum >= 0x30 && keyNum <= 0x3F) {
            iKeyValue = keyNum - 0x30;
        }
        return iKeyValue;
    }

    /**
     * Func: 收币器识别
     */
    private void OnInputPaper(int status, String amount) {
        TcnLog.getInstance().LoggerDebug(TAG, "OnInputPaper status: " + status + " amount: " + amount);
        // The caller receives the status in arg1, -1 in arg2 and the amount string in obj.
        sendReceiveData(TcnMDBDef.CMD_RECIVE_PAPER_MONEY, status, -1, amount);
    }

    /**
     * Func: 硬币识别
     */
    private void OnInputCoin(int status, String amount) {
        TcnLog.getInstance().LoggerDebug(TAG, "OnInputCoin status: " + status + " amount: " + amount);
        // Same layout as bill input, sent with the coin code.
        sendReceiveData(TcnMDBDef.CMD_RECIVE_COIN_MONEY, status, -1, amount);
    }

    /**
     * 自用接收MDB的解析处理类
     */
    private class MdbDataHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Only messages with what 80 are handled, with the valid byte count in arg1 and
                // the buffer in obj; others are ignored.
                case 80:
                    OnAnalyseProtocolData(msg.arg1, (byte[]) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    private void OnAnalyseProtocolData(int bytesCount, byte[] bytesData) {
        // Null or empty buffers are dropped. Only the first bytesCount bytes are turned into hex,
        // so a reused buffer longer than the data still parses correctly.
        if (null == bytesData || bytesData.length < 1) {
            return;
        }
        String hexData = TcnUtility.bytesToHexString(bytesData, bytesCount);
        MdbProtocol.getInstance().protocolAnalyse(hexData);
    }
}
