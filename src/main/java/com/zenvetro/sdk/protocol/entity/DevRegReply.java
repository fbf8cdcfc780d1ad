/*
 * Holds the server's answer to device registration: the sequence number being answered, a result
 * byte and the token code. The constructor fixes cmdId to the registration-reply command; all
 * other values arrive through the setters.
 */
package com.zenvetro.sdk.protocol.entity;

import com.zenvetro.sdk.protocol.ConstCmd;

/**
 * 设备注册后返回的对应值<br/>
 * 值有成功，失败，如果为成功则要校验tokenCode信息
 */
public class DevRegReply extends CmdParam {
    /**
     * 回应流水号
     */
    private int replySeq;
    /**
     * 操作结果
     */
    private byte result;
    /**
     * 设备鉴权
     */
    private String tokenCode;

    public DevRegReply() {
        super();
        cmdId = ConstCmd.CMD_DOWN_DEV_ERG;
    }

    public int getReplySeq() {
        return replySeq;
    }

    /**
     * The parameter is named replyId but it is stored as replySeq, the sequence number of the
     * request this reply answers.
     */
    public void setReplySeq(int replyId) {
        this.replySeq = replyId;
    }

    public byte getResult() {
        return result;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    public String getTokenCode() {
        return tokenCode;
    }

    public void setTokenCode(String tokenCode) {
        this.tokenCode = tokenCode;
    }
}
