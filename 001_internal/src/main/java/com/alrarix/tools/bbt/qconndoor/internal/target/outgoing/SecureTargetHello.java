package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

public class SecureTargetHello extends SecureTargetOutgoingFrame {

	public SecureTargetHello(ISecureTargetSetting settings) {
		super((char) settings.getVersion(), '\u0001');
	}

	@Override
	public byte[] getPayload() {
		return new byte[0];
	}

}
