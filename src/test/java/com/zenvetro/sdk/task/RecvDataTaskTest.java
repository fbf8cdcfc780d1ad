package com.zenvetro.sdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvetro.sdk.listener.IMultipleListener;
import com.zenvetro.sdk.net.TcpSession;
import com.zenvetro.sdk.protocol.codec.impl.DecoderImpl;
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
import java.util.Arrays;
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
		// 0x8300 文本信息：标识1，内容300个'a'后接 0x7E 0x7D（转义后传输）
		byte[] content = new byte[302];
		Arrays.fill(content, (byte) 'a');
		content[300] = 0x7E;
		content[301] = 0x7D;
		byte[] f = new byte[13 + 1 + content.length];
		f[0] = (byte) 0x83;
		f[2] = (byte) ((content.length + 1) >> 8);
		f[3] = (byte) (content.length + 1);
		f[4] = 0x01;
		f[5] = 0x38;
		f[11] = 0x44;
		f[12] = 1;
		System.arraycopy(content, 0, f, 13, content.length);
		byte check = 0;
		for (int i = 0; i < f.length - 1; i++) {
			check ^= f[i];
		}
		f[f.length - 1] = check;
		byte[] wire = new byte[f.length + 6];
		int n = 0;
		wire[n++] = 0x7E;
		for (byte b : f) {
			if (b == 0x7E || b == 0x7D) {
				wire[n++] = 0x7D;
				wire[n++] = (byte) (b == 0x7E ? 2 : 1);
			} else {
				wire[n++] = b;
			}
		}
		wire[n++] = 0x7E;

		BlockingQueue<CmdParam> received = new ArrayBlockingQueue<>(4);
		IMultipleListener listener = new IMultipleListener() {
			public void OnSendData(CmdParam param, MsgInfo mi, boolean result) {
			}

			public void OnRecData(MsgInfo mi, CmdParam param) {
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
				out.write(wire, 0, 200);
				out.flush();
				Thread.sleep(300);
				out.write(wire, 200, n - 200);
				out.flush();

				TextMsg msg = (TextMsg) received.poll(5, TimeUnit.SECONDS);
				assertEquals(new String(content, "gbk"), msg.getContent());
				assertEquals(0x44, msg.getSeqId());
			} finally {
				task.stop();
				session.shutdown();
			}
		}
	}
}
