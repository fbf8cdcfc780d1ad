package com.zenvetro.sdk.protocol.entity;

/**
 * 回复服务端点定位请求的位置包
 */
public class ReplyPosReq extends GpsInfo {

    private int replySeq;

    public ReplyPosReq(int replySeq) {
        super();
        this.replySeq = replySeq;
        // This replaces the 512 set by GpsInfo. replySeq is fixed at construction.
        cmdId = 513;
    }

    public int getReplySeq() {
        return replySeq;
    }
}
