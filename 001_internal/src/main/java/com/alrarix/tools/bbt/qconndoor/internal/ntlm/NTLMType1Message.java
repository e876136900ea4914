package com.alrarix.tools.bbt.qconndoor.internal.ntlm;

import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NTLMType1Message {
	/**
	 * The size of the flagsSecurityBuffer
	 */
	private static final int FLAGS_SIZE = 4;		
	
	/**
	 * The size of the domainSecurityBufferDef
	 */
	private static final int DOMAIN_BUFFER_DEF_SIZE = 8;

	/**
	 * The size of the workstationSecurityBufferDef
	 */
	private static final int WORKSTATION_SECURITY_BUFFER_SIZE = 8;
	
	/**
	 * The size of the osStructure
	 */
	private static final int OS_STRUCTURE_SIZE = 8;
	
	/**
	 * The total size of the un-padded type 1 message
	 */
	private static final int SIZE = (INTLMConstants.NTLMSSP_SIGNATURE_SIZE + 
			INTLMConstants.MESSAGE_TYPE_SIZE + 
			FLAGS_SIZE +
			DOMAIN_BUFFER_DEF_SIZE +
			WORKSTATION_SECURITY_BUFFER_SIZE +
			OS_STRUCTURE_SIZE);
	
	/**
	 * The default flags for a Type 1 NTLM Message.
	 */
	private static int DEFAULT_FLAGS = 0xB78208E2;
	
	/**
	 * The NTLMSSP flags.
	 */
	private final int flags;

	/**
	 * The domain security buffer
	 */
	private final byte[] domainBuffer;
	
	/**
	 * The workstation security buffer
	 */
	private final byte[] workstationSecurityBuffer;

	/**
	 * The OS structure
	 */
	private final byte[] osStructure;
	
	/**
	 * Default domain security buffer
	 */
	private static byte[] DEFAULT_DOMAIN_BUFFER = new byte[0];

	/**
	 * Default workstation security buffer
	 */
	private static byte[] DEFAULT_WORKSTATION_SECURITY_BUFFER = new byte[0];
	
	/**
	 * Create a NTLM Type 1 Message
	 */
	public NTLMType1Message() {
		this(DEFAULT_FLAGS, DEFAULT_DOMAIN_BUFFER, DEFAULT_WORKSTATION_SECURITY_BUFFER, INTLMConstants.DEFAULT_OS_STRUCTURE);
	}
	
	public NTLMType1Message(int flags, byte[] domainBuffer, byte[] workstationSecurityBuffer, byte[] osStructure) {
		if(osStructure.length != OS_STRUCTURE_SIZE) {
			throw new IllegalArgumentException();
		}
		
		this.flags = flags;
		this.domainBuffer = domainBuffer;
		this.workstationSecurityBuffer = workstationSecurityBuffer;
		this.osStructure = osStructure;
	}
	
	public byte[] getPayload() {
		ByteBuffer buffer = ByteBuffer.allocate(SIZE + domainBuffer.length + workstationSecurityBuffer.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		int domainOffset = domainBuffer.length == 0 ? 0 : SIZE;
		int workstationOffset = workstationSecurityBuffer.length == 0 ? 0 : SIZE + domainBuffer.length;
				
		buffer.put(INTLMConstants.NTLMSSP_SIGNATURE);
		buffer.putInt(INTLMConstants.TYPE1_MESSAGE);
		buffer.putInt(ByteArrayUtil.flipEndianness(flags));
		buffer.putShort((short) domainBuffer.length);
		buffer.putShort((short) domainBuffer.length);
		buffer.putInt(domainOffset);
		buffer.putShort((short) workstationSecurityBuffer.length);
		buffer.putShort((short) workstationSecurityBuffer.length);
		buffer.putInt(workstationOffset);
		buffer.put(osStructure);
		buffer.put(domainBuffer);
		buffer.put(workstationSecurityBuffer);
		return buffer.array();
	}
}
