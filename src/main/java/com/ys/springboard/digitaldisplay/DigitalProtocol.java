package com.ys.springboard.digitaldisplay;

import android.os.Handler;
import android.os.Message;

import com.ys.springboard.DriveControl.WriteThread;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.vend.TcnLog;

import java.math.BigDecimal;

// 概述: 数码管显示通信协议类，通过数码管通信板用于与数码管通信。
// 详细: 用于跟数码管通信板进行通信数据拼装、解析、以及线程的启动。
// Summary: digital display communication protocol class, communicates with the digital displays through the display board.
// Details: assembles and parses the communication data for the display board and starts the sending thread.

public class DigitalProtocol	
{

	private static final String TAG = "DigitalProtocol";
	private static DigitalProtocol mInstance;
	// 命令类型.
	// Command type.
	public static final int CMD_TYPE_DISP = 0x00;
	public static final int CMD_TYPE_DISP_ON_ALL = 0x01;
	public static final int CMD_TYPE_DISP_OFF_ALL = 0x02;
	
	// 当前命令执行结果.
	// The current command execution result.
	public static final int CMD_OK = 0x00;
	public static final int CMD_ERR = -1;
	
	private static final String CMD_A0_NORMAL = "0202A00003A3";	                   // 02 02 A0 00 03 A3 
	private static final String CMD_A0_CHECKSUM_ERR = "0202A00103A2";	           // 02 02 A0 01 03 A2
	private static final String CMD_A0_CHECKXOR_ERR = "0202A00203A1";	           // 02 02 A0 02 03 A1
	
	// 当前命令类型.
	// Current command type.
	private volatile int m_iCmdType = -1;
	
	// 当前发送的货道号.
	// The current issue Channel number.
	private volatile int m_iSlotNo = -1;
	
	// 当前显示金额字串.
	// The current amount of display string.
	private volatile String m_strPrice = "";
	
	// 接收数据的.
	// Receiving data.
	private volatile StringBuffer m_read_sbuff = new StringBuffer();

	private Handler m_SendHandler = null;
	private WriteThread m_WriteThread = null;
	
    /**
     * Singleton
     * 单例模式
     */
    public static synchronized DigitalProtocol getInstance() {
        // Lazily created. synchronized keeps concurrent first calls from creating two instances.
        if (null == mInstance) {
        	mInstance = new DigitalProtocol();
        }
        return mInstance;
    }
    
	// 功能: 初始化协议类。
	// 参数: handler - 用于接收发送命令线程发过来的消息。
	// Function: initialization protocol class.
	// Parameters: handler - for receiving messages sent by the command thread.
    public void init(Handler handler) {
		m_WriteThread = new WriteThread();
		m_WriteThread.setSendHandler(handler);
		m_WriteThread.setReSendCount(2);
		m_WriteThread.setNotShowLog(true);
		m_WriteThread.startWriteThreads();
		
		m_SendHandler = handler;
    }
    
	// 功能: 发送数码管显示状态。
	// 参数: slotNo - 显示数码管的编号；price - 显示价格。
	// Function: digital display form sends.
	// Parameters: slotNo - digital tube number; price - displays the price.
    public void reqCmdDisplay(int slotNo, String price) {

		// A request made while the writer is busy is dropped, not queued; the caller must retry.
		// init() must have run first, or m_WriteThread is null.
		if (m_WriteThread.isBusy()) {
			TcnLog.getInstance().LoggerErrorForce(TAG,"reqCmdDisplay() isBusy slotNo: " + slotNo + " price: " + price );
			return;
		}

    	if(slotNo < 0 || (!TcnUtility.isDigital(price) && !TcnUtility.isContainDeciPoint(price))) {
    		TcnLog.getInstance().LoggerErrorForce(TAG,"reqCmdDisplay() slotNo: " + slotNo + " price: " + price );
    		return;
    	}

		// slotNo is known to be non-negative here, but byteValue keeps only the low 8 bits, so 256
		// addresses board 0.
		byte addr = Integer.valueOf(slotNo).byteValue();

		int iMutip = -1;
		int index = price.indexOf(".");
		int iLength = price.length();
		int pointCount = 0;
		if(index > -1){
			String subStr = price.substring(index+1, iLength);
			pointCount = subStr.length();
		}

		// The price is scaled to an integer by its decimal places. Example: "12.5" gives 1 place
		// and x10, so 125 is sent as 007D. More than two decimals are rejected below.
		if(0 == pointCount) {		
			iMutip = 1;
		} else if(1 == pointCount) {		
			iMutip = 10;
		} else if(2 == pointCount) {		
			iMutip = 100;
		} 
		
		if(iMutip <  1) {
			TcnLog.getInstance().LoggerErrorForce(TAG,"reqCmdDisplay() pointCount: " + pointCount);
			return;
		}
		
		String strMutip = String.valueOf(iMutip);// 0.1(10) 0.01(100)

		BigDecimal m_bMutip = new BigDecimal(strMutip);
		BigDecimal m_bPirce = new BigDecimal(price);
		
		long lPrice = m_bPirce.multiply(m_bMutip).longValue();
		String hexData = TcnUtility.deciToHexData(lPrice);
		
		if(null == hexData || hexData.length() < 1) {
			TcnLog.getInstance().LoggerErrorForce(TAG,"reqCmdDisplay() hexData: " + hexData);
			return;
		}

		int iHexPriceLength = hexData.length();
		// Two price bytes hold at most FFFF, so scaled values above 65535 are refused rather than
		// truncated.
		if(iHexPriceLength > 4) {
			TcnLog.getInstance().LoggerErrorForce(TAG,"reqCmdDisplay() iHexPriceLength: " + iHexPriceLength);
			return;
		}

		// 补0到4个Hex字符（2个字节）。
		// Pad with 0 to 4 hex chars (2 bytes).
		for (int i = 0; i < (4-iHexPriceLength); i++) {
			hexData = "0" + hexData;
		}
		
		// Saved before sending so the A0 reply handler can report which slot and price the result
		// belongs to.
		m_iSlotNo = slotNo;
		m_strPrice = price;
		byte[] priceArry = TcnUtility.hexStringToBytes(hexData);
		writeData(CMD_TYPE_DISP, slotNo, getCmdDisplay(pointCount, addr, priceArry));

    }
    
	// 功能: 发送全部数码管显示状态。
	// 参数: 无。
	// Function: sends a full digital display status .
	// Parameters: none.
    public void reqOnAll() {
		if (m_WriteThread.isBusy()) {
			TcnLog.getInstance().LoggerErrorForce(TAG,"reqOpenAll() isBusy");
			return;
		}
		
		writeData(CMD_TYPE_DISP_ON_ALL, -1, getCmdOnAll());
    }
    
	// 功能: 发送全部关闭数码管的状态。
	// 参数: 无。
	// Function: send all the digital closing state.
	// Parameters: none.
    public void reqOffAll() {
		if (m_WriteThread.isBusy()) {
			TcnLog.getInstance().LoggerErrorForce(TAG,"reqOffAll() isBusy");
			return;
		}
		writeData(CMD_TYPE_DISP_OFF_ALL, -1, getCmdOffAll());
    }

	// 功能: 发送消息到上层线程。
	// 参数: what - 消息编号；arg1 - 消息的第一个参数；arg2 - 消息的第二个参数；obj - 消息的最后一个参数。.
	// Function: sends a message to upper threads.
	// Parameters: what - message serial number; the first parameter arg1 - message; the second argument arg2 - message; obj - message last argument.
	private void sendData(boolean removeOld, int what, int arg1, int arg2, Object obj) {
    	if(null == m_SendHandler) {
    		return;
    	}
		if (removeOld) {
			m_SendHandler.removeMessages(what);
		}
    	Message message = m_SendHandler.obtainMessage();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
		message.obj = obj;
		m_SendHandler.sendMessage(message);
    }
    
	// 功能: 计算校验和数据。
	// 参数: datas - Byte_Hex字符串。
	// Function: computing checksum data.
	// Parameters: datas - Byte_Hex string.
	private String getCheckSumData(String datas) {
    	String hexRet = "";    	
    	byte[] bDatas = TcnUtility.hexStringToBytes(datas);
    	if(null != bDatas  && bDatas.length >= 1)	    {
    	    int iLength = bDatas.length;
    	    
    	    if(iLength < 1) {
    	    	return hexRet;
    	    }
    	    
    	    // The sum wraps at 8 bits. The result feeds string comparison in isValidCmd, so its
    	    // hex case must match or be compared case-insensitively as done there.
    	    byte bCheck = 0x00;
    	    for (int i = 0; i < iLength; i++) {
    	    	bCheck += bDatas[i];
			}
    	    	    	    
    	    hexRet = TcnUtility.bytesToHexString(bCheck);
    	}
    	
    	return hexRet;
    }
    
	// 功能: 计算校验和。
	// 参数: datas - Byte_Hex数组。
	// Function: computing checksum.
	// Parameters: datas - Byte_Hex array.
	private byte getCheckSumData(byte... datas) {
		byte bCheck =  0x00;
		if(null == datas)	return bCheck;
	    int iLength = datas.length;
	    if(iLength < 1) return bCheck;
	    for (int i = 0; i < iLength; i++) {
	    	bCheck += datas[i];
		}
    	return bCheck;
    }
    

	// 功能: 计算异或校验和数据。
	// 参数: datas - Byte_Hex字符串。
	// Function: calculate xor checksum data.
	// Parameters: datas - Byte_Hex string.
	private String getCheckXor(String datas) {    	
    	String hexRet = "";

    	byte[] bDatas = TcnUtility.hexStringToBytes(datas);
    	if(null != bDatas && bDatas.length >= 1) {
    	    int iLength = bDatas.length;
    	    if(iLength < 1) {
    	    	return hexRet;  
    	    }

    		// The XOR starts from the first byte. An empty or unparsable input yields "", which
    		// never matches a check byte.
    		byte temp = bDatas[0];

    		for (int i = 1; i < iLength; i++) {
    			temp ^= bDatas[i];
    		}
    		
    		hexRet =TcnUtility.bytesToHexString(temp);
    	}
    	
    	return hexRet;
    }
    

	// 功能: 计算异或校验和。
	// 参数: datas - 传入Byte_Hex数组。
	// Function: calculate xor sum.
	// Parameters: datas - into Byte_Hex array.
	private byte getCheckXor(byte... datas) {
		byte bCheck =  0x00;
		if(null == datas) {
			return bCheck;
		}
	    int iLength = datas.length;
	    if(iLength < 1) return bCheck;
    	byte temp = datas[0];
		for (int i = 1; i < datas.length; i++) {
			temp ^= datas[i];
		}
    	return temp;
    }
 
	// 功能: 发送命令线程发送命令。
	// 参数: cmdType - 发送命令类型；slotNo - 当前编号；data - 发送数据。
	// Function: thread command to send commands.
	// Parameters: cmdType - type of command; slotNo - current number; data - sending data.
	private void writeData(int cmdType, int slontNo, byte[] data) {
		// Both the all-on and all-off replies use code A1, so the last command type is stored here
		// to tell the two apart when the reply arrives.
		m_iCmdType = cmdType;
		m_WriteThread.sendMsg(7, cmdType, slontNo, 400L, data);
	}
	
	// 功能: 按命令格式生成[显示]命令字节流。
	// 参数: pointCount - 小数点的位数；addr - 显示板的地址；priceArry - 价格转成的字节数组。
	// Function: generates [shows] command byte stream according to the command format.
	// Parameters: pointCount - number of decimal places; addr - display board address; priceArry - price as a byte array.
	private byte[] getCmdDisplay(int pointCount, byte addr, byte[] priceArry) {
		
		// Frame: 02, length 06, A0, decimal flag (0x10 one place, 0x20 two, 0x00 none), address,
		// price high byte, price low byte, sum of bytes 2..6, 03, XOR of bytes 0..8.
		byte[] bCmdArry = new byte[10];    
	    bCmdArry [0] =	0x02;
	    bCmdArry [1] =	0x06;
	    bCmdArry [2] =	(byte) 0xA0;
				
		if(1 == pointCount) {		
			bCmdArry [3] =	0x10;
		}
		else if(2 == pointCount) {		
			bCmdArry [3] =	0x20;
		}
		else {
			bCmdArry [3] =	0x00;
		}

		bCmdArry [4] = addr;              
		bCmdArry [5] = priceArry[0];  
		bCmdArry [6] = priceArry[1];                             
		// The sum is computed in a byte, so it wraps modulo 256.
		bCmdArry [7] = getCheckSumData(bCmdArry [2], bCmdArry [3], bCmdArry [4], bCmdArry [5], bCmdArry [6]);
		bCmdArry [8] = 0x03;
		bCmdArry [9] = getCheckXor(bCmdArry [0], bCmdArry [1], bCmdArry [2], bCmdArry [3], bCmdArry [4], bCmdArry [5], bCmdArry [6], bCmdArry [7], bCmdArry [8]);
		return bCmdArry;
	}

	// 功能: 按命令格式生成[全开]命令字节流。
	// 参数: 无。
	// Function: generates [full] status command byte stream according to the command format.
	// Parameters: none.
	private byte[] getCmdOnAll() {
		// Fixed frame: the sum A1 + 01 = A2 and the final XOR byte of bytes 0..5 is 00.
		byte[] bCmdArry = new byte[7];
	    bCmdArry [0] =	0x02;
	    bCmdArry [1] =	0x03;
	    bCmdArry [2] =	(byte) 0xA1;
	    bCmdArry [3] =	0x01;
	    bCmdArry [4] =	(byte) 0xA2;
	    bCmdArry [5] =	0x03;
	    bCmdArry [6] =	0x00;
	    return bCmdArry;
	}

	// 功能: 按命令格式生成[关显]命令字节流。
	// 参数: 无。
	// Function: generates [close display] command byte stream according to the command format.
	// Parameters: none.
	private byte[] getCmdOffAll() {
		// Fixed frame: the sum A1 + 00 = A1 and the final XOR byte of bytes 0..5 is 02.
		byte[] bCmdArry = new byte[7];

	    bCmdArry [0] =	0x02;
	    bCmdArry [1] =	0x03;
	    bCmdArry [2] =	(byte) 0xA1;
	    bCmdArry [3] =	0x00;
	    bCmdArry [4] =	(byte) 0xA1;
	    bCmdArry [5] =	0x03;
	    bCmdArry [6] =	0x02;
	    return bCmdArry;
	}
	
	// 功能: 检查命令是否以开始符开头。
	// 参数: hexCmdData - 传入的Hex字符串。
	// Function: check whether commands begin with the start byte.
	// Parameters: hexCmdData - in the Hex string.
	private boolean isCmdStartData(String hexCmdData) {
		boolean bRet = false;
		
        if ((null == hexCmdData) || (hexCmdData.length() < 2)) {
        	return  bRet;
        }
        
        if (hexCmdData.startsWith("02")) {
        	bRet = true;
        } 
        	
        return bRet;
	}

	// 功能: 检查命令是否合法。
	// 参数: hexCmdData - 传入的Hex字符串。
	// Function: check whether commands are legal.
	// Parameters: hexCmdData - in the Hex string.
	private boolean isValidCmd(String hexCmdData) {
		boolean bRet = false;
		
        if ((null == hexCmdData) || (hexCmdData.length() < 10)) {
        	return  bRet;
        }
        
        // 先验证校验异或。
    	// First verify the XOR check.
		int iCmdLength = hexCmdData.length();
        // The last byte must equal the XOR of every byte before it. Example: 02^03^A1^01^A2^03 =
        // 00.
        String checkXorData = hexCmdData.substring(iCmdLength-2, iCmdLength);
        String result = getCheckXor(hexCmdData.substring(0, iCmdLength-2));
        if(!checkXorData.equalsIgnoreCase(result)) {
        	return  bRet;
        }
        
        // 再验证校验和。
    	// Then check the checksum, which a 6-byte frame (length field 02) does not have.
        String checkSumData = hexCmdData.substring(iCmdLength-6, iCmdLength-4);
        String checkSumResult = getCheckSumData(hexCmdData.substring(4, iCmdLength-6));
        if(iCmdLength > 12 && !checkSumData.equalsIgnoreCase(checkSumResult)) {
        	return  bRet;
        }

        bRet = true;
        return bRet;
	}
    	
	// 功能: 分析当前协议。
	// 参数: hexCmdData - 接收到的Hex字符串。
	// Function: analysis of the current protocol.
	// Parameters: hexCmdData - the received Hex string.
	public void protocolAnalyse(String hexCmdData) {

		if (null == hexCmdData || hexCmdData.length() <= 0) {
			TcnLog.getInstance().LoggerErrorForce(TAG,
					"protocolAnalyse() hexCmdData: " + hexCmdData + " m_read_sbuff: " + m_read_sbuff);
			return;
		}

		m_read_sbuff.append(hexCmdData);

		int iDataLength = m_read_sbuff.length();

		// 数据的长度至少4个字节。
		// Data length is at least four bytes.
		if (iDataLength < 8) {
			return;
		}

		try {

			// Each pass either drops one byte (2 hex chars) to resync on a bad start, length or
			// check, consumes one whole frame, or returns to wait for more data. Unconsumed chars
			// stay in m_read_sbuff for the next call.
			while (m_read_sbuff.length() >= 12) {
				if (!isCmdStartData(m_read_sbuff.toString())) {
					m_read_sbuff.delete(0, 2);
					continue;
				}
				// 数据长度域
				// Data length field.
				String lengthData = m_read_sbuff.substring(2, 4);
				// 整个命令的长度
				// The length of the entire command.
				int iCmdLength = 8 + Integer.parseInt(lengthData, 16) * 2;

				// Only frames whose length field is 02 or 03 are accepted: 12 hex chars for the A0
				// reply 02 02 CMD STATUS 03 XOR, which has no sum, and 14 for the 7 bytes
				// 02 03 CMD STATUS SUM 03 XOR. Any other length is treated as noise.
				if (iCmdLength != 12 && iCmdLength != 14) {
					m_read_sbuff.delete(0, 2);
					continue;
				}

				// 数据不够时，退出循环，继续接收数据。
				// When not enough data to exit the loop continues to receive data.
				if (m_read_sbuff.length() < iCmdLength) {
					return;
				}

				String cmd = m_read_sbuff.substring(0, iCmdLength);
				if (!isValidCmd(cmd)) {
					m_read_sbuff.delete(0, 2);
					continue;
				}

				m_read_sbuff.delete(0, iCmdLength);
				commondAnalyse(cmd);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse exception discards everything buffered, so a partial frame received so far
			// is lost too.
			m_read_sbuff.delete(0, m_read_sbuff.length());
			TcnLog.getInstance().LoggerErrorForce(TAG,"protocolAnalyse() Exception e: " + e);
		}
	}
	
	// 功能: 分析当前发送返回成功的命令。
	// 参数: cmdData - 原始命令Hex字符串。
	// Function: send back success command analysis.
	// Parameters: cmdData - the original command Hex string.
	private void commondAnalyse(String cmdData) {		
		if (null == cmdData ||cmdData.length() < 12) {
			return;
		}
		// Any valid reply frees the writer, even one with an unknown command code, so the next
		// request can go out.
		m_WriteThread.setBusy(false);
		String cmd = cmdData.substring(4,6);
		String status = cmdData.substring(6,8);
		if(cmd.equalsIgnoreCase("A0")) {
			if(status.equals("00")) {
				sendData(false, CMD_TYPE_DISP, CMD_OK, m_iSlotNo, m_strPrice);
			} else {
				sendData(false, CMD_TYPE_DISP, CMD_ERR, m_iSlotNo, m_strPrice);
			}
		} else if(cmd.equalsIgnoreCase("A1")) {
			// A1 results are posted under the stored command type, with arg2 fixed at CMD_ERR (-1)
			// since no slot applies.
			if(status.equals("00")) {
				sendData(false, m_iCmdType, CMD_OK, CMD_ERR, null);
			} else {
				sendData(false, m_iCmdType, CMD_ERR, CMD_ERR, null);
			}
		}
	}	
}
