/*
 * General server reply holding the answered sequence number, the answered command and a short
 * result code. Unlike the other entities it sets no command id by default; the no-arg constructor
 * leaves cmdId at 0, so callers use the int constructor or setCmdId.
 */
package com.zenvetro.sdk.protocol.entity;

/**
 * 通用服务回应包
 */
public class GenralReply extends CmdParam {
    /**
     * 回应流水号
     */
    private int replyId;

    /**
     * 回应结果，成功或失败
     */
    private short result;

    /**
     * 回应的命令
     */
    private int replyCmd;

    public GenralReply() {
        super();
    }

    public GenralReply(int cmdId) {
        super(cmdId);
    }

    public int getReplyId() {
        return replyId;
    }

    public void setReplyId(int replyId) {
        this.replyId = replyId;
    }

    public short getResult() {
        return result;
    }

    public void setResult(short result) {
        this.result = result;
    }

    public int getReplyCmd() {
        return replyCmd;
    }

    public void setReplyCmd(int replyCmd) {
        this.replyCmd = replyCmd;
    }
}
