/*
 * Drives a digit display board over its own serial port. A singleton owns a HandlerThread whose
 * looper hosts one handler for every display message. Callers pass a list of changed slots and a
 * list of all slots to reqModifyDisplay, which drops ids of 200 and above and sends the first
 * changed slot at once. Each later reply or no-data message removes the handled slot and sends the
 * next one. Separately, a heartbeat repeats every 60 seconds (the first after 120) and cycles
 * through all slots in a ring; both lists are volatile copy-on-write lists because they are
 * replaced whole from outside the looper thread.
 */
package com.ys.springboard.digitaldisplay;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.ys.springboard.DriveControl.WriteThread;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.android_serialport_api.SerialPortController;
import com.ys.springboard.control.Coil_info;
import com.ys.springboard.control.TcnShareUseData;
import com.ys.springboard.vend.TcnLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**类说明: 数码管交互处理类
 */
public class DigitalControl {
    private static final String TAG = "DigitalControl";
    private static DigitalControl mInstance = null;
    /**
     * Message code for the periodic refresh; arg1 holds the slot shown last so the next run
     * continues after it, and -1 restarts from the first slot.
     */
    public static final int CMD_MODIFY_DISPLAY_HEART = 8; //更新状态及心跳包
    /**
     * Static, so a single looper thread serves all callers; initialize replaces it.
     */
    private static ThreadDigital m_ThreadDigital = null;
    //数码管处理Handler
    private volatile Handler m_ReceiveHandler = null;
    /**
     * Slots still waiting to be shown, in send order; the head is the slot currently being sent.
     */
    private volatile CopyOnWriteArrayList<Coil_info> m_modifyInfo = null;
    /**
     * All slots with ids below 200, walked as a ring by the heartbeat.
     */
    private volatile CopyOnWriteArrayList<Coil_info> m_allInfo = null;


    /**
     * Lazily created singleton; synchronized so concurrent first calls get the same instance.
     */
    public static synchronized DigitalControl getInstance() {
        if (null == mInstance) {
            mInstance = new DigitalControl();
        }
        return mInstance;
    }

    // ## 【类型： 消息Handler】 ############################################
    private class DigitalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DigitalProtocol.CMD_TYPE_DISP: //接收串口命令
                    // arg2 holds the slot just handled: it is dropped from the pending list and
                    // the new head is sent, so each reply advances the queue by one slot.
                    Coil_info info = getNextModifyDisplayInfo(msg.arg2);
                    if (null != info && info.getCoil_id() > 0) {
                        DigitalProtocol.getInstance().reqCmdDisplay(info.getCoil_id(), info.getPar_price());
                    } else {
                        TcnLog.getInstance().LoggerDebug(TAG, "handleMessage CMD_TYPE_DISP() info: " + info);
                    }
                    // Because removeOld is true, each display reply pushes the heartbeat back a
                    // full 60 seconds, so it fires only after a minute with no replies.
                    sendDataDelay(true, CMD_MODIFY_DISPLAY_HEART, -1, -1, 60 * 1000, null); //循环更新价格
                    break;

                case CMD_MODIFY_DISPLAY_HEART: // 每60秒循环更新所有价格及心跳
                    // Rebuilding from m_allInfo refills the pending list with every slot, plus any
                    // earlier pending slots missing from it, so later CMD_TYPE_DISP messages can
                    // walk through all of them.
                    m_modifyInfo = getModifyInfo(m_allInfo);
                    if (null != m_modifyInfo && m_modifyInfo.size() > 0) {
                        // Round robin on arg1: with all ids [1,2,3], arg1 -1 gives 1, arg1 1 gives
                        // 2, and arg1 3 wraps to 1.
                        Coil_info infoHeart = getNextAllDisplayInfo(msg.arg1);
                        if (null != infoHeart && infoHeart.getCoil_id() > 0) {
                            DigitalProtocol.getInstance().reqCmdDisplay(infoHeart.getCoil_id(), infoHeart.getPar_price());
                            // The shown slot id goes in arg1 so the next heartbeat picks the slot
                            // after it; the price travels in obj.
                            sendDataDelay(true, CMD_MODIFY_DISPLAY_HEART, infoHeart.getCoil_id(), -1, 60 * 1000, infoHeart.getPar_price());
                        } else {
                            // Even with nothing to show, the timer is rearmed with arg1 -1 so the
                            // heartbeat never stops.
                            sendDataDelay(true, CMD_MODIFY_DISPLAY_HEART, -1, -1, 60 * 1000, null);
                        }
                    } else {
                        sendDataDelay(true, CMD_MODIFY_DISPLAY_HEART, -1, -1, 60 * 1000, null);
                    }
                    break;

                case WriteThread.SERIAL_PORT_RECEIVE_NO_DATA: //串口接收无数据
                    TcnLog.getInstance().LoggerDebug(TAG, "handleMessage SERIAL_PORT_RECEIVE_NO_DATA() msg.arg1: " + msg.arg1);
                    // Only a missed reply to a display command is handled. The slot in arg2 is
                    // skipped and the next pending slot is sent without resetting the heartbeat,
                    // so a silent board does not stall the queue.
                    if (DigitalProtocol.CMD_TYPE_DISP == msg.arg1) {
                        Coil_info infoHeart = getNextModifyDisplayInfo(msg.arg2);
                        if (null != infoHeart && infoHeart.getCoil_id() > 0) {
                            DigitalProtocol.getInstance().reqCmdDisplay(infoHeart.getCoil_id(), infoHeart.getPar_price());
                        } else {
                            TcnLog.getInstance().LoggerDebug(TAG, "handleMessage SERIAL_PORT_RECEIVE_NO_DATA() info: " + infoHeart);
                        }
                    }
                    break;
                case 81: // display port data from SerialPortController: arg1 = count, obj = bytes
                    OnAnalyseProtocolData(msg.arg1, (byte[]) msg.obj);
                    break;
            }
        }
    }

    // ## 【类型： 数码管线程】 ############################################
    public class ThreadDigital extends HandlerThread {
        public ThreadDigital(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            TcnLog.getInstance().LoggerDebug(TAG, "onLooperPrepared()");
            // Built here on the looper thread so its messages run on ThreadDigital; the serial
            // port and protocol set up below both need it to exist first.
            m_ReceiveHandler = new DigitalHandler();
            openSerialPort();
            DigitalProtocol.getInstance().init(m_ReceiveHandler);
            // First heartbeat after 120 seconds; it would have been dropped if the handler were
            // still null.
            sendDataDelay(true, CMD_MODIFY_DISPLAY_HEART, -1, -1, 120 * 1000, null);
            super.onLooperPrepared();
        }

        @Override
        public void run() {
            TcnLog.getInstance().LoggerDebug(TAG, "run()");
            super.run();
        }

        @Override
        public boolean quit() {
            TcnLog.getInstance().LoggerDebug(TAG, "quit()");
            if (null != m_ReceiveHandler) {
                // Clears queued heartbeat and display messages so none are left on the handler
                // once the looper stops.
                m_ReceiveHandler.removeCallbacksAndMessages(null);
            }
            return super.quit();
        }
    }

    public void initialize() {
        // A repeated call stops the running thread first, so two loopers never run at once.
        if (null != m_ThreadDigital) {
            m_ThreadDigital.quit();
            m_ThreadDigital = null;
        }
        m_ThreadDigital = new ThreadDigital("ThreadDigital");
        m_ThreadDigital.start();
    }

    private void sendDataDelay(boolean removeOld, int what, int arg1, int arg2, long delayTime, Object data) {
        // Messages requested before onLooperPrepared has built the handler are dropped without
        // notice.
        if (null == m_ReceiveHandler) {
            return;
        }
        if (removeOld) {
            // Removing queued messages with the same code keeps at most one heartbeat pending, so
            // each call acts as a timer reset.
            m_ReceiveHandler.removeMessages(what);
        }
        Message message = m_ReceiveHandler.obtainMessage();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = data;
        m_ReceiveHandler.sendMessageDelayed(message, delayTime);
    }

    /**
     * 类说明:
     * @param modifyListInfo 售卖状态list
     * @param allListInfo 所有货道list
     */
    public void reqModifyDisplay(List<Coil_info> modifyListInfo, List<Coil_info> allListInfo) {

        // A null or empty argument keeps the previous list; pending slots missing from the new
        // modify list stay queued at its end.
        m_modifyInfo = getModifyInfo(modifyListInfo);
        m_allInfo = getAllListInfo(allListInfo);

        // Only the head is sent here; the rest go out one at a time as CMD_TYPE_DISP or no-data
        // messages reach the handler.
        if (null != m_modifyInfo && m_modifyInfo.size() >= 1) {
            Coil_info info = m_modifyInfo.get(0);
            if (null != info && info.getCoil_id() >= 1) {
                DigitalProtocol.getInstance().reqCmdDisplay(info.getCoil_id(), info.getPar_price());
            } else {
                TcnLog.getInstance().LoggerError(TAG, "reqModifyDisplay() info"); //log
            }
        } else {
            TcnLog.getInstance().LoggerError(TAG, "reqModifyDisplay() m_modifyInfo"); //log
        }
    }

    /**
     * 获取更新指定货道的数据
     */
    private Coil_info getModifyInfo(int slotNo) {
        // Linear search that returns the first pending entry with that id, or null.
        Coil_info cotainInfo = null;
        if (null != m_modifyInfo && m_modifyInfo.size() >= 1) {
            for (Coil_info info : m_modifyInfo) {
                if (info.getCoil_id() == slotNo) {
                    cotainInfo = info;
                    break;
                }
            }
        }
        return cotainInfo;
    }

    /**
     * 获取更新货道列表中的下一个货道
     */
    private Coil_info getNextModifyDisplayInfo(int slotNo) {
        // Example: with pending ids [5,7,9] and slotNo 5, slot 5 is removed and 7 is returned. If
        // slotNo is not pending, nothing is removed and the same head comes back; an emptied list
        // yields null.
        Coil_info info = null;
        if (null != m_modifyInfo && m_modifyInfo.size() > 0) {
            Coil_info cotainInfo = getModifyInfo(slotNo);
            if (m_modifyInfo.contains(cotainInfo)) {
                m_modifyInfo.remove(cotainInfo);
            } else {
                TcnLog.getInstance().LoggerDebug(TAG, "getNextModifyDisplayInfo() not contains m_modifyInfo: " + m_modifyInfo.size()); //log
            }

            if (m_modifyInfo.size() > 0) {
                info = m_modifyInfo.get(0);
            }
        }
        return info;
    }

    /**
     * 获取所有货道列表中的该货道
     */
    private Coil_info getAllInfo(int slotNo) {
        Coil_info cotainInfo = null;
        if (null != m_allInfo && m_allInfo.size() >= 1) {
            for (Coil_info info : m_allInfo) {
                if (info.getCoil_id() == slotNo) {
                    cotainInfo = info;
                    break;
                }
            }
        }
        return cotainInfo;
    }

    /**
     * 获取所有货道列表中的下一个货道
     */
    private Coil_info getNextAllDisplayInfo(int slotNo) {
        // Returns null and logs an error when m_allInfo is null or empty.
        Coil_info info = null;
        if (null != m_allInfo && m_allInfo.size() >= 1) {
            Coil_info cotainInfo = getAllInfo(slotNo);
            // An unknown id, such as the -1 a fresh heartbeat carries, restarts from the first
            // slot.
            if (!m_allInfo.contains(cotainInfo)) {
                info = m_allInfo.get(0);
            } else {
                int index = m_allInfo.indexOf(cotainInfo);
                if (index < m_allInfo.size() - 1) {
                    info = m_allInfo.get(index + 1);
                } else {
                    info = m_allInfo.get(0);
                }
            }
        } else {
            TcnLog.getInstance().LoggerError(TAG, "getNextDisplayInfo() m_allInfo"); //log
        }
        return info;
    }

    /**
     * 获取更新列表中的主货道
     */
    private CopyOnWriteArrayList<Coil_info> getModifyInfo(List<Coil_info> listInfo) {
        // Ids of 200 and above are left out. Then old pending slots not already present are
        // appended, so input [3,4,250] with pending [4,9] gives [3,4,9].
        CopyOnWriteArrayList<Coil_info> mListInfo = null;
        if (null != listInfo && listInfo.size() >= 1) {
            mListInfo = new CopyOnWriteArrayList<>();
            for (Coil_info info : listInfo) {
                if (info.getCoil_id() < 200) {
                    mListInfo.add(info);
                }
            }
            List<Coil_info> rmListInfo = m_modifyInfo;
            if (null != rmListInfo && rmListInfo.size() >= 1) {
                for (Coil_info minfo : rmListInfo) {
                    if (minfo.getCoil_id() < 200) {
                        boolean bContain = false;
                        for (Coil_info info : mListInfo) {
                            if (info.getCoil_id() < 200) {
                                if (info.getCoil_id() == minfo.getCoil_id()) {
                                    bContain = true;
                                    break;
                                }
                            }
                        }
                        if (!bContain) {
                            mListInfo.add(minfo);
                        }
                    }
                }
            }
        } else {
            // For null or empty input, the current pending list itself is returned, not a copy.
            mListInfo = m_modifyInfo;
        }
        return mListInfo;
    }

    /**
     * 添加主货道
     */
    private CopyOnWriteArrayList<Coil_info> getAllListInfo(List<Coil_info> listInfo) {
        // Same filter below 200 as the modify list, but nothing from the old list is merged in.
        CopyOnWriteArrayList<Coil_info> mAllListInfo = null;
        if (null != listInfo && listInfo.size() >= 1) {
            mAllListInfo = new CopyOnWriteArrayList<>();
            for (Coil_info info : listInfo) {
                if (info.getCoil_id() < 200) {
                    mAllListInfo.add(info);
                }
            }
        } else {
            // Null or empty input keeps the current all-slots list.
            mAllListInfo = m_allInfo;
        }
        return mAllListInfo;
    }

    // 打开串口
    private void openSerialPort() {
        // The handler is registered before the port opens so port data can reach it as message 81
        // from the start.
        SerialPortController.getInstance().setHandlerDgtDsp(m_ReceiveHandler); //设置数码管RE处理HANDLER
        String dgtDsp = TcnShareUseData.getInstance().getBoardSerPortDgtDsp(); //获取数码管DSP串口号
        TcnLog.getInstance().LoggerInfoForce(TAG, "openSerialPort() dgtDsp: " + dgtDsp);
        // The port name read above is only logged; the open call passes two fixed key strings.
        SerialPortController.getInstance().openSerialPortDgtDsp("DEVICEDGTDSP", "DGTDSPBAUDRATE");
    }

    /**
     * 类说明:
     * @param slotNo 货道号
     * @param price 价格
     */
    public void reqCmdDisplay(int slotNo, String price) {
        // Sends one slot directly and leaves the pending list untouched, so the queue neither
        // advances nor changes.
        DigitalProtocol.getInstance().reqCmdDisplay(slotNo, price);
    }

    // 解析数码管显示板回应数据
    private void OnAnalyseProtocolData(int bytesCount, byte[] bytesData) {
        // Empty or null buffers are ignored.
        if (null == bytesData || bytesData.length < 1) {
            return;
        }

        // The buffer and byte count are turned into a hex string because protocolAnalyse takes
        // text.
        String hexData = TcnUtility.bytesToHexString(bytesData, bytesCount);
        DigitalProtocol.getInstance().protocolAnalyse(hexData); //协议解析
    }
}
