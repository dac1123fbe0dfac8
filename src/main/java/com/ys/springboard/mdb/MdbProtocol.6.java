package com.ys.springboard.mdb;

import android.text.TextUtils;
import com.ys.springboard.vend.TcnLog;
import java.math.BigDecimal;
import java.util.concurrent.CopyOnWriteArrayList;

public class MdbProtocol {
    private volatile int m_iDecPaperMoneyCount = 1;
    private volatile int m_iDecCoinCount = 1;
    private volatile long m_lastTime = 0L;
    private volatile BigDecimal m_dPayBalance = new BigDecimal("0");
    private volatile BigDecimal m_dBalanceCoin = new BigDecimal("0");
    private volatile BigDecimal m_dBalancePaper = new BigDecimal("0");
    private volatile BigDecimal m_dCoinPreStorage = new BigDecimal("0");
    private volatile BigDecimal m_dPaperPreStorage = new BigDecimal("0");
    private volatile boolean m_bPaperAllEnable = false;
    private volatile boolean m_bCoinAllEnable = false;
    private volatile boolean m_bPayOutingPaper = false;
    private volatile boolean m_bPayOuting = false;
    private volatile int m_iPaperChangeType = 0;
    private volatile boolean m_bPaperDeviceExist = false;
    private volatile boolean m_bCoinDeviceExist = false;
    private volatile boolean m_bCardDeviceExist = false;
    private volatile boolean m_bReceviedMsg = false;
    private volatile int m_iPayMedthod = -1;
    private volatile int m_iPayOutType = -1;
    private volatile int m_iPayOutCount = -1;
    private volatile long m_lDoCurrentTime = -1L;
    private volatile long m_payOutLastTime = -1L;
    private volatile String m_strRemainCoinPayout = null;
    private CopyOnWriteArrayList<MdbTradeInfo> m_MdbCashTradeInfoList = null;
    private CopyOnWriteArrayList<MdbTradeInfo> m_MdbCardShipInfoList = null;
    //线程安全队列，开始找零的序列
    private CopyOnWriteArrayList<Integer> m_infoListPaperChange = new CopyOnWriteArrayList<>();

    /**
     * 找零
     * @param money 金额
     */
    public void payOutCash(BigDecimal money) {
        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash() money: " + money);
        // Non-positive amounts are dropped here, before any log or reply, so a zero balance never
        // triggers a payout attempt.
        if (money.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // When payout is refused, the reply code depends on state: 42 with the current balance if
        // it is below the amount, otherwise 57 while m_bPayOuting is set and 56 when it is not.
        if (isCanNotPayOut()) {
            if (m_dPayBalance.compareTo(money) < 0) {//余额不足
                sendData(true, 42, -1, -1, String.valueOf(m_dPayBalance));
            } else {
                if (m_bPayOuting) {
                    sendData(true, 57, -1, -1, null);
                } else {
                    sendData(true, 56, -1, -1, null);
                }
            }
            return;
        }
        // A payout already in progress ends the call silently with only a log, but a paper payout
        // in progress is answered with 61.
        if (m_bPayOuting) {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash() m_bPayOuting: " + m_bPayOuting + " money: " + money);
            return;
        } else if (m_bPayOutingPaper) {
            sendData(true, 61, -1, -1, null);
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
            sendData(true, 42, -1, -1, String.valueOf(m_dPayBalance));
            return;
        }

        // With m_iPaperChangeType 1 or 2 the coin check is skipped; any other value needs
        // isHasCoinMoney(money) to pass, or 42 is sent.
        if (!((m_iPaperChangeType >= 1 && m_iPaperChangeType < 3) || isHasCoinMoney(money))) {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash isHasCoinMoneyPreAndSubMoney false money: " + money);
            sendData(true, 42, -1, -1, String.valueOf(m_dPayBalance));
            return;
        }
        // The counter is reset before a new payout starts, so counts from an earlier payout are
        // not carried over.
        m_iPayOutCount = 0;
        BigDecimal fOutCoinMoney = getPayOutCoinMoney();
        BigDecimal fOutPaperMoney = getPayOutPaperMoney();
        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash() fOutCoinMoney: " + fOutCoinMoney + " fOutPaperMoney: " + fOutPaperMoney + " m_iDecCoinCount: " + m_iDecCoinCount + " m_iDecPaperMoneyCount: " + m_iDecPaperMoneyCount);

        // The timestamps and the received flag are set before any payout command goes out, on
        // every path below.
        m_lDoCurrentTime = System.currentTimeMillis();
        m_payOutLastTime = System.currentTimeMillis();
        m_bReceviedMsg = false;
        // This path returns before m_strRemainCoinPayout and m_iPayOutType are reset, so they keep
        // the values from the previous payout.
        if (m_iPaperChangeType < 1) {//没有纸币找零器
            if (isHasCoinMoney(money)) {
                payOutCoin(money);
            } else {
                TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash PAY_MEDTHOD_COIN else");
                sendData(true, 41, -1, -1, String.valueOf(m_dBalanceCoin));
            }
            return;
        }

        m_strRemainCoinPayout = null;
        m_iPayOutType = -1;
        // The two parts of the split are first tried as [0] in notes and [1] in coins; if coins
        // cannot cover [1], the roles are swapped before falling back to a single medium.
        if (0 == m_iPayMedthod) {//支付方式纸币
            BigDecimal[] PaperMoneyPayout = getPaperMoneyPayout(money);//获取纸币找零的纸币与硬币本金
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash PAY_MEDTHOD_PAPER PaperMoneyPayout[0]: " + PaperMoneyPayout[0] + " PaperMoneyPayout[1]: " + PaperMoneyPayout[1]);
            if (PaperMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0 && PaperMoneyPayout[1].compareTo(BigDecimal.ZERO) > 0) {
                if (isHasCoinMoney(PaperMoneyPayout[1])) {
                    // Type 2 is set only when notes go out first and the coin part is kept in
                    // m_strRemainCoinPayout to be paid afterwards.
                    m_iPayOutType = 2;
                    m_strRemainCoinPayout = PaperMoneyPayout[1].toString();
                    setPaperChangeListData(PaperMoneyPayout[0]);
                    BigDecimal firstPayoutPaperMoney = null;
                    // Only the head of the note queue is dispensed here; if the queue is empty,
                    // the whole note part is paid in one call.
                    if (m_infoListPaperChange.size() > 0) {
                        firstPayoutPaperMoney = new BigDecimal(String.valueOf(m_infoListPaperChange.get(0)));
                        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 1 firstPayoutPaperMoney: " + firstPayoutPaperMoney);
                        payOutPaperMoney(firstPayoutPaperMoney);
                    } else {
                        payOutPaperMoney(PaperMoneyPayout[0]);
                    }
                } else if (isHasPaperMoney(PaperMoneyPayout[1]) && isHasCoinMoney(PaperMoneyPayout[0])) {
                    m_iPayOutType = 2;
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
                        m_iPayOutType = 1;
                        payOutCoin(money);
                    } else {
                        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 4 CMD_SHORT_CHANGE_PAPER");
                        sendData(true, 40, -1, -1, String.valueOf(m_dBalancePaper));
                    }
                }
            } else if (PaperMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0) {//纸币找零
                m_iPayOutType = 0;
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
                    m_iPayOutType = 1;
                    payOutCoin(money);
                } else {
                    TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 5 CMD_SHORT_CHANGE_PAPER");
                    sendData(true, 40, -1, -1, String.valueOf(m_dBalancePaper));
                }
            } else {
                // Neither part of the paper split is positive, so the coin split decides; only its
                // [0] part is paid, as coins.
                BigDecimal[] CoinMoneyPayout = getCoinMoneyPayout(money);
                TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 6 CMD_SHORT_CHANGE_PAPER else CoinMoneyPayout[0]: " + CoinMoneyPayout[0] + " CoinMoneyPayout[1]: " + CoinMoneyPayout[1]);
                if (CoinMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0) {//硬币找零
                    m_iPayOutType = 1;
                    payOutCoin(CoinMoneyPayout[0]);
                } else {
                    TcnLog.getInstance().LoggerDebug("MdbProtocol", "payOutCash 6 CMD_SHORT_CHANGE_PAPER else");
                    sendData(true, 40, -1, -1, String.valueOf(m_dBalancePaper));
                }
            }
        } else if (1 == m_iPayMedthod) {
            BigDecimal[] CoinMoneyPayout = getCoinMoneyPayout(money);//获取硬币找零的纸币与硬币本金
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash PAY_MEDTHOD_COIN CoinMoneyPayout[0]: " + CoinMoneyPayout[0] + " CoinMoneyPayout[1]: " + CoinMoneyPayout[1]);
            if (CoinMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0 && CoinMoneyPayout[1].compareTo(BigDecimal.ZERO) > 0) {
                if (isHasPaperMoney(CoinMoneyPayout[1])) {
                    m_iPayOutType = 2;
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
                    m_iPayOutType = 2;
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
                        m_iPayOutType = 0;
                        payOutPaperMoney(money);
                    } else {
                        TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 8 CMD_SHORT_CHANGE_COIN");
                        sendData(true, 41, -1, -1, String.valueOf(m_dBalanceCoin));
                    }
                }
            } else if (CoinMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0) {//硬币找零
                m_iPayOutType = 1;
                payOutCoin(CoinMoneyPayout[0]);
            } else if (CoinMoneyPayout[1].compareTo(BigDecimal.ZERO) > 0) {
                if (isHasPaperMoney(CoinMoneyPayout[1])) {
                    m_iPayOutType = 0;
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
                    sendData(true, 41, -1, -1, String.valueOf(m_dBalanceCoin));
                }
            } else {
                BigDecimal[] PaperMoneyPayout = getPaperMoneyPayout(money);
                TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 10 CMD_SHORT_CHANGE_COIN else PaperMoneyPayout[0]: " + PaperMoneyPayout[0] + " PaperMoneyPayout[1]: " + PaperMoneyPayout[1]);
                if (PaperMoneyPayout[0].compareTo(BigDecimal.ZERO) > 0) {//纸币找零
                    m_iPayOutType = 0;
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
                    sendData(true, 41, -1, -1, String.valueOf(m_dBalanceCoin));
                    TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash 12 CMD_SHORT_CHANGE_COIN else");
                }
            }
        } else {
            TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payOutCash else m_iPayMedthod: " + m_iPayMedthod + " money: " + money);
            payOutPaperMoney(money);//支付方式未设置时，出纸币
        }
    }

    public void setm_iPayMedthod(int payTaype) {
        m_iPayMedthod = payTaype;
    }

    public void payOutCashBalance(BigDecimal balance) {
        payOutCash(balance);
    }

    /**
     * Pays out the entire stored balance.
     */
    public void payOutCashBalance() {
        payOutCash(m_dPayBalance);
    }

    //命令0x59，数据1，最后一字节为校验
    public void enableKwyboard() {
        // The last byte is the sum of the first three: 89 + 1 + 1 = 91.
        byte[] bCmdData = new byte[4];
        bCmdData[0] = 89;
        bCmdData[1] = 1;
        bCmdData[2] = 1;
        bCmdData[3] = 91;
        writeData(35, bCmdData);
    }

    //命令0x59，数据0，最后一字节为校验
    public void disableKwyboard() {
        // Same frame as the enable command with data 0, so the last byte is 89 + 1 + 0 = 90.
        byte[] bCmdData = new byte[4];
        bCmdData[0] = 89;
        bCmdData[1] = 1;
        bCmdData[2] = 0;
        bCmdData[3] = 90;
        writeData(35, bCmdData);
    }

    //判断是否以已知的命令字开头
    private boolean isCmdStartData(String hexCmdData) {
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
     * Compares the last byte case-insensitively with the recomputed checksum. The length byte is
     * not checked against the actual data length. Null or input shorter than eight characters is
     * invalid.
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
        if (null != amountInfo && amountInfo.contains("|")) {
            String[] amountArry = amountInfo.split("\\|");
            if (amountArry.length != 3) {
                return null;
            }
            return amountArry[0];
        }
        return null;
    }

    /**
     * Same three-field rule as getChangeAmount; returns the middle field.
     */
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

    /**
     * Same three-field rule; returns the last field.
     */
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
     * Status strings are matched exactly, and anything unlisted gives -1. "10" and "11" also mark
     * the paper or coin device as absent and disabled. "12" only marks the card device absent. The
     * other codes change no state.
     */
    private int getStatus(String hexStatus) {
        int iStatus = -1;
        if ("00".equals(hexStatus)) {
            iStatus = 0;
        } else if ("10".equals(hexStatus)) {
            iStatus = 10;
            m_bPaperAllEnable = false;
            m_bPaperDeviceExist = false;
        } else if ("11".equals(hexStatus)) {
            m_bCoinAllEnable = false;
            iStatus = 11;
            m_bCoinDeviceExist = false;
        } else if ("12".equals(hexStatus)) {
            iStatus = 12;
            m_bCardDeviceExist = false;
        } else if ("20".equals(hexStatus)) {
            iStatus = 20;
        } else if ("21".equals(hexStatus)) {
            iStatus = 21;
        }
        return iStatus;
    }

    /**
     * Matches on slot and amount in cents. Fractions below a cent are truncated by intValue, so
     * "1.505" and "1.50" both become 150. Only the first match is removed. Nothing happens if the
     * list is null or empty or the amount fails isValidPrice.
     */
    private void removeCashInfo(int slotNo, String amount) {
        if (null != m_MdbCashTradeInfoList && m_MdbCashTradeInfoList.size() >= 1 && isValidPrice(amount)) {
            TcnLog.getInstance().LoggerDebug("MdbProtocol", "removeCashInfo slotNo: " + slotNo + " amount: " + amount);
            //按分比较金额
            int iAmount = new BigDecimal(amount).multiply(new BigDecimal(String.valueOf(100))).intValue();
            MdbTradeInfo mInfo = null;
            for (MdbTradeInfo info : m_MdbCashTradeInfoList) {
                // A stored amount that BigDecimal cannot parse throws here and stops the scan.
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

    /**
     * Matches only by trade number; slotNo is used just for the log. Only the first match is
     * removed, and a null or empty tradeNo does nothing.
     */
    private void removeCardShipInfo(int slotNo, String tradeNo) {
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
}
