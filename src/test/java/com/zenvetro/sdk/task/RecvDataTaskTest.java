/*
 * Checks that RecvDataTask reassembles a frame that arrives in two TCP reads. A TextMsg is encoded
 * with the SDK's own encoder, and the loopback server writes the first 200 bytes, pauses, then
 * sends the rest. The task must unescape and decode the whole frame and pass it to the listener as
 * one TextMsg with the original content and sequence.
 */
package com.zenvetro.sdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvetro.sdk.listener.IMultipleListener;
import com.zenvetro.sdk.net.TcpSession;
import com.zenvetro.sdk.protocol.codec.impl.DecoderImpl;
import com.zenvetro.sdk.protocol.codec.impl.EncoderImpl;
import com.zenvetro.sdk.protocol.entity.CmdParam;
import com.zenvetro.sdk.protocol.entity.DevInfo;
import com.zenvetro.sdk.protocol.entity.MsgInfo;
import com.zenvetro.sdk.protocol.entity.TextMsg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecvDataTaskTest {

	@After
	public void emptyQueues() {
		Queues.clear();
	}

	@Test
	public void frameSplitAcrossTwoReadsIsUnescapedAndHandedOn() throws Exception {
		// 0x8300 文本信息：标识1，内容300个'a'后接 ~}，由SDK的编码器转义成帧
		String content = "a".repeat(300) + "~}";
		TextMsg sent = new TextMsg();
		sent.setSimNo("013800000000");
		sent.setSeqId(0x44);
		sent.setFlag(1);
		sent.setContent(content);
		MsgInfo frame = new EncoderImpl().choosePath(sent);
		// Only the first n bytes of the buffer belong to the frame.
		byte[] wire = frame.getDataArr();
		int n = frame.flag;

		BlockingQueue<CmdParam> received = new ArrayBlockingQueue<>(4);
		IMultipleListener listener = new IMultipleListener() {
			public void OnSendData(CmdParam param, MsgInfo mi, boolean result) {
			}

			public void OnRecData(MsgInfo mi, CmdParam param) {
				// ArrayBlockingQueue rejects null, so a null command is recorded as CmdParam(-1),
				// which then fails the TextMsg cast below.
				received.add(param == null ? new CmdParam(-1) : param);
			}

			public void OnConnect(DevInfo dev, boolean result, short flag) {
			}
		};

		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TcpSession session = new TcpSession();
			assertTrue(session.connect("127.0.0.1", server.getLocalPort()));
			RecvDataTask task = new RecvDataTask(session, listener, new DecoderImpl(session, new DevInfo()));
			try (Socket platform = server.accept()) {
				task.start();
				OutputStream out = platform.getOutputStream();
				// The first write ends inside the run of 'a' characters. The start marker, 12
				// header bytes and the flag byte take only 14 bytes, and the escaped ~} sit at the
				// end.
				out.write(wire, 0, 200);
				out.flush();
				// The pause gives the task time to read the first part on its own before the rest
				// arrives.
				Thread.sleep(300);
				out.write(wire, 200, n - 200);
				out.flush();

				TextMsg msg = (TextMsg) received.poll(5, TimeUnit.SECONDS);
				assertEquals(content, msg.getContent());
				assertEquals(0x44, msg.getSeqId());
			} finally {
				// Runs even when an assertion fails, so the task's thread and socket do not
				// outlive the test.
				task.stop();
				session.shutdown();
			}
		}
	}
}
