package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

import com.alrarix.tools.bbt.qconndoor.internal.target.ISecureTargetFrame;

public class SecureTargetIncomingFrame extends SecureTargetResult implements ISecureTargetFrame {
	private final char code;
	private final char version;

	public SecureTargetIncomingFrame(byte[] data, char version, char code) {
		super(data);
		this.version = version;
		this.code = code;
	}
	
	@Override
	public char getPacketLength() {
		// Casting to char wraps lengths above 65535.
		return (char) getData().length;
	}

	@Override
	public char getVersion() {
		return version;
	}

	@Override
	public char getCode() {
		return code;
	}

}
