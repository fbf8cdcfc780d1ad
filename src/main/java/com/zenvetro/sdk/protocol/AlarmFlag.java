package com.zenvetro.sdk.protocol;

/// <summary>
/// 报警标识
/// </summary>
public class AlarmFlag {
	/// <summary>
	/// 紧急
	/// </summary>
	public static final long URGENT = 1;
	/// <summary>
	/// 超速
	/// </summary>
	public static final long SPEEDING = 1 << 1;
	/// <summary>
	/// 危险预警
	/// </summary>
	public static final long DANGER_WARNING = 1 << 3;
}
