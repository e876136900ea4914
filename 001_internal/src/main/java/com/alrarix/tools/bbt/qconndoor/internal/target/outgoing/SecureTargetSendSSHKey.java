package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.nio.ByteBuffer;

public class SecureTargetSendSSHKey extends SecureTargetEncryptedOutgoingFrame {

	byte[] key;
	
	public SecureTargetSendSSHKey(ISecureTargetSetting settings, byte[] key, byte[] sessionKey) {
		super((char) settings.getVersion(), '\u0007', sessionKey);
		this.key = new String(key).trim().getBytes();
	}

	@Override
	public byte[] getPlaintextPayload() {
		ByteBuffer buf = ByteBuffer.allocate(2+key.length);
		buf.putShort((short) key.length);
		buf.put(key);
		return buf.array();
	}

}
