/*
 * A mutable message holder with the same slots as MessageFromDrive plus one extra byte slot. The
 * constructor fills every slot except the byte, which stays 0 until setByteData1 is called.
 * Nothing is checked or copied, so null strings or a null JsonObject are stored as given. The
 * JsonObject is held by reference, so later changes to it show through getJsonObject.
 */
package com.ys.springboard.control;

import com.google.gson.JsonObject;

public class MessageFromUI0203Crc {
	private int iDriveType;
	private int iDriveIndex;
	private int iMsgType;
	private int iData1;
	private int iData2;
	/**
	 * A long rather than an int, so it holds counts or identifiers above the int range.
	 */
	private long iData4;
	/**
	 * Not set by the constructor. It reads as 0 until setByteData1 stores a value.
	 */
	private byte bData1;


	private int iData3;
	private boolean bBoolean = false;
	private String strMsg;
	private String strData1,strData2,strData3,strData4;
	private JsonObject jsonObject;
	/**
	 * The argument order is the three int slots, then the long slot, then the flag. The byte slot
	 * is not among the arguments.
	 */
	public MessageFromUI0203Crc(int iDriveType, int iDriveIndex, int iMsgType, int iData1, int iData2, int iData3,
								long iData4, boolean bBoolean, String strMsg , String strData1, String strData2, String strData3 , String strData4 ,
								JsonObject jsonObject){
		this.iDriveType = iDriveType;
		this.iDriveIndex = iDriveIndex;
		this.iMsgType = iMsgType;
		this.iData1 = iData1;
		this.iData2 = iData2;
		this.iData3 = iData3;
		this.iData4= iData4;
		this.bBoolean = bBoolean;
		this.strMsg = strMsg;
		this.strData1 = strData1;
		this.strData2 = strData2;
		this.strData3 = strData3;
		this.strData4 = strData4;
		this.jsonObject = jsonObject;
	}
	public int getDriveType() {
		return iDriveType;
	}
	public void setDriveType(int iDriveType) {
		this.iDriveType = iDriveType;
	}
	public int getDriveIndex() {
		return iDriveIndex;
	}
	public void setDriveIndex(int iDriveIndex) {
		this.iDriveIndex = iDriveIndex;
	}
	public int getMsgType() {
		return iMsgType;
	}
	public void setMsgType(int iMsgType) {
		this.iMsgType = iMsgType;
	}
	public int getIntData1() {
		return iData1;
	}
	public void setIntData1(int iData1) {
		this.iData1 = iData1;
	}
	public int getIntData2() {
		return iData2;
	}
	public void setIntData2(int iData2) {
		this.iData2 = iData2;
	}
	public int getIntData3() {
		return iData3;
	}
	public void setIntData3(int iData3) {
		this.iData3 = iData3;
	}
	public long getIntData4() {
		return iData4;
	}
	public void setIntData4(long iData4) {
		this.iData4 = iData4;
	}

	/**
	 * The byte is widened to long with sign extension, so a stored 0xFF reads back as -1, not 255.
	 * A caller that wants the unsigned value must mask with 0xFF.
	 */
	public long getByteData1() {
		return bData1;
	}
	/**
	 * Takes a byte, so an int code must be cast first. For example, (byte) 200 is stored as -56
	 * and getByteData1 then returns -56.
	 */
	public void setByteData1(byte bData1) {
		this.bData1 = bData1;
	}
	
	
	public boolean getBoolean() {
		return bBoolean;
	}
	public void setBoolean(boolean bBoolean) {
		this.bBoolean = bBoolean;
	}
	public String getMsg() {
		return strMsg;
	}
	public void setMsg(String strMsg) {
		this.strMsg = strMsg;
	}
	public String getStringData1() {
		return strData1;
	}
	public void setStringData1(String strData1) {
		this.strData1 = strData1;
	}
	public String getStringData2() {
		return strData2;
	}
	public void setStringData2(String strData2) {
		this.strData2 = strData2;
	}
	public String getStringData3() {
		return strData3;
	}
	public void setStringData3(String strData3) {
		this.strData3 = strData3;
	}
	public String getStringData4() {
		return strData4;
	}
	public void setStringData4(String strData4) {
		this.strData4 = strData4;
	}
	public JsonObject getJsonObject() {
		return jsonObject;
	}
	public void setJsonObject(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	
	
}
