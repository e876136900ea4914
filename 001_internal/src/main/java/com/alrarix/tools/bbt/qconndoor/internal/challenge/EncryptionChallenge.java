package com.alrarix.tools.bbt.qconndoor.internal.challenge;

import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EncryptionChallenge {
	private final byte[] data;
	
	private char entireLength;
	private char version;
	private char sourceLength;
	private char sessionKeyLength;
	private char sessionKeyType;
	private char containerLength;
	private char containerPrimitive;
	private char containerType;
	private char expectedSignatureLength;
	private char expectedSignatureType;
	private long containerKeyVersion;
	private byte[] sourceName;
	private byte[] encryptedBlob;
	
	public EncryptionChallenge(byte[] data) {
		this.data = data;
		
		parse();
	}
	
	private void parse() {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		entireLength = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
		version = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
		sourceLength = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
		sessionKeyLength = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
		sessionKeyType = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
		containerLength = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
		containerPrimitive = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
		containerType = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
		expectedSignatureLength = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
		expectedSignatureType = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
		containerKeyVersion = ByteArrayUtil.unsignedIntAsLong(buffer.getInt());
		
		sourceName = new byte[sourceLength];
		buffer.get(sourceName);
		
		encryptedBlob = new byte[containerLength];
		buffer.get(encryptedBlob);
	}
	
	public byte[] getData() {
		return data;
	}

	public char getEntireLength() {
		return entireLength;
	}

	public char getVersion() {
		return version;
	}

	public char getSourceLength() {
		return sourceLength;
	}

	public char getSessionKeyLength() {
		return sessionKeyLength;
	}

	public char getSessionKeyType() {
		return sessionKeyType;
	}

	public char getContainerLength() {
		return containerLength;
	}

	public char getContainerPrimitive() {
		return containerPrimitive;
	}

	public char getContainerType() {
		return containerType;
	}

	public char getExpectedSignatureLength() {
		return expectedSignatureLength;
	}

	public char getExpectedSignatureType() {
		return expectedSignatureType;
	}

	public long getContainerKeyVersion() {
		return containerKeyVersion;
	}

	public byte[] getSourceName() {
		return sourceName;
	}

	public byte[] getEncryptedBlob() {
		return encryptedBlob;
	}
}
