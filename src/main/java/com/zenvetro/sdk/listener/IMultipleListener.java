package com.zenvetro.sdk.listener;

import com.zenvetro.sdk.protocol.entity.CmdParam;
import com.zenvetro.sdk.protocol.entity.DevInfo;
import com.zenvetro.sdk.protocol.entity.MsgInfo;

/** 
 * 功能：异步事件监听器  <br/>
 */
public interface IMultipleListener {	
	/**发送数据处理**/
	public void OnSendData(CmdParam param,MsgInfo mi,boolean result);
	/**数据接收**/
	public void OnRecData(MsgInfo mi,CmdParam param);
	/**通道事件处理**/
	public void OnConnect(DevInfo dev, boolean result, short flag);
}
