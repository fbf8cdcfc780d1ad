/*
 * Connects an NIOSession to a loopback server socket and confirms that the server accepted it. It
 * then has the session register for reads and log its selection keys. The log must show a key with
 * interestOps 1, which is SelectionKey.OP_READ.
 */
package com.zenvetro.sdk.net;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class NIOSessionTest {

	@Test
	public void opensChannelRegistersForReadsAndLogsKeys() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			NIOSession nio = new NIOSession("127.0.0.1", server.getLocalPort());
			nio.connect();
			try (Socket accepted = server.accept()) {
				assertTrue(accepted.isConnected());
			}
			nio.RecvData();
			nio.Test();
			assertTrue(ShadowLog.getLogsForTag("tag").stream().anyMatch(l -> l.msg.startsWith("KEY=") && l.msg.contains("interestOps=1")));
		}
	}
}
