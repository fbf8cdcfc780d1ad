/*
 * Static helpers for building messages: a rolling sequence number, tests and clearing of bit
 * flags, an XOR checksum, and a sleep that swallows interrupts.
 */
package com.zenvetro.sdk.util;

import android.util.Log;

public class FunUtil
{
    private static int seqId = 1;

    /**
     * 获取下一个流水号
     */
    public synchronized static int getSeqId()
    {
        // Increments before checking. Starting from 1, the first call returns 2, and after 65535
        // the value wraps to 1, so 0 is never returned.
        ++seqId;
        // 序列号超过最大值时回到1
        if (seqId > 0xFFFF)
        {
            seqId = 1;
        }
        return seqId;
    }

    /**
     * 判断c中是否包含f的全部位
     */
    public static boolean CheckAttr(
        long c,
        long f)
    {
        // An empty mask f always passes.
        if ((c & f) == f)
        {
            return true;
        }
        return false;
    }
    
    public static boolean CheckAttr(
            int c,
            int f)
    {
        if ((c & f) == f)
        {
            return true;
        }
        return false;
    }

    /**
     * 清除c中f对应的位
     */
    public static int UnAttr(
        int c,
        int f)
    {
        return c & ~f;
    }

    /**
     * 计算异或校验码
     */
    public static byte CRCEncoder(
        byte[] data,
        int offset,
        int length)
    {
        // XOR of length bytes starting at offset, so 0x01, 0x02, 0x04 give 0x07. The first byte is
        // read even when length is 0.
        byte checkCode = data[offset++];
        for (int i = 1; i < length; i++)
        {
            checkCode = (byte) (checkCode ^ data[offset++]);
        }
        return checkCode;
    }

    /**
     * 清除c中f对应的位
     */
    public static long UnAttr(
        long c,
        long f)
    {
        return c & ~f;
    }
    /**
     * 调用休眠
     * @param millis 休眠时间（毫秒）
     */
    public static void sleep(long millis){
    	try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt is only logged, so the sleep may end early and the thread's interrupt
			// flag stays cleared.
			Log.d("tag", "调用休眠异常:"+e.getMessage() );
		}
    }

}
