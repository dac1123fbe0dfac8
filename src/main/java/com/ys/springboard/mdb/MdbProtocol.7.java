package com.ys.springboard.mdb;

import com.google.gson.Gson;
import com.ys.springboard.DriveControl.MsgToSend;
import com.ys.springboard.DriveControl.WriteThread;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.vend.TcnLog;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns hex-encoded frames from the MDB board into state changes and numbered events sent through
 * sendData. Almost every branch releases the write thread's busy flag once its reply is handled.
 */
public class MdbProtocol {
	/**
	 * Hex text received but not yet parsed, two characters per byte.
	 */
	private volatile StringBuffer m_read_sbuff = new StringBuffer();
	/**
	 * Decimal counts: 1 for code 01, 2 for 02 and 3 for 00. They start at 1 before any level
	 * report arrives.
	 */
	private volatile int m_iDecPaperMoneyCount = 1;
	private volatile int m_iDecCoinCount = 1;
	private volatile int m_iDecCardCount = 1;
	private volatile int m_iReSendCount = 0;
	private volatile int m_iReSendStopPayCount = 0;
	private volatile long m_lastTime = 0;
	private volatile BigDecimal m_dPayBalance = new BigDecimal("0");//可以找零金额
	private volatile BigDecimal m_dPayOutMoney = new BigDecimal("0");//预计找零金额
	private volatile BigDecimal m_dBalanceCoin = new BigDecimal("0");//硬币器中金额
	private volatile BigDecimal m_dBalancePaper = new BigDecimal("0");//纸币器中金额
	private volatile BigDecimal m_dCoinPreStorage = new BigDecimal("0");
	private volatile BigDecimal m_dPaperPreStorage = new BigDecimal("0");
	private volatile int m_iStatusPaperMoney = 0;
	private volatile int m_iStatusCoin = 0;
	private volatile boolean m_bPaperAllEnable = false;
	private volatile boolean m_bCoinAllEnable = false;
	private volatile boolean m_bPayOutingPaper = false;
	private volatile boolean m_bPayOuting = false;
	private volatile boolean m_bCoinChanged = false;
	private volatile boolean m_bPaperChanged = false;
	private volatile boolean m_bPreStoraging = false;
	private volatile boolean m_bPaperDeviceExist = false;
	private volatile boolean m_bCoinDeviceExist = false;
	private volatile boolean m_bCardDeviceExist = false;
	private volatile boolean m_bReceviedMsg = false;
	private volatile boolean m_bIsCardPayWaiting = false;
	private volatile boolean m_bReceviedData = false;
	/**
	 * -1 until the first status reply. After that it counts consecutive absent replies, capped at
	 * 100, and resets to 0 when present.
	 */
	private volatile int m_iPaperDeviceNotExistCount = -1;
	private volatile int m_iCoinDeviceNotExistCount = -1;
	private volatile int m_iCardDeviceNotExistCount = -1;
	private volatile int m_iReqCardSlotNo = -1;
	private volatile int m_iPayMedthod = -1;
	private volatile int m_iDivisorCoini = -1;
	private volatile int m_iPayOutCount = -1;
	private volatile int m_iCardPayShipCount = -1;
	private volatile int m_iCardUploadCount = -1;
	private volatile long m_lDoCurrentTime = -1;
	private volatile int m_iSendCardDataCount = -1;
	/**
	 * Pending card command type (46 or 47). The upload and ship acks set it back to -1.
	 */
	private volatile int m_iCmdType = -1;
	private volatile String m_strCardPayAmount = null;
	private volatile String m_strRemainCoinPayout = null;
	private volatile MsgToSend m_currentSendMsg = new MsgToSend();
	private CopyOnWriteArrayList<MdbInfoBean> m_infoListCoin = new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<MdbInfoBean> m_infoListPaper = new CopyOnWriteArrayList<>();
	/**
	 * Queue of note amounts still to pay out, headed by the one in progress.
	 */
	private CopyOnWriteArrayList<Integer> m_infoListPaperChange = new CopyOnWriteArrayList<>();
	private WriteThread m_WriteThread = null;

	public void protocolAnalyse(String hexCmdData) {
		if (null != hexCmdData && hexCmdData.length() > 0) {
			m_read_sbuff.append(hexCmdData);
			int iDataLength = m_read_sbuff.length();
			// Eight characters is the shortest possible frame (count byte 01), so anything shorter
			// stays buffered until more data arrives.
			if (iDataLength < 8) {
				return;
			}

			int iCmdLength = 0;
			try {
				while (m_read_sbuff.length() >= 8) {
					// Not at a frame start, so one byte (two hex characters) is dropped and the
					// scan repeats. This lets the parser resynchronise after noise.
					if (!isCmdStartData(m_read_sbuff.toString())) {
						m_read_sbuff.delete(0, 2);
						continue;
					}
					String lengthData = m_read_sbuff.substring(2, 4);
					// Frame length in hex characters is the count byte at chars 2-4 plus three
					// more bytes: the start byte, the count byte and one trailing byte. Count byte
					// 05 gives 6 + 5*2 = 16 characters, and "55012177" (count 01) is 8.
					iCmdLength = 6 +  Integer.parseInt(lengthData,16) * 2;
					// An incomplete frame keeps all of its bytes buffered and waits for the next
					// call instead of dropping them.
					if (m_read_sbuff.length() < iCmdLength) {
						break;
					}
					String cmd = m_read_sbuff.substring(0, iCmdLength);
					// A frame that fails validation is also skipped one byte at a time. A false
					// start byte inside it then cannot swallow a real frame that follows.
					if (!isValidCmd(cmd)) {
						m_read_sbuff.delete(0, 2);
						continue;
					}
					// The frame is removed before it is analysed, so an exception inside
					// commondAnalyse never replays the same frame.
					m_read_sbuff.delete(0, iCmdLength);
					commondAnalyse(cmd);
				}
			} catch (Exception e) {
				e.printStackTrace();
				TcnLog.getInstance().LoggerError("MdbProtocol","protocolAnalyse() " + "Exception e: " + e + " m_read_sbuff: " +m_read_sbuff);
				m_read_sbuff.delete(0, m_read_sbuff.length());
			}
		} else {
			TcnLog.getInstance().LoggerError("MdbProtocol","protocolAnalyse() " +"hexCmdData: " +hexCmdData + " m_read_sbuff: " + m_read_sbuff);
		}
	}

	private void commondAnalyse(String cmdData) {
		TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse() "+"cmdData: "+cmdData + " getCmdType: " + m_currentSendMsg.getCmdType());
		removeDataDelay(39);
		// Every complete frame, including the re-send request, refreshes the receive time and both
		// received flags.
		m_lastTime = System.currentTimeMillis();
		m_bReceviedData = true;
		m_bReceviedMsg = true;
		boolean bReSend = false;
		// Chars 4-6 hold the first payload byte, which the branches below read as the status code.
		String status = cmdData.substring(4, 6);
		// The fixed frame 55 01 21 77 asks for the current message again. The message is re-sent
		// while its own count is below 6, so at most six extra sends.
		if ("55012177".equals(cmdData)) {
			if (m_iReSendCount < 3)
			{
				m_iReSendCount++;
				bReSend = true;
			}
			else
			{
				m_iReSendCount = 0;
			}
			// Busy is cleared before the re-send, so the write thread takes the repeated message.
			m_WriteThread.setBusy(false);
			TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse() " + "getCurrentCount: " + m_currentSendMsg.getCurrentCount());
			if (m_currentSendMsg.getCurrentCount() < 6) {
				m_currentSendMsg.setCurrentCount(m_currentSendMsg.getCurrentCount() + 1);
				sendDatas(m_currentSendMsg);
			}
			return;
		}
		// Any reply other than the re-send request ends the retry sequence for the current
		// message.
		m_currentSendMsg.setCurrentCount(0);
		m_iReSendCount = 0;
		if (cmdData.startsWith("46")) {
			// All-enable follows the last requested state in m_iStatusPaperMoney, not anything
			// carried in the frame.
			if (1 == m_iStatusPaperMoney)
			{
				m_bPaperAllEnable = true;
			}
			else
			{
				m_bPaperAllEnable = false;
			}
			// Status 00 means present and 10 absent. Any other status leaves presence unchanged
			// but is still reported.
			if ("00".equals(status))
			{
				m_bPaperDeviceExist = true;
				m_iPaperDeviceNotExistCount = 0;
			}
			else if ("10".equals(status))
			{
				m_bPaperDeviceExist = false;
				// The counter starts at -1, so the first absent reply makes it 0. The cap of 100
				// stops it growing without bound.
				m_iPaperDeviceNotExistCount++;
				if (m_iPaperDeviceNotExistCount > 100)
				{
					m_iPaperDeviceNotExistCount = 100;
				}
			}
			sendData(false, 6, getStatus(status), m_iStatusPaperMoney, cmdData);
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("47")) {
			if (1 == m_iStatusCoin)
			{
				m_bCoinAllEnable = true;
			}
			else
			{
				m_bCoinAllEnable = false;
			}
			// The coin acceptor reports absent with status 11.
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
			sendData(false, 15, getStatus(status), m_iStatusCoin, cmdData);
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("48")) {
			// 48 frames have two meanings. After a command of type 24 they answer the card reader.
			// Otherwise they carry the bill acceptor's stored notes.
			if (m_currentSendMsg.getCmdType() == 24)
			{
				// Card frames under 10 characters carry only a status, so only reader presence is
				// updated.
				if (cmdData.length() < 10)
				{
					// The card reader reports absent with status 12, and any other status counts
					// as present.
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

				int iDivisor = (int) TcnUtility.hexStringToDecimal(cmdData.substring(8, 12));
				String deciPot = cmdData.substring(12,14);
				String moneyD5f = cmdData.substring(14,16);
				int iDec = 1;
				// Decimal code 01 maps to 1, 02 to 2 and 00 to 3, and any other code keeps the
				// previous value. Only this count is forwarded with event 24.
				if (deciPot.equals("01"))
				{
					m_iDecCardCount = 1;
					iDec = 10;
				}
				else if (deciPot.equals("02"))
				{
					m_iDecCardCount = 2;
					iDec = 100;
				}
				else if (deciPot.equals("00"))
				{
					m_iDecCardCount = 3;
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
				sendData(false, 24, getStatus(status), m_iDecCardCount, cmdData);
				m_WriteThread.setBusy(false);
				return;
			}
			// Note levels are ignored until a 46 reply has reported the bill acceptor present. The
			// frame also needs at least 12 characters to hold the divisor.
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
			// Chars 8-12 hold a two-byte divisor, 12-14 the decimal code and 14-16 the number of
			// note entries (01 to 0A).
			int iDivisor = (int) TcnUtility.hexStringToDecimal(cmdData.substring(8, 12));
			String deciPot = cmdData.substring(12,14);
			String moneyD5f = cmdData.substring(14,16);
			int iDec = 1;
			// iDec turns the integer total into currency: code 01 divides by 10, code 02 by 100,
			// and 00 or unknown codes by 1. m_iDecPaperMoneyCount keeps the 1/2/3 form that is
			// reported.
			if (deciPot.equals("01"))
			{
				m_iDecPaperMoneyCount = 1;
				iDec = 10;
			}
			else if (deciPot.equals("02"))
			{
				m_iDecPaperMoneyCount = 2;
				iDec = 100;
			}
			else if (deciPot.equals("00"))
			{
				m_iDecPaperMoneyCount = 3;
			}
			int count, iSingleValue, amountAll = -1;
			List<Integer> mSingleValueList = new ArrayList<>();
			// Each note entry is 6 characters, starting at char 16: a one-byte value multiplied by
			// the divisor, then a two-byte count. With divisor 0005, value 02 and count 0003, each
			// note is worth 10 and the entry adds 30 to amountAll.
			if (moneyD5f.equals("01"))
			{
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(18, 22));
				amountAll = iSingleValue * count;
				setPaperInfo(false, iSingleValue, count);
			}
			else if (moneyD5f.equals("02"))
			{
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				int iSingleValue2 = Integer.parseInt(cmdData.substring(22,24), 16) * iDivisor;
				count = (int) TcnUtility.hexStringToDecimal(cmdData.substring(18, 22));
				amountAll = iSingleValue * count;
				setPaperInfo(false, iSingleValue, count);
				// mSingleValueList holds the values already seen in this frame. A repeated value
				// is passed with true, and only when its count is above 0. A new value is passed
				// with false even when its count is 0.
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
			}
			else if (moneyD5f.equals("03"))
			{
				// Each larger entry count follows the same pattern, with entry n starting at char
				// 16 + 6*(n-1). Here the third entry starts at char 28.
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
			else if (moneyD5f.equals("04"))
			{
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
			else if (moneyD5f.equals("05"))
			{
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
			else if (moneyD5f.equals("06"))
			{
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
			else if (moneyD5f.equals("07"))
			{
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
			else if (moneyD5f.equals("08"))
			{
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
			else if (moneyD5f.equals("09"))
			{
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
			else if (moneyD5f.equals("0A"))
			{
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
			// amountAll stays -1 when the entry count is outside 01-0A, so no report is sent,
			// though busy is still cleared.
			if (amountAll > -1)
			{
				// The division is exact because iDec is always 1, 10 or 100, so divide needs no
				// rounding mode. For example, 1250 with iDec 100 gives 12.5.
				BigDecimal mBlPaper = new BigDecimal(String.valueOf(amountAll)).divide(new BigDecimal(String.valueOf(iDec)));
				// compareTo ignores scale, so 12.5 and 12.50 count as the same balance. The paper
				// flag is cleared when the balance is unchanged.
				if (m_dBalancePaper.compareTo(mBlPaper) != 0)
				{
					m_bPaperChanged = true;
					m_dBalancePaper = mBlPaper;
				}
				else
				{
					m_bPaperChanged = false;
				}
				Gson gson = new Gson();
				// The event carries the whole note list as JSON, together with the paper decimal
				// count.
				String strJson = gson.toJson(m_infoListPaper);
				TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse() " +"48 m_dBalancePaper: "+m_dBalancePaper + " iDivisor: " + iDivisor);
				sendData(false, 25, getStatus(status), m_iDecPaperMoneyCount, strJson);
			}
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("49")) {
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
			// Coin frames use the note layout, but each entry is 4 characters from char 16: a
			// one-byte value multiplied by the divisor, then a one-byte count. Divisor 0005, value
			// 0A and count 04 add 200. The divisor is also kept in m_iDivisorCoini.
			int iDivisor = (int) TcnUtility.hexStringToDecimal(cmdData.substring(8, 12));
			m_iDivisorCoini = iDivisor;
			String deciPot = cmdData.substring(12,14);
			String moneyD5f = cmdData.substring(14,16);
			int iDec = 1;
			if (deciPot.equals("01"))
			{
				m_iDecCoinCount = 1;
				iDec = 10;
			}
			else if (deciPot.equals("02"))
			{
				m_iDecCoinCount = 2;
				iDec = 100;
			}
			else if (deciPot.equals("00"))
			{
				m_iDecCoinCount = 3;
			}
			int count, iSingleValue, amountAll = -1;
			List<Integer> mSingleValueList = new ArrayList<>();
			if (moneyD5f.equals("01"))
			{
				iSingleValue = Integer.parseInt(cmdData.substring(16,18), 16) * iDivisor;
				count = Integer.parseInt(cmdData.substring(18,20), 16);
				amountAll = iSingleValue * count;
				setCoinInfo(false, iSingleValue, count);
			}
			else if (moneyD5f.equals("02"))
			{
				// Entry n starts at char 16 + 4*(n-1), with its count in the following byte.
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
			else if (moneyD5f.equals("03"))
			{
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
			else if (moneyD5f.equals("04"))
			{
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
			else if (moneyD5f.equals("05"))
			{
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
			else if (moneyD5f.equals("06"))
			{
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
			else if (moneyD5f.equals("07"))
			{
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
			else if (moneyD5f.equals("08"))
			{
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
			else if (moneyD5f.equals("09"))
			{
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
			else if (moneyD5f.equals("0A"))
			{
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
				BigDecimal mBlCoin = new BigDecimal(String.valueOf(amountAll)).divide(new BigDecimal(String.valueOf(iDec)));
				// Unlike paper, the coin change flag is only raised here. An unchanged balance
				// leaves the flag as it was.
				if (m_dBalanceCoin.compareTo(mBlCoin) != 0)
				{
					m_bCoinChanged = true;
					m_dBalanceCoin = mBlCoin;
				}
				Gson gson = new Gson();
				String strJson = gson.toJson(m_infoListCoin);
				TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse() " +"49 m_dBalanceCoin: "+m_dBalanceCoin + " iDivisor: " + iDivisor);
				sendData(false, 26, getStatus(status), m_iDecCoinCount, strJson);
			}
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("4A")) {
			m_WriteThread.setBusy(false);
			// Chars 6-8 hold a key number. Keys 59 to 63 pay out the held balance before the key
			// event is reported. Busy is cleared before that payout starts.
			int keyNum = Integer.parseInt(cmdData.substring(6, 8), 16);
			if (keyNum >= 59 && keyNum <= 63)
			{
				payOutCashBalance();
			}
			sendData(false, 27, getStatus(status), keyNum, cmdData);
		} else if (cmdData.startsWith("4B")) {
			m_bPayOutingPaper = false;
			// Accepted note: a three-byte amount at chars 6-12 and a decimal code at 12-14.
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
				// During pre-storage the note goes to m_dPaperPreStorage and to the pre-storage
				// record, which gets the raw integer amount. Otherwise the scaled amount is added
				// to m_dPayBalance.
				if (m_bPreStoraging)
				{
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
			// m_iPayMedthod is 0 after a note and 1 after a coin.
			m_iPayMedthod = 0;
			// The reported amount is a double in string form, so 500 with code 02 gives "5.0". The
			// event's int argument is the decimal code read as hex.
			String receiveMoney = String.valueOf(iAmount * 1.0 / iDec);
			sendData(false, 28, getStatus(status), Integer.parseInt(strDec,16), receiveMoney);
			m_WriteThread.setBusy(false);
			// Note levels are queried again after every accepted note.
			queryPaperMoney();
		} else if (cmdData.startsWith("4C")) {
			// Accepted coin: a two-byte amount at chars 6-10 and a decimal code at 10-12. It is
			// otherwise handled like a note, and coin levels are queried afterwards.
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
			m_iPayMedthod = 1;
			String receiveMoney = String.valueOf(iAmount * 1.0 / iDec);
			sendData(false, 29, getStatus(status), Integer.parseInt(strDec,16), receiveMoney);
			m_WriteThread.setBusy(false);
			queryCoin();
		} else if (cmdData.startsWith("4D")) {
			// 4D answers whichever card command m_iCmdType holds as pending. Type 47 ends the
			// card-payment wait and resets the stop-pay retry count. Type 46 reports only when
			// status is 00. Any other type is only logged.
			if (47 == m_iCmdType)
			{
				m_bIsCardPayWaiting = false;
				m_iReSendStopPayCount = 0;
				sendData(false, 47, -1, -1, null);
			}
			else if (46 == m_iCmdType)
			{
				m_iSendCardDataCount = 0;
				if ("00".equals(status))
				{
					sendData(false, 46, m_iReqCardSlotNo, -1, m_strCardPayAmount);
				}
			}
			TcnLog.getInstance().LoggerInfoForce("MdbProtocol","commondAnalyse() " +"getSlotNo: "+m_currentSendMsg.getSlotNo() + " getValue: "+m_currentSendMsg.getValue() + " m_iCmdType: " + m_iCmdType);
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("4E")) {
			TcnLog.getInstance().LoggerInfoForce("MdbProtocol","commondAnalyse() CMD_UPLOAD_CARD_PAY cmdData: " + cmdData);
			m_iCardUploadCount = 0;
			// The acknowledged upload is matched by the slot and value of the message last sent.
			// m_iCmdType then returns to -1, so a later 4D is not taken as this command's reply.
			removeCashInfo(m_currentSendMsg.getSlotNo(), m_currentSendMsg.getValue());
			m_WriteThread.setBusy(false);
			m_iCmdType = -1;
		} else if (cmdData.startsWith("4F")) {
			// A card-payment result also shows that the reader is present.
			m_bCardDeviceExist = true;
			m_iCardDeviceNotExistCount = 0;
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
			// Both outcomes report the requested slot and amount, not the amount in this frame.
			// The frame's amount appears only in the log.
			if (fAmount.compareTo(BigDecimal.ZERO) > 0)
			{
				sendData(false, 48, 0, m_iReqCardSlotNo, m_strCardPayAmount);
			}
			else
			{
				sendData(false, 48, 0, m_iReqCardSlotNo, m_strCardPayAmount);
			}
			m_bIsCardPayWaiting = false;
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("50")) {
			// This branch does not clear the write thread's busy flag.
			payOutCashBalance();
		} else if (cmdData.startsWith("52")) {
			TcnLog.getInstance().LoggerInfoForce("MdbProtocol","commondAnalyse() " +"ship " +"cmdData: "+cmdData + " getSlotNo: " + m_currentSendMsg.getSlotNo() + " getTradeNo: "+m_currentSendMsg.getTradeNo());
			m_iCardPayShipCount = 0;
			// Only a successful ship (status 00) removes the pending record, and other statuses
			// keep it. m_iCmdType is reset either way.
			if (status.equals("00"))
			{
				removeCardShipInfo(m_currentSendMsg.getSlotNo(), m_currentSendMsg.getTradeNo());
			}
			m_WriteThread.setBusy(false);
			m_iCmdType = -1;
		} else if (cmdData.startsWith("53")) {
			String strCount = cmdData.substring(6,8);
			// 53 reports a note payout in two phases: 01 at the start, and 02 at the end with the
			// amount paid at chars 8-12. Any other phase only clears busy.
			if ("01".equals(strCount))
			{
				// At the start the expected payout is taken off the balance, floored at 0 so the
				// balance never goes negative.
				if (m_dPayBalance.compareTo(m_dPayOutMoney) >= 0)
				{
					m_dPayBalance = m_dPayBalance.subtract(m_dPayOutMoney);
				}
				else
				{
					m_dPayBalance = new BigDecimal("0");
				}
				TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse 53 " +"CMD_PAYOUT_START m_dPayBalance: "+m_dPayBalance + " m_dPayOutMoney: " + m_dPayOutMoney);
				sendData(false, 30, getStatus(status), -1, null);
				m_bPayOutingPaper = true;
				m_WriteThread.setBusy(false);
			}
			else if ("02".equals(strCount))
			{
				String strAmount = cmdData.substring(8,12);
				int iAmount = (int) TcnUtility.hexStringToDecimal(strAmount);
				BigDecimal dvd = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(getPaperMoneyDec())));
				// Amounts are handled as hundredths in int form, so 12.5 becomes 1250. intValue
				// drops any digits beyond two decimals.
				int iPayOutMoney = getSubMoney(m_dPayOutMoney.multiply(new BigDecimal(String.valueOf(100))).intValue(), dvd.multiply(new BigDecimal(String.valueOf(100))).intValue());
				// The start-phase deduction is added back first, so the final figure replaces it
				// rather than being taken twice.
				m_dPayBalance = m_dPayBalance.add(m_dPayOutMoney);
				m_dPayBalance = new BigDecimal(String.valueOf(getSubMoney(m_dPayBalance.multiply(new BigDecimal(String.valueOf(100))).intValue(), iPayOutMoney))).divide(new BigDecimal(String.valueOf(100)));
				BigDecimal dPayOutMoney = new BigDecimal(String.valueOf(iPayOutMoney)).divide(new BigDecimal(String.valueOf(100)));
				BigDecimal dAmount = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(getPaperMoneyDec())));
				TcnLog.getInstance().LoggerInfoForce("MdbProtocol","commondAnalyse 53 " +"m_dBalanceCoin: "+m_dBalanceCoin + " m_dPayBalance: " + m_dPayBalance + " dPayOutMoney: "+dPayOutMoney + " dAmount: "+dAmount);
				m_bPayOutingPaper = false;
				// Status is 0 when the computed payout is above 0, otherwise -1. The text is
				// computed payout|expected payout|amount in the frame.
				if (iPayOutMoney > 0)
				{
					sendData(false, 30, 0, 0, dPayOutMoney.toString() + "|" + m_dPayOutMoney.toString() + "|" + dAmount.toString());
				}
				else
				{
					sendData(false, 30, -1, 0, dPayOutMoney.toString() + "|" + m_dPayOutMoney.toString() + "|" + dAmount.toString());
				}
				// m_infoListPaperChange queues the notes still to pay, and its head is the note
				// just finished.
				if (m_infoListPaperChange.size() > 0)
				{
					Integer removeMoney = m_infoListPaperChange.get(0);
					m_infoListPaperChange.remove(0);
					TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse 53 paper removeMoney: "+removeMoney);
				}
				m_WriteThread.setBusy(false);
				// The next queued note starts at once. Otherwise any remaining coin amount is
				// paid. With neither, note levels are refreshed and the payout ends.
				if (m_infoListPaperChange.size() > 0)
				{
					Integer payoutMoney = m_infoListPaperChange.get(0);
					TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse 53 paper payoutMoney: "+payoutMoney);
					// The payout count restarts at 0 for every new payout.
					m_iPayOutCount = 0;
					payOutPaperMoney(new BigDecimal(String.valueOf(payoutMoney.intValue())));
				}
				else if (!TcnUtility.isDigital(m_strRemainCoinPayout) && !TcnUtility.isContainDeciPoint(m_strRemainCoinPayout))
				{
					queryPaperMoney();
					m_bPayOuting = false;
				}
				else
				{
					TcnLog.getInstance().LoggerDebug("MdbProtocol","commondAnalyse 53 " +"m_strRemainCoinPayout: "+m_strRemainCoinPayout);
					m_iPayOutCount = 0;
					payOutCoin(new BigDecimal(m_strRemainCoinPayout));
					// The remaining coin amount is cleared once its payout starts, so it is used
					// only once.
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
			if ("01".equals(strCount))
			{
				// A coin payout start leaves the balance alone and only raises the coin change
				// flag.
				m_bCoinChanged = true;
				sendData(false, 31, getStatus(status), -1, null);
				m_WriteThread.setBusy(false);
			}
			else if ("02".equals(strCount))
			{
				String strAmount = cmdData.substring(8,12);
				int iAmount = (int) TcnUtility.hexStringToDecimal(strAmount);
				BigDecimal dvd = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(getCoinDec())));
				int iPayOutMoney = getSubMoney(m_dPayOutMoney.multiply(new BigDecimal(String.valueOf(100))).intValue(), dvd.multiply(new BigDecimal(String.valueOf(100))).intValue());
				// Nothing is added back here, because the coin start phase made no deduction.
				m_dPayBalance = new BigDecimal(String.valueOf(getSubMoney(m_dPayBalance.multiply(new BigDecimal(String.valueOf(100))).intValue(), iPayOutMoney))).divide(new BigDecimal(String.valueOf(100)));
				BigDecimal dAmount = new BigDecimal(String.valueOf(iAmount)).divide(new BigDecimal(String.valueOf(getCoinDec())));
				BigDecimal dPayOutMoney = new BigDecimal(String.valueOf(iPayOutMoney)).divide(new BigDecimal(String.valueOf(100)));
				TcnLog.getInstance().LoggerInfoForce("MdbProtocol","commondAnalyse() " +"54 dAmount: "+ dAmount + " dPayOutMoney: "+dPayOutMoney + " m_dPayBalance: "+m_dPayBalance);
				if (iPayOutMoney > 0)
				{
					sendData(false, 31, 0, 0, dPayOutMoney.toString() + "|" + m_dPayOutMoney.toString() + "|" + dAmount.toString());
				}
				else
				{
					sendData(false, 31, -1, 0, dPayOutMoney.toString() + "|" + m_dPayOutMoney.toString() + "|" + dAmount.toString());
				}
				m_WriteThread.setBusy(false);
				// Coin levels are refreshed after every finished coin payout.
				queryCoin();
				m_bPayOuting = false;
				m_lDoCurrentTime = System.currentTimeMillis();
			}
			else
			{
				m_WriteThread.setBusy(false);
			}
		} else if (cmdData.startsWith("56")) {
			sendData(false, 33, getStatus(status), -1, cmdData);
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("57")) {
			sendData(false, 34, getStatus(status), -1, cmdData);
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("59")) {
			// Chars 4-6 are the same byte as the status. Value 01 selects event 35 and anything
			// else event 36.
			String data = cmdData.substring(4, 6);
			if (data.equals("01"))
			{
				sendData(false, 35, getStatus(status), -1, cmdData);
			}
			else
			{
				sendData(false, 36, getStatus(status), -1, cmdData);
			}
			m_WriteThread.setBusy(false);
		} else if (cmdData.startsWith("5A")) {
			sendData(false, 37, getStatus(status), -1, cmdData);
			m_WriteThread.setBusy(false);
		} else {
			// Frames with an unknown first byte only release the write thread.
			m_WriteThread.setBusy(false);
		}
	}
}
