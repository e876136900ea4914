package com.alrarix.tools.bbt.qconndoor.internal.ntlm;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class NTLMType3MessageTest {

	/**
	 * @return the bytes of the security buffer described at offset
	 */
	private static byte[] field(ByteBuffer message, int offset) {
		int start = message.getInt(offset + 4);
		return Arrays.copyOfRange(message.array(), start, start + message.getShort(offset));
	}

	@Test
	public void answersThePublishedChallengeForSecREt01() throws Exception {
		// the example of the published NTLM description: password "SecREt01", server challenge 0x0123456789abcdef
		byte[] challenge = Hex.decodeHex("0123456789abcdef");
		ByteBuffer message = ByteBuffer.wrap(new NTLMType3Message("user", "SecREt01", "WORKSTATION", challenge).getPayload());
		message.order(ByteOrder.LITTLE_ENDIAN);

		assertEquals("NTLMSSP\0", new String(message.array(), 0, 8, "US-ASCII"));
		assertEquals(3, message.getInt(8));
		// no LM response (c337cd5c…), which would give away the password's LM hash: the LM field carries the NTLM response
		assertEquals("25a98c1c31e81847466b29b2df4680f39958fb8c213a9cc6", Hex.encodeHexString(field(message, 12)));
		assertEquals("25a98c1c31e81847466b29b2df4680f39958fb8c213a9cc6", Hex.encodeHexString(field(message, 20)));
		assertEquals("user", new String(field(message, 36), "UTF-16LE"));
		assertEquals("WORKSTATION", new String(field(message, 44), "UTF-16LE"));
	}
}
