/*
 * Readers use only the first flag bytes of dataArr, as the codec tests do. On failure flag is -1
 * and message says why.
 */
package com.zenvetro.sdk.protocol.entity;

/**
 * 收发的数据包<br/>
 * flag为数据包长度，解析失败时为-1
 */
public class MsgInfo {
    /**
     * 数据包内容
     */
    public byte[] dataArr;
    /**
     * 数据包长度或处理结果标识
     */
    public int flag = 0;
    /**
     * 处理结果信息
     */
    public String message;

    public MsgInfo(byte[] dataArr) {
        this.dataArr = dataArr;
    }

    public byte[] getDataArr() {
        return dataArr;
    }
}
