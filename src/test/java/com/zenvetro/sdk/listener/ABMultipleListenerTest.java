/*
 * Tests ABMultipleListener's routing without a network. An anonymous subclass records each handler
 * call as a string, and each test compares the recorded list with the expected order. OnConnect is
 * left empty because neither test exercises it.
 */
package com.zenvetro.sdk.listener;

import static org.junit.Assert.assertEquals;

import com.zenvetro.sdk.protocol.entity.CmdParam;
import com.zenvetro.sdk.protocol.entity.DevInfo;
import com.zenvetro.sdk.protocol.entity.DevRegReply;
import com.zenvetro.sdk.protocol.entity.GenralReply;
import com.zenvetro.sdk.protocol.entity.MsgInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ABMultipleListenerTest {
	private final List<String> calls = new ArrayList<>();
	private final ABMultipleListener listener = new ABMultipleListener() {
		@Override
		public void OnConnect(DevInfo dev, boolean result, short flag) {
		}

		@Override
		protected void revErrHandler(MsgInfo mi, CmdParam param) {
			calls.add("err " + mi.flag);
		}

		@Override
		protected void loginHandler(int result, String message) {
			calls.add("login " + result + " " + message);
		}

		@Override
		protected void devRegHandler(int result, DevRegReply reply) {
			calls.add("reg " + result + " " + reply.getTokenCode());
		}
	};

	@Test
	public void sendOutcomesReachLoginHandlerOnlyForAFailedLogin() {
		// Only a failed send of a DevInfo reaches loginHandler, with result 1 and the MsgInfo's
		// message. A successful DevInfo send and a failed send of another command produce no call
		// at all.
		MsgInfo mi = new MsgInfo(new byte[0]);
		mi.message = "send failed";
		listener.OnSendData(new DevInfo(), mi, true);
		listener.OnSendData(new CmdParam(0x0200), mi, false);
		listener.OnSendData(new DevInfo(), mi, false);
		assertEquals(List.of("login 1 send failed"), calls);
	}

	@Test
	public void receivedRepliesAreRoutedByCommand() {
		MsgInfo mi = new MsgInfo(new byte[20]);
		mi.flag = 20;
		// A general reply to 0x0102 goes to loginHandler with its result and an empty message. A
		// reply to 0x0200 is consumed silently, and a registration reply reaches devRegHandler
		// with its default result 0.
		GenralReply login = new GenralReply(0x8001);
		login.setReplyCmd(0x0102);
		login.setResult((short) 1);
		listener.OnRecData(mi, login);

		GenralReply position = new GenralReply(0x8001);
		position.setReplyCmd(0x0200);
		listener.OnRecData(mi, position);

		DevRegReply reg = new DevRegReply();
		reg.setTokenCode("AUTH01");
		listener.OnRecData(mi, reg);

		// A null command and an 0x8201 query both end in revErrHandler, which reports mi.flag: 20
		// for the first MsgInfo and 0 for the fresh one.
		listener.OnRecData(mi, null);
		MsgInfo empty = new MsgInfo(new byte[0]);
		listener.OnRecData(empty, new CmdParam(0x8201));

		assertEquals(List.of("login 1 ", "reg 0 AUTH01", "err 20", "err 0"), calls);
	}
}
