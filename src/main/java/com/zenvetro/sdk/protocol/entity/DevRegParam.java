/*
 * Holds the values of a device registration request: province and city ids, a remark, a client id,
 * a plate colour byte and a vehicle id, with plain getters and setters. The constructor sets cmdId
 * after super(), so it overrides whatever CmdParam's own constructor left there. The fields are
 * protected rather than private, so subclasses can read them directly.
 */
package com.zenvetro.sdk.protocol.entity;

import com.zenvetro.sdk.protocol.ConstCmd;

/**
 * 设备注册参数
 */
public class DevRegParam extends CmdParam {
    /**
     * 省域ID
     */
    protected int provinceId;
    /**
     * 市县域ID
     */
    protected int cityId;
    /**
     * 制造商和型号
     */
    protected String remark;
    /**
     * 终端ID
     */
    protected String clientId;
    /**
     * 车牌颜色
     */
    protected byte color;
    /**
     * 车辆识别码
     */
    protected String vin;

    public DevRegParam() {
        super();
        // Every instance starts with command id 256 (0x0100).
        cmdId = ConstCmd.CMD_UP_DEV_REG;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public byte getColor() {
        return color;
    }

    public void setColor(byte color) {
        this.color = color;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }
}
