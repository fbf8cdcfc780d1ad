/*
 * Reads SendObjTask's static send queues by reflection so tests can inspect what was queued.
 * clear() empties both queues, because otherwise their contents would carry over into the next
 * test.
 */
package com.zenvetro.sdk.task;

import com.zenvetro.sdk.protocol.entity.CmdParam;

import java.util.Queue;

/**
 * 测试用：读取并清空SendObjTask的静态发送队列
 */
public class Queues {
	public static Queue<CmdParam> normal() {
		return get("QUEUE_MSG");
	}

	public static Queue<CmdParam> force() {
		return get("QUEUE_FORCE_MSG");
	}

	public static void clear() {
		normal().clear();
		force().clear();
	}

	@SuppressWarnings("unchecked")
	private static Queue<CmdParam> get(String name) {
		try {
			java.lang.reflect.Field f = SendObjTask.class.getDeclaredField(name);
			// setAccessible lets the field be read whatever its access modifier; a missing field
			// becomes an AssertionError.
			f.setAccessible(true);
			return (Queue<CmdParam>) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
