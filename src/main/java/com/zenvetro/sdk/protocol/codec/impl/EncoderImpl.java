/*
 * Encodes command objects into framed packets. choosePath picks a body builder by command id. Each
 * builder allocates a buffer twice the unescaped packet size, writes the body from offset 13 and
 * leaves the body's end offset in mi.flag. choosePath then fills the 13-byte header in front of
 * the body, appends the check byte and tail mark, escapes everything between the two marks in
 * place, and stores the final packet length in mi.flag. A flag of -1 marks a command that could
 * not be encoded.
 */
package com.zenvetro.sdk.protocol.codec.impl;

import com.zenvetro.sdk.protocol.ConstCmd;
import com.zenvetro.sdk.protocol.codec.IEncoder;
import com.zenvetro.sdk.protocol.entity.CmdParam;
import com.zenvetro.sdk.protocol.entity.DevInfo;
import com.zenvetro.sdk.protocol.entity.DevRegParam;
import com.zenvetro.sdk.protocol.entity.GenralReply;
import com.zenvetro.sdk.protocol.entity.GpsInfo;
import com.zenvetro.sdk.protocol.entity.MsgInfo;
import com.zenvetro.sdk.protocol.entity.MsgTransparent;
import com.zenvetro.sdk.protocol.entity.ReplyPosReq;
import com.zenvetro.sdk.protocol.entity.TextMsg;
import com.zenvetro.sdk.util.BitConverter;
import com.zenvetro.sdk.util.FunUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class EncoderImpl implements IEncoder {

	// 时间格式
	private static final DateFormat UP_TIME_FORMAT = new SimpleDateFormat("yyMMddHHmmss");

	@Override
	public MsgInfo choosePath(CmdParam sendObj) {
		MsgInfo result = null;
		// Every body starts right after the 13-byte header, which is the head mark plus 12 header
		// bytes.
		int index = ConstCmd.MSG_DATA_START_INDEX;

		try {
			switch (sendObj.getCmdId()) {
			case ConstCmd.CMD_UP_HEARTBEAT:
				// Heartbeats have no body, so flag 13 is the header end; after framing, the packet
				// is 15 bytes when nothing needs escaping.
				result = new MsgInfo(new byte[escapeLen(ConstCmd.MSG_DEFAULT_LEN)]);
				result.flag = index;
				break;
			case ConstCmd.CMD_UP_TRANSPARENT: {
				result = upMsgTransparent(index, (MsgTransparent) sendObj);
			}
				break;
			case ConstCmd.CMD_UP_POS: {
				result = upGpsInfo(index, (GpsInfo) sendObj);
			}
				break;
			case ConstCmd.CMD_UP_REPLY_POS_REQ: {
				result = upReplyPosReq(index, (ReplyPosReq) sendObj);
			}
				break;
			case ConstCmd.CMD_UP_DEV_LOGIN: {
				result = devLogin(index, (DevInfo) sendObj);
			}
				break;
			case ConstCmd.CMD_TEXT_MSG: {
				result = upTextMsg(index, (TextMsg) sendObj);
			}
				break;
			case ConstCmd.CMD_UP_DEV_REG: {
				result = regDevInfo(index, (DevRegParam) sendObj);
			}
				break;
			default:
				// Upward general replies (0x0001) have no case of their own and land here, so they
				// also carry the unknown-command message; any other type fails the cast and falls
				// to the catch.
				result = upGeneralReply(index, (GenralReply) sendObj);
				result.message = String.format("未知命令[%d]", sendObj.getCmdId());
				break;
			}
		} catch (Exception e) {
			// A reply that fails is encoded again with result 1 (fail); if that encoding also
			// throws, the exception leaves choosePath.
			if (sendObj instanceof GenralReply) {
				((GenralReply) sendObj).setResult(ConstCmd.P_RESULT_FAIL);
				result = upGeneralReply(index, (GenralReply) sendObj);
			} else {
				// Other objects have no reply form: flag -1 marks the failure and nothing is sent.
				result = new MsgInfo(new byte[0]);
				result.flag = -1;
			}
			result.message = String.format("命令[%d]编码失败：%s", sendObj.getCmdId(), e.getMessage());
		}

		// Only a built body, with flag at least 13, gets a header and framing; the -1 result is
		// returned as is.
		if (result.flag > 0) {
			byte[] dataArr = result.getDataArr();
			index = 0;

			// head
			dataArr[index++] = ConstCmd.MSG_DATA_SIGN;
			// cmd
			index = BitConverter.usToBit(dataArr, sendObj.getCmdId(), index);
			// 长度获取
			int attr = result.flag - ConstCmd.MSG_DATA_START_INDEX;
			// The attribute holds only the body length, with the sub-packet and encryption bits
			// left clear; a position report without attachments gives 28.
			index = BitConverter.usToBit(dataArr, attr, index);

			// 处理终端卡号
			String simNo = String.format("%s", sendObj.getSimNo());
			// The BCD SIM number follows the attribute, ahead of the sequence number.
			index = BitConverter.BCDToBit(dataArr, simNo, index);

			// 流水号
			index = BitConverter.usToBit(dataArr, sendObj.getSeqId(), index);
			// 以上组合正文成功，开始做整包操作
			index = result.flag;
			// 数据校验码
			byte crc = FunUtil.CRCEncoder(dataArr, ConstCmd.MSG_DATA_START_INDEX - ConstCmd.MSG_HEAD_STRUCT_LEN, index - (ConstCmd.MSG_DATA_START_INDEX - ConstCmd.MSG_HEAD_STRUCT_LEN));
			// The check byte covers bytes 1 up to the body end and is placed at offset flag; for a
			// heartbeat it covers bytes 1-12 and sits at 13.
			dataArr[index++] = crc;
			// After the tail mark, escaping starts at byte 1 and spans flag bytes, covering the
			// check byte but neither mark; the returned index is where the tail mark ended up, so
			// flag becomes that index plus one.
			dataArr[index++] = ConstCmd.MSG_DATA_SIGN;
			// 转义处理，首尾标识不转义
			index = escapeBit(dataArr, ConstCmd.MSG_DATA_START_INDEX - ConstCmd.MSG_HEAD_STRUCT_LEN, index - 2);
			// 转义后的整包长度，返回值为尾标识位置
			result.flag = index + 1;
		}

		return result;
	}

	/**
	 * 信息编码
	 * 
	 * @param index
	 * @param msg
	 * @return
	 */
	private MsgInfo upTextMsg(int index, TextMsg msg) {
		// Room for the header, check byte, tail mark and the one flag byte, plus the GBK content
		// if there is any.
		int len = ConstCmd.MSG_DEFAULT_LEN + 1;
		byte[] arr = null;
		if (msg.getContent() != null) {
			arr = BitConverter.gbkToBit(msg.getContent());
			len += arr.length;
		}

		// 转移所有
		len = escapeLen(len);

		byte[] dataArr = new byte[len];
		MsgInfo mi = new MsgInfo(dataArr);

		// Body: flag byte, then the GBK content.
		dataArr[index++] = (byte) msg.getFlag();
		if (arr != null) {
			System.arraycopy(arr, 0, dataArr, index, arr.length);// 复制内容
			index += arr.length;
		}

		mi.flag = index;

		return mi;
	}

	/**
	 * 设备登录
	 * 
	 * @param index
	 * @param dev
	 * @return
	 */
	private MsgInfo devLogin(int index, DevInfo dev) {
		// The body is just the token in GBK, so a null token gives an empty body.
		int pwdLen = 0;
		if (dev.getTokenCode() != null) {
			pwdLen = BitConverter.gbkWordCount(dev.getTokenCode());
		}
		int len = ConstCmd.MSG_DEFAULT_LEN + pwdLen;

		// 转移所有
		len = escapeLen(len);

		byte[] dataArr = new byte[len];
		MsgInfo mi = new MsgInfo(dataArr);

		if (dev.getTokenCode() != null) {
			BitConverter.gbkToBit(dataArr, dev.getTokenCode(), index);
		}
		// index moves by the counted token length, not by gbkToBit's return value, matching the
		// allocated size.
		index += pwdLen;
		mi.flag = index;

		return mi;
	}

	/**
	 * 位置查报警回复
	 * 
	 * @param index
	 * @param gi
	 * @return
	 */
	private MsgInfo upReplyPosReq(int index, ReplyPosReq gi) {
		// 基类+应答流水号+附加数据长度
		int len = ConstCmd.MSG_DEFAULT_LEN + ConstCmd.MSG_POS_BASE_LEN + 3;
		if (gi.getAttach() != null) {
			len += gi.getAttach().length;
		}

		// 转移所有
		len = escapeLen(len);
		byte[] dataArr = new byte[len];
		MsgInfo mi = new MsgInfo(dataArr);

		// Body: answered sequence number (2), alarm and state (4 each), latitude and longitude (4
		// each), altitude, speed and direction (2 each), six BCD time bytes, then attachments;
		// that makes 2 + 28 = 30 bytes before attachments.
		index = BitConverter.usToBit(dataArr, gi.getReplySeq(), index);

		index = BitConverter.uiToBit(dataArr, gi.getAlarm(), index);
		index = BitConverter.uiToBit(dataArr, gi.getState(), index);
		// Coordinates are degrees times one million, truncated, so 31.2304 becomes 31230400.
		index = BitConverter.uiToBit(dataArr, (long) (gi.getLat() * 1E06), index);
		index = BitConverter.uiToBit(dataArr, (long) (gi.getLng() * 1E06), index);
		index = BitConverter.usToBit(dataArr, gi.getHigh(), index);
		// Speed is stored in tenths, so 60.5 becomes 605.
		index = BitConverter.usToBit(dataArr, (int) (gi.getSpeed() * 10), index);// 校准
		index = BitConverter.usToBit(dataArr, gi.getDir(), index);

		String upTime = UP_TIME_FORMAT.format(gi.getUpTime());
		index = BitConverter.BCDToBit(dataArr, upTime, index);
		if (gi.getAttach() != null) {
			System.arraycopy(gi.getAttach(), 0, dataArr, index, gi.getAttach().length);
			index += gi.getAttach().length;
		}

		mi.flag = index;

		return mi;
	}

	/**
	 * 注册设备
	 * 
	 * @param index
	 * @param dev
	 * @return
	 */
	private MsgInfo regDevInfo(int index, DevRegParam dev) {
		// 37 fixed body bytes: province 2, city 2, a 25-byte text field, a 7-byte id field and one
		// colour byte; the VIN follows in GBK.
		int len = ConstCmd.MSG_DEFAULT_LEN + 37;
		if (dev.getVin() != null) {
			len += BitConverter.gbkWordCount(dev.getVin());
		}
		// 转移所有
		len = escapeLen(len);
		byte[] dataArr = new byte[len];
		MsgInfo mi = new MsgInfo(dataArr);

		index = BitConverter.usToBit(dataArr, dev.getProvinceId(), index);
		index = BitConverter.usToBit(dataArr, dev.getCityId(), index);

		// 制造商和型号
		if (dev.getRemark() != null) {
			BitConverter.gbkToBit(dataArr, dev.getRemark(), index);
		}
		// For fixed-width fields, index jumps by the field size whatever was written, and
		// unwritten bytes stay zero from allocation.
		index += 25;
		if (dev.getClientId() != null) {
			BitConverter.gbkToBit(dataArr, dev.getClientId(), index);
		}
		index += 7;
		dataArr[index++] = dev.getColor();
		if (dev.getVin() != null) {
			index = BitConverter.gbkToBit(dataArr, dev.getVin(), index);
		}
		mi.flag = index;
		return mi;
	}

	/**
	 * 消息透传
	 * 
	 * @param index
	 * @param mt
	 * @return
	 */
	private MsgInfo upMsgTransparent(int index, MsgTransparent mt) {
		int len = ConstCmd.MSG_DEFAULT_LEN + 1;
		if (mt.getContent() != null) {
			len += mt.getContent().length;
		}

		// 转移所有
		len = escapeLen(len);
		byte[] dataArr = new byte[len];
		MsgInfo mi = new MsgInfo(dataArr);

		// Body: one message-type byte, then the raw content bytes unchanged.
		dataArr[index++] = (byte) mt.getMsgType();
		if (mt.getContent() != null) {
			System.arraycopy(mt.getContent(), 0, dataArr, index, mt.getContent().length);// 复制内容
			index += mt.getContent().length;
		}
		mi.flag = index;

		return mi;
	}

	/**
	 * 位置上报
	 * 
	 * @param index
	 * @param gi
	 * @return
	 */
	private MsgInfo upGpsInfo(int index, GpsInfo gi) {
		// 基类+附加数据长度
		int len = ConstCmd.MSG_DEFAULT_LEN + ConstCmd.MSG_POS_BASE_LEN + 1;
		if (gi.getAttach() != null) {
			len += gi.getAttach().length;
		}
		// 转移所有
		len = escapeLen(len);
		byte[] dataArr = new byte[len];
		MsgInfo mi = new MsgInfo(dataArr);

		// Same 28-byte layout as the position query reply, without its leading sequence number.
		index = BitConverter.uiToBit(dataArr, gi.getAlarm(), index);
		index = BitConverter.uiToBit(dataArr, gi.getState(), index);
		index = BitConverter.uiToBit(dataArr, (long) (gi.getLat() * 1E06), index);
		index = BitConverter.uiToBit(dataArr, (long) (gi.getLng() * 1E06), index);
		index = BitConverter.usToBit(dataArr, gi.getHigh(), index);
		index = BitConverter.usToBit(dataArr, (int) (gi.getSpeed() * 10), index);// 校准
		index = BitConverter.usToBit(dataArr, gi.getDir(), index);

		String upTime = UP_TIME_FORMAT.format(gi.getUpTime());
		index = BitConverter.BCDToBit(dataArr, upTime, index);
		if (gi.getAttach() != null) {
			System.arraycopy(gi.getAttach(), 0, dataArr, index, gi.getAttach().length);
			index += gi.getAttach().length;
		}
		mi.flag = index;

		return mi;
	}

	/**
	 * 通用应答
	 * 
	 * @param index
	 * @param gr
	 * @return
	 */
	private MsgInfo upGeneralReply(int index, GenralReply gr) {
		// The body is 5 bytes: acknowledged sequence number, acknowledged command id, result.
		int len = ConstCmd.MSG_DEFAULT_LEN + 3 + 2;

		// 转移所有
		len = escapeLen(len);

		byte[] dataArr = new byte[len];
		MsgInfo mi = new MsgInfo(dataArr);

		index = BitConverter.usToBit(dataArr, gr.getReplyId(), index);
		index = BitConverter.usToBit(dataArr, gr.getReplyCmd(), index);
		dataArr[index++] = (byte) gr.getResult();
		mi.flag = index;

		return mi;
	}

	/**
	 * Doubles len, since every byte from the command id to the check byte may need escaping; 15
	 * becomes 30. Each escaped byte uses one spare byte.
	 */
	private int escapeLen(int len) {
		len += len;
		return len;
	}

	/**
	 * 内容需要转移处理
	 * 
	 * @param dataArr
	 * @param index
	 * @param len
	 * @return
	 */
	private int escapeBit(byte[] dataArr, int index, int len) {
		// len counts original bytes: each 0x7E becomes 0x7D 0x02 and each 0x7D becomes 0x7D 0x01,
		// so 30 7E 31 turns into 30 7D 02 31.
		while (len-- > 0) {
			switch (dataArr[index]) {
			case ConstCmd.MSG_DATA_SIGN:// 0x7e,7e-02
				dataArr[index++] = ConstCmd.MSG_SIGN_ESCAPE;// 0x7d
				// Shifting right by one moves every later byte, tail mark included, and drops the
				// last array byte; the doubled buffer leaves room for this.
				System.arraycopy(dataArr, index, dataArr, index + 1, dataArr.length - index - 1);// 后续数据后移一位，空出转义位
				dataArr[index++] = ConstCmd.MSG_ESCAPE_02;
				break;
			case ConstCmd.MSG_SIGN_ESCAPE:// 0x7d,7d-01
				dataArr[index++] = ConstCmd.MSG_SIGN_ESCAPE;// 0x7d
				System.arraycopy(dataArr, index, dataArr, index + 1, dataArr.length - index - 1);// 后续数据后移一位，空出转义位
				dataArr[index++] = ConstCmd.MSG_ESCAPE_01;
				break;
			default:
				index++;
				break;
			}
		}

		// The returned index points just past the last escaped byte, which is where the shifted
		// tail mark now sits.
		return index;
	}

}
