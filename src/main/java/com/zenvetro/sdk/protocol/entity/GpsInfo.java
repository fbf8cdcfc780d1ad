/*
 * Position upload parameters: alarm and state words, latitude and longitude, altitude, speed,
 * direction, time, and optional attached bytes. The constructor fixes cmdId to the position-upload
 * command. The attachment can only be given at construction and has no setter; the no-arg form
 * passes null.
 */
package com.zenvetro.sdk.protocol.entity;

import com.zenvetro.sdk.protocol.ConstCmd;

import java.util.Date;

/**
 * 定位包上传参数
 */
public class GpsInfo extends CmdParam {
    private long alarm;
    private long state;
    private double lat;
    private double lng;
    private int high;
    private float speed;
    private short dir;
    /**
     * The Date is stored by reference, so later changes to the caller's Date object show up here.
     */
    private Date upTime;
    private byte[] attach;

    /**
     * The array is kept by reference, not copied; the caller must not reuse it while this object
     * is queued.
     */
    public GpsInfo(byte[] attach) {
        super();
        this.attach = attach;
        cmdId = ConstCmd.CMD_UP_POS;
    }

    public GpsInfo() {
        this(null);
    }

    public long getAlarm() {
        return alarm;
    }

    public void setAlarm(long alarm) {
        this.alarm = alarm;
    }

    public long getState() {
        return state;
    }

    public void setState(long state) {
        this.state = state;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getHigh() {
        return high;
    }

    public void setHigh(int high) {
        this.high = high;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public short getDir() {
        return dir;
    }

    public void setDir(short dir) {
        this.dir = dir;
    }

    public Date getUpTime() {
        return upTime;
    }

    public void setUpTime(Date upTime) {
        this.upTime = upTime;
    }

    public byte[] getAttach() {
        return attach;
    }
}
