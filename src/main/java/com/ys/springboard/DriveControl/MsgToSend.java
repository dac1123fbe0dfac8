/*
 * Carries one command's data between the code that builds frames and WriteThread, which reads only
 * getSlotNo from it and hands the same object back as obj of message 84. Three constructors fill
 * different field sets: the 21-argument one goes through setMsgToSend, the 11-argument one is for
 * frames with a value and raw bytes, and the copy constructor takes every field. Whatever a
 * constructor leaves out stays 0, false or null, apart from errCode, which starts at -1. Most
 * fields have setters, so the object can change while it travels.
 */
package com.ys.springboard.DriveControl;

/**
 * One command and its context: where it goes, its retry bookkeeping and the sale it belongs to.
 * It is handed to the write thread, comes back with 84 when no reply came, and is passed up with
 * results.
 */
public class MsgToSend {

    /**
     * serialType, addrNum, boardGrp, cmdTime, overTimeSpan, heatTime, shipMode and the six
     * shipData values have no setters and change only through construction or setMsgToSend.
     */
    private int serialType;
    private int cmdType;
    /**
     * WriteThread.sendMsg copies this into its frame and returns it as arg2 of message 84, and it
     * uses -1 instead when no MsgToSend is given.
     */
    private int slotNo;
    private int addrNum;
    /**
     * Only currentCount has a setter, so maxCount stays as the constructor or setMsgToSend set it
     * while currentCount can move as a command is retried.
     */
    private int currentCount;
    private int maxCount;
    /**
     * Starts at -1 through both the field initializer and the no-argument constructor; the two
     * long constructors overwrite it with their argument.
     */
    private int errCode = -1;
    private boolean useLightCheck;
    /**
     * Held as a signed byte, so a board number above 127 reads back negative from getBoardGrp; for
     * example, 200 gives -56.
     */
    private byte boardGrp;
    /**
     * cmdTime and overTimeSpan are only stored and returned here; nothing in this class compares
     * them with the clock.
     */
    private long cmdTime;
    private long overTimeSpan;
    private String payMethod;
    private String tradeNo;
    private int heatTime;
    private int shipMode;
    private int shipData1;
    private int shipData2;
    private int shipData3;
    private int shipData4;
    private int shipData5;
    private int shipData6;
    private String amount;
    private String value;
    private boolean bValue;
    private int pram1;
    private int pram2;
    private int dataInt;
    private int valueInt;
    private int boardType;
    /**
     * Stored by reference: the constructors and setDataBytes keep the caller's array and
     * getDataBytes returns that same array, so editing its contents changes what every holder
     * sees.
     */
    private byte[] dataBytes;

    public MsgToSend() {
        errCode = -1;
    }

    /**
     * Copies all 30 fields one by one. The strings and the dataBytes array are shared with other,
     * not duplicated. A later setDataBytes on one object leaves the other's reference alone, but
     * edits to the array's contents show in both.
     */
    public MsgToSend(MsgToSend other) {
        serialType = other.serialType;
        cmdType = other.cmdType;
        slotNo = other.slotNo;
        addrNum = other.addrNum;
        currentCount = other.currentCount;
        maxCount = other.maxCount;
        errCode = other.errCode;
        useLightCheck = other.useLightCheck;
        boardGrp = other.boardGrp;
        cmdTime = other.cmdTime;
        overTimeSpan = other.overTimeSpan;
        payMethod = other.payMethod;
        tradeNo = other.tradeNo;
        heatTime = other.heatTime;
        shipMode = other.shipMode;
        shipData1 = other.shipData1;
        shipData2 = other.shipData2;
        shipData3 = other.shipData3;
        shipData4 = other.shipData4;
        shipData5 = other.shipData5;
        shipData6 = other.shipData6;
        amount = other.amount;
        value = other.value;
        bValue = other.bValue;
        pram1 = other.pram1;
        pram2 = other.pram2;
        dataInt = other.dataInt;
        valueInt = other.valueInt;
        boardType = other.boardType;
        dataBytes = other.dataBytes;
    }

    /**
     * Delegates to setMsgToSend, so amount, value, bValue, pram1, pram2, dataInt, valueInt,
     * boardType and dataBytes keep their defaults.
     */
    public MsgToSend(int serialType, int cmdType, int slotNo, int addrNum, int currentCount, int maxCount, int errCode, boolean useLightCheck, byte boardGrp, long cmdTime, long overTimeSpan, String payMethod, String tradeNo, int heatTime, int shipMode, int shipData1, int shipData2, int shipData3, int shipData4, int shipData5, int shipData6) {
        setMsgToSend(serialType, cmdType, slotNo, addrNum, currentCount, maxCount, errCode, useLightCheck, boardGrp, cmdTime, overTimeSpan, payMethod, tradeNo, heatTime, shipMode, shipData1, shipData2, shipData3, shipData4, shipData5, shipData6);
    }

    /**
     * Sets only these eleven fields; addrNum, useLightCheck, payMethod, tradeNo, heatTime,
     * shipMode and the six shipData values stay 0, false or null.
     */
    public MsgToSend(int serialType, int cmdType, int slotNo, int currentCount, int maxCount, byte boardGrp, long cmdTime,
                     long overTimeSpan, int errCode, String value, byte[] dataBytes) {
        this.serialType = serialType;
        this.cmdType = cmdType;
        this.slotNo = slotNo;
        this.currentCount = currentCount;
        this.maxCount = maxCount;
        this.boardGrp = boardGrp;
        this.cmdTime = cmdTime;
        this.overTimeSpan = overTimeSpan;
        this.errCode = errCode;
        this.value = value;
        this.dataBytes = dataBytes;
    }

    /**
     * Overwrites the 21 fields of the long constructor and leaves the rest, such as value,
     * dataBytes and boardType, as they were, so a reused object keeps its extra data.
     */
    public void setMsgToSend(int serialType, int cmdType, int slotNo, int addrNum, int currentCount, int maxCount, int errCode, boolean useLightCheck, byte boardGrp, long cmdTime, long overTimeSpan, String payMethod, String tradeNo, int heatTime, int shipMode, int shipData1, int shipData2, int shipData3, int shipData4, int shipData5, int shipData6) {
        this.serialType = serialType;
        this.cmdType = cmdType;
        this.slotNo = slotNo;
        this.addrNum = addrNum;
        this.currentCount = currentCount;
        this.maxCount = maxCount;
        this.errCode = errCode;
        this.useLightCheck = useLightCheck;
        this.boardGrp = boardGrp;
        this.cmdTime = cmdTime;
        this.overTimeSpan = overTimeSpan;
        this.payMethod = payMethod;
        this.tradeNo = tradeNo;
        this.heatTime = heatTime;
        this.shipMode = shipMode;
        this.shipData1 = shipData1;
        this.shipData2 = shipData2;
        this.shipData3 = shipData3;
        this.shipData4 = shipData4;
        this.shipData5 = shipData5;
        this.shipData6 = shipData6;
    }

    public int getSerialType() {
        return serialType;
    }

    public int getCmdType() {
        return cmdType;
    }

    public void setCmdType(int cmdType) {
        this.cmdType = cmdType;
    }

    public int getSlotNo() {
        return slotNo;
    }

    public void setSlotNo(int slotNo) {
        this.slotNo = slotNo;
    }

    public int getAddrNum() {
        return addrNum;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public boolean isUseLightCheck() {
        return useLightCheck;
    }

    public void setUseLightCheck(boolean useLightCheck) {
        this.useLightCheck = useLightCheck;
    }

    public byte getBoardGrp() {
        return boardGrp;
    }

    public long getCmdTime() {
        return cmdTime;
    }

    public long getOverTimeSpan() {
        return overTimeSpan;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public int getHeatTime() {
        return heatTime;
    }

    public int getShipMode() {
        return shipMode;
    }

    public int getShipData1() {
        return shipData1;
    }

    public int getShipData2() {
        return shipData2;
    }

    public int getShipData3() {
        return shipData3;
    }

    public int getShipData4() {
        return shipData4;
    }

    public int getShipData5() {
        return shipData5;
    }

    public int getShipData6() {
        return shipData6;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getBValue() {
        return bValue;
    }

    public void setBValue(boolean bValue) {
        this.bValue = bValue;
    }

    public int getPram1() {
        return pram1;
    }

    public void setPram1(int pram1) {
        this.pram1 = pram1;
    }

    public int getPram2() {
        return pram2;
    }

    public void setPram2(int pram2) {
        this.pram2 = pram2;
    }

    public int getDataInt() {
        return dataInt;
    }

    public void setDataInt(int dataInt) {
        this.dataInt = dataInt;
    }

    public int getValueInt() {
        return valueInt;
    }

    public void setValueInt(int valueInt) {
        this.valueInt = valueInt;
    }

    public int getBoardType() {
        return boardType;
    }

    public void setBoardType(int boardType) {
        this.boardType = boardType;
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }

    public void setDataBytes(byte[] dataBytes) {
        this.dataBytes = dataBytes;
    }
}
