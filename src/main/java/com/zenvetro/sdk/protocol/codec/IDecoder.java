/*
 * Contract for turning a received packet into a command object.
 */
package com.zenvetro.sdk.protocol.codec;

import com.zenvetro.sdk.protocol.entity.CmdParam;
import com.zenvetro.sdk.protocol.entity.MsgInfo;

public interface IDecoder {
	CmdParam choosePath(MsgInfo msgInfo);
}
