package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

public class SecureTargetStartServices extends SecureTargetOutgoingFrame {

	public SecureTargetStartServices(ISecureTargetSetting settings) {
		super((char) settings.getVersion(), '\u000b');
	}

	@Override
	public byte[] getPayload() {
		return new byte[0];
	}

}
