/*
 * Holds a text message's flag and content. The same class serves text decoded from the platform
 * and text the device encodes, and the encoded body is the flag as one byte followed by the
 * content bytes.
 */
package com.zenvetro.sdk.protocol.entity;

import com.zenvetro.sdk.protocol.ConstCmd;

/**
 * 文本信息，标识取值见MsgFlag
 */
public class TextMsg extends CmdParam {
    /**
     * 信息标识
     */
    private long flag;
    /**
     * 信息内容
     */
    private String content;

    public TextMsg() {
        super();
        // Every instance starts with command id 33536 (0x8300).
        cmdId = ConstCmd.CMD_TEXT_MSG;
    }

    public long getFlag() {
        return flag;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
