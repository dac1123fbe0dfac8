/*
 * Holds one trade's slot number, amount, trade number and a ship-success flag as plain mutable
 * fields, with getters and setters that accept any value, null included. It has no behavior of its
 * own beyond holding these values.
 */
package com.ys.springboard.mdb;

public class MdbTradeInfo {
    private int mSlotNo;
    /**
     * The three-argument constructor leaves this false; only the four-argument constructor or
     * setShipSuccess can set it to true.
     */
    private boolean mShipSuccess = false;
    private String mAmount, mTradeNo;

    public MdbTradeInfo(int slotNo, String Amount, String tradeNo) {
        mSlotNo = slotNo;
        mAmount = Amount;
        mTradeNo = tradeNo;
    }

    public MdbTradeInfo(int slotNo, boolean shipSuccess, String Amount, String tradeNo) {
        mSlotNo = slotNo;
        mShipSuccess = shipSuccess;
        mAmount = Amount;
        mTradeNo = tradeNo;
    }

    public void setSlotNo(int slotNo) {
        mSlotNo = slotNo;
    }

    public int getSlotNo() {
        return mSlotNo;
    }

    public void setShipSuccess(boolean shipSuccess) {
        mShipSuccess = shipSuccess;
    }

    public boolean isShipSuccess() {
        return mShipSuccess;
    }

    public void setAmount(String Amount) {
        mAmount = Amount;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setTradeNo(String tradeNo) {
        mTradeNo = tradeNo;
    }

    public String getTradeNo() {
        return mTradeNo;
    }
}
