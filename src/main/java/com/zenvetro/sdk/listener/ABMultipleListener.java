package com.zenvetro.sdk.listener;

import com.zenvetro.sdk.protocol.ConstCmd;
import com.zenvetro.sdk.protocol.entity.CmdParam;
import com.zenvetro.sdk.protocol.entity.DevRegReply;
import com.zenvetro.sdk.protocol.entity.GenralReply;
import com.zenvetro.sdk.protocol.entity.MsgInfo;

public abstract class ABMultipleListener implements IMultipleListener {
	
	@Override
	public void OnSendData(CmdParam param, MsgInfo mi, boolean result) {
		switch (param.getCmdId()) {
		// Only a failed login send is reported here, passed to loginHandler as result 1 with the
		// failure message.
		case ConstCmd.CMD_UP_DEV_LOGIN://登录
			if(!result){
				this.loginHandler(1, mi.message);
			}
			break;	
		}
	}

	@Override
	public void OnRecData(MsgInfo mi, CmdParam param) {
		// A null param or a zero mi.flag goes to revErrHandler. Command ids not listed below are
		// ignored.
		if(param == null || mi.flag==0){
			revErrHandler(mi, param);
			return;
		}
		
		switch (param.getCmdId()) {
		case ConstCmd.CMD_DOWN_GENERAL_REPLY:
			generalReplyHandler((GenralReply) param);
			break;	
		case ConstCmd.CMD_DOWN_DEV_ERG:
			DevRegReply regReply = (DevRegReply) param;
			this.devRegHandler(regReply.getResult(),regReply);
			break;			
		}
	}
	
	/**
	 * 系统在收发过程中的异常信息
	 * @param mi
	 * @param param
	 */
	protected abstract void revErrHandler(MsgInfo mi, CmdParam param);
	
	/**登录回复**/
	private void generalReplyHandler(GenralReply reply){
		switch(reply.getReplyCmd()){		
		case ConstCmd.CMD_UP_DEV_LOGIN://登录
			// A general reply to the login is its outcome and is passed on with an empty message.
			this.loginHandler(reply.getResult(), "");
			break;		
		}
	}
	
	/**登录处理**/
	protected abstract void loginHandler(int result,String message);
	/** 注册处理 */
	protected abstract void devRegHandler(int result,DevRegReply reply);
}
