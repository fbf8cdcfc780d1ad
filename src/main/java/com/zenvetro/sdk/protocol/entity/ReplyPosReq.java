package com.zenvetro.sdk.protocol.entity;

import com.zenvetro.sdk.protocol.ConstCmd;

/**
 * 回复服务端点定位请求的位置包
 */
public class ReplyPosReq extends GpsInfo {

    private int replySeq;

    public ReplyPosReq(int replySeq) {
        super();
        this.replySeq = replySeq;
        // This replaces the command id set by GpsInfo. replySeq is fixed at construction.
        cmdId = ConstCmd.CMD_UP_REPLY_POS_REQ;
    }

    public int getReplySeq() {
        return replySeq;
    }
}
