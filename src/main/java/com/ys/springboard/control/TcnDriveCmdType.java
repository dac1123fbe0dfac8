/*
 * Integer codes that name drive commands and the states reported back, grouped in rising bands.
 * 0–43 cover slot, temperature, light, buzzer and staged-dispensing commands. 0x60–0x63 (96–99)
 * are action-data formats, just below the execute code 100. 100–260 cover machine queries, payout,
 * display, payment, key and sensor queries. 2505–2709 are drive-board status, polling-loop and
 * cabinet-door codes. 3000–6001 cover board reset, dispensing status, payout polling, upgrade
 * steps, to-do, busy and repair. Every value is distinct, and -1 marks an invalid command outside
 * all bands.
 */
package com.ys.springboard.control;

/**
 * Only constants, read as plain ints, so any new code must avoid the values already used. Several
 * values exceed 255 and lose their identity if narrowed to a byte: 256 becomes 0, the same as
 * CMD_QUERY_SLOTNO_EXISTS, and 260 becomes 4, the same as CMD_SHIP. Three names repeat those in
 * ConstantsDrive5inch with other values (CMD_QUERY_STATUS is 2505 here, 1 there), so static
 * imports from both classes clash.
 */
public class TcnDriveCmdType
{

    /*** 查询货道是否存在 */
    public static final int CMD_QUERY_SLOTNO_EXISTS = 0;
    /*** 接收回复查询货道是否存在 */
    public static final int CMD_REQ_QUERY_SLOTNO_EXISTS = 1;

    /*** 自检 */
    public static final int CMD_SELF_CHECK = 2;

    /*** 复位 */
    public static final int CMD_RESET = 3;

    /*** 出货 */
    public static final int CMD_SHIP = 4;

    /*** 进入测试模式 */
    public static final int CMD_TEST_MODE = 6;

    /*** 设置货道为弹簧货道 */
    public static final int CMD_SET_SLOTNO_SPRING = 7;

    /*** 设置货道上的货道弹簧或皮带配置 */
    public static final int CMD_SET_SLOTNO_BELTS = 8;

    /*** 设置所有的货道为弹簧货道 */
    public static final int CMD_SET_SLOTNO_ALL_SPRING = 9;

    /*** 设置所有的货道为皮带货道 */
    public static final int CMD_SET_SLOTNO_ALL_BELT = 10;

    /*** 设置货道上的货道为单通无货检测 */
    public static final int CMD_SET_SLOTNO_SINGLE = 11;

    /*** 设置货道上的货道为双通无货检测 */
    public static final int CMD_SET_SLOTNO_DOUBLE = 12;

    /*** 设置所有货道为单通无货检测 */
    public static final int CMD_SET_SLOTNO_ALL_SINGLE = 13;

    /*** 设置选货（用于选定一个或几个货道防止其中下货，可用于单品类和混合类的出货） */
    public static final int CMD_SELECT_SLOTNO = 14;

    /*** 有出货检测出货 */
    public static final int CMD_SHIP_TEST = 16;

    /*** 设置温度控制器 */
    public static final int CMD_SET_TEMP_CONTROL = 20;

    /*** 设置制冷 */
    public static final int CMD_SET_COOL = 21;

    /*** 设置制热 */
    public static final int CMD_SET_HEAT = 22;

    /*** 设置温度 */
    public static final int CMD_SET_TEMP = 23;

    /*** 打开玻璃加热器 */
    public static final int CMD_SET_GLASS_HEAT_OPEN = 24;

    /*** 关闭玻璃加热器 */
    public static final int CMD_SET_GLASS_HEAT_CLOSE = 25;

    /*** 读当前温度 */
    public static final int CMD_READ_CURRENT_TEMP = 26;

    /*** 打开照明灯 */
    public static final int CMD_SET_LIGHT_OPEN = 27;

    /*** 关闭照明灯 */
    public static final int CMD_SET_LIGHT_CLOSE = 28;

    /*** 打开蜂鸣器 */
    public static final int CMD_SET_BUZZER_OPEN = 29;

    /*** 关闭蜂鸣器 */
    public static final int CMD_SET_BUZZER_CLOSE = 30;

    /*** 读取门信号 */
    public static final int CMD_READ_DOOR_STATUS = 31;

    /*** 关闭制冷或制热 */
    public static final int CMD_CLOSE_COOL_HEAT = 35;

    /*** 查询出货出货1阶段 */
    public static final int CMD_QUERY_TO_SHIP_STEP = 40;

    /*** 出货1阶段 */
    public static final int CMD_SHIP_STEP = 41;

    /*** 查询出货出货1阶段 三循环 */
    public static final int CMD_QUERY_TO_SHIP_STEP1 = 42;

    /*** 出货1阶段 三循环 */
    public static final int CMD_SHIP_STEP1 = 43;

    /*** 动作数据 16进制文本 */
    public static final int CMD_ACTION_DO_HEX_DATA = 0x60;

    /*** 动作数据 2个整形货号列表 */
    public static final int CMD_ACTION_DO_DATA_2N = 0x61;

    /*** 动作数据 3个整形货号列表 */
    public static final int CMD_ACTION_DO_DATA_3N = 0x62;

    /*** 动作数据 4个整形货号列表 */
    public static final int CMD_ACTION_DO_DATA_4N = 0x63;

    /*** 执行动作 */
    public static final int CMD_ACTION_DO = 100;

    /*** 查询机器信息 */
    public static final int CMD_QUERY_MACHINE_INFO = 101;

    /*** 查询故障和参数信息 */
    public static final int CMD_QUERY_ERR_AND_PARAM_INFO = 102;

    /*** 查询机器信息延迟回复 */
    public static final int CMD_QUERY_MACHINE_INFO_DELAY = 105;

    /*** 动作到出货口 */
    public static final int CMD_ACTION_DO_TO_SHIP = 110;

    /*** 动作1阶段 */
    public static final int CMD_ACTION_DO_STEP1 = 112;

    /*** 动作2阶段 */
    public static final int CMD_ACTION_DO_STEP2 = 113;

    /*** 动作3阶段 */
    public static final int CMD_ACTION_DO_STEP3 = 114;

    /*** 查询出货 */
    public static final int CMD_QUERY_TO_SHIP = 120;

    /*** 查询出货测试 */
    public static final int CMD_QUERY_TO_SHIP_TEST = 121;

    /*** 找零 */
    public static final int CMD_PAYOUT_AMOUNT = 150;

    /*** 查询找零 */
    public static final int CMD_QUERY_PAYOUT_AMOUNT = 151;

    /*** 内容 */
    public static final int CMD_CONTENT = 160;

    /*** 显示页数 */
    public static final int CMD_SHOW_PAGE = 162;

    /*** 标题内容 */
    public static final int CMD_SHOW_TITLE_CONCENT = 163;

    /*** 提示内容 */
    public static final int CMD_SHOW_TIPS_CONCENT = 164;

    /*** 时间内容 */
    public static final int CMD_SHOW_TIME = 165;

    /*** 更新 */
    public static final int CMD_UPDATE_SOFT = 170;

    /*** 接收硬币金额 */
    public static final int CMD_RECIVE_COIN_MONEY = 180;

    /*** 接收纸币金额 */
    public static final int CMD_RECIVE_PAPER_MONEY = 181;

    /*** 查询刷卡状态 */
    public static final int CMD_QUERY_SWIPE_STATUS = 182;

    /*** 有刷卡信息 */
    public static final int CMD_CARD_SWIPED = 185;

    /*** 刷卡扣款成功 */
    public static final int CMD_CARD_CONSUMED_SUCCESS = 186;

    /*** 刷卡扣款失败 */
    public static final int CMD_CARD_CONSUMED_FAIL = 187;

    /*** 扣款结果 */
    public static final int CMD_QUERY_CARD_PAYMENT_RESULT = 188;

    /*** 开始扣款 */
    public static final int CMD_START_CARD_PAY = 189;

    /*** 取消刷卡支付 */
    public static final int CMD_CANCEL_CARD_PAY = 190;

    /*** 刷卡扣款状态 */
    public static final int CMD_CARD_CONSUMEDING = 191;

    /*** 回传MDB刷卡支付 */
    public static final int CMD_UPLOAD_MDB_CARD_PAY = 195;

    /*** 回传MDB现金支付 */
    public static final int CMD_UPLOAD_MDB_CASH_PAY = 196;

    /*** 刷卡扣款成功重试 */
    public static final int CMD_CARD_CONSUMED_RETRY = 197;

    /*** 查询数字按键 */
    public static final int CMD_QUERY_KEY_NUMBER = 200;

    /*** 查询确认键 */
    public static final int CMD_QUERY_KEY_ENTER = 205;

    /*** 查询取消键 */
    public static final int CMD_QUERY_KEY_CANCEL = 206;

    /*** 查询返回键 */
    public static final int CMD_QUERY_KEY_BACK = 207;

    /*** 查询全部数字按键 */
    public static final int CMD_QUERY_KEY_NUMBER_ALL = 208;

    /*** 查询取货键 */
    public static final int CMD_QUERY_KEY_PICKUP_GOODS = 209;

    /*** 查询退币键 */
    public static final int CMD_QUERY_KEY_REFUND = 210;

    /*** 查询机械退币Def 0：未退币，1：退币中，2：退币故障，3：退币成功 */
    public static final int CMD_QUERY_MECHANICAL_REFUND = 220;

    /*** 查询机门 */
    public static final int CMD_QUERY_MACHINE_DOOR = 221;

    /*** 查询货柜温度 */
    public static final int CMD_QUERY_CABINET_TEMPERATURE = 222;

    /*** 查询货柜外温度 */
    public static final int CMD_QUERY_OUTSIDE_CABINET_TEMPERATURE = 223;

    /*** 查询压缩机状态 */
    public static final int CMD_QUERY_COMPRESSOR = 224;

    /*** 查询冷凝器状态 */
    public static final int CMD_QUERY_CONDENSER = 225;

    /*** 查询蒸发器 */
    public static final int CMD_QUERY_EVAPORATOR = 226;

    /*** 查询温控主机工作状态 */
    public static final int CMD_QUERY_TEMPERATURE_CONTROL_WORKING_STATE = 250;

    /*** 查询LED灯带状态 */
    public static final int CMD_QUERY_LED_STRIP_STATUS = 251;

    /*** 查询加热玻璃状态 */
    public static final int CMD_QUERY_GLHS_STATUS = 252;

    /*** 查询主板状态 */
    public static final int CMD_QUERY_RLS_STATUS = 253;

    /*** 查询防夹状态 */
    public static final int CMD_QUERY_SLIS_STATUS = 254;

    /*** 查询出货驱动状态 */
    public static final int CMD_QUERY_MDBS_STATUS = 255;

    /*** 查询下位机版本 */
    public static final int CMD_QUERY_VER = 256;

    /*** 发送屏幕显示内容 */
    public static final int CMD_SNED_TO_UI_STRING = 260;

    /*** 查询驱动板状态 */
    public static final int CMD_QUERY_STATUS = 2505;

    /*** 查询驱动板待办事项 */
    public static final int CMD_QUERY_STATUS_TODO = 2506;

    /*** 查询驱动出货板状态 */
    public static final int CMD_QUERY_STATUS_HEART = 2508;

    /*** 查询驱动参数 */
    public static final int CMD_QUERY_PARAMETERS = 2511;

    /*** 设置驱动参数 */
    public static final int CMD_SET_PARAMETERS = 2512;

    /*** 查询驱动板工作状态 */
    public static final int CMD_QUERY_WORK_STATUS = 2513;

    /*** 修改设备ID */
    public static final int CMD_SET_ID = 2514;

    /*** 循环读取驱动板实时状态 */
    public static final int CMD_READ_REAL_STATUS_LOOP = 2516;

    /*** 门内有货 */
    public static final int CMD_DOOR_HAVE_GOODS = 2518;

    /*** 清理故障 */
    public static final int CMD_CLEAN_FAULTS = 2519;

    /*** 循环读驱动板温度 */
    public static final int CMD_READ_CURRENT_TEMP_LOOP = 2520;

    /*** 检测驱动板 出货到出货口 */
    public static final int CMD_DETECT_SHIP_TO_SELECT = 2531;

    /*** 查询驱动板出货状态 循环 */
    public static final int CMD_QUERY_SHIP_STATUS_LOOP = 2572;

    /*** 查询驱动板出货测试状态 循环 */
    public static final int CMD_QUERY_SHIP_TEST_STATUS_LOOP = 2573;

    /*** 查询动作测试状态 */
    public static final int CMD_QUERY_ACTION_STATUS = 2574;

    /*** 查询动作测试状态 循环 */
    public static final int CMD_QUERY_ACTION_STATUS_LOOP = 2575;

    /*** 查询动作测试状态 测试到出货口 */
    public static final int CMD_QUERY_ACTION_STATUS_TO_SHIP = 2576;

    /*** 查询动作测试状态 测试到出货口 循环 */
    public static final int CMD_QUERY_ACTION_STATUS_TO_SHIP_LOOP = 2577;

    /*** 查询动作测试状态 测试到出货口分段 */
    public static final int CMD_QUERY_ACTION_STATUS_TO_STEP = 2578;

    /*** 查询动作测试状态 测试到出货口分段 循环 */
    public static final int CMD_QUERY_ACTION_STATUS_TO_STEP_LOOP = 2579;

    /*** 查询驱动板状态 循环 */
    public static final int CMD_QUERY_STATUS_LOOP = 2580;

    /*** 完成初始化标准货道 */
    public static final int CMD_INITED = 2590;

    /*** 初始化标准货道 */
    public static final int CMD_QUERY_STATUS_INIT = 2595;

    /*** 查询出货货道状态 */
    public static final int CMD_QUERY_SLOTNO_GOODS_STATUS = 2598;

    /*** 模块打开仓门 */
    public static final int CMD_CABINET_SHIP_OPEN = 2700;

    /*** 查询驱动模块打开仓门 */
    public static final int CMD_CABINET_SHIP_OPEN_QUERY = 2701;

    /*** 循环读取模块打开仓门 */
    public static final int CMD_CABINET_SHIP_OPEN_QUERY_LOOP = 2702;

    /*** 模块关闭仓门 */
    public static final int CMD_CABINET_SHIP_CLOSE = 2703;

    /*** 查询驱动模块关闭仓门 */
    public static final int CMD_CABINET_SHIP_CLOSE_QUERY = 2704;

    /*** 循环读取模块关闭仓门 */
    public static final int CMD_CABINET_SHIP_CLOSE_QUERY_LOOP = 2705;

    /*** 查询模块门子状态 */
    public static final int CMD_CABINET_STATUS_DOOR = 2708;

    /*** 查询模块抛货 */
    public static final int CMD_CABINET_FALLING_LOCK = 2709;

    /*** 复位主板 */
    public static final int CMD_BOARD_RESET = 3000;

    /*** 驱动板出货 */
    public static final int CMD_QUERY_SHIP_STATUS = 5215;

    /*** 驱动板出货测试 */
    public static final int CMD_QUERY_SHIP_STATUS_TEST = 5216;

    /*** 循环查询驱动板找零状态 */
    public static final int CMD_QUERY_PAYOUT_STATUS_LOOP = 5300;

    /*** 升级-询问是否需要发送升级 */
    public static final int CMD_REQ_DO_UPDATA = 5682;

    /*** 升级-请求无需升级文件 */
    public static final int CMD_REQ_NO_FILE = 5683;

    /*** 升级-请求升级设备 */
    public static final int CMD_REQ_UPDATA = 5684;

    /*** 升级-升级文件数据 */
    public static final int CMD_UPDATA_DATA = 5685;

    /*** 升级-请求升级完成信号 */
    public static final int CMD_UPDATA_END = 5686;

    /*** 检查串口 */
    public static final int CMD_CHECK_SERIPORT = 5687;

    /*** 待办事项 */
    public static final int CMD_TO_DO = 5800;

    /*** 门控板查询重发 */
    public static final int CMD_CHECK_RESEND = 5802;

    /*** 忙碌 */
    public static final int CMD_BUSY = 6000;

    /*** 是否修理状态 */
    public static final int CMD_IS_REPAIR_STATE = 6001;

    /*** 无效命令 */
    public static final int CMD_INVALID = -1;

}
