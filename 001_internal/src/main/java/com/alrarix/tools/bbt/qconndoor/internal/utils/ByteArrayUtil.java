package com.alrarix.tools.bbt.qconndoor.internal.utils;

import java.util.Arrays;

public final class ByteArrayUtil {

	private ByteArrayUtil() {
	}

	public static char unsignedShortAsChar(short value) {
		return (char) value;
	}

	public static long unsignedIntAsLong(int value) {
		return value & 0xFFFFFFFFL;
	}

	/**
	 * @return the value with its four bytes in reverse order
	 */
	public static int flipEndianness(int value) {
		return Integer.reverseBytes(value);
	}

	public static byte[] combineBytes(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
