package com.ys.springboard.mdb;

import android.os.Handler;
import android.os.Message;
import com.ys.springboard.DriveControl.MsgToSend;
import com.ys.springboard.DriveControl.WriteThread;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.vend.TcnLog;
import java.math.BigDecimal;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the MDB cash and card payment state for the process. Obtain it through getInstance, and
 * call init once to start the write thread and the heartbeat loop.
 */
public class MdbProtocol
{
    private final static String TAG = "MdbProtocol";

    private final static int DECIMALS_COUNT_NONE = -1;
    private final static int DECIMALS_COUNT_ONE = 1;
    private final static int DECIMALS_COUNT_TWO = 2;
    private final static int DECIMALS_COUNT_ZERO = 3;

    public final static int CMD_INVALID = -1;
    public final static int CMD_OPEN_PAPER_MONEYAll = 6;        // 开启纸币器指令
    public final static int CMD_CLOSE_PAPER_MONEYAll = 10;      // 关闭所有纸币通道指令
    public final static int CMD_OPEN_COINAll = 15;              // 开启投币器指令
    public final static int CMD_CLOSE_COINAll = 20;             // 关闭投币器指令
    public final static int CMD_QUERY_CARD = 24;                // 查询刷卡器
    public final static int CMD_QUERY_PAPER_MONEY = 25;         // 查询纸币
    public final static int CMD_QUERY_COIN = 26;                // 查询投币
    public final static int CMD_GET_KEY_VAULE = 27;             // 获取主板通讯各变量值
    public final static int CMD_RECIVE_PAPER_MONEY = 28;        // 接收纸币
    public final static int CMD_RECIVE_COIN_MONEY = 29;         // 接收投币
    public final static int CMD_PAYOUT_PAPERMONEY = 30;         // 纸币找零
    public final static int CMD_PAYOUT_COINMONEY = 31;          // 硬币找零
    public final static int CMD_REQ_RESEND = 32;                // 请求重新发送
    public final static int CMD_INVALUED_CMD = 33;              // 指令无效
    public final static int CMD_REQ_RESEND_ERR_CHECK = 34;      // 请求重发校验错误指令
    public final static int CMD_ENABLE_KEYBOARD = 35;           // 打开MDB键盘
    public final static int CMD_DISABLE_KEYBOARD = 36;          // 关闭MDB键盘
    public final static int CMD_SEND_MDB = 37;                  // sendMsgToMdb
    public final static int CMD_LOOP_HEART = 38;                // 循环获取状态
    public final static int CMD_OVERTIME = 39;

    public final static int CMD_SHORT_CHANGE_PAPER = 40;        // 获得的纸币数量不足以找零
    public final static int CMD_SHORT_CHANGE_COIN = 41;         // 获得的硬币数量不足以找零
    public final static int CMD_SHORT_CHANGE = 42;
    public final static int CMD_SHORT_AVAILAB_CHANGE = 43;
    public final static int CMD_RE_SEND_CHANGE = 45;

    public final static int CMD_START_CARD_PAY = 46;            // 开始刷卡支付
    public final static int CMD_STOP_CARD_PAY = 47;
    public final static int CMD_CARD_PAY_FINISH = 48;
    public final static int CMD_UPLOAD_CARD_PAY = 49;           // 上传刷卡支付信息
    public final static int CMD_CARD_PAY_SHIP_SUCCESS = 50;     // 刷卡发货结果：成功
    public final static int CMD_CARD_PAY_SHIP_FAIL = 51;        // 刷卡发货结果：失败
    public final static int CMD_LOOP_CARD_UPLOAD_CASH = 53;

    public final static int CMD_RE_SEND_DATA = 55;       // 重发数据的指令
    public final static int CMD_TIPS_CHANGE_WAIT = 56;
    public final static int CMD_TIPS_CHANGING = 57;
    public final static int CMD_UPLOADING_CARD_PAY = 58;
    public final static int CMD_RE_UPLOADING_CARD_PAY = 59;
    public final static int CMD_RE_UPLOADING_CARD_PAY_LOOP = 60;

    public final static int CMD_TIPS_PAPER_CHANGING = 61;       // 提示纸币正在找零
    public final static int CMD_STOPING_CARD_PAY = 62;
    public final static int CMD_REQING_CARD_PAY = 63;
    public final static int CMD_PAYOUTING_AND_LATTER_CARD_PAY = 64;
    public final static int CMD_WAITING_PAY_TIMEOUT_CARD_PAY = 65;

    public final static int CMD_WAITING_STOP_CARD_PAY = 66;     // 等待停止刷卡
    public final static int CMD_REQ_CARD_CAN_PAY = 67;
    public final static int CMD_RE_STOP_CARD = 68;

    public final static int CMD_BUSY = 70;                      // 忙碌指令
    public final static int SUCCESS = 0;
    public final static int FAIL = -1;

    /**
     * Payout markers overlap in value: START shares -1 with FAIL, and END shares 0 with SUCCESS.
     */
    public final static int CMD_PAYOUT_START = -1;
    public final static int CMD_PAYOUT_END = 0;
    public final static int CMD_PAYOUT_FAIL = -1;
    public final static int CMD_PAYOUT_SUCCESS = 0;

    public final static int STATUS_SUCCESS = 0;
    public final static int STATUS_PAPERMONEY_NOTEXIST = 10;
    public final static int STATUS_COIN_NOTEXIST = 11;
    public final static int STATUS_NOCASH_DEVICE_NOTEXIST = 12;
    public final static int STATUS_WAIT_OVERTIME = 20;
    public final static int STATUS_REQ_RESEND = 21;

    public final static int STATUS_DEVICE_OPEN = 1;
    public final static int STATUS_DEVICE_CLOSE = 0;

    public final static int HEART_DO_PAPER_ENABLE = 0;      // 纸币器使能指令
    public final static int HEART_DO_COIN_ENABLE = 1;       // 硬币器使能指令
    public final static int HEART_DO_PAPER_QUERY = 2;       // 查询纸币器
    public final static int HEART_DO_COIN_QUERY = 3;        // 查询硬币器
    public final static int HEART_DO_CARD_QUERY = 4;        // 查询刷卡器

    private final static int PAY_MEDTHOD_NONE = -1;
    private final static int PAY_MEDTHOD_PAPER = 0;
    private final static int PAY_MEDTHOD_COIN = 1;

    private final static int PAYOUT_TYPE_NONE = -1;
    private final static int PAYOUT_TYPE_PAPER = 0;
    private final static int PAYOUT_TYPE_COIN = 1;
    private final static int PAYOUT_TYPE_PAPER_AND_COIN = 2;

    private final static String CMD_DATA_RESEND = "55012177";

    private static MdbProtocol mInstance = null;

    private volatile StringBuffer m_read_sbuff = new StringBuffer();

    private volatile int m_iDecPaperMoneyCount = 1;
    private volatile int m_iDecCoinCount = 1;
    private volatile int m_iDecCardCount = 1;

    private volatile long m_lastTime = 0;

    private volatile BigDecimal m_dPayBalance = new BigDecimal("0");
    private volatile BigDecimal m_dPayOutMoney = new BigDecimal("0");
    private volatile BigDecimal m_dBalanceCoin = new BigDecimal("0");
    private volatile BigDecimal m_dBalancePaper = new BigDecimal("0");
    private volatile BigDecimal m_dCoinPreStorage = new BigDecimal("0"); // 硬币预存储
    private volatile BigDecimal m_dPaperPreStorage = new BigDecimal("0"); // 纸币预存储

    private volatile int m_iStatusPaperMoney = 0;
    private volatile int m_iStatusCoin = 0;

    private volatile boolean m_bPaperAllEnable = false;
    private volatile boolean m_bCoinAllEnable = false;
    private volatile boolean m_bPayOutingPaper = false;

    private volatile boolean m_bPayOuting = false;
    private volatile boolean m_bCoinChanged = false;
    private volatile boolean m_bPaperChanged = false;
    private volatile int m_iPaperChangeType = 0;

    private volatile boolean m_bPreStoraging = false;

    private volatile boolean m_bPaperDeviceExist = false;
    private volatile boolean m_bCoinDeviceExist = false;
    private volatile boolean m_bCardDeviceExist = false;
    private volatile boolean m_bReceviedMsg = false;

    private volatile boolean m_bIsCardPayWaiting = false;
    private volatile boolean m_bReceviedData = false;

    private volatile int m_iPaperDeviceNotExistCount = -1;
    private volatile int m_iCoinDeviceNotExistCount = -1;
    private volatile int m_iCardDeviceNotExistCount = -1;
    private volatile int m_iReSendCount = 0;

    private volatile int m_iReqCardSlotNo = -1;

    private volatile int m_iPayMedthod = -1;

    private volatile int m_iOpenPaperData = -1;
    private volatile int m_iOpenCoinData = -1;
    private volatile int m_iDivisorCoini = -1;
    private volatile int m_iDivisorPaper = -1;
    private volatile int m_iPayOutType = -1;            //默认-1
    private volatile int m_iPayOutCount = -1;           //默认-1

    private volatile int m_iCardPayShipCount = -1;      //默认-1
    private volatile int m_iCardUploadCount = -1;       //默认-1

    private volatile long m_lCardPayOutTime = -1;
    private volatile long m_lDoCurrentTime = -1;
    private volatile long m_payOutLastTime = -1;
    private volatile long m_lSendCardDataTime = -1;     //发送刷卡数据到MDB当前时间
    private volatile long m_lCardPayCurrentTime = -1;

    private volatile boolean m_isInited = false;
    private volatile boolean m_bCardPayReqed = false;

    private volatile int m_iSendCardDataCount = -1;
    private volatile int m_iReSendStopPayCount = 0;

    private volatile int m_iCmdType = -1;

    private volatile int m_iSlotNoPay = -1;
    private volatile String m_strCardPayAmount = null;

    private volatile String m_strRemainCoinPayout = null;

    private volatile MsgToSend m_currentSendMsg = new MsgToSend();

    private CopyOnWriteArrayList<MdbTradeInfo> m_MdbCashTradeInfoList = null;
    private CopyOnWriteArrayList<MdbTradeInfo> m_MdbCardShipInfoList = null;


    /**
     * Per-denomination coin and paper tallies. The copy-on-write lists let iteration run while
     * entries are added, but counts are changed in place on the shared MdbInfoBean objects.
     */
    private CopyOnWriteArrayList<MdbInfoBean> m_infoListCoin = new CopyOnWriteArrayList<MdbInfoBean>();
    private CopyOnWriteArrayList<MdbInfoBean> m_infoListCoinPre = new CopyOnWriteArrayList<MdbInfoBean>();
    private CopyOnWriteArrayList<MdbInfoBean> m_infoListPaper = new CopyOnWriteArrayList<MdbInfoBean>();
    private CopyOnWriteArrayList<MdbInfoBean> m_infoListPaperPre = new CopyOnWriteArrayList<MdbInfoBean>();
    private CopyOnWriteArrayList<Integer> m_infoListPaperChange = new CopyOnWriteArrayList<Integer>();

    private Handler m_SendHandler = null;
    private WriteThread m_WriteThread = null;


    /**
     * Lazily creates the single shared instance. It is synchronized so that concurrent first calls
     * cannot create two instances.
     */
    public static synchronized MdbProtocol getInstance()
    {
        if (null == mInstance)
        {
            mInstance = new MdbProtocol();
        }
        return mInstance;
    }

    /**
     * @param handler               处理器
     * @param paperChangeType       纸币找零类型
     * @param dCoinPreStorage       暂存硬币
     * @param dPaperPreStorage      暂存纸币
     * @param OpenPaperData         开启纸币器数据
     * @param OpenCoinData          开启硬币器数据
     * @param payOutingPaperSeconds 刷卡支付超时时间（秒）
     */
    public void init(Handler handler, int paperChangeType
            , BigDecimal dCoinPreStorage, BigDecimal dPaperPreStorage
            , int OpenPaperData, int OpenCoinData, long payOutingPaperSeconds)
    {
        TcnLog.getInstance().LoggerDebug(TAG, "init paperChangeType: "
                + paperChangeType + " dCoinPreStorage: " + dCoinPreStorage
                + " dPaperPreStorage: " + dPaperPreStorage
                + " OpenPaperData: " + OpenPaperData
                + " OpenCoinData: " + OpenCoinData
                + " payoutTime: " + payOutingPaperSeconds);
        // Only the first call takes effect. Later calls only log their arguments, and a different
        // handler or new storage and timeout values passed later are ignored.
        if (false == m_isInited)   //只初始化一次
        {
            m_isInited = true;

            // Stored in milliseconds. For example, 30 seconds becomes 30000.
            m_lCardPayOutTime = payOutingPaperSeconds * 1000;
            m_iPaperChangeType = paperChangeType;
            m_dCoinPreStorage = dCoinPreStorage;
            m_dPaperPreStorage = dPaperPreStorage;
            m_iOpenPaperData = OpenPaperData;
            m_iOpenCoinData = OpenCoinData;
            // The write thread gets the handler even when it is null. The heartbeat below is only
            // started when the handler is non-null.
            m_WriteThread = new WriteThread();
            m_WriteThread.startWriteThreads();
            m_SendHandler = handler;
            //回传
            m_WriteThread.setSendHandler(handler);
            if (m_SendHandler != null)
            {
                //启动循环获取状态
                Message message = m_SendHandler.obtainMessage();
                message.what = CMD_LOOP_HEART;
                message.arg1 = 0;
                message.obj = true;
                // Remove any pending heartbeat first so that only one CMD_LOOP_HEART chain runs.
                // The first beat fires 2 seconds after init with arg1 = 0 and obj = true.
                m_SendHandler.removeMessages(CMD_LOOP_HEART);
                m_SendHandler.sendMessageDelayed(message, 2000);
            }
        }
    }

    /**
     * Returns false before init, when there is no write thread yet.
     */
    public boolean isBusy()
    {
        boolean bRet = false;
        if (null != m_WriteThread)
        {
            bRet = m_WriteThread.isBusy();
        }
        return bRet;
    }

    public boolean isCardDeviceExist()
    {
        return m_bCardDeviceExist;
    }

    public boolean isCardCanPay()
    {
        boolean bRet = false;
        TcnLog.getInstance().LoggerDebug(TAG, "isCardCanPay m_iCmdType: " + m_iCmdType + " m_bCardDeviceExist: " + m_bCardDeviceExist);
        // Card payment is refused while a card ship result or upload is being handled (ship
        // success or fail, upload, re-upload). Otherwise it is allowed only if a card reader has
        // been detected.
        if (CMD_CARD_PAY_SHIP_SUCCESS != m_iCmdType && CMD_CARD_PAY_SHIP_FAIL != m_iCmdType && CMD_UPLOAD_CARD_PAY != m_iCmdType && CMD_RE_UPLOADING_CARD_PAY != m_iCmdType)
        {
            if (m_bCardDeviceExist)
            {
                bRet = true;
            }
        }

        return bRet;
    }

    public boolean isCardPayReqed()
    {
        return m_bCardPayReqed;
    }

    public int getPayoutCount()
    {
        return m_iPayOutCount;
    }

    public int getSendCardDataCount()
    {
        return m_iSendCardDataCount;
    }

    public boolean isCardDataSendMoreThanSeconds(int seconds)
    {
        boolean bRet = false;
        // m_lSendCardDataTime starts at -1, so before any card data is sent this returns true for
        // any reasonable seconds value. For example, seconds = 5 compares against 5000 ms.
        if (Math.abs(System.currentTimeMillis() - m_lSendCardDataTime) > seconds * 1000)
        {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Updates one coin denomination in m_infoListCoin, either adding to its count (isAdd) or
     * replacing it. An unknown value is appended with the given count.
     */
    private void setCoinInfo(boolean isAdd, int singleValue, int count)
    {
        if (m_infoListCoin.size() < 1)
        {
            MdbInfoBean mMdbInfoBean = new MdbInfoBean(singleValue, count);
            m_infoListCoin.add(mMdbInfoBean);
        }
        else
        {
            boolean bContain = false;
            for (MdbInfoBean infoBean : m_infoListCoin)
            {
                // Denominations are matched by exact integer value, so each value has at most one
                // entry in the list.
                if (infoBean.getSingleValue() == singleValue)
                {
                    bContain = true;
                    infoBean.setSingleValue(singleValue);
                    if (isAdd)
                    {
                        // When adding, an entry whose count is zero or negative is left unchanged,
                        // so the new count is not applied to it. Only an entry that is not yet in
                        // the list takes the given count directly.
                        if (infoBean.getCount() > 0)
                        {
                            infoBean.setCount(count + infoBean.getCount());
                        }
                    }
                    else
                    {
                        infoBean.setCount(count);
                    }
                    break;
                }
            }
            if (!bContain)
            {
                MdbInfoBean mMdbInfoBean = new MdbInfoBean(singleValue, count);
                m_infoListCoin.add(mMdbInfoBean);
            }
        }
    }

    /**
     * An existing denomination keeps its count untouched. Only a value not yet in the list is
     * added with the given count. Compare addPaperInfo, which sums counts.
     */
    private void addCoinInfo(int singleValue, int count)
    {
        if (m_infoListCoin.size() < 1)
        {
            MdbInfoBean mMdbInfoBean = new MdbInfoBean(singleValue, count);
            m_infoListCoin.add(mMdbInfoBean);
        }
        else
        {
            boolean bContain = false;
            for (MdbInfoBean infoBean : m_infoListCoin)
            {
                if (infoBean.getSingleValue() == singleValue)
                {
                    bContain = true;
                    break;
                }
            }
            if (!bContain)
            {
                MdbInfoBean mMdbInfoBean = new MdbInfoBean(singleValue, count);
                m_infoListCoin.add(mMdbInfoBean);
            }
        }
    }

    /**
     * Sums counts per denomination in the pre-storage list. A new value starts at the given count,
     * and the main coin list is not touched.
     */
    private void addCoinInfoPre(int singleValue, int count)
    {
        if (m_infoListCoinPre.size() < 1)
        {
            MdbInfoBean mMdbInfoBean = new MdbInfoBean(singleValue, count);
            m_infoListCoinPre.add(mMdbInfoBean);
        }
        else
        {
            boolean bContain = false;
            for (MdbInfoBean infoBean : m_infoListCoinPre)
            {
                if (infoBean.getSingleValue() == singleValue)
                {
                    bContain = true;
                    infoBean.setCount(infoBean.getCount() + count);
                    break;
                }
            }
            if (!bContain)
            {
                MdbInfoBean mMdbInfoBean = new MdbInfoBean(singleValue, count);
                m_infoListCoinPre.add(mMdbInfoBean);
            }
        }
    }

    /**
     * Returns false for an empty list or when no coin entry has exactly this value.
     */
    private boolean isContainSingleValue(int singleValue)
    {
        boolean bRet = false;
        if (m_infoListCoin.size() < 1)
        {
            return bRet;
        }

        for (MdbInfoBean infoBean : m_infoListCoin)
        {
            if (infoBean.getSingleValue() == singleValue)
            {
                bRet = true;
                break;
            }
        }

        return bRet;

    }

    /**
     * Paper counterpart of setCoinInfo, working on m_infoListPaper.
     */
    private void setPaperInfo(boolean isAdd, int singleValue, int count)
    {
        if (m_infoListPaper.size() < 1)
        {
            MdbInfoBean mMdbInfoBean = new MdbInfoBean(singleValue, count);
            m_infoListPaper.add(mMdbInfoBean);
        }
        else
        {
            boolean bContain = false;
            for (MdbInfoBean infoBean : m_infoListPaper)
            {
                if (infoBean.getSingleValue() == singleValue)
                {
                    bContain = true;
                    infoBean.setSingleValue(singleValue);
                    // Same rule as for coins: when adding, a paper entry with a count of zero or
                    // below is not incremented.
                    if (isAdd)
                    {
                        if (infoBean.getCount() > 0)
                        {
                            infoBean.setCount(count + infoBean.getCount());
                        }
                    }
                    else
                    {
                        infoBean.setCount(count);
                    }
                    break;
                }
            }
            if (!bContain)
            {
                MdbInfoBean mMdbInfoBean = new MdbInfoBean(singleValue, count);
                m_infoListPaper.add(mMdbInfoBean);
            }
        }
    }

    /**
     * Unlike addCoinInfo, an existing paper denomination has the new count added to its current
     * count.
     */
    private void addPaperInfo(int singleValue, int count)
    {
        if (m_infoListPaper.size() < 1)
        {
            MdbInfoBean mMdbInfoBean = new MdbInfoBean(singleValue, count);
            m_infoListPaper.add(mMdbInfoBean);
        }
        else
        {
            boolean bContain = false;
            for (MdbInfoBean infoBean : m_infoListPaper)
            {
                if (infoBean.getSingleValue() == singleValue)
                {
                    bContain = true;
                    infoBean.setCount(infoBean.getCount() + count);
                    break;
                }
            }
            if (!bContain)
            {
                MdbInfoBean mMdbInfoBean = new MdbInfoBean(singleValue, count);
                m_infoListPaper.add(mMdbInfoBean);
            }
        }
    }

    /**
     * Accumulates per denomination in the paper pre-storage list, separate from m_infoListPaper.
     */
    private void addPaperInfoPre(int singleValue, int count)
    {
        if (m_infoListPaperPre.size() < 1)
        {
            MdbInfoBean mMdbInfoBean = new MdbInfoBean(singleValue, count);
            m_infoListPaperPre.add(mMdbInfoBean);
        }
        else
        {
            boolean bContain = false;
            for (MdbInfoBean infoBean : m_infoListPaperPre)
            {
                if (infoBean.getSingleValue() == singleValue)
                {
                    bContain = true;
                    infoBean.setCount(infoBean.getCount() + count);
                    break;
                }
            }
            if (!bContain)
            {
                MdbInfoBean mMdbInfoBean = new MdbInfoBean(singleValue, count);
                m_infoListPaperPre.add(mMdbInfoBean);
            }
        }
    }

    /**
     * Returns false for an empty paper list or when no entry has exactly this value.
     */
    private boolean isContainSingleValuePaper(int singleValue)
    {
        boolean bRet = false;
        if (m_infoListPaper.size() < 1)
        {
            return bRet;
        }

        for (MdbInfoBean infoBean : m_infoListPaper)
        {
            if (infoBean.getSingleValue() == singleValue)
            {
                bRet = true;
                break;
            }
        }

        return bRet;

    }


    /**
     * Sends a queued message once the write thread is free, or requeues it while the write thread
     * is busy. It does nothing without a handler or a message.
     */
    public void handleBusyMessage(MsgToSend msgToSend)
    {
        if (null == m_SendHandler || null == msgToSend)
        {
            return;
        }
        TcnLog.getInstance().LoggerDebug(TAG, "handleBusyMessage cmdType: "
                + msgToSend.getCmdType() + " getDataBytes: " + TcnUtility.bytesToHexString(msgToSend.getDataBytes()));
        // Drop the message once it has been retried more than its maximum count. The count check
        // comes before the time check, so either limit alone ends the retries.
        if (msgToSend.getCurrentCount() > msgToSend.getMaxCount())
        {
            TcnLog.getInstance().LoggerDebug(TAG, "handleBusyMessage getCurrentCount: " + msgToSend.getCurrentCount() + " getMaxCount: " + msgToSend.getMaxCount());
            return;
        }
        // Math.abs keeps the elapsed span positive if the wall clock is set back, so a clock
        // change cannot make the timeout check pass early.
        long abTimeSpan = Math.abs(System.currentTimeMillis() - msgToSend.getCmdTime());
        if (msgToSend.getOverTimeSpan() < abTimeSpan)
        {
            TcnLog.getInstance().LoggerDebug(TAG, "handleBusyMessage getOverTimeSpan: " + msgToSend.getOverTimeSpan() + " abTimeSpan: " + abTimeSpan);
            return;
        }

        // The count goes up before the busy check, so every 50 ms requeue while busy uses up one
        // attempt. For example, with a maximum of 3, the message is dropped on the fifth call even
        // if it was never sent.
        msgToSend.setCurrentCount(msgToSend.getCurrentCount() + 1);
        TcnLog.getInstance().LoggerDebug(TAG, "handleBusyMessage getCurrentCount: " + msgToSend.getCurrentCount());
        if (isBusy())
        {
            // 写线程忙碌时稍后重试
            Message message = m_SendHandler.obtainMessage();
            message.what = MdbProtocol.CMD_BUSY;
            message.arg1 = msgToSend.getCmdType();
            message.obj = msgToSend;
            m_SendHandler.sendMessageDelayed(message, 50);
            return;
        }

        m_currentSendMsg.setCurrentCount(0);
        sendDatas(msgToSend);
    }

}
