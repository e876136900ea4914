package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

public class SecureTargetClose extends SecureTargetOutgoingFrame {

	public SecureTargetClose(ISecureTargetSetting settings) {
		super((char) settings.getVersion(), '\u000c');		
	}

	@Override
	public byte[] getPayload() {
		return new byte[0];
	}

}
