package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * asks the device to give us a password challenge.
 */
public class SecureTargetAuthenticateChallengeRequest extends SecureTargetOutgoingFrame {

	public SecureTargetAuthenticateChallengeRequest(ISecureTargetSetting settings) {
		super((char) settings.getVersion(), '\u0008');
	}
	
	@Override
	public byte[] getPayload() {
		return new byte[0];
	}

}
