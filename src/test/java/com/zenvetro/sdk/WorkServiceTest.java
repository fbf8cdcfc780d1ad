/*
 * End-to-end tests of WorkService against the GmsServer stub, with the device set up as in
 * Example. The listener turns callbacks into lines in events, and the stub reports what it
 * receives and sends into platform. Lines.await consumes matches in order, so a run of awaits
 * asserts the order of events. SDK threads are counted from live stack traces to show whether
 * stop() really ends every loop. tearDown stops the service, closes the stub and empties
 * SendObjTask's static queues so nothing leaks into the next test.
 */
package com.zenvetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvetro.sdk.listener.ABMultipleListener;
import com.zenvetro.sdk.net.GmsConfig;
import com.zenvetro.sdk.protocol.codec.impl.CodecTest;
import com.zenvetro.sdk.protocol.entity.CmdParam;
import com.zenvetro.sdk.protocol.entity.DevInfo;
import com.zenvetro.sdk.protocol.entity.DevRegReply;
import com.zenvetro.sdk.protocol.entity.GenralReply;
import com.zenvetro.sdk.protocol.entity.GpsInfo;
import com.zenvetro.sdk.protocol.entity.MsgInfo;
import com.zenvetro.sdk.protocol.entity.ReplyPosReq;
import com.zenvetro.sdk.protocol.entity.TextMsg;
import com.zenvetro.sdk.task.Queues;
import com.zenvetro.sdk.task.SendObjTask;
import com.zenvetro.sdk.util.BitConverter;
import com.zenvetro.sdk.util.ConfigUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.GmsServer;

/**
 * 通过WorkService与平台替身 stubs/GmsServer 的端到端测试，设备的接入方式同Example
 */
@RunWith(RobolectricTestRunner.class)
public class WorkServiceTest {
	/**
	 * SDK threads append to these while the test thread waits on them.
	 */
	private final Lines events = new Lines();
	private final Lines platform = new Lines();
	private WorkService service;
	private GmsServer server;

	@After
	public void tearDown() throws Exception {
		// The no-host tests never create a server, and a failed start may leave service null,
		// hence both checks.
		if (service != null) {
			service.stop();
		}
		if (server != null) {
			server.close();
		}
		Queues.clear();
	}

	@Test
	public void withNoHostConnectFailsEveryPassAndNothingIsSent() throws Exception {
		// A default GmsConfig has no host, so every connection pass fails with flag 0. Awaiting it
		// twice shows that the service retries while isWorking stays true, and no send ever
		// reached the listener.
		service = start(new GmsConfig());
		events.await("connect false 0");
		events.await("connect false 0");
		assertTrue(service.isWorking());
		events.assertNone("send");
	}

	@Test
	public void stopThenStartLeavesOneOfEachLoopAndStopEndsThem() throws Exception {
		service = start(new GmsConfig());
		events.await("connect false 0");
		service.stop();
		service.start();
		events.await("connect false 0");
		// 旧的工作、发送、接收线程在各自的休眠后退出
		awaitSdkThreads(3);

		// 未连接时强制队列中仍有消息，stop()后发送线程也要结束
		SendObjTask.forceSend(new CmdParam(2));
		// The wait means stop() is tested while the forced message is still pending in an
		// unconnected session.
		Thread.sleep(500);
		service.stop();
		awaitSdkThreads(0);
	}

	@Test
	public void deviceRegistersLogsInReportsAnswersReconnectsAndStops() throws Exception {
		// Port 0 lets the stub pick a free port, which is reused after the restart below so the
		// device reconnects to the same address.
		server = new GmsServer(0, 20, platform::add);
		int port = server.getPort();
		GmsConfig config = new GmsConfig();
		config.setHost("127.0.0.1");
		config.setPort(port);
		// A short heartbeat interval makes a heartbeat arrive well within the 15 s await timeout.
		config.setHeartbeat(1);
		service = start(config);

		// 登录失败后自动注册，取得鉴权码再登录
		events.await("connect true 1");
		platform.await("register province=44 city=300 remark=ZV-T1 clientId=T000001 color=1 vin=LSVAU2180N2183294");
		// The issued token is the second word of the stub's token line. The device must report the
		// same token in its registration event and keep it in getDev().
		String token = platform.await("token ").split(" ")[1];
		events.await("login 1 ");
		events.await("reg 0 " + token);
		events.await("login 0 ");
		assertEquals(token, service.getDev().getTokenCode());

		SendObjTask.putData(CodecTest.position(new GpsInfo()));
		// CodecTest.position yields the body that CodecTest.POSITION spells out, so the stub's
		// decoding can be compared with a fixed hex string.
		platform.await("recv 0x0200 sim=013800138000 seq=\\d+ body=" + CodecTest.POSITION + " check=ok");

		// 心跳：其应答不作为命令交给应用，也不引起回复
		platform.await("recv 0x0002 sim=013800138000 .* check=ok");
		// The stub answers the heartbeat with a general reply whose body is any sequence, command
		// 0002 and result 00.
		platform.await("sent 0x8001 .* body=\\w{4}000200");
		// err is how the listener sees a frame that carries no command for the application.
		events.await("err");
		events.assertNone("reply 0x0002");
		platform.assertNone("recv 0x0001");

		server.command("pos");
		// The sequence in the stub's sent line must reappear in the listener's query event and, as
		// four hex digits, at the start of the 0x0201 body; seq 7 would give 0007.
		String seq = seqOf(platform.await("sent 0x8201 "));
		events.await("query " + seq);
		platform.await(String.format("recv 0x0201 .* body=%04X00000000.* check=ok", Integer.parseInt(seq)));

		server.command("text 你好 GMS");
		seq = seqOf(platform.await("sent 0x8300 "));
		events.await("text 1 你好 GMS");
		// The text is answered by a general reply that echoes its sequence with result 0. The
		// unsupported 0x8105 gets result 3, as in CodecTest.
		platform.await("general reply seq=" + seq + " cmd=0x8300 result=0");

		server.command("send 8105 01");
		seq = seqOf(platform.await("sent 0x8105 "));
		platform.await("general reply seq=" + seq + " cmd=0x8105 result=3");

		// 平台断开连接后重连并再次登录
		server.close();
		// A new stub listens on the same port. The device reconnects and logs in with the token it
		// stored, so the 0x0102 body is the token's bytes.
		server = new GmsServer(port, 20, platform::add);
		platform.await("device connected");
		events.await("connect true 1");
		platform.await("recv 0x0102 .* body=" + BitConverter.bitToHex(token.getBytes()) + " check=ok");
		events.await("login 0 ");

		service.stop();
		// stop() must clear isWorking, close the socket the stub sees and end all SDK threads.
		assertFalse(service.isWorking());
		platform.await("device closed");
		awaitSdkThreads(0);
	}

	/**
	 * Registers the config and device globally, then starts a service whose listener writes one
	 * line per callback. OnRecData and OnSendData call super first, so ABMultipleListener's
	 * routing to the handlers below still runs.
	 */
	private WorkService start(GmsConfig config) {
		DevInfo dev = new DevInfo();
		dev.setSimNo("13800138000");
		dev.setProvinceId(44);
		dev.setCityId(300);
		dev.setRemark("ZV-T1");
		dev.setClientId("T000001");
		dev.setColor((byte) 1);
		dev.setVin("LSVAU2180N2183294");
		ConfigUtil.initialize(config, dev);
		WorkService ws = new WorkService(new ABMultipleListener() {
			@Override
			public void OnConnect(DevInfo dev, boolean result, short flag) {
				events.add("connect " + result + " " + flag);
			}

			@Override
			public void OnSendData(CmdParam param, MsgInfo mi, boolean result) {
				super.OnSendData(param, mi, result);
				events.add(String.format("send 0x%04X %s", param.getCmdId(), result));
			}

			@Override
			public void OnRecData(MsgInfo mi, CmdParam param) {
				super.OnRecData(mi, param);
				if (param instanceof TextMsg) {
					events.add("text " + ((TextMsg) param).getFlag() + " " + ((TextMsg) param).getContent());
				} else if (param instanceof GenralReply) {
					events.add(String.format("reply 0x%04X", ((GenralReply) param).getReplyCmd()));
				} else if (param != null && param.getCmdId() == 0x8201) {
					events.add("query " + param.getSeqId());
					ReplyPosReq reply = new ReplyPosReq(param.getSeqId());
					// The answer needs an upload time, because a GpsInfo without one fails to
					// encode.
					reply.setUpTime(new java.util.Date());
					SendObjTask.putData(reply);
				}
			}

			@Override
			protected void revErrHandler(MsgInfo mi, CmdParam param) {
				events.add("err");
			}

			@Override
			protected void loginHandler(int result, String message) {
				events.add("login " + result + " " + message);
			}

			@Override
			protected void devRegHandler(int result, DevRegReply reply) {
				events.add("reg " + result + " " + reply.getTokenCode());
			}
		});
		ws.start();
		return ws;
	}

	/**
	 * Returns the first seq= number in the line and fails with the line as the message when there
	 * is none.
	 */
	private static String seqOf(String line) {
		Matcher m = Pattern.compile("seq=(\\d+)").matcher(line);
		assertTrue(line, m.find());
		return m.group(1);
	}

	/**
	 * Polls every 200 ms for up to 8 s until exactly count SDK threads are alive, and fails with
	 * the number seen.
	 */
	private static void awaitSdkThreads(long count) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		while (sdkThreads() != count) {
			if (System.currentTimeMillis() > end) {
				fail(sdkThreads() + " SDK threads running, " + count + " expected");
			}
			Thread.sleep(200);
		}
	}

	/**
	 * Counts live threads that have at least one frame from a com.zenvetro.sdk class. Frames of
	 * classes ending in Test are ignored, so test code on a thread's stack does not make it count.
	 */
	private static long sdkThreads() {
		return Thread.getAllStackTraces().values().stream()
				.filter(st -> st.length > 0 && List.of(st).stream().anyMatch(e -> e.getClassName().startsWith("com.zenvetro.sdk.")
						&& !e.getClassName().endsWith("Test")))
				.count();
	}

	/** 收集的输出行；await按顺序等待下一条匹配的行（正则，从行首） */
	private static class Lines {
		/**
		 * CopyOnWriteArrayList lets SDK threads append while the test thread iterates. next is
		 * read and written only by the test thread.
		 */
		private final List<String> lines = new CopyOnWriteArrayList<>();
		private int next = 0;

		void add(String line) {
			lines.add(line);
		}

		/**
		 * Scans from next every 50 ms for up to 15 s. lookingAt anchors the pattern at the line
		 * start but not at its end, so a prefix pattern is enough. A match moves next past it, so
		 * later awaits cannot reuse that line or any earlier one, and a timeout lists every line
		 * collected.
		 */
		String await(String regex) throws InterruptedException {
			Pattern p = Pattern.compile(regex);
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				for (int i = next; i < lines.size(); i++) {
					if (p.matcher(lines.get(i)).lookingAt()) {
						next = i + 1;
						return lines.get(i);
					}
				}
				Thread.sleep(50);
			}
			throw new AssertionError("no line matching [" + regex + "] after line " + next + " in " + lines);
		}

		/**
		 * Unlike await, this checks every line ever added, ignoring next, and compares a plain
		 * prefix rather than a regex.
		 */
		void assertNone(String prefix) {
			for (String line : lines) {
				assertFalse(line, line.startsWith(prefix));
			}
		}
	}
}
