package com.alrarix.tools.bbt.qconndoor.internal.target.outgoing;

import com.alrarix.tools.bbt.qconndoor.internal.target.ISecureTargetFrame;
import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;

import java.nio.ByteBuffer;

public abstract class SecureTargetOutgoingFrame implements ISecureTargetFrame {

	private final char version;
	private final char code;

	public SecureTargetOutgoingFrame(char version, char code) {
		this.version = version;
		this.code = code;
	}
	
	@Override
	public char getVersion() {
		return version;
	}
	
	@Override
	public char getCode() {
		return code;
	}
	
	
	/**
	 * Writes three big-endian shorts: the total length, the version and the code.
	 */
	public byte[] getFrameHeader() {
		ByteBuffer buf = ByteBuffer.allocate(SIZE);
		buf.putShort((short) getPacketLength());
		buf.putShort((short) version);
		buf.putShort((short) code);
		return buf.array();
	}

	@Override
	public char getPacketLength() {
		// asks subclasses to provide payload, which can then be prepended with necessary header info.
		return (char) (SIZE + getPayload().length);
	}

	public abstract byte[] getPayload();
	
	/**
	 * Builds the payload twice, once here and once through the header's length. Subclasses must
	 * therefore return the same bytes each time.
	 */
	public byte[] getData() {
		return ByteArrayUtil.combineBytes(getFrameHeader(), getPayload());
	}

}
