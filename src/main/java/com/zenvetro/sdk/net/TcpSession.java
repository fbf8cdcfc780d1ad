/*
 * Owns one blocking TCP socket to the server, its two streams, a bit flag for connection and login
 * state, the time of the last send and a SIM number kept at 12 characters. connect() builds a
 * fresh socket only while the flag is 0. A failed write, a failed read or end of stream calls
 * shutdown(), which sets the flag back to 0, so the next connect() starts over.
 */
package com.zenvetro.sdk.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 
 * 功能：网络通道管理类<br>
 */
public class TcpSession {
	/**
	 * These are bits of stateFlag, and 0 means no usable connection. connect() sets the flag to
	 * exactly STATE_CONNECTED, and callers OR in the login bits.
	 */
	public final static short STATE_CONNECTED = 1;
	public final static short STATE_LOINING = 2;
	public final static short STATE_LOINGED = 4;

	private Socket socket;
	private final Object objLock = new Object();
	/**
	 * This is updated only after a write and flush succeed. Heartbeat timing reads it.
	 */
	private long sendTime = 0; // 最后一次数据发送时间
	private short stateFlag = 0; // 通道状态标志
	private String simNo; //SIM卡号
	
	private InputStream reader; //接收数据流
	private OutputStream writer;//发送数据流

	/**
	 * 构造函数，初始化socket对象
	 */
	public TcpSession() {
		try {
			this.initSocket();
		} catch (Exception e) {
			Log.d("tag","初始创建socket对象异常："+e.getMessage());
		}
	}

	/** 发送数据 **/
	public boolean sendData(byte[] data) {
		return this.sendData(data, 0, data.length);
	}

	public boolean sendData(byte[] data, int offset, int len) {
		if (data == null)
			return false;
		synchronized (objLock) {										
			try {				
				// While the flag is 0 nothing is written, yet the method still returns true.
				if (stateFlag != 0 && !socket.isOutputShutdown()) {
					writer.write(data, offset, len);
					writer.flush();
					sendTime = System.currentTimeMillis();
				}
			} catch (IOException e) {
				// An I/O error closes the whole connection and reports false.
				this.shutdown();				
				Log.d("tag","数据发异常："+e.getMessage());
				return false;
			}
		}		
		return true;
	}

	/** 接收数据 **/
	public int recvData(byte[] data) {
		int len = -1;		
		try {
			if (reader != null && !socket.isInputShutdown()) {				
				len = reader.read(data);	
			}
		} catch (IOException e) {
			Log.d("tag","数据接收异常："+e.getMessage());
		}
		// A return of -1 covers a missing stream, shut-down input, a read error and a peer that
		// closed. In each case the connection is shut down.
		if(len==-1){
			this.shutdown();
		}

		return len;
	}

	/** 连接服务器，成功返回true否则返回false **/ 
	public synchronized boolean connect(String host, int port) {
		try {
			// A non-zero flag counts as already connected, so the socket is left untouched.
			if (stateFlag != 0) {
				return true;
			}

			// A closed Socket cannot connect again, so every attempt uses a new one.
			this.initSocket();
			if (!socket.isConnected() || stateFlag == 0) {
				// The attempt blocks for up to 30000 ms before it fails with an exception, which
				// is logged, and then false is returned.
				socket.connect(new InetSocketAddress(host, port), 30000);		
			}
			
			if (socket.isConnected() && !socket.isClosed()) {
				reader = socket.getInputStream();
				writer = socket.getOutputStream();
				// Assigning rather than OR-ing clears any login bits left from an earlier
				// connection.
				stateFlag = STATE_CONNECTED;
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			Log.i("tag",e.getMessage());
		}
		return false;
	}

	/** 关闭连接通道 **/
	public boolean shutdown() {
		try {			
			synchronized (objLock) {
				if (stateFlag == 0) {
					return true;
				}
				// The flag is cleared under the same lock that sendData holds, so no write can
				// start once closing begins.
				stateFlag = 0;

				if (socket != null) {
					if (!socket.isInputShutdown()) {
						socket.shutdownInput();
					}
					if (!socket.isOutputShutdown()) {
						socket.shutdownOutput();
					}
					
					try{
						if (reader != null) {			
							reader.close(); 
						}	
						if (writer != null) {			
							writer.close(); 
						}
					}catch(Exception ex){						
						Log.d("tag", "通道关闭异常："+ex.getMessage());
					}

					if (!socket.isClosed()) {
						socket.close();
					}			
					
					return true;
				}
			}
		} catch (Exception e) {
			Log.d("tag", "连接关闭异常："+e.getMessage());
			return false;
		}		
		return true;
	}

	/**
	 * 初始化socket对象
	 * 
	 * @throws IOException
	 */
	private void initSocket() throws IOException {
		if (socket != null && !socket.isClosed()) {
			socket.close();
		}

		socket = new Socket();
		socket.setReceiveBufferSize(256);
		socket.setSendBufferSize(1024);
		socket.setReuseAddress(true);
	}

	public boolean isConnect() {
		// Socket.isConnected() stays true after close, hence the extra isClosed() check.
		if (socket.isConnected() && !socket.isClosed()) {
			return true;
		}
		return false;
	}

	public long getSendTime() {
		return sendTime;
	}

	public short getFlag() {
		return stateFlag;
	}

	public void setFlag(int flag) {
		stateFlag = (short) flag;
	}
	
	public String getSimNo() {
		return simNo;
	}
	
	 public void setSimNo(String simNo){
		 // A non-null number that is not 12 characters long is padded with zeros and then cut to
		 // its last 12. For example, "12345" becomes "000000012345", and a 14-character number
		 // keeps its last 12.
		 if(simNo != null && simNo.length()!= 12){
	    		simNo = "000000000000"+simNo;
	    		simNo = simNo.substring(simNo.length()-12);
	    	}
		 this.simNo = simNo;
	    }	
}
