package com.ys.springboard.mdb;

import com.ys.springboard.DriveControl.MsgToSend;
import com.ys.springboard.DriveControl.WriteThread;
import com.ys.springboard.TcnUtility;
import com.ys.springboard.vend.TcnLog;
import java.math.BigDecimal;
import java.util.concurrent.CopyOnWriteArrayList;

public class MdbProtocol {

	private volatile int m_iDecPaperMoneyCount = 1; //纸币小数点个数
	private volatile int m_iDecCoinCount = 1; //硬币小数点个数
	private volatile BigDecimal m_dBalanceCoin = new BigDecimal("0"); //硬币余额
	private volatile BigDecimal m_dBalancePaper = new BigDecimal("0"); //纸币余额
	private volatile boolean m_bPayOutingPaper = false; //正在退纸币
	private volatile boolean m_bPayOuting = false; //正在退币
	
	private volatile boolean m_bCoinChanged = false; //硬币找零中
	private volatile boolean m_bPaperChanged = false; //纸币找零中
	private volatile int m_iPaperChangeType = 0; //纸币找零方式，2 时计算找零面额列表
	
	private volatile long m_lDoCurrentTime = -1L;
	private volatile long m_payOutLastTime = -1; //退钱请求发起的时间
	
	private volatile MsgToSend m_currentSendMsg = new MsgToSend();
	
	private CopyOnWriteArrayList<MdbTradeInfo> m_MdbCardShipInfoList = null;
	
	private CopyOnWriteArrayList<MdbInfoBean> m_infoListCoin = new CopyOnWriteArrayList<MdbInfoBean>();
	private CopyOnWriteArrayList<MdbInfoBean>  m_infoListPaper = new CopyOnWriteArrayList<MdbInfoBean>();
	private CopyOnWriteArrayList<Integer>  m_infoListPaperChange = new CopyOnWriteArrayList<Integer>();
	
	private WriteThread m_WriteThread = null;
	
	public  void sendReDatas(int cmdType, byte[] datas) {

		if(null == m_WriteThread)
			return;

		String mDatas = TcnUtility.bytesToHexString(datas);

        if(null == mDatas)
            return;

		// A repeat of the current command counts as a retry. After the count passes 3 the send is
		// abandoned and the pay-out flag is cleared. A different cmdType skips this counter
		// entirely.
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
			// While the writer is idle, this message becomes the current one, which the retry
			// check above compares against next time.
			m_currentSendMsg = getCurrentMessage(cmdType, m_currentSendMsg.getSlotNo(), 30, 30000, m_currentSendMsg.getValue(), m_currentSendMsg.getTradeNo(),datas);
			
			if(isPayOut(datas))
			{
				// The pay-out flag and both timestamps are set before the write, so they already
				// hold when the write is issued.
				m_bPayOuting = true;
				m_lDoCurrentTime = System.currentTimeMillis();
				m_payOutLastTime = System.currentTimeMillis();
			}
			
			writeData(cmdType, datas);
		}
	}
	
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
		if(null == m_WriteThread)
			return;
		
		if(null == m_MdbCardShipInfoList ||  m_MdbCardShipInfoList.size() < 1)
			return;
		
		long delaytime = 1200;
		// The delay cycles through ten steps by count % 10. A negative count gives a negative
		// remainder, matches no branch and keeps 1200.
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
		
		// The delayed re-send is scheduled before the busy check, so the loop keeps running even
		// when this pass returns early.
		sendDataDelay(false, 60, count, -1, delaytime, null );
	
		if(m_WriteThread.isBusy())
			return;
		
		count = count + 1;
		
		// Only the head of the list is reported each pass, as success or failure according to its
		// ship result.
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
		
		boolean bRet = false;
		
		if(null == datas)
			return bRet;
		
		// Only the first two bytes are inspected, but a buffer shorter than 3 bytes is never
		// treated as a pay-out.
		if(datas.length < 3)
			return bRet;
		
		if((datas[0] == (byte)0x53 &&  datas[1] == (byte)0x02) ||  (datas[0] == (byte)0x54 &&  datas[1] == (byte)0x02))
			bRet = true;
		
		return bRet;
	}
	

	private void sendDatas(MsgToSend msgToSend) {
		if(isPayOut(msgToSend.getDataBytes()))
		{
			// A pay-out request is dropped while a paper pay-out or any change-giving is in
			// progress. It is not written and it does not replace the current message.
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
		
		// The current message is replaced before writing so later retries and busy re-sends refer
		// to it.
		m_currentSendMsg = msgToSend;
		writeData(msgToSend.getCmdType(), msgToSend.getDataBytes());
	}
	
	
	
	/**
	 * Returns the balance field itself, not a copy of the amount.
	 */
	private BigDecimal getPayOutCoinMoney() {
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
		
	    // Greedy from the last index down, so values must be in ascending order for the largest
	    // denomination to be tried first. Each step takes min(money / value, stock) and never
	    // backtracks, so the leftover can be non-zero even when some other mix would have been
	    // exact. A zero value throws ArithmeticException. Example: money 150, values {10,50,100},
	    // counts {5,1,1} gives 1×100 and then 1×50, so the result is {0,1,1}.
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
		
		boolean bRet = false;
		
		if(m_infoListPaper.size() < 1 )
			return bRet;
		
		int iDec = 1;
		if(1 == m_iDecPaperMoneyCount)
		  iDec = 10;
		else if(2 == m_iDecPaperMoneyCount)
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
	    
	   // The amount is scaled to whole units by the decimal count: 1 decimal gives ×10, 2 gives
	   // ×100, any other count gives ×1. intValue() drops anything finer, so 1.55 at one decimal
	   // becomes 15.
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
	  
	   // This compares against the unscaled-down product, not the truncated int, so 1.55 (15.5
	   // units) never matches. compareTo ignores scale, so 15 and 15.0 count as equal. A zero
	   // amount with a non-empty list returns true.
	   if(totalMoney.compareTo(money.multiply(new BigDecimal(iDec))) == 0)
	   {
		   bRet = true;
	   }
		
	  return bRet;
	}
	
	private void setPaperChangeListData(BigDecimal changMoney)
	{
		if(m_iPaperChangeType != 2)
			return;
		
		// The list is cleared before the empty-stock check, so with no note data it stays empty
		// rather than stale.
		m_infoListPaperChange.clear();
		
		if(m_infoListPaper.size() < 1 )
			return;
		
		int iDec = 1;
		if(1 == m_iDecPaperMoneyCount)
		  iDec = 10;
		else if(2 == m_iDecPaperMoneyCount)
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
			 
			 // Adds one entry per note to pay, smallest denomination first because i ascends. For
			 // 150 with {10,50,100} the list is [50, 100].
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
		
		BigDecimal[] ayyPaperMoneyPayout = new BigDecimal[2];
		ayyPaperMoneyPayout[0] = new BigDecimal(String.valueOf(0));
		ayyPaperMoneyPayout[1] = new BigDecimal(String.valueOf(0));
		
		if(m_infoListPaper.size() < 1 )
			return ayyPaperMoneyPayout;
		
		int iDec = 1;
		if(1 == m_iDecPaperMoneyCount)
		  iDec = 10;
		else if(2 == m_iDecPaperMoneyCount)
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
	   
	  
	   // Returns [amount the notes can cover, remainder], both back in money units. Dividing by 1,
	   // 10 or 100 always terminates, so divide() does not throw here. Example: 3.7 at one decimal
	   // gives 37 units; values {10,20}, counts {1,1} pay 20+10=30, so the result is [3, 0.7]. The
	   // remainder also carries any fraction truncated by intValue().
	   ayyPaperMoneyPayout[0] = totalMoney.divide(new BigDecimal(iDec));
	   ayyPaperMoneyPayout[1] = (bigMoney.subtract(totalMoney)).divide(new BigDecimal(iDec));
		
	   TcnLog.getInstance().LoggerDebug("MdbProtocol", "getPaperMoneyPayout ayyPaperMoneyPayout[0]: " + ayyPaperMoneyPayout[0] + " ayyPaperMoneyPayout[1]: " + ayyPaperMoneyPayout[1]);	
		
	  return ayyPaperMoneyPayout;
	}
	
	/**判断现有硬币能否凑出该金额
	 * @param money 金额
	 */
	private boolean isHasCoinMoney(BigDecimal money) {
		
		boolean bRet = false;
		
		if(m_infoListCoin.size() < 1 )
			return bRet;
		
		int iDec = 1;
		if(1 == m_iDecCoinCount)
		  iDec = 10;
		else if(2 == m_iDecCoinCount)
		  iDec = 100;
		
		int paperSize = m_infoListCoin.size();
	    int[] values = new int[paperSize];
	    int[] counts = new int[paperSize];
	    
	    MdbInfoBean mMdbInfoBean = null;
	    for(int i = 0; i < paperSize; i++)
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
		
		BigDecimal[] ayyPaperMoneyPayout = new BigDecimal[2];
		ayyPaperMoneyPayout[0] = new BigDecimal(String.valueOf(0));
		ayyPaperMoneyPayout[1] = new BigDecimal(String.valueOf(0));
		
		if(m_infoListCoin.size() < 1 )
			return ayyPaperMoneyPayout;
		
		int iDec = 1;
		if(1 == m_iDecCoinCount)
		  iDec = 10;
		else if(2 == m_iDecCoinCount)
		  iDec = 100;
		
		int paperSize = m_infoListCoin.size();
	    int[] values = new int[paperSize];
	    int[] counts = new int[paperSize];
	    
	    MdbInfoBean mMdbInfoBean = null;
	    for(int i = 0; i < paperSize; i++)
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
	  
	   ayyPaperMoneyPayout[0] = totalMoney.divide(new BigDecimal(iDec));
	   ayyPaperMoneyPayout[1] = (bigMoney.subtract(totalMoney)).divide(new BigDecimal(iDec));
	  
	   TcnLog.getInstance().LoggerDebug("MdbProtocol", "getCoinMoneyPayout ayyPaperMoneyPayout[0]: " + ayyPaperMoneyPayout[0] + " ayyPaperMoneyPayout[1]: " + ayyPaperMoneyPayout[1]);
		
	  return ayyPaperMoneyPayout;
	}
}
