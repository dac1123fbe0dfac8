package com.ys.springboard.mdb;

import android.os.Handler;
import com.ys.springboard.DriveControl.MsgToSend;
import com.ys.springboard.DriveControl.WriteThread;
import com.ys.springboard.vend.TcnLog;
import java.math.BigDecimal;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Volatile fields are read and written from more than one thread without locks; each field is
 * visible at once, but a group of them is not updated atomically.
 */
public class MdbProtocol {
    private volatile int m_iReSendStopPayCount = 0;
    private volatile int m_iStatusPaperMoney = 0;
    private volatile int m_iStatusCoin = 0;
    private volatile boolean m_bCardDeviceExist = false;
    private volatile boolean m_bIsCardPayWaiting = false;
    /**
     * -1 means not yet counted. Above 1, reqCardPay, reqStopCardPay and upLoadMoneyToCard give up
     * before touching the card device.
     */
    private volatile int m_iCardDeviceNotExistCount = -1;
    private volatile int m_iReqCardSlotNo = -1;


    /**
     * -1 means no mask recorded, and the open-all commands then send 0xFF 0xFF. Only
     * openPaperMoney/openCoinMoney set these, and only on the direct-write path.
     */
    private volatile int m_iOpenPaperData = -1;
    private volatile int m_iOpenCoinData = -1;
    private volatile int m_iPayOutCount = -1;
    private volatile int m_iCardPayShipCount = -1;
    private volatile int m_iCardUploadCount = -1;


    /**
     * Starts at -1. While it stays -1, the timeout checks in reqCardPay and reqStopCardPay (|now -
     * start| < -1) are never true.
     */
    private volatile long m_lCardPayOutTime = -1;
    private volatile long m_lSendCardDataTime = -1;
    private volatile long m_lCardPayCurrentTime = -1;
    private volatile boolean m_bCardPayReqed = false;
    private volatile int m_iSendCardDataCount = -1;
    private volatile int m_iSlotNoPay = -1;
    private volatile String m_strCardPayAmount = null;

    /**
     * Starts non-null so the first command can read getValue()/getTradeNo() from it without a null
     * check.
     */
    private volatile MsgToSend m_currentSendMsg = new MsgToSend();

    private CopyOnWriteArrayList<MdbTradeInfo> m_MdbCashTradeInfoList = null;
    private CopyOnWriteArrayList<MdbTradeInfo> m_MdbCardShipInfoList = null;

    private Handler m_SendHandler = null;
    private WriteThread m_WriteThread = null;


    // get cmd join bytes
    // 由指令和数据拼在一起的数组
    private byte[] getCmdJoinBytes(byte cmd, byte length, byte[] data) {

        // Frame layout is [cmd, length, data..., check]. For 3 data bytes the array holds 6, and
        // the last byte stays 0 until the caller writes the checksum into it.
        int iDataLength = data.length;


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
        byte[] bText = getTextBytes(text);
        if (null == bText) {
            TcnLog.getInstance().LoggerError("MdbProtocol", "showText() bText null");
            return;
        }
        // Row and column keep only their low 8 bits, so a value such as 300 is sent as 44.
        byte[] datas = getJoinBytes(Integer.valueOf(row).byteValue(), Integer.valueOf(column).byteValue(), bText);
        byte[] bCmdData = getCmdJoinBytes((byte) 0x41, Integer.valueOf(datas.length).byteValue(), datas);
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
        if (null == m_WriteThread) {
            return;
        }
        // The status is set before the busy check, so it reflects the request even when the frame
        // is only queued.
        m_iStatusPaperMoney = 1;
        byte[] bCmdData = new byte[6];
        bCmdData[0] = 0x46;
        bCmdData[1] = 0x03;
        bCmdData[2] = 0x01;
        // Reuses the last mask from openPaperMoney. For example, 300 is sent as high 0x01 and low
        // 0x2C (300 = 1*256 + 44).
        if (m_iOpenPaperData > -1) {
            bCmdData[3] = Integer.valueOf(m_iOpenPaperData / 256).byteValue();
            bCmdData[4] = Integer.valueOf(m_iOpenPaperData % 256).byteValue();
        } else {
            bCmdData[3] = (byte) 0xff;
            bCmdData[4] = (byte) 0xff;
        }

        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4]);
        bCmdData[5] = bCheck;


        // When the writer is busy, the frame goes out later as a busy message carrying the current
        // message's value and trade number. The direct path below is not taken.
        if (m_WriteThread.isBusy()) {
            sendBusyMessage(6, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        m_currentSendMsg = getCurrentMessage(6, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(6, bCmdData);
    }

    // 打开纸币器
    public void openPaperMoney(int data) {
        if (null == m_WriteThread) {
            return;
        }
        byte dataH = Integer.valueOf(data / 256).byteValue();
        byte dataL = Integer.valueOf(data % 256).byteValue();
        m_iStatusPaperMoney = 1;
        byte[] bCmdData = new byte[6];
        bCmdData[0] = 0x46;
        bCmdData[1] = 0x03;
        bCmdData[2] = 0x01;
        bCmdData[3] = dataH;
        bCmdData[4] = dataL;
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4]);
        bCmdData[5] = bCheck;

        if (m_WriteThread.isBusy()) {
            sendBusyMessage(6, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        m_currentSendMsg = getCurrentMessage(6, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        // Recorded only after a direct write. A request that was only queued because the writer
        // was busy does not change the mask that openPaperMoneyAll reuses.
        m_iOpenPaperData = data;
        writeData(6, bCmdData);
    }

    // 关闭纸币器 所有
    public void closePaperMoneyAll() {
        if (null == m_WriteThread) {
            return;
        }
        m_iStatusPaperMoney = 0;
        byte[] bCmdData = new byte[6];
        bCmdData[0] = 0x46;
        bCmdData[1] = 0x03;
        bCmdData[2] = 0x00;
        bCmdData[3] = 0x00;
        bCmdData[4] = 0x00;
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4]);
        bCmdData[5] = bCheck;

        if (m_WriteThread.isBusy()) {
            sendBusyMessage(10, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        m_currentSendMsg = getCurrentMessage(10, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(10, bCmdData);
    }

    // 打开硬币器 所有
    public void openCoinAll() {
        if (null == m_WriteThread) {
            return;
        }
        m_iStatusCoin = 1;
        byte[] bCmdData = new byte[6];
        bCmdData[0] = 0x47;
        bCmdData[1] = 0x03;
        bCmdData[2] = 0x01;
        // Same mask reuse as openPaperMoneyAll, using the last value from openCoinMoney or 0xFFFF
        // if none.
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
            sendBusyMessage(15, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        m_currentSendMsg = getCurrentMessage(15, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(15, bCmdData);
    }

    // 打开硬币器
    public void openCoinMoney(int data) {
        if (null == m_WriteThread) {
            return;
        }
        byte dataH = Integer.valueOf(data / 256).byteValue();
        byte dataL = Integer.valueOf(data % 256).byteValue();
        m_iStatusCoin = 1;
        byte[] bCmdData = new byte[6];
        bCmdData[0] = 0x47;
        bCmdData[1] = 0x03;
        bCmdData[2] = 0x01;
        bCmdData[3] = dataH;
        bCmdData[4] = dataL;
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4]);
        bCmdData[5] = bCheck;

        if (m_WriteThread.isBusy()) {
            sendBusyMessage(15, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        m_currentSendMsg = getCurrentMessage(15, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        // As with paper money, the coin mask is stored only when the frame is written directly.
        m_iOpenCoinData = data;
        writeData(15, bCmdData);
    }

    // 关闭硬币器 所有
    public void closeCoinAll() {
        if (null == m_WriteThread) {
            return;
        }
        m_iStatusCoin = 0;
        byte[] bCmdData = new byte[6];
        bCmdData[0] = 0x47;
        bCmdData[1] = 0x03;
        bCmdData[2] = 0x00;
        bCmdData[3] = 0x00;
        bCmdData[4] = 0x00;
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4]);
        bCmdData[5] = bCheck;

        if (m_WriteThread.isBusy()) {
            sendBusyMessage(20, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        m_currentSendMsg = getCurrentMessage(20, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(20, bCmdData);
    }

    // 查询纸币器状态
    public void queryPaperMoney() {
        if (null == m_WriteThread) {
            return;
        }
        byte[] bCmdData = new byte[4];
        bCmdData[0] = 0x48;
        bCmdData[1] = 0x01;
        bCmdData[2] = 0x0C;
        // The last byte is fixed rather than computed. It equals the byte sum of the first three
        // (0x48+0x01+0x0C = 0x55).
        bCmdData[3] = 0x55;
        // The busy check comes first, so a busy writer queues the query even during a payout. A
        // query made while idle during a payout is dropped.
        if (m_WriteThread.isBusy()) {
            sendBusyMessage(25, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        if (isPayOuting()) {
            return;
        }

        m_currentSendMsg = getCurrentMessage(25, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(25, bCmdData);
    }

    // 查询IC 状态
    public void queryIcCard() {
        if (null == m_WriteThread) {
            return;
        }
        byte[] bCmdData = new byte[4];
        bCmdData[0] = 0x48;
        bCmdData[1] = 0x01;
        bCmdData[2] = 0x0D;
        // Fixed check byte: 0x48+0x01+0x0D = 0x56.
        bCmdData[3] = 0x56;
        if (m_WriteThread.isBusy()) {
            sendBusyMessage(24, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        if (isPayOuting()) {
            return;
        }

        m_currentSendMsg = getCurrentMessage(24, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(24, bCmdData);
    }

    // 查询硬币器状态
    public void queryCoin() {
        if (null == m_WriteThread) {
            return;
        }
        byte[] bCmdData = new byte[4];
        bCmdData[0] = 0x49;
        bCmdData[1] = 0x01;
        bCmdData[2] = 0x0C;
        // Fixed check byte: 0x49+0x01+0x0C = 0x56.
        bCmdData[3] = 0x56;
        if (m_WriteThread.isBusy()) {
            sendBusyMessage(26, -1, 20, 2 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }

        if (isPayOuting()) {
            return;
        }

        m_currentSendMsg = getCurrentMessage(26, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(26, bCmdData);
    }

    // true while any card payment step is still pending
    private boolean isCardPay() {
        // Counters that are still -1 (never started) count as idle, the same as 0. Only a positive
        // count or the waiting flag reports a pending card step.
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
        // Cleared first so that every early return below leaves it false. It becomes true only
        // once a pay frame is built.
        m_bCardPayReqed = false;
        if (m_iCardDeviceNotExistCount > 1) {
            sendData(false, 48, -1, soltNo, price);
            return;
        }
        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "reqCardPay soltNo: " + soltNo + "price: " + price + " m_bCardDeviceExist: " + m_bCardDeviceExist);
        // Reports failure and also queries the IC reader, so a later request can find the device.
        // The count check above fails without querying.
        if (!m_bCardDeviceExist) {
            sendData(false, 48, -1, soltNo, price);
            queryIcCard();
            return;
        }
        // These two returns report nothing to the caller, unlike the device checks above.
        if (null == m_WriteThread) {
            return;
        }
        if (null == price || price.length() < 1) {
            return;
        }

        // A pending ship-info entry blocks a new payment. Event 58 is reported and then the
        // request fails.
        if (null != m_MdbCardShipInfoList && m_MdbCardShipInfoList.size() > 0) {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "reqCardPay CMD_UPLOADING_CARD_PAY");
            sendData(true, 58, -1, -1, null);
            sendData(false, 48, -1, soltNo, price);
            return;
        }
        if (m_iReSendStopPayCount > 0) {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "reqCardPay return m_iReSendStopPayCount: " + m_iReSendStopPayCount);
            sendData(true, 62, -1, -1, null);
            sendData(false, 48, -1, soltNo, price);
            return;
        }
        // The ship and upload counters only report event 58. They do not return, so the payment
        // request continues.
        if (m_iCardPayShipCount > 0) {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "reqCardPay return m_iCardPayShipCount: " + m_iCardPayShipCount);
            sendData(true, 58, -1, -1, null);
        }
        if (m_iCardUploadCount > 0) {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "reqCardPay return m_iCardUploadCount: " + m_iCardUploadCount);
            sendData(true, 58, -1, -1, null);

        }
        if (m_iPayOutCount > 0) {
            TcnLog.getInstance().LoggerDebug("MdbProtocol", "reqCardPay return m_iPayOutCount: " + m_iPayOutCount);
            sendData(true, 64, -1, -1, null);
            sendData(false, 48, -1, soltNo, price);
            return;
        }
        if (m_bIsCardPayWaiting) {
            // Inside the timeout window, a new request is refused unless it is for the same slot
            // and no card data has been resent yet (m_iSendCardDataCount == 0). After the window,
            // the old wait no longer blocks.
            if (Math.abs(System.currentTimeMillis() - m_lCardPayCurrentTime) < m_lCardPayOutTime) {
                TcnLog.getInstance().LoggerDebug("MdbProtocol", "reqCardPay return m_bIsCardPayWaiting: " + m_bIsCardPayWaiting + " m_iSendCardDataCount: " + m_iSendCardDataCount + " m_iSlotNoPay: " + m_iSlotNoPay);
                if (m_iSendCardDataCount != 0 || soltNo != m_iSlotNoPay) {
                    sendData(true, 65, -1, -1, null);
                    sendData(false, 48, -1, soltNo, price);
                    return;
                }
            }
        }

        // Pending state is set before the busy check, so a queued pay frame still counts as
        // waiting in isCardPay.
        m_iSlotNoPay = soltNo;
        m_bCardPayReqed = true;
        m_lCardPayCurrentTime = System.currentTimeMillis();
        m_bIsCardPayWaiting = true;

        // The price is scaled by getCardDec() and truncated. If getCardDec() were 100, "2.5" would
        // give 250, sent as 0x00 0xFA. Only the low 16 bits are sent, so 65536 goes out as 0. A
        // non-numeric price makes BigDecimal throw NumberFormatException.
        int iPrice = new BigDecimal(price).multiply(new BigDecimal(String.valueOf(getCardDec()))).intValue();

        byte[] bCmdData = new byte[7];
        bCmdData[0] = 0x4D;
        bCmdData[1] = 0x04;
        bCmdData[2] = (byte) (iPrice >> 8);
        bCmdData[3] = (byte) (iPrice >> 0);
        bCmdData[4] = 0x01;
        // The slot keeps only its low 8 bits.
        bCmdData[5] = Integer.valueOf(soltNo).byteValue();
        byte bCheck = getCheckSum(bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]);
        bCmdData[6] = bCheck;
        m_lSendCardDataTime = System.currentTimeMillis();
        m_iSendCardDataCount = 0;
        m_iReqCardSlotNo = soltNo;
        m_strCardPayAmount = price;
        if (m_WriteThread.isBusy()) {
            sendBusyMessage(46, soltNo, 30, 3 * 1000, price, m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }
        m_currentSendMsg = getCurrentMessage(46, soltNo, 30, 30 * 1000, price, m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(46, bCmdData);
    }

    /**
     * Resends a stored pay frame and makes it the current message, with command 46 like
     * reqCardPay.
     */
    private void cardPay(MsgToSend msgToSend) {
        m_currentSendMsg = msgToSend;
        writeData(46, msgToSend.getDataBytes());
    }

    // 停止识卡器
    public void reqStopCardPay() {
        if (null == m_WriteThread) {
            return;
        }
        if (m_iCardDeviceNotExistCount > 1) {
            return;
        }
        // A stop is sent only while a card payment is waiting.
        if (!m_bIsCardPayWaiting) {
            TcnLog.getInstance().LoggerDebug("MdbProtocol", "reqStopCardPay return m_bIsCardPayWaiting: " + m_bIsCardPayWaiting);
            return;
        }
        long subTime = Math.abs(System.currentTimeMillis() - m_lCardPayCurrentTime);
        // Inside the timeout window, no stop frame is written now. Event 66 is reported and event
        // 68 is scheduled with a delay equal to the elapsed time subTime.
        if (subTime < m_lCardPayOutTime) {
            TcnLog.getInstance().LoggerDebug("MdbProtocol", "reqStopCardPay return m_bIsCardPayWaiting: " + m_bIsCardPayWaiting);
            sendData(true, 66, -1, -1, null);
            sendDataDelay(false, 68, -1, -1, subTime, null);
            return;
        }
        // Resets the retry budget used by reqReStopCardPay.
        m_iReSendStopPayCount = 0;
        TcnLog.getInstance().LoggerDebug("MdbProtocol", "reqStopCardPay CMD_STOP_CARD_PAY");
        // The stop frame is the pay frame with amount 0 and slot 0.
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
            // A stop that has to wait uses larger busy-message values (200, 10 s) than other
            // commands use (20, 2 s).
            sendBusyMessage(47, -1, 200, 10 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
            return;
        }
        m_currentSendMsg = getCurrentMessage(47, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(47, bCmdData);
    }

    public void reqReStopCardPay() {
        if (null == m_WriteThread) {
            return;
        }


        // The count is checked before it is incremented. Starting from 0, the stop is resent at
        // most four times (counts 1 to 4), and isCardPay treats any count above 0 as pending.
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
            sendBusyMessage(47, -1, 200, 10 * 1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);

            return;
        }
        m_currentSendMsg = getCurrentMessage(47, -1, 30, 30 * 1000, m_currentSendMsg.getValue(),
                m_currentSendMsg.getTradeNo(), bCmdData);
        writeData(47, bCmdData);
    }

    // 上传金额
    public void upLoadMoneyToCard(int soltNo, String price, String tradeNo) {
        if (m_iCardDeviceNotExistCount > 1) {
            return;
        }
        // The list is created lazily. Entries are appended here and read from the head by
        // upLoadMoneyToCardLoop.
        if (null == m_MdbCashTradeInfoList) {
            m_MdbCashTradeInfoList = new CopyOnWriteArrayList<MdbTradeInfo>();
        }
        m_MdbCashTradeInfoList.add(new MdbTradeInfo(soltNo, price, tradeNo));
        sendMoneyToCard(soltNo, price, tradeNo);
        // Removing any pending message 53 first keeps one timer. Every call restarts the 2 s
        // countdown to the retry loop.
        if (null != m_SendHandler) {
            m_SendHandler.removeMessages(53);
            m_SendHandler.sendEmptyMessageDelayed(53, 2000);
        }
    }

    public void upLoadMoneyToCardLoop() {
        if (null == m_MdbCashTradeInfoList || m_MdbCashTradeInfoList.size() < 1) {
            return;
        }
        // Only the head entry is resent, and only if its slot is above 0. This method never
        // removes entries, so the same head repeats until it is taken off the list.
        MdbTradeInfo mInfo = m_MdbCashTradeInfoList.get(0);
        if (null != mInfo && mInfo.getSlotNo() > 0) {
            sendMoneyToCard(mInfo.getSlotNo(), mInfo.getAmount(), mInfo.getTradeNo());
        }
        // The loop reschedules itself every 10 s while the list is non-empty. An empty list
        // returns above and ends the loop.
        if (null != m_SendHandler) {
            m_SendHandler.removeMessages(53);
            m_SendHandler.sendEmptyMessageDelayed(53, 10000);
        }
    }

}
