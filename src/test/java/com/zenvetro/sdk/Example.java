/*
 * Starts the SDK against a running platform the way a host app would, with Robolectric standing in
 * for Android and SDK logs sent to standard output. Settings come from system properties, and
 * ConfigUtil.initialize registers the config and device before the service is built and started.
 * Once the login succeeds, the listener queues a position, a pass-through message and a text. It
 * answers each position query with a ReplyPosReq that echoes the query's sequence number. The test
 * thread itself only sleeps for gms.seconds and then stops the service.
 */
package com.zenvetro.sdk;

import com.zenvetro.sdk.listener.ABMultipleListener;
import com.zenvetro.sdk.net.GmsConfig;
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
import com.zenvetro.sdk.task.SendObjTask;
import com.zenvetro.sdk.util.ConfigUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * 示例：像一个Android应用那样启动SDK，Robolectric代替宿主应用。
 * mvn -q test -Dtest=Example -Dgms.host=127.0.0.1 -Dgms.port=6808 -Dgms.sim=13800138000 -Dgms.seconds=60
 * (另有 -Dgms.heartbeat，默认15，以及 -Dgms.lat / -Dgms.lng 位置)
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Coordinates used for every report, read once per instance; a malformed property value fails
	 * construction with NumberFormatException.
	 */
	private final double lat = Double.parseDouble(System.getProperty("gms.lat", "22.543096"));
	private final double lng = Double.parseDouble(System.getProperty("gms.lng", "114.057865"));

	@Test
	public void run() throws Exception {
		// SDK的日志输出到标准输出
		ShadowLog.stream = System.out;

		GmsConfig config = new GmsConfig();
		// There is no default host, so without gms.host the value is null. The connection then
		// fails on every pass, as WorkServiceTest shows for a config with no host.
		config.setHost(System.getProperty("gms.host"));
		config.setPort(Integer.getInteger("gms.port", 6808));
		config.setHeartbeat(Integer.getInteger("gms.heartbeat", 15));

		DevInfo dev = new DevInfo();
		dev.setSimNo(System.getProperty("gms.sim", "13800138000"));
		// These fields make up the registration body if the platform refuses the login. The SIM
		// number also goes into every frame header.
		dev.setProvinceId(44);
		dev.setCityId(300);
		dev.setRemark("ZV-T1");
		dev.setClientId("T000001");
		dev.setColor((byte) 1);
		dev.setVin("LSVAU2180N2183294");
		ConfigUtil.initialize(config, dev);

		WorkService service = new WorkService(new ABMultipleListener() {
			@Override
			public void OnConnect(DevInfo dev, boolean result, short flag) {
				say("connect " + (result ? "OK" : "failed") + ", flag " + flag);
			}

			@Override
			public void OnRecData(MsgInfo mi, CmdParam param) {
				// Calling super keeps ABMultipleListener's routing of login replies, registration
				// replies and unhandled commands to the handlers below.
				super.OnRecData(mi, param);
				if (param instanceof TextMsg) {
					TextMsg msg = (TextMsg) param;
					say("text message seq " + msg.getSeqId() + ", flag " + msg.getFlag() + ": " + msg.getContent());
				} else if (param instanceof GenralReply) {
					GenralReply reply = (GenralReply) param;
					say(String.format("general reply to 0x%04X seq %d: result %d", reply.getReplyCmd(), reply.getReplyId(), reply.getResult()));
				} else if (param != null && param.getCmdId() == 0x8201) {
					say("position query seq " + param.getSeqId());
					SendObjTask.putData(position(new ReplyPosReq(param.getSeqId())));
				}
			}

			@Override
			protected void revErrHandler(MsgInfo mi, CmdParam param) {
				// mi.flag holds the frame's byte count here, and message may be null, which is why
				// it is printed only when present.
				say("no command handed on (" + mi.flag + " bytes)" + (mi.message == null ? "" : ": " + mi.message));
			}

			@Override
			protected void loginHandler(int result, String message) {
				say("login result " + result + " " + message);
				// Result 0 means the platform accepted the login; only then is data queued for
				// sending.
				if (result == 0) {
					SendObjTask.putData(position(new GpsInfo()));
					MsgTransparent mt = new MsgTransparent();
					mt.setMsgType(0x41);
					mt.setContent("hello GMS".getBytes(StandardCharsets.US_ASCII));
					SendObjTask.putData(mt);
					TextMsg msg = new TextMsg();
					msg.setFlag(MsgFlag.DISPLAY);
					msg.setContent("车辆已上线");
					SendObjTask.putData(msg);
				}
			}

			@Override
			protected void devRegHandler(int result, DevRegReply reply) {
				say("registration result " + result + ", token " + reply.getTokenCode());
			}
		});
		service.start();
		// The service runs on its own threads, so this thread just waits out the run time (60 s by
		// default) before stopping them.
		Thread.sleep(1000L * Integer.getInteger("gms.seconds", 60));
		service.stop();
		say("stopped");
	}

	/**
	 * The method is generic so it returns the subtype it was given, letting a ReplyPosReq go
	 * straight to putData. The upload time must be set, because CodecTest shows that a GpsInfo
	 * without one fails to encode.
	 */
	private <T extends GpsInfo> T position(T gi) {
		gi.setLat(lat);
		gi.setLng(lng);
		gi.setHigh(12);
		gi.setSpeed(60.5f);
		gi.setDir((short) 90);
		gi.setUpTime(new Date());
		return gi;
	}

	private static void say(String line) {
		System.out.println("[example] " + line);
	}
}
