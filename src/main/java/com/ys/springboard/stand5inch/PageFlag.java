/*
 * Integer flags naming UI pages 1 to 5, from background through goods selection, cart and pickup
 * to awaiting payment, plus title 6 and tips 7.
 */
package com.ys.springboard.stand5inch;

public class PageFlag {
    public static final int FLAG_BACKGROUND_1 = 1;
    public static final int FLAG_SELECT_GOODS_2 = 2;
    public static final int FLAG_SHOPPING_CAR_3 = 3;
    public static final int FLAG_PICK_UP_GOODS_4 = 4;
    public static final int FLAG_WAIT_PAY_5 = 5;
    public static final int FLAG_TITLE = 6;
    public static final int FLAG_TIPS = 7;
}
