/*
 * Stand-in for the device deploy library's Device (com.alrarix.bbt.deploy): a device or simulator that
 * DeviceDetector found. name holds the dotted IP, as the tools save it and read it back.
 */
package com.alrarix.bbt.deploy;

public class Device {

	public String ip, name, hostname, version, tooltip;
	public boolean sim;

	@Override
	public String toString() {
		return hostname + " (" + ip + ")";
	}
}
