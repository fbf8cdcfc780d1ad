/*
 * Packs values into byte arrays and reads them back, with multi-byte integers in big-endian order,
 * and renders bytes as uppercase hex. Each writer takes a buffer and a start index and returns the
 * index just past what it wrote, so calls can be chained to build a message field by field.
 */
package com.zenvetro.sdk.util;

import java.io.UnsupportedEncodingException;

/**
 * 基本数据类型转换
 */
public class BitConverter
{

    /**
     * Uppercase hex digits, indexed by nibble value 0 to 15.
     */
    public static final char[] HEX_C_ARR = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * 计算字符串GBK编码后的字节数
     * 
     * @param str
     * @return
     */
    public static short gbkWordCount(String str)
    {
        short len = 0;
        try
        {
            // Byte length in GBK. The short cast wraps lengths above 32767, and 0 is returned if
            // the encoding fails.
            len = (short) str.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return len;
    }

    /**
     * 2个字节表示的短整型转换成byte[]
     * 
     * @param dataArr
     * @param val
     * @param index
     * @return
     */
    public static int usToBit(byte[] dataArr, int val, int index)
    {
        // Writes the low 16 bits high byte first, so 0x1234 gives 0x12 then 0x34; any higher bits
        // of val are dropped.
        dataArr[index++] = (byte) (val >> 8);
        dataArr[index++] = (byte) (val & 0xFF);
        return index;
    }

    public static int uiToBit(byte[] dataArr, long val, int index)
    {
        // Writes the low 32 bits of val, most significant byte first, so 0x12345678 becomes 12 34
        // 56 78.
        dataArr[index++] = (byte) (val >> 24);
        dataArr[index++] = (byte) ((val & 0xFF0000) >> 16);
        dataArr[index++] = (byte) ((val & 0xFF00) >> 8);
        dataArr[index++] = (byte) (val & 0xFF);
        return index;
    }

    /**
     * 将GBK格式字符串转成byte[]
     * 
     * @param val
     * @return
     */
    public static byte[] gbkToBit(String val)
    {
        byte[] src = null;
        try
        {
            // Stays null if GBK is unavailable, which the overload below checks for.
            src = val.getBytes("GBK");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return src;
    }

    /**
     * 将GBK字符串转成byte[] 写入dataArr，空间不足时不写入
     * 
     * @param dataArr
     * @param val
     * @param index
     * @return
     */
    public static int gbkToBit(byte[] dataArr, String val, int index)
    {
        byte[] src = gbkToBit(val);
        if (src == null)
        {
            // Encoding failure returns 0 rather than an index.
            return 0;
        }

        // Copies only when the whole string fits. The index still advances by its length, so a
        // result greater than dataArr.length shows the buffer was too small.
        if (src.length <= dataArr.length - index)
        {
            System.arraycopy(src, 0, dataArr, index, src.length);
        }
        index += src.length;
        return index;
    }

    public static int BCDToBit(byte[] dataArr, String val, int index)
    {
        // Pads odd lengths with a leading zero so the digits pair up: "123" becomes "0123" and
        // writes 0x01, 0x23.
        if (val.length() % 2 != 0)
        {
            val = "0" + val;
        }
        for (int i = 0; i < val.length(); i++)
        {
            // The first digit of each pair goes into the high nibble. The loop counter is also
            // advanced inside the body, so each pass consumes two characters; characters are taken
            // as decimal digits.
            dataArr[index] = (byte) ((val.charAt(i++) - '0') << 4);
            dataArr[index++] |= val.charAt(i) - '0';
        }
        return index;
    }

    /**
     * 将byte[]转换为16进制的字符串
     * 
     * @param arr
     * @return
     */
    public static String bitToHex(byte[] arr)
    {
        StringBuilder sbStr = new StringBuilder(arr.length * 2);
        for (byte b : arr)
        {
            // Masking before the shift keeps the sign of negative bytes out, so (byte)0xA5 gives
            // "A5".
            sbStr.append(HEX_C_ARR[((b & 0xF0) >> 4) % HEX_C_ARR.length]).append(HEX_C_ARR[(b & 0xF) % HEX_C_ARR.length]);
        }
        return sbStr.toString();
    }

    public static String bitToHex(byte[] arr, int index, int len)
    {
        StringBuilder sbStr = new StringBuilder(arr.length * 2);
        // len becomes the end bound, so the bytes from index to index+len-1 are converted.
        len += index;
        for (int i = index; i < len; i++)
        {
            sbStr.append(HEX_C_ARR[((arr[i] & 0xF0) >> 4) % HEX_C_ARR.length]).append(HEX_C_ARR[(arr[i] & 0xF) % HEX_C_ARR.length]);
        }
        return sbStr.toString();
    }

    public static long toUInt(byte[] dataArr, int index)
    {
        // The first byte is widened to long before the 24-bit shift, so results above 0x7FFFFFFF
        // stay positive; FF FF FF FF gives 4294967295.
        long attr = (((long) (dataArr[index++] & 0XFF)) << 24);
        attr |= (((dataArr[index++] & 0XFF) << 16));
        attr |= (((dataArr[index++] & 0XFF) << 8));
        attr |= ((dataArr[index++] & 0XFF));
        return attr;
    }

    public static int toUShort(byte[] dataArr, int index)
    {
        // Result ranges from 0 to 65535, read high byte first.
        int attr = ((dataArr[index++] & 0XFF) << 8);
        attr |= (dataArr[index++] & 0XFF);
        return attr;
    }
}
