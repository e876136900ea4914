package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;

public class RTASResult {

	private final HRESULT status;
	private final byte[] data;

	public RTASResult(byte[] data, HRESULT status) {
		this.data = data;
		this.status = status;
	}

	public byte[] getData() {
		return data;
	}

	public HRESULT getStatus() {
		return status;
	}
}
