package com.zenvetro.sdk.protocol;

/// <summary>
/// 消息下发标识
/// </summary>
public class MsgFlag {
	/// <summary>
	/// 紧急
	/// </summary>
	public static final long URGENT = 1;
	/// <summary>
	/// 展示
	/// </summary>
	public static final long DISPLAY = 1 << 1;
	/// <summary>
	/// 读播
	/// </summary>
	public static final long READ_PLAY = 1 << 2;
	/// <summary>
	/// 广告
	/// </summary>
	public static final long AD = 1 << 3;
	/// <summary>
	/// 故障
	/// </summary>
	public static final long FAULT = 1 << 4;
}
