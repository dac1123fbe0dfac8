package com.ys.springboard.mdb;

import android.os.Handler;
import android.os.Message;
import com.ys.springboard.DriveControl.MsgToSend;
import com.ys.springboard.DriveControl.WriteThread;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.vend.TcnLog;
import java.math.BigDecimal;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class MdbProtocol {
	/**
	 * Decimal settings: 1 scales amounts by 10, 2 by 100 and 3 by 1. The payout methods return on
	 * -1 and refuse any other value, while the get*Dec helpers fall back to 1.
	 */
	private volatile int m_iDecPaperMoneyCount = 1;
	private volatile int m_iDecCoinCount = 1;
	private volatile int m_iDecCardCount = 1;
	
	private volatile BigDecimal m_dPayOutMoney = new BigDecimal("0");
	private volatile BigDecimal m_dBalanceCoin = new BigDecimal("0");
	private volatile BigDecimal m_dBalancePaper = new BigDecimal("0");
	
	private volatile BigDecimal m_dCoinPreStorage = new BigDecimal("0");
	private volatile BigDecimal m_dPaperPreStorage = new BigDecimal("0");
	
	private volatile boolean m_bPayOutingPaper = false;
	private volatile boolean m_bPayOuting = false;
	private volatile boolean m_bCoinChanged = false;
	private volatile boolean m_bPaperChanged = false;

	private volatile boolean m_bCardDeviceExist = false;
	private volatile int m_iCardDeviceNotExistCount = -1;
	
	private volatile int m_iReSendCount = 0;
	private volatile int m_iReSendStopPayCount = 0;
	
	private volatile int m_iPayOutCount = -1;
	private volatile int m_iCardPayShipCount = -1;
	private volatile int m_iCardUploadCount = -1;
	
	private volatile long m_lDoCurrentTime = -1;
	private volatile long m_payOutLastTime = -1L;
	
	private volatile int m_iSendCardDataCount = -1;

	/**
	 * One message object is reused for every direct send. getCurrentMessage changes it in place,
	 * so any earlier reference to it sees the later command.
	 */
	private volatile MsgToSend m_currentSendMsg = new MsgToSend();
	
	private CopyOnWriteArrayList<MdbTradeInfo> m_MdbCardShipInfoList = null;
	
	private Handler m_SendHandler = null;
	private WriteThread m_WriteThread = null;
	
	/**
	 * Guards run in order. An active payout, a missing writer, an unknown card device, a pending
	 * stop-pay resend or a pending card-data resend each drop the request.
	 */
	private void sendMoneyToCard(int soltNo, String price, String tradeNo){
		if(isPayOuting()){
			return;
		}
		if(null == m_WriteThread){
			return;
		}
		
		TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "sendMoneyToCard soltNo: " + soltNo + " price: " + price + " tradeNo: " + tradeNo);
		// With no card device known, this only queries for one and drops the amount, so the caller
		// must send again.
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
		
		// An empty price is dropped. A non-numeric one makes the BigDecimal constructor throw.
		if(null == price || price.length() < 1){
			return;
		}
		
		// Fractions left after scaling are truncated. For example, "2.55" with a card scale of 10
		// gives 25.5, which is sent as 25.
		int iPrice = new BigDecimal(price).multiply(new BigDecimal(String.valueOf(getCardDec()))).intValue();
		
		byte[] bCmdData = new byte[7]; 
		bCmdData[0] = 78;
		bCmdData[1] = 4;
		// Only 16 bits are sent, high byte first, so amounts above 65535 lose their upper bits.
		// For example, 25 goes out as 0x00 0x19.
		bCmdData[2] = (byte) (iPrice >> 8);
		bCmdData[3] = (byte) (iPrice >> 0);
		bCmdData[4] = 1;
		// Only the low 8 bits of the slot are kept, so slot 300 goes out as 44.
		bCmdData[5] = Integer.valueOf(soltNo).byteValue();//slotNo
		
		byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]});
		bCmdData[6] = bCheck;
		
		// Reset before sending, so the cap of 30 in sendReDatasHand counts from this upload.
		m_iCardUploadCount = 0;
		// A busy writer gets a deferred copy allowed 200 tries within 10 s, instead of the 30
		// tries within 30 s used for a direct send.
		if(m_WriteThread.isBusy()){
			sendBusyMessage(49, soltNo, 200, 10*1000, price, tradeNo, bCmdData);
			return;
		}
		
		m_currentSendMsg = getCurrentMessage(49, soltNo, 30, 30*1000, price, tradeNo, bCmdData);
		writeData(49, bCmdData);
	}
	
	public void payCardSuccess(int soltNo, String tradeNo){
		if(null == m_WriteThread){
			return;
		}
		
		// Once the not-exist count passes 1, card results are no longer reported.
		if(m_iCardDeviceNotExistCount > 1){
			return;
		}
		
		TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payCardSuccess soltNo: " + soltNo);
		byte[] bCmdData = new byte[7]; 
		bCmdData[0] = 82;
		bCmdData[1] = 4;
		bCmdData[2] = (byte) 0x00;
		bCmdData[3] = (byte) 0x00;
		bCmdData[4] = 1;
		bCmdData[5] = Integer.valueOf(soltNo).byteValue();//slotNo
		
		
		byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]});
		bCmdData[6] = bCheck;
		
		if(null == m_MdbCardShipInfoList){
			m_MdbCardShipInfoList = new CopyOnWriteArrayList<MdbTradeInfo>();
		}
		
		// The trade is recorded before the frame is written, so the entry exists even when the
		// write is deferred.
		m_MdbCardShipInfoList.add(new MdbTradeInfo(soltNo, true, null, tradeNo));
		
		sendDataDelay(false, 60, -1, -1, 700, null);
		
		if(m_WriteThread.isBusy()){
			// The value is carried over from the previously current message.
			sendBusyMessage(50, soltNo, 250, 15*1000, m_currentSendMsg.getValue(), tradeNo, bCmdData);
			return;
		}
		
		m_currentSendMsg = getCurrentMessage(50, soltNo, 30, 30*1000, m_currentSendMsg.getValue(), tradeNo, bCmdData);
		writeData(50, bCmdData);
	}
	
	private void payCardSuccess(MsgToSend msgToSend){
	}
	
	/**
	 * These private variants write straight away, with no busy check, trade record or message
	 * state.
	 */
	private void payCardSuccess(int soltNo){
		byte[] bCmdData = new byte[7]; 
		bCmdData[0] = 82;
		bCmdData[1] = 4;
		bCmdData[2] = (byte) 0x00;
		bCmdData[3] = (byte) 0x00;
		bCmdData[4] = 1;
		bCmdData[5] = Integer.valueOf(soltNo).byteValue();//slotNo
		
		
		byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]});
		bCmdData[6] = bCheck;
		
		writeData(50, bCmdData);
	}
	
	public void payCardFail(int soltNo, String tradeNo){
		if(null == m_WriteThread){
			return;
		}
		
		if(m_iCardDeviceNotExistCount > 1){
			return;
		}
		
		TcnLog.getInstance().LoggerInfoForce("MdbProtocol", "payCardFail payCardFail()");
		byte[] bCmdData = new byte[7]; 
		bCmdData[0] = 82;
		bCmdData[1] = 4;
		bCmdData[2] = (byte) 0x00;
		// The fail frame differs from the success frame only in byte 3 and the fixed slot byte.
		bCmdData[3] = (byte) 100;
		bCmdData[4] = 1;
		bCmdData[5] = 1;//slotNo
		
		byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]});
		bCmdData[6] = bCheck;
		
		if(null == m_MdbCardShipInfoList){
			m_MdbCardShipInfoList = new CopyOnWriteArrayList<MdbTradeInfo>();
		}
		
		m_MdbCardShipInfoList.add(new MdbTradeInfo(soltNo, false, null, tradeNo));
		
		sendDataDelay(false, 60, -1, -1, 700, null);
		
		if(m_WriteThread.isBusy()){
			sendBusyMessage(51, soltNo, 250, 15*1000, m_currentSendMsg.getValue(), tradeNo, bCmdData);
			return;
		}
		
		m_currentSendMsg = getCurrentMessage(51, -1, 30, 30*1000, m_currentSendMsg.getValue(), tradeNo, bCmdData);
		writeData(51, bCmdData);
	}
	
	private void payCardFail(int soltNo){
		byte[] bCmdData = new byte[7]; 
		bCmdData[0] = 82;
		bCmdData[1] = 4;
		bCmdData[2] = (byte) 0x00;
		bCmdData[3] = (byte) 100;
		bCmdData[4] = 1;
		bCmdData[5] = 1;//slotNo
		
		byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3], bCmdData[4], bCmdData[5]});
		bCmdData[6] = bCheck;
		
		writeData(51, bCmdData);
	}
	
	/**
	 * Both helpers silently drop the message when no handler is set.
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
	 * Posts what 70 after 50 ms with a fresh message object, leaving m_currentSendMsg untouched.
	 * Nothing is queued without a handler.
	 */
	public void sendBusyMessage(int cmdType, int slotNo, int maxCount, long cmdOverTimeSpan, String value, String tradeNo, byte[] bdata) {
		if(null == m_SendHandler){
			return;
		}
		
		long cTime = System.currentTimeMillis();
		MsgToSend msfSend = new MsgToSend(-1, cmdType, slotNo, 0, maxCount, (byte) 0, cTime, cmdOverTimeSpan, -1, value, bdata);
		msfSend.setTradeNo(tradeNo);
		
        Message message =m_SendHandler.obtainMessage();  
        message.what = 70;  
        message.arg1 = cmdType;  
        message.obj = msfSend;  
        m_SendHandler.sendMessageDelayed(message, 50);
	}
	
	/**
	 * When the object already exists, maxCount and cmdOverTimeSpan are not applied. Only type,
	 * slot, value, data and trade number change, and the try count returns to 0.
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

	private int getPaperMoneyDec(){
		int Tmp = 1;
		if(1 == m_iDecPaperMoneyCount){
			Tmp = 10;
		}else if(2 == m_iDecPaperMoneyCount){
			Tmp = 100;
		}else if(3 == m_iDecPaperMoneyCount){
			Tmp = 1;
		}
		
		return Tmp;
	}
	
	private int getCoinDec(){
		int Tmp = 1;
		if(1 == m_iDecCoinCount){
			Tmp = 10;
		}else if(2 == m_iDecCoinCount){
			Tmp = 100;
		}else if(3 == m_iDecCoinCount){
			Tmp = 1;
		}
		
		return Tmp;
	}
	
	private int getCardDec(){
		int Tmp = 1;
		if(1 == m_iDecCardCount){
			Tmp = 10;
		}else if(2 == m_iDecCardCount){
			Tmp = 100;
		}else if(3 == m_iDecCardCount){
			Tmp = 1;
		}
		
		return Tmp;
	}

	public void payOutPaperMoney(BigDecimal money){
		if(-1 == m_iDecPaperMoneyCount){
			return;
		}
		
		TcnLog.getInstance().LoggerInfo("MdbProtocol", "payOutPaperMoney money: " + money);
		// If the amount exceeds what can be paid out, short change is reported with the paper
		// balance and nothing is sent.
		if(getPayOutPaperMoney().compareTo(money) < 0){
			TcnLog.getInstance().LoggerError("MdbProtocol", "payOutPaperMoney CMD_SHORT_CHANGE_PAPER m_dPaperPreStorage: " + m_dPaperPreStorage);
			sendData(true, 40, -1, -1, String.valueOf(m_dBalancePaper));
			return;
		}
		
		int Tmp = 1;
		if(1 == m_iDecPaperMoneyCount){
			Tmp = 10;
		}else if(2 == m_iDecPaperMoneyCount){
			Tmp = 100;
		}else if(3 == m_iDecPaperMoneyCount){
			Tmp = 1;
		}else{
			TcnLog.getInstance().LoggerError("MdbProtocol", "payOutPaperMoney() m_iDecPaperMoneyCount: " + m_iDecPaperMoneyCount);
			return;
		}
		
		// Payout state is set before the command is built, so sendReDatasHand treats this payout
		// as ongoing.
		m_dPayOutMoney = money;
		m_bPayOuting = true;
		m_bPaperChanged = false;
		// For example, 1.5 at a scale of 100 gives 150. Any fraction left after scaling is
		// truncated.
		int iMoney = money.multiply(new BigDecimal(String.valueOf(Tmp))).intValue();
		payOutPaperMoneyCmd(iMoney);
	}
	
	private void payOutPaperMoneyCmd(int iMoney){
		if(null == m_WriteThread){
			return;
		}
		
		byte[] bCmdData = new byte[5]; 
		bCmdData[0] = 83;
		bCmdData[1] = 2;
		bCmdData[2] = (byte) (iMoney >> 8);
		bCmdData[3] = (byte) (iMoney >> 0);
		
        byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3]});
        bCmdData[4] = bCheck;
        
		
		if(m_WriteThread.isBusy()){
			sendBusyMessage(30, -1, 210, 15*1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
			return;
		}
		
		m_currentSendMsg = getCurrentMessage(30, -1, 30, 30*1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
		writeData(30, bCmdData);
	}

	public void payOutCoin(BigDecimal money){
		// When the paper decimal setting is 2, coin payouts above 640 are refused with the same
		// short-change report.
		if(2 == m_iDecPaperMoneyCount){
			if(money.compareTo(new BigDecimal(640)) > 0){
				sendData(true, 41, -1, -1, String.valueOf(m_dBalanceCoin));
				return;
			}
		}
		
		if(-1 == m_iDecCoinCount){
			return;
		}
		
		if(getPayOutCoinMoney().compareTo(money) < 0){
			TcnLog.getInstance().LoggerError("MdbProtocol", "payOutCoin CMD_SHORT_CHANGE_COIN m_dCoinPreStorage: " + m_dCoinPreStorage);
			sendData(true, 41, -1, -1, String.valueOf(m_dBalanceCoin));
			return;
		}
		
		int Tmp = 1;
		if(1 == m_iDecCoinCount){
			Tmp = 10;
		}else if(2 == m_iDecCoinCount){
			Tmp = 100;
		}else if(3 == m_iDecCoinCount){
			Tmp = 1;
		}else{
			TcnLog.getInstance().LoggerError("MdbProtocol", "payOutCoin() m_iDecCoinCount: " + m_iDecCoinCount);
			return;
		}
		
		m_dPayOutMoney = money;
		m_bPayOuting = true;
		m_bCoinChanged = false;
		int iMoney = money.multiply(new BigDecimal(String.valueOf(Tmp))).intValue();
		payOutCoinCmd(iMoney);
	}
	
	private void payOutCoinCmd(int iMoney){
		if(null == m_WriteThread){
			return;
		}
		
		byte[] bCmdData = new byte[5]; 
		bCmdData[0] = 84;
		bCmdData[1] = 2;
		bCmdData[2] = (byte) (iMoney >> 8);
		bCmdData[3] = (byte) (iMoney >> 0);
		
        byte bCheck = getCheckSum(new byte[]{bCmdData[0], bCmdData[1], bCmdData[2], bCmdData[3]});
        bCmdData[4] = bCheck;
        
		if(m_WriteThread.isBusy()){
			sendBusyMessage(31, -1, 210, 15*1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
			return;
		}
		
		m_currentSendMsg = getCurrentMessage(31, -1, 30, 30*1000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(), bCmdData);
		writeData(31, bCmdData);
	}

	/**
	 * Resends a stored frame. It first applies per-command caps, then waits, then rechecks payout
	 * state, and finally writes or defers.
	 */
	public void sendReDatasHand(int cmdType, MsgToSend msgToSend){
		if(null == msgToSend){
			TcnLog.getInstance().LoggerError("MdbProtocol", "sendReDatasHand cmdType: " + cmdType + " m_iReSendCount: " + m_iReSendCount + " m_iPayOutCount: " + m_iPayOutCount);
			return;
		}
		
		byte[] datas = msgToSend.getDataBytes();
		TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand datas: " + TcnUtility.bytesToHexString(datas) + " cmdType: " + cmdType + " m_iReSendCount: " + m_iReSendCount + " m_iPayOutCount: " + m_iPayOutCount);

		
		if(30 == cmdType){
			TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand m_iPayOutCount: " + m_iPayOutCount + " m_bPayOuting: " + m_bPayOuting + " m_bPaperChanged: " + m_bPaperChanged);
			// A paper payout in progress also ends command 30 resends. Command 31 does not check
			// this flag.
			if(m_iPayOutCount > 10 || !m_bPayOuting || m_bPaperChanged || m_bPayOutingPaper){
				m_iPayOutCount = 0;
				return;
			}
		}
		
		if(31 == cmdType){
			TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand m_iPayOutCount: " + m_iPayOutCount + " m_bPayOuting: " + m_bPayOuting + " m_bCoinChanged: " + m_bCoinChanged);
			if(m_iPayOutCount > 10 || !m_bPayOuting || m_bCoinChanged){
				m_iPayOutCount = 0;
				return;
			}
		}
		
		// Once a counter passes its cap, the resend is dropped and the counter reset to 0, so a
		// later command starts counting fresh.
		if(46 == cmdType){
			if(m_iSendCardDataCount > 15){
				TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand m_iSendCardDataCount: " + m_iSendCardDataCount);
				m_iSendCardDataCount = 0;
				return;
			}
		}else if(47 == cmdType){
			if(m_iReSendStopPayCount > 15){
				TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand m_iReSendStopPayCount: " + m_iReSendStopPayCount);
				m_iReSendStopPayCount = 0;
				return;
			}
		}else if(49 == cmdType){
			if(m_iCardUploadCount > 30){
				TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand m_iCardUploadCount: " + m_iCardUploadCount);
				m_iCardUploadCount = 0;
				return;
			}
		}else if(50 == cmdType){
			if(m_iCardPayShipCount > 30){
				TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand CMD_CARD_PAY_SHIP_SUCCESS m_iCardPayShipCount: " + m_iCardPayShipCount);
				m_iCardPayShipCount = 0;
				return;
			}
		}else if(51 == cmdType){
			if(m_iCardPayShipCount > 30){
				TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand CMD_CARD_PAY_SHIP_FAIL m_iCardPayShipCount: " + m_iCardPayShipCount);
				m_iCardPayShipCount = 0;
				return;
			}
		}
		
        // wait a random 1-6 seconds before resending
        try {
        	// This sleep blocks the calling thread. An interrupt is logged and the resend still
        	// goes ahead.
        	Random random = new Random();
        	int delayTime = random.nextInt(5000) + 1000;
        	Thread.sleep(delayTime);
        } catch (InterruptedException e) {
                e.printStackTrace();
        }
		
        // Checked again after the wait, because a paper or coin change may have been seen while
        // sleeping.
        if(isPayOut(datas)){
        	if(m_bPayOutingPaper || m_bPaperChanged){
        		TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand return isPayOut m_bPayOutingPaper: " + m_bPayOutingPaper + " m_bPaperChanged: " + m_bPaperChanged);
				return;
        	}else if(m_bCoinChanged){
        		TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand return isPayOut m_bCoinChanged: " + m_bCoinChanged);
				return;
        	}
        }
		
        // Payout frames are resent only under commands 30 and 31. The payout timestamps restart
        // here.
        if(isPayOut(datas)){
        	if(30 == cmdType || 31 == cmdType){
        		m_bPayOuting = true;
                m_lDoCurrentTime = System.currentTimeMillis();
                m_payOutLastTime = System.currentTimeMillis();
        	}else{
        		TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand isPayOut return");
				return;
        	}
        }
        
        // A busy writer gets a deferred copy allowed 20 tries within 2 s. It carries the current
        // message's value and trade number.
        if(m_WriteThread.isBusy()){
        	TcnLog.getInstance().LoggerDebug("MdbProtocol", "sendReDatasHand isbusy cmdType: " + cmdType);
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
}
