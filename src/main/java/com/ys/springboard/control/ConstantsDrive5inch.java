/*
 * Integer command codes as compile-time constants, so changing a value means recompiling every
 * class that uses it. CMD_QUERY_STATUS, CMD_QUERY_PARAMETERS and CMD_SET_PARAMETERS share names
 * with constants in TcnDriveCmdType but have other values (1, 10, 11 here against 2505, 2511, 2512
 * there), so a wrong import compiles silently.
 */
package com.ys.springboard.control;

//主板与驱动交互命令
public class ConstantsDrive5inch {
    //////////////////////////////////////////////////////
    //发送主板命令值
    //////////////////////////////////////////////////////
    /**
     * 查询状态
     **/
    public static final int CMD_QUERY_STATUS = 1;

    /**
     * 查询参数设置
     **/
    public static final int CMD_QUERY_PARAMETERS = 10;

    /**
     * 设置参数
     **/
    public static final int CMD_SET_PARAMETERS = 11;

    /**
     * Codes 13 and 14 fall between the set-parameters code 11 and the display code 18; each value
     * here must stay distinct from the others.
     */
    public static final int CMD_SET_PERIPHERAL = 13;

    public static final int CMD_SET_ISSUED = 14;

    /**
     * :发送显示的数据 ,该数据中前一个字节（第一个字节）为数据拟定的一组数据 类型，后面为要显示的字节数据
     **/
    public static final int CMD_SEND_TO_UI_STRING = 18;


}
