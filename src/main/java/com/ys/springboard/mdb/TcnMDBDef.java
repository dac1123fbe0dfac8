/*
 * Integer command codes for an MDB cash and card payment peripheral. They cover enabling note and
 * coin acceptance, status and amount queries, payouts, change, keypad control and card payment
 * stages. The values are not contiguous but are all distinct, so they can be cases of one switch
 * without clashing.
 */
package com.ys.springboard.mdb;

public class TcnMDBDef {
    public static final int CMD_OPEN_PAPER_MONEYAll = 6;
    public static final int CMD_CLOSE_PAPER_MONEYAll = 10;
    public static final int CMD_OPEN_COINAll = 15; //打开纸币器和硬币器收币
    public static final int CMD_CLOSE_COINAll = 20; //关闭纸币器和硬币器收币
    public static final int CMD_QUERY_PAPER_MONEY = 25; //查询纸币器状态
    public static final int CMD_QUERY_COIN = 26; //查询硬币器状态
    public static final int CMD_GET_KEY_VAULE = 27; //获取收币器最新的金额
    public static final int CMD_RECIVE_PAPER_MONEY = 28; //获取纸币器收币的金额
    public static final int CMD_RECIVE_COIN_MONEY = 29; //获取硬币器收币的金额
    public static final int CMD_PAYOUT_PAPERMONEY = 30;  //纸币器出币,该指令慎用
    public static final int CMD_PAYOUT_COINMONEY = 31;  //硬币器出币,该指令慎用
    public static final int CMD_REQ_RESEND = 32;  //请求MDB多收币
    public static final int CMD_INVALUED_CMD = 33;  //无效指令
    public static final int CMD_REQ_RESEND_ERR_CHECK = 34;
    public static final int CMD_ENABLE_KEYBOARD = 35;  //启用键盘
    public static final int CMD_DISABLE_KEYBOARD = 36;  //禁用键盘
    public static final int CMD_SEND_MDB = 37;  //发送MDB
    /**
     * The four change codes differ in scope: 40 pays change from notes alone, 41 from coins alone,
     * 42 from both, and 43 from both up to what the device can supply.
     */
    public static final int CMD_SHORT_CHANGE_PAPER = 40;  //找零金额,仅用于纸币找零
    public static final int CMD_SHORT_CHANGE_COIN = 41; //找零金额,仅用于硬币找零
    public static final int CMD_SHORT_CHANGE = 42; //找零金额,整机找零,同时找纸币和硬币
    public static final int CMD_SHORT_AVAILAB_CHANGE = 43; //找零金额,设备能找多少就找多少,同时找纸币和硬币
    /**
     * Codes 46, 47 and 48 start, stop and finish a card payment; their shared comment only marks
     * them as card-pay codes.
     */
    public static final int CMD_START_CARD_PAY = 46;  //读卡支付
    public static final int CMD_STOP_CARD_PAY = 47;  //读卡支付
    public static final int CMD_CARD_PAY_FINISH = 48;  //读卡支付
    public static final int CMD_COIN_NO_CHANGE = 50; //硬币暂缺,重新收币
    public static final int CMD_CASH_PAYOUT_NORSP_CONTIN = 51; //纸币暂时没反应,继续或者重新支付
    public static final int CMD_CASH_PAYOUT_NORSP = 52; //纸币暂时没反应,重新支付
    public static final int CMD_CASH_CHANGE_BLANCE = 53; //取余额
    public static final int CMD_TIPS_CHANGE_WAIT = 55; //在这里等待
    public static final int CMD_TIPS_CHANGING = 56; //正在准备零币
    public static final int CMD_TIPS_PAPER_CHANGING = 57; //正在准备零钞
    public static final int CMD_UPLOADING_CARD_PAY = 60;  //上传
    /**
     * From here on, together with 60, the codes name card payment stages: stopping, requesting,
     * vending, vend timeout, waiting for stop, and a can-pay test.
     */
    public static final int CMD_STOPING_CARD_PAY = 90;  //禁止
    public static final int CMD_REQING_CARD_PAY = 91;  //请求
    public static final int CMD_PAYOUTING_AND_LATTER_CARD_PAY = 92;  //出货
    public static final int CMD_WAITING_PAY_TIMEOUT_CARD_PAY = 93;  //出货超时
    public static final int CMD_WAITING_STOP_CARD_PAY = 94;  //禁止
    public static final int CMD_REQ_CARD_CAN_PAY = 96;  //测试 可否支付
}
