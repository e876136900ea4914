package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;

/**
 * The single-argument constructor sets the status to OK.
 */
public class SecureTargetResult {

	private HRESULT status;
	private byte[] data;

	public SecureTargetResult(byte[] data) {
		this(data, HRESULT.OK);
	}
	
	public SecureTargetResult(byte[] data, HRESULT status) {
		this.data = data;
		this.status = status;
	}

	public byte[] getData() {
		return data;
	}

	protected void setData(byte[] data) {
		this.data = data;
	}

	public HRESULT getStatus() {
		return status;
	}

	protected void setStatus(HRESULT status) {
		this.status = status;
	}
	
	
	
}
