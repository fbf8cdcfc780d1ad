/*
 * Holds the server host and port, the heartbeat period, two position intervals (defaults 30 and
 * 300) and an auto-register switch. It flattens them into an Android Parcel and rebuilds them
 * through CREATOR.
 */
package com.zenvetro.sdk.net;

import android.os.Parcel;
import android.os.Parcelable;

public class GmsConfig implements Parcelable {
	/**
	 * WorkService compares this with the whole seconds since the last send, on a check that runs
	 * every 5 s. With 15, a heartbeat is queued on the first check at least 15 s after the last
	 * outgoing data.
	 */
	private int heartbeat = 15; //心跳包间隔
	private int posInterval = 30;//行驶定位间隔
	private int accInterval = 5*60;//停车定位间隔
	private String host;          //GMS服务器地址
	private int port;  			//GMS服务器端口号		
	private boolean autoReg = true;

	public GmsConfig() {
	}

	/**
	 * 读取区(这里得到的顺序应与write方法中的一致)
	 */
	private GmsConfig(Parcel in) {
		this.heartbeat = in.readInt();
		this.posInterval = in.readInt();
		this.accInterval = in.readInt();
		this.host = in.readString();
		this.port = in.readInt();
		this.autoReg = in.readByte() != 0;
	}

	public static final Parcelable.Creator<GmsConfig> CREATOR = new Parcelable.Creator<GmsConfig>() {
		@Override
		public GmsConfig createFromParcel(Parcel in) {
			return new GmsConfig(in);
		}

		@Override
		public GmsConfig[] newArray(int size) {
			return new GmsConfig[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		// Fields are written in the same order that the Parcel constructor reads them. Changing
		// the order on one side only shifts every later value.
		dest.writeInt(heartbeat);
		dest.writeInt(posInterval);
		dest.writeInt(accInterval);
		dest.writeString(host);
		dest.writeInt(port);
		// The boolean goes out as a single byte, 1 or 0. On reading, any non-zero byte counts as
		// true.
		dest.writeByte((byte) (autoReg ? 1 : 0));
	}
	
	public int getHeartbeat() {
		return heartbeat;
	}  
	
	public void setHeartbeat(int heartbeat) {
		this.heartbeat = heartbeat;
	}			
	
	public int getPosInterval() {
		return posInterval;
	}
	
	public void setPosInterval(int posInterval) {
		this.posInterval = posInterval;
	}
	
	public int getAccInterval() {
		return accInterval;
	}
	
	public void setAccInterval(int accInterval) {
		this.accInterval = accInterval;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public boolean isAutoReg(){
		return this.autoReg;
	}
	
	public void setAutoReg(boolean autoReg){
		this.autoReg = autoReg;
	}
	
}
