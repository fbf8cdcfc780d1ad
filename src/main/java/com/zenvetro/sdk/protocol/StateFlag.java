package com.zenvetro.sdk.protocol;

/// <summary>
/// 状态标识
/// </summary>
public class StateFlag {
	/// <summary>
	/// ACC
	/// </summary>
	public static final long URGENT = 1;
	/// <summary>
	/// 定位
	/// </summary>
	public static final long SPEEDING = 1 << 1;
	/// <summary>
	/// 操作方式
	/// </summary>
	public static final long DANGER_WARNING = 1 << 3;
}
