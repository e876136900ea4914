package com.alrarix.tools.bbt.qconndoor.settings;

public interface ISecureTargetSetting {

	String getHostname();

	int getPort();

	/**
	 * @return the secure target protocol version sent in every frame
	 */
	int getVersion();

	void setVersion(int version);

	String getDevicePassword();
}
