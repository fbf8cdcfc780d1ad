/*
 * Decodes one incoming packet held in MsgInfo. choosePath reads the command id, attribute and
 * sequence number from the fixed header, passes the body offset to a per-command helper, then
 * copies the header fields onto the object that helper returned. Helpers may queue replies through
 * SendObjTask and update the shared DevInfo and TcpSession, for example storing the token after
 * registration or setting the logged-in bit. mi.flag is read as the packet's total length, from
 * head mark to tail mark, and is overwritten with -1 when decoding fails.
 */
package com.zenvetro.sdk.protocol.codec.impl;

import android.util.Log;

import com.zenvetro.sdk.net.GmsConfig;
import com.zenvetro.sdk.net.TcpSession;
import com.zenvetro.sdk.protocol.ConstCmd;
import com.zenvetro.sdk.protocol.codec.IDecoder;
import com.zenvetro.sdk.protocol.entity.CmdParam;
import com.zenvetro.sdk.protocol.entity.DevInfo;
import com.zenvetro.sdk.protocol.entity.DevRegReply;
import com.zenvetro.sdk.protocol.entity.GenralReply;
import com.zenvetro.sdk.protocol.entity.MsgInfo;
import com.zenvetro.sdk.protocol.entity.TextMsg;
import com.zenvetro.sdk.task.SendObjTask;
import com.zenvetro.sdk.util.BitConverter;
import com.zenvetro.sdk.util.ConfigUtil;
import com.zenvetro.sdk.util.FunUtil;

import java.io.UnsupportedEncodingException;

public class DecoderImpl implements IDecoder {
	/**
	 * Device record shared with the sender: registration replies write its token, and failed
	 * logins clone it to register again.
	 */
	private DevInfo dev;
	/**
	 * Session whose flag bits record the login state.
	 */
	private TcpSession session;

	public DecoderImpl(TcpSession session, DevInfo dev) {
		this.session = session;
		this.dev = dev;
	}

	@Override
	public CmdParam choosePath(MsgInfo mi) {
		CmdParam recvObj = null;

		try {
			// Header layout: 0 head mark, 1-2 command id, 3-4 attribute, 5-10 SIM number, 11-12
			// sequence number; the body starts at 13.
			int index = 1;
			int cmdId = BitConverter.toUShort(mi.dataArr, index);
			index += 2;
			int attr = BitConverter.toUShort(mi.dataArr, index);
			// Skips the two attribute bytes and the six SIM number bytes, landing on the sequence
			// number at 11.
			index += 8;
			int seqId = BitConverter.toUShort(mi.dataArr, index);
			index += 2;

			// 判断子包
			if (FunUtil.CheckAttr(attr, ConstCmd.MSG_SUB_SIGN)) {
				// Sub-packets carry a 4-byte count and index before the body, so the body offset
				// moves from 13 to 17.
				index += ConstCmd.MSG_HEAD_SUB_LEN;
			}

			switch (cmdId) {
			case ConstCmd.CMD_TEXT_MSG:// 信息下发
			{
				recvObj = doTextMsgReply(index, mi, cmdId, seqId);
			}
				break;
			case ConstCmd.CMD_DOWN_GENERAL_REPLY: {
				GenralReply reply = resolveDownReply(index, mi);
				// 如果是登录应答，单独处理
				if (reply.getReplyCmd() == ConstCmd.CMD_UP_DEV_LOGIN) {
					// Reads the same body again to set or clear the session's logged-in bit.
					doLoginRelpy(index, mi);
				}

				// 心跳不回调
				if (reply.getReplyCmd() != ConstCmd.CMD_UP_HEARTBEAT) {
					recvObj = reply;
				}
			}
				break;
			case ConstCmd.CMD_DOWN_DEV_ERG: {
				recvObj = doDevRegReply(index, mi);
			}
				break;
			case ConstCmd.CMD_DOWN_POS_REQUEST: {
				// Position queries have no body to read; the bare command object is what reaches
				// the caller.
				recvObj = new CmdParam(cmdId);
			}
				break;
			default: {
				// Unknown commands are answered with result 3 (not supported), and recvObj stays
				// null.
				doGeneralReply(cmdId, seqId, ConstCmd.P_RESULT_NOT);
			}
				break;
			}

			if (recvObj != null) {
				recvObj.setCmdId(cmdId);
				recvObj.setAttr(attr);
				// Rewinds to the SIM number at 5 to copy the header fields onto whichever object
				// the helper produced.
				index = 5;
				recvObj.setSimNo(BitConverter.bitToHex(mi.dataArr, index, 6));
				index += 6;

				recvObj.setSeqId(seqId);
				// Steps over the sequence bytes so index reaches 13, where a sub-packet's count
				// and index sit.
				index += 2;

				if (FunUtil.CheckAttr(attr, ConstCmd.MSG_SUB_SIGN)) {
					recvObj.setSubCount(BitConverter.toUShort(mi.dataArr, index));
					index += 2;
					recvObj.setSubIndex(BitConverter.toUShort(mi.dataArr, index));
					index += 2;
				}
			}

		} catch (Exception e) {
			// A flag of -1 tells the caller the packet failed, and the message keeps the exception
			// text.
			mi.flag = -1;
			mi.message = "数据包解析异常" + e.getMessage();
			Log.d("tag", String.format("消息数据处理异常:%s", e.getMessage()));
		}

		return recvObj;
	}

	/**
	 * 信息回复
	 * 
	 * @param index
	 * @param mi
	 * @param cmdId
	 * @param seqId
	 * @return
	 */
	private TextMsg doTextMsgReply(int index, MsgInfo mi, int cmdId, int seqId) {
		TextMsg msg = null;
		try {
			msg = new TextMsg();
			// The body is one flag byte followed by GBK text that runs up to the check byte.
			msg.setFlag(mi.dataArr[index++]);
			// The text length is the packet length minus the 15 header and trailer bytes and the
			// flag byte, so a 26-byte packet yields 10 bytes of text.
			int len = mi.flag - ConstCmd.MSG_DEFAULT_LEN - 1;
			msg.setContent(new String(mi.dataArr, index, len, "gbk"));
		} catch (UnsupportedEncodingException e) {
			mi.flag = -1;
			mi.message = "内容编码失败:" + e.getMessage();
		}

		// 调方法返回通用应答
		doGeneralReply(cmdId, seqId, msg == null ? ConstCmd.P_RESULT_FAIL : ConstCmd.P_RESULT_OK);

		return msg;
	}

	/**
	 * 设备注册应答
	 * 
	 * @param index
	 * @param mi
	 * @return
	 */
	private DevRegReply doDevRegReply(int index, MsgInfo mi) {
		DevRegReply reply = new DevRegReply();
		// Body: acknowledged sequence number (2 bytes), result (1 byte), then, on success, the
		// token up to the check byte.
		reply.setReplySeq(BitConverter.toUShort(mi.dataArr, index));
		index += 2;
		reply.setResult(mi.dataArr[index++]);

		// 注册成功保存鉴权码
		if (reply.getResult() == ConstCmd.P_RESULT_OK) {
			// The token length leaves out the check byte and the tail mark, hence mi.flag - index
			// - 2.
			String tokenCode = new String(mi.dataArr, index, mi.flag - index - 2);
			if (tokenCode != null) {
				// NUL characters become '0', and any copy of the device's SIM number is removed
				// before the token is stored on both objects.
				tokenCode = tokenCode.replace(new String(new byte[1]), "0");
				tokenCode = tokenCode.replace(dev.getSimNo(), "");
				dev.setTokenCode(tokenCode);
				reply.setTokenCode(tokenCode);
			}
			// Hands the updated device to SendObjTask.forceSend right after the token is stored.
			SendObjTask.forceSend(dev);
		}

		return reply;
	}

	/**
	 * 登录应答
	 * 
	 * @param index
	 * @param mi
	 */
	protected void doLoginRelpy(int index, MsgInfo mi) {
		GenralReply reply = resolveDownReply(index, mi);
		if (reply.getResult() == ConstCmd.P_RESULT_OK) {
			// OR-ing sets the logged-in bit without disturbing the session's other state bits.
			session.setFlag(session.getFlag() | TcpSession.STATE_LOINGED);// 登录标识位
		} else {
			// 登录失败且开启自动注册的，重新注册设备
			try {
				GmsConfig config = ConfigUtil.GetGmsCofing();
				// Registers again only when automatic registration is on and the millisecond clock
				// exceeds session.getSendTime() by more than 5.
				if (config.isAutoReg() && (System.currentTimeMillis() - session.getSendTime() > 5)) {
					// A clone carries the registration command id, so the shared dev object keeps
					// its own command id.
					DevInfo regDev = (DevInfo) dev.clone();
					regDev.setCmdId(ConstCmd.CMD_UP_DEV_REG);
					SendObjTask.forceSend(regDev);
				}
			} catch (CloneNotSupportedException e) {
				Log.d("tag", "设备注册对象复制异常:" + e.getMessage());
			}

			// The logged-in bit is cleared on every failed login, whether or not a registration
			// was sent.
			session.setFlag(FunUtil.UnAttr(session.getFlag(), TcpSession.STATE_LOINGED));
		}
	}

	/**
	 * 通用应答-服务端
	 * 
	 * @param index
	 * @param mi
	 * @return
	 */
	private GenralReply resolveDownReply(int index, MsgInfo mi) {
		// Body: acknowledged sequence number, acknowledged command id, result byte; the object is
		// tagged with the downward general-reply id.
		GenralReply reply = new GenralReply(ConstCmd.CMD_DOWN_GENERAL_REPLY);
		reply.setReplyId(BitConverter.toUShort(mi.dataArr, index));
		index += 2;
		reply.setReplyCmd(BitConverter.toUShort(mi.dataArr, index));
		index += 2;
		// The byte is taken as 0..255, never negative.
		reply.setResult((short) (mi.dataArr[index] & 0xFF));
		return reply;
	}

	/**
	 * 通用应答-客户端
	 * 
	 * @param replyCmd
	 * @param replyId
	 * @param result
	 */
	private void doGeneralReply(int replyCmd, int replyId, short result) {
		// Builds an upward acknowledgement that echoes the received command id and sequence
		// number, then queues it through SendObjTask.putData.
		GenralReply reply = new GenralReply(ConstCmd.CMD_UP_GENERAL_REPLY);
		reply.setReplyCmd(replyCmd);
		reply.setReplyId(replyId);
		reply.setResult(result);
		SendObjTask.putData(reply);
	}
}
