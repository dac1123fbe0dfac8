/*
 * Drives the MDB note, coin and card devices through a board that speaks hex frames, and keeps the
 * money state in one shared instance. The device, card and payout commands build a byte frame that
 * ends in an additive checksum. If the WriteThread is busy, sendBusyMessage wraps the frame and
 * posts it as CMD_BUSY so handleBusyMessage can retry it; otherwise the frame becomes
 * m_currentSendMsg and goes out through writeData. Incoming hex text goes to protocolAnalyse,
 * which cuts and checks frames, and then to commondAnalyse, which updates balances, denomination
 * lists and device flags, posts events through sendData and releases the busy flag. init starts
 * the write thread and the CMD_LOOP_HEART timer that sendLoopHeart keeps cycling, and payouts plan
 * note and coin change from the last inventory reports.
 */
package com.ys.springboard.mdb;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import com.google.gson.Gson;
import com.ys.springboard.DriveControl.MsgToSend;
import com.ys.springboard.DriveControl.WriteThread;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.vend.TcnLog;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the MDB cash and card payment state for the process. Obtain it through getInstance, and
 * call init once to start the write thread and the heartbeat loop.
 *
 * Drives the MDB coin, paper-money and card devices through a send Handler and a WriteThread, and
 * keeps the pay balance and the coin and paper pre-storage totals.
 *
 * Volatile fields are read and written from more than one thread without locks; each field is
 * visible at once, but a group of them is not updated atomically.
 *
 * Turns hex-encoded frames from the MDB board into state changes and numbered events sent through
 * sendData. Almost every branch releases the write thread's busy flag once its reply is handled.
 */
public class MdbProtocol
{
    private final static String TAG = "MdbProtocol";

    /**
     * DECIMALS_COUNT_ZERO is 3, not 0, and -1 means no setting. Compare the m_iDec*Count fields
     * with these constants; do not read them as a digit count. Replies carry the setting as a
     * two-hex-digit code, and commondAnalyse maps 01, 02 and 00 onto these values.
     */
    private final static int DECIMALS_COUNT_NONE = -1;
    private final static int DECIMALS_COUNT_ONE = 1;
    private final static int DECIMALS_COUNT_TWO = 2;
    private final static int DECIMALS_COUNT_ZERO = 3;

    /**
     * The CMD_ values have three roles: the cmdType given to writeData and kept in m_iCmdType, the
     * type carried by a MsgToSend, and the what of messages posted to the app handler. Several
     * replies are posted under the code of the request they answer; a coin inventory report, for
     * example, arrives as CMD_QUERY_COIN. CMD_INVALID is the value m_iCmdType goes back to after
     * an upload or ship reply.
     */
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

    /**
     * CMD_BUSY is the what of a deferred send: arg1 holds the command type and obj a MsgToSend,
     * posted 50 ms ahead by sendBusyMessage and handleBusyMessage. SUCCESS and FAIL fill arg1 of
     * CMD_CARD_PAY_FINISH events.
     */
    public final static int CMD_BUSY = 70;                      // 忙碌指令
    public final static int SUCCESS = 0;
    public final static int FAIL = -1;

    /**
     * START and FAIL share -1, and END and SUCCESS share 0. In payout events arg1 carries the
     * outcome (getStatus, or SUCCESS/FAIL) and arg2 carries START or END, so a handler must read
     * them by position. A start event arrives as (status, -1) and an end event as (0 or -1, 0).
     */
    public final static int CMD_PAYOUT_START = -1;
    public final static int CMD_PAYOUT_END = 0;
    public final static int CMD_PAYOUT_FAIL = -1;
    public final static int CMD_PAYOUT_SUCCESS = 0;

    /**
     * getStatus maps the first data byte of a reply onto these values, and unmatched text gives
     * -1. The three NOTEXIST results also clear the matching device-present flags as a side
     * effect.
     */
    public final static int STATUS_SUCCESS = 0;
    public final static int STATUS_PAPERMONEY_NOTEXIST = 10;
    public final static int STATUS_COIN_NOTEXIST = 11;
    public final static int STATUS_NOCASH_DEVICE_NOTEXIST = 12;
    public final static int STATUS_WAIT_OVERTIME = 20;
    public final static int STATUS_REQ_RESEND = 21;

    /**
     * The open and close methods store these in m_iStatusPaperMoney and m_iStatusCoin before their
     * frames go out; the enable replies return them as arg2.
     */
    public final static int STATUS_DEVICE_OPEN = 1;
    public final static int STATUS_DEVICE_CLOSE = 0;

    /**
     * These step numbers travel in arg1 of CMD_LOOP_HEART messages. sendLoopHeart treats any other
     * value, such as -1, as a restart that enables whichever cash device is still counted as
     * present.
     */
    public final static int HEART_DO_PAPER_ENABLE = 0;      // 纸币器使能指令
    public final static int HEART_DO_COIN_ENABLE = 1;       // 硬币器使能指令
    public final static int HEART_DO_PAPER_QUERY = 2;       // 查询纸币器
    public final static int HEART_DO_COIN_QUERY = 3;        // 查询硬币器
    public final static int HEART_DO_CARD_QUERY = 4;        // 查询刷卡器

    /**
     * Set by the last accepted note frame (PAPER) or coin frame (COIN) and by setm_iPayMedthod.
     * payOutCash starts its change plan from the device named here, and pays the whole amount as
     * notes while the value is NONE.
     */
    private final static int PAY_MEDTHOD_NONE = -1;
    private final static int PAY_MEDTHOD_PAPER = 0;
    private final static int PAY_MEDTHOD_COIN = 1;

    /**
     * payOutCash records here which kind of plan it started. PAPER_AND_COIN means notes go out
     * first and the coin part follows from m_strRemainCoinPayout once the note payout ends.
     */
    private final static int PAYOUT_TYPE_NONE = -1;
    private final static int PAYOUT_TYPE_PAPER = 0;
    private final static int PAYOUT_TYPE_COIN = 1;
    private final static int PAYOUT_TYPE_PAPER_AND_COIN = 2;

    /**
     * commondAnalyse compares whole frames with this text using equals. The board's request to
     * send the current command again is recognised only from an exact match, check byte and letter
     * case included.
     */
    private final static String CMD_DATA_RESEND = "55012177";

    /**
     * Assigned only inside getInstance; nothing in this class clears it, so the state lives as
     * long as the class stays loaded.
     */
    private static MdbProtocol mInstance = null;

    /**
     * Holds hex text across protocolAnalyse calls until a complete frame is present, so frames may
     * arrive split over calls or several at once. Callers must pass upper-case hex, because
     * command prefixes and the denomination-count codes such as 0A are matched as upper-case
     * strings.
     */
    private volatile StringBuffer m_read_sbuff = new StringBuffer();

    /**
     * Decimal settings: 1 scales amounts by 10, 2 by 100 and 3 by 1. The payout methods return on
     * -1 and refuse any other value, while the get*Dec helpers fall back to 1.
     *
     * Decimal counts: 1 for code 01, 2 for 02 and 3 for 00. They start at 1 before any level
     * report arrives.
     */
    private volatile int m_iDecPaperMoneyCount = DECIMALS_COUNT_ONE; //纸币小数点个数
    /**
     * Set from the decimal code of a coin report. It scales coin payout amounts in payOutCoin and
     * switches on the 640 cap there.
     */
    private volatile int m_iDecCoinCount = DECIMALS_COUNT_ONE; //硬币小数点个数
    /**
     * Set only from a card query reply. reqCardPay and sendMoneyToCard multiply prices by
     * getCardDec, which reads this field.
     */
    private volatile int m_iDecCardCount = DECIMALS_COUNT_ONE;

    /**
     * Refreshed for each frame commondAnalyse handles. payOutCash only logs when it is more than
     * 20 s old; it blocks nothing.
     */
    private volatile long m_lastTime = 0;

    /**
     * Raised by accepted notes and coins while pre-storage is off and by setPayBalancePlus.
     * Lowered by setPayBalanceMinus and by the note and coin payout replies. payOutCash refuses
     * any amount above it with CMD_SHORT_CHANGE.
     */
    private volatile BigDecimal m_dPayBalance = new BigDecimal("0");//可以找零金额
    /**
     * Amount of the payout last started by payOutPaperMoney or payOutCoin. The 53 start reply
     * subtracts it from the balance, and the 53 and 54 end replies measure the undelivered part
     * against it.
     */
    private volatile BigDecimal m_dPayOutMoney = new BigDecimal("0");//预计找零金额
    /**
     * Recomputed from each coin report as the sum of value times count, divided by the decimal
     * scale. payOutCoin refuses amounts above it, and coin shortage events send it as obj.
     */
    private volatile BigDecimal m_dBalanceCoin = new BigDecimal("0"); //硬币余额（硬币器中金额）
    /**
     * Recomputed from each note report in the same way. payOutPaperMoney refuses amounts above it,
     * and note shortage events send it as obj.
     */
    private volatile BigDecimal m_dBalancePaper = new BigDecimal("0"); //纸币余额（纸币器中金额）
    /**
     * Increased by coins accepted while m_bPreStoraging is set. Replaced by init and
     * setMoneyPreStorage, and zeroed by clearCoinPreStorage.
     */
    private volatile BigDecimal m_dCoinPreStorage = new BigDecimal("0"); // 硬币预存储
    private volatile BigDecimal m_dPaperPreStorage = new BigDecimal("0"); // 纸币预存储

    /**
     * Records what this side last asked the device to do, not what the device reports. The 46 and
     * 47 replies copy it into m_bPaperAllEnable and m_bCoinAllEnable.
     */
    private volatile int m_iStatusPaperMoney = STATUS_DEVICE_CLOSE;
    private volatile int m_iStatusCoin = STATUS_DEVICE_CLOSE;

    private volatile boolean m_bPaperAllEnable = false;
    private volatile boolean m_bCoinAllEnable = false;
    /**
     * Set by the note payout start reply, and cleared by the end reply and by any accepted note.
     * While it is true, payOutCash only posts a tip, and sendDatas and sendReDatasHand drop payout
     * frames. isPayOuting applies no timeout to it.
     */
    private volatile boolean m_bPayOutingPaper = false; //正在退纸币

    /**
     * Set by payOutPaperMoney and payOutCoin before their frames go out, and by resends of payout
     * frames. Cleared by the payout end replies, by accepted money, and by isPayOuting or
     * isCanNotPayOut once their 20 s windows pass.
     */
    private volatile boolean m_bPayOuting = false; //正在退币
    /**
     * Set when a coin report shows a changed balance or a coin payout start reply arrives; the
     * only place that clears it is payOutCoin. While it is set, payout frames are not resent.
     */
    private volatile boolean m_bCoinChanged = false; //硬币找零中
    /**
     * Set when a note report shows a new balance. Cleared when a report shows the same balance, or
     * when payOutPaperMoney starts a payout. While it is set, note payout resends stop.
     */
    private volatile boolean m_bPaperChanged = false; //纸币找零中
    /**
     * Values 1 and 2 let payOutCash use notes. A value of 0 or less restricts change to coins, and
     * also lets the heartbeat skip an absent note device.
     */
    private volatile int m_iPaperChangeType = 0; //纸币找零方式，2 时计算找零面额列表

    /**
     * While true, accepted notes and coins go to the pre-storage totals and lists instead of
     * m_dPayBalance.
     */
    private volatile boolean m_bPreStoraging = false;

    /**
     * The only code that sets this true is a 46 reply with status 00; status 10 clears it. Note
     * reports are ignored while it is false.
     */
    private volatile boolean m_bPaperDeviceExist = false;
    /**
     * The only code that sets this true is a 47 reply with status 00; status 11 clears it. Coin
     * reports are ignored while it is false.
     */
    private volatile boolean m_bCoinDeviceExist = false;
    /**
     * Set by card query replies and by a 4F result, and cleared by status 12. While it is false,
     * reqCardPay and sendMoneyToCard query the reader instead of sending a payment frame.
     */
    private volatile boolean m_bCardDeviceExist = false;
    /**
     * Set by each frame commondAnalyse handles and cleared by payOutCash. isCanNotPayOut keeps
     * reporting a block until the next frame arrives after a payout has started.
     */
    private volatile boolean m_bReceviedMsg = false;

    /**
     * Set by reqCardPay, and cleared by a 4D reply to a stop or by a 4F result. While it is set
     * and still inside m_lCardPayOutTime, requests for another slot are refused and stop requests
     * are deferred.
     */
    private volatile boolean m_bIsCardPayWaiting = false;
    /**
     * Cleared by writeData before each frame and set by each reply that commondAnalyse parses.
     */
    private volatile boolean m_bReceviedData = false;

    /**
     * The not-exist counters start at -1. The heartbeat treats a device as absent only once its
     * counter is above 1.
     *
     * -1 until the first status reply. After that it counts consecutive absent replies, capped at
     * 100, and resets to 0 when present.
     */
    private volatile int m_iPaperDeviceNotExistCount = -1;
    private volatile int m_iCoinDeviceNotExistCount = -1;
    private volatile int m_iCardDeviceNotExistCount = -1;
    /**
     * Counts back-to-back resend requests from the board, wrapping to 0 after 3; any other frame
     * clears it. It does not limit the resend itself: commondAnalyse bounds that by the current
     * message's count.
     */
    private volatile int m_iReSendCount = 0;

    /**
     * Slot of the last card request. The 4D start acknowledgment reports it in arg1 and the 4F
     * result in arg2 of their events.
     */
    private volatile int m_iReqCardSlotNo = -1;

    private volatile int m_iPayMedthod = PAY_MEDTHOD_NONE;

    /**
     * openPaperMoneyAll sends this as high and low bytes in the enable frame; 300, for example,
     * becomes 0x01, 0x2C. A value of -1 sends 0xFF, 0xFF instead. openPaperMoney replaces it when
     * it writes directly.
     */
    private volatile int m_iOpenPaperData = -1;
    /**
     * The coin counterpart of m_iOpenPaperData, used by openCoinAll and replaced by openCoinMoney
     * when it writes directly.
     */
    private volatile int m_iOpenCoinData = -1;
    /**
     * Divisor from the last coin report; the values stored in m_infoListCoin already include it.
     */
    private volatile int m_iDivisorCoini = -1;
    private volatile int m_iDivisorPaper = -1;
    private volatile int m_iPayOutType = PAYOUT_TYPE_NONE;            //默认-1
    /**
     * Raised by writeData for each payout frame. Reset to 0 by payOutCash, by the payout end
     * replies, before each next note, and by sendReDatasHand when it stops. sendReDatasHand stops
     * resending above 10, and while the count is above 0 isCardPay is true and reqCardPay refuses.
     */
    private volatile int m_iPayOutCount = -1;           //默认-1

    /**
     * Raised by writeData for each ship result frame and cleared by a 52 reply. Above 30,
     * sendReDatasHand stops resending; above 0, reqCardPay posts an uploading tip.
     */
    private volatile int m_iCardPayShipCount = -1;      //默认-1
    /**
     * Raised by writeData for each upload frame. Cleared by sendMoneyToCard before each upload, by
     * the 4E reply, and when sendReDatasHand reaches its limit of 30.
     */
    private volatile int m_iCardUploadCount = -1;       //默认-1

    /**
     * Window in ms during which a waiting card request blocks a new request for another slot and
     * defers stop requests. init derives it from seconds: 60 gives 60000.
     */
    private volatile long m_lCardPayOutTime = -1;
    /**
     * Time of the last payout activity. payOutCash, payout resends, accepted money and payout end
     * replies refresh it, and isCanNotPayOut measures its 2 s and 20 s windows from here.
     */
    private volatile long m_lDoCurrentTime = -1;
    //检测出货是否已经超时
    private volatile long m_payOutLastTime = -1; //退钱请求发起的时间
    /**
     * Set when a card request or stop frame is built. isCardDataSendMoreThanSeconds measures from
     * it, and while it still holds -1 that check reports true.
     */
    private volatile long m_lSendCardDataTime = -1;     //发送刷卡数据到MDB当前时间
    /**
     * Start time of the waiting card request, compared against m_lCardPayOutTime by reqCardPay and
     * reqStopCardPay.
     */
    private volatile long m_lCardPayCurrentTime = -1;

    private volatile boolean m_isInited = false;
    /**
     * True once reqCardPay has passed all its checks and built a frame; it is reset at the start
     * of each request.
     */
    private volatile boolean m_bCardPayReqed = false;

    /**
     * Set to 0 when a request frame is built and raised by writeData for each start frame, so
     * after the first write it is 1. The 4D start reply sets it back to 0. sendMoneyToCard waits
     * while it is above 0, and sendReDatasHand stops above 15.
     */
    private volatile int m_iSendCardDataCount = -1;
    /**
     * Raised by writeData for each stop frame and by reqReStopCardPay, and cleared when a stop is
     * acknowledged. Above 0 it blocks card requests and uploads.
     */
    private volatile int m_iReSendStopPayCount = 0;

    /**
     * Command type of the last frame given to writeData. The 4D reply reads it to tell a stop
     * acknowledgment from a start one. The 4E and 52 replies set it back to CMD_INVALID, and
     * isCardCanPay checks it.
     */
    private volatile int m_iCmdType = CMD_INVALID;

    /**
     * Slot of the waiting card request; within the window, a repeat request for this same slot may
     * still go through.
     */
    private volatile int m_iSlotNoPay = -1;
    /**
     * Amount text of the last card request, echoed as obj in the start acknowledgment and result
     * events.
     */
    private volatile String m_strCardPayAmount = null;

    /**
     * Coin part of a mixed payout, as text. When the note payout ends, the 53 reply pays it with
     * payOutCoin if it parses as a number; otherwise it treats the payout as finished.
     */
    private volatile String m_strRemainCoinPayout = null;

    /**
     * Starts non-null so the first command can read getValue()/getTradeNo() from it without a null
     * check.
     *
     * One message object is reused for every direct send. getCurrentMessage changes it in place,
     * so any earlier reference to it sees the later command.
     */
    private volatile MsgToSend m_currentSendMsg = new MsgToSend();

    /**
     * Upload queue, created on first use. upLoadMoneyToCardLoop resends its head every 10 s, and
     * an entry leaves only when a 4E reply matches its slot and amount.
     */
    private CopyOnWriteArrayList<MdbTradeInfo> m_MdbCashTradeInfoList = null;
    /**
     * Ship results, created on first use. sendReCardShipDatasLoop resends the head until a 52
     * reply with status 00 removes the entry that carries the current trade number.
     */
    private CopyOnWriteArrayList<MdbTradeInfo> m_MdbCardShipInfoList = null;


    /**
     * Denominations seen in coin reports, in report order; each value is the raw byte times the
     * report's divisor. Entries are updated or appended but not removed, so a value missing from a
     * later report keeps its old count.
     */
    private CopyOnWriteArrayList<MdbInfoBean> m_infoListCoin = new CopyOnWriteArrayList<MdbInfoBean>();
    /**
     * Coins accepted during pre-storage, one entry per value with counts added up; cleared by
     * clearCoinPreStorage.
     */
    private CopyOnWriteArrayList<MdbInfoBean> m_infoListCoinPre = new CopyOnWriteArrayList<MdbInfoBean>();
    /**
     * Denominations from note reports, kept like m_infoListCoin. change and the payout planners
     * read values and counts from it in this order.
     */
    private CopyOnWriteArrayList<MdbInfoBean> m_infoListPaper = new CopyOnWriteArrayList<MdbInfoBean>();
    /**
     * Notes accepted during pre-storage, one entry per value with counts added up; cleared by
     * clearCoinPreStorage.
     */
    private CopyOnWriteArrayList<MdbInfoBean> m_infoListPaperPre = new CopyOnWriteArrayList<MdbInfoBean>();
    /**
     * 线程安全队列，开始找零的序列
     *
     * Queue of note amounts still to pay out, headed by the one in progress.
     */
    private CopyOnWriteArrayList<Integer> m_infoListPaperChange = new CopyOnWriteArrayList<Integer>();

    private Handler m_SendHandler = null;
    private WriteThread m_WriteThread = null;


    /**
     * synchronized, so two first callers cannot create two instances; it does not call init.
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
        // Only the first call applies its settings. Later calls just log and return, so a new
        // handler or new pre-storage totals cannot be set through init again.
        if (false == m_isInited)   //只初始化一次
        {
            m_isInited = true;

            // payOutingPaperSeconds becomes the card-wait window in ms; 60, for example, gives
            // 60000.
            m_lCardPayOutTime = payOutingPaperSeconds * 1000;
            m_iPaperChangeType = paperChangeType;
            m_dCoinPreStorage = dCoinPreStorage;
            m_dPaperPreStorage = dPaperPreStorage;
            m_iOpenPaperData = OpenPaperData;
            m_iOpenCoinData = OpenCoinData;
            // Senders check m_WriteThread and return silently while it is null, so nothing is
            // written to the board before this runs.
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
                message.arg1 = HEART_DO_PAPER_ENABLE;
                message.obj = true;
                // Removing first leaves a single pending heartbeat. The first one fires 2 s later
                // as step PAPER_ENABLE, with obj set to true.
                m_SendHandler.removeMessages(CMD_LOOP_HEART);
                m_SendHandler.sendMessageDelayed(message, 2000);
            }
        }
    }

    /**
     * Reports false before init, when no write thread exists yet.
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

    /**
     * True when the reader is known to be present and the last command written is not a ship
     * result or an upload. The 4E and 52 replies set m_iCmdType back to CMD_INVALID, so the result
     * turns true again once those are acknowledged.
     */
    public boolean isCardCanPay()
    {
        boolean bRet = false;
        TcnLog.getInstance().LoggerDebug(TAG, "isCardCanPay m_iCmdType: " + m_iCmdType + " m_bCardDeviceExist: " + m_bCardDeviceExist);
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

    /**
     * The difference is taken with abs, so a clock step backwards also counts as elapsed time.
     * Example: seconds 5, last card frame 6000 ms ago, result true. Before any card frame the
     * stored -1 makes it true.
     */
    public boolean isCardDataSendMoreThanSeconds(int seconds)
    {
        boolean bRet = false;
        if (Math.abs(System.currentTimeMillis() - m_lSendCardDataTime) > seconds * 1000)
        {
            bRet = true;
        }
        return bRet;
    }

    /**
     * For an existing value, isAdd false overwrites the count. isAdd true adds only when the
     * stored count is already above 0: stored 3 plus 2 gives 5, but stored 0 stays 0. An unknown
     * value is appended with the given count.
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
                if (infoBean.getSingleValue() == singleValue)
                {
                    bContain = true;
                    infoBean.setSingleValue(singleValue);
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
                m_infoListCoin.add(mMdbInfoBean);
            }
        }
    }

    /**
     * Appends a value only if it is missing, and leaves an existing entry's count unchanged,
     * unlike addPaperInfo, which adds to it.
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
     * Counts coins taken during pre-storage: a repeated value adds count to the stored entry, and
     * a new value is appended.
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
     * Linear search by value over the coin list; an empty list gives false.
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
     * Same rules as setCoinInfo, applied to the note list: overwrite when isAdd is false, and add
     * only to a stored count above 0.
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
     * Adds count to an existing value's entry, or appends a new entry.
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
     * Counts notes taken during pre-storage by value; a new value is appended.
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
     * Linear search by value over the note list; an empty list gives false.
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
     * Takes the MsgToSend that sendBusyMessage, or this method, put into a CMD_BUSY message. The
     * message carries its own attempt count, limit and creation time, and is dropped without any
     * event once either limit is passed.
     */
    public void handleBusyMessage(MsgToSend msgToSend)
    {
        if (null == m_SendHandler || null == msgToSend)
        {
            return;
        }
        TcnLog.getInstance().LoggerDebug(TAG, "handleBusyMessage cmdType: "
                + msgToSend.getCmdType() + " getDataBytes: " + TcnUtility.bytesToHexString(msgToSend.getDataBytes()));
        // A message starts at count 0, so a limit of 20 allows 21 attempts before this returns.
        if (msgToSend.getCurrentCount() > msgToSend.getMaxCount())
        {
            TcnLog.getInstance().LoggerDebug(TAG, "handleBusyMessage getCurrentCount: " + msgToSend.getCurrentCount() + " getMaxCount: " + msgToSend.getMaxCount());
            return;
        }
        // Age is measured from the time sendBusyMessage stamped. With a 2000 ms span the frame is
        // dropped once 2 s have passed, even if attempts remain.
        long abTimeSpan = Math.abs(System.currentTimeMillis() - msgToSend.getCmdTime());
        if (msgToSend.getOverTimeSpan() < abTimeSpan)
        {
            TcnLog.getInstance().LoggerDebug(TAG, "handleBusyMessage getOverTimeSpan: " + msgToSend.getOverTimeSpan() + " abTimeSpan: " + abTimeSpan);
            return;
        }

        msgToSend.setCurrentCount(msgToSend.getCurrentCount() + 1);
        TcnLog.getInstance().LoggerDebug(TAG, "handleBusyMessage getCurrentCount: " + msgToSend.getCurrentCount());
        // Still busy: the same object is posted again 50 ms later, with its count already raised.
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

        // Clears the count on the previous current message; sendDatas then makes msgToSend
        // current, so the resend limit in commondAnalyse continues from msgToSend's own count.
        m_currentSendMsg.setCurrentCount(0);
        sendDatas(msgToSend);
    }

    /**
     * Runs one heartbeat step and schedules the next. A device counts as absent once its not-exist
     * counter is above 1. Each step sends at most one frame through an open or query method, and
     * those methods may themselves defer the frame when busy. The step then picks the next step
     * for arg1 and posts CMD_LOOP_HEART, unless one is already queued.
     */
    public void sendLoopHeart(boolean doInit, int doType, int count) {
        if (null == m_SendHandler) {
            return;
        }
        // With all three devices absent, no frame goes out and no later heartbeat is posted from
        // here.
        if (m_iCoinDeviceNotExistCount > 1 && m_iPaperDeviceNotExistCount > 1 && m_iCardDeviceNotExistCount > 1) {
            TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendLoopHeart() doType: " + doType + " m_iCoinDeviceNotExistCount: " + m_iCoinDeviceNotExistCount + " m_iPaperDeviceNotExistCount: " + m_iPaperDeviceNotExistCount + " m_iCardDeviceNotExistCount: " + m_iCardDeviceNotExistCount);
            return;
        }
        boolean bHasDataSend = false;
        int iNextDo = -1;
        // With every device present the cycle runs: enable notes, enable coins, query notes, query
        // coins, query card, then back to enable notes. The note device is skipped only when it is
        // absent and note change is off (type 0 or less); with change on, it is enabled every
        // round even if absent.
        if (HEART_DO_PAPER_ENABLE == doType) {
            if (m_iPaperDeviceNotExistCount > 1 && m_iPaperChangeType <= 0) {
                if (m_iCoinDeviceNotExistCount <= 1) {
                    openCoinAll();
                    bHasDataSend = true;
                    iNextDo = HEART_DO_COIN_QUERY;
                } else {
                    if (m_iCardDeviceNotExistCount <= 1) {
                        queryIcCard();
                        bHasDataSend = true;
                    }
                    iNextDo = HEART_DO_PAPER_ENABLE;
                }
            } else {
                openPaperMoneyAll();
                bHasDataSend = true;
                // Example with only the coin device absent: enable notes, then PAPER_QUERY queries
                // notes and moves to CARD_QUERY, which queries the card and wraps to PAPER_ENABLE.
                if (m_iCoinDeviceNotExistCount <= 1) {
                    iNextDo = HEART_DO_COIN_ENABLE;
                } else {
                    iNextDo = HEART_DO_PAPER_QUERY;
                }
            }
        } else if (HEART_DO_COIN_ENABLE == doType) {
            // With coins present, coins are enabled and the note query comes next. With coins
            // absent, a present note device is queried instead, so COIN_QUERY follows even though
            // coins are not there.
            if (m_iCoinDeviceNotExistCount <= 1) {
                openCoinAll();
                bHasDataSend = true;
                if (m_iPaperDeviceNotExistCount <= 1) {
                    iNextDo = HEART_DO_PAPER_QUERY;
                } else {
                    iNextDo = HEART_DO_COIN_QUERY;
                }
            } else if (m_iPaperDeviceNotExistCount <= 1) {
                queryPaperMoney();
                bHasDataSend = true;
                iNextDo = HEART_DO_COIN_QUERY;
            } else {
                if (m_iCardDeviceNotExistCount <= 1) {
                    queryIcCard();
                    bHasDataSend = true;
                }
                iNextDo = HEART_DO_PAPER_ENABLE;
            }
        } else if (HEART_DO_PAPER_QUERY == doType) {
            // When notes are skipped, this step queries coins and moves to CARD_QUERY. That step
            // still runs if the card is absent; it then sends nothing and returns to PAPER_ENABLE.
            if (m_iPaperDeviceNotExistCount > 1 && m_iPaperChangeType <= 0) {
                if (m_iCoinDeviceNotExistCount <= 1) {
                    queryCoin();
                    bHasDataSend = true;
                    iNextDo = HEART_DO_CARD_QUERY;
                } else {
                    if (m_iCardDeviceNotExistCount <= 1) {
                        queryIcCard();
                        bHasDataSend = true;
                    }
                    iNextDo = HEART_DO_PAPER_ENABLE;
                }
            } else {
                queryPaperMoney();
                bHasDataSend = true;
                if (m_iCoinDeviceNotExistCount <= 1) {
                    iNextDo = HEART_DO_COIN_QUERY;
                } else if (m_iCardDeviceNotExistCount <= 1) {
                    iNextDo = HEART_DO_CARD_QUERY;
                } else {
                    iNextDo = HEART_DO_PAPER_ENABLE;
                }
            }
        } else if (HEART_DO_COIN_QUERY == doType) {
            // The card is queried next only if it is present; otherwise the cycle wraps straight
            // to enabling notes.
            if (m_iCoinDeviceNotExistCount <= 1) {
                queryCoin();
                bHasDataSend = true;
                if (m_iCardDeviceNotExistCount <= 1) {
                    iNextDo = HEART_DO_CARD_QUERY;
                } else {
                    iNextDo = HEART_DO_PAPER_ENABLE;
                }
            } else {
                if (m_iCardDeviceNotExistCount <= 1) {
                    queryIcCard();
                    bHasDataSend = true;
                }
                iNextDo = HEART_DO_PAPER_ENABLE;
            }
        } else if (HEART_DO_CARD_QUERY == doType) {
            // Last step of a cycle: query the card if present, then start over.
            if (m_iCardDeviceNotExistCount <= 1) {
                queryIcCard();
                bHasDataSend = true;
            }
            iNextDo = HEART_DO_PAPER_ENABLE;
        } else {
            // Restart for an unknown step: enable notes if present, else coins; with both absent,
            // nothing is sent and the cycle restarts at PAPER_ENABLE after the no-send delay.
            if (m_iPaperDeviceNotExistCount <= 1) {
                openPaperMoneyAll();
                bHasDataSend = true;
                if (m_iCoinDeviceNotExistCount <= 1) {
                    iNextDo = HEART_DO_COIN_ENABLE;
                } else {
                    iNextDo = HEART_DO_PAPER_QUERY;
                }
            } else if (m_iCoinDeviceNotExistCount <= 1) {
                openCoinAll();
                bHasDataSend = true;
                if (m_iPaperDeviceNotExistCount <= 1) {
                    iNextDo = HEART_DO_PAPER_QUERY;
                } else {
                    iNextDo = HEART_DO_COIN_QUERY;
                }
            } else {
                iNextDo = HEART_DO_PAPER_ENABLE;
            }
        }

        // count is wrapped before the increment so it cannot overflow. After wrapping it climbs
        // from 1 again, which puts the loop back into the first-ten-rounds delays.
        if (count >= Integer.MAX_VALUE) {
            count = 0;
        }
        count++;

        TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendLoopHeart iNextDo: " + iNextDo + " doInit: " + doInit + " doType: " + doType + " count: " + count);
        Message message = m_SendHandler.obtainMessage();
        message.what = CMD_LOOP_HEART;
        message.arg1 = iNextDo;
        message.arg2 = count;
        // In init mode the delay is 10 s after a step that sent a frame and 5 s when nothing was
        // sent. obj is true for every next step except PAPER_ENABLE, so it turns false when the
        // cycle wraps around.
        if (doInit) {
            if (HEART_DO_PAPER_ENABLE == iNextDo) {
                message.obj = false;
            } else {
                message.obj = true;
            }
            // A heartbeat already queued wins: this one is dropped, so at most one stays pending.
            if (!m_SendHandler.hasMessages(CMD_LOOP_HEART)) {
                if (bHasDataSend) {
                    m_SendHandler.sendMessageDelayed(message, 10000);
                } else {
                    m_SendHandler.sendMessageDelayed(message, 5000);
                }
            }
        } else {
            // The first nine counted rounds use the same 10 s or 5 s delays as init mode, with obj
            // false.
            if (count < 10) {
                message.obj = false;
                if (!m_SendHandler.hasMessages(CMD_LOOP_HEART)) {
                    if (bHasDataSend) {
                        m_SendHandler.sendMessageDelayed(message, 10000);
                    } else {
                        m_SendHandler.sendMessageDelayed(message, 5000);
                    }
                }
            } else {
                message.obj = false;
                if (!m_SendHandler.hasMessages(CMD_LOOP_HEART)) {
                    // The more devices are missing, the longer the next heartbeat waits
                    int iTempCount = 0;
                    if ((m_iPaperDeviceNotExistCount > 1 && m_iPaperChangeType <= 0) || m_iCoinDeviceNotExistCount > 1 || m_iCardDeviceNotExistCount > 1) {
                        iTempCount = 1;
                        if ((m_iPaperDeviceNotExistCount > 1 && m_iPaperChangeType <= 0) || m_iCoinDeviceNotExistCount > 1) {
                            iTempCount++;
                            if ((m_iPaperDeviceNotExistCount > 1 && m_iPaperChangeType <= 0) || m_iCardDeviceNotExistCount > 1) {
                                iTempCount++;
                            }
                        }
                    }
                    // iTempCount 0 gives 10 s, 1 or 2 gives 20 s, and 3 gives 30 s when coins or
                    // card are absent, otherwise 20 s. Example: only coins absent gives 2, so 20
                    // s; coins and card absent gives 3, so 30 s; only notes skipped gives 3 but 20
                    // s.
                    if (0 == iTempCount) {
                        m_SendHandler.sendMessageDelayed(message, 10000);
                    } else if (1 == iTempCount) {
                        m_SendHandler.sendMessageDelayed(message, 20000);
                    } else if (2 == iTempCount) {
                        m_SendHandler.sendMessageDelayed(message, 20000);
                    } else {
                        if (m_iCoinDeviceNotExistCount > 1 || m_iCardDeviceNotExistCount > 1) {
                            m_SendHandler.sendMessageDelayed(message, 30000);
                        } else {
                            m_SendHandler.sendMessageDelayed(message, 20000);
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts an empty message 2 s later and removes any queued one with the same code first, so
     * repeated calls push the deadline back. Does nothing before init.
     */
    private void sendDataDelay(int what) {
        TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendDataDelay() what: " + what + " m_SendHandler: " + m_SendHandler);
        if (null == m_SendHandler) {
            return;
        }
        m_SendHandler.removeMessages(what);
        m_SendHandler.sendEmptyMessageDelayed(what, 2000);
    }

    /**
     * commondAnalyse calls this with CMD_OVERTIME for each frame, which cancels a pending timeout
     * message once any reply arrives.
     */
    private void removeDataDelay(int what) {
        if (null == m_SendHandler) {
            return;
        }
        m_SendHandler.removeMessages(what);
    }

    /**
     * Posts an event to the app handler at once: what is the event code, arg1 and arg2 carry
     * status, slot or decimal setting, and obj carries the payload. removeOld drops queued events
     * of the same code first, so only the newest tip or shortage report is delivered. Does nothing
     * before init.
     */
    private void sendData(boolean removeOld, int what, int arg1, int arg2, Object data) {
        if (null == m_SendHandler) {
            return;
        }
        if (removeOld) {
            m_SendHandler.removeMessages(what);
        }
        Message message = m_SendHandler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = data;
        m_SendHandler.sendMessage(message);
    }

    /**
     * Same as sendData but delivered after delaytime ms; reqStopCardPay and the card ship loop use
     * it to schedule their retries.
     */
    private void sendDataDelay(boolean removeOld, int what, int arg1, int arg2, long delaytime, Object data) {
        if (null == m_SendHandler) {
            return;
        }
        if (removeOld) {
            m_SendHandler.removeMessages(what);
        }
        Message message = m_SendHandler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = data;
        m_SendHandler.sendMessageDelayed(message, delaytime);
    }

    //点钞后买东西后设置剩余余额
    public void setPayBalanceMinus(BigDecimal amount) {
        // The subtraction happens only when 0 <= amount <= balance; otherwise the balance is left
        // unchanged and nothing is reported.
        TcnLog.getInstance().LoggerDebug("MdbProtocol", "setPayBalanceMinus  m_dPayBalance: " + m_dPayBalance + " amount: " + amount);
        if (m_dPayBalance.compareTo(amount) >= 0 && amount.compareTo(BigDecimal.ZERO) >= 0) {
            BigDecimal BigDecimal100 = new BigDecimal("100");
            // Example: 5.50 minus 2.30 gives 550.00 - 230.00 = 320.00, divided by 100 gives 3.20.
            // Dividing by 100 always terminates, so divide without a rounding mode cannot throw
            // here.
            m_dPayBalance = m_dPayBalance.multiply(BigDecimal100).subtract(amount.multiply(BigDecimal100)).divide(BigDecimal100);
            TcnLog.getInstance().LoggerDebug("MdbProtocol", "setPayBalanceMinus subed m_dPayBalance: " + m_dPayBalance);
        }
    }

    public void setPayBalancePlus(BigDecimal amount) {
        // Zero and negative amounts are ignored, but the balance is still logged.
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal BigDecimal100 = new BigDecimal("100");
            m_dPayBalance = m_dPayBalance.multiply(BigDecimal100).add(amount.multiply(BigDecimal100)).divide(BigDecimal100);
        }
        TcnLog.getInstance().LoggerDebug("MdbProtocol", "setPayBalancePlus,m_dPayBalance=" + m_dPayBalance);
    }

    public void setPayBalance(BigDecimal balance) {
        // Replaces the balance with no range check.
        m_dPayBalance = balance;
    }

    public BigDecimal getPayBalance() {
        return m_dPayBalance;
    }

    public BigDecimal getBalanceCoin() {
        return m_dBalanceCoin;
    }

    public BigDecimal getBalancePaperMoney() {
        return m_dBalancePaper;
    }

    public void setPaperChange(int paperChangeType) {
        m_iPaperChangeType = paperChangeType;
    }

    public boolean isPayOuting() {
        boolean bRet = false;
        // Side effect: m_bPayOuting is cleared when the last payOutCash or resend is over 20 s
        // ago, or never happened (-1). The result is then true while either flag remains;
        // m_bPayOutingPaper is not timed out here.
        if (Math.abs(System.currentTimeMillis() - m_payOutLastTime) > 20 * 1000) {
            m_bPayOuting = false;
        }
        if (m_bPayOuting || m_bPayOutingPaper) {
            bRet = true;
        }
        return bRet;
    }

    public void setPayOuting(boolean payOuting) {
        m_bPayOuting = payOuting;
    }

    public boolean isCanNotPayOut() {
        // Measured from m_lDoCurrentTime. Under 2 s, or with no frame received since payOutCash,
        // the result is true. Between 2 and 20 s after a frame, m_bPayOuting decides. Over 20 s
        // after a frame, m_bPayOuting is cleared and the result is false. Before any frame has
        // arrived it reports true.
        boolean bRet = m_bPayOuting;
        if (Math.abs(System.currentTimeMillis() - m_lDoCurrentTime) >= 2000 && m_bReceviedMsg) {
            if (Math.abs(System.currentTimeMillis() - m_lDoCurrentTime) > 20000 && m_bReceviedMsg) {
                m_bPayOuting = false;
                bRet = false;
            }
        } else {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Returns data minus submoney, floored at 0: (500, 200) gives 300 and (200, 500) gives 0. The
     * payout replies use it in units of 0.01.
     */
    private int getSubMoney(int data, int submoney) {
        int fMoney = 0;
        if (data - submoney >= 0) {
            fMoney = data - submoney;
        }
        return fMoney;
    }

    /**
     * Plain int sum of the arguments; it wraps on overflow.
     */
    private int getAllAmount(int... amounts) {
        int iMount = 0;
        for (int amount : amounts) {
            iMount += amount;
        }
        return iMount;
    }

    public void setBusy(boolean busy) {
        // Needs init first, because m_WriteThread is null until then.
        TcnLog.getInstance().LoggerDebug("MdbProtocol", "setBusy() busy: " + busy);
        m_WriteThread.setBusy(busy);
    }

    public boolean isCoinDeviceExist() {
        return m_bCoinDeviceExist;
    }

    public boolean isPaperDeviceExist() {
        return m_bPaperDeviceExist;
    }

    public void setMoneyPreStorage(BigDecimal money) {
        // Replaces only the coin pre-storage total; the paper total and both lists stay as they
        // are.
        m_dCoinPreStorage = money;
    }

    public BigDecimal getMoneyPreStorage() {
        // Exact sum of both pre-storage totals, scaled by 100 and back; for example 1.50 and 20
        // give 21.50.
        BigDecimal BigDecimal100 = new BigDecimal("100");
        return m_dCoinPreStorage.multiply(BigDecimal100).add(m_dPaperPreStorage.multiply(BigDecimal100)).divide(BigDecimal100);
    }

    public BigDecimal getMoneyCoinPreStorage() {
        return m_dCoinPreStorage;
    }

    public BigDecimal getMoneyPaperPreStorage() {
        return m_dPaperPreStorage;
    }

    public void setCoinPreStorageStart() {
        m_bPreStoraging = true;
    }

    public void setCoinPreStorageEnd() {
        m_bPreStoraging = false;
    }

    public void clearCoinPreStorage() {
        // Zeroes both totals and empties both pre-storage lists; m_bPreStoraging is left as it is.
        m_dCoinPreStorage = new BigDecimal("0");
        m_dPaperPreStorage = new BigDecimal("0");
        m_infoListCoinPre.clear();
        m_infoListPaperPre.clear();
    }

    /**
     * Adds every byte of command, length and data as a byte, so the sum wraps modulo 256, and
     * returns it as hex through TcnUtility. Example: 48, 01, 0C gives 55, the check byte
     * queryPaperMoney writes. An empty or null part gives "". isValidCmd compares the result
     * case-insensitively.
     */
    public String getCheckSum(String hexCmd, String hexLength, String hexData) {
        String hexRet = "";
        if (null != hexCmd && !hexCmd.isEmpty() && null != hexLength && !hexLength.isEmpty()
                && null != hexData && !hexData.isEmpty()) {
            int iLengthCmd = 0;
            int iLengthL = 0;
            int iLengthD = 0;
            byte bCheck = 0;

            byte[] bDataCmd = TcnUtility.hexStringToBytes(hexCmd);
            // Each stage stores its running sum in hexRet, so if a later part converts to null or
            // no bytes, the sum of the earlier parts is returned.
            if (null != bDataCmd && bDataCmd.length >= 1) {
                iLengthCmd = bDataCmd.length;
                for (int i = 0; i < iLengthCmd; i++) {
                    bCheck += bDataCmd[i];
                }
                hexRet = TcnUtility.bytesToHexString(bCheck);
            } else {
                return hexRet;
            }

            byte[] bDataLength = TcnUtility.hexStringToBytes(hexLength);
            if (null != bDataLength && bDataLength.length >= 1) {
                iLengthL = bDataLength.length;
                for (int i = 0; i < iLengthL; i++) {
                    bCheck += bDataLength[i];
                }
                hexRet = TcnUtility.bytesToHexString(bCheck);
            } else {
                return hexRet;
            }

            byte[] bData = TcnUtility.hexStringToBytes(hexData);
            if (null != bData && bData.length >= 1) {
                iLengthD = bData.length;
                for (int i = 0; i < iLengthD; i++) {
                    bCheck += bData[i];
                }
                hexRet = TcnUtility.bytesToHexString(bCheck);
            } else {
                return hexRet;
            }

        }
        return hexRet;
    }

    public byte getCheckSum(byte... datas) {
        // Byte sum modulo 256. Example: 0x46+0x03+0x01+0xFF+0xFF is 70+3+1-1-1 = 72, so 0x48.
        // Array arguments, as in showText and the payout builders, bind to this overload, not to
        // the one below.
        byte bCheck = 0;
        if (null != datas && datas.length >= 1) {
            for (byte data : datas) {
                bCheck += data;
            }
            return bCheck;
        }
        return bCheck;
    }

    public byte getCheckSum(byte[] dataArry, byte... datas) {
        // Sums dataArry and then datas, but only when datas is non-empty; with no extra bytes it
        // returns 0 whatever dataArry holds.
        byte bCheck = 0;
        if (null != datas && datas.length >= 1) {
            for (byte data : dataArry) {
                bCheck += data;
            }
            bCheck += getCheckSum(datas);
            return bCheck;
        }
        return bCheck;
    }

    /**
     * Each frame sent by this class passes through here. It records m_iCmdType, raises the
     * per-command counter that isCardPay and the resend limits look at, and gives the frame to
     * WriteThread.sendMsg with a timeout. It does not check busy or m_WriteThread; callers do.
     */
    public void writeData(int cmdType, byte[] data) {
        TcnLog.getInstance().LoggerDebug("MdbProtocol", "writeData() data: " + TcnUtility.bytesToHexString(data)
                + " cmdType: " + cmdType);
        m_iCmdType = cmdType;
        m_bReceviedData = false;
        // Reply timeouts: 1 s by default, 2 s for card start, stop, upload and ship frames, and 5
        // s for the two payout commands.
        long cmdOverTimeSpan = 1000L;
        if (CMD_PAYOUT_COINMONEY == cmdType || CMD_PAYOUT_PAPERMONEY == cmdType) {
            cmdOverTimeSpan = 5000L;
            m_iPayOutCount++;
        } else if (CMD_CARD_PAY_SHIP_SUCCESS == cmdType || CMD_CARD_PAY_SHIP_FAIL == cmdType) {
            m_iCardPayShipCount++;
            cmdOverTimeSpan = 2000L;
        } else if (CMD_STOP_CARD_PAY == cmdType) {
            cmdOverTimeSpan = 2000L;
            m_iReSendStopPayCount++;
        } else if (CMD_START_CARD_PAY == cmdType) {
            m_iSendCardDataCount++;
            cmdOverTimeSpan = 2000L;
        } else if (CMD_UPLOAD_CARD_PAY == cmdType) {
            m_iCardUploadCount++;
            cmdOverTimeSpan = 2000L;
        }
        // A fresh MsgToSend carrying only type and bytes is handed on; m_currentSendMsg is not
        // touched here, because the callers set it.
        MsgToSend msgToSend = new MsgToSend();
        msgToSend.setCmdType(cmdType);
        msgToSend.setDataBytes(data);
        m_WriteThread.sendMsg(6, cmdType, cmdOverTimeSpan, data, false, msgToSend);
    }

    private byte[] get2BytesPre(byte[] data) {
        // Widens one byte to two by putting a space (32) in front; two or more bytes keep the
        // first two, and null or empty gives two zero bytes.
        byte[] bRet = new byte[2];
        if (null != data && data.length >= 1) {
            if (1 == data.length) {
                bRet[0] = 32;
                bRet[1] = data[0];
            } else {
                bRet[0] = data[0];
                bRet[1] = data[1];
            }
        } else {
            return bRet;
        }
        return bRet;
    }

    private byte[] get2BytesLater(byte[] data) {
        // Widens one byte to two by appending a space (32); otherwise behaves like get2BytesPre.
        byte[] bRet = new byte[2];
        if (null != data && data.length >= 1) {
            if (1 == data.length) {
                bRet[0] = data[0];
                bRet[1] = 32;
            } else {
                bRet[0] = data[0];
                bRet[1] = data[1];
            }
        } else {
            return bRet;
        }
        return bRet;
    }

    /**
     * Encodes the text as GBK, padding single-byte characters next to double-byte ones
     * with a trailing space so they take two bytes.
     */
    private byte[] getTextBytes(String text) {
        // Null text gives null, as does empty text, since the loop never runs.
        byte[] bDatas = null;
        if (null == text) {
            return bDatas;
        }
        try {
            int iTextLength = text.length();
            byte[] bPre = null;
            byte[] bNext = null;

            // Example "ABC中": A and B stay one byte each; C precedes a two-byte character at odd
            // length 3 and becomes "C ", so 中 starts at byte 4. The result has 6 bytes. "中A" pads
            // the final A, giving 4 bytes.
            for (int i = 0; i < iTextLength; i++) {
                if (i > 0) {
                    bPre = text.substring(i - 1, i).getBytes("GBK");
                }

                if ((i + 2) <= iTextLength) {
                    bNext = text.substring(i + 1, i + 2).getBytes("GBK");
                }

                String strD = text.substring(i, i + 1);
                byte[] bDatasTmp = strD.getBytes("GBK");
                // Only single-byte characters are ever padded. Two-byte GBK characters are
                // appended as they are.
                if (null != bDatasTmp && bDatasTmp.length == 1) {
                    if (null == bPre) {
                        if (null != bNext && bNext.length == 2) {
                            bDatasTmp = get2BytesLater(bDatasTmp);
                        }
                    } else {
                        if (bPre.length == 2) {
                            if (null != bNext) {
                                if (bNext.length == 2) {
                                    bDatasTmp = get2BytesLater(bDatasTmp);
                                }
                            } else {
                                bDatasTmp = get2BytesLater(bDatasTmp);
                            }
                        } else if (bPre.length == 1 && null != bNext && bNext.length == 2
                                && null != bDatas && (bDatas.length + bDatasTmp.length) % 2 != 0) {
                            bDatasTmp = get2BytesLater(bDatasTmp);
                        }
                    }
                }
                TcnLog.getInstance().LoggerDebug("MdbProtocol", "getTextBytes() bDatasTmp: " + TcnUtility.bytesToHexString(bDatasTmp)
                        + " strD: " + strD + " iTextLength: " + iTextLength);
                bDatas = getJoinBytes(bDatas, bDatasTmp);

                // Reset each pass, so the first character sees no previous one and the last sees
                // no next one.
                bPre = null;
                bNext = null;
            }
        } catch (UnsupportedEncodingException e) {
            // If GBK is unsupported, the bytes gathered so far are returned, possibly null.
            e.printStackTrace();
            TcnLog.getInstance().LoggerError("MdbProtocol", "getTextBytes() e: " + e);
        }
        TcnLog.getInstance().LoggerDebug("MdbProtocol", "getTextBytes() bDatas: " + TcnUtility.bytesToHexString(bDatas));
        return bDatas;
    }

    private byte[] getJoinBytes(byte[] datas1, byte[] datas2) {
        // Concatenates into a new array when both parts have bytes. If datas2 is null or empty,
        // datas1 itself is returned, possibly null; if only datas1 is missing, datas2 itself is
        // returned without a copy.
        byte[] bRetBytes = datas1;
        if (null != datas2 && datas2.length >= 1) {
            if (null != datas1 && datas1.length >= 1) {
                int iData1L = datas1.length;
                int iDataLength = iData1L + datas2.length;
                bRetBytes = new byte[iDataLength];
                for (int i = 0; i < iData1L; i++) {
                    bRetBytes[i] = datas1[i];
                }
                for (int i = 0; i < datas2.length; i++) {
                    bRetBytes[iData1L + i] = datas2[i];
                }
                TcnLog.getInstance().LoggerDebug("MdbProtocol", "getJoinBytes() iData1L: " + iData1L + " iDataLength: " + iDataLength
                        + " datas1: " + TcnUtility.bytesToHexString(datas1)
                        + " datas2: " + TcnUtility.bytesToHexString(datas2) + " bRetBytes: " + TcnUtility.bytesToHexString(bRetBytes));
                return bRetBytes;
            } else {
                bRetBytes = datas2;
            }
        } else {
            return bRetBytes;
        }
        return bRetBytes;
    }


    private boolean isValidPrice(String price) {
        // True when either TcnUtility check accepts the text; removeCashInfo relies on this before
        // parsing amounts with BigDecimal.
        boolean bRet = false;
        if (TcnUtility.isDigital(price) || TcnUtility.isContainDeciPoint(price)) {
            bRet = true;
        }
        return bRet;
    }

    private byte[] getJoinBytes(byte data1, byte data2, byte[] data) {
        // Puts data1 and data2 in front of data; data must not be null.
        int iDataLength = data.length;
        byte[] bRetBytes = new byte[iDataLength + 2];
        bRetBytes[0] = data1;
        bRetBytes[1] = data2;
        for (int i = 0; i < iDataLength; i++) {
            bRetBytes[2 + i] = data[i];
        }
        return bRetBytes;
    }

    // get cmd join bytes
    // 由指令和数据拼在一起的数组
    private byte[] getCmdJoinBytes(byte cmd, byte length, byte[] data) {

        int iDataLength = data.length;


        // Layout is command, length, data, then one zero byte that the caller overwrites with the
        // checksum.
        byte[] bRetBytes = new byte[iDataLength + 2 + 1];
        bRetBytes[0] = cmd;
        bRetBytes[1] = length;
        for (int i = 0; i < iDataLength; i++) {
            bRetBytes[2 + i] = data[i];
        }
        bRetBytes[bRetBytes.length - 1] = 0;

        return bRetBytes;
    }

    // 显示 文字
    public void showText(int row, int column, String text) {
        // Frame 0x41 carries row, column and the padded GBK text. The length byte counts those
        // bytes and keeps only their low 8 bits.
        byte[] bText = getTextBytes(text);
        if (null == bText) {
            TcnLog.getInstance().LoggerError("MdbProtocol", "showText() bText null");
            return;
        }
        byte[] datas = getJoinBytes(Integer.valueOf(row).byteValue(), Integer.valueOf(column).byteValue(), bText);
        byte[] bCmdData = getCmdJoinBytes((byte) 0x41, Integer.valueOf(datas.length).byteValue(), datas);
        // The sum runs while the last byte is still the zero placeholder, so it covers command,
        // length and data only.
        byte bCheck = getCheckSum(bCmdData);
        bCmdData[bCmdData.length - 1] = bCheck;
    }

    // 清理屏幕
    public void cleanScreen() {
        byte[] bCmdData = new byte[5];
        bCmdData[0] = 0x42;
        bCmdData[1] = 0x02;
        bCmdData[2] = 0x0B;
        bCmdData[3] = 0x0B;
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3]);
        bCmdData[4] = bCheck;
    }

    // 蜂鸣器
    public void buzzerSound(int shortInter, int shortCount, int interBetween, int count) {
        // Each argument is cast to byte, so only its low 8 bits are kept; 300, for example,
        // becomes 44.
        byte[] bCmdData = new byte[7];
        bCmdData[0] = 0x45;
        bCmdData[1] = 0x04;
        bCmdData[2] = (byte) shortInter;
        bCmdData[3] = (byte) shortCount;
        bCmdData[4] = (byte) interBetween;
        bCmdData[5] = (byte) count;
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]);
        bCmdData[6] = bCheck;
    }

    // 打开纸币器 所有
    public void openPaperMoneyAll() {
        // The device, card and payout senders share one pattern: return before init, build the
        // frame, and then either defer it through sendBusyMessage or rewrite m_currentSendMsg and
        // call writeData.
        if (null == m_WriteThread) {
            return;
        }
        // The status is set to OPEN even when the frame is only deferred; the 46 reply reads it to
        // set m_bPaperAllEnable.
        m_iStatusPaperMoney = STATUS_DEVICE_OPEN;
        byte[] bCmdData = new byte[6];
        bCmdData[0] = 0x46;
        bCmdData[1] = 0x03;
        bCmdData[2] = 0x01;
        if (m_iOpenPaperData > -1) {
            bCmdData[3] = Integer.valueOf(m_iOpenPaperData / 256).byteValue();
            bCmdData[4] = Integer.valueOf(m_iOpenPaperData % 256).byteValue();
        } else {
            bCmdData[3] = (byte) 0xff;
            bCmdData[4] = (byte) 0xff;
        }

        // With m_iOpenPaperData at -1 the sum is 0x46+0x03+0x01+0xFF+0xFF, which wraps to 0x48.
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4]);
        bCmdData[5] = bCheck;


        if (m_WriteThread.isBusy()) {
            // Deferred: at most 20 attempts within 2 s. m_currentSendMsg stays as it is, but its
            // value and trade number are copied into the deferred message.
            sendBusyMessage(CMD_OPEN_PAPER_MONEYAll, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        // getCurrentMessage updates the shared object in place; the 30 and 30000 here take effect
        // only if m_currentSendMsg is null.
        m_currentSendMsg = getCurrentMessage(CMD_OPEN_PAPER_MONEYAll, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(CMD_OPEN_PAPER_MONEYAll, bCmdData);
    }

    // 打开纸币器
    public void openPaperMoney(int data) {
        if (null == m_WriteThread) {
            return;
        }
        // data is split into high and low bytes: 513 gives 0x02, 0x01.
        byte dataH = Integer.valueOf(data / 256).byteValue();
        byte dataL = Integer.valueOf(data % 256).byteValue();
        m_iStatusPaperMoney = STATUS_DEVICE_OPEN;
        byte[] bCmdData = new byte[6];
        bCmdData[0] = 0x46;
        bCmdData[1] = 0x03;
        bCmdData[2] = 0x01;
        bCmdData[3] = dataH;
        bCmdData[4] = dataL;
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4]);
        bCmdData[5] = bCheck;

        if (m_WriteThread.isBusy()) {
            sendBusyMessage(CMD_OPEN_PAPER_MONEYAll, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        m_currentSendMsg = getCurrentMessage(CMD_OPEN_PAPER_MONEYAll, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        // The new value is stored only on the direct path. A deferred frame is sent without
        // updating m_iOpenPaperData, so heartbeats keep sending the previous value.
        m_iOpenPaperData = data;
        writeData(CMD_OPEN_PAPER_MONEYAll, bCmdData);
    }

    // 关闭纸币器 所有
    public void closePaperMoneyAll() {
        if (null == m_WriteThread) {
            return;
        }
        // Sends a zero mask. A running heartbeat calls openPaperMoneyAll at its next note enable
        // step and opens the device again.
        m_iStatusPaperMoney = STATUS_DEVICE_CLOSE;
        byte[] bCmdData = new byte[6];
        bCmdData[0] = 0x46;
        bCmdData[1] = 0x03;
        bCmdData[2] = 0x00;
        bCmdData[3] = 0x00;
        bCmdData[4] = 0x00;
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4]);
        bCmdData[5] = bCheck;

        if (m_WriteThread.isBusy()) {
            sendBusyMessage(CMD_CLOSE_PAPER_MONEYAll, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        m_currentSendMsg = getCurrentMessage(CMD_CLOSE_PAPER_MONEYAll, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(CMD_CLOSE_PAPER_MONEYAll, bCmdData);
    }

    // 打开硬币器 所有
    public void openCoinAll() {
        if (null == m_WriteThread) {
            return;
        }
        // Coin counterpart of openPaperMoneyAll: the status is set before sending, and
        // m_iOpenCoinData decides the two mask bytes.
        m_iStatusCoin = STATUS_DEVICE_OPEN;
        byte[] bCmdData = new byte[6];
        bCmdData[0] = 0x47;
        bCmdData[1] = 0x03;
        bCmdData[2] = 0x01;
        if (m_iOpenCoinData > -1) {
            bCmdData[3] = Integer.valueOf(m_iOpenCoinData / 256).byteValue();
            bCmdData[4] = Integer.valueOf(m_iOpenCoinData % 256).byteValue();
        } else {
            bCmdData[3] = (byte) 0xff;
            bCmdData[4] = (byte) 0xff;
        }
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4]);
        bCmdData[5] = bCheck;

        if (m_WriteThread.isBusy()) {
            sendBusyMessage(CMD_OPEN_COINAll, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        m_currentSendMsg = getCurrentMessage(CMD_OPEN_COINAll, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(CMD_OPEN_COINAll, bCmdData);
    }

    // 打开硬币器
    public void openCoinMoney(int data) {
        if (null == m_WriteThread) {
            return;
        }
        // Like openPaperMoney: the value is split into two bytes and becomes m_iOpenCoinData only
        // on the direct write.
        byte dataH = Integer.valueOf(data / 256).byteValue();
        byte dataL = Integer.valueOf(data % 256).byteValue();
        m_iStatusCoin = STATUS_DEVICE_OPEN;
        byte[] bCmdData = new byte[6];
        bCmdData[0] = 0x47;
        bCmdData[1] = 0x03;
        bCmdData[2] = 0x01;
        bCmdData[3] = dataH;
        bCmdData[4] = dataL;
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4]);
        bCmdData[5] = bCheck;

        if (m_WriteThread.isBusy()) {
            sendBusyMessage(CMD_OPEN_COINAll, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        m_currentSendMsg = getCurrentMessage(CMD_OPEN_COINAll, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        m_iOpenCoinData = data;
        writeData(CMD_OPEN_COINAll, bCmdData);
    }

    // 关闭硬币器 所有
    public void closeCoinAll() {
        if (null == m_WriteThread) {
            return;
        }
        // Sends a zero mask; the heartbeat's next coin enable step opens coins again.
        m_iStatusCoin = STATUS_DEVICE_CLOSE;
        byte[] bCmdData = new byte[6];
        bCmdData[0] = 0x47;
        bCmdData[1] = 0x03;
        bCmdData[2] = 0x00;
        bCmdData[3] = 0x00;
        bCmdData[4] = 0x00;
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4]);
        bCmdData[5] = bCheck;

        if (m_WriteThread.isBusy()) {
            sendBusyMessage(CMD_CLOSE_COINAll, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        m_currentSendMsg = getCurrentMessage(CMD_CLOSE_COINAll, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(CMD_CLOSE_COINAll, bCmdData);
    }

    // 查询纸币器状态
    public void queryPaperMoney() {
        if (null == m_WriteThread) {
            return;
        }
        // Fixed frame with its check byte precomputed: 0x48+0x01+0x0C = 0x55.
        byte[] bCmdData = new byte[4];
        bCmdData[0] = 0x48;
        bCmdData[1] = 0x01;
        bCmdData[2] = 0x0C;
        bCmdData[3] = 0x55;
        // The busy check comes before the payout check, so a query can be deferred during a
        // payout, and handleBusyMessage later sends it without that check.
        if (m_WriteThread.isBusy()) {
            sendBusyMessage(CMD_QUERY_PAPER_MONEY, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        // On the direct path nothing is sent while a payout is running; calling isPayOuting may
        // also clear a stale m_bPayOuting.
        if (isPayOuting()) {
            return;
        }

        m_currentSendMsg = getCurrentMessage(CMD_QUERY_PAPER_MONEY, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(CMD_QUERY_PAPER_MONEY, bCmdData);
    }

    // 查询IC 状态
    public void queryIcCard() {
        if (null == m_WriteThread) {
            return;
        }
        // Uses the same command byte as the note query, with check 0x48+0x01+0x0D = 0x56.
        // commondAnalyse tells the replies apart by m_currentSendMsg's type, so CMD_QUERY_CARD
        // must still be current when the reply arrives.
        byte[] bCmdData = new byte[4];
        bCmdData[0] = 0x48;
        bCmdData[1] = 0x01;
        bCmdData[2] = 0x0D;
        bCmdData[3] = 0x56;
        if (m_WriteThread.isBusy()) {
            sendBusyMessage(CMD_QUERY_CARD, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        if (isPayOuting()) {
            return;
        }

        m_currentSendMsg = getCurrentMessage(CMD_QUERY_CARD, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(CMD_QUERY_CARD, bCmdData);
    }

    // 查询硬币器状态
    public void queryCoin() {
        if (null == m_WriteThread) {
            return;
        }
        // Check byte precomputed: 0x49+0x01+0x0C = 0x56.
        byte[] bCmdData = new byte[4];
        bCmdData[0] = 0x49;
        bCmdData[1] = 0x01;
        bCmdData[2] = 0x0C;
        bCmdData[3] = 0x56;
        if (m_WriteThread.isBusy()) {
            sendBusyMessage(CMD_QUERY_COIN, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        if (isPayOuting()) {
            return;
        }

        m_currentSendMsg = getCurrentMessage(CMD_QUERY_COIN, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(CMD_QUERY_COIN, bCmdData);
    }

    // true while any card payment step is still pending
    private boolean isCardPay() {
        // The counters start at -1 and writeData raises them for each frame, so a value above 0
        // means a frame was written and its reply has not reset the counter yet.
        boolean bRet = false;
        if (m_iReSendStopPayCount > 0) {
            bRet = true;
            return bRet;
        }
        if (m_iCardPayShipCount > 0) {
            bRet = true;
            return bRet;
        }
        if (m_iCardUploadCount > 0) {
            bRet = true;
            return bRet;
        }
        if (m_iSendCardDataCount > 0) {
            bRet = true;
            return bRet;
        }
        if (m_iPayOutCount > 0) {
            bRet = true;
            return bRet;
        }
        if (m_bIsCardPayWaiting) {
            bRet = true;
            return bRet;
        }

        return bRet;
    }

    // 识卡器扣款
    public void reqCardPay(int soltNo, String price) {
        // Reset first, so a refused request leaves isCardPayReqed false.
        m_bCardPayReqed = false;
        // Each refusal posts CMD_CARD_PAY_FINISH with FAIL, the slot in arg2 and the price as obj.
        if (m_iCardDeviceNotExistCount > 1) {
            sendData(false, CMD_CARD_PAY_FINISH, FAIL, soltNo, price);
            return;
        }
        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "reqCardPay soltNo: " + soltNo + "price: " + price + " m_bCardDeviceExist: " + m_bCardDeviceExist);
        // The reader is not confirmed yet: the request fails, and a query goes out so a later
        // request can succeed.
        if (!m_bCardDeviceExist) {
            sendData(false, CMD_CARD_PAY_FINISH, FAIL, soltNo, price);
            queryIcCard();
            return;
        }
        // These two returns post no finish event, so the caller gets no answer for them.
        if (null == m_WriteThread) {
            return;
        }
        if (null == price || price.length() < 1) {
            return;
        }

        // Unsent ship results block new card payments until the 52 replies clear them.
        if (null != m_MdbCardShipInfoList && m_MdbCardShipInfoList.size() > 0) {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "reqCardPay CMD_UPLOADING_CARD_PAY");
            sendData(true, CMD_UPLOADING_CARD_PAY, -1, -1, null);
            sendData(false, CMD_CARD_PAY_FINISH, FAIL, soltNo, price);
            return;
        }
        if (m_iReSendStopPayCount > 0) {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "reqCardPay return m_iReSendStopPayCount: " + m_iReSendStopPayCount);
            sendData(true, CMD_STOPING_CARD_PAY, -1, -1, null);
            sendData(false, CMD_CARD_PAY_FINISH, FAIL, soltNo, price);
            return;
        }
        // Ship and upload counters only post the uploading tip; unlike the other checks, the
        // request still continues.
        if (m_iCardPayShipCount > 0) {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "reqCardPay return m_iCardPayShipCount: " + m_iCardPayShipCount);
            sendData(true, CMD_UPLOADING_CARD_PAY, -1, -1, null);
        }
        if (m_iCardUploadCount > 0) {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "reqCardPay return m_iCardUploadCount: " + m_iCardUploadCount);
            sendData(true, CMD_UPLOADING_CARD_PAY, -1, -1, null);

        }
        if (m_iPayOutCount > 0) {
            TcnLog.getInstance().LoggerDebug("MdbProtocol", "reqCardPay return m_iPayOutCount: " + m_iPayOutCount);
            sendData(true, CMD_PAYOUTING_AND_LATTER_CARD_PAY, -1, -1, null);
            sendData(false, CMD_CARD_PAY_FINISH, FAIL, soltNo, price);
            return;
        }
        if (m_bIsCardPayWaiting) {
            // Inside the wait window, a repeat for the same slot passes only while
            // m_iSendCardDataCount is 0, that is after the earlier start frame was acknowledged.
            // Any other slot is refused until the window ends.
            if (Math.abs(System.currentTimeMillis() - m_lCardPayCurrentTime) < m_lCardPayOutTime) {
                TcnLog.getInstance().LoggerDebug("MdbProtocol", "reqCardPay return m_bIsCardPayWaiting: " + m_bIsCardPayWaiting + " m_iSendCardDataCount: " + m_iSendCardDataCount + " m_iSlotNoPay: " + m_iSlotNoPay);
                if (m_iSendCardDataCount != 0 || soltNo != m_iSlotNoPay) {
                    sendData(true, CMD_WAITING_PAY_TIMEOUT_CARD_PAY, -1, -1, null);
                    sendData(false, CMD_CARD_PAY_FINISH, FAIL, soltNo, price);
                    return;
                }
            }
        }

        m_iSlotNoPay = soltNo;
        m_bCardPayReqed = true;
        m_lCardPayCurrentTime = System.currentTimeMillis();
        m_bIsCardPayWaiting = true;

        // The price is scaled by the card setting and truncated: "2.5" with setting 1 gives 25,
        // and "2.55" gives 25.50, so 25. Only the low 16 bits go into the frame, high byte first:
        // 25 gives 0x00, 0x19.
        int iPrice = new BigDecimal(price).multiply(new BigDecimal(String.valueOf(getCardDec()))).intValue();

        byte[] bCmdData = new byte[7];
        bCmdData[0] = 0x4D;
        bCmdData[1] = 0x04;
        bCmdData[2] = (byte) (iPrice >> 8);
        bCmdData[3] = (byte) (iPrice >> 0);
        bCmdData[4] = 0x01;
        bCmdData[5] = Integer.valueOf(soltNo).byteValue();
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]);
        bCmdData[6] = bCheck;
        m_lSendCardDataTime = System.currentTimeMillis();
        // On the direct path writeData raises this to 1; on the busy path it stays 0 until
        // handleBusyMessage writes the frame.
        m_iSendCardDataCount = 0;
        m_iReqCardSlotNo = soltNo;
        m_strCardPayAmount = price;
        if (m_WriteThread.isBusy()) {
            // Deferred with up to 30 attempts within 3 s; the price travels as the message value.
            sendBusyMessage(CMD_START_CARD_PAY, soltNo, 30, 3 * 1000, price, m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }
        m_currentSendMsg = getCurrentMessage(CMD_START_CARD_PAY, soltNo, 30, 30 * 1000, price, m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(CMD_START_CARD_PAY, bCmdData);
    }

    private void cardPay(MsgToSend msgToSend) {
        // Makes msgToSend current and writes it with no busy or device checks.
        m_currentSendMsg = msgToSend;
        writeData(CMD_START_CARD_PAY, msgToSend.getDataBytes());
    }

    // 停止识卡器
    public void reqStopCardPay() {
        // A stop acts only while a card request is waiting and the reader is not counted absent.
        if (null == m_WriteThread) {
            return;
        }
        if (m_iCardDeviceNotExistCount > 1) {
            return;
        }
        if (!m_bIsCardPayWaiting) {
            TcnLog.getInstance().LoggerDebug("MdbProtocol", "reqStopCardPay return m_bIsCardPayWaiting: " + m_bIsCardPayWaiting);
            return;
        }
        long subTime = Math.abs(System.currentTimeMillis() - m_lCardPayCurrentTime);
        // Inside the window a stop is deferred: the app gets CMD_WAITING_STOP_CARD_PAY, and
        // CMD_RE_STOP_CARD is posted after a delay equal to the time already elapsed. Example:
        // window 60 s, called 15 s after the request, re-stop posted 15 s later.
        if (subTime < m_lCardPayOutTime) {
            TcnLog.getInstance().LoggerDebug("MdbProtocol", "reqStopCardPay return m_bIsCardPayWaiting: " + m_bIsCardPayWaiting);
            sendData(true, CMD_WAITING_STOP_CARD_PAY, -1, -1, null);
            sendDataDelay(false, CMD_RE_STOP_CARD, -1, -1, subTime, null);
            return;
        }
        // Reset so that writeData's increment makes the count 1, which blocks new card requests
        // until the 4D reply clears it.
        m_iReSendStopPayCount = 0;
        TcnLog.getInstance().LoggerDebug("MdbProtocol", "reqStopCardPay CMD_STOP_CARD_PAY");
        byte[] bCmdData = new byte[7];
        bCmdData[0] = 0x4D;
        bCmdData[1] = 0x04;
        bCmdData[2] = 0x00;
        bCmdData[3] = 0x00;
        bCmdData[4] = 0x01;
        bCmdData[5] = 0x00;
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]);
        bCmdData[6] = bCheck;
        m_lSendCardDataTime = System.currentTimeMillis();
        if (m_WriteThread.isBusy()) {
            // Stop frames may wait longer when busy: up to 200 attempts within 10 s.
            sendBusyMessage(CMD_STOP_CARD_PAY, -1, 200, 10 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }
        m_currentSendMsg = getCurrentMessage(CMD_STOP_CARD_PAY, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(CMD_STOP_CARD_PAY, bCmdData);
    }

    public void reqReStopCardPay() {
        if (null == m_WriteThread) {
            return;
        }


        // Each direct call raises the counter twice, here and in writeData. Starting from 1 after
        // reqStopCardPay, two calls go out (1 to 3, then 3 to 5) and the third returns.
        if (m_iReSendStopPayCount > 3) {
            return;
        }
        m_iReSendStopPayCount++;
        byte[] bCmdData = new byte[7];
        bCmdData[0] = 0x4D;
        bCmdData[1] = 0x04;
        bCmdData[2] = 0x00;
        bCmdData[3] = 0x00;
        bCmdData[4] = 0x01;
        bCmdData[5] = 0x00;
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]);
        bCmdData[6] = bCheck;
        if (m_WriteThread.isBusy()) {
            sendBusyMessage(CMD_STOP_CARD_PAY, -1, 200, 10 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);

            return;
        }
        m_currentSendMsg = getCurrentMessage(CMD_STOP_CARD_PAY, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(CMD_STOP_CARD_PAY, bCmdData);
    }

    // 上传金额
    public void upLoadMoneyToCard(int soltNo, String price, String tradeNo) {
        // The entry is queued before the first send, so a refused or lost send is retried by the
        // loop; the loop's first run is 2 s away.
        if (m_iCardDeviceNotExistCount > 1) {
            return;
        }
        if (null == m_MdbCashTradeInfoList) {
            m_MdbCashTradeInfoList = new CopyOnWriteArrayList<MdbTradeInfo>();
        }
        m_MdbCashTradeInfoList.add(new MdbTradeInfo(soltNo, price, tradeNo));
        sendMoneyToCard(soltNo, price, tradeNo);
        if (null != m_SendHandler) {
            m_SendHandler.removeMessages(CMD_LOOP_CARD_UPLOAD_CASH);
            m_SendHandler.sendEmptyMessageDelayed(CMD_LOOP_CARD_UPLOAD_CASH, 2000);
        }
    }

    public void upLoadMoneyToCardLoop() {
        // Resends the head entry and reschedules itself every 10 s until the list is empty. A head
        // with slot 0 or less is not sent but stays queued.
        if (null == m_MdbCashTradeInfoList || m_MdbCashTradeInfoList.size() < 1) {
            return;
        }
        MdbTradeInfo mInfo = m_MdbCashTradeInfoList.get(0);
        if (null != mInfo && mInfo.getSlotNo() > 0) {
            sendMoneyToCard(mInfo.getSlotNo(), mInfo.getAmount(), mInfo.getTradeNo());
        }
        if (null != m_SendHandler) {
            m_SendHandler.removeMessages(CMD_LOOP_CARD_UPLOAD_CASH);
            m_SendHandler.sendEmptyMessageDelayed(CMD_LOOP_CARD_UPLOAD_CASH, 10000);
        }
    }

	private void sendMoneyToCard(int soltNo, String price, String tradeNo){
		// Blocked while a payout runs, while a stop is pending, or while a start frame is
		// unacknowledged. If the reader is unconfirmed, it is queried instead.
		if(isPayOuting()){
			return;
		}
		if(null == m_WriteThread){
			return;
		}
		
		TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "sendMoneyToCard soltNo: " + soltNo + " price: " + price + " tradeNo: " + tradeNo);
		if(!m_bCardDeviceExist){
			queryIcCard();
			return;
		}
		
		if(m_iReSendStopPayCount > 0){
			TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "sendMoneyToCard soltNo: " + soltNo + " price: " + price + " tradeNo: " + tradeNo + " return m_iReSendStopPayCount: " + m_iReSendStopPayCount);
			return;
		}
		
		if(m_iSendCardDataCount > 0){
			TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "sendMoneyToCard soltNo: " + soltNo + " price: " + price + " tradeNo: " + tradeNo + " return m_iSendCardDataCount: " + m_iSendCardDataCount);
			return;
		}
		
		if(null == m_WriteThread){
			return;
		}
		
		if(null == price || price.length() < 1){
			return;
		}
		
		// Same scaling and 16-bit layout as reqCardPay; 78 is 0x4E, the prefix the upload reply is
		// handled under.
		int iPrice = new BigDecimal(price).multiply(new BigDecimal(String.valueOf(getCardDec()))).intValue();
		
		byte[] bCmdData = new byte[7]; 
		bCmdData[0] = 78;
		bCmdData[1] = 4;
		bCmdData[2] = (byte) (iPrice >> 8);
		bCmdData[3] = (byte) (iPrice >> 0);
		bCmdData[4] = 1;
		bCmdData[5] = Integer.valueOf(soltNo).byteValue();//slotNo
		
		byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]});
		bCmdData[6] = bCheck;
		
		m_iCardUploadCount = 0;
		if(m_WriteThread.isBusy()){
			// The deferred message keeps price and trade number. When it is sent it becomes
			// current, and the 4E reply removes the queue entry using its slot and value.
			sendBusyMessage(CMD_UPLOAD_CARD_PAY, soltNo, 200, 10*1000, price, tradeNo, bCmdData);
			return;
		}
		
		m_currentSendMsg = getCurrentMessage(CMD_UPLOAD_CARD_PAY, soltNo, 30, 30*1000, price, tradeNo, bCmdData);
		writeData(CMD_UPLOAD_CARD_PAY, bCmdData);
	}
	
	public void payCardSuccess(int soltNo, String tradeNo){
		if(null == m_WriteThread){
			return;
		}
		
		if(m_iCardDeviceNotExistCount > 1){
			return;
		}
		
		// Frame 82 (0x52) reports success for the slot, and the result is queued first. The resend
		// loop starts 700 ms later whether or not this write goes out.
		TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payCardSuccess soltNo: " + soltNo);
		byte[] bCmdData = new byte[7]; 
		bCmdData[0] = 82;
		bCmdData[1] = 4;
		bCmdData[2] = 0x00;
		bCmdData[3] = 0x00;
		bCmdData[4] = 1;
		bCmdData[5] = Integer.valueOf(soltNo).byteValue();//slotNo
		
		
		byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]});
		bCmdData[6] = bCheck;
		
		if(null == m_MdbCardShipInfoList){
			m_MdbCardShipInfoList = new CopyOnWriteArrayList<MdbTradeInfo>();
		}
		
		m_MdbCardShipInfoList.add(new MdbTradeInfo(soltNo, true, null, tradeNo));
		
		sendDataDelay(false, CMD_RE_UPLOADING_CARD_PAY_LOOP, -1, -1, 700, null);
		
		if(m_WriteThread.isBusy()){
			// Deferred with up to 250 attempts within 15 s, carrying the trade number that the 52
			// reply uses for removal.
			sendBusyMessage(CMD_CARD_PAY_SHIP_SUCCESS, soltNo, 250, 15*1000, m_currentSendMsg.getValue(), tradeNo, bCmdData);
			return;
		}
		
		m_currentSendMsg = getCurrentMessage(CMD_CARD_PAY_SHIP_SUCCESS, soltNo, 30, 30*1000, m_currentSendMsg.getValue(), tradeNo, bCmdData);
		writeData(CMD_CARD_PAY_SHIP_SUCCESS, bCmdData);
	}
	
	private void payCardSuccess(MsgToSend msgToSend){
	}
	
	private void payCardSuccess(int soltNo){
		// Sent by the resend loop without a busy check and without updating m_currentSendMsg; a 52
		// reply removes the entry whose trade number matches the current message.
		byte[] bCmdData = new byte[7]; 
		bCmdData[0] = 82;
		bCmdData[1] = 4;
		bCmdData[2] = 0x00;
		bCmdData[3] = 0x00;
		bCmdData[4] = 1;
		bCmdData[5] = Integer.valueOf(soltNo).byteValue();//slotNo
		
		
		byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]});
		bCmdData[6] = bCheck;
		
		writeData(CMD_CARD_PAY_SHIP_SUCCESS, bCmdData);
	}
	
	public void payCardFail(int soltNo, String tradeNo){
		if(null == m_WriteThread){
			return;
		}
		
		if(m_iCardDeviceNotExistCount > 1){
			return;
		}
		
		TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payCardFail payCardFail()");
		// Unlike the success frame, bytes 3 and 5 are fixed at 100 and 1. The slot argument is
		// used only for the queued record and the deferred message.
		byte[] bCmdData = new byte[7]; 
		bCmdData[0] = 82;
		bCmdData[1] = 4;
		bCmdData[2] = 0x00;
		bCmdData[3] = 100;
		bCmdData[4] = 1;
		bCmdData[5] = 1;//slotNo
		
		byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]});
		bCmdData[6] = bCheck;
		
		if(null == m_MdbCardShipInfoList){
			m_MdbCardShipInfoList = new CopyOnWriteArrayList<MdbTradeInfo>();
		}
		
		m_MdbCardShipInfoList.add(new MdbTradeInfo(soltNo, false, null, tradeNo));
		
		sendDataDelay(false, CMD_RE_UPLOADING_CARD_PAY_LOOP, -1, -1, 700, null);
		
		if(m_WriteThread.isBusy()){
			sendBusyMessage(CMD_CARD_PAY_SHIP_FAIL, soltNo, 250, 15*1000, m_currentSendMsg.getValue(), tradeNo, bCmdData);
			return;
		}
		
		m_currentSendMsg = getCurrentMessage(CMD_CARD_PAY_SHIP_FAIL, -1, 30, 30*1000, m_currentSendMsg.getValue(), tradeNo, bCmdData);
		writeData(CMD_CARD_PAY_SHIP_FAIL, bCmdData);
	}
	
	private void payCardFail(int soltNo){
		// Loop version of the fail frame, written directly like the private payCardSuccess.
		byte[] bCmdData = new byte[7]; 
		bCmdData[0] = 82;
		bCmdData[1] = 4;
		bCmdData[2] = 0x00;
		bCmdData[3] = 100;
		bCmdData[4] = 1;
		bCmdData[5] = 1;//slotNo
		
		byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]});
		bCmdData[6] = bCheck;
		
		writeData(CMD_CARD_PAY_SHIP_FAIL, bCmdData);
	}
	
	/**
	 * Like sendData without removeOld: queued messages with the same code stay.
	 */
	private void sendMessage(int what, int arg1, int arg2, Object obj) {  
		if(null == m_SendHandler){
			return;
		}
		
        Message message =m_SendHandler.obtainMessage();  
        message.what =what;  
        message.arg1 =arg1;  
        message.arg2 =arg2;  
        message.obj =obj;  
        m_SendHandler.sendMessage(message);    
	}  
	
	/**
	 * Delayed form of sendMessage; earlier messages with the same code are not removed.
	 */
	private void sendMessageDelay(int what, int arg1, int arg2, long delayTime, Object obj) {  
		if(null == m_SendHandler){
			return;
		}
		
        Message message =m_SendHandler.obtainMessage();  
        message.what =what;  
        message.arg1 =arg1;  
        message.arg2 =arg2;  
        message.obj =obj;  
        m_SendHandler.sendMessageDelayed(message, delayTime);    
	}
	
	/**
	 * Builds a fresh MsgToSend with count 0, the given limit, creation time now and the given
	 * span, then posts it as CMD_BUSY after 50 ms. handleBusyMessage applies the limit and span.
	 */
	public void sendBusyMessage(int cmdType, int slotNo, int maxCount, long cmdOverTimeSpan, String value, String tradeNo, byte[] bdata) {
		if(null == m_SendHandler){
			return;
		}
		
		long cTime = System.currentTimeMillis();
		MsgToSend msfSend = new MsgToSend(-1, cmdType, slotNo, 0, maxCount, (byte) 0, cTime, cmdOverTimeSpan, -1, value, bdata);
		msfSend.setTradeNo(tradeNo);
		
        Message message =m_SendHandler.obtainMessage();  
        message.what = CMD_BUSY;  
        message.arg1 = cmdType;  
        message.obj = msfSend;  
        m_SendHandler.sendMessageDelayed(message, 50);
	}
	
	/**
	 * Reuses the shared object: type, slot, value, bytes and trade number are updated and the
	 * count is reset to 0. Creation time and span stay from when it was first built, because
	 * maxCount and cmdOverTimeSpan are used only when the field is null.
	 */
	public MsgToSend getCurrentMessage(int cmdType, int slotNo, int maxCount, long cmdOverTimeSpan, String value, String tradeNo, byte[] bdata) {
		long cTime = System.currentTimeMillis();
		if(null == m_currentSendMsg){
			m_currentSendMsg = new MsgToSend(-1, cmdType, slotNo, 0, maxCount, (byte) 0, cTime, cmdOverTimeSpan, -1, value, bdata);
		}else{
			m_currentSendMsg.setCmdType(cmdType);
			m_currentSendMsg.setSlotNo(slotNo);
			m_currentSendMsg.setValue(value);
			m_currentSendMsg.setDataBytes(bdata);
			m_currentSendMsg.setCurrentCount(0);
		}
		m_currentSendMsg.setTradeNo(tradeNo);
		
		return m_currentSendMsg;
	}

	/**
	 * Turns raw payout-end amounts into money in the 53 reply: raw 50 with setting 1 gives 5.
	 */
	private int getPaperMoneyDec(){
		int iDec = 1;
		if(DECIMALS_COUNT_ONE == m_iDecPaperMoneyCount){
			iDec = 10;
		}else if(DECIMALS_COUNT_TWO == m_iDecPaperMoneyCount){
			iDec = 100;
		}else if(DECIMALS_COUNT_ZERO == m_iDecPaperMoneyCount){
			iDec = 1;
		}
		
		return iDec;
	}
	
	private int getCoinDec(){
		int iDec = 1;
		if(DECIMALS_COUNT_ONE == m_iDecCoinCount){
			iDec = 10;
		}else if(DECIMALS_COUNT_TWO == m_iDecCoinCount){
			iDec = 100;
		}else if(DECIMALS_COUNT_ZERO == m_iDecCoinCount){
			iDec = 1;
		}
		
		return iDec;
	}
	
	private int getCardDec(){
		int iDec = 1;
		if(DECIMALS_COUNT_ONE == m_iDecCardCount){
			iDec = 10;
		}else if(DECIMALS_COUNT_TWO == m_iDecCardCount){
			iDec = 100;
		}else if(DECIMALS_COUNT_ZERO == m_iDecCardCount){
			iDec = 1;
		}
		
		return iDec;
	}

	/**
	 * The payout is refused with CMD_SHORT_CHANGE_PAPER when money exceeds the last reported note
	 * balance. m_bPaperChanged is cleared here, so resends of this payout are allowed until the
	 * next note report.
	 */
	public void payOutPaperMoney(BigDecimal money){
		if(DECIMALS_COUNT_NONE == m_iDecPaperMoneyCount){
			return;
		}
		
		TcnLog.getInstance().LoggerInfo("MdbProtocol", "payOutPaperMoney money: " + money);
		if(getPayOutPaperMoney().compareTo(money) < 0){
			TcnLog.getInstance().LoggerError("MdbProtocol", "payOutPaperMoney CMD_SHORT_CHANGE_PAPER m_dPaperPreStorage: " + m_dPaperPreStorage);
			sendData(true, CMD_SHORT_CHANGE_PAPER, -1, -1, String.valueOf(m_dBalancePaper));
			return;
		}
		
		int iDec = 1;
		if(DECIMALS_COUNT_ONE == m_iDecPaperMoneyCount){
			iDec = 10;
		}else if(DECIMALS_COUNT_TWO == m_iDecPaperMoneyCount){
			iDec = 100;
		}else if(DECIMALS_COUNT_ZERO == m_iDecPaperMoneyCount){
			iDec = 1;
		}else{
			TcnLog.getInstance().LoggerError("MdbProtocol", "payOutPaperMoney() m_iDecPaperMoneyCount: " + m_iDecPaperMoneyCount);
			return;
		}
		
		m_dPayOutMoney = money;
		m_bPayOuting = true;
		m_bPaperChanged = false;
		// Scaled and truncated like card prices: 20 with setting 1 gives 200, sent as 0x00, 0xC8.
		// m_payOutLastTime is not refreshed here.
		int iMoney = money.multiply(new BigDecimal(String.valueOf(iDec))).intValue();
		payOutPaperMoneyCmd(iMoney);
	}
	
	private void payOutPaperMoneyCmd(int iMoney){
		if(null == m_WriteThread){
			return;
		}
		
		// Frame 83 (0x53) with a 16-bit amount, high byte first; its start and end replies come
		// back under the same prefix.
		byte[] bCmdData = new byte[5]; 
		bCmdData[0] = 83;
		bCmdData[1] = 2;
		bCmdData[2] = (byte) (iMoney >> 8);
		bCmdData[3] = (byte) (iMoney >> 0);
		
        byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3]});
        bCmdData[4] = bCheck;
        
		
		if(m_WriteThread.isBusy()){
			// A busy payout frame gets up to 210 attempts within 15 s.
			sendBusyMessage(CMD_PAYOUT_PAPERMONEY, -1, 210, 15*1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
			return;
		}
		
		m_currentSendMsg = getCurrentMessage(CMD_PAYOUT_PAPERMONEY, -1, 30, 30*1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
		writeData(CMD_PAYOUT_PAPERMONEY, bCmdData);
	}

	public void payOutCoin(BigDecimal money){
		// When the coin decimal setting is 2, coin payouts above 640 are refused with the same
		// short-change report, since the amount times 100 must fit in 16 bits.
		if(DECIMALS_COUNT_TWO == m_iDecCoinCount){
			if(money.compareTo(new BigDecimal(640)) > 0){
				sendData(true, CMD_SHORT_CHANGE_COIN, -1, -1, String.valueOf(m_dBalanceCoin));
				return;
			}
		}
		
		if(DECIMALS_COUNT_NONE == m_iDecCoinCount){
			return;
		}
		
		// Coins follow the same order as notes: a balance check, then state, then a frame holding
		// money times the coin scale; 1.5 with setting 2 gives 150.
		if(getPayOutCoinMoney().compareTo(money) < 0){
			TcnLog.getInstance().LoggerError("MdbProtocol", "payOutCoin CMD_SHORT_CHANGE_COIN m_dCoinPreStorage: " + m_dCoinPreStorage);
			sendData(true, CMD_SHORT_CHANGE_COIN, -1, -1, String.valueOf(m_dBalanceCoin));
			return;
		}
		
		int iDec = 1;
		if(DECIMALS_COUNT_ONE == m_iDecCoinCount){
			iDec = 10;
		}else if(DECIMALS_COUNT_TWO == m_iDecCoinCount){
			iDec = 100;
		}else if(DECIMALS_COUNT_ZERO == m_iDecCoinCount){
			iDec = 1;
		}else{
			TcnLog.getInstance().LoggerError("MdbProtocol", "payOutCoin() m_iDecCoinCount: " + m_iDecCoinCount);
			return;
		}
		
		m_dPayOutMoney = money;
		m_bPayOuting = true;
		m_bCoinChanged = false;
		int iMoney = money.multiply(new BigDecimal(String.valueOf(iDec))).intValue();
		payOutCoinCmd(iMoney);
	}
	
	private void payOutCoinCmd(int iMoney){
		if(null == m_WriteThread){
			return;
		}
		
		// Frame 84 (0x54); the coin payout start and end replies use this prefix.
		byte[] bCmdData = new byte[5]; 
		bCmdData[0] = 84;
		bCmdData[1] = 2;
		bCmdData[2] = (byte) (iMoney >> 8);
		bCmdData[3] = (byte) (iMoney >> 0);
		
        byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3]});
        bCmdData[4] = bCheck;
        
		if(m_WriteThread.isBusy()){
			sendBusyMessage(CMD_PAYOUT_COINMONEY, -1, 210, 15*1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
			return;
		}
		
		m_currentSendMsg = getCurrentMessage(CMD_PAYOUT_COINMONEY, -1, 30, 30*1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
		writeData(CMD_PAYOUT_COINMONEY, bCmdData);
	}

	/**
	 * Resend path for a frame that got no reply. Per-command limits come first: payouts stop after
	 * 10 frames, or once the payout is no longer flagged or a balance report changed; card start
	 * and stop stop after 15; uploads and ship results after 30. Reaching a limit resets that
	 * counter to 0 and drops the frame.
	 */
	public void sendReDatasHand(int cmdType, MsgToSend msgToSend){
		if(null == msgToSend){
			TcnLog.getInstance().LoggerError("MdbProtocol", "sendReDatasHand cmdType: " + cmdType + " m_iReSendCount: " + m_iReSendCount + " m_iPayOutCount: " + m_iPayOutCount);
			return;
		}
		
		byte[] datas = msgToSend.getDataBytes();
		TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand datas: " + TcnUtility.bytesToHexString(datas) + " cmdType: " + cmdType + " m_iReSendCount: " + m_iReSendCount + " m_iPayOutCount: " + m_iPayOutCount);

		
		if(CMD_PAYOUT_PAPERMONEY == cmdType){
			TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand m_iPayOutCount: " + m_iPayOutCount + " m_bPayOuting: " + m_bPayOuting + " m_bPaperChanged: " + m_bPaperChanged);
			if(m_iPayOutCount > 10 || !m_bPayOuting || m_bPaperChanged || m_bPayOutingPaper){
				m_iPayOutCount = 0;
				return;
			}
		}
		
		if(CMD_PAYOUT_COINMONEY == cmdType){
			TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand m_iPayOutCount: " + m_iPayOutCount + " m_bPayOuting: " + m_bPayOuting + " m_bCoinChanged: " + m_bCoinChanged);
			if(m_iPayOutCount > 10 || !m_bPayOuting || m_bCoinChanged){
				m_iPayOutCount = 0;
				return;
			}
		}
		
		if(CMD_START_CARD_PAY == cmdType){
			if(m_iSendCardDataCount > 15){
				TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand m_iSendCardDataCount: " + m_iSendCardDataCount);
				m_iSendCardDataCount = 0;
				return;
			}
		}else if(CMD_STOP_CARD_PAY == cmdType){
			if(m_iReSendStopPayCount > 15){
				TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand m_iReSendStopPayCount: " + m_iReSendStopPayCount);
				m_iReSendStopPayCount = 0;
				return;
			}
		}else if(CMD_UPLOAD_CARD_PAY == cmdType){
			if(m_iCardUploadCount > 30){
				TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand m_iCardUploadCount: " + m_iCardUploadCount);
				m_iCardUploadCount = 0;
				return;
			}
		}else if(CMD_CARD_PAY_SHIP_SUCCESS == cmdType){
			if(m_iCardPayShipCount > 30){
				TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand CMD_CARD_PAY_SHIP_SUCCESS m_iCardPayShipCount: " + m_iCardPayShipCount);
				m_iCardPayShipCount = 0;
				return;
			}
		}else if(CMD_CARD_PAY_SHIP_FAIL == cmdType){
			if(m_iCardPayShipCount > 30){
				TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand CMD_CARD_PAY_SHIP_FAIL m_iCardPayShipCount: " + m_iCardPayShipCount);
				m_iCardPayShipCount = 0;
				return;
			}
		}
		
        // wait a random 1-6 seconds before resending
        try {
        	// nextInt(5000) plus 1000 gives 1000 to 5999 ms, and Thread.sleep blocks whichever
        	// thread called this for that long.
        	Random random = new Random();
        	int delayTime = random.nextInt(5000) + 1000;
        	Thread.sleep(delayTime);
        } catch (InterruptedException e) {
                e.printStackTrace();
        }
		
        // Checked after the sleep, so flags changed by replies during the wait are seen; payout
        // frames are dropped once a note payout or a balance change is flagged.
        if(isPayOut(datas)){
        	if(m_bPayOutingPaper || m_bPaperChanged){
        		TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand return isPayOut m_bPayOutingPaper: " + m_bPayOutingPaper + " m_bPaperChanged: " + m_bPaperChanged);
				return;
        	}else if(m_bCoinChanged){
        		TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand return isPayOut m_bCoinChanged: " + m_bCoinChanged);
				return;
        	}
        }
		
        // Payout bytes are resent only under a payout command type; under any other type they are
        // dropped.
        if(isPayOut(datas)){
        	if(CMD_PAYOUT_PAPERMONEY == cmdType || CMD_PAYOUT_COINMONEY == cmdType){
        		m_bPayOuting = true;
                m_lDoCurrentTime = System.currentTimeMillis();
                m_payOutLastTime = System.currentTimeMillis();
        	}else{
        		TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand isPayOut return");
				return;
        	}
        }
        
        if(m_WriteThread.isBusy()){
        	TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand isbusy cmdType: " + cmdType);
        	// When busy the frame is handed to sendBusyMessage with 20 attempts in 2 s; on the
        	// direct path m_currentSendMsg is not updated.
        	sendBusyMessage(cmdType, -1, 20, 2*1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), datas);
			return;
        }
        
        if(isPayOut(datas)){
        	m_bPayOuting = true;
        	m_lDoCurrentTime = System.currentTimeMillis();
            m_payOutLastTime = System.currentTimeMillis();
        }
        
        writeData(cmdType, datas);
	}

	public  void sendReDatas(int cmdType, byte[] datas) {

		if(null == m_WriteThread)
			return;

		String mDatas = TcnUtility.bytesToHexString(datas);

        if(null == mDatas)
            return;

		// When the current message has this type, its count is checked: above 3, m_bPayOuting is
		// cleared and the frame dropped; otherwise the count goes up by one.
		if(m_currentSendMsg.getCmdType() == cmdType)
		{
			TcnLog.getInstance().LoggerError("MdbProtocol", "sendReDatas() cmdType: " + cmdType
					+ " datas: " +  datas + " getCurrentCount: " + m_currentSendMsg.getCurrentCount());

			if(m_currentSendMsg.getCurrentCount() > 3)
			{
				m_bPayOuting = false;
				return;
			}
			else
			{
				m_currentSendMsg.setCurrentCount(m_currentSendMsg.getCurrentCount() + 1);
			}	
		}
		TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatas() cmdType: " + cmdType);
		
		if(m_WriteThread.isBusy())
		{
			sendBusyMessage(cmdType, -1, 20, 2000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(),datas);
		}
		else
		{
			// The slot, value and trade number are kept from the current message, so reply
			// handling still finds them.
			m_currentSendMsg = getCurrentMessage(cmdType, m_currentSendMsg.getSlotNo(), 30, 30000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(),datas);
			
			if(isPayOut(datas))
			{
				m_bPayOuting = true;
				m_lDoCurrentTime = System.currentTimeMillis();
				m_payOutLastTime = System.currentTimeMillis();
			}
			
			writeData(cmdType, datas);
		}
	}
	
	/**
	 * Resends a ship frame, keeping the current slot, value and trade number in the deferred or
	 * current message.
	 */
	public  void sendReCardShipDatas(int cmdType, byte[] datas) {

		if(null == m_WriteThread)
			return;

		if(m_WriteThread.isBusy())
		{
			sendBusyMessage(cmdType, m_currentSendMsg.getSlotNo(), 20, 2000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(),datas);
		}
		else
		{
			m_currentSendMsg = getCurrentMessage(cmdType, m_currentSendMsg.getSlotNo(), 30, 30000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(),datas);
			writeData(cmdType, datas);
		}
	}
	
	//循环发送卡机出货指令
	public void sendReCardShipDatasLoop(int count)
	{
		// Returns before scheduling when there is nothing queued; that is the only way the loop
		// stops.
		if(null == m_WriteThread)
			return;
		
		if(null == m_MdbCardShipInfoList ||  m_MdbCardShipInfoList.size() < 1)
			return;
		
		// The delay comes from the last digit of count: 23 gives 900 ms. A negative count falls to
		// the 1200 ms default, because Java's % keeps the sign: -1 % 10 is -1.
		long delaytime = 1200;
		if(count % 10 == 0)
			delaytime = 600;
		else if (count % 10 == 1)
			delaytime = 700;
		else if (count % 10 == 2)
			delaytime = 800;
		else if (count % 10 == 3)
			delaytime = 900;
		else if (count % 10 == 4)
			delaytime = 1000;
		else if (count % 10 == 5)
			delaytime = 1150;
		else if (count % 10 == 6)
			delaytime = 1200;
		else if (count % 10 == 7)
			delaytime = 1280;
		else if (count % 10 == 8)
			delaytime = 1360;
		else if (count % 10 == 9)
			delaytime = 1600;
		
		// The next round is posted before the busy check, so a busy write thread only skips this
		// round.
		sendDataDelay(false, CMD_RE_UPLOADING_CARD_PAY_LOOP, count, -1, delaytime, null );
	
		if(m_WriteThread.isBusy())
			return;
		
		count = count + 1;
		
		// Sends the head's outcome; the head leaves the list only when a 52 reply with status 00
		// matches its trade number.
		MdbTradeInfo mMdbTradeInfo = m_MdbCardShipInfoList.get(0);
		if(mMdbTradeInfo.isShipSuccess())
		{
			payCardSuccess(mMdbTradeInfo.getSlotNo());
		}
		else
		{
			payCardFail(mMdbTradeInfo.getSlotNo());
		}
	}
	
	//是否是退钱指令
	private boolean isPayOut(byte[] datas) {
		
		// True for frames that start with 0x53 or 0x54 and have length byte 2, which is the shape
		// of the payout frames built above.
		boolean bRet = false;
		
		if(null == datas)
			return bRet;
		
		if(datas.length < 3)
			return bRet;
		
		if((datas[0] == (byte)0x53 &&  datas[1] == (byte)0x02) ||  (datas[0] == (byte)0x54 &&  datas[1] == (byte)0x02))
			bRet = true;
		
		return bRet;
	}
	

	private void sendDatas(MsgToSend msgToSend) {
		// Send path for deferred messages: payout frames are dropped while a note payout or a
		// balance change is flagged. Otherwise msgToSend becomes current and is written without a
		// busy check.
		if(isPayOut(msgToSend.getDataBytes()))
		{
			if(m_bPayOutingPaper || m_bPaperChanged)
			{
				 TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendDatas return isPayOut m_bPayOutingPaper: " + m_bPayOutingPaper + " m_bPaperChanged: " + m_bPaperChanged);
				 return;
			}
			
			
			if(m_bCoinChanged)
			{
				TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendDatas return isPayOut m_bCoinChanged: " + m_bCoinChanged);
				return;
			}
		}
		
		m_currentSendMsg = msgToSend;
		writeData(msgToSend.getCmdType(), msgToSend.getDataBytes());
	}
	
	
	
	private BigDecimal getPayOutCoinMoney() {
		// The change limit is the coin balance from the last report, not the pay balance.
		return m_dBalanceCoin;
	}
	
	private BigDecimal getPayOutPaperMoney() {
		return m_dBalancePaper;
	}
	
	/** 从大面额到小面额依次计算各面额需要的个数，不超过库存数量
	 * @param money 找零金额
	 * @param values 各面额
	 * @param counts 各面额库存数量
	 */
	private int[] change(int money, int[] values, int[] counts) {
		
	    // Walks from the last index to the first, so it takes the largest note first only when
	    // values ascend by index. Example: values {1,5,10}, counts {10,1,2}, money 27 gives
	    // {2,1,2}. With values {20,50}, counts {5,1} and money 60 it gives {0,1}, which covers
	    // only 50.
	    int[] result = new int[values.length];
	    for (int i = values.length - 1; i >= 0; i--) {
	    	int num = 0;
	        int c = (money / values[i] > counts[i] ? counts[i] : money / values[i]);
	        money -= c * values[i];

	        num += c;
	        result[i] = num;
	    }
		return result; 
	}
	
	
	/**判断现有纸币能否凑出该金额
	 * @param money 金额
	 */
	private boolean isHasPaperMoney(BigDecimal money) {
		
		// True only when the greedy plan sums exactly to money times the note scale; 2.5 with
		// setting 1 asks for 25. An empty list gives false.
		boolean bRet = false;
		
		if(m_infoListPaper.size() < 1 )
			return bRet;
		
		int iDec = 1;
		if(DECIMALS_COUNT_ONE == m_iDecPaperMoneyCount)
		  iDec = 10;
		else if(DECIMALS_COUNT_TWO == m_iDecPaperMoneyCount)
		  iDec = 100;
		
		int paperSize = m_infoListPaper.size();
	    int[] values = new int[paperSize];
	    int[] counts = new int[paperSize];
	    
	    MdbInfoBean mMdbInfoBean = null;
	    for(int i = 0; i < paperSize; i++)
		{
	    	mMdbInfoBean = m_infoListPaper.get(i);
	    	values[i] = mMdbInfoBean.getSingleValue();
	    	counts[i] = mMdbInfoBean.getCount();
		}
	    
	   int[] num =  change(money.multiply(new BigDecimal(iDec)).intValue(), values, counts);
	   
	   BigDecimal totalMoney = new BigDecimal("0");
	   BigDecimal mBigDecimal = null;
	   for(int i = 0; i < num.length; i++)
	   { 
		   if(num[i] > 0)
		   {
			 mBigDecimal = new BigDecimal(String.valueOf(values[i])).multiply(new BigDecimal(num[i]));
			 totalMoney = totalMoney.add(mBigDecimal);
		   }
		 TcnLog.getInstance().LoggerDebug("MdbProtocol", "isHasPaperMoney 需要面额为"+values[i]+"的纸币" + num[i] + "张 totalMoney: " + totalMoney + " has count: " + counts[i]);
	   } 
	  
	   if(totalMoney.compareTo(money.multiply(new BigDecimal(iDec))) == 0)
	   {
		   bRet = true;
	   }
		
	  return bRet;
	}
	
	private void setPaperChangeListData(BigDecimal changMoney)
	{
		// Fills the queue only for type 2; other types leave it as it is. One entry is added per
		// note, in list order: values {20,50} with plan {1,2} give [20,50,50]. payOutCash pays the
		// head, and the 53 end reply pays the rest one by one.
		if(m_iPaperChangeType != 2)
			return;
		
		m_infoListPaperChange.clear();
		
		if(m_infoListPaper.size() < 1 )
			return;
		
		int iDec = 1;
		if(DECIMALS_COUNT_ONE == m_iDecPaperMoneyCount)
		  iDec = 10;
		else if(DECIMALS_COUNT_TWO == m_iDecPaperMoneyCount)
		  iDec = 100;
		
		int paperSize = m_infoListPaper.size();
	    int[] values = new int[paperSize];
	    int[] counts = new int[paperSize];
	    
	    MdbInfoBean mMdbInfoBean = null;
	    for(int i = 0; i < paperSize; i++)
		{
	    	mMdbInfoBean = m_infoListPaper.get(i);
	    	values[i] = mMdbInfoBean.getSingleValue();
	    	counts[i] = mMdbInfoBean.getCount();
		}
	    
	   int[] num =  change(changMoney.multiply(new BigDecimal(iDec)).intValue(), values, counts);
	   
	   BigDecimal totalMoney = new BigDecimal("0");
	   BigDecimal mBigDecimal = null;
	   for(int i = 0; i < num.length; i++)
	   { 
		   if(num[i] > 0)
		   {
			 mBigDecimal = new BigDecimal(String.valueOf(values[i])).multiply(new BigDecimal(String.valueOf(num[i])));
			 totalMoney = totalMoney.add(mBigDecimal);
			 
			 for(int j = 0; j < num[i]; j++)
			    m_infoListPaperChange.add(values[i]);
			 
			 TcnLog.getInstance().LoggerDebug("MdbProtocol", "setPaperChangeListData 需要面额为"+values[i]+"的纸币" + num[i] + "张 totalMoney: " + totalMoney + " has count: " + counts[i] + " changMoney: " + changMoney);
		   }
		  
	   } 
	   
	   for(Integer data :  m_infoListPaperChange)
	   {
		  TcnLog.getInstance().LoggerDebug("MdbProtocol", "getPaperMoneyPayout data" + data);
	   }
	}
	private BigDecimal[] getPaperMoneyPayout(BigDecimal money) {
		
		// Returns the part notes can cover and the remainder, both as money. Example: values
		// {50,100}, counts {2,1}, money 17.5, setting 1 gives 175, plan 100+50, result [15, 2.5].
		// An empty list gives [0, 0].
		BigDecimal[] ayyPaperMoneyPayout = new BigDecimal[2];
		ayyPaperMoneyPayout[0] = new BigDecimal(String.valueOf(0));
		ayyPaperMoneyPayout[1] = new BigDecimal(String.valueOf(0));
		
		if(m_infoListPaper.size() < 1 )
			return ayyPaperMoneyPayout;
		
		int iDec = 1;
		if(DECIMALS_COUNT_ONE == m_iDecPaperMoneyCount)
		  iDec = 10;
		else if(DECIMALS_COUNT_TWO == m_iDecPaperMoneyCount)
		  iDec = 100;
		
		int paperSize = m_infoListPaper.size();
	    int[] values = new int[paperSize];
	    int[] counts = new int[paperSize];
	    
	    MdbInfoBean mMdbInfoBean = null;
	    for(int i = 0; i < paperSize; i++)
		{
	    	mMdbInfoBean = m_infoListPaper.get(i);
	    	values[i] = mMdbInfoBean.getSingleValue();
	    	counts[i] = mMdbInfoBean.getCount();
		}
	    
	    // Truncation by intValue lands in the remainder: 17.55 scales to 175.5, the plan uses 175,
	    // and the remainder becomes 2.55.
	    BigDecimal bigMoney = money.multiply(new BigDecimal(iDec));
	    
	   int[] num =  change(bigMoney.intValue(), values, counts);
	   
	   BigDecimal totalMoney = new BigDecimal("0");
	   BigDecimal mBigDecimal = null;
	   for(int i = 0; i < num.length; i++)
	   { 
		   if(num[i] > 0)
		   {
			 mBigDecimal = new BigDecimal(String.valueOf(values[i])).multiply(new BigDecimal(String.valueOf(num[i])));
			 totalMoney = totalMoney.add(mBigDecimal);
		   }
		 TcnLog.getInstance().LoggerDebug("MdbProtocol", "getPaperMoneyPayout 需要面额为"+values[i]+"的纸币" + num[i] + "张 totalMoney: " + totalMoney + " has count: " + counts[i]);
	   } 
	   
	  
	   ayyPaperMoneyPayout[0] = totalMoney.divide(new BigDecimal(iDec));
	   ayyPaperMoneyPayout[1] = (bigMoney.subtract(totalMoney)).divide(new BigDecimal(iDec));
		
	   TcnLog.getInstance().LoggerDebug("MdbProtocol", "getPaperMoneyPayout ayyPaperMoneyPayout[0]: " + ayyPaperMoneyPayout[0] + " ayyPaperMoneyPayout[1]: " + ayyPaperMoneyPayout[1]);	
		
	  return ayyPaperMoneyPayout;
	}
	
	/**判断现有硬币能否凑出该金额
	 * @param money 金额
	 */
	private boolean isHasCoinMoney(BigDecimal money) {
		
		// Coin version of isHasPaperMoney, scaled by the coin setting; it needs an exact greedy
		// match.
		boolean bRet = false;
		
		if(m_infoListCoin.size() < 1 )
			return bRet;
		
		int iDec = 1;
		if(DECIMALS_COUNT_ONE == m_iDecCoinCount)
		  iDec = 10;
		else if(DECIMALS_COUNT_TWO == m_iDecCoinCount)
		  iDec = 100;
		
		int coinSize = m_infoListCoin.size();
	    int[] values = new int[coinSize];
	    int[] counts = new int[coinSize];
	    
	    MdbInfoBean mMdbInfoBean = null;
	    for(int i = 0; i < coinSize; i++)
		{
	    	mMdbInfoBean = m_infoListCoin.get(i);
	    	values[i] = mMdbInfoBean.getSingleValue();
	    	counts[i] = mMdbInfoBean.getCount();
		}
	    
	   int[] num =  change(money.multiply(new BigDecimal(iDec)).intValue(), values, counts);
	   
	   BigDecimal totalMoney = new BigDecimal("0");
	   BigDecimal mBigDecimal = null;
	   for(int i = 0; i < num.length; i++)
	   { 
		   if(num[i] > 0)
		   {
		     mBigDecimal = new BigDecimal(String.valueOf(values[i])).multiply(new BigDecimal(num[i]));
		     totalMoney = totalMoney.add(mBigDecimal);
		   }
		   
		 TcnLog.getInstance().LoggerDebug("MdbProtocol", "isHasCoinMoney 需要面额为"+values[i]+"的硬币" + num[i] + "枚 totalMoney: " + totalMoney + " has count: " + counts[i]);
	   } 
	  
	   if(totalMoney.compareTo(money.multiply(new BigDecimal(iDec))) == 0)
	   {
		 bRet = true;
	   }
	   
	  return bRet;
	}
	
	private BigDecimal[] getCoinMoneyPayout(BigDecimal money) {
		
		// Coin version of getPaperMoneyPayout: it returns what coins can cover and the rest, and
		// [0, 0] for an empty list.
		BigDecimal[] ayyCoinMoneyPayout = new BigDecimal[2];
		ayyCoinMoneyPayout[0] = new BigDecimal(String.valueOf(0));
		ayyCoinMoneyPayout[1] = new BigDecimal(String.valueOf(0));
		
		if(m_infoListCoin.size() < 1 )
			return ayyCoinMoneyPayout;
		
		int iDec = 1;
		if(DECIMALS_COUNT_ONE == m_iDecCoinCount)
		  iDec = 10;
		else if(DECIMALS_COUNT_TWO == m_iDecCoinCount)
		  iDec = 100;
		
		int coinSize = m_infoListCoin.size();
	    int[] values = new int[coinSize];
	    int[] counts = new int[coinSize];
	    
	    MdbInfoBean mMdbInfoBean = null;
	    for(int i = 0; i < coinSize; i++)
		{
	    	mMdbInfoBean = m_infoListCoin.get(i);
	    	values[i] = mMdbInfoBean.getSingleValue();
	    	counts[i] = mMdbInfoBean.getCount();
		}
	    
	    BigDecimal bigMoney = money.multiply(new BigDecimal(iDec));
	    
	   int[] num =  change(bigMoney.intValue(), values, counts);
	   
	   BigDecimal totalMoney = new BigDecimal("0");
	   BigDecimal mBigDecimal = null;
	   for(int i = 0; i < num.length; i++)
	   { 
		   if(num[i] > 0)
		   {
		     mBigDecimal = new BigDecimal(String.valueOf(values[i])).multiply(new BigDecimal(String.valueOf(num[i])));
		     totalMoney = totalMoney.add(mBigDecimal);
		   }
		   
		 TcnLog.getInstance().LoggerDebug("MdbProtocol", "getCoinMoneyPayout 需要面额为"+values[i]+"的硬币" + num[i] + "枚 totalMoney: " + totalMoney + " has count: " + counts[i]);
	   } 
	  
	   ayyCoinMoneyPayout[0] = totalMoney.divide(new BigDecimal(iDec));
	   ayyCoinMoneyPayout[1] = (bigMoney.subtract(totalMoney)).divide(new BigDecimal(iDec));
	  
	   TcnLog.getInstance().LoggerDebug("MdbProtocol", "getCoinMoneyPayout ayyCoinMoneyPayout[0]: " + ayyCoinMoneyPayout[0] + " ayyCoinMoneyPayout[1]: " + ayyCoinMoneyPayout[1]);
		
	  return ayyCoinMoneyPayout;
	}

    /**
     * 找零
     * @param money 金额
     */
    public void payOutCash(BigDecimal money) {
        // Entry point for giving change. It refuses or posts a tip while a payout is in progress
        // or too recent. Otherwise it checks the balance and coin coverage, stamps the payout
        // time, and picks a note, coin or mixed plan from the last inventory reports. Each plan
        // starts with one payOutPaperMoney or payOutCoin call; the replies carry it on.
        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash() money: " + money);
        if (money.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // Blocked: the app gets CMD_SHORT_CHANGE when the balance is too low, otherwise
        // CMD_TIPS_CHANGING during a payout or CMD_TIPS_CHANGE_WAIT just after one.
        if (isCanNotPayOut()) {
            if (m_dPayBalance.compareTo(money) < 0) {//余额不足
                sendData(true, CMD_SHORT_CHANGE, -1, -1, String.valueOf(m_dPayBalance));
            } else {
                if (m_bPayOuting) {
                    sendData(true, CMD_TIPS_CHANGING, -1, -1, null);
                } else {
                    sendData(true, CMD_TIPS_CHANGE_WAIT, -1, -1, null);
                }
            }
            return;
        }
        // An unexpired payout returns silently here; a running note payout posts a tip instead.
        if (m_bPayOuting) {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash() m_bPayOuting: " + m_bPayOuting + " money: " + money);
            return;
        } else if (m_bPayOutingPaper) {
            sendData(true, CMD_TIPS_PAPER_CHANGING, -1, -1, null);
            return;
        }
        if (Math.abs(System.currentTimeMillis() - m_lastTime) > 20000L) {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash() m_lastTime: " + m_lastTime);
        }

        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash() money: " + money
                + " m_iPayMedthod: " + m_iPayMedthod + " m_dBalancePaper: " + m_dBalancePaper + " m_dBalanceCoin: " + m_dBalanceCoin
                + " m_dPayBalance: " + m_dPayBalance + " m_dCoinPreStorage: " + m_dCoinPreStorage + " m_dPaperPreStorage: " + m_dPaperPreStorage);
        if (money.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        if (m_dPayBalance.compareTo(money) < 0) {//余额不足
            sendData(true, CMD_SHORT_CHANGE, -1, -1, String.valueOf(m_dPayBalance));
            return;
        }

        // Unless note change is enabled (types 1 and 2), coins alone must be able to make the
        // exact amount, or the request fails with CMD_SHORT_CHANGE.
        if (!((m_iPaperChangeType >= 1 && m_iPaperChangeType < 3) || isHasCoinMoney(money))) {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash isHasCoinMoneyPreAndSubMoney false money: " + money);
            sendData(true, CMD_SHORT_CHANGE, -1, -1, String.valueOf(m_dPayBalance));
            return;
        }
        m_iPayOutCount = 0;
        BigDecimal fOutCoinMoney = getPayOutCoinMoney();
        BigDecimal fOutPaperMoney = getPayOutPaperMoney();
        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash() fOutCoinMoney: " + fOutCoinMoney + " fOutPaperMoney: " + fOutPaperMoney + " m_iDecCoinCount: " + m_iDecCoinCount + " m_iDecPaperMoneyCount: " + m_iDecPaperMoneyCount);

        // These stamps and the cleared receipt flag make isCanNotPayOut report a block until the
        // board answers, so a second payOutCash in quick succession only posts a tip.
        m_lDoCurrentTime = System.currentTimeMillis();
        m_payOutLastTime = System.currentTimeMillis();
        m_bReceviedMsg = false;
        // No note change: coins pay the full amount, or the app gets CMD_SHORT_CHANGE_COIN.
        if (m_iPaperChangeType < 1) {//没有纸币找零器
            if (isHasCoinMoney(money)) {
                payOutCoin(money);
            } else {
                TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash PAY_MEDTHOD_COIN else");
                sendData(true, CMD_SHORT_CHANGE_COIN, -1, -1, String.valueOf(m_dBalanceCoin));
            }
            return;
        }

        m_strRemainCoinPayout = null;
        m_iPayOutType = PAYOUT_TYPE_NONE;
        // Paid with notes last. Example: 17.5 splits into [15, 2.5]. If coins can make 2.5, notes
        // go first and "2.5" waits in m_strRemainCoinPayout. Otherwise the roles swap, with notes
        // making 2.5 and coins 15. Failing both, coins pay everything, or the app gets a note
        // shortage.
        if (PAY_MEDTHOD_PAPER == m_iPayMedthod) {//支付方式纸币
            BigDecimal[] PaperMoneyPayout = getPaperMoneyPayout(money);//获取纸币找零的纸币与硬币本金
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash PAY_MEDTHOD_PAPER PaperMoneyPayout[0]: " + PaperMoneyPayout[0] + " PaperMoneyPayout[1]: " + PaperMoneyPayout[1]);
            if (PaperMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0 && PaperMoneyPayout[1].compareTo(BigDecimal.ZERO) > 0) {
                if (isHasCoinMoney(PaperMoneyPayout[1])) {
                    m_iPayOutType = PAYOUT_TYPE_PAPER_AND_COIN;
                    m_strRemainCoinPayout = PaperMoneyPayout[1].toString();
                    setPaperChangeListData(PaperMoneyPayout[0]);
                    BigDecimal firstPayoutPaperMoney = null;
                    // With a queue (type 2), only the first note is requested now and the 53 end
                    // reply requests the rest; with type 1 the whole note part goes in one
                    // command.
                    if (m_infoListPaperChange.size() > 0) {
                        firstPayoutPaperMoney = new BigDecimal(String.valueOf(m_infoListPaperChange.get(0)));
                        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 1 firstPayoutPaperMoney: " + firstPayoutPaperMoney);
                        payOutPaperMoney(firstPayoutPaperMoney);
                    } else {
                        payOutPaperMoney(PaperMoneyPayout[0]);
                    }
                } else if (isHasPaperMoney(PaperMoneyPayout[1]) && isHasCoinMoney(PaperMoneyPayout[0])) {
                    m_iPayOutType = PAYOUT_TYPE_PAPER_AND_COIN;
                    m_strRemainCoinPayout = PaperMoneyPayout[0].toString();
                    setPaperChangeListData(PaperMoneyPayout[1]);
                    BigDecimal firstPayoutPaperMoney = null;
                    if (m_infoListPaperChange.size() > 0) {
                        firstPayoutPaperMoney = new BigDecimal(String.valueOf(m_infoListPaperChange.get(0)));
                        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 2 firstPayoutPaperMoney: " + firstPayoutPaperMoney);
                        payOutPaperMoney(firstPayoutPaperMoney);
                    } else {
                        payOutPaperMoney(PaperMoneyPayout[1]);
                    }
                } else {
                    if (isHasCoinMoney(money)) {//如果硬币够
                        m_iPayOutType = PAYOUT_TYPE_COIN;
                        payOutCoin(money);
                    } else {
                        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 4 CMD_SHORT_CHANGE_PAPER");
                        sendData(true, CMD_SHORT_CHANGE_PAPER, -1, -1, String.valueOf(m_dBalancePaper));
                    }
                }
            } else if (PaperMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0) {//纸币找零
                m_iPayOutType = PAYOUT_TYPE_PAPER;
                setPaperChangeListData(PaperMoneyPayout[0]);
                BigDecimal firstPayoutPaperMoney = null;
                if (m_infoListPaperChange.size() > 0) {
                    firstPayoutPaperMoney = new BigDecimal(String.valueOf(m_infoListPaperChange.get(0)));
                    TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash firstPayoutPaperMoney: " + firstPayoutPaperMoney);
                    payOutPaperMoney(firstPayoutPaperMoney);
                } else {
                    payOutPaperMoney(PaperMoneyPayout[0]);
                }
            } else if (PaperMoneyPayout[1].compareTo(BigDecimal.ZERO) > 0) {
                if (isHasCoinMoney(PaperMoneyPayout[1])) {
                    m_iPayOutType = PAYOUT_TYPE_COIN;
                    payOutCoin(money);
                } else {
                    TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 5 CMD_SHORT_CHANGE_PAPER");
                    sendData(true, CMD_SHORT_CHANGE_PAPER, -1, -1, String.valueOf(m_dBalancePaper));
                }
            } else {
                // Reached when m_infoListPaper is empty. Coins then pay only the part their plan
                // covers; with no coverage the app gets CMD_SHORT_CHANGE_PAPER.
                BigDecimal[] CoinMoneyPayout = getCoinMoneyPayout(money);
                TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 6 CMD_SHORT_CHANGE_PAPER else CoinMoneyPayout[0]: " + CoinMoneyPayout[0] + " CoinMoneyPayout[1]: " + CoinMoneyPayout[1]);
                if (CoinMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0) {//硬币找零
                    m_iPayOutType = PAYOUT_TYPE_COIN;
                    payOutCoin(CoinMoneyPayout[0]);
                } else {
                    TcnLog.getInstance().LoggerDebug("MdbProtocol", "payOutCash 6 CMD_SHORT_CHANGE_PAPER else");
                    sendData(true, CMD_SHORT_CHANGE_PAPER, -1, -1, String.valueOf(m_dBalancePaper));
                }
            }
        } else if (PAY_MEDTHOD_COIN == m_iPayMedthod) {
            // Paid with coins last: the same decisions as above with the roles of coins and notes
            // exchanged, and shortages reported as CMD_SHORT_CHANGE_COIN.
            BigDecimal[] CoinMoneyPayout = getCoinMoneyPayout(money);//获取硬币找零的纸币与硬币本金
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash PAY_MEDTHOD_COIN CoinMoneyPayout[0]: " + CoinMoneyPayout[0] + " CoinMoneyPayout[1]: " + CoinMoneyPayout[1]);
            if (CoinMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0 && CoinMoneyPayout[1].compareTo(BigDecimal.ZERO) > 0) {
                if (isHasPaperMoney(CoinMoneyPayout[1])) {
                    m_iPayOutType = PAYOUT_TYPE_PAPER_AND_COIN;
                    m_strRemainCoinPayout = CoinMoneyPayout[0].toString();
                    setPaperChangeListData(CoinMoneyPayout[1]);
                    BigDecimal firstPayoutPaperMoney = null;
                    if (m_infoListPaperChange.size() > 0) {
                        firstPayoutPaperMoney = new BigDecimal(String.valueOf(m_infoListPaperChange.get(0)));
                        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 3 firstPayoutPaperMoney: " + firstPayoutPaperMoney);
                        payOutPaperMoney(firstPayoutPaperMoney);
                    } else {
                        payOutPaperMoney(CoinMoneyPayout[1]);
                    }
                } else if (isHasCoinMoney(CoinMoneyPayout[1]) && isHasPaperMoney(CoinMoneyPayout[0])) {
                    m_iPayOutType = PAYOUT_TYPE_PAPER_AND_COIN;
                    m_strRemainCoinPayout = CoinMoneyPayout[1].toString();
                    setPaperChangeListData(CoinMoneyPayout[0]);
                    BigDecimal firstPayoutPaperMoney = null;
                    if (m_infoListPaperChange.size() > 0) {
                        firstPayoutPaperMoney = new BigDecimal(String.valueOf(m_infoListPaperChange.get(0)));
                        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 4 firstPayoutPaperMoney: " + firstPayoutPaperMoney);
                        payOutPaperMoney(firstPayoutPaperMoney);
                    } else {
                        payOutPaperMoney(CoinMoneyPayout[0]);
                    }
                } else {
                    if (isHasPaperMoney(money)) {//如果纸币够
                        m_iPayOutType = PAYOUT_TYPE_PAPER;
                        payOutPaperMoney(money);
                    } else {
                        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 8 CMD_SHORT_CHANGE_COIN");
                        sendData(true, CMD_SHORT_CHANGE_COIN, -1, -1, String.valueOf(m_dBalanceCoin));
                    }
                }
            } else if (CoinMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0) {//硬币找零
                m_iPayOutType = PAYOUT_TYPE_COIN;
                payOutCoin(CoinMoneyPayout[0]);
            } else if (CoinMoneyPayout[1].compareTo(BigDecimal.ZERO) > 0) {
                if (isHasPaperMoney(CoinMoneyPayout[1])) {
                    m_iPayOutType = PAYOUT_TYPE_PAPER;
                    setPaperChangeListData(CoinMoneyPayout[1]);
                    BigDecimal firstPayoutPaperMoney = null;
                    if (m_infoListPaperChange.size() > 0) {
                        firstPayoutPaperMoney = new BigDecimal(String.valueOf(m_infoListPaperChange.get(0)));
                        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 5 firstPayoutPaperMoney: " + firstPayoutPaperMoney);
                        payOutPaperMoney(firstPayoutPaperMoney);
                    } else {
                        payOutPaperMoney(CoinMoneyPayout[1]);
                    }
                } else {
                    TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 9 CMD_SHORT_CHANGE_COIN");
                    sendData(true, CMD_SHORT_CHANGE_COIN, -1, -1, String.valueOf(m_dBalanceCoin));
                }
            } else {
                BigDecimal[] PaperMoneyPayout = getPaperMoneyPayout(money);
                TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 10 CMD_SHORT_CHANGE_COIN else PaperMoneyPayout[0]: " + PaperMoneyPayout[0] + " PaperMoneyPayout[1]: " + PaperMoneyPayout[1]);
                if (PaperMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0) {//纸币找零
                    m_iPayOutType = PAYOUT_TYPE_PAPER;
                    setPaperChangeListData(PaperMoneyPayout[0]);
                    BigDecimal firstPayoutPaperMoney = null;
                    if (m_infoListPaperChange.size() > 0) {
                        firstPayoutPaperMoney = new BigDecimal(String.valueOf(m_infoListPaperChange.get(0)));
                        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 11 firstPayoutPaperMoney: " + firstPayoutPaperMoney);
                        payOutPaperMoney(firstPayoutPaperMoney);
                    } else {
                        payOutPaperMoney(PaperMoneyPayout[0]);
                    }
                } else {
                    sendData(true, CMD_SHORT_CHANGE_COIN, -1, -1, String.valueOf(m_dBalanceCoin));
                    TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 12 CMD_SHORT_CHANGE_COIN else");
                }
            }
        } else {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash else m_iPayMedthod: " + m_iPayMedthod + " money: " + money);
            // No payment method recorded yet: the whole amount goes out as notes, still subject to
            // payOutPaperMoney's check against the note balance.
            payOutPaperMoney(money);//支付方式未设置时，出纸币
        }
    }

    public void setm_iPayMedthod(int payTaype) {
        m_iPayMedthod = payTaype;
    }

    public void payOutCashBalance(BigDecimal balance) {
        // Pays out the given amount through the same checks as payOutCash.
        payOutCash(balance);
    }

    public void payOutCashBalance() {
        // Pays out the whole current balance; key presses 59 to 63 and a 50 frame call this.
        payOutCash(m_dPayBalance);
    }

    //命令0x59，数据1，最后一字节为校验
    public void enableKwyboard() {
        // Written without a busy check or a m_currentSendMsg update, and requires init, because
        // writeData uses m_WriteThread without a null check.
        byte[] bCmdData = new byte[4];
        bCmdData[0] = 89;
        bCmdData[1] = 1;
        bCmdData[2] = 1;
        bCmdData[3] = 91;
        writeData(CMD_ENABLE_KEYBOARD, bCmdData);
    }

    //命令0x59，数据0，最后一字节为校验
    public void disableKwyboard() {
        byte[] bCmdData = new byte[4];
        bCmdData[0] = 89;
        bCmdData[1] = 1;
        bCmdData[2] = 0;
        bCmdData[3] = 90;
        writeData(35, bCmdData);
    }

    //判断是否以已知的命令字开头
    private boolean isCmdStartData(String hexCmdData) {
        // 0x51 and 0x58 are not listed, so text starting with them is skipped one byte at a time
        // by protocolAnalyse. The match is case-sensitive.
        boolean bRet = false;
        if (null != hexCmdData && hexCmdData.length() >= 2) {
            if (hexCmdData.startsWith("41")) {
                bRet = true;
            } else if (hexCmdData.startsWith("42")) {
                bRet = true;
            } else if (hexCmdData.startsWith("43")) {
                bRet = true;
            } else if (hexCmdData.startsWith("44")) {
                bRet = true;
            } else if (hexCmdData.startsWith("45")) {
                bRet = true;
            } else if (hexCmdData.startsWith("46")) {
                bRet = true;
            } else if (hexCmdData.startsWith("47")) {
                bRet = true;
            } else if (hexCmdData.startsWith("48")) {
                bRet = true;
            } else if (hexCmdData.startsWith("49")) {
                bRet = true;
            } else if (hexCmdData.startsWith("4A")) {
                bRet = true;
            } else if (hexCmdData.startsWith("4B")) {
                bRet = true;
            } else if (hexCmdData.startsWith("4C")) {
                bRet = true;
            } else if (hexCmdData.startsWith("4D")) {
                bRet = true;
            } else if (hexCmdData.startsWith("4E")) {
                bRet = true;
            } else if (hexCmdData.startsWith("4F")) {
                bRet = true;
            } else if (hexCmdData.startsWith("50")) {
                bRet = true;
            } else if (hexCmdData.startsWith("52")) {
                bRet = true;
            } else if (hexCmdData.startsWith("53")) {
                bRet = true;
            } else if (hexCmdData.startsWith("54")) {
                bRet = true;
            } else if (hexCmdData.startsWith("55")) {
                bRet = true;
            } else if (hexCmdData.startsWith("56")) {
                bRet = true;
            } else if (hexCmdData.startsWith("57")) {
                bRet = true;
            } else if (hexCmdData.startsWith("59")) {
                bRet = true;
            } else if (hexCmdData.startsWith("5A")) {
                bRet = true;
            }
            return bRet;
        }
        return bRet;
    }

    //命令(1字节) + 长度(1字节) + 数据 + 校验(1字节)，计算校验
    private String getCheckData(String hexCmdData) {
        // Example: "48010C55" splits into cmd "48", length "01" and data "0C", and the computed
        // check is "55". Input shorter than 8 characters gives "".
        String strCheck = "";
        if (null != hexCmdData && hexCmdData.length() >= 8) {
            String cmd = hexCmdData.substring(0, 2);
            String lengthData = hexCmdData.substring(2, 4);
            String data = hexCmdData.substring(4, hexCmdData.length() - 2);
            strCheck = getCheckSum(cmd, lengthData, data);
            return strCheck;
        }
        return strCheck;
    }

    /**
     * Valid when the last two characters equal the recomputed check, ignoring case. Frames shorter
     * than 8 characters (4 bytes) are never valid.
     */
    private boolean isValidCmd(String hexCmdData) {
        boolean bRet = false;
        if (null != hexCmdData && hexCmdData.length() >= 8) {
            int iCmdLength = hexCmdData.length();
            String checkData = hexCmdData.substring(iCmdLength - 2, iCmdLength);
            if (checkData.equalsIgnoreCase(getCheckData(hexCmdData))) {
                bRet = true;
            }
            return bRet;
        }
        return bRet;
    }

    //金额信息格式: 变化金额|变化前金额|变化后金额
    public String getChangeAmount(String amountInfo) {
        // Exactly three parts are required: "1|2" and "1|2|3|4" give null, and so does "1|2|",
        // since split drops trailing empty parts. The payout events build this text as
        // undelivered|planned|reply amount.
        if (null != amountInfo && amountInfo.contains("|")) {
            String[] amountArry = amountInfo.split("\\|");
            if (amountArry.length != 3) {
                return null;
            }
            return amountArry[0];
        }
        return null;
    }

    public String getChangeAgoAmount(String amountInfo) {
        if (null != amountInfo && amountInfo.contains("|")) {
            String[] amountArry = amountInfo.split("\\|");
            if (amountArry.length != 3) {
                return null;
            }
            return amountArry[1];
        }
        return null;
    }

    public String getChangeAfterAmount(String amountInfo) {
        if (null != amountInfo && amountInfo.contains("|")) {
            String[] amountArry = amountInfo.split("\\|");
            if (amountArry.length != 3) {
                return null;
            }
            return amountArry[2];
        }
        return null;
    }

    /**
     * Only these six codes are recognised; anything else gives -1 with no side effects.
     */
    private int getStatus(String hexStatus) {
        int iStatus = -1;
        if ("00".equals(hexStatus)) {
            iStatus = STATUS_SUCCESS;
        } else if ("10".equals(hexStatus)) {
            iStatus = STATUS_PAPERMONEY_NOTEXIST;
            m_bPaperAllEnable = false;
            m_bPaperDeviceExist = false;
        } else if ("11".equals(hexStatus)) {
            m_bCoinAllEnable = false;
            iStatus = STATUS_COIN_NOTEXIST;
            m_bCoinDeviceExist = false;
        } else if ("12".equals(hexStatus)) {
            iStatus = STATUS_NOCASH_DEVICE_NOTEXIST;
            m_bCardDeviceExist = false;
        } else if ("20".equals(hexStatus)) {
            iStatus = STATUS_WAIT_OVERTIME;
        } else if ("21".equals(hexStatus)) {
            iStatus = STATUS_REQ_RESEND;
        }
        return iStatus;
    }

    private void removeCashInfo(int slotNo, String amount) {
        // Compares amounts in units of 0.01, so "2.5" and "2.50" both become 250. Only the first
        // entry with the same slot and amount is removed.
        if (null != m_MdbCashTradeInfoList && m_MdbCashTradeInfoList.size() >= 1 && isValidPrice(amount)) {
            TcnLog.getInstance().LoggerDebug("MdbProtocol", "removeCashInfo slotNo: " + slotNo + " amount: " + amount);
            //按分比较金额
            int iAmount = new BigDecimal(amount).multiply(new BigDecimal(String.valueOf(100))).intValue();
            MdbTradeInfo mInfo = null;
            for (MdbTradeInfo info : m_MdbCashTradeInfoList) {
                if (new BigDecimal(info.getAmount()).multiply(new BigDecimal(String.valueOf(100))).intValue() == iAmount
                        && info.getSlotNo() == slotNo) {
                    mInfo = info;
                    break;
                }
            }
            if (mInfo != null) {
                m_MdbCashTradeInfoList.remove(mInfo);
            }
            return;
        }
    }

    private void removeCardShipInfo(int slotNo, String tradeNo) {
        // Matches by trade number only; the slot is used just for the log. A null or empty trade
        // number removes nothing.
        if (null != m_MdbCardShipInfoList && m_MdbCardShipInfoList.size() >= 1 && !TextUtils.isEmpty(tradeNo)) {
            TcnLog.getInstance().LoggerDebug("MdbProtocol", "removeCardShipInfo slotNo: " + slotNo + " tradeNo: " + tradeNo);
            MdbTradeInfo mInfo = null;
            for (MdbTradeInfo info : m_MdbCardShipInfoList) {
                if (tradeNo.equals(info.getTradeNo())) {
                    mInfo = info;
                    break;
                }
            }
            if (mInfo != null) {
                m_MdbCardShipInfoList.remove(mInfo);
            }
            return;
        }
    }

	/**
	 * Frame layout: command byte, length byte, that many data bytes, then a check byte. In hex
	 * text that is 6 + 2 × length characters: "48010C55" has length 01, so 8 characters.
	 */
	public void protocolAnalyse(String hexCmdData) {
		if (null != hexCmdData && hexCmdData.length() > 0) {
			m_read_sbuff.append(hexCmdData);
			int iDataLength = m_read_sbuff.length();
			// At least 8 characters are needed before any parsing, so a complete frame with length
			// 0 waits for more text.
			if (iDataLength < 8) {
				return;
			}

			int iCmdLength = 0;
			try {
				while (m_read_sbuff.length() >= 8) {
					// Unknown start: one byte (two characters) is dropped and the scan resumes,
					// which resynchronises after noise.
					if (!isCmdStartData(m_read_sbuff.toString())) {
						m_read_sbuff.delete(0, 2);
						continue;
					}
					String lengthData = m_read_sbuff.substring(2, 4);
					iCmdLength = 6 +  Integer.parseInt(lengthData,16) * 2;
					// Incomplete frame: the text stays buffered for the next call.
					if (m_read_sbuff.length() < iCmdLength) {
						break;
					}
					String cmd = m_read_sbuff.substring(0, iCmdLength);
					// A bad check byte also drops only the first byte, so a corrupt frame is shed
					// one byte at a time.
					if (!isValidCmd(cmd)) {
						m_read_sbuff.delete(0, 2);
						continue;
					}
					// The frame is removed before it is handled, so a frame that throws in
					// commondAnalyse is not seen again.
					m_read_sbuff.delete(0, iCmdLength);
					commondAnalyse(cmd);
				}
			} catch (Exception e) {
				e.printStackTrace();
				TcnLog.getInstance().LoggerError("MdbProtocol","protocolAnalyse() " + "Exception e: " + e + " m_read_sbuff: " +m_read_sbuff);
				// Any exception, including parse errors inside commondAnalyse, discards all
				// buffered text, including frames queued behind the failing one.
				m_read_sbuff.delete(0, m_read_sbuff.length());
			}
		} else {
			TcnLog.getInstance().LoggerError("MdbProtocol","protocolAnalyse() " +"hexCmdData: " +hexCmdData + " m_read_sbuff: " + m_read_sbuff);
		}
	}

	/**
	 * Handles one complete, checked frame, dispatching on its command byte. Each frame cancels a
	 * pending CMD_OVERTIME and marks data as received before anything else.
	 */
	private void commondAnalyse(String cmdData) {
		TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse() "+"cmdData: "+cmdData + " getCmdType: " + m_currentSendMsg.getCmdType());
		removeDataDelay(CMD_OVERTIME);
		m_lastTime = System.currentTimeMillis();
		m_bReceviedData = true;
		m_bReceviedMsg = true;
		boolean bReSend = false;
		// Status is the first data byte, characters 4 to 6; every frame reaching here has at least
		// 8 characters.
		String status = cmdData.substring(4, 6);
		// A resend request releases the busy flag and sends the current message again while its
		// count is below 6. The count is raised each time and kept across resends, because this
		// return skips the reset below.
		if (CMD_DATA_RESEND.equals(cmdData)) {
			if (m_iReSendCount < 3)
			{
				m_iReSendCount++;
				bReSend = true;
			}
			else
			{
				m_iReSendCount = 0;
			}
			m_WriteThread.setBusy(false);
			TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse() " + "getCurrentCount: " + m_currentSendMsg.getCurrentCount());
			if (m_currentSendMsg.getCurrentCount() < 6) {
				m_currentSendMsg.setCurrentCount(m_currentSendMsg.getCurrentCount() + 1);
				sendDatas(m_currentSendMsg);
			}
			return;
		}
		// Any other frame ends the resend sequence: the current message's count and m_iReSendCount
		// go back to 0.
		m_currentSendMsg.setCurrentCount(0);
		m_iReSendCount = 0;
		if (cmdData.startsWith("46")) {
			// The enable flag follows what was last requested, not the reply.
			if (STATUS_DEVICE_OPEN == m_iStatusPaperMoney)
			{
				m_bPaperAllEnable = true;
			}
			else
			{
				m_bPaperAllEnable = false;
			}
			// Status 00 resets the absence counter and 10 raises it up to 100; other statuses
			// leave it alone, so the heartbeat's view of the device changes only on these two
			// codes.
			if ("00".equals(status))
			{
				m_bPaperDeviceExist = true;
				m_iPaperDeviceNotExistCount = 0;
			}
			else if ("10".equals(status))
			{
				m_bPaperDeviceExist = false;
				m_iPaperDeviceNotExistCount++;
				if (m_iPaperDeviceNotExistCount > 100)
				{
					m_iPaperDeviceNotExistCount = 100;
				}
			}
			// The event carries getStatus in arg1, the requested open or close state in arg2 and
			// the raw frame as obj.
			sendData(false, CMD_OPEN_PAPER_MONEYAll, getStatus(status), m_iStatusPaperMoney, cmdData);
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("47")) {
			// Coin enable reply, handled like the note one but with status 11 meaning absent.
			if (STATUS_DEVICE_OPEN == m_iStatusCoin)
			{
				m_bCoinAllEnable = true;
			}
			else
			{
				m_bCoinAllEnable = false;
			}
			if ("00".equals(status))
			{
				m_bCoinDeviceExist = true;
				m_iCoinDeviceNotExistCount = 0;
			}
			else if ("11".equals(status))
			{
				m_bCoinDeviceExist = false;
				m_iCoinDeviceNotExistCount++;
				if (m_iCoinDeviceNotExistCount > 100)
				{
					m_iCoinDeviceNotExistCount = 100;
				}
			}
			sendData(false, CMD_OPEN_COINAll, getStatus(status), m_iStatusCoin, cmdData);
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("48")) {
			// The 48 prefix answers both the card query and the note query; the type of the
			// current message decides which.
			if (m_currentSendMsg.getCmdType() == CMD_QUERY_CARD)
			{
				// A short card reply (fewer than 10 characters) carries only presence: status 12
				// means absent, anything else present.
				if (cmdData.length() < 10)
				{
					if ("12".equals(status))
					{
						m_iCardDeviceNotExistCount++;
						if (m_iCardDeviceNotExistCount > 100)
						{
							m_iCardDeviceNotExistCount = 100;
						}
						m_bCardDeviceExist = false;
					}
					else
					{
						m_bCardDeviceExist = true;
						m_iCardDeviceNotExistCount = 0;
					}
					m_WriteThread.setBusy(false);
					return;
				}

				// A long card reply holds a two-byte divisor at characters 8 to 12 and a decimal
				// code at 12 to 14. Only the decimal code is kept, for scaling card prices.
				int iDivisor = (int) TcnUtility.hexStringToDecimal(cmdData.substring(8, 12));
				String deciPot = cmdData.substring(12,14);
				String moneyTypeCount = cmdData.substring(14,16);
				int iDec = 1;
				if (deciPot.equals("01"))
				{
					m_iDecCardCount = DECIMALS_COUNT_ONE;
					iDec = 10;
				}
				else if (deciPot.equals("02"))
				{
					m_iDecCardCount = DECIMALS_COUNT_TWO;
					iDec = 100;
				}
				else if (deciPot.equals("00"))
				{
					m_iDecCardCount = DECIMALS_COUNT_ZERO;
				}
				if ("12".equals(status))
				{
					m_iCardDeviceNotExistCount++;
					if (m_iCardDeviceNotExistCount > 100)
					{
						m_iCardDeviceNotExistCount = 100;
					}
					m_bCardDeviceExist = false;
				}
				else
				{
					m_bCardDeviceExist = true;
					m_iCardDeviceNotExistCount = 0;
				}
				// The event reports the card decimal setting in arg2 and the raw frame as obj.
				sendData(false, CMD_QUERY_CARD, getStatus(status), m_iDecCardCount, cmdData);
				m_WriteThread.setBusy(false);
				return;
			}
			// Note reports are ignored until a 46 reply has confirmed the device.
			if (!m_bPaperDeviceExist)
			{
				m_WriteThread.setBusy(false);
				return;
			}
			if (cmdData.length() < 12)
			{
				m_WriteThread.setBusy(false);
				return;
			}
			// Note report layout: divisor at characters 8 to 12, decimal code at 12 to 14, channel
			// count at 14 to 16. Each channel then has a one-byte value and a two-byte count, 6
			// characters per channel starting at 16.
			int iDivisor = (int) TcnUtility.hexStringToDecimal(cmdData.substring(8, 12));
			String deciPot = cmdData.substring(12,14);
			String moneyTypeCount = cmdData.substring(14,16);
			int iDec = 1;
			if (deciPot.equals("01"))
			{
				m_iDecPaperMoneyCount = DECIMALS_COUNT_ONE;
				iDec = 10;
			}
			else if (deciPot.equals("02"))
			{
				m_iDecPaperMoneyCount = DECIMALS_COUNT_TWO;
				iDec = 100;
			}
			else if (deciPot.equals("00"))
			{
				m_iDecPaperMoneyCount = DECIMALS_COUNT_ZERO;
			}
			// amountAll stays -1 for a channel count outside 01 to 0A, including 00; then the
			// balance is not touched and no event is posted.
			int count, iSingleValue, amountAll = -1;
			List<Integer> mSingleValueList = new ArrayList<>();
			if (moneyTypeCount.equals("01"))
			{
				// One channel. Example: divisor 5, value byte 02, count 0003 gives value 10 and
				// amount 30; decimal code 01 later gives 3.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(18, 22));
				amountAll = iSingleValue * count;
				setPaperInfo(false, iSingleValue, count);
			}
			else if (moneyTypeCount.equals("02"))
			{
				// Two channels: values at characters 16 and 22, counts at 18 and 24. Example:
				// divisor 5, values 01 and 02, counts 3 and 1 give amount 5×3 + 10×1 = 25, which
				// is 2.5 with code 01.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(22,24), 16) * iDivisor;
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(18, 22));
				amountAll = iSingleValue * count;
				setPaperInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(24, 28));
				amountAll += iSingleValue2 * count;
				// A channel repeating an earlier value in the same frame adds its count to the
				// stored entry; a new value overwrites. Example: two channels of value 10 with
				// counts 3 and 2 store 5.
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue2, count);
				}
			}
			else if (moneyTypeCount.equals("03"))
			{
				// Three channels: values at 16, 22 and 28, each count in the four characters after
				// its value.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(22,24), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(18, 22));
				amountAll = iSingleValue * count;
				setPaperInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(24, 28));
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(30, 34));
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue3, count);
				}
			}
			else if (moneyTypeCount.equals("04"))
			{
				// Four channels: values at 16, 22, 28 and 34; the last count ends at character 40.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(22,24), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(34,36), 16) * iDivisor;
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(18, 22));
				amountAll = iSingleValue * count;
				setPaperInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(24, 28));
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(30, 34));
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(36, 40));
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue4, count);
				}
			}
			else if (moneyTypeCount.equals("05"))
			{
				// Five channels: values at 16, 22, 28, 34 and 40; the last count ends at 46.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(22,24), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(34,36), 16) * iDivisor;
				int iSingleValue5 = Integer.parseInt(cmdData.substring(40,42), 16) * iDivisor;
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(18, 22));
				amountAll = iSingleValue * count;
				setPaperInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(24, 28));
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(30, 34));
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(36, 40));
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue4, count);
				}
				mSingleValueList.add(iSingleValue4);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(42, 46));
				amountAll += iSingleValue5 * count;
				if (mSingleValueList.contains(iSingleValue5))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue5, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue5, count);
				}
			}
			else if (moneyTypeCount.equals("06"))
			{
				// Six channels: values every 6 characters from 16 to 46; the last count ends at
				// 52.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(22,24), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(34,36), 16) * iDivisor;
				int iSingleValue5 = Integer.parseInt(cmdData.substring(40,42), 16) * iDivisor;
				int iSingleValue6 = Integer.parseInt(cmdData.substring(46,48), 16) * iDivisor;

				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(18, 22));
				amountAll = iSingleValue * count;
				setPaperInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(24, 28));
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(30, 34));
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(36, 40));
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue4, count);
				}
				mSingleValueList.add(iSingleValue4);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(42, 46));
				amountAll += iSingleValue5 * count;
				if (mSingleValueList.contains(iSingleValue5))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue5, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue5, count);
				}
				mSingleValueList.add(iSingleValue5);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(48, 52));
				amountAll += iSingleValue6 * count;
				if (mSingleValueList.contains(iSingleValue6))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue6, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue6, count);
				}
			}
			else if (moneyTypeCount.equals("07"))
			{
				// Seven channels: values every 6 characters from 16 to 52; the last count ends at
				// 58.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(22,24), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(34,36), 16) * iDivisor;
				int iSingleValue5 = Integer.parseInt(cmdData.substring(40,42), 16) * iDivisor;
				int iSingleValue6 = Integer.parseInt(cmdData.substring(46,48), 16) * iDivisor;
				int iSingleValue7 = Integer.parseInt(cmdData.substring(52,54), 16) * iDivisor;
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(18, 22));
				amountAll = iSingleValue * count;
				setPaperInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(24, 28));
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(30, 34));
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(36, 40));
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue4, count);
				}
				mSingleValueList.add(iSingleValue4);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(42, 46));
				amountAll += iSingleValue5 * count;
				if (mSingleValueList.contains(iSingleValue5))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue5, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue5, count);
				}
				mSingleValueList.add(iSingleValue5);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(48, 52));
				amountAll += iSingleValue6 * count;
				if (mSingleValueList.contains(iSingleValue6))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue6, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue6, count);
				}
				mSingleValueList.add(iSingleValue6);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(54, 58));
				amountAll += iSingleValue7 * count;
				if (mSingleValueList.contains(iSingleValue7))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue7, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue7, count);
				}
			}
			else if (moneyTypeCount.equals("08"))
			{
				// Eight channels: values every 6 characters from 16 to 58; the last count ends at
				// 64.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(22,24), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(34,36), 16) * iDivisor;
				int iSingleValue5 = Integer.parseInt(cmdData.substring(40,42), 16) * iDivisor;
				int iSingleValue6 = Integer.parseInt(cmdData.substring(46,48), 16) * iDivisor;
				int iSingleValue7 = Integer.parseInt(cmdData.substring(52,54), 16) * iDivisor;
				int iSingleValue8 = Integer.parseInt(cmdData.substring(58,60), 16) * iDivisor;
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(18, 22));
				amountAll = iSingleValue * count;
				setPaperInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(24, 28));
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(30, 34));
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(36, 40));
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue4, count);
				}
				mSingleValueList.add(iSingleValue4);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(42, 46));
				amountAll += iSingleValue5 * count;
				if (mSingleValueList.contains(iSingleValue5))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue5, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue5, count);
				}
				mSingleValueList.add(iSingleValue5);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(48, 52));
				amountAll += iSingleValue6 * count;
				if (mSingleValueList.contains(iSingleValue6))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue6, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue6, count);
				}
				mSingleValueList.add(iSingleValue6);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(54, 58));
				amountAll += iSingleValue7 * count;
				if (mSingleValueList.contains(iSingleValue7))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue7, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue7, count);
				}
				mSingleValueList.add(iSingleValue7);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(60, 64));
				amountAll += iSingleValue8 * count;
				if (mSingleValueList.contains(iSingleValue8))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue8, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue8, count);
				}
			}
			else if (moneyTypeCount.equals("09"))
			{
				// Nine channels: values every 6 characters from 16 to 64; the last count ends at
				// 70.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(22,24), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(34,36), 16) * iDivisor;
				int iSingleValue5 = Integer.parseInt(cmdData.substring(40,42), 16) * iDivisor;
				int iSingleValue6 = Integer.parseInt(cmdData.substring(46,48), 16) * iDivisor;
				int iSingleValue7 = Integer.parseInt(cmdData.substring(52,54), 16) * iDivisor;
				int iSingleValue8 = Integer.parseInt(cmdData.substring(58,60), 16) * iDivisor;
				int iSingleValue9 = Integer.parseInt(cmdData.substring(64,66), 16) * iDivisor;
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(18, 22));
				amountAll = iSingleValue * count;
				setPaperInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(24, 28));
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(30, 34));
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(36, 40));
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue4, count);
				}
				mSingleValueList.add(iSingleValue4);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(42, 46));
				amountAll += iSingleValue5 * count;
				if (mSingleValueList.contains(iSingleValue5))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue5, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue5, count);
				}
				mSingleValueList.add(iSingleValue5);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(48, 52));
				amountAll += iSingleValue6 * count;
				if (mSingleValueList.contains(iSingleValue6))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue6, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue6, count);
				}
				mSingleValueList.add(iSingleValue6);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(54, 58));
				amountAll += iSingleValue7 * count;
				if (mSingleValueList.contains(iSingleValue7))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue7, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue7, count);
				}
				mSingleValueList.add(iSingleValue7);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(60, 64));
				amountAll += iSingleValue8 * count;
				if (mSingleValueList.contains(iSingleValue8))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue8, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue8, count);
				}
				mSingleValueList.add(iSingleValue8);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(66, 70));
				amountAll += iSingleValue9 * count;
				if (mSingleValueList.contains(iSingleValue9))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue9, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue9, count);
				}
			}
			else if (moneyTypeCount.equals("0A"))
			{
				// Ten channels, the most this parser reads: values every 6 characters from 16 to
				// 70; the last count ends at 76.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(22,24), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(34,36), 16) * iDivisor;
				int iSingleValue5 = Integer.parseInt(cmdData.substring(40,42), 16) * iDivisor;
				int iSingleValue6 = Integer.parseInt(cmdData.substring(46,48), 16) * iDivisor;
				int iSingleValue7 = Integer.parseInt(cmdData.substring(52,54), 16) * iDivisor;
				int iSingleValue8 = Integer.parseInt(cmdData.substring(58,60), 16) * iDivisor;
				int iSingleValue9 = Integer.parseInt(cmdData.substring(64,66), 16) * iDivisor;
				int iSingleValue10 = Integer.parseInt(cmdData.substring(70,72), 16) * iDivisor;
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(18, 22));
				amountAll = iSingleValue * count;
				setPaperInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(24, 28));
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(30, 34));
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(36, 40));
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue4, count);
				}
				mSingleValueList.add(iSingleValue4);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(42, 46));
				amountAll += iSingleValue5 * count;
				if (mSingleValueList.contains(iSingleValue5))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue5, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue5, count);
				}
				mSingleValueList.add(iSingleValue5);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(48, 52));
				amountAll += iSingleValue6 * count;
				if (mSingleValueList.contains(iSingleValue6))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue6, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue6, count);
				}
				mSingleValueList.add(iSingleValue6);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(54, 58));
				amountAll += iSingleValue7 * count;
				if (mSingleValueList.contains(iSingleValue7))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue7, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue7, count);
				}
				mSingleValueList.add(iSingleValue7);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(60, 64));
				amountAll += iSingleValue8 * count;
				if (mSingleValueList.contains(iSingleValue8))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue8, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue8, count);
				}
				mSingleValueList.add(iSingleValue8);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(66, 70));
				amountAll += iSingleValue9 * count;
				if (mSingleValueList.contains(iSingleValue9))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue9, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue9, count);
				}
				mSingleValueList.add(iSingleValue9);
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(72, 76));
				amountAll += iSingleValue10 * count;
				if (mSingleValueList.contains(iSingleValue10))
				{
					if (count > 0)
					{
						setPaperInfo(true, iSingleValue10, count);
					}
				}
				else
				{
					setPaperInfo(false, iSingleValue10, count);
				}
				mSingleValueList.add(iSingleValue10);
			}
			if (amountAll > -1)
			{
				// Example: amount 25 with code 01 gives 2.5. A change in balance sets
				// m_bPaperChanged, which stops note payout resends; an equal balance clears it.
				BigDecimal mBlPaper = new BigDecimal(String.valueOf(amountAll)).divide(new BigDecimal(String.valueOf(iDec)));
				if (m_dBalancePaper.compareTo(mBlPaper) != 0)
				{
					m_bPaperChanged = true;
					m_dBalancePaper = mBlPaper;
				}
				else
				{
					m_bPaperChanged = false;
				}
				// The JSON holds every note entry known so far, including values absent from this
				// report, and arg2 carries the note decimal setting.
				Gson gson = new Gson();
				String strJson = gson.toJson(m_infoListPaper);
				TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse() " +"48 m_dBalancePaper: "+m_dBalancePaper + " iDivisor: " + iDivisor);
				sendData(false, CMD_QUERY_PAPER_MONEY, getStatus(status), m_iDecPaperMoneyCount, strJson);
			}
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("49")) {
			// Coin reports check length before device presence, the reverse of the note branch;
			// both checks release busy and ignore the frame.
			if (cmdData.length() < 12)
			{
				m_WriteThread.setBusy(false);
				return;
			}
			if (!m_bCoinDeviceExist)
			{
				m_WriteThread.setBusy(false);
				return;
			}
			// Same header as the note report, but coin channels use a one-byte count: 4 characters
			// per channel starting at 16.
			int iDivisor = (int) TcnUtility.hexStringToDecimal(cmdData.substring(8, 12));
			m_iDivisorCoini = iDivisor;
			String deciPot = cmdData.substring(12,14);
			String moneyTypeCount = cmdData.substring(14,16);
			int iDec = 1;
			if (deciPot.equals("01"))
			{
				m_iDecCoinCount = DECIMALS_COUNT_ONE;
				iDec = 10;
			}
			else if (deciPot.equals("02"))
			{
				m_iDecCoinCount = DECIMALS_COUNT_TWO;
				iDec = 100;
			}
			else if (deciPot.equals("00"))
			{
				m_iDecCoinCount = DECIMALS_COUNT_ZERO;
			}
			int count, iSingleValue, amountAll = -1;
			List<Integer> mSingleValueList = new ArrayList<>();
			if (moneyTypeCount.equals("01"))
			{
				// One channel: value byte at 16 times the divisor, count byte at 18.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				count = Integer.parseInt(cmdData.substring(18,20), 16);
				amountAll = iSingleValue * count;
				setCoinInfo(false, iSingleValue, count);
			}
			else if (moneyTypeCount.equals("02"))
			{
				// Two channels: values at 16 and 20, counts at 18 and 22. Example: divisor 10,
				// values 01 and 05, counts 4 and 2 give 10×4 + 50×2 = 140.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(20,22), 16) * iDivisor;
				count = Integer.parseInt(cmdData.substring(18,20), 16);
				amountAll = iSingleValue * count;
				setCoinInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = Integer.parseInt(cmdData.substring(22,24), 16);
				amountAll += iSingleValue2 * Integer.parseInt(cmdData.substring(22,24), 16);
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue2, count);
				}
			}
			else if (moneyTypeCount.equals("03"))
			{
				// Three channels: values at 16, 20 and 24, each count in the two characters after
				// it.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(20,22), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(24,26), 16) * iDivisor;
				count = Integer.parseInt(cmdData.substring(18,20), 16);
				amountAll = iSingleValue * count;
				setCoinInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = Integer.parseInt(cmdData.substring(22,24), 16);
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = Integer.parseInt(cmdData.substring(26,28), 16);
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue3, count);
				}
			}
			else if (moneyTypeCount.equals("04"))
			{
				// Four channels: values at 16, 20, 24 and 28; the last count ends at 32.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(20,22), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(24,26), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				count = Integer.parseInt(cmdData.substring(18,20), 16);
				amountAll = iSingleValue * count;
				setCoinInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = Integer.parseInt(cmdData.substring(22,24), 16);
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = Integer.parseInt(cmdData.substring(26,28), 16);
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = Integer.parseInt(cmdData.substring(30,32), 16);
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue4, count);
				}
			}
			else if (moneyTypeCount.equals("05"))
			{
				// Five channels: values every 4 characters from 16 to 32; the last count ends at
				// 36.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(20,22), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(24,26), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				int iSingleValue5 = Integer.parseInt(cmdData.substring(32,34), 16) * iDivisor;
				count = Integer.parseInt(cmdData.substring(18,20), 16);
				amountAll = iSingleValue * count;
				setCoinInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = Integer.parseInt(cmdData.substring(22,24), 16);
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = Integer.parseInt(cmdData.substring(26,28), 16);
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = Integer.parseInt(cmdData.substring(30,32), 16);
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue4, count);
				}
				mSingleValueList.add(iSingleValue4);
				count = Integer.parseInt(cmdData.substring(34,36), 16);
				amountAll += iSingleValue5 * count;
				if (mSingleValueList.contains(iSingleValue5))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue5, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue5, count);
				}
			}
			else if (moneyTypeCount.equals("06"))
			{
				// Six channels: values every 4 characters from 16 to 36; the last count ends at
				// 40.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(20,22), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(24,26), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				int iSingleValue5 = Integer.parseInt(cmdData.substring(32,34), 16) * iDivisor;
				int iSingleValue6 = Integer.parseInt(cmdData.substring(36,38), 16) * iDivisor;
				count = Integer.parseInt(cmdData.substring(18,20), 16);
				amountAll = iSingleValue * count;
				setCoinInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = Integer.parseInt(cmdData.substring(22,24), 16);
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = Integer.parseInt(cmdData.substring(26,28), 16);
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = Integer.parseInt(cmdData.substring(30,32), 16);
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue4, count);
				}
				mSingleValueList.add(iSingleValue4);
				count = Integer.parseInt(cmdData.substring(34,36), 16);
				amountAll += iSingleValue5 * count;
				if (mSingleValueList.contains(iSingleValue5))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue5, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue5, count);
				}
				mSingleValueList.add(iSingleValue5);
				count = Integer.parseInt(cmdData.substring(38,40), 16);
				amountAll += iSingleValue6 * count;
				if (mSingleValueList.contains(iSingleValue6))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue6, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue6, count);
				}
			}
			else if (moneyTypeCount.equals("07"))
			{
				// Seven channels. The first value enters the duplicate list before it is stored,
				// which gives the same result as the other branches.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(20,22), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(24,26), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				int iSingleValue5 = Integer.parseInt(cmdData.substring(32,34), 16) * iDivisor;
				int iSingleValue6 = Integer.parseInt(cmdData.substring(36,38), 16) * iDivisor;
				int iSingleValue7 = Integer.parseInt(cmdData.substring(40,42), 16) * iDivisor;
				mSingleValueList.add(iSingleValue);
				amountAll = iSingleValue * Integer.parseInt(cmdData.substring(18,20), 16);
				setCoinInfo(false, iSingleValue, Integer.parseInt(cmdData.substring(18,20), 16));
				count = Integer.parseInt(cmdData.substring(22,24), 16);
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = Integer.parseInt(cmdData.substring(26,28), 16);
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = Integer.parseInt(cmdData.substring(30,32), 16);
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue4, count);
				}
				mSingleValueList.add(iSingleValue4);
				count = Integer.parseInt(cmdData.substring(34,36), 16);
				amountAll += iSingleValue5 * count;
				if (mSingleValueList.contains(iSingleValue5))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue5, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue5, count);
				}
				mSingleValueList.add(iSingleValue5);
				count = Integer.parseInt(cmdData.substring(38,40), 16);
				amountAll += iSingleValue6 * count;
				if (mSingleValueList.contains(iSingleValue6))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue6, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue6, count);
				}
				mSingleValueList.add(iSingleValue6);
				count = Integer.parseInt(cmdData.substring(42,44), 16);
				amountAll += iSingleValue7 * count;
				if (mSingleValueList.contains(iSingleValue7))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue7, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue7, count);
				}
			}
			else if (moneyTypeCount.equals("08"))
			{
				// Eight channels: values every 4 characters from 16 to 44; the last count ends at
				// 48.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(20,22), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(24,26), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				int iSingleValue5 = Integer.parseInt(cmdData.substring(32,34), 16) * iDivisor;
				int iSingleValue6 = Integer.parseInt(cmdData.substring(36,38), 16) * iDivisor;
				int iSingleValue7 = Integer.parseInt(cmdData.substring(40,42), 16) * iDivisor;
				int iSingleValue8 = Integer.parseInt(cmdData.substring(44,46), 16) * iDivisor;
				count = Integer.parseInt(cmdData.substring(18,20), 16);
				amountAll = iSingleValue * count;
				setCoinInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = Integer.parseInt(cmdData.substring(22,24), 16);
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = Integer.parseInt(cmdData.substring(26,28), 16);
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = Integer.parseInt(cmdData.substring(30,32), 16);
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue4, count);
				}
				mSingleValueList.add(iSingleValue4);
				count = Integer.parseInt(cmdData.substring(34,36), 16);
				amountAll += iSingleValue5 * count;
				if (mSingleValueList.contains(iSingleValue5))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue5, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue5, count);
				}
				mSingleValueList.add(iSingleValue5);
				count = Integer.parseInt(cmdData.substring(38,40), 16);
				amountAll += iSingleValue6 * count;
				if (mSingleValueList.contains(iSingleValue6))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue6, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue6, count);
				}
				mSingleValueList.add(iSingleValue6);
				count = Integer.parseInt(cmdData.substring(42,44), 16);
				amountAll += iSingleValue7 * count;
				if (mSingleValueList.contains(iSingleValue7))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue7, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue7, count);
				}
				mSingleValueList.add(iSingleValue7);
				count = Integer.parseInt(cmdData.substring(46,48), 16);
				amountAll += iSingleValue8 * count;
				if (mSingleValueList.contains(iSingleValue8))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue8, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue8, count);
				}
			}
			else if (moneyTypeCount.equals("09"))
			{
				// Nine channels: values every 4 characters from 16 to 48; the last count ends at
				// 52.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(20,22), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(24,26), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				int iSingleValue5 = Integer.parseInt(cmdData.substring(32,34), 16) * iDivisor;
				int iSingleValue6 = Integer.parseInt(cmdData.substring(36,38), 16) * iDivisor;
				int iSingleValue7 = Integer.parseInt(cmdData.substring(40,42), 16) * iDivisor;
				int iSingleValue8 = Integer.parseInt(cmdData.substring(44,46), 16) * iDivisor;
				int iSingleValue9 = Integer.parseInt(cmdData.substring(48,50), 16) * iDivisor;
				count = Integer.parseInt(cmdData.substring(18,20), 16);
				amountAll = iSingleValue * count;
				setCoinInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = Integer.parseInt(cmdData.substring(22,24), 16);
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = Integer.parseInt(cmdData.substring(26,28), 16);
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = Integer.parseInt(cmdData.substring(30,32), 16);
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue4, count);
				}
				mSingleValueList.add(iSingleValue4);
				count = Integer.parseInt(cmdData.substring(34,36), 16);
				amountAll += iSingleValue5 * count;
				if (mSingleValueList.contains(iSingleValue5))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue5, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue5, count);
				}
				mSingleValueList.add(iSingleValue5);
				count = Integer.parseInt(cmdData.substring(38,40), 16);
				amountAll += iSingleValue6 * count;
				if (mSingleValueList.contains(iSingleValue6))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue6, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue6, count);
				}
				mSingleValueList.add(iSingleValue6);
				count = Integer.parseInt(cmdData.substring(42,44), 16);
				amountAll += iSingleValue7 * count;
				if (mSingleValueList.contains(iSingleValue7))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue7, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue7, count);
				}
				mSingleValueList.add(iSingleValue7);
				count = Integer.parseInt(cmdData.substring(46,48), 16);
				amountAll += iSingleValue8 * count;
				if (mSingleValueList.contains(iSingleValue8))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue8, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue8, count);
				}
				mSingleValueList.add(iSingleValue8);
				count = Integer.parseInt(cmdData.substring(50,52), 16);
				amountAll += iSingleValue9 * count;
				if (mSingleValueList.contains(iSingleValue9))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue9, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue9, count);
				}
			}
			else if (moneyTypeCount.equals("0A"))
			{
				// Ten channels, the most this parser reads: values every 4 characters from 16 to
				// 52; the last count ends at 56.
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(20,22), 16) * iDivisor;
				int iSingleValue3 = Integer.parseInt(cmdData.substring(24,26), 16) * iDivisor;
				int iSingleValue4 = Integer.parseInt(cmdData.substring(28,30), 16) * iDivisor;
				int iSingleValue5 = Integer.parseInt(cmdData.substring(32,34), 16) * iDivisor;
				int iSingleValue6 = Integer.parseInt(cmdData.substring(36,38), 16) * iDivisor;
				int iSingleValue7 = Integer.parseInt(cmdData.substring(40,42), 16) * iDivisor;
				int iSingleValue8 = Integer.parseInt(cmdData.substring(44,46), 16) * iDivisor;
				int iSingleValue9 = Integer.parseInt(cmdData.substring(48,50), 16) * iDivisor;
				int iSingleValue10 = Integer.parseInt(cmdData.substring(52,54), 16) * iDivisor;
				count = Integer.parseInt(cmdData.substring(18,20), 16);
				amountAll = iSingleValue * count;
				setCoinInfo(false, iSingleValue, count);
				mSingleValueList.add(iSingleValue);
				count = Integer.parseInt(cmdData.substring(22,24), 16);
				amountAll += iSingleValue2 * count;
				if (mSingleValueList.contains(iSingleValue2))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue2, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue2, count);
				}
				mSingleValueList.add(iSingleValue2);
				count = Integer.parseInt(cmdData.substring(26,28), 16);
				amountAll += iSingleValue3 * count;
				if (mSingleValueList.contains(iSingleValue3))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue3, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue3, count);
				}
				mSingleValueList.add(iSingleValue3);
				count = Integer.parseInt(cmdData.substring(30,32), 16);
				amountAll += iSingleValue4 * count;
				if (mSingleValueList.contains(iSingleValue4))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue4, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue4, count);
				}
				mSingleValueList.add(iSingleValue4);
				count = Integer.parseInt(cmdData.substring(34,36), 16);
				amountAll += iSingleValue5 * count;
				if (mSingleValueList.contains(iSingleValue5))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue5, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue5, count);
				}
				mSingleValueList.add(iSingleValue5);
				count = Integer.parseInt(cmdData.substring(38,40), 16);
				amountAll += iSingleValue6 * count;
				if (mSingleValueList.contains(iSingleValue6))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue6, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue6, count);
				}
				mSingleValueList.add(iSingleValue6);
				count = Integer.parseInt(cmdData.substring(42,44), 16);
				amountAll += iSingleValue7 * count;
				if (mSingleValueList.contains(iSingleValue7))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue7, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue7, count);
				}
				mSingleValueList.add(iSingleValue7);
				count = Integer.parseInt(cmdData.substring(46,48), 16);
				amountAll += iSingleValue8 * count;
				if (mSingleValueList.contains(iSingleValue8))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue8, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue8, count);
				}
				mSingleValueList.add(iSingleValue8);
				count = Integer.parseInt(cmdData.substring(50,52), 16);
				amountAll += iSingleValue9 * count;
				if (mSingleValueList.contains(iSingleValue9))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue9, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue9, count);
				}
				mSingleValueList.add(iSingleValue9);
				count = Integer.parseInt(cmdData.substring(54,56), 16);
				amountAll += iSingleValue10 * count;
				if (mSingleValueList.contains(iSingleValue10))
				{
					if (count > 0)
					{
						setCoinInfo(true, iSingleValue10, count);
					}
				}
				else
				{
					setCoinInfo(false, iSingleValue10, count);
				}
			}
			if (amountAll > -1)
			{
				// Unlike the note report, an unchanged balance leaves m_bCoinChanged as it was;
				// only payOutCoin clears it.
				BigDecimal mBlCoin = new BigDecimal(String.valueOf(amountAll)).divide(new BigDecimal(String.valueOf(iDec)));
				if (m_dBalanceCoin.compareTo(mBlCoin) != 0)
				{
					m_bCoinChanged = true;
					m_dBalanceCoin = mBlCoin;
				}
				Gson gson = new Gson();
				String strJson = gson.toJson(m_infoListCoin);
				TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse() " +"49 m_dBalanceCoin: "+m_dBalanceCoin + " iDivisor: " + iDivisor);
				sendData(false, CMD_QUERY_COIN, getStatus(status), m_iDecCoinCount, strJson);
			}
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("4A")) {
			m_WriteThread.setBusy(false);
			// Key number at characters 6 to 8. Keys 59 to 63 pay out the whole balance before the
			// event is posted.
			int keyNum = Integer.parseInt(cmdData.substring(6, 8), 16);
			if (keyNum >= 59 && keyNum <= 63)
			{
				payOutCashBalance();
			}
			sendData(false, CMD_GET_KEY_VAULE, getStatus(status), keyNum, cmdData);
		} else if (cmdData.startsWith("4B")) {
			// Note accepted: a note payout in progress is no longer flagged.
			m_bPayOutingPaper = false;
			// Amount is three bytes at characters 6 to 12, decimal code at 12 to 14; unknown codes
			// scale by 1.
			String amount = cmdData.substring(6, 12);
			String strDec = cmdData.substring(12,14);
			int iDec = 1;
			if (strDec.equals("01"))
			{
				iDec = 10;
			}
			else if (strDec.equals("02"))
			{
				iDec = 100;
			}
			else if (strDec.equals("00"))
			{

			}
			int iAmount = (int) TcnUtility.hexStringToDecimal(amount);
			TcnLog.getInstance().LoggerInfoForce("MdbProtocol","commondAnalyse() " +"iDec: "+iDec + " amount: " +amount + " iAmount: "+iAmount + " m_dPayBalance: "+m_dPayBalance);
			if (1 == iDec || 10 == iDec || 100 == iDec)
			{
				if (m_bPreStoraging)
				{
					// Example: amount 0003E8 is 1000, and with code 02 that is 10, added to
					// pre-storage or to the balance depending on m_bPreStoraging.
					m_dPaperPreStorage = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(iDec))).add(m_dPaperPreStorage);
					addPaperInfoPre(iAmount, 1);
				}
				else
				{
					m_dPayBalance = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(iDec))).add(m_dPayBalance);
				}
			}
			m_bPayOuting = false;
			m_lDoCurrentTime = System.currentTimeMillis();
			m_iPayMedthod = PAY_MEDTHOD_PAPER;
			// The event text comes from double division, so 1000 with code 02 gives "10.0". arg2
			// is the code as a number.
			String receiveMoney = String.valueOf(iAmount * 1.0 / iDec);
			sendData(false, CMD_RECIVE_PAPER_MONEY, getStatus(status), Integer.parseInt(strDec,16), receiveMoney);
			m_WriteThread.setBusy(false);
			// A fresh note inventory is requested so the note balance and lists follow the new
			// note.
			queryPaperMoney();
		} else if (cmdData.startsWith("4C")) {
			// Coin accepted: a two-byte amount at characters 6 to 10 and a decimal code at 10 to
			// 12, added like notes.
			String amount = cmdData.substring(6, 10);
			String strDec = cmdData.substring(10,12);
			int iDec = 1;
			if (strDec.equals("01"))
			{
				iDec = 10;
			}
			else if (strDec.equals("02"))
			{
				iDec = 100;
			}
			else if (strDec.equals("00"))
			{

			}
			m_bPayOuting = false;
			m_lDoCurrentTime = System.currentTimeMillis();
			int iAmount = (int) TcnUtility.hexStringToDecimal(amount);
			TcnLog.getInstance().LoggerInfoForce("MdbProtocol","commondAnalyse() " +"iDec: "+iDec + " amount: " +amount + " iAmount: "+iAmount + " (Int(amount,16)): "+Integer.parseInt(amount, 16) + " m_dPayBalance: "+m_dPayBalance);
			if (1 == iDec || 10 == iDec || 100 == iDec)
			{
				if (m_bPreStoraging)
				{
					m_dCoinPreStorage = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(iDec))).add(m_dCoinPreStorage);
					addCoinInfoPre(iAmount, 1);
				}
				else
				{
					m_dPayBalance = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(iDec))).add(m_dPayBalance);
				}
			}
			m_iPayMedthod = PAY_MEDTHOD_COIN;
			String receiveMoney = String.valueOf(iAmount * 1.0 / iDec);
			sendData(false, CMD_RECIVE_COIN_MONEY, getStatus(status), Integer.parseInt(strDec,16), receiveMoney);
			m_WriteThread.setBusy(false);
			// A fresh coin inventory is requested after each accepted coin.
			queryCoin();
		} else if (cmdData.startsWith("4D")) {
			// A 4D reply acknowledges either a card start or a stop; m_iCmdType, the last frame
			// written, decides which. Any other type only releases busy.
			if (CMD_STOP_CARD_PAY == m_iCmdType)
			{
				m_bIsCardPayWaiting = false;
				m_iReSendStopPayCount = 0;
				sendData(false, CMD_STOP_CARD_PAY, -1, -1, null);
			}
			else if (CMD_START_CARD_PAY == m_iCmdType)
			{
				m_iSendCardDataCount = 0;
				// The start acknowledgment clears the counter, which lets a same-slot repeat and
				// uploads go ahead; only status 00 posts CMD_START_CARD_PAY.
				if ("00".equals(status))
				{
					sendData(false, CMD_START_CARD_PAY, m_iReqCardSlotNo, -1, m_strCardPayAmount);
				}
			}
			TcnLog.getInstance().LoggerInfoForce("MdbProtocol","commondAnalyse() " +"getSlotNo: "+m_currentSendMsg.getSlotNo() + " getValue: "+m_currentSendMsg.getValue() + " m_iCmdType: " + m_iCmdType);
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("4E")) {
			TcnLog.getInstance().LoggerInfoForce("MdbProtocol","commondAnalyse() CMD_UPLOAD_CARD_PAY cmdData: " + cmdData);
			// Upload acknowledged: the matching queue entry is removed using the slot and value of
			// the current message.
			m_iCardUploadCount = 0;
			removeCashInfo(m_currentSendMsg.getSlotNo(), m_currentSendMsg.getValue());
			m_WriteThread.setBusy(false);
			m_iCmdType = CMD_INVALID;
		} else if (cmdData.startsWith("4F")) {
			// A payment result also proves the reader is present.
			m_bCardDeviceExist = true;
			m_iCardDeviceNotExistCount = 0;
			// Amount at characters 6 to 10, code at 10 to 12: 0019 with code 01 gives 2.5, which
			// counts as paid.
			String amount = cmdData.substring(6, 10);
			String strDec = cmdData.substring(10,12);
			int count = Integer.parseInt(cmdData.substring(12,14), 16);
			int iDec = 1;
			if (strDec.equals("01"))
			{
				iDec = 10;
			}
			else if (strDec.equals("02"))
			{
				iDec = 100;
			}
			BigDecimal fAmount = new BigDecimal(String.valueOf(TcnUtility.hexStringToDecimal(amount))).divide(new BigDecimal(String.valueOf(iDec)));
			TcnLog.getInstance().LoggerInfoForce("MdbProtocol","commondAnalyse() " +"CMD_CARD_PAY_FINISH fAmount: "+fAmount + " m_iReqCardSlotNo: "+m_iReqCardSlotNo + " m_strCardPayAmount: " + m_strCardPayAmount);
			// Both outcomes report the requested slot and amount, not the amount in this frame:
			// 0 when the reader took an amount, -1 when it took none (payment refused).
			if (fAmount.compareTo(BigDecimal.ZERO) > 0)
			{
				sendData(false, CMD_CARD_PAY_FINISH, SUCCESS, m_iReqCardSlotNo, m_strCardPayAmount);
			}
			else
			{
				sendData(false, CMD_CARD_PAY_FINISH, FAIL, m_iReqCardSlotNo, m_strCardPayAmount);
			}
			m_bIsCardPayWaiting = false;
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("50")) {
			// A 50 frame asks for the whole balance to be paid out, through the same checks as
			// payOutCash.
			payOutCashBalance();
		} else if (cmdData.startsWith("52")) {
			TcnLog.getInstance().LoggerInfoForce("MdbProtocol","commondAnalyse() " +"ship " +"cmdData: "+cmdData + " getSlotNo: " + m_currentSendMsg.getSlotNo() + " getTradeNo: "+m_currentSendMsg.getTradeNo());
			m_iCardPayShipCount = 0;
			// Only status 00 removes the ship record. Otherwise the record stays, and the resend
			// loop sends it again.
			if (status.equals("00"))
			{
				removeCardShipInfo(m_currentSendMsg.getSlotNo(), m_currentSendMsg.getTradeNo());
			}
			m_WriteThread.setBusy(false);
			m_iCmdType = CMD_INVALID;
		} else if (cmdData.startsWith("53")) {
			// The step byte at characters 6 to 8 separates the start (01) and end (02) of a note
			// payout; other values only release busy.
			String strCount = cmdData.substring(6,8);
			if ("01".equals(strCount))
			{
				// At the start, the planned amount is taken off the balance at once, floored at 0.
				if (m_dPayBalance.compareTo(m_dPayOutMoney) >= 0)
				{
					m_dPayBalance = m_dPayBalance.subtract(m_dPayOutMoney);
				}
				else
				{
					m_dPayBalance = new BigDecimal("0");
				}
				TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse 53 " +"CMD_PAYOUT_START m_dPayBalance: "+m_dPayBalance + " m_dPayOutMoney: " + m_dPayOutMoney);
				sendData(false, CMD_PAYOUT_PAPERMONEY, getStatus(status), CMD_PAYOUT_START, null);
				m_bPayOutingPaper = true;
				m_WriteThread.setBusy(false);
			}
			else if ("02".equals(strCount))
			{
				String strAmount = cmdData.substring(8,12);
				int iAmount = (int) TcnUtility.hexStringToDecimal(strAmount);
				BigDecimal dvd = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(getPaperMoneyDec())));
				// End, in units of 0.01: undelivered = planned - reply, floored at 0. The balance
				// gets the planned amount back and then loses the undelivered part. Example:
				// balance 10 after the start, planned 20, reply raw 50 with setting 1, so 5:
				// undelivered 15, balance 30 - 15 = 15, event SUCCESS with "15|20|5".
				int iPayOutMoney = getSubMoney(m_dPayOutMoney.multiply(new BigDecimal(String.valueOf(100))).intValue(), dvd.multiply(new BigDecimal(String.valueOf(100))).intValue());
				m_dPayBalance = m_dPayBalance.add(m_dPayOutMoney);
				m_dPayBalance = new BigDecimal(String.valueOf(getSubMoney(m_dPayBalance.multiply(new BigDecimal(String.valueOf(100))).intValue(), iPayOutMoney))).divide(new BigDecimal(String.valueOf(100)));
				BigDecimal dPayOutMoney = new BigDecimal(String.valueOf(iPayOutMoney)).divide(new BigDecimal(String.valueOf(100)));
				BigDecimal dAmount = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(getPaperMoneyDec())));
				TcnLog.getInstance().LoggerInfoForce("MdbProtocol","commondAnalyse 53 " +"m_dBalanceCoin: "+m_dBalanceCoin + " m_dPayBalance: " + m_dPayBalance + " dPayOutMoney: "+dPayOutMoney + " dAmount: "+dAmount);
				m_bPayOutingPaper = false;
				if (iPayOutMoney > 0)
				{
					sendData(false, CMD_PAYOUT_PAPERMONEY, CMD_PAYOUT_SUCCESS, CMD_PAYOUT_END, dPayOutMoney.toString() + "|" + m_dPayOutMoney.toString() + "|" + dAmount.toString());
				}
				else
				{
					sendData(false, CMD_PAYOUT_PAPERMONEY, CMD_PAYOUT_FAIL, CMD_PAYOUT_END, dPayOutMoney.toString() + "|" + m_dPayOutMoney.toString() + "|" + dAmount.toString());
				}
				// The note just handled leaves the head of the queue.
				if (m_infoListPaperChange.size() > 0)
				{
					Integer removeMoney = m_infoListPaperChange.get(0);
					m_infoListPaperChange.remove(0);
					TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse 53 paper removeMoney: "+removeMoney);
				}
				m_WriteThread.setBusy(false);
				// Queued notes continue one command at a time; the payout count is reset so the
				// next note is not mistaken for a stalled retry.
				if (m_infoListPaperChange.size() > 0)
				{
					Integer payoutMoney = m_infoListPaperChange.get(0);
					TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse 53 paper payoutMoney: "+payoutMoney);
					m_iPayOutCount = 0;
					payOutPaperMoney(new BigDecimal(String.valueOf(payoutMoney.intValue())));
				}
				else if (!TcnUtility.isDigital(m_strRemainCoinPayout) && !TcnUtility.isContainDeciPoint(m_strRemainCoinPayout))
				{
					// No coin part left: the note payout is finished and a fresh inventory is
					// requested.
					queryPaperMoney();
					m_bPayOuting = false;
					// The payout has ended, so its count no longer holds card payments back.
					m_iPayOutCount = 0;
				}
				else
				{
					TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse 53 " +"m_strRemainCoinPayout: "+m_strRemainCoinPayout);
					// Mixed plan: the stored coin part is paid now and then cleared so it is not
					// paid twice.
					m_iPayOutCount = 0;
					payOutCoin(new BigDecimal(m_strRemainCoinPayout));
					m_strRemainCoinPayout = null;
				}
				m_lDoCurrentTime = System.currentTimeMillis();
			}
			else
			{
				m_WriteThread.setBusy(false);
			}
		} else if (cmdData.startsWith("54")) {
			String strCount = cmdData.substring(6,8);
			// Coin payout start: m_bCoinChanged is set, which stops further resends of the payout
			// frame.
			if ("01".equals(strCount))
			{
				m_bCoinChanged = true;
				sendData(false, CMD_PAYOUT_COINMONEY, getStatus(status), CMD_PAYOUT_START, null);
				m_WriteThread.setBusy(false);
			}
			else if ("02".equals(strCount))
			{
				// End: same undelivered arithmetic as notes, but the balance was not reduced at
				// the start. Example: balance 30, planned 20, reply raw 50 with coin setting 1, so
				// 5: undelivered 15, balance 15, event "15|20|5".
				String strAmount = cmdData.substring(8,12);
				int iAmount = (int) TcnUtility.hexStringToDecimal(strAmount);
				BigDecimal dvd = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(getCoinDec())));
				int iPayOutMoney = getSubMoney(m_dPayOutMoney.multiply(new BigDecimal(String.valueOf(100))).intValue(), dvd.multiply(new BigDecimal(String.valueOf(100))).intValue());
				m_dPayBalance = new BigDecimal(String.valueOf(getSubMoney(m_dPayBalance.multiply(new BigDecimal(String.valueOf(100))).intValue(), iPayOutMoney))).divide(new BigDecimal(String.valueOf(100)));
				BigDecimal dAmount = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(getCoinDec())));
				BigDecimal dPayOutMoney = new BigDecimal(String.valueOf(iPayOutMoney)).divide(new BigDecimal(String.valueOf(100)));
				TcnLog.getInstance().LoggerInfoForce("MdbProtocol","commondAnalyse() " +"54 dAmount: "+ dAmount + " dPayOutMoney: "+dPayOutMoney + " m_dPayBalance: "+m_dPayBalance);
				if (iPayOutMoney > 0)
				{
					sendData(false, CMD_PAYOUT_COINMONEY, CMD_PAYOUT_SUCCESS, CMD_PAYOUT_END, dPayOutMoney.toString() + "|" + m_dPayOutMoney.toString() + "|" + dAmount.toString());
				}
				else
				{
					sendData(false, CMD_PAYOUT_COINMONEY, CMD_PAYOUT_FAIL, CMD_PAYOUT_END, dPayOutMoney.toString() + "|" + m_dPayOutMoney.toString() + "|" + dAmount.toString());
				}
				m_WriteThread.setBusy(false);
				// A fresh coin inventory follows, and the payout flags clear.
				queryCoin();
				m_bPayOuting = false;
				// The payout has ended, so its count no longer holds card payments back.
				m_iPayOutCount = 0;
				m_lDoCurrentTime = System.currentTimeMillis();
			}
			else
			{
				m_WriteThread.setBusy(false);
			}
		} else if (cmdData.startsWith("56")) {
			// Reported to the app with the raw frame as obj.
			sendData(false, CMD_INVALUED_CMD, getStatus(status), -1, cmdData);
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("57")) {
			sendData(false, CMD_REQ_RESEND_ERR_CHECK, getStatus(status), -1, cmdData);
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("59")) {
			// The first data byte tells enable (01) from disable.
			String data = cmdData.substring(4, 6);
			if (data.equals("01"))
			{
				sendData(false, CMD_ENABLE_KEYBOARD, getStatus(status), -1, cmdData);
			}
			else
			{
				sendData(false, CMD_DISABLE_KEYBOARD, getStatus(status), -1, cmdData);
			}
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("5A")) {
			// Reported to the app with the raw frame as obj.
			sendData(false, CMD_SEND_MDB, getStatus(status), -1, cmdData);
			m_WriteThread.setBusy(false);
		} else {
			// Unhandled prefixes only release the busy flag.
			m_WriteThread.setBusy(false);
		}
	}

}
