package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

public class SecureTargetKeepAlive extends SecureTargetOutgoingFrame {
	public SecureTargetKeepAlive(ISecureTargetSetting settings) {
		super((char) settings.getVersion(), '\u0006');
	}

	@Override
	public byte[] getPayload() {
		return new byte[0];
	}
	
}
