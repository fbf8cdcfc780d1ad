/*
 * Contract for turning an outgoing command object into a packet buffer.
 */
package com.zenvetro.sdk.protocol.codec;

import com.zenvetro.sdk.protocol.entity.CmdParam;
import com.zenvetro.sdk.protocol.entity.MsgInfo;

public interface IEncoder {
	MsgInfo choosePath(CmdParam sendObj);
}
