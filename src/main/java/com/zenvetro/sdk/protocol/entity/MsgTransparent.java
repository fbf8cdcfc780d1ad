/*
 * Carries a pass-through upload as a message type and raw bytes. The encoder writes one type byte
 * followed by the content unchanged: type 0x41 with 01 02 03 gives the body 41010203. The
 * constructor fixes the command id.
 */
package com.zenvetro.sdk.protocol.entity;

import com.zenvetro.sdk.protocol.ConstCmd;

/**
 * 数据透传上发信息
 */
public class MsgTransparent extends CmdParam {
    /**
     * 透传消息类型
     */
    private int msgType;
    /**
     * 透传消息内容
     */
    private byte[] content;

    public MsgTransparent() {
        super();
        // Every instance starts with command id 2304 (0x0900).
        cmdId = ConstCmd.CMD_UP_TRANSPARENT;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
