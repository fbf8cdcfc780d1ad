/*
 * Base holder for the fields every protocol command packet shares: SIM number, command id,
 * sequence number, attribute word and sub-packet index and count. Subclasses fix cmdId in their
 * constructors, and encoders and the send task read the fields through the getters. The sequence
 * number is assigned lazily on first read, so a seqId of 0 means "not yet assigned".
 */
package com.zenvetro.sdk.protocol.entity;

import com.zenvetro.sdk.util.FunUtil;

/**
 * 命令数据包基类<br/>
 * 定义了每条对应命令的参数结构
 */
public class CmdParam {
    protected String simNo;
    protected int cmdId;
    protected int seqId;
    protected int attr;

    protected int subIndex = 0;
    protected int subCount = 0;

    public CmdParam() {
        seqId = 0;
        subIndex = 0;
        subCount = 0;
    }

    /**
     * Only cmdId is set here; seqId and the sub-packet fields keep their zero defaults, the same
     * state the no-arg constructor sets explicitly.
     */
    public CmdParam(int cmdId) {
        this.cmdId = cmdId;
    }

    public int getCmdId() {
        return cmdId;
    }

    public void setCmdId(int cmdId) {
        this.cmdId = cmdId;
    }

    public String getSimNo() {
        return simNo;
    }

    public void setSimNo(String simNo) {
        // Any value that is not exactly 12 characters is left-padded with zeros and then cut to
        // its last 12, so "12345" becomes "000000012345" and a longer value keeps only its last 12
        // characters; null is stored unchanged.
        if(simNo != null && simNo.length() != 12) {
            simNo = "000000000000" + simNo;
            simNo = simNo.substring(simNo.length() - 12);
        }

        this.simNo = simNo;
    }

    /**
     * 获取流水号,未设置时自动生成
     * @return 流水号
     */
    public int getSeqId() {
        // Zero counts as unset, so even a seqId explicitly set to 0 is replaced by a generated one
        // on the next read, and that value then sticks.
        if(0 == seqId){
            seqId = FunUtil.getSeqId();
        }
        return seqId;
    }

    /**
     * 设置流水号，一般发送到服务端的请求包由系统自动产生，不需要用户设置
     * @param seqId 流水号
     */
    public void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }

    public int getSubIndex() {
        return subIndex;
    }

    public void setSubIndex(int subIndex) {
        this.subIndex = subIndex;
    }

    public int getSubCount() {
        return subCount;
    }

    public void setSubCount(int subCount) {
        this.subCount = subCount;
    }


}
