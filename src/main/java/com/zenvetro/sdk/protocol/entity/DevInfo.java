/*
 * Device registration data plus the token code, sent as the login command and passable between
 * Android components as a Parcelable. writeToParcel and the private Parcel constructor must keep
 * the same field order (sim number, token, province, city, remark, client id, color, vin), because
 * a Parcel is read back strictly in write order. Reading goes through this() so cmdId is set to
 * the login command again and through setSimNo so the sim number is padded. clone is the shallow
 * Object.clone, so both copies share the same String instances.
 */
package com.zenvetro.sdk.protocol.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvetro.sdk.protocol.ConstCmd;

/**
 * 设备注册信息，通过基类增加了鉴权码
 */
public class DevInfo extends DevRegParam implements Parcelable, Cloneable {

    /**
     * 鉴权码
     */
    private String tokenCode;

    public DevInfo() {
        super();
        // Overrides whatever command id the superclass constructor set, so every DevInfo is a
        // login command unless changed later.
        cmdId = ConstCmd.CMD_UP_DEV_LOGIN;
    }

    /**
     * 获取设备鉴权码
     * @return 鉴权码
     */
    public String getTokenCode() {
        return tokenCode;
    }

    public void setTokenCode(String tokenCode) {
        this.tokenCode = tokenCode;
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        // A field-by-field copy; String fields are immutable, so sharing them between the copies
        // has no side effects.
        return super.clone();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        //写入simno
        out.writeString(getSimNo());
        // From here on the order must match the reads in DevInfo(Parcel); adding a field means
        // adding it at the same position in both places.
        out.writeString(tokenCode);
        out.writeInt(provinceId);
        out.writeInt(cityId);
        out.writeString(remark);
        out.writeString(clientId);
        out.writeByte(color);
        out.writeString(vin);
    }

    /**
     * 使外部类得以构建DevInfo对象实例
     */
    public static final Parcelable.Creator<DevInfo> CREATOR
            = new Parcelable.Creator<DevInfo>() {
        @Override
        public DevInfo createFromParcel(Parcel in) {
            return new DevInfo(in);
        }

        @Override
        public DevInfo[] newArray(int size) {
            return new DevInfo[size];
        }

    };

    /**
     * 读取区(这里得到的顺序应与write方法中的一致)
     * @param in
     */
    private DevInfo(Parcel in) {
        // this() restores cmdId, which is not part of the parcel.
        this();
        // Using setSimNo rather than the field applies the 12-character padding to the value read
        // back.
        setSimNo(in.readString());
        this.tokenCode = in.readString();
        this.provinceId = in.readInt();
        this.cityId = in.readInt();
        this.remark = in.readString();
        this.clientId = in.readString();
        this.color = in.readByte();
        this.vin = in.readString();
    }


}
