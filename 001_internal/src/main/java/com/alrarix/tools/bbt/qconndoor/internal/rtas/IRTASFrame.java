/*
 * Describes the 8-byte frame header: a 4-byte length, a 2-byte version and a 2-byte code.
 */
package com.alrarix.tools.bbt.qconndoor.internal.rtas;

public interface IRTASFrame {
	
	int LENGTH_OFFSET = 0;
	int VERSION_OFFSET = 4;
	int CODE_OFFSET = 6;
	int SIZE = 8;
	
	long getPacketLength();
	char getVersion();
	char getCode();

}
