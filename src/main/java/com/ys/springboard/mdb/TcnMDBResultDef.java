/*
 * Result codes for MDB operations; fail and start share -1 and success and end share 0, so context
 * decides the meaning.
 */
package com.ys.springboard.mdb;

public class TcnMDBResultDef {
    public static final int CMD_PAYOUT_FAIL = -1;  //出币失败
    public static final int CMD_PAYOUT_SUCCESS = 0;  //出币成功
    public static final int CMD_PAYOUT_START = -1;  //正在出币
    public static final int CMD_PAYOUT_END = 0;  //出币完毕

    public static final int SUCCESS = 0;
    public static final int FAIL = -1;
}
