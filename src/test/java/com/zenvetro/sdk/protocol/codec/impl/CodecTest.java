/*
 * Tests the frame encoder and decoder directly, without sockets. body() encodes an entity,
 * unescapes it and checks the 7E markers, the 12-byte header and the check byte before returning
 * the body as hex. frame() builds an already unescaped platform frame for the decoder. Because the
 * decoder shares session and dev with the test, tests read back the session flag, the stored token
 * and what it puts on SendObjTask's static queues; @After empties those queues and resets the
 * global config.
 */
package com.zenvetro.sdk.protocol.codec.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvetro.sdk.net.GmsConfig;
import com.zenvetro.sdk.net.TcpSession;
import com.zenvetro.sdk.protocol.AlarmFlag;
import com.zenvetro.sdk.protocol.MsgFlag;
import com.zenvetro.sdk.protocol.entity.CmdParam;
import com.zenvetro.sdk.protocol.entity.DevInfo;
import com.zenvetro.sdk.protocol.entity.DevRegReply;
import com.zenvetro.sdk.protocol.entity.GenralReply;
import com.zenvetro.sdk.protocol.entity.GpsInfo;
import com.zenvetro.sdk.protocol.entity.MsgInfo;
import com.zenvetro.sdk.protocol.entity.MsgTransparent;
import com.zenvetro.sdk.protocol.entity.ReplyPosReq;
import com.zenvetro.sdk.protocol.entity.TextMsg;
import com.zenvetro.sdk.task.Queues;
import com.zenvetro.sdk.util.BitConverter;
import com.zenvetro.sdk.util.ConfigUtil;
import com.zenvetro.sdk.util.FunUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {
	/**
	 * The twelve-digit number as it appears, two digits per byte, in every header.
	 */
	private static final String SIM = "013800138000";
	/** position()的正文 */
	public static final String POSITION = "00000002" + "00000001" + "015752A0" + "06CF5110" + "000C" + "025D" + "005A" + "261215083005";
	/**
	 * The decoder writes into this session and this device, so tests observe its state changes
	 * through these two fields.
	 */
	private final EncoderImpl encoder = new EncoderImpl();
	private final TcpSession session = new TcpSession();
	private final DevInfo dev = new DevInfo();
	private final DecoderImpl decoder = new DecoderImpl(session, dev);

	@After
	public void emptyQueues() {
		Queues.clear();
		ConfigUtil.initialize(null, null);
	}

	@Test
	public void encodesEachUplinkCommand() throws Exception {
		// A heartbeat, 0x0002, has an empty body, and the login body is exactly the token's bytes.
		assertEquals("", body(new CmdParam(0x0002), 0x0002));

		dev.setTokenCode("AUTH01");
		assertEquals("415554483031", body(dev, 0x0102));

		// Registration uses a DevInfo clone with its command id changed. Its body is province and
		// city as two-byte values (44 gives 002C, 300 gives 012C), then the remark's bytes, twenty
		// zero bytes, the client id, the colour byte and the vin.
		DevInfo reg = (DevInfo) dev.clone();
		reg.setCmdId(0x0100);
		reg.setProvinceId(44);
		reg.setCityId(300);
		reg.setRemark("ZV-T1");
		reg.setClientId("T000001");
		reg.setColor((byte) 1);
		reg.setVin("LSV1");
		assertEquals("002C012C" + "5A562D5431" + "00".repeat(20) + "54303030303031" + "01" + "4C535631", body(reg, 0x0100));

		// Bytes passed to the GpsInfo constructor follow the position fields, while a ReplyPosReq
		// puts the query's sequence number ahead of them.
		assertEquals(POSITION + "AB", body(position(new GpsInfo(new byte[] { (byte) 0xAB })), 0x0200));
		assertEquals("1234" + POSITION, body(position(new ReplyPosReq(0x1234)), 0x0201));

		MsgTransparent mt = new MsgTransparent();
		mt.setMsgType(0x41);
		mt.setContent(new byte[] { 1, 2, 3 });
		assertEquals("41010203", body(mt, 0x0900));

		TextMsg msg = new TextMsg();
		msg.setFlag(MsgFlag.DISPLAY);
		msg.setContent("你好");
		// The text body is the flag byte followed by the content; the two characters take two
		// bytes each, in the same GBK form the decoding test builds.
		assertEquals("02C4E3BAC3", body(msg, 0x8300));
	}

	@Test
	public void escapesSignBytesInHeaderAndBody() {
		TextMsg msg = new TextMsg();
		msg.setSimNo(SIM);
		// Sequence 0x7E7D forces escaping inside the header as well. 7E is sent as 7D 02 and 7D as
		// 7D 01, so the header ends in 7D027D01 and the body's flag byte is followed by the same
		// two pairs.
		msg.setSeqId(0x7E7D);
		msg.setFlag(MsgFlag.URGENT);
		msg.setContent("~}");
		MsgInfo mi = encoder.choosePath(msg);
		String wire = BitConverter.bitToHex(mi.getDataArr(), 0, mi.flag);
		assertTrue(wire, wire.startsWith("7E830000030138001380007D027D01017D027D01"));
		assertTrue(wire, wire.endsWith("7E"));
		// Splitting with limit -1 keeps trailing empty parts, so the count is every 7E present;
		// exactly two means only the start and end markers remain.
		assertEquals(wire, 2, wire.split("7E", -1).length - 1);

		// 正文全是需转义的字节时，帧长接近两倍
		MsgTransparent mt = new MsgTransparent();
		mt.setMsgType(0x7E);
		mt.setContent("~}".repeat(20).getBytes());
		// Unescaped, the body is 41 bytes; on the wire each of those bytes becomes two.
		assertEquals("7E" + "7E7D".repeat(20), body(mt, 0x0900));
	}

	@Test
	public void objectThatCannotBeEncodedIsMarkedFailed() {
		// Without an upload time the position cannot be encoded. The encoder then returns a
		// MsgInfo with flag -1 and a message naming command 512 (0x0200) instead of throwing.
		GpsInfo noTime = new GpsInfo();
		noTime.setSimNo(SIM);
		MsgInfo mi = encoder.choosePath(noTime);
		assertEquals(-1, mi.flag);
		assertTrue(mi.message, mi.message.startsWith("命令[512]编码失败"));
	}

	@Test
	public void sessionPadsAnEmptySimNumber() {
		session.setSimNo("");
		// An empty number comes back as twelve zeros, matching the twelve digits a header carries.
		assertEquals("000000000000", session.getSimNo());
	}

	@Test
	public void sequenceNumbersStayWithinOneToFfff() {
		// 0x10000 calls span the 0xFFFF possible values once over, so the assertion expects
		// exactly one 1. This shows that the counter wraps from 0xFFFF back to 1 and never yields
		// 0.
		int wraps = 0;
		for (int i = 0; i <= 0xFFFF; i++) {
			int seq = FunUtil.getSeqId();
			assertTrue(seq >= 1 && seq <= 0xFFFF);
			if (seq == 1) {
				wraps++;
			}
		}
		assertEquals(1, wraps);
	}

	@Test
	public void loginReplySetsLoggedInBitOrAutoRegisters() {
		// A reply body is the reply sequence (2 bytes), the replied command (2 bytes) and the
		// result (1 byte). Here 0002 0102 00 is an accepted login, which turns the flag from
		// CONNECTED|LOINING into 7.
		session.setFlag(TcpSession.STATE_CONNECTED | TcpSession.STATE_LOINING);
		GenralReply ok = (GenralReply) decoder.choosePath(frame(0x8001, "0002010200"));
		assertEquals(0x0102, ok.getReplyCmd());
		assertEquals(0, ok.getResult());
		assertEquals(7, session.getFlag());

		dev.setSimNo(SIM);
		// A refused login (result 1) leaves flag 3 and puts a registration request, command
		// 0x0100, on the force queue. dev itself keeps 0x0102, so the queued request is a separate
		// object.
		GenralReply refused = (GenralReply) decoder.choosePath(frame(0x8001, "0002010201"));
		assertEquals(1, refused.getResult());
		assertEquals(3, session.getFlag());
		DevInfo reg = (DevInfo) Queues.force().poll();
		assertEquals(0x0100, reg.getCmdId());
		assertEquals(0x0102, dev.getCmdId());

		// With autoReg off, the same refusal queues nothing. The config is global, which is why
		// @After resets it.
		GmsConfig noReg = new GmsConfig();
		noReg.setAutoReg(false);
		ConfigUtil.initialize(noReg, dev);
		decoder.choosePath(frame(0x8001, "0002010201"));
		assertTrue(Queues.force().isEmpty());
	}

	@Test
	public void registrationReplyStoresTokenAndLogsIn() {
		dev.setSimNo(SIM);
		// The registration reply body is reply sequence 0005, result 00 and then the token data.
		// The decoded token ends up both in the reply and in dev, and dev itself is then forced
		// onto the queue so the login goes out next.
		DevRegReply reply = (DevRegReply) decoder.choosePath(frame(0x8100, "0005" + "00" + "41" + SIM_HEX_TEXT + "420043"));
		assertEquals(5, reply.getReplySeq());
		assertEquals(0, reply.getResult());
		assertEquals("AB0C", reply.getTokenCode());
		assertEquals("AB0C", dev.getTokenCode());
		assertSame(dev, Queues.force().poll());

		// A refused registration, result 01, carries no token data and queues no login.
		DevRegReply refused = (DevRegReply) decoder.choosePath(frame(0x8100, "0006" + "01"));
		assertEquals(1, refused.getResult());
		assertTrue(Queues.force().isEmpty());
	}

	private static final String SIM_HEX_TEXT = BitConverter.bitToHex(SIM.getBytes());

	@Test
	public void platformCommandsAreHandedOnAndAnswered() {
		// Platform text is decoded as GBK, and frame() always uses sequence 0x0033. The decoder
		// answers with a general reply, command 0x0001, that echoes that sequence and command
		// 0x8300.
		MsgInfo textFrame = frame(0x8300, "01" + BitConverter.bitToHex("你好 GMS".getBytes(Charset.forName("GBK"))));
		TextMsg msg = (TextMsg) decoder.choosePath(textFrame);
		assertEquals(1, msg.getFlag());
		assertEquals("你好 GMS", msg.getContent());
		assertEquals(SIM, msg.getSimNo());
		assertEquals(0x0033, msg.getSeqId());
		assertReply(0x8300, 0x0033, 0);

		// A position query is handed on but not answered here: the normal queue stays empty, which
		// leaves the reply to the application.
		CmdParam query = decoder.choosePath(frame(0x8201, ""));
		assertEquals(0x8201, query.getCmdId());
		assertEquals(0x0033, query.getSeqId());
		assertTrue(Queues.normal().isEmpty());

		// A command the decoder does not handle returns null and is answered with result 3.
		assertNull(decoder.choosePath(frame(0x8105, "01")));
		assertReply(0x8105, 0x0033, 3);

		assertNull("a heartbeat's reply is not handed on", decoder.choosePath(frame(0x8001, "0009000200")));
	}

	@Test
	public void shortFrameIsMarkedFailed() {
		// Four bytes cannot hold the 12-byte header, so decoding fails. null is returned, and the
		// MsgInfo is marked with -1 and a parse-error message.
		MsgInfo mi = new MsgInfo(new byte[] { 0x7E, (byte) 0x80, 0x01, 0x7E });
		mi.flag = 4;
		assertNull(decoder.choosePath(mi));
		assertEquals(-1, mi.flag);
		assertTrue(mi.message.startsWith("数据包解析异常"));
	}

	private void assertReply(int cmd, int seq, int result) {
		// Answers to platform commands are taken from the normal queue, which the decoder fills
		// directly.
		GenralReply reply = (GenralReply) Queues.normal().poll();
		assertEquals(0x0001, reply.getCmdId());
		assertEquals(cmd, reply.getReplyCmd());
		assertEquals(seq, reply.getReplyId());
		assertEquals(result, reply.getResult());
	}

	/** 编码后检查帧结构，返回正文的16进制 */
	private String body(CmdParam p, int cmd) {
		// A fixed SIM number and sequence 0x0105 let the whole header be compared as one hex
		// string.
		p.setSimNo(SIM);
		p.setSeqId(0x0105);
		MsgInfo mi = encoder.choosePath(p);
		byte[] f = unescape(mi.getDataArr(), mi.flag);
		// There are fifteen framing bytes: the start marker, 12 header bytes, the check byte and
		// the end marker. An empty body therefore gives a 15-byte frame.
		int bodyLen = f.length - 15;
		assertEquals(0x7E, f[0]);
		assertEquals(0x7E, f[f.length - 1]);
		assertEquals(String.format("%04X%04X%s0105", cmd, bodyLen, SIM), BitConverter.bitToHex(f, 1, 12));
		// The check byte covers everything between the start marker and the check byte itself.
		assertEquals("check byte", FunUtil.CRCEncoder(f, 1, f.length - 3), f[f.length - 2]);
		return BitConverter.bitToHex(f, 13, bodyLen);
	}

	private static byte[] unescape(byte[] arr, int len) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < len; i++) {
			// Any 0x7E other than the first and last byte is an unescaped marker. A 7D consumes
			// the next byte: 02 restores 7E, and anything else restores 7D.
			assertTrue("unescaped 0x7E inside the frame", arr[i] != 0x7E || i == 0 || i == len - 1);
			if (arr[i] == 0x7D) {
				out.write(arr[++i] == 0x02 ? 0x7E : 0x7D);
			} else {
				out.write(arr[i]);
			}
		}
		return out.toByteArray();
	}

	/** 平台下发的帧（已反转义），flag为帧长度 */
	private static MsgInfo frame(int cmd, String bodyHex) {
		// The header fields come in order: command, body length in bytes, SIM, sequence 0x0033,
		// then the body. Three bytes are added to the array for the two markers and the check
		// byte, so an empty body gives 15.
		String hex = String.format("%04X%04X%s0033%s", cmd, bodyHex.length() / 2, SIM, bodyHex);
		byte[] f = new byte[hex.length() / 2 + 3];
		f[0] = 0x7E;
		for (int i = 0; i < hex.length() / 2; i++) {
			f[i + 1] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// The check byte is computed over the header and body, from index 1 up to the byte before
		// itself.
		f[f.length - 2] = FunUtil.CRCEncoder(f, 1, f.length - 3);
		f[f.length - 1] = 0x7E;
		MsgInfo mi = new MsgInfo(f);
		mi.flag = f.length;
		return mi;
	}

	/**
	 * These are the position values behind POSITION. The upload time is parsed from the same
	 * yyMMddHHmmss digits that end that string, so the time is sent as those twelve digits packed
	 * two per byte.
	 */
	public static <T extends GpsInfo> T position(T gi) throws Exception {
		gi.setAlarm(AlarmFlag.SPEEDING);
		gi.setState(1);
		gi.setLat(22.5);
		gi.setLng(114.25);
		gi.setHigh(12);
		gi.setSpeed(60.5f);
		gi.setDir((short) 90);
		gi.setUpTime(new SimpleDateFormat("yyMMddHHmmss").parse("261215083005"));
		return gi;
	}
}
