package com.ys.springboard.mdb;

import android.os.Handler;
import android.os.Message;
import com.ys.springboard.DriveControl.MsgToSend;
import com.ys.springboard.DriveControl.WriteThread;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.vend.TcnLog;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives the MDB coin, paper-money and card devices through a send Handler and a WriteThread, and
 * keeps the pay balance and the coin and paper pre-storage totals.
 */
public class MdbProtocol {
    private volatile int m_iReSendStopPayCount = 0;
    private volatile BigDecimal m_dPayBalance = new BigDecimal("0");
    private volatile BigDecimal m_dBalanceCoin = new BigDecimal("0");
    private volatile BigDecimal m_dBalancePaper = new BigDecimal("0");
    private volatile BigDecimal m_dCoinPreStorage = new BigDecimal("0");
    private volatile BigDecimal m_dPaperPreStorage = new BigDecimal("0");
    private volatile boolean m_bPayOutingPaper = false;
    private volatile boolean m_bPayOuting = false;
    private volatile int m_iPaperChangeType = 0;
    private volatile boolean m_bPreStoraging = false;
    private volatile boolean m_bPaperDeviceExist = false;
    private volatile boolean m_bCoinDeviceExist = false;
    private volatile boolean m_bReceviedMsg = false;
    private volatile boolean m_bReceviedData = false;
    /**
     * The not-exist counters start at -1. The heartbeat treats a device as absent only once its
     * counter is above 1.
     */
    private volatile int m_iPaperDeviceNotExistCount = -1;
    private volatile int m_iCoinDeviceNotExistCount = -1;
    private volatile int m_iCardDeviceNotExistCount = -1;
    private volatile int m_iPayOutCount = -1;
    private volatile int m_iCardPayShipCount = -1;
    private volatile int m_iCardUploadCount = -1;
    private volatile long m_lDoCurrentTime = -1;
    //检测出货是否已经超时
    private volatile long m_payOutLastTime = -1;
    private volatile int m_iSendCardDataCount = -1;
    private volatile int m_iCmdType = -1;
    private CopyOnWriteArrayList<MdbInfoBean> m_infoListCoinPre = new CopyOnWriteArrayList<MdbInfoBean>();
    private CopyOnWriteArrayList<MdbInfoBean> m_infoListPaperPre = new CopyOnWriteArrayList<MdbInfoBean>();

    private Handler m_SendHandler = null;
    private WriteThread m_WriteThread = null;

    /**
     * One step of the device polling cycle. doType picks what to send now, and the result is
     * message 38 with arg1 set to the next step and arg2 set to the bumped count. Steps 0 and 5+
     * open acceptors, 1 opens coin, 2 and 3 query paper or coin, and 4 queries the card. Paper
     * counts as absent only when its counter is above 1 and m_iPaperChangeType is 0 or less.
     */
    public void sendLoopHeart(boolean doInit, int doType, int count) {
        if (null == m_SendHandler) {
            return;
        }
        // When all three devices are absent, nothing is sent and no further heartbeat is
        // scheduled, so the loop stops until someone calls this method again.
        if (m_iCoinDeviceNotExistCount > 1 && m_iPaperDeviceNotExistCount > 1 && m_iCardDeviceNotExistCount > 1) {
            TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendLoopHeart() doType: " + doType + " m_iCoinDeviceNotExistCount: " + m_iCoinDeviceNotExistCount + " m_iPaperDeviceNotExistCount: " + m_iPaperDeviceNotExistCount + " m_iCardDeviceNotExistCount: " + m_iCardDeviceNotExistCount);
            return;
        }
        boolean bHasDataSend = false;
        int iNextDo = -1;
        if (0 == doType) {
            if (m_iPaperDeviceNotExistCount > 1 && m_iPaperChangeType <= 0) {
                if (m_iCoinDeviceNotExistCount <= 1) {
                    openCoinAll();
                    bHasDataSend = true;
                    iNextDo = 3;
                } else {
                    if (m_iCardDeviceNotExistCount <= 1) {
                        queryIcCard();
                        bHasDataSend = true;
                    }
                    iNextDo = 0;
                }
            } else {
                openPaperMoneyAll();
                bHasDataSend = true;
                if (m_iCoinDeviceNotExistCount <= 1) {
                    iNextDo = 1;
                } else {
                    iNextDo = 2;
                }
            }
        } else if (1 == doType) {
            if (m_iCoinDeviceNotExistCount <= 1) {
                openCoinAll();
                bHasDataSend = true;
                if (m_iPaperDeviceNotExistCount <= 1) {
                    iNextDo = 2;
                } else {
                    iNextDo = 3;
                }
            } else if (m_iPaperDeviceNotExistCount <= 1) {
                queryPaperMoney();
                bHasDataSend = true;
                iNextDo = 3;
            } else {
                if (m_iCardDeviceNotExistCount <= 1) {
                    queryIcCard();
                    bHasDataSend = true;
                }
                iNextDo = 0;
            }
        } else if (2 == doType) {
            if (m_iPaperDeviceNotExistCount > 1 && m_iPaperChangeType <= 0) {
                if (m_iCoinDeviceNotExistCount <= 1) {
                    queryCoin();
                    bHasDataSend = true;
                    iNextDo = 4;
                } else {
                    if (m_iCardDeviceNotExistCount <= 1) {
                        queryIcCard();
                        bHasDataSend = true;
                    }
                    iNextDo = 0;
                }
            } else {
                queryPaperMoney();
                bHasDataSend = true;
                if (m_iCoinDeviceNotExistCount <= 1) {
                    iNextDo = 3;
                } else if (m_iCardDeviceNotExistCount <= 1) {
                    iNextDo = 4;
                } else {
                    iNextDo = 0;
                }
            }
        } else if (3 == doType) {
            if (m_iCoinDeviceNotExistCount <= 1) {
                queryCoin();
                bHasDataSend = true;
                if (m_iCardDeviceNotExistCount <= 1) {
                    iNextDo = 4;
                } else {
                    iNextDo = 0;
                }
            } else {
                if (m_iCardDeviceNotExistCount <= 1) {
                    queryIcCard();
                    bHasDataSend = true;
                }
                iNextDo = 0;
            }
        } else if (4 == doType) {
            if (m_iCardDeviceNotExistCount <= 1) {
                queryIcCard();
                bHasDataSend = true;
            }
            iNextDo = 0;
        } else {
            if (m_iPaperDeviceNotExistCount <= 1) {
                openPaperMoneyAll();
                bHasDataSend = true;
                if (m_iCoinDeviceNotExistCount <= 1) {
                    iNextDo = 1;
                } else {
                    iNextDo = 2;
                }
            } else if (m_iCoinDeviceNotExistCount <= 1) {
                openCoinAll();
                bHasDataSend = true;
                if (m_iPaperDeviceNotExistCount <= 1) {
                    iNextDo = 2;
                } else {
                    iNextDo = 3;
                }
            } else {
                iNextDo = 0;
            }
        }

        // Wraps before incrementing, so count never overflows; MAX_VALUE becomes 1.
        if (count >= Integer.MAX_VALUE) {
            count = 0;
        }
        count++;

        TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendLoopHeart iNextDo: " + iNextDo + " doInit: " + doInit + " doType: " + doType + " count: " + count);
        Message message = m_SendHandler.obtainMessage();
        message.what = 38;
        message.arg1 = iNextDo;
        message.arg2 = count;
        // During init, obj is true unless the cycle has returned to step 0. The hasMessages(38)
        // checks keep only one heartbeat pending at a time.
        if (doInit) {
            if (0 == iNextDo) {
                message.obj = false;
            } else {
                message.obj = true;
            }
            if (!m_SendHandler.hasMessages(38)) {
                if (bHasDataSend) {
                    // Waits 10 s after a command went out and 5 s when nothing was sent.
                    m_SendHandler.sendMessageDelayed(message, 10000);
                } else {
                    m_SendHandler.sendMessageDelayed(message, 5000);
                }
            }
        } else {
            if (count < 10) {
                message.obj = false;
                if (!m_SendHandler.hasMessages(38)) {
                    if (bHasDataSend) {
                        m_SendHandler.sendMessageDelayed(message, 10000);
                    } else {
                        m_SendHandler.sendMessageDelayed(message, 5000);
                    }
                }
            } else {
                message.obj = false;
                if (!m_SendHandler.hasMessages(38)) {
                    // The more devices are missing, the longer the next heartbeat waits
                    int iTempCount = 0;
                    // Worked delays: only coin missing gives 2, so 20 s. Paper and card missing
                    // gives 3 and the card check gives 30 s. Only paper missing also reaches 3,
                    // but coin and card are present, so 20 s. Nothing missing gives 10 s.
                    if ((m_iPaperDeviceNotExistCount > 1 && m_iPaperChangeType <= 0) || m_iCoinDeviceNotExistCount > 1 || m_iCardDeviceNotExistCount > 1) {
                        iTempCount = 1;
                        if ((m_iPaperDeviceNotExistCount > 1 && m_iPaperChangeType <= 0) || m_iCoinDeviceNotExistCount > 1) {
                            iTempCount++;
                            if ((m_iPaperDeviceNotExistCount > 1 && m_iPaperChangeType <= 0) || m_iCardDeviceNotExistCount > 1) {
                                iTempCount++;
                            }
                        }
                    }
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
     * Debounces a message: any pending copy is dropped and a single one fires 2 s later.
     */
    private void sendDataDelay(int what) {
        TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendDataDelay() what: " + what + " m_SendHandler: " + m_SendHandler);
        if (null == m_SendHandler) {
            return;
        }
        m_SendHandler.removeMessages(what);
        m_SendHandler.sendEmptyMessageDelayed(what, 2000);
    }

    private void removeDataDelay(int what) {
        if (null == m_SendHandler) {
            return;
        }
        m_SendHandler.removeMessages(what);
    }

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
        TcnLog.getInstance().LoggerDebug("MdbProtocol", "setPayBalanceMinus  m_dPayBalance: " + m_dPayBalance + " amount: " + amount);
        // A negative amount, or one larger than the balance, leaves the balance unchanged.
        if (m_dPayBalance.compareTo(amount) >= 0 && amount.compareTo(BigDecimal.ZERO) >= 0) {
            BigDecimal BigDecimal100 = new BigDecimal("100");
            // Numerically the same as balance minus amount; for example 5.50 and 2.00 give 3.50.
            // Dividing by 100 always terminates, so divide() cannot throw here.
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
        // m_bPayOuting clears itself 20 s after m_payOutLastTime; with the initial -1 it reads as
        // expired at once. Math.abs also covers a clock set backwards. The paper pay-out flag has
        // no such timeout.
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

    /**
     * Returns true within 2 s of m_lDoCurrentTime and always while no message has been received.
     * Between 2 s and 20 s it returns m_bPayOuting. After 20 s with a message received it clears
     * m_bPayOuting and returns false.
     */
    public boolean isCanNotPayOut() {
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
     * Clamps at zero; for example 3 minus 5 gives 0.
     */
    private int getSubMoney(int data, int submoney) {
        int fMoney = 0;
        if (data - submoney >= 0) {
            fMoney = data - submoney;
        }
        return fMoney;
    }

    private int getAllAmount(int... amounts) {
        int iMount = 0;
        for (int amount : amounts) {
            iMount += amount;
        }
        return iMount;
    }

    public void setBusy(boolean busy) {
        TcnLog.getInstance().LoggerDebug("MdbProtocol", "setBusy() busy: " + busy);
        // m_WriteThread must already be set; this path has no null check.
        m_WriteThread.setBusy(busy);
    }

    public boolean isCoinDeviceExist() {
        return m_bCoinDeviceExist;
    }

    public boolean isPaperDeviceExist() {
        return m_bPaperDeviceExist;
    }

    /**
     * Sets only the coin part; the paper part is kept.
     */
    public void setMoneyPreStorage(BigDecimal money) {
        m_dCoinPreStorage = money;
    }

    public BigDecimal getMoneyPreStorage() {
        BigDecimal BigDecimal100 = new BigDecimal("100");
        // The sum of the coin and paper pre-storage, e.g. 1.50 + 5 gives 6.50.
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

    /**
     * Resets both the coin and paper totals and their lists, despite the coin-only name.
     */
    public void clearCoinPreStorage() {
        m_dCoinPreStorage = new BigDecimal("0");
        m_dPaperPreStorage = new BigDecimal("0");
        m_infoListCoinPre.clear();
        m_infoListPaperPre.clear();
    }

    /**
     * An 8-bit additive checksum over the cmd, length and data bytes, returned as hex. It returns
     * "" if any argument is null or empty. If a later part fails to parse, the checksum of the
     * parts already added is returned.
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
            if (null != bDataCmd && bDataCmd.length >= 1) {
                iLengthCmd = bDataCmd.length;
                for (int i = 0; i < iLengthCmd; i++) {
                    // byte addition wraps mod 256; for example 0x01 + 0x02 + 0xFF gives 0x02.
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

    /**
     * Wrapping byte sum; a null or empty argument gives 0.
     */
    public byte getCheckSum(byte... datas) {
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
        byte bCheck = 0;
        // dataArry is only summed when datas is non-empty; otherwise the result is 0 even if
        // dataArry has bytes. dataArry must not be null once datas is non-empty.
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
     * Records the command type and clears m_bReceviedData before queueing, so a later reply can be
     * matched to this command.
     */
    public void writeData(int cmdType, byte[] data) {
        TcnLog.getInstance().LoggerDebug("MdbProtocol", "writeData() data: " + TcnUtility.bytesToHexString(data)
                + " cmdType: " + cmdType);
        m_iCmdType = cmdType;
        m_bReceviedData = false;
        // Reply timeout: 1 s by default, 5 s for the pay-out commands 30/31, and 2 s for card and
        // stop-pay commands. The per-type counters start at -1, so the first send makes them 0.
        long cmdOverTimeSpan = 1000L;
        if (31 == cmdType || 30 == cmdType) {
            cmdOverTimeSpan = 5000L;
            m_iPayOutCount++;
        } else if (50 == cmdType || 51 == cmdType) {
            m_iCardPayShipCount++;
            cmdOverTimeSpan = 2000L;
        } else if (47 == cmdType) {
            cmdOverTimeSpan = 2000L;
            m_iReSendStopPayCount++;
        } else if (46 == cmdType) {
            m_iSendCardDataCount++;
            cmdOverTimeSpan = 2000L;
        } else if (49 == cmdType) {
            m_iCardUploadCount++;
            cmdOverTimeSpan = 2000L;
        }
        MsgToSend msgToSend = new MsgToSend();
        msgToSend.setCmdType(cmdType);
        msgToSend.setDataBytes(data);
        m_WriteThread.sendMsg(6, cmdType, cmdOverTimeSpan, data, false, msgToSend);
    }

    /**
     * Pads a single byte with a leading space (32). Two or more bytes are cut to the first two.
     * Null or empty input gives two zero bytes.
     */
    private byte[] get2BytesPre(byte[] data) {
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

    /**
     * Same as get2BytesPre, but the space goes after the byte.
     */
    private byte[] get2BytesLater(byte[] data) {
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
        byte[] bDatas = null;
        if (null == text) {
            return bDatas;
        }
        try {
            int iTextLength = text.length();
            byte[] bPre = null;
            byte[] bNext = null;

            for (int i = 0; i < iTextLength; i++) {
                if (i > 0) {
                    bPre = text.substring(i - 1, i).getBytes("GBK");
                }

                if ((i + 2) <= iTextLength) {
                    bNext = text.substring(i + 1, i + 2).getBytes("GBK");
                }

                String strD = text.substring(i, i + 1);
                byte[] bDatasTmp = strD.getBytes("GBK");
                // Only single-byte characters are padded. A lone character before a double-byte
                // one becomes "X " and takes 2 bytes. After a double-byte character it is padded
                // if the next is double-byte or it is the last character.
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
                                && null != bDatas && (bDatas.length + bDatasTmp.length) % 4 != 0) {
                            bDatasTmp = get2BytesLater(bDatasTmp);
                        }
                    }
                }
                TcnLog.getInstance().LoggerDebug("MdbProtocol", "getTextBytes() bDatasTmp: " + TcnUtility.bytesToHexString(bDatasTmp)
                        + " strD: " + strD + " iTextLength: " + iTextLength);
                bDatas = getJoinBytes(bDatas, bDatasTmp);

                // Cleared every pass, because bNext is not recomputed for the last character and
                // would otherwise keep the previous value.
                bPre = null;
                bNext = null;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            TcnLog.getInstance().LoggerError("MdbProtocol", "getTextBytes() e: " + e);
        }
        TcnLog.getInstance().LoggerDebug("MdbProtocol", "getTextBytes() bDatas: " + TcnUtility.bytesToHexString(bDatas));
        return bDatas;
    }

    /**
     * A null or empty datas2 returns datas1 itself. A null or empty datas1 returns datas2 itself.
     * Only when both have bytes is a new array built.
     */
    private byte[] getJoinBytes(byte[] datas1, byte[] datas2) {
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
        boolean bRet = false;
        if (TcnUtility.isDigital(price) || TcnUtility.isContainDeciPoint(price)) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Prefixes two bytes to data; data must not be null.
     */
    private byte[] getJoinBytes(byte data1, byte data2, byte[] data) {
        int iDataLength = data.length;
        byte[] bRetBytes = new byte[iDataLength + 2];
        bRetBytes[0] = data1;
        bRetBytes[1] = data2;
        for (int i = 0; i < iDataLength; i++) {
            bRetBytes[2 + i] = data[i];
        }
        return bRetBytes;
    }
}
