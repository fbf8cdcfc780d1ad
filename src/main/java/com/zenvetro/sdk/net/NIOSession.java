package com.zenvetro.sdk.net;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;

/**
 * 
 * 功能：网路通道管理类<br>
 */
public class NIOSession {		
	private final Object objLock = new Object();
	private Selector selector;
	private SocketChannel socketChannel;	
	private final SocketAddress REMOTE_ADDR;
	
	public NIOSession(String host,int port){
		// The address is resolved once, here, and reused for every connect() call.
		REMOTE_ADDR = new InetSocketAddress(host,port);
	}	
	
	/** 连接服务器 **/	 
    public synchronized boolean connect(){
        boolean done = false;
        try{           
            // 重新连接时先关闭之前的通道
            if(socketChannel != null){
                socketChannel.close();
            }
            socketChannel = SocketChannel.open();
            if(socketChannel != null){
                socketChannel.configureBlocking(false); 
                // In non-blocking mode this call can return before the connection is established;
                // finishConnect() then completes it, and done stays false while it is still pending.
                done = socketChannel.connect(REMOTE_ADDR) || socketChannel.finishConnect();
            }   
        }catch(IOException e){
            Log.i("tag","通道连接异常:"+e.getMessage());        
        }        
        return done;
    }
    
    public void RecvData(){
    	synchronized (objLock) {
			try {				
				// Each call opens a new selector and closes the previous one. connect() must have
				// run first, otherwise socketChannel is null.
				if(selector != null){
					selector.close();
				}
				selector = Selector.open();
				if(selector != null){
					//为socketChannel指定给selector
					socketChannel.register(selector,SelectionKey.OP_READ);
				}
			} catch (IOException e) {				
				e.printStackTrace();
			}				
		}			
    }
    
    public void Test(){    	
    	// Returns quietly if RecvData() has not opened a selector yet or it is closed.
    	if(null == selector || !selector.isOpen())
    		return;    	
    	
    	Set<SelectionKey> selectionKeys = selector.keys();
    	
    	for (SelectionKey key : selectionKeys) {
    		Log.d("tag", "KEY="+key);
		}
    }
}
