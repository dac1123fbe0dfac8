/*
 * Routes vending-machine commands from the app to the serial drivers for two kinds of board,
 * spring (type 5) and lattice (type 6), and turns the drivers' replies into messages for the app.
 * For a slot or group, each request method looks up a GroupInfo in BoardGroupControl, derives the
 * serial port, address and board-group byte from it, and calls DriveControl or
 * DriveControlLattice. Replies and raw serial frames come back as Messages on m_ReceiveHandler
 * (the inner CommunicationHandler), which maps each driver code to a new what code and posts it to
 * m_SendHandler. initialize must run first: it sets both handlers, configures BoardGroupControl,
 * starts the drivers, opens the serial ports and requests slot data. Volatile flags shared by all
 * methods track shipping, the block on a next ship, test runs and the unlock gate; the MDB payment
 * methods only forward to Stand5inchDrive.
 */
package com.ys.springboard.DriveControl;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ys.springboard.TcnConstant;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.android_serialport_api.SerialPortController;
import com.ys.springboard.control.Coil_info;
import com.ys.springboard.control.GroupInfo;
import com.ys.springboard.control.TcnDriveCmdType;
import com.ys.springboard.control.TcnDriveType;
import com.ys.springboard.control.TcnShareUseData;
import com.ys.springboard.control.TcnVendEventResultID;
import com.ys.springboard.control.TcnVendIF;
import com.ys.springboard.stand5inch.Stand5inchDrive;
import com.ys.springboard.vend.TcnLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 售货协议分析控制
 */
public class VendProtoControl {
    /**
     * Log tag passed to every TcnLog call in this class.
     */
    private final static String TAG = "VendProtoControl";
    /**
     * Created lazily by getInstance and assigned nowhere else, so one instance lives for the rest
     * of the process.
     */
    private static VendProtoControl m_Instance = null;

    /**
     * Public constants for other code to use; the two file-name keys and the log name are not read
     * inside this class.
     */
    public static final String TCN_FILE_KEY = "tcn_sdk_password.txt";
    public static final String TCN_DEVID_KEY = "tcn_sdk_device_id.txt";
    public static final String YS_LOG = "YUNS";
    /**
     * Board-type values. They are compared with GroupInfo.getBoardType() and with the serType
     * carried by incoming driver messages, and they decide whether DriveControl or
     * DriveControlLattice handles a call.
     */
    public static final int BOARD_SPRING = 5;
    public static final int BOARD_LATTICE = 6;
    /**
     * Error-code table for spring boards. The same numbers reappear in the lift, coffee and
     * generic tables below (50, for example, is ERROR_SPRING_CODE_50, ERROR_LIFT_CODE_50 and
     * ERR_CODE_50), so a code has to be read together with its board type.
     */
    public static final int ERROR_CODE_BUSY = -10;
    public static final int ERROR_SPRING_CODE_0 = 0;
    public static final int ERROR_SPRING_CODE_1 = 1;
    public static final int ERROR_SPRING_CODE_2 = 2;
    public static final int ERROR_SPRING_CODE_3 = 3;
    public static final int ERROR_SPRING_CODE_4 = 4;
    public static final int ERROR_CODE_22 = 22;
    public static final int ERROR_SPRING_CODE_23 = 23;
    public static final int ERROR_SPRING_CODE_24 = 24;
    public static final int ERROR_SPRING_CODE_25 = 25;
    public static final int ERROR_SPRING_CODE_50 = 50;
    public static final int ERROR_SPRING_CODE_51 = 51;
    public static final int ERROR_SPRING_CODE_52 = 52;
    public static final int ERROR_SPRING_CODE_53 = 53;
    public static final int ERROR_SPRING_CODE_72 = 72;
    public static final int ERROR_SPRING_CODE_73 = 73;
    public static final int ERROR_SPRING_CODE_80 = 80;
    public static final int ERROR_SPRING_CODE_81 = 81;
    public static final int ERROR_SPRING_CODE_100 = 100;
    public static final int ERROR_SPRING_CODE_101 = 101;
    public static final int ERROR_SPRING_CODE_102 = 102;
    public static final int ERROR_SPRING_CODE_103 = 103;
    public static final int ERROR_SPRING_CODE_128 = 128;
    public static final int ERROR_SPRING_CODE_129 = 129;
    public static final int ERROR_SPRING_CODE_130 = 130;
    public static final int ERROR_SPRING_CODE_131 = 131;
    public static final int ERROR_SPRING_CODE_132 = 132;
    public static final int ERROR_SPRING_CODE_134 = 134;
    public static final int ERROR_SPRING_CODE_135 = 135;
    public static final int ERROR_SPRING_CODE_144 = 144;
    public static final int ERROR_SPRING_CODE_145 = 145;

    /**
     * Lift error codes. The one negative entry (-2) sits beside the non-negative codes, so a range
     * check on a lift code must allow values below zero.
     */
    public static final int ERROR_LIFT_CODE_WAIT_TAKE_GOODS = -2;
    public static final int ERROR_LIFT_CODE_0 = 0;
    public static final int ERROR_LIFT_CODE_1 = 1;
    public static final int ERROR_LIFT_CODE_2 = 2;
    public static final int ERROR_LIFT_CODE_3 = 3;
    public static final int ERROR_LIFT_CODE_4 = 4;
    public static final int ERROR_LIFT_CODE_5 = 5;
    public static final int ERROR_LIFT_CODE_6 = 6;
    public static final int ERROR_LIFT_CODE_7 = 7;
    public static final int ERROR_LIFT_CODE_8 = 8;
    public static final int ERROR_LIFT_CODE_9 = 9;
    public static final int ERROR_LIFT_CODE_10 = 10;
    public static final int ERROR_LIFT_CODE_10i = 11;
    public static final int ERROR_LIFT_CODE_20 = 20;
    public static final int ERROR_LIFT_CODE_20i = 21;
    public static final int ERROR_LIFT_CODE_30 = 30;
    public static final int ERROR_LIFT_CODE_31 = 31;
    public static final int ERROR_LIFT_CODE_32 = 32;
    public static final int ERROR_LIFT_CODE_33 = 33;
    public static final int ERROR_LIFT_CODE_34 = 34;
    public static final int ERROR_LIFT_CODE_35 = 35;
    public static final int ERROR_LIFT_CODE_36 = 36;
    public static final int ERROR_LIFT_CODE_37 = 37;
    public static final int ERROR_LIFT_CODE_40 = 40;
    public static final int ERROR_LIFT_CODE_41 = 41;
    public static final int ERROR_LIFT_CODE_42 = 42;
    public static final int ERROR_LIFT_CODE_43 = 43;
    public static final int ERROR_LIFT_CODE_44 = 44;
    public static final int ERROR_LIFT_CODE_45 = 45;
    public static final int ERROR_LIFT_CODE_46 = 46;
    public static final int ERROR_LIFT_CODE_47 = 47;
    public static final int ERROR_LIFT_CODE_48 = 48;
    public static final int ERROR_LIFT_CODE_49 = 49;
    public static final int ERROR_LIFT_CODE_50 = 50;
    public static final int ERROR_LIFT_CODE_51 = 51;
    public static final int ERROR_LIFT_CODE_52 = 52;
    public static final int ERROR_LIFT_CODE_53 = 53;
    public static final int ERROR_LIFT_CODE_54 = 54;
    public static final int ERROR_LIFT_CODE_55 = 55;
    public static final int ERROR_LIFT_CODE_56 = 56;
    public static final int ERROR_LIFT_CODE_57 = 57;
    public static final int ERROR_LIFT_CODE_58 = 58;
    public static final int ERROR_LIFT_CODE_59 = 59;
    public static final int ERROR_LIFT_CODE_60 = 60;
    public static final int ERROR_LIFT_CODE_61 = 61;
    public static final int ERROR_LIFT_CODE_65 = 65;
    public static final int ERROR_LIFT_CODE_64 = 64;
    public static final int ERROR_LIFT_CODE_80 = 80;
    public static final int ERROR_LIFT_CODE_100 = 100;
    public static final int ERROR_LIFT_CODE_101 = 101;
    public static final int ERROR_LIFT_CODE_127 = 127;

    /**
     * Coffee error codes 0 to 14, followed by generic codes that overlap the spring table's
     * numbers.
     */
    public static final int ERR_COFF_CODE_0 = 0;
    public static final int ERR_COFF_CODE_1 = 1;
    public static final int ERR_COFF_CODE_2 = 2;
    public static final int ERR_COFF_CODE_3 = 3;
    public static final int ERR_COFF_CODE_4 = 4;
    public static final int ERR_COFF_CODE_5 = 5;
    public static final int ERR_COFF_CODE_6 = 6;
    public static final int ERR_COFF_CODE_7 = 7;
    public static final int ERR_COFF_CODE_8 = 8;
    public static final int ERR_COFF_CODE_9 = 9;
    public static final int ERR_COFF_CODE_10 = 10;
    public static final int ERR_COFF_CODE_11 = 11;
    public static final int ERR_COFF_CODE_12 = 12;
    public static final int ERR_COFF_CODE_13 = 13;
    public static final int ERR_COFF_CODE_14 = 14;
    public static final int ERR_CODE_50 = 50;
    public static final int ERR_CODE_51 = 51;
    public static final int ERR_CODE_100 = 100;
    public static final int ERR_CODE_101 = 101;
    public static final int ERR_CODE_102 = 102;
    public static final int ERR_CODE_103 = 103;
    public static final int ERROR_CODE_255 = 255;

    /**
     * Coffee status values. INVALID is -1, and the lack flags are 1 and 2, so LACK_WATER_CUP (3)
     * equals LACK_WATER | LACK_CUP; HEATING (0x04) and COOLING (0x08) are separate bits above
     * them.
     */
    public static final int KEY_COFF_STATUS_INVALID = -1;
    public static final int KEY_COFF_STATUS_NORMAL = 0;
    public static final int KEY_COFF_STATUS_LACK_WATER = 1;
    public static final int KEY_COFF_STATUS_LACK_CUP = 2;
    public static final int KEY_COFF_STATUS_LACK_WATER_CUP = 3;
    public static final int KEY_COFF_STATUS_HEATING = 0x04;
    public static final int KEY_COFF_STATUS_COOLING = 0x08;
    /**
     * Each snake code above 0 is a single bit from 0x01 to 0x1000, so several can be combined in
     * one int; for example, 0x10 | 0x40 gives 0x50.
     */
    public static final int ERR_SNAKE_CODE_0 = 0;
    public static final int ERR_SNAKE_CODE_1 = 1;
    public static final int ERR_SNAKE_CODE_2 = 2;
    public static final int ERR_SNAKE_CODE_4 = 4;
    public static final int ERR_SNAKE_CODE_8 = 8;
    public static final int ERR_SNAKE_CODE_16 = 0x10;
    public static final int ERR_SNAKE_CODE_32 = 0x20;
    public static final int ERR_SNAKE_CODE_64 = 0x40;
    public static final int ERR_SNAKE_CODE_128 = 0x80;
    public static final int ERR_SNAKE_CODE_256 = 0x100;
    public static final int ERR_SNAKE_CODE_512 = 0x200;
    public static final int ERR_SNAKE_CODE_1024 = 0x400;
    public static final int ERR_SNAKE_CODE_2048 = 0x800;
    public static final int ERR_SNAKE_CODE_4096 = 0x1000;

    /**
     * Each button state byte is a distinct bit (0x01, 0x02, 0x04, 0x08).
     */
    public static final byte BUTTON_EMPTY = 0x01;
    public static final byte BUTTON_PERPARE = 0x04;
    public static final byte BUTTON_NORMAL = 0x02;
    public static final byte BUTTON_PRESS = 0x08;

    /**
     * Button temperature modes and temperature-control modes are small enumerations, not bit
     * flags.
     */
    public static final int BUTTON_COOL = 0x00;
    public static final int BUTTON_HOT = 0x01;
    public static final int BUTTON_NORMAL_TEMP = 0x02;

    public static final int TEMP_CONTROL_CLOSE = 0;
    public static final int TEMP_CONTROL_COOL = 1;
    public static final int TEMP_CONTROL_HEAT = 2;

    /**
     * True while a ship is in progress. ship() sets it, final ship statuses and sendNoDataCmd
     * clear it, and isShiping forces it false once 60 s have passed since m_lCurrentShipTime.
     */
    private volatile boolean m_bShiping = false;
    /**
     * Blocks a second spring ship while one is running. ship() and a SHIPING status set it; final
     * statuses, a successful slot selection and a no-reply ship command clear it, and
     * isCannotShipNext lets it expire after 25 s.
     */
    private volatile boolean m_bIsCannotShipNext = false;
    /**
     * Marks an active test run; the spring CMD_SHIP_TEST handler only moves to the next queued
     * slot while this is true.
     */
    private volatile boolean m_isTestingSlotNo = false;
    /**
     * Unlock gate. While it is false, reqSlotNoInfo, ship and reqQuerySlotExists return without
     * talking to any board.
     */
    private volatile boolean m_bIsUnlock = false;
    /**
     * The CommunicationHandler made by initialize. The drivers and SerialPortController post their
     * replies and raw frames here.
     */
    private volatile Handler m_ReceiveHandler = null;
    /**
     * App-side handler that receives every translated result; sendReceiveData drops messages
     * silently while it is null.
     */
    private volatile Handler m_SendHandler = null;
    /**
     * Seconds an opened lattice slot stays open before it is closed. It is passed to
     * reqLatticeOffDelay and compared against elapsed milliseconds in case 115; the default is
     * 120.
     */
    private volatile int m_iCloseDelaySeconds = 120;
    private volatile int m_iCurrentKey = -1;
    private volatile long m_lSnakeLastTimeModify = 0;
    /**
     * Time of the last ship() call in epoch milliseconds; both the 60 s shipping timeout and the
     * 25 s next-ship timeout measure from it.
     */
    private volatile long m_lCurrentShipTime = 0;
    /**
     * Last temperature text for channels 0, 1 and 2. Values persist between readings so the
     * combined string can include every channel.
     */
    private volatile String m_strTemp1 = null;
    private volatile String m_strTemp2 = null;
    private volatile String m_strTemp3 = null;
    /**
     * The head element is always the slot whose test result is awaited; each result removes that
     * slot, and the new head is sent next.
     */
    private CopyOnWriteArrayList<Integer> m_slotNoTestList = null;  // 要测试的货道列表
    /**
     * Filled with an inclusive column range by reqLatticeNumSetVaild/InVaild; cases 105 and 106
     * remove each answered column and send the next head.
     */
    private CopyOnWriteArrayList<Integer> m_columSetList = null;  // 要设置的列列表
    /**
     * Queue of lattice slots to close. Case 113 removes each slot whose close has finished and
     * closes the next head; while it is non-empty, cases 113 and 115 do not close opened slots and
     * case 114 postpones delayed closes.
     */
    private CopyOnWriteArrayList<Integer> m_lactticeOffList = null;
    /**
     * Slots opened by successful lattice ships while the driver allows closing (isCanCabOff). They
     * are added without duplicates and closed one at a time from case 113 or 115.
     */
    private CopyOnWriteArrayList<Integer> m_slotOpenedList = null;

    /**
     * Synchronized, so concurrent first calls cannot build two instances.
     */
    public static synchronized VendProtoControl getInstance() {
        if (null == m_Instance) {
            m_Instance = new VendProtoControl();
        }

        return m_Instance;
    }

    /**
     * Order matters. The receive handler must exist before any driver init so the drivers get it,
     * and BoardGroupControl must be configured before the ports open, because openSerialPort reads
     * group types from it. Each board string that equals DEVICE_CONTROL_TYPE[1] starts the spring
     * driver and one equal to [2] starts the lattice driver. A driver is initialized once per
     * matching board, so board1 = board2 = DEVICE_CONTROL_TYPE[1] calls DriveControl.init twice.
     */
    public void initialize(String board1, String board2, String board3, String board4, String group1, String group2, String group3, String group4, Handler sendHandler) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "initialize board1: " + board1 + " board2: " + board2 + " board3: " + board3 + " board4: " + board4 + " group1: " + group1 + " group2: " + group2 + " group3: " + group3 + " group4: " + group4);
        m_SendHandler = sendHandler;
        // A Handler built with the no-argument constructor binds to the calling thread's Looper,
        // so initialize must run on a thread that has one, and every reply is then handled on that
        // thread. Each call replaces the previous handler.
        m_ReceiveHandler = new CommunicationHandler();
        BoardGroupControl.getInstance().initialize(board1, board2, board3, board4, group1, group2, group3, group4);

        if (TcnConstant.DEVICE_CONTROL_TYPE[1].equals(board1)) {
            DriveControl.getInstance().init(m_ReceiveHandler);
        } else if (TcnConstant.DEVICE_CONTROL_TYPE[2].equals(board1)) {
            DriveControlLattice.getInstance().init(m_ReceiveHandler);
        }

        if (TcnConstant.DEVICE_CONTROL_TYPE[1].equals(board2)) {
            DriveControl.getInstance().init(m_ReceiveHandler);
        } else if (TcnConstant.DEVICE_CONTROL_TYPE[2].equals(board2)) {
            DriveControlLattice.getInstance().init(m_ReceiveHandler);
        }

        if (TcnConstant.DEVICE_CONTROL_TYPE[1].equals(board3)) {
            DriveControl.getInstance().init(m_ReceiveHandler);
        } else if (TcnConstant.DEVICE_CONTROL_TYPE[2].equals(board3)) {
            DriveControlLattice.getInstance().init(m_ReceiveHandler);
        }

        if (TcnConstant.DEVICE_CONTROL_TYPE[1].equals(board4)) {
            DriveControl.getInstance().init(m_ReceiveHandler);
        } else if (TcnConstant.DEVICE_CONTROL_TYPE[2].equals(board4)) {
            DriveControlLattice.getInstance().init(m_ReceiveHandler);
        }

        // 只有mdb版，才会走到这里
        if (TcnShareUseData.getInstance().getMdbBoardType() == TcnDriveType.MACHINE_TYPE_5INCH) {
            // Stand5inchDrive is given the app-side handler directly, so its events reach the app
            // without passing through CommunicationHandler.
            Stand5inchDrive.getInstance().initHandle(m_SendHandler);
        }

        // Opens every configured port, then requests slot data. The request is dropped if the
        // unlock flag is still false at this moment.
        reqSlotNoInfoOpenSerialPort();
    }

    /**
     * Only discards queued messages on both handlers. The handlers stay assigned, so anything
     * posted afterwards is still delivered and handled.
     */
    public void deInit() {
        if (m_ReceiveHandler != null) {
            m_ReceiveHandler.removeCallbacksAndMessages(null);
        }
        if (m_SendHandler != null) {
            m_SendHandler.removeCallbacksAndMessages(null);
        }
    }

    /******************************************mdb硬件**************************************************/
    public void setPayBalanceMinus(int slotNo, String amount, String tradeNo) {
        Stand5inchDrive.getInstance().setPayBalanceMinus(slotNo, amount, tradeNo);
    }

    public void setPayBalancePlus(int slotNo, String tradeNo) {
        Stand5inchDrive.getInstance().setPayBalancePlus(slotNo, tradeNo);
    }

    public void payOutCashBalance() {
        Stand5inchDrive.getInstance().payOutCashBalance();
    }

    public void payOutCashBalance(int slotNo, String tradeNo) {
        Stand5inchDrive.getInstance().payOutCashBalance(slotNo, tradeNo);
    }

    public void remove(int slotNo, String tradeNo) {
        Stand5inchDrive.getInstance().remove(slotNo, tradeNo);
    }

    public boolean isPayOuting() {
        return Stand5inchDrive.getInstance().isPayOuting();
    }

    public void reqCardPay(int soltNo, String price) {
        Stand5inchDrive.getInstance().reqCardPay(soltNo, price);
    }

    public void reqCardPayCancel() {
        Stand5inchDrive.getInstance().reqCardPayCancel();
    }

    public void reqUploadMDBCardPay(boolean isSuccess, int slotNo, String amount, String tradeNo) {
        Stand5inchDrive.getInstance().reqUploadMDBCardPay(isSuccess, slotNo, amount, tradeNo);
    }

    public void reqUploadMDBCashPay(boolean isSuccess, int slotNo, String amount, String tradeNo) {
        Stand5inchDrive.getInstance().reqUploadMDBCashPay(isSuccess, slotNo, amount, tradeNo);
    }

    public boolean isCardDeviceExist() {
        return Stand5inchDrive.getInstance().isCardDeviceExist();
    }

    public boolean isCashDeviceExist() {
        return Stand5inchDrive.getInstance().isCashDeviceExist();
    }

    public boolean isCoinDeviceExist() {
        return Stand5inchDrive.getInstance().isCoinDeviceExist();
    }

    public boolean isPaperDeviceExist() {
        return Stand5inchDrive.getInstance().isPaperDeviceExist();
    }

    public boolean isCardCanPay() {
        return Stand5inchDrive.getInstance().isCardCanPay();
    }

    public boolean isUploadingMDBPay() {
        return Stand5inchDrive.getInstance().isUploadingMDBPay();
    }

    public boolean isOnlyUseCashDevice() {
        return Stand5inchDrive.getInstance().isOnlyUseCashDevice();
    }

    public String getBalance() {
        // Returns "0" on any board type other than the 5-inch MDB one.
        String strBalance = "0";
        if (TcnShareUseData.getInstance().getMdbBoardType() == TcnDriveType.MACHINE_TYPE_5INCH) {
            strBalance = Stand5inchDrive.getInstance().getPayBalance().toString();
        }

        return strBalance;
    }

    public int getSwipeStatus() {
        return Stand5inchDrive.getInstance().getSwipeStatus();
    }

    public String getChangeAmount(String amountInfo) {
        return Stand5inchDrive.getInstance().getChangeAmount(amountInfo);
    }

    public String getChangeAgoAmount(String amountInfo) {
        return Stand5inchDrive.getInstance().getChangeAgoAmount(amountInfo);
    }

    public String getChangeAfterAmount(String amountInfo) {
        return Stand5inchDrive.getInstance().getChangeAfterAmount(amountInfo);
    }

    // 输入数字
    public void inputKey(String keys) {
        // Ignored unless the MDB board type is the 5-inch one, as are the display methods that
        // follow.
        if (TcnShareUseData.getInstance().getMdbBoardType() == TcnDriveType.MACHINE_TYPE_5INCH) {
            Stand5inchDrive.getInstance().sendShowPageKeysCmd(keys);
        }
    }

    public void showMainMenu() {
        if (TcnShareUseData.getInstance().getMdbBoardType() == TcnDriveType.MACHINE_TYPE_5INCH) {
            Stand5inchDrive.getInstance().showMainMenu();
        }
    }

    public void showWaitPayMenu(int slotNo, String price, String qrcode) {
        if (TcnShareUseData.getInstance().getMdbBoardType() == TcnDriveType.MACHINE_TYPE_5INCH) {
            Stand5inchDrive.getInstance().showWaitPayMenu(slotNo, price, qrcode);
        }
    }

    // 传入信号强度
    public void setSignal(int signal) {
        if (TcnShareUseData.getInstance().getMdbBoardType() == TcnDriveType.MACHINE_TYPE_5INCH) {
            Stand5inchDrive.getInstance().setSignal(signal);
        }
    }

    public void sendShowPickUpGoodsCmd(String pickUpCode) {
        if (TcnShareUseData.getInstance().getMdbBoardType() == TcnDriveType.MACHINE_TYPE_5INCH) {
            Stand5inchDrive.getInstance().sendShowPickUpGoodsCmd(pickUpCode);
        }
    }

    /**
     * Setting true does not start anything by itself; if initialize ran while locked,
     * reqSlotNoInfo must be called again to read the slots.
     */
    public void setUnlock(boolean unlock) {
        m_bIsUnlock = unlock;
    }

    public boolean isUnlock() {
        return m_bIsUnlock;
    }

    /******************************************END**************************************************/

    public Handler getReceiveHandler() {
        return m_ReceiveHandler;
    }

    /**
     * Slot numbering per group is owned by BoardGroupControl; this and the next getter only
     * forward to it.
     */
    public int getStartSlotNo(int grpId) {
        return BoardGroupControl.getInstance().getStartSlotNo(grpId);
    }

    public String[] getBoardGroupNumberArr() {
        return BoardGroupControl.getInstance().getBoardGroupNumberArr();
    }

    public void setShiping(boolean shiping) {
        m_bShiping = shiping;
    }

    /**
     * Clears the flag once more than 60,000 ms have passed since the last ship(). A ship at t with
     * no reply therefore reads true until t+60000 and false afterwards. Math.abs makes a clock set
     * backwards count as elapsed time too, and because m_lCurrentShipTime starts at 0, a call
     * before any ship always clears and logs.
     */
    public boolean isShiping() {
        if ((Math.abs(System.currentTimeMillis() - m_lCurrentShipTime) > 60 * 1000)) {
            TcnLog.getInstance().LoggerInfoForce(TAG, "isShiping m_bShiping: " + m_bShiping);
            m_bShiping = false;
        }
        return m_bShiping;
    }

    /**
     * Only slots on spring boards can report true; lattice slots and slots with no group info
     * always get false. The flag expires 25,000 ms after the last ship(), so a ship at t blocks
     * until t+25000 even if no result arrives.
     */
    public boolean isCannotShipNext(int slotNo) {
        boolean bRet = false;
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
        if (null == mGroupInfo) {
            return bRet;
        }

        if (mGroupInfo.getBoardType() == BOARD_SPRING) {
            if ((Math.abs(System.currentTimeMillis() - m_lCurrentShipTime) > 25 * 1000)) {
                m_bIsCannotShipNext = false;
            }
            bRet = m_bIsCannotShipNext;
        }

        return bRet;
    }

    public void setCloseDelaySeconds(int delaySeconds) {
        m_iCloseDelaySeconds = delaySeconds;
    }

    public int getCloseDelaySeconds() {
        return m_iCloseDelaySeconds;
    }

    public void setSendHandler(Handler handler) {
        m_SendHandler = handler;
    }

    /**
     * Looks only at the first configured group, and asks the spring driver only when that group is
     * a spring board; otherwise the answer is false.
     */
    public boolean isDoorOpen() {
        boolean bRet = false;
        GroupInfo mDriveDoorGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst();
        if ((mDriveDoorGroupInfo != null) && (mDriveDoorGroupInfo.getID() >= 0)) {
            if (BOARD_SPRING == mDriveDoorGroupInfo.getBoardType()) {
                bRet = DriveControl.getInstance().isDoorOpen();
            }
        }

        return bRet;
    }

    public void setDoorOpen(boolean open) {
        GroupInfo mDriveDoorGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst();
        if ((mDriveDoorGroupInfo != null) && (mDriveDoorGroupInfo.getID() >= 0)) {
            if (BOARD_SPRING == mDriveDoorGroupInfo.getBoardType()) {
                DriveControl.getInstance().setDoorOpen(open);
            }
        }
    }

    /**
     * The first port is always opened, using the first group's type. Ports two to four open only
     * when their group exists and handleMainBaudrate returns false, which happens only when no
     * MainBaudrateListener is registered; with a listener set, opening those ports is left to it,
     * with indexes 1, 2 and 3. All ports report to the same receive handler, and their frames
     * arrive as what 70, 74, 75 and 76.
     */
    private void openSerialPort() {
        SerialPortController.getInstance().setHandler(m_ReceiveHandler);
        int iFirstType = BoardGroupControl.getInstance().getGroupFirstType();
        TcnLog.getInstance().LoggerInfoForce(TAG, "openSerialPort: " + TcnShareUseData.getInstance().getBoardSerPortFirst());

        SerialPortController.getInstance().openSerialPort(iFirstType, "MAINDEVICE", "MAINBAUDRATE");

        if (BoardGroupControl.getInstance().hasGroupSecond()) {
            SerialPortController.getInstance().setHandlerNew(m_ReceiveHandler);
            int iSecondType = BoardGroupControl.getInstance().getGroupSecondType();

            if (!handleMainBaudrate(1, iSecondType)) {
                TcnLog.getInstance().LoggerInfoForce(TAG, "getBoardSerPortSecond: " + TcnShareUseData.getInstance().getBoardSerPortSecond() + " iSecondType: " + iSecondType);
                SerialPortController.getInstance().openSerialPortNew(iSecondType, "SERVERDEVICE", "MAINBAUDRATE");
            }
        }

        if (BoardGroupControl.getInstance().hasGroupThird()) {
            SerialPortController.getInstance().setHandlerThird(m_ReceiveHandler);
            int iThirdType = BoardGroupControl.getInstance().getGroupThirdType();

            if (!handleMainBaudrate(2, iThirdType)) {
                SerialPortController.getInstance().openSerialPortThird(iThirdType, "DEVICETHIRD", "MAINBAUDRATE");
            }
        }

        if (BoardGroupControl.getInstance().hasGroupFourth()) {
            SerialPortController.getInstance().setHandlerFourth(m_ReceiveHandler);
            int iFourthType = BoardGroupControl.getInstance().getGroupFourthType();

            if (!handleMainBaudrate(3, iFourthType)) {
                SerialPortController.getInstance().openSerialPortFourth(iFourthType, "DEVICEFOURTH", "MAINBAUDRATE");
            }
        }
    }

    // 拿到所有的柜子，开始读柜子
    public void reqSlotNoInfo() {
        TcnLog.getInstance().LoggerInfoForce(TAG, "reqSlotNoInfo m_bIsUnlock: " + m_bIsUnlock);
        if (!m_bIsUnlock) {
            return;
        }

        // Spring boards take priority: when a spring machine exists, only the first spring group
        // is read here, and a lattice group is started here only if no spring machine exists.
        // Later groups are reached by the chain in the CMD_QUERY_SLOTNO_EXISTS and 102 handlers,
        // which send the next group's read with the chained flag set to true instead of false.
        if (BoardGroupControl.getInstance().hasSprMachine()) {   // 有弹簧机
            GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
            if ((mGroupInfo != null) && (mGroupInfo.getID() >= 0)) {
                int iStartSlotNo = BoardGroupControl.getInstance().getFirstSlotNo(BOARD_SPRING);
                int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(iStartSlotNo);
                byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
                TcnLog.getInstance().LoggerInfoForce(TAG, "reqSlotNoInfo Spr iStartSlotNo: " + iStartSlotNo + " addrSlotNo: " + addrSlotNo + " SerGrpNo: " + mGroupInfo.getSerGrpNo());
                DriveControl.getInstance().sendCmdGetData(false, mGroupInfo.getSerGrpNo(), iStartSlotNo, addrSlotNo, bBoardGrpNo);
            } else {
                TcnLog.getInstance().LoggerErrorForce(TAG, "reqSlotNoInfo mGroupInfo: " + mGroupInfo);
            }
        } else {
            if (BoardGroupControl.getInstance().hasLatMachine()) {
                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_LATTICE);
                if ((mGroupInfo != null) && (mGroupInfo.getID() >= 0)) {
                    int iStartSlotNo = BoardGroupControl.getInstance().getFirstSlotNo(BOARD_LATTICE);
                    int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(iStartSlotNo);
                    byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
                    TcnLog.getInstance().LoggerInfoForce(TAG, "reqSlotNoInfo Lac iStartSlotNo: " + iStartSlotNo + " addrSlotNo: " + addrSlotNo + " SerGrpNo: " + mGroupInfo.getSerGrpNo());
                    DriveControlLattice.getInstance().sendCmdGetData(false, false, mGroupInfo.getSerGrpNo(), iStartSlotNo, addrSlotNo, bBoardGrpNo);
                } else {
                    // With no usable lattice group info, a read is still sent with fixed port,
                    // slot, address and board values of 1 and the first flag set to true.
                    DriveControlLattice.getInstance().sendCmdGetData(true, false, 1, 1, 1, (byte) 1);
                }
            }
        }

    }

    /**
     * A lattice-only read of the first lattice group. It has no unlock check and is called after
     * cases 100 and 111 reconfigure the lattice board group.
     */
    private void reqSlotNoInfoLattice() {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_LATTICE);
        if ((mGroupInfo != null) && (mGroupInfo.getID() >= 0)) {
            int iStartSlotNo = BoardGroupControl.getInstance().getFirstSlotNo(BOARD_LATTICE);
            int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(iStartSlotNo);
            byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
            TcnLog.getInstance().LoggerInfoForce(TAG, "reqSlotNoInfoLattice Lac iStartSlotNo: " + iStartSlotNo + " addrSlotNo: " + addrSlotNo + " SerGrpNo: " + mGroupInfo.getSerGrpNo());
            DriveControlLattice.getInstance().sendCmdGetData(false, false, mGroupInfo.getSerGrpNo(), iStartSlotNo, addrSlotNo, bBoardGrpNo);
        }
    }

    public void reqSlotNoInfoOpenSerialPort() {
        openSerialPort();
        reqSlotNoInfo();
    }

    /**
     * Only the first group's type counts; a lattice first group reports no door switch.
     */
    public boolean haveDoorSwitch() {
        boolean bRet = false;

        int grpType = BoardGroupControl.getInstance().getGroupFirstType();
        if (BOARD_SPRING == grpType) {
            bRet = DriveControl.getInstance().haveDoorSwitch();
        }

        return bRet;
    }

    /**
     * A non-empty list always wins and slotNo is then ignored. For a single slot, any stored list
     * is cleared first so a late result cannot continue an older batch. A slotNo of 0 or less with
     * no list does nothing.
     */
    public void reqShipTest(int slotNo, CopyOnWriteArrayList<Integer> slotNoList) {
        if ((null != slotNoList) && (slotNoList.size() >= 1)) {
            reqWriteDataShipTest(-1, -1, -1, -1, slotNoList);
        } else {
            if (slotNo > 0) {
                if (m_slotNoTestList != null) {
                    m_slotNoTestList.clear();
                }
                reqWriteDataShipTest(slotNo);
            }
        }
    }

    /**
     * Same selection rules as the overload above, with the extra timing and position values passed
     * into the helpers.
     */
    public void reqShipTest(int slotNo, int heatTime, int row, int column, int back, CopyOnWriteArrayList<Integer> slotNoList) {
        if ((null != slotNoList) && (slotNoList.size() >= 1)) {
            reqWriteDataShipTest(heatTime, row, column, back, slotNoList);
        } else {
            if (slotNo > 0) {
                if (m_slotNoTestList != null) {
                    m_slotNoTestList.clear();
                }
                reqWriteDataShipTest(slotNo, heatTime, row, column, back);
            }
        }
    }

    /**
     * Ends a test run. ship() calls it, so a real sale cancels any batch test in progress.
     */
    private void cleanShipTestList() {
        m_isTestingSlotNo = false;
        if (m_slotNoTestList != null) {
            m_slotNoTestList.clear();
        }
    }

    /**
     * The spring driver also receives the drop-sensor setting from TcnShareUseData; the lattice
     * driver does not take that argument.
     */
    private void reqWriteDataShipTest(int slotNo) {
        m_isTestingSlotNo = true;
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
        if (null == mGroupInfo) {
            return;
        }

        int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(slotNo);
        byte boardGroupNum = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());

        TcnVendIF.getInstance().LoggerDebug(TAG, "addrSlotNo = " + addrSlotNo + " bBoardGrpNo " + boardGroupNum);
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {
            DriveControl.getInstance().shipTest(TcnShareUseData.getInstance().isDropSensorCheck(), mGroupInfo.getSerGrpNo(), slotNo, addrSlotNo, boardGroupNum);
        } else if (mGroupInfo.getBoardType() == BOARD_LATTICE) {
            DriveControlLattice.getInstance().shipTest(mGroupInfo.getSerGrpNo(), slotNo, addrSlotNo, boardGroupNum);
        }
    }

    private void reqWriteDataShipTest(int iSlotNo, int heatTime, int row, int column, int back) {
        m_isTestingSlotNo = true;
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(iSlotNo);
        if (null == mGroupInfo) {
            return;
        }

        int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(iSlotNo);
        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {
            DriveControl.getInstance().shipTest(TcnShareUseData.getInstance().isDropSensorCheck(), mGroupInfo.getSerGrpNo(), iSlotNo, addrSlotNo, bBoardGrpNo);

        } else if (mGroupInfo.getBoardType() == BOARD_LATTICE) {
            DriveControlLattice.getInstance().shipTest(mGroupInfo.getSerGrpNo(), iSlotNo, addrSlotNo, bBoardGrpNo);
        }

    }

    /**
     * Stores the caller's list object itself, not a copy, so result handling removes tested slots
     * from the caller's list. Only the head slot is sent here; the handlers for CMD_SHIP_TEST and
     * 108 send the remaining slots one by one.
     */
    private void reqWriteDataShipTest(int heatTime, int row, int column, int back, CopyOnWriteArrayList<Integer> slotNoList) {
        if ((null == slotNoList) || (slotNoList.size() < 1)) {
            return;
        }

        m_slotNoTestList = slotNoList;
        m_isTestingSlotNo = true;
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNoList.get(0).intValue());
        if (null == mGroupInfo) {
            return;
        }

        int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(slotNoList.get(0).intValue());
        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {
            DriveControl.getInstance().shipTest(TcnShareUseData.getInstance().isDropSensorCheck(), mGroupInfo.getSerGrpNo(), slotNoList.get(0).intValue(), addrSlotNo, bBoardGrpNo);

        } else if (mGroupInfo.getBoardType() == BOARD_LATTICE) {
            DriveControlLattice.getInstance().shipTest(mGroupInfo.getSerGrpNo(), slotNoList.get(0).intValue(), addrSlotNo, bBoardGrpNo);
        }

    }

    /**
     * The reply comes back as CMD_SELECT_SLOTNO for spring boards or 109 for lattice boards, and
     * is forwarded as 150 when its arg2 is 0 or as 151 otherwise.
     */
    public void reqSelectSlotNo(int slotNo) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
        if (null == mGroupInfo) {
            return;
        }
        int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(slotNo);
        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
        TcnLog.getInstance().LoggerInfoForce(TAG, "reqSelectSlotNo() slotNo: " + slotNo + " addrSlotNo: " + addrSlotNo + " bBoardGrpNo: " + bBoardGrpNo + " serGrpNo: " + mGroupInfo.getSerGrpNo());

        if (mGroupInfo.getBoardType() == BOARD_SPRING) {
            DriveControl.getInstance().reqSelectSlotNo(mGroupInfo.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo);

        } else if (mGroupInfo.getBoardType() == BOARD_LATTICE) {
            DriveControlLattice.getInstance().reqSelectSlotNo(mGroupInfo.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo);
        }

    }

    public List<GroupInfo> getGroupListAll() {
        return BoardGroupControl.getInstance().getGroupListAll();
    }

    public List<GroupInfo> getGroupListSpring() {
        return BoardGroupControl.getInstance().getGroupListSpring();
    }

    public List<Integer> getMachineGroupListAll() {
        return BoardGroupControl.getInstance().getMachineGroupListAll();
    }

    public List<Integer> getMachineGroupListSpring() {
        return BoardGroupControl.getInstance().getMachineGroupListSpring();
    }

    public GroupInfo getMachineGroupInfo(int grpId) {
        return BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
    }

    public List<GroupInfo> getGroupListLattice() {
        return BoardGroupControl.getInstance().getGroupListLattice();
    }

    /**
     * Cash sale, pay method "0". A slotNo below 1 is ignored without any event, while a slot with
     * no group info produces a ship-fail event that carries the price.
     */
    public void shipWithCashPay(int slotNo, String tradeNo, Coil_info info) {
        if (slotNo < 1) {
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
        if (null == mGroupInfo) {
            shipFail(slotNo, "0", tradeNo, info.getPar_price());
            return;
        }

        ship(slotNo, mGroupInfo, "0", tradeNo, info.getPar_price());
    }

    public void shipWithCashPay(int slotNo, String tradeNo, int heatTime, Coil_info info) {
        if (slotNo < 1) {
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
        if (null == mGroupInfo) {
            shipFail(slotNo, "0", tradeNo, info.getPar_price());
            return;
        }

        ship(slotNo, mGroupInfo, "0", tradeNo, info.getPar_price());
    }

    /**
     * Unlike the Coil_info overloads, an unknown slot here reports failure without an amount.
     */
    public void shipWithCashPay(int slotNo, String tradeNo, String amount) {
        if (slotNo < 1) {
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
        if (null == mGroupInfo) {
            shipFail(slotNo, "0", tradeNo);
            return;
        }

        ship(slotNo, mGroupInfo, "0", tradeNo, amount);
    }

    /**
     * Only the spring driver takes a ship timeout.
     */
    public void setShipOverTime(int time) {
        DriveControl.getInstance().setShipOverTime(time);
    }

    /**
     * The pay method string later picks the upstream what code for the result through
     * getPayShipMedthod.
     */
    public void ship(int slotNo, String payMedthod, String tradeNo, String amount) {
        if (slotNo < 1) {
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
        if (null == mGroupInfo) {
            shipFail(slotNo, payMedthod, tradeNo);
            return;
        }

        ship(slotNo, mGroupInfo, payMedthod, tradeNo, amount);
    }

    /**
     * The shipping flag and timestamp are set before any check, so isShiping reports true even
     * when the group is missing or the machine is locked, until a result arrives or 60 s pass. Any
     * test batch is cancelled next, and the unlock gate follows. On the 5-inch MDB board, a cash
     * sale ("0") is also handed to Stand5inchDrive.shipHandle before the motor command. The
     * lattice driver is not given the amount.
     */
    private void ship(int slotNo, GroupInfo groupInfo, String payMedthod, String tradeNo, String amount) {
        m_bShiping = true;
        m_lCurrentShipTime = System.currentTimeMillis();
        if (null == groupInfo) {
            return;
        }

        cleanShipTestList();
        if (!m_bIsUnlock) {
            return;
        }

        int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(slotNo);
        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(groupInfo.getBoardGrpNo());
        TcnLog.getInstance().LoggerInfoForce(TAG, "ship slotNo: " + slotNo + " getBoardType: " + groupInfo.getBoardType() + " tradeNo: " + tradeNo + " bBoardGrpNo: " + bBoardGrpNo + " amount: " + amount + " payMedthod: " + payMedthod);
        // Set before the driver call so a second ship requested during the call already sees the
        // block.
        m_bIsCannotShipNext = true;

        if ("0".equals(payMedthod) && (TcnShareUseData.getInstance().getMdbBoardType() == TcnDriveType.MACHINE_TYPE_5INCH)) {
            Stand5inchDrive.getInstance().shipHandle(slotNo, amount, tradeNo, payMedthod);
        }

        if (groupInfo.getBoardType() == BOARD_SPRING) {
            DriveControl.getInstance().ship(TcnShareUseData.getInstance().isDropSensorCheck(), groupInfo.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo, payMedthod, tradeNo, amount);

        } else if (groupInfo.getBoardType() == BOARD_LATTICE) {
            DriveControlLattice.getInstance().ship(groupInfo.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo, payMedthod, tradeNo);
        }
    }

    /**
     * Asks whichever driver owns the group; a null group or an unknown board type counts as not
     * busy.
     */
    private boolean isBusy(GroupInfo mGroupInfo) {
        boolean bRet = false;
        if (null == mGroupInfo) {
            return bRet;
        }

        if (mGroupInfo.getBoardType() == BOARD_SPRING) {
            bRet = DriveControl.getInstance().isBusy();
        } else if (mGroupInfo.getBoardType() == BOARD_LATTICE) {
            bRet = DriveControlLattice.getInstance().isBusy();
        }

        return bRet;
    }

    /**
     * Besides the unlock gate, it needs a positive address from BoardGroupControl before either
     * driver is asked.
     */
    public void reqQuerySlotExists(int slotNo) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
        if (null == mGroupInfo) {
            TcnLog.getInstance().LoggerInfoForce(TAG, "reqQuerySlotExists mGroupInfo is null " + slotNo);
            return;
        }

        if (!m_bIsUnlock) {
            return;
        }

        int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(slotNo);
        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
        TcnLog.getInstance().LoggerInfoForce(TAG, "reqQuerySlotExists addrSlotNo: " + addrSlotNo + " bBoardGrpNo: " + bBoardGrpNo + " BoardType: " + mGroupInfo.getBoardType() + " slotNo: " + slotNo);
        if ((mGroupInfo.getBoardType() == BOARD_SPRING) && (addrSlotNo > 0)) {
            DriveControl.getInstance().reqQuerySlotExists(mGroupInfo.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo);

        } else if ((mGroupInfo.getBoardType() == BOARD_LATTICE) && (addrSlotNo > 0)) {
            DriveControlLattice.getInstance().reqQuerySlotExists(mGroupInfo.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo);
        }

    }

    /**
     * 自检，grpId小于0时检测第一个弹簧板
     */
    public void selfCheck(int grpId) {
        // A negative grpId falls back to the first spring group. The group-specific methods below
        // follow the same pattern, and they act only when the chosen group is a spring board, so
        // lattice groups are passed over silently.
        if (grpId < 0) {
            selfCheck();
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        // The board-group byte comes from BoardGroupControl.getGroup, not directly from GroupInfo;
        // every command in this class is addressed this way.
        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().selfCheck(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    // 自检
    public void selfCheck() {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
        if (mGroupInfo.getBoardType() == BOARD_SPRING) { // 弹簧板
            DriveControl.getInstance().selfCheck(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    // 复位
    public void reset(int grpId) {
        if (grpId < 0) {
            reset();
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            // The reply arrives as CMD_RESET and is forwarded as what 197; a self-check reply is
            // forwarded as 195.
            DriveControl.getInstance().reset(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    // 复位
    public void reset() {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        if (null == mGroupInfo) {
            return;
        }

        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().reset(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    /**
     * Replies map as follows: spring 199, belt 201, all-spring 203, all-belt 205, single 207,
     * double 209 and all-single 211, each passing the driver's arg1 and arg2 through.
     */
    public void setSlotSpring(int slotNo) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
        if (null == mGroupInfo) {
            return;
        }

        int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(slotNo);
        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            DriveControl.getInstance().setSlotSpring(mGroupInfo.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo);
        }
    }

    public void setSlotBelt(int slotNo) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
        if (null == mGroupInfo) {
            return;
        }

        int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(slotNo);
        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号

        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().setSlotBelt(mGroupInfo.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo);
        }
    }

    public void setSlotAllSpring(int grpId) {
        if (grpId < 0) {
            setSlotAllSpring();
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().setSlotAllSpring(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    public void setSlotAllSpring() {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().setSlotAllSpring(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    public void setSlotAllBelt(int grpId) {
        if (grpId < 0) {
            setSlotAllBelt();
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().setSlotAllBelt(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    public void setSlotAllBelt() {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().setSlotAllBelt(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    // 设置单货道类型
    public void setSingleSlotno(int slotNo) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
        if (null == mGroupInfo) {
            return;
        }

        int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(slotNo);
        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号

        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().setSingleSlotno(mGroupInfo.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo);
        }
    }

    /**
     * 设置双货道
     */
    public void setDoubleSlotno(int slotNo) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
        if (null == mGroupInfo) {
            return;
        }

        int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(slotNo);
        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号

        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().setDoubleSlotno(mGroupInfo.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo);
        }
    }

    public void setAllSlotnoSingle(int grpId) {
        if (grpId < 0) {
            setAllSlotnoSingle();
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().setAllSlotnoSingle(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    // 设置全部货道为单货道电机
    public void setAllSlotnoSingle() {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().setAllSlotnoSingle(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    public void setTestMode() {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().testMode(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }

    }

    public void setTestMode(int grpId) {
        if (grpId < 0) {
            setTestMode();
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().testMode(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }

    }

    /**
     * 设置防露加热
     */
    public void setGlassHeatEnable(int grpId, boolean enable) {
        if (grpId < 0) {
            setGlassHeatEnable(enable);
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            // Replies arrive as CMD_SET_GLASS_HEAT_OPEN or CMD_SET_GLASS_HEAT_CLOSE and are
            // forwarded as 224 or 226.
            if (enable) {
                DriveControl.getInstance().setGlassHeatEnable(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            } else {
                DriveControl.getInstance().setGlassHeatDisEnable(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }

    public void setGlassHeatEnable(boolean enable) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            if (enable) {
                DriveControl.getInstance().setGlassHeatEnable(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            } else {
                DriveControl.getInstance().setGlassHeatDisEnable(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }

    /**
     * 灯箱控制
     *
     * @param open true 开灯， false 关灯
     */
    public void setLightControl(int grpId, boolean open) {
        if (grpId < 0) {
            setLightControl(open);
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            // Light replies are forwarded as 230 (open) or 232 (close); buzzer replies below are
            // forwarded as 234 and 236.
            if (open) {
                DriveControl.getInstance().setLightOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            } else {
                DriveControl.getInstance().setLightClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }

    /**
     * 灯箱控制
     *
     * @param open true 开, false 关
     */
    public void setLightControl(boolean open) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            if (open) {
                DriveControl.getInstance().setLightOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            } else {
                DriveControl.getInstance().setLightClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }

    /**
     * 蜂鸣器控制
     *
     * @param open true 开，false 关
     */
    public void setBuzzerControl(int grpId, boolean open) {
        if (grpId < 0) {
            setBuzzerControl(open);
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            if (open) {
                DriveControl.getInstance().setBuzzerOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            } else {
                DriveControl.getInstance().setBuzzerClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }

    /**
     * 蜂鸣器控制
     */
    public void setBuzzerControl(boolean open) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            if (open) {
                DriveControl.getInstance().setBuzzerOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            } else {
                DriveControl.getInstance().setBuzzerClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }

    public void reqOpenDoor(int grpId) {
        if (grpId < 0) {
            reqOpenDoor();
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            DriveControl.getInstance().reqOpenDoor(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    public void reqOpenDoor() {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            DriveControl.getInstance().reqOpenDoor(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    public void reqCloseDoor(int grpId) {
        if (grpId < 0) {
            reqCloseDoor();
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            DriveControl.getInstance().reqCloseDoor(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    public void reqCloseDoor() {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            DriveControl.getInstance().reqCloseDoor(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    public void reqQueryBoardVersion(int grpId) {
        if (grpId < 0) {
            reqQueryBoardVersion();
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            DriveControl.getInstance().reqQueryBoardVersion(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    public void reqQueryBoardVersion() {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            DriveControl.getInstance().reqQueryBoardVersion(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    /**
     * Unlike the other group methods, a negative grpId becomes group 0 instead of the first spring
     * group. openType picks the drop-detect light channel; case 45 passes 1 or 2.
     */
    public void reqOpenLightDetect(int grpId, int openType) {
        if (grpId < 0) {
            grpId = 0;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            DriveControl.getInstance().reqOpenLightDetect(mGroupInfo.getSerGrpNo(), bBoardGrpNo, openType);
        }
    }

    public void reqCloseLightDetect(int grpId, int closeType) {
        if (grpId < 0) {
            grpId = 0;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            DriveControl.getInstance().reqCloseLightDetect(mGroupInfo.getSerGrpNo(), bBoardGrpNo, closeType);
        }
    }

    /**
     * boardType is used only on the negative-grpId path. The trailing false goes unchanged to the
     * spring driver, as in the other temperature calls.
     */
    public void reqCoolOpen(int grpId, int boardType, int temp) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (grpId < 0) {
            reqCoolOpen(boardType, temp);
            return;
        }

        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            DriveControl.getInstance().setCoolOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo, temp, false);
        }
    }

    public void reqHeatOpen(int grpId, int boardType, int temp) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "reqHeatOpen() grpId: " + grpId + " boardType: " + boardType + " temp: " + temp);
        if (grpId < 0) {
            reqHeatOpen(boardType, temp);
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            DriveControl.getInstance().setHeatOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo, temp, false);
        }
    }

    /**
     * Only BOARD_SPRING can find a group here; any other boardType leaves the group null, and
     * nothing is sent.
     */
    private void reqCoolOpen(int boardType, int temp) {
        GroupInfo mGroupInfo = null;
        if (boardType == BOARD_SPRING) {
            mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        }

        if ((null != mGroupInfo) && (mGroupInfo.getID() >= 0)) {
            byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
            if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

                DriveControl.getInstance().setCoolOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo, temp, false);
            }
        } else {
            return;
        }
    }


    public void reqHeatOpen(int boardType, int temp) {
        GroupInfo mGroupInfo = null;
        if (boardType == BOARD_SPRING) {
            mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        }

        if ((null != mGroupInfo) && (mGroupInfo.getID() >= 0)) {
            byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
            if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

                DriveControl.getInstance().setHeatOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo, temp, false);
            }
        } else {
            return;
        }
    }

    /**
     * The reply comes back as CMD_SET_TEMP_CONTROL and is forwarded as 216; cooling and heating
     * replies go out as 218 and 220.
     */
    public void reqCoolAndHeatClose(int grpId, int boardType) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "reqCoolAndHeatClose() grpId: " + grpId + " boardType: " + boardType);
        if (grpId < 0) {
            reqCoolAndHeatClose(boardType);
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            DriveControl.getInstance().setTempControlClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo, false);
        }
    }

    // 柜关制冷和加热
    public void reqCoolAndHeatClose(int boardType) {
        GroupInfo mGroupInfo = null;
        if (boardType == BOARD_SPRING) {
            mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        }

        if ((null != mGroupInfo) && (mGroupInfo.getID() >= 0)) {
            byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
            if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

                DriveControl.getInstance().setTempControlClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo, false);
            }
        } else {
            return;
        }
    }

    /**
     * 温控板参数设置
     *
     * @param grpId 板子编号
     * @param temp  温度
     */
    public void setTemp(int grpId, int temp) {
        if (grpId < 0) {
            setTemp(temp);
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板
            DriveControl.getInstance().setTemp(temp, mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    /**
     * 温控板参数设置
     */
    public void setTemp(int temp) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_SPRING) {  // 弹簧板

            DriveControl.getInstance().setTemp(temp, mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    // 查地址
    public void reqQueryAddress(int slotNo) {
        // Only lattice boards are queried; the slot is used just to pick the serial port and board
        // group.
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(slotNo);
        if (null == mGroupInfo) {
            return;
        }

        BoardGroupControl.getInstance().getAddrSlotNo(slotNo);
        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号

        if (mGroupInfo.getBoardType() == BOARD_LATTICE) {

            DriveControlLattice.getInstance().reqQueryAddress(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }

    /**
     * Lattice-only; minRow and maxRow go to the driver unchanged, and a negative grpId uses the
     * first lattice group.
     */
    public void reqLightSet(int grpId, int minRow, int maxRow) {
        if (grpId < 0) {
            reqLightSet(minRow, maxRow);
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_LATTICE) {

            DriveControlLattice.getInstance().reqLightSet(mGroupInfo.getSerGrpNo(), minRow, maxRow, bBoardGrpNo);
        }
    }

    public void reqLightSet(int minRow, int maxRow) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_LATTICE);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_LATTICE) {

            DriveControlLattice.getInstance().reqLightSet(mGroupInfo.getSerGrpNo(), minRow, maxRow, bBoardGrpNo);
        }

    }

    /**
     * Builds an inclusive column list and sends only its first column; case 105 sends the rest one
     * by one. start 3 and end 5 give [3, 4, 5]; start 5 and end 2 collapse to [5], so the list
     * always has at least one entry. A new call mid-run clears the columns that were still
     * pending.
     */
    public void reqLatticeNumSetVaild(int grpId, int row, int startColum, int endColum) {
        if (null == m_columSetList) {
            m_columSetList = new CopyOnWriteArrayList<>();
        }
        m_columSetList.clear();

        if (startColum > endColum)
            endColum = startColum;

        for (int i = startColum; i <= endColum; i++)
            m_columSetList.add(i);
        reqLatticeNumSet(false, grpId, row, m_columSetList.get(0));
    }

    /**
     * Same column handling as the valid variant, but each command marks a column invalid, and the
     * replies continue through case 106.
     */
    public void reqLatticeNumSetInVaild(int grpId, int row, int startColum, int endColum) {
        if (null == m_columSetList) {
            m_columSetList = new CopyOnWriteArrayList<>();
        }
        m_columSetList.clear();

        if (startColum > endColum)
            endColum = startColum;

        for (int i = startColum; i <= endColum; i++)
            m_columSetList.add(i);
        reqLatticeNumSet(true, grpId, row, m_columSetList.get(0));
    }

    /**
     * A negative grpId switches to the first lattice group; non-lattice groups are ignored.
     */
    private void reqLatticeNumSet(boolean bInvalid, int grpId, int row, int colum) {
        if (grpId < 0) {
            reqLatticeNumSet(bInvalid, row, colum);
            return;
        }

        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getMachineGroupInfo(grpId);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_LATTICE) {
            if (bInvalid) {
                DriveControlLattice.getInstance().LatticeNumSetInvalid(mGroupInfo.getSerGrpNo(), row, colum, bBoardGrpNo);
            } else {
                DriveControlLattice.getInstance().LatticeNumSetValid(mGroupInfo.getSerGrpNo(), row, colum, bBoardGrpNo);
            }
        }
    }

    private void reqLatticeNumSet(boolean bInvalid, int row, int colum) {
        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_LATTICE);
        if (null == mGroupInfo) {
            return;
        }

        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());  // 板号
        if (mGroupInfo.getBoardType() == BOARD_LATTICE) {
            if (bInvalid) {
                DriveControlLattice.getInstance().LatticeNumSetInvalid(mGroupInfo.getSerGrpNo(), row, colum, bBoardGrpNo);
            } else {
                DriveControlLattice.getInstance().LatticeNumSetValid(mGroupInfo.getSerGrpNo(), row, colum, bBoardGrpNo);
            }
        }
    }

    private void cleanOffList() {
        if (m_lactticeOffList != null) {
            m_lactticeOffList.clear();
        }
    }

    /**
     * Raw frames arrive with arg1 as the byte count and arg2 as the board type. Only the first
     * length bytes are turned into a hex string. When an AnalyseDataListener is registered, it
     * receives the frame instead of the drivers, so neither driver parses it. Null or empty input
     * is dropped.
     */
    private void OnAnalyseProtocolData(int length, int serType, byte[] byteProData) {
        if ((null == byteProData) || (byteProData.length < 1)) {
            return;
        }

        String strProData = TcnUtility.bytesToHexString(byteProData, length);
        if (handleAnalyseData(serType, strProData)) {
            return;
        }

        if (serType == BOARD_SPRING) {
            DriveControl.getInstance().protocolAnalyse(strProData);

        } else if (serType == BOARD_LATTICE) {
            DriveControlLattice.getInstance().protocolAnalyse(strProData);
        }
    }

    /**
     * Same handling for frames from the second port (what 74); the third and fourth ports use the
     * two copies below (75 and 76).
     */
    private void OnAnalyseProtocolDataNew(int length, int serType, byte[] byteProData) {
        if ((null == byteProData) || (byteProData.length < 1)) {
            return;
        }

        String strProData = TcnUtility.bytesToHexString(byteProData, length);
        if (handleAnalyseData(serType, strProData)) {
            return;
        }

        if (serType == BOARD_SPRING) {
            DriveControl.getInstance().protocolAnalyse(strProData);

        } else if (serType == BOARD_LATTICE) {
            DriveControlLattice.getInstance().protocolAnalyse(strProData);
        }
    }

    private void OnAnalyseProtocolDataThird(int length, int serType, byte[] byteProData) {
        if ((null == byteProData) || (byteProData.length < 1)) {
            return;
        }

        String strProData = TcnUtility.bytesToHexString(byteProData, length);
        if (handleAnalyseData(serType, strProData)) {
            return;
        }

        if (serType == BOARD_SPRING) {
            DriveControl.getInstance().protocolAnalyse(strProData);

        } else if (serType == BOARD_LATTICE) {
            DriveControlLattice.getInstance().protocolAnalyse(strProData);
        }
    }

    private void OnAnalyseProtocolDataFourth(int length, int serType, byte[] byteProData) {
        if ((null == byteProData) || (byteProData.length < 1)) {
            return;
        }

        String strProData = TcnUtility.bytesToHexString(byteProData, length);
        if (handleAnalyseData(serType, strProData)) {
            return;
        }

        if (serType == BOARD_SPRING) {
            DriveControl.getInstance().protocolAnalyse(strProData);

        } else if (serType == BOARD_LATTICE) {
            DriveControlLattice.getInstance().protocolAnalyse(strProData);
        }
    }

    /**
     * Maps a numeric pay method to the upstream what code used for ship results: "0" gives 120,
     * "2" 126, "4" 129, "5" 127, "11" 121, "13" 122, "15" 123, "16" 124 and "17" 125. Any other
     * number, or text that isDigital rejects, gives 130. Each comparison unboxes the Integer, so
     * values are compared as ints, not as references.
     */
    public int getPayShipMedthod(String payMethod) {
        int sendWhat = -1;
        int iPayMethod = -1;
        if (TcnUtility.isDigital(payMethod)) {
            iPayMethod = Integer.valueOf(payMethod);

            if (Integer.valueOf("0") == iPayMethod) {
                sendWhat = 120;
            } else if (Integer.valueOf("2") == iPayMethod) {
                sendWhat = 126;
            } else if (Integer.valueOf("4") == iPayMethod) {
                sendWhat = 129;
            } else if (Integer.valueOf("5") == iPayMethod) {
                sendWhat = 127;
            } else if (Integer.valueOf("11") == iPayMethod) {
                sendWhat = 121;
            } else if (Integer.valueOf("13") == iPayMethod) {
                sendWhat = 122;
            } else if (Integer.valueOf("15") == iPayMethod) {
                sendWhat = 123;
            } else if (Integer.valueOf("16") == iPayMethod) {
                sendWhat = 124;
            } else if (Integer.valueOf("17") == iPayMethod) {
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
     * Spring statuses already are TcnVendEventResultID values and pass through; any other spring
     * status returns -1 and clears both flags. Lattice boards use -1 for shipping, 0 for success
     * and anything else for failure. A lattice result clears only the next-ship block, so
     * m_bShiping stays set until setShiping or the 60 s timeout in isShiping.
     */
    private int getShipStatus(int serType, int iStatus) {
        int iArg2 = -1;
        if (BOARD_SPRING == serType) {
            if (TcnVendEventResultID.SHIP_SHIPING == iStatus) {
                iArg2 = TcnVendEventResultID.SHIP_SHIPING;
                m_bShiping = true;
                m_bIsCannotShipNext = true;
            } else if (TcnVendEventResultID.SHIP_SUCCESS == iStatus) {
                m_bShiping = false;
                m_bIsCannotShipNext = false;
                iArg2 = TcnVendEventResultID.SHIP_SUCCESS;
            } else if (TcnVendEventResultID.SHIP_FAIL == iStatus) {
                m_bShiping = false;
                m_bIsCannotShipNext = false;
                iArg2 = TcnVendEventResultID.SHIP_FAIL;
            } else {
                m_bShiping = false;
                m_bIsCannotShipNext = false;
            }

        } else if (BOARD_LATTICE == serType) {
            if (-1 == iStatus) {
                iArg2 = TcnVendEventResultID.SHIP_SHIPING;
                m_bShiping = true;
                m_bIsCannotShipNext = true;
            } else if (0 == iStatus) {
                m_bIsCannotShipNext = false;
                iArg2 = TcnVendEventResultID.SHIP_SUCCESS;
            } else {
                m_bIsCannotShipNext = false;
                iArg2 = TcnVendEventResultID.SHIP_FAIL;
            }
        }

        return iArg2;
    }

    /**
     * Test results go upstream as what 182, with the slot in arg1, the board error code in arg2
     * and the status as a boxed Integer in obj. Statuses outside the listed ones send nothing. A
     * successful lattice test opens the slot like a sale does: while the driver allows closing,
     * the slot is recorded once and a delayed close is scheduled after m_iCloseDelaySeconds.
     */
    private void shipForTestSlot(int serType, int iSlotNo, int iStatus, MsgToSend msg) {
        if (null == msg) {
            TcnLog.getInstance().LoggerError(TAG, "shipForTestSlot msgToSend is null");
            return;
        }

        TcnLog.getInstance().LoggerInfoForce(TAG, "shipForTestSlot() boardType: " + serType + " slotNo: " + iSlotNo + " shipStatus: " + iStatus + " getErrCode: " + msg.getErrCode());
        int errCode = msg.getErrCode();
        if (BOARD_SPRING == serType) {
            if (TcnVendEventResultID.SHIP_SHIPING == iStatus) {
                sendReceiveData(182, iSlotNo, errCode, TcnVendEventResultID.SHIP_SHIPING);
            } else if (TcnVendEventResultID.SHIP_SUCCESS == iStatus) {
                sendReceiveData(182, iSlotNo, errCode, TcnVendEventResultID.SHIP_SUCCESS);
            } else if (TcnVendEventResultID.SHIP_FAIL == iStatus) {
                sendReceiveData(182, iSlotNo, errCode, TcnVendEventResultID.SHIP_FAIL);
            }

        } else if (BOARD_LATTICE == serType) {
            if (-1 == iStatus) {
                sendReceiveData(182, iSlotNo, errCode, TcnVendEventResultID.SHIP_SHIPING);

            } else if (0 == iStatus) {
                sendReceiveData(182, iSlotNo, errCode, TcnVendEventResultID.SHIP_SUCCESS);
                if (DriveControlLattice.getInstance().isCanCabOff()) {
                    if (null == m_slotOpenedList) {
                        m_slotOpenedList = new CopyOnWriteArrayList<>();
                    }

                    if (!m_slotOpenedList.contains(iSlotNo)) {
                        m_slotOpenedList.add(iSlotNo);
                    }

                    DriveControlLattice.getInstance().reqLatticeOffDelay(msg.getSerialType(), msg.getSlotNo(), msg.getAddrNum(), msg.getBoardGrp(), m_iCloseDelaySeconds);
                }
            } else if (1 == iStatus) {
                sendReceiveData(182, iSlotNo, errCode, TcnVendEventResultID.SHIP_FAIL);
            }
        }
    }

    /**
     * Reports a failure that never reached a driver; the what code comes from the pay method, so
     * the app sees it as that method's ship result.
     */
    private void shipFail(int slotNo, String payMethod, String tradeNo) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "shipFail slotNo: " + slotNo + " payMethod: " + payMethod + " tradeNo: " + tradeNo);
        int sendWhat = getPayShipMedthod(payMethod);
        MsgToSend msg = new MsgToSend();
        msg.setSlotNo(slotNo);
        msg.setPayMethod(payMethod);
        msg.setTradeNo(tradeNo);
        sendReceiveData(sendWhat, slotNo, TcnVendEventResultID.SHIP_FAIL, msg);
    }

    private void shipFail(int slotNo, String payMethod, String tradeNo, String amount) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "shipFail slotNo: " + slotNo + " payMethod: " + payMethod + " tradeNo: " + tradeNo + " amount: " + amount);
        int sendWhat = getPayShipMedthod(payMethod);
        MsgToSend msg = new MsgToSend();
        msg.setSlotNo(slotNo);
        msg.setPayMethod(payMethod);
        msg.setTradeNo(tradeNo);
        msg.setAmount(amount);
        sendReceiveData(sendWhat, slotNo, TcnVendEventResultID.SHIP_FAIL, msg);
    }

    /**
     * Forwards every real ship result under the pay method's what code, with the normalized
     * status. Spring error code 4 or any code above 16 also sends 292 and updates the stored run
     * of consecutive failures: success resets it to 0, and a failure adds one only while the lock
     * value is below 9. For example, error 20 on a failure with lock 3 and count 2 stores 3, while
     * error 5 does nothing extra. Lattice results are also mirrored as 182, the same event a test
     * ship produces.
     */
    private void handShipData(int serType, int slotNo, int iStatus, MsgToSend msg) {
        if (null == msg) {
            TcnLog.getInstance().LoggerError(TAG, "handShipData msgToSend is null");
            return;
        }

        if (BOARD_SPRING == serType) {
            msg.setBoardType(BOARD_SPRING);

        } else if (BOARD_LATTICE == serType) {
            msg.setBoardType(BOARD_LATTICE);
        }

        TcnLog.getInstance().LoggerInfoForce(TAG, "handShipData slotNo: " + slotNo + " shipStatus: " + iStatus + " errCode: " + msg.getErrCode() + " payMethod: " + msg.getPayMethod());
        int sendWhat = getPayShipMedthod(msg.getPayMethod());
        int iShipStatus = getShipStatus(serType, iStatus);
        int errCode = msg.getErrCode();

        sendReceiveData(sendWhat, slotNo, iShipStatus, msg);
        if (BOARD_SPRING == serType) {
            if ((4 == errCode) || (errCode > 16)) {
                sendReceiveData(292, slotNo, errCode, null);
                if (TcnVendEventResultID.SHIP_SUCCESS == iShipStatus) {
                    TcnShareUseData.getInstance().setShipContinFailCount(0);

                } else if (TcnVendEventResultID.SHIP_FAIL == iShipStatus) {
                    int iFailCountLock = TcnShareUseData.getInstance().getShipFailCountLock();
                    if (iFailCountLock < 9) {
                        int count = TcnShareUseData.getInstance().getShipContinFailCount();
                        TcnShareUseData.getInstance().setShipContinFailCount(count + 1);
                    }
                }
            }

        } else if (BOARD_LATTICE == serType) {
            if (-1 == iStatus) {
                sendReceiveData(182, slotNo, errCode, TcnVendEventResultID.SHIP_SHIPING);

            } else if (0 == iStatus) {
                sendReceiveData(182, slotNo, errCode, TcnVendEventResultID.SHIP_SUCCESS);
                if (DriveControlLattice.getInstance().isCanCabOff()) {
                    if (null == m_slotOpenedList) {
                        m_slotOpenedList = new CopyOnWriteArrayList<>();
                    }

                    if (!m_slotOpenedList.contains(slotNo)) {
                        m_slotOpenedList.add(slotNo);
                    }

                    DriveControlLattice.getInstance().reqLatticeOffDelay(msg.getSerialType(), msg.getSlotNo(), msg.getAddrNum(), msg.getBoardGrp(), m_iCloseDelaySeconds);
                }
            } else if (1 == iStatus) {
                sendReceiveData(182, slotNo, errCode, TcnVendEventResultID.SHIP_FAIL);
            }
        } else {
            // With a board type that is neither spring nor lattice, any positive error code is
            // still reported as 292.
            if (errCode > 0) {
                sendReceiveData(292, slotNo, errCode, null);
            }
        }
    }

    /**
     * Ints passed as obj are autoboxed, so the app receives Integer or Boolean objects for status
     * values.
     */
    private void sendReceiveData(int what, int arg1, int arg2, Object obj) {
        if (null == m_SendHandler) {
            return;
        }

        Message message = m_SendHandler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        m_SendHandler.sendMessage(message);
    }

    /**
     * Used by cases 42 and 45 to re-post a message to this class's own receive handler after a
     * delay.
     */
    private void sendMessageDelay(Handler messageHandler, int what, int arg1, int arg2, long delayTime, Object obj) {
        if (null == messageHandler) {
            return;
        }

        Message message = messageHandler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        messageHandler.sendMessageDelayed(message, delayTime);
    }

    /**
     * Runs when the write thread gets no reply to a command. Temperature commands and command 37
     * are dropped without any upstream message. A slot-exists query reports 500 with arg2 0 if the
     * driver's status is DO_END, and -1 otherwise. Commands 33 and 34 let the spring driver emit
     * its own ship failure. Every other command reports 500 with -1. Ship and ship-test commands
     * also clear both ship flags and send 505, so a lost ship reply does not block the next ship.
     */
    private void sendNoDataCmd(int cmdType, int arg2, MsgToSend msg) {
        TcnLog.getInstance().LoggerInfoForce(TAG, "sendNoDataCmd cmdType: " + cmdType + " arg2: " + arg2);
        if ((37 == cmdType) || (TcnDriveCmdType.CMD_SET_TEMP == cmdType) || (TcnDriveCmdType.CMD_SET_HEAT == cmdType) || (TcnDriveCmdType.CMD_SET_COOL == cmdType) || (TcnDriveCmdType.CMD_SET_TEMP_CONTROL == cmdType) || (TcnDriveCmdType.CMD_READ_CURRENT_TEMP == cmdType)) {
            return;
        }

        if (TcnDriveCmdType.CMD_QUERY_SLOTNO_EXISTS == cmdType) {
            if (DriveControl.getInstance().getStatusDo() == TcnVendEventResultID.DO_END) {
                sendReceiveData(500, cmdType, 0, -1);
            } else {
                sendReceiveData(500, cmdType, -1, -1);
            }
        } else if (33 == cmdType) {
            DriveControl.getInstance().sendNoDataShipFail(msg);
        } else if (34 == cmdType) {
            DriveControl.getInstance().sendNoDataShipFail(msg);
        } else {
            sendReceiveData(500, cmdType, -1, -1);
        }

        if ((TcnDriveCmdType.CMD_SHIP == cmdType) || (TcnDriveCmdType.CMD_SHIP_TEST == cmdType)) {
            m_bIsCannotShipNext = false;
            m_bShiping = false;
            sendReceiveData(505, cmdType, -1, -1);
        }
    }

    /////////////////////////////////////////数据解析////////////////////////////////////////////////////
    private class CommunicationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case TcnDriveCmdType.CMD_QUERY_SLOTNO_EXISTS: {  // 查询所有货道结束，读下一路
                    // While the spring driver is still reading all slots of the current group,
                    // only progress (144 with false) is sent.
                    if (DriveControl.getInstance().isQueryingAllSlotNo()) {
                        sendReceiveData(144, msg.arg1, msg.arg2, false);
                        break;
                    }

                    boolean isNotLoadAll = false;// msg.obj 是否不用加载数据
                    if (msg.obj != null) {
                        isNotLoadAll = ((MsgToSend) msg.obj).getBValue();
                    }

                    // A reply flagged to skip loading ends the read at once with 145.
                    if (isNotLoadAll) {
                        sendReceiveData(145, msg.arg1, msg.arg2, true);
                        break;
                    }

                    // 得到下一个板号
                    GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoNext(DriveControl.getInstance().getCurrentSerptGrp(), DriveControl.getInstance().getCurrentGroupNumber());

                    // 发送查询货道
                    if ((mGroupInfo != null) && (mGroupInfo.getID() >= 0) && (msg.arg1 > 0)) {
                        // Progress is reported before the next group's read starts. Example: with
                        // a spring group A followed by a lattice group B, reqSlotNoInfo reads A,
                        // A's reply here starts B through the lattice driver, and B's reply
                        // arrives as case 102, which finds no further group and sends 144 with
                        // true.
                        sendReceiveData(144, msg.arg1, msg.arg2, false);
                        int iStartSlotNo = BoardGroupControl.getInstance().getFirstSlotNo(mGroupInfo);
                        int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(iStartSlotNo);
                        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
                        TcnLog.getInstance().LoggerInfoForce(TAG, "CMD_QUERY_SLOTNO_EXISTS SerGrpNo: " + mGroupInfo.getSerGrpNo() + " startSlotNo: " + iStartSlotNo + " addrSlotNo: " + addrSlotNo + " BoardGrpNo: " + mGroupInfo.getBoardGrpNo());

                        if (BOARD_SPRING == mGroupInfo.getBoardType()) {
                            DriveControl.getInstance().sendCmdGetData(true, mGroupInfo.getSerGrpNo(), iStartSlotNo, addrSlotNo, bBoardGrpNo);
                        } else if (BOARD_LATTICE == mGroupInfo.getBoardType()) {
                            DriveControlLattice.getInstance().sendCmdGetData(false, true, mGroupInfo.getSerGrpNo(), iStartSlotNo, addrSlotNo, bBoardGrpNo);
                        }

                    } else {
                        // No further valid group, or a reply whose arg1 is not positive, ends the
                        // chain with 144 carrying true.
                        sendReceiveData(144, msg.arg1, msg.arg2, true);
                    }

                    break;
                }
                case TcnDriveCmdType.CMD_REQ_QUERY_SLOTNO_EXISTS: {  // 读取完成
                    // Completion is reported twice: 145, then 191 with the board type in obj.
                    sendReceiveData(145, msg.arg1, msg.arg2, true);

                    sendReceiveData(191, msg.arg1, msg.arg2, BOARD_SPRING);

                    break;
                }
                case TcnDriveCmdType.CMD_SELF_CHECK: {
                    sendReceiveData(195, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_RESET: {
                    sendReceiveData(197, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SHIP: {     // 弹簧出货结果
                    handShipData(BOARD_SPRING, msg.arg1, msg.arg2, (MsgToSend) msg.obj);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_SLOTNO_SPRING: {
                    sendReceiveData(199, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_SLOTNO_BELTS: {
                    sendReceiveData(201, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_SLOTNO_ALL_SPRING: {
                    sendReceiveData(203, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_SLOTNO_ALL_BELT: {
                    sendReceiveData(205, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_SLOTNO_SINGLE: {
                    sendReceiveData(207, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_SLOTNO_DOUBLE: {
                    sendReceiveData(209, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_SLOTNO_ALL_SINGLE: {
                    sendReceiveData(211, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SELECT_SLOTNO: {
                    if (0 == msg.arg2) {
                        // Only a successful selection (arg2 0) lifts the next-ship block.
                        m_bIsCannotShipNext = false;
                        sendReceiveData(150, msg.arg1, -1, null);
                    } else {
                        sendReceiveData(151, msg.arg1, -1, null);
                    }

                    break;
                }
                case 15: {  // 正忙
                    // A non-negative arg2 lets the spring driver handle the busy reply from the
                    // MsgToSend it carries. Otherwise the busy command in arg1 is reported as 180,
                    // except temperature, door-status and command-37 requests, which are dropped.
                    if (msg.arg2 >= 0) {
                        DriveControl.getInstance().handleBusyMessage((MsgToSend) msg.obj);

                    } else {
                        int iCmd = msg.arg1;

                        if ((37 != iCmd) && (TcnDriveCmdType.CMD_SET_TEMP != iCmd) && (TcnDriveCmdType.CMD_SET_HEAT != iCmd) && (TcnDriveCmdType.CMD_SET_COOL != iCmd) && (TcnDriveCmdType.CMD_SET_TEMP_CONTROL != iCmd) && (TcnDriveCmdType.CMD_READ_CURRENT_TEMP != iCmd) && (TcnDriveCmdType.CMD_READ_DOOR_STATUS != iCmd)) {
                            sendReceiveData(180, msg.arg1, msg.arg2, null);
                        }
                    }

                    break;
                }
                case TcnDriveCmdType.CMD_SHIP_TEST: {  // 弹簧测试货道
                    // The result is forwarded first. While a batch runs, any status other than 1
                    // removes the tested slot and sends the next head if it is on a spring board;
                    // a lattice slot in the queue ends the whole run. A status of 1 leaves the
                    // queue as it is, so the same slot stays at the head.
                    shipForTestSlot(BOARD_SPRING, msg.arg1, msg.arg2, (MsgToSend) msg.obj);
                    if (m_isTestingSlotNo) {
                        if (1 != msg.arg2) {
                            if (m_slotNoTestList != null) {
                                if (m_slotNoTestList.contains(msg.arg1)) {
                                    m_slotNoTestList.remove(Integer.valueOf(msg.arg1)); // 需要转成Integer 不然不能删除
                                }

                                if (m_slotNoTestList.size() > 0) {
                                    GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(m_slotNoTestList.get(0).intValue());
                                    if (mGroupInfo != null) {
                                        int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(m_slotNoTestList.get(0));
                                        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
                                        if (BOARD_SPRING == mGroupInfo.getBoardType()) {

                                            DriveControl.getInstance().shipTest(TcnShareUseData.getInstance().isDropSensorCheck(), mGroupInfo.getSerGrpNo(), m_slotNoTestList.get(0), addrSlotNo, bBoardGrpNo);
                                        } else {
                                            cleanShipTestList();
                                        }
                                    }

                                } else {
                                    // Queue empty: the batch is finished.
                                    m_isTestingSlotNo = false;
                                }
                            } else {
                                m_isTestingSlotNo = false;
                            }
                        }
                    }

                    break;
                }
                case TcnDriveCmdType.CMD_SET_TEMP_CONTROL: {
                    sendReceiveData(216, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_COOL: {
                    sendReceiveData(218, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_HEAT: {
                    sendReceiveData(220, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_TEMP: {
                    sendReceiveData(222, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_GLASS_HEAT_OPEN: {
                    sendReceiveData(224, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_GLASS_HEAT_CLOSE: {
                    sendReceiveData(226, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_READ_CURRENT_TEMP: {  // 各路温度，用"|"拼接
                    StringBuffer mSpringTemp = new StringBuffer();
                    // arg1 picks the channel, and any value other than 1 or 2 overwrites channel
                    // 0. Cached values join with "|" in channel order and empty ones are skipped:
                    // "5", "8" and empty give "5|8", while an empty channel 0 with "8" in channel
                    // 1 gives "|8". The combined text goes out as 147 and the raw reading as 228.
                    if (0 == msg.arg1) {
                        m_strTemp1 = (String) msg.obj;
                    } else if (1 == msg.arg1) {
                        m_strTemp2 = (String) msg.obj;
                    } else if (2 == msg.arg1) {
                        m_strTemp3 = (String) msg.obj;
                    } else {
                        m_strTemp1 = (String) msg.obj;
                    }

                    if (!TextUtils.isEmpty(m_strTemp1)) {
                        mSpringTemp.append(m_strTemp1);
                    }
                    if (!TextUtils.isEmpty(m_strTemp2)) {
                        mSpringTemp.append("|");
                        mSpringTemp.append(m_strTemp2);
                    }
                    if (!TextUtils.isEmpty(m_strTemp3)) {
                        mSpringTemp.append("|");
                        mSpringTemp.append(m_strTemp3);
                    }

                    sendReceiveData(147, msg.arg1, msg.arg2, mSpringTemp.toString());
                    sendReceiveData(228, msg.arg1, msg.arg2, msg.obj);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_LIGHT_OPEN: {
                    sendReceiveData(230, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_LIGHT_CLOSE: {
                    sendReceiveData(232, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_BUZZER_OPEN: {
                    sendReceiveData(234, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_SET_BUZZER_CLOSE: {
                    sendReceiveData(236, msg.arg1, msg.arg2, null);
                    break;
                }
                case TcnDriveCmdType.CMD_READ_DOOR_STATUS: {
                    // Door state is normalized: 1 stays 1, and every other value becomes 0.
                    if (1 == msg.arg1) {
                        sendReceiveData(240, 1, msg.arg2, null);
                    } else {
                        sendReceiveData(240, 0, msg.arg2, null);
                    }

                    break;
                }
                case 35: {
                    DriveControl.getInstance().selfCheckToShip((MsgToSend) msg.obj);
                    break;
                }
                case 37: {
                    sendReceiveData(238, msg.arg1, msg.arg2, null);
                    break;
                }
                case 40: {
                    // Temperature loop. It reads the group after the one the driver last read; if
                    // that group is not a spring board, or none is valid, it wraps to the first
                    // spring group. Integer.byteValue keeps only the low 8 bits of the board
                    // number.
                    GroupInfo mDriveTmpGroupInfo = BoardGroupControl.getInstance().getGroupInfoNextHave(DriveControl.getInstance().getSerialTypeTemp(), Integer.valueOf(DriveControl.getInstance().getBoardGrpTemp()).byteValue());
                    if ((mDriveTmpGroupInfo != null) && (mDriveTmpGroupInfo.getID() >= 0)) {
                        if (BOARD_SPRING != mDriveTmpGroupInfo.getBoardType()) {
                            mDriveTmpGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);

                        }
                    } else {
                        mDriveTmpGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst(BOARD_SPRING);
                    }

                    if ((mDriveTmpGroupInfo != null) && (mDriveTmpGroupInfo.getID() >= 0)) {
                        DriveControl.getInstance().reqReadTempLoop(mDriveTmpGroupInfo.getSerGrpNo(), mDriveTmpGroupInfo.getBoardGrpNo(), mDriveTmpGroupInfo.getID(), msg.arg1);
                    }

                    break;
                }
                case 41: {  // 读取门状态
                    GroupInfo mDriveDoorGroupInfo = BoardGroupControl.getInstance().getGroupInfoFirst();
                    // Door polling runs only when the first configured group is a spring board;
                    // arg1 is handed to the driver unchanged.
                    if ((mDriveDoorGroupInfo != null) && (mDriveDoorGroupInfo.getID() >= 0)) {
                        if (BOARD_SPRING == mDriveDoorGroupInfo.getBoardType()) {
                            DriveControl.getInstance().reqReadDoorStatusLoop(mDriveDoorGroupInfo.getSerGrpNo(), mDriveDoorGroupInfo.getBoardGrpNo(), msg.arg1);
                        }
                    }

                    break;
                }
                case 42: {
                    // While the spring driver ships, the read request is re-posted every 1000 ms.
                    // Earlier queued copies are removed first, so at most one deferred request is
                    // pending.
                    if (DriveControl.getInstance().isShiping()) {
                        m_ReceiveHandler.removeMessages(42);
                        sendMessageDelay(m_ReceiveHandler, 42, msg.arg1, msg.arg2, 1000,
                                msg.obj);

                    } else {
                        DriveControl.getInstance().sendCmdGetData((MsgToSend) msg.obj);
                    }
                    break;
                }
                case 45: {
                    // While all slots are being read, the setup is retried after 2000 ms as an
                    // empty message, so arg1 restarts at 0 and obj is lost.
                    if (DriveControl.getInstance().isQueryingAllSlotNo()) {
                        sendEmptyMessageDelayed(45, 2000);
                        break;
                    }

                    int iCount = msg.arg1;
                    iCount++;
                    int iLightFirst = TcnShareUseData.getInstance().getSwitchDropDetectLightFirst();
                    int iLightSecond = TcnShareUseData.getInstance().getSwitchDropDetectLightSecond();

                    int iSerialType = DriveControl.getInstance().getCurrentSerptGrp();
                    int iBoardGrp = DriveControl.getInstance().getCurrentGroupNumber();

                    // 第一路开灯
                    if (iLightFirst == 1) {    // 开启出货口第一路光幕检测
                        // The first channel's open or close command is sent only while the driver
                        // reports it not yet set, so it goes out once per setting.
                        if (!DriveControl.getInstance().isOpenDropDetectSeted()) {   // 设置过就不在设置
                            DriveControl.getInstance().reqOpenLightDetect(iSerialType, Integer.valueOf(iBoardGrp).byteValue(), 1);
                        }
                    } else if (iLightFirst == 0) {  // 关闭出货口第一路光幕检测
                        if (!DriveControl.getInstance().isCloseDropDetectSeted()) {
                            DriveControl.getInstance().reqCloseLightDetect(iSerialType, Integer.valueOf(iBoardGrp).byteValue(), 1);
                        }
                    }

                    // The second channel's command is sent on every pass, and the message re-posts
                    // itself every 2000 ms with arg1 one higher until the driver reports the open
                    // or close state as set.
                    if (iLightSecond == 1) {    // 开启出货口第二路光幕检测
                        DriveControl.getInstance().reqOpenLightDetect(iSerialType, Integer.valueOf(iBoardGrp).byteValue(), 2);
                        if (!DriveControl.getInstance().isOpenDropDetectSeted()) {
                            sendMessageDelay(m_ReceiveHandler, 45, iCount, msg.arg2, 2000, msg.obj);
                        }
                    } else if (iLightSecond == 0) {
                        DriveControl.getInstance().reqCloseLightDetect(iSerialType, Integer.valueOf(iBoardGrp).byteValue(), 2);
                        if (!DriveControl.getInstance().isCloseDropDetectSeted()) {
                            sendMessageDelay(m_ReceiveHandler, 45, iCount, msg.arg2, 2000, msg.obj);
                        }
                    }


                    break;
                }
                case 48: { // 打开出货口第几路灯光
                    MsgToSend msgToSendOpenDropLight = (MsgToSend) msg.obj;
                    GroupInfo mGroupInfoCurrent = BoardGroupControl.getInstance().getGroupInfo(msgToSendOpenDropLight.getSerialType(), msgToSendOpenDropLight.getBoardGrp());

                    // Reports the light change for the group that replied, then sends the same
                    // channel (arg2) to the next group if it is a spring board, so one request
                    // walks across the boards as each reply arrives.
                    sendReceiveData(3001, msg.arg1, msg.arg2, mGroupInfoCurrent);
                    if (msgToSendOpenDropLight != null) {
                        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoNext(msgToSendOpenDropLight.getSerialType(), msgToSendOpenDropLight.getBoardGrp());
                        if ((mGroupInfo != null) && (mGroupInfo.getID() >= 0)) {
                            if (BOARD_SPRING == mGroupInfo.getBoardType()) {
                                DriveControl.getInstance().reqOpenLightDetect(mGroupInfo.getSerGrpNo(), Integer.valueOf(mGroupInfo.getBoardGrpNo()).byteValue(), msg.arg2);
                            }
                        }
                    }

                    break;
                }
                case 49: { // 关闭出货口第几路灯光
                    MsgToSend msgToSendCloseDropLight = (MsgToSend) msg.obj;
                    GroupInfo mGroupInfoCurrentClose = BoardGroupControl.getInstance().getGroupInfo(msgToSendCloseDropLight.getSerialType(), msgToSendCloseDropLight.getBoardGrp());

                    // Close counterpart of case 48, reported as 3002.
                    sendReceiveData(3002, msg.arg1, msg.arg2, mGroupInfoCurrentClose);
                    if (msgToSendCloseDropLight != null) {
                        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoNext(msgToSendCloseDropLight.getSerialType(), msgToSendCloseDropLight.getBoardGrp());
                        if ((mGroupInfo != null) && (mGroupInfo.getID() >= 0)) {
                            if (BOARD_SPRING == mGroupInfo.getBoardType()) {
                                DriveControl.getInstance().reqCloseLightDetect(mGroupInfo.getSerGrpNo(), Integer.valueOf(mGroupInfo.getBoardGrpNo()).byteValue(), msg.arg2);
                            }
                        }
                    }
                    break;
                }
                case 60: {
                    // Passed through unchanged as 3000.
                    sendReceiveData(3000, msg.arg1, msg.arg2, msg.obj);
                    break;
                }
                case 70: { // 把所有信息都发出来给上层，允许上层自行处理
                    // arg1 is the frame length and arg2 the board type of the port that produced
                    // it.
                    OnAnalyseProtocolData(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                }
                case SerialPortController.SERIAL_PORT_CONFIG_ERROR: {
                    // Serial port errors map as follows: configuration 102, security 103 and
                    // unknown 104, with arg1 and arg2 passed through.
                    TcnLog.getInstance().LoggerInfoForce(TAG, "SERIAL_PORT_CONFIG_ERROR");
                    sendReceiveData(102, msg.arg1, msg.arg2, null);
                    break;
                }
                case SerialPortController.SERIAL_PORT_SECURITY_ERROR: {
                    TcnLog.getInstance().LoggerInfoForce(TAG, "SERIAL_PORT_SECURITY_ERROR");
                    sendReceiveData(103, msg.arg1, msg.arg2, null);
                    break;
                }
                case SerialPortController.SERIAL_PORT_UNKNOWN_ERROR: {
                    TcnLog.getInstance().LoggerInfoForce(TAG, "SERIAL_PORT_UNKNOWN_ERROR");
                    sendReceiveData(104, msg.arg1, msg.arg2, null);
                    break;
                }
                case 74: { // 把所有信息都发出来给上层，允许上层自行处理
                    OnAnalyseProtocolDataNew(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                }
                case 75: { // 把所有信息都发出来给上层，允许上层自行处理
                    OnAnalyseProtocolDataThird(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                }
                case 76: { // 把所有信息都发出来给上层，允许上层自行处理
                    OnAnalyseProtocolDataFourth(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                }
                case WriteThread.SERIAL_PORT_RECEIVE_NO_DATA: {
                    sendNoDataCmd(msg.arg1, msg.arg2, (MsgToSend) msg.obj);
                    break;
                }
                case 100: {
                    // The board group is replaced only when arg2 is at least 9; a lattice slot
                    // read follows immediately.
                    if (msg.arg2 >= 9) {
                        BoardGroupControl.getInstance().setBoardGroup(msg.arg1, BOARD_LATTICE, (List<String>) (msg.obj));
                        // 查询所有货道
                        reqSlotNoInfoLattice();
                    }

                    break;
                }
                case 101: {
                    sendReceiveData(351, msg.arg1, msg.arg2, null);

                    break;
                }
                case 102: {
                    // Lattice counterpart of the CMD_QUERY_SLOTNO_EXISTS chain. Unlike the spring
                    // version, it sends no 144 progress before starting the next group.
                    if (DriveControlLattice.getInstance().isQueryingAllSlotNo()) {
                        sendReceiveData(144, msg.arg1, msg.arg2, false);
                        break;
                    }

                    boolean isNotLoadAll = false;
                    if (msg.obj != null) {
                        isNotLoadAll = ((MsgToSend) msg.obj).getBValue();
                    }

                    if (isNotLoadAll) {
                        sendReceiveData(145, msg.arg1, msg.arg2, true);
                        break;
                    }

                    GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfoNext(DriveControlLattice.getInstance().getCurrentSerptGrp(), DriveControlLattice.getInstance().getCurrentGroupNumber());
                    if ((mGroupInfo != null) && (mGroupInfo.getID() >= 0) && (msg.arg1 > 0)) {
                        int iStartSlotNo = BoardGroupControl.getInstance().getFirstSlotNo(mGroupInfo);
                        int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(iStartSlotNo);
                        byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
                        TcnLog.getInstance().LoggerInfoForce(TAG, "CMD_QUERY_CABINET SerGrpNo: " + mGroupInfo.getSerGrpNo() + " BoardGrpNo: " + mGroupInfo.getBoardGrpNo() + " BoardType: " + mGroupInfo.getBoardType());

                        if (BOARD_SPRING == mGroupInfo.getBoardType()) {
                            DriveControl.getInstance().sendCmdGetData(true, mGroupInfo.getSerGrpNo(), iStartSlotNo, addrSlotNo, bBoardGrpNo);
                        } else if (BOARD_LATTICE == mGroupInfo.getBoardType()) {
                            DriveControlLattice.getInstance().sendCmdGetData(false, true, mGroupInfo.getSerGrpNo(), iStartSlotNo, addrSlotNo, bBoardGrpNo);

                        }

                    } else {
                        sendReceiveData(144, msg.arg1, msg.arg2, true);
                    }

                    break;
                }
                case 103: {
                    sendReceiveData(145, msg.arg1, msg.arg2, true);

                    // Lattice completion: 145, then 191 with BOARD_LATTICE in obj.
                    sendReceiveData(191, msg.arg1, msg.arg2, BOARD_LATTICE);

                    break;
                }
                case 104: {
                    sendReceiveData(353, msg.arg1, msg.arg2, null);

                    break;
                }
                case 105: {  // 升锁设置有效货道
                    if ((m_columSetList != null) && (m_columSetList.size() > 0)) {
                        // arg2 is the column just answered, arg1 the group id and obj the boxed
                        // row. The next pending column is sent to the same group and row, and
                        // every reply is also forwarded as 355.
                        m_columSetList.remove(Integer.valueOf(msg.arg2));
                        if (m_columSetList.size() > 0) {
                            reqLatticeNumSet(false, msg.arg1, (Integer) (msg.obj), m_columSetList.get(0));

                        }
                    }

                    sendReceiveData(355, msg.arg1, msg.arg2, msg.obj);
                    break;
                }
                case 106: {  // 升锁设置无效货道
                    if ((m_columSetList != null) && (m_columSetList.size() > 0)) {
                        // Same column stepping as case 105 with invalid marking; each reply is
                        // forwarded as 357.
                        m_columSetList.remove(Integer.valueOf(msg.arg2));
                        if (m_columSetList.size() > 0) {
                            reqLatticeNumSet(true, msg.arg1, (Integer) (msg.obj), m_columSetList.get(0));

                        }
                    }

                    sendReceiveData(357, msg.arg1, msg.arg2, msg.obj);
                    break;
                }
                case 107: {
                    handShipData(BOARD_LATTICE, msg.arg1, msg.arg2, (MsgToSend) msg.obj);
                    break;
                }
                case 108: {   // 升锁测试出货时的货道
                    shipForTestSlot(BOARD_LATTICE, msg.arg1, msg.arg2, (MsgToSend) msg.obj);

                    // Lattice test results. Unlike the spring case, this does not check
                    // m_isTestingSlotNo, it skips only the in-progress status -1, and it continues
                    // with either a lattice or a spring slot; any other board type ends the run.
                    if (msg.arg2 != -1) {
                        if (m_slotNoTestList != null) {
                            if (m_slotNoTestList.contains(msg.arg1)) {
                                m_slotNoTestList.remove(Integer.valueOf(msg.arg1)); // 需要转成Integer 不然不能删除
                            }

                            if (m_slotNoTestList.size() > 0) {
                                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(m_slotNoTestList.get(0).intValue());
                                if (mGroupInfo != null) {
                                    int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(m_slotNoTestList.get(0));
                                    byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
                                    if (BOARD_LATTICE == mGroupInfo.getBoardType()) {

                                        DriveControlLattice.getInstance().shipTest(mGroupInfo.getSerGrpNo(), m_slotNoTestList.get(0).intValue(), addrSlotNo, bBoardGrpNo);
                                    } else if (BOARD_SPRING == mGroupInfo.getBoardType()) {

                                        DriveControl.getInstance().shipTest(TcnShareUseData.getInstance().isDropSensorCheck(), mGroupInfo.getSerGrpNo(), m_slotNoTestList.get(0).intValue(), addrSlotNo, bBoardGrpNo);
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

                    break;
                }
                case 109: {
                    // Lattice counterpart of CMD_SELECT_SLOTNO, forwarded as 150 or 151.
                    if (0 == msg.arg2) {
                        m_bIsCannotShipNext = false;
                        sendReceiveData(150, msg.arg1, -1, null);
                    } else {
                        sendReceiveData(151, msg.arg1, -1, null);
                    }
                    break;
                }
                case 110: {
                    // Lattice busy replies have no command filter; every negative arg2 is reported
                    // as 180.
                    if (msg.arg2 >= 0) {
                        DriveControlLattice.getInstance().handleBusyMessage((MsgToSend) msg.obj);
                    } else {
                        sendReceiveData(180, msg.arg1, msg.arg2, null);
                    }
                    break;
                }
                case 111: {
                    // Same reconfiguration rule as case 100.
                    if (msg.arg2 >= 9) {
                        BoardGroupControl.getInstance().setBoardGroup(msg.arg1, BOARD_LATTICE, (List<String>) (msg.obj));
                        // 查询所有货道
                        reqSlotNoInfoLattice();
                    }
                    break;
                }
                case 112: {  // 读取升降锁数据
                    DriveControlLattice.getInstance().sendCmdGetData((MsgToSend) msg.obj);
                    break;
                }
                case 113: {
                    // Close results go out as 359 with the state in arg1 and the slot in arg2, the
                    // reverse of the incoming order. Any state other than closing or success is
                    // reported as a failure.
                    if (TcnVendEventResultID.OFF_CLOSING == msg.arg2) {
                        sendReceiveData(359, TcnVendEventResultID.OFF_CLOSING, msg.arg1, msg.obj);
                    } else if (TcnVendEventResultID.OFF_SUCCESS == msg.arg2) {
                        sendReceiveData(359, TcnVendEventResultID.OFF_SUCCESS, msg.arg1, msg.obj);
                    } else {
                        sendReceiveData(359, TcnVendEventResultID.OFF_FAIL, msg.arg1, msg.obj);
                    }

                    // Once a close has finished, the slot leaves the off queue and the next queued
                    // slot is closed; a non-lattice head clears the whole queue.
                    if (TcnVendEventResultID.OFF_CLOSING != msg.arg2) {
                        if (m_lactticeOffList != null) {
                            if (m_lactticeOffList.contains(msg.arg1)) {
                                m_lactticeOffList.remove(Integer.valueOf(msg.arg1));
                            }

                            if (m_lactticeOffList.size() > 0) {
                                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(m_lactticeOffList.get(0).intValue());
                                if (mGroupInfo != null) {
                                    int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(m_lactticeOffList.get(0));
                                    byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
                                    if (BOARD_LATTICE == mGroupInfo.getBoardType()) {

                                        DriveControlLattice.getInstance().reqLatticeOff(mGroupInfo.getSerGrpNo(), m_lactticeOffList.get(0).intValue(), addrSlotNo, bBoardGrpNo);
                                    } else {
                                        cleanOffList();
                                    }
                                }
                            }
                        }

                        // After a successful close, the slot leaves the opened list, and if no off
                        // queue is running, the next opened slot is closed. Opened slots [3, 7]
                        // close one by one: 3 succeeds and 7 is closed next; when 7 succeeds, the
                        // list is empty and nothing more is sent.
                        if (TcnVendEventResultID.OFF_SUCCESS == msg.arg2) {
                            if ((m_slotOpenedList != null) && (m_slotOpenedList.size() > 0)) {
                                m_slotOpenedList.remove(Integer.valueOf(msg.arg1)); // 需要转成Integer 不然不能删除
                                if ((null == m_lactticeOffList) || (m_lactticeOffList.size() < 1)) {
                                    if ((m_slotOpenedList != null) && (m_slotOpenedList.size() > 0)) {
                                        int iOpendSlotNo = m_slotOpenedList.get(0);
                                        GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(iOpendSlotNo);

                                        if ((mGroupInfo != null) && (BOARD_LATTICE == mGroupInfo.getBoardType())) {
                                            int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(iOpendSlotNo);
                                            byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
                                            DriveControlLattice.getInstance().reqLatticeOff(mGroupInfo.getSerGrpNo(), iOpendSlotNo, addrSlotNo, bBoardGrpNo);

                                        }
                                    }
                                }
                            }
                        }
                    }

                    break;
                }
                case 114: {
                    // A delayed close fired: while queued closes run, it is postponed by another
                    // m_iCloseDelaySeconds; otherwise the slot described by obj is closed.
                    if ((m_lactticeOffList != null) && (m_lactticeOffList.size() > 0)) {
                        DriveControlLattice.getInstance().reqLatticeOffDelay((MsgToSend) msg.obj, m_iCloseDelaySeconds);
                    } else {
                        MsgToSend mDeOffMsgToSend = (MsgToSend) msg.obj;
                        DriveControlLattice.getInstance().reqLatticeOff(mDeOffMsgToSend.getSerialType(), mDeOffMsgToSend.getSlotNo(), mDeOffMsgToSend.getAddrNum(), mDeOffMsgToSend.getBoardGrp());
                    }
                    break;
                }
                case 115: {
                    // Once m_iCloseDelaySeconds have passed since the lattice driver's last ship
                    // (120 s is 120000 ms), the first opened lattice slot is closed. This only
                    // happens when no off list is in progress, as in case 113.
                    if ((Math.abs(System.currentTimeMillis() - DriveControlLattice.getInstance().getCurrentShipTime()) > m_iCloseDelaySeconds * 1000)) {
                        if ((m_slotOpenedList != null) && (m_slotOpenedList.size() > 0)) {
                            if ((null == m_lactticeOffList) || (m_lactticeOffList.size() < 1)) {
                                GroupInfo mGroupInfo = BoardGroupControl.getInstance().getGroupInfo(m_slotOpenedList.get(0));
                                if ((mGroupInfo != null) && (BOARD_LATTICE == mGroupInfo.getBoardType())) {
                                    int addrSlotNo = BoardGroupControl.getInstance().getAddrSlotNo(m_slotOpenedList.get(0));
                                    byte bBoardGrpNo = BoardGroupControl.getInstance().getGroup(mGroupInfo.getBoardGrpNo());
                                    DriveControlLattice.getInstance().reqLatticeOff(mGroupInfo.getSerGrpNo(), m_slotOpenedList.get(0), addrSlotNo, bBoardGrpNo);

                                }
                            }
                        }
                    }

                    // Forwarded as 146 whether or not a close was issued.
                    sendReceiveData(146, msg.arg1, msg.arg2, null);
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * 解析串口数据
     */
    private AnalyseDataListener m_AnalyseDataListener = null;

    /**
     * When a listener is registered, it receives every raw frame as hex and the drivers no longer
     * parse any frames.
     */
    public interface AnalyseDataListener {
        void OnAnalyseData(int boardType, String data);
    }

    /**
     * Passing null hands frame parsing back to the drivers.
     */
    public void setOnAnalyseDataListener(AnalyseDataListener listener) {
        m_AnalyseDataListener = listener;
    }

    /**
     * Returns true whenever a listener is set, whatever the listener does with the data.
     */
    public boolean handleAnalyseData(int boardType, String data) {
        boolean bRet = false;
        if (m_AnalyseDataListener != null) {
            bRet = true;
            m_AnalyseDataListener.OnAnalyseData(boardType, data);
        }

        return bRet;
    }
    /**************************************************************************************************/

    /**
     * 获取候波特率
     */
    private MainBaudrateListener m_MainBaudrateListener = null;

    /**
     * Lets outside code open ports two to four itself; openSerialPort calls it with index 1, 2 or
     * 3, and the first port is always opened here.
     */
    public interface MainBaudrateListener {
        void OnMainBaudrate(int seriIndex, int boardType);
    }

    public void setOnMainBaudrateListener(MainBaudrateListener listener) {
        m_MainBaudrateListener = listener;
    }

    /**
     * True only when a listener is registered, in which case openSerialPort skips opening that
     * port.
     */
    public boolean handleMainBaudrate(int seriIndex, int boardType) {
        boolean bRet = false;
        if (m_MainBaudrateListener != null) {
            bRet = true;
            m_MainBaudrateListener.OnMainBaudrate(seriIndex, boardType);
        }

        return bRet;
    }

}
