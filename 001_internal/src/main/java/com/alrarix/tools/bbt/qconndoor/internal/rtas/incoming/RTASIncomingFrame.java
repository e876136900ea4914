package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.IRTASFrame;

public class RTASIncomingFrame extends RTASResult implements IRTASFrame {
	private final char code;
	private final char version;

	public RTASIncomingFrame(byte[] data, char version, char code) {
		super(data, HRESULT.OK);
		this.version = version;
		this.code = code;
	}

	@Override
	public long getPacketLength() {
		return getData().length;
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
