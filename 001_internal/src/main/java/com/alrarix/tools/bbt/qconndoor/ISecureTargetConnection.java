package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.target.MismatchedSecureTargetVersionException;

public interface ISecureTargetConnection {

	HRESULT connect() throws MismatchedSecureTargetVersionException;

	HRESULT authenticate(IRTASConnection rtasConnection, byte[] sshKey);

	HRESULT keepAlive();

	boolean isConnected();

	/**
	 * Closes the connection; does nothing if it is already closed.
	 */
	void close();
}
