/*
 * Holds integer result codes for vending events in separate groups: payout, shipping, generic
 * success or failure, DO actions, OFF outcomes and card swipe states. Values repeat across groups,
 * so a code only has meaning alongside the group it came from.
 */
package com.ys.springboard.control;

public class TcnVendEventResultID {

    public final static int MDB_PAYOUT_START    = -1;
    public final static int MDB_PAYOUT_END      = 0;

    public final static int SHIP_SHIPING        = 1;
    public final static int SHIP_SUCCESS        = 2;
    public final static int SHIP_FAIL           = 3;

    public final static int FAIL                = -1;
    public final static int SUCCESS             = 0;

    /**
     * DO_INVALID and DO_NONE share -1, and DO_OPEN equals DO_END at 1.
     */
    public final static int DO_INVALID          = -1;
    public final static int DO_OPEN             = 1;
    public final static int DO_CLOSE            = 2;
    public final static int DO_NONE             = -1;
    public final static int DO_START            = 0;
    public final static int DO_END              = 1;

    public final static int OFF_SUCCESS         = 1;
    public final static int OFF_FAIL            = 0;
    public final static int OFF_CLOSING         = -1;

    /**
     * Card swipe states run from 0 to 4.
     */
    public final static int CARD_SWIPE_STATUS_FREE        = 0;
    public final static int CARD_SWIPE_STATUS_SWIPED      = 1;
    public final static int CARD_SWIPE_STATUS_REQPAY      = 2;
    public final static int CARD_SWIPE_STATUS_CONSUMED    = 3;
    public final static int CARD_SWIPE_STATUS_CONSUM_ERR  = 4;
}
