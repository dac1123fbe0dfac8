/*
 * Holds the four values exactly as given, with getters and no setters, so an instance never
 * changes after construction; a null trade number or amount stays null.
 */
package com.ys.springboard.DriveControl;

/**
 * One recorded sale: the slot, whether it was paid, its trade number and amount.
 */
public class TradeInfo {

    private int slotNo;
    private boolean paySuccess;
    private String tradeNo;
    private String amount;

    public TradeInfo(int slotNo, boolean paySuccess, String tradeNo, String amount) {
        this.slotNo = slotNo;
        this.paySuccess = paySuccess;
        this.tradeNo = tradeNo;
        this.amount = amount;
    }

    public int getSlotNo() {
        return slotNo;
    }

    public boolean isPaySuccess() {
        return paySuccess;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getAmount() {
        return amount;
    }
}
