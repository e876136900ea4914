package com.alrarix.tools.bbt.qconndoor.internal.target;

/**
 * A secure target frame: u16 length (header included), u16 version, u16 code, then the payload, big-endian.
 */
public interface ISecureTargetFrame {

	int SIZE = 6;

	char getPacketLength();
	char getVersion();
	char getCode();
}
