package com.zenvetro.sdk.protocol;

/**
 * Frame layout: 0x7E, command id (2 bytes) at 1, attribute (2) at 3, SIM number as BCD (6) at 5,
 * sequence (2) at 11, body from 13. MSG_HEAD_STRUCT_LEN is the 12 bytes between the leading sign
 * and the body. MSG_DEFAULT_LEN is 15: the body offset plus one check byte and the trailing sign.
 * Inside the frame, 0x7E is sent as 0x7D 0x02 and 0x7D as 0x7D 0x01.
 */
public class ConstCmd {
	/// <summary>
	/// 成功
	/// </summary>
	public static final short P_RESULT_OK = 0;
	/// <summary>
	/// 失败
	/// </summary>
	public static final short P_RESULT_FAIL = 1;
	/// <summary>
	/// 错误
	/// </summary>
	public static final short P_RESULT_ERROR = 2;
	/// <summary>
	/// 不支持
	/// </summary>
	public static final short P_RESULT_NOT = 3;

	/// <summary>
	/// 主协议头标识
	/// </summary>
	public static final short MSG_DATA_SIGN = 0x7E;
	/// <summary>
	/// 数据包头结构体长度
	/// </summary>
	public static final short MSG_HEAD_STRUCT_LEN = 12;
	/// <summary>
	/// 数据包正文起始位置
	/// </summary>
	public static final short MSG_DATA_START_INDEX = 13;
	/// <summary>
	/// 数据包默认长度
	/// </summary>
	public static final short MSG_DEFAULT_LEN = MSG_DATA_START_INDEX + 2;
	/// <summary>
	/// 子包数据包头长度
	/// </summary>
	public static final short MSG_HEAD_SUB_LEN = 4;
	/// <summary>
	/// 数据包：主命令头+主协议头+子包协议头+内容+CRC
	/// </summary>
	public static final int MSG_ATTRIBUTE = 0x8001;
	/// <summary>
	/// 消息属性-子包标识位
	/// </summary>
	public static final short MSG_SUB_SIGN = 0x2000;
	/// <summary>
	/// 消息属性-加密标识位
	/// </summary>
	public static final short MSG_ENCRYPT_SIGN = 0x400;
	/// <summary>
	/// 消息属性-长度标识位
	/// </summary>
	public static final short MSG_LEN_SIGN = 0x3FF;
	/// <summary>
	/// 转义长度
	/// </summary>
	public static final byte MSG_ESCAPE_SIZE = 5;
	/// <summary>
	/// 转义特征符从125-01
	/// </summary>
	public static final byte MSG_SIGN_ESCAPE = 0x7D;
	/// <summary>
	/// 转义01
	/// </summary>
	public static final byte MSG_ESCAPE_01 = 0x01;
	/// <summary>
	/// 转义02
	/// </summary>
	public static final byte MSG_ESCAPE_02 = 0x02;
	/// <summary>
	/// 位置信息数据正文长度
	/// </summary>
	public static final short MSG_POS_BASE_LEN = 28 - 1;

	/// <summary>
	/// 通用应答
	/// </summary>
	public static final int CMD_UP_GENERAL_REPLY = 0x0001;

	/// <summary>
	/// 终端注册
	/// </summary>
	public static final int CMD_UP_DEV_REG = 0x0100;

	/// <summary>
	/// 终端登录
	/// </summary>
	public static final int CMD_UP_DEV_LOGIN = 0x0102;

	/// <summary>
	/// 心跳包
	/// </summary>
	public static final int CMD_UP_HEARTBEAT = 0x0002;

	/// <summary>
	/// 上报位置信息
	/// </summary>
	public static final int CMD_UP_POS = 0x0200;

	/// <summary>
	/// 上报位置信息请求
	/// </summary>
	public static final int CMD_UP_REPLY_POS_REQ = 0x0201;

	/// <summary>
	/// 数据透传，上发信息
	/// </summary>
	public static final int CMD_UP_TRANSPARENT = 0x0900;

	/// <summary>
	/// 通用应答
	/// </summary>
	public static final int CMD_DOWN_GENERAL_REPLY = 0x8001;

	/// <summary>
	/// 设备注册应答
	/// </summary>
	public static final int CMD_DOWN_DEV_ERG = 0x8100;

	/// <summary>
	/// 位置信息查询命令
	/// </summary>
	public static final int CMD_DOWN_POS_REQUEST = 0x8201;

	/// <summary>
	/// 文本信息：暂定消息下发
	/// </summary>
	public static final int CMD_TEXT_MSG = 0x8300;
}
