package com.alrarix.tools.bbt.qconndoor.internal.ntlm;

public interface INTLMConstants {
	public static final byte[] NTLMSSP_SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', '\0' };		// This identifies the message as an NTLMSSP message.
	public static final int NTLMSSP_SIGNATURE_SIZE = 8;
	
	public static final int TYPE1_MESSAGE = 1;
	public static final int TYPE2_MESSAGE = 2;
	public static final int TYPE3_MESSAGE = 3;
	public static final int MESSAGE_TYPE_SIZE = 4;
	
	public static final int MAX_LENGTH = 2048;

	public static final int CHALLENGE_LENGTH = 8;
	
	public static final byte[] DEFAULT_OS_STRUCTURE = { 0x00, 0x00, 0x00, 0x00,	// This structure is used to send information about the operating system that generated the NTLMSSP message.
														0x00, 0x00, 0x00, 0x0F,
														};
	
	public static final int UNICODE						= 0x00000001;
	public static final int OEM							= 0x00000002;
	public static final int REQUEST_TARGET				= 0x00000004;
	public static final int UNKNOWN_0x00000008			= 0x00000008;
	public static final int NEGOTIATE_SIGN				= 0x00000010;
	public static final int NEGOTIATE_SEAL				= 0x00000020;
	public static final int NEGOTIATE_DATAGRAM			= 0x00000040;
	public static final int NEGOTIATE_LAN_MANAGER		= 0x00000080;
	public static final int NEGOTIATE_NETWARE			= 0x00000100;
	public static final int NEGOTIATE_NTLM				= 0x00000200;
	public static final int UNKNOWN_0x00000400			= 0x00000400;
	public static final int NEGOTIATE_ANONYMOUS			= 0x00000800;
	public static final int NEGOTIATE_DOMAIN_SUPPLIED	= 0x00001000;
	public static final int NEGOTIATE_WORKSTATION_SUPPLIED	= 0x00002000;
	public static final int NEGOTIATE_LOCAL_CALL		= 0x00004000;
	public static final int NEGOTIATE_ALWAYS_SIGN		= 0x00008000;
	public static final int TARGET_TYPE_DOMAIN			= 0x00010000;
	public static final int TARGET_TYPE_SERVER			= 0x00020000;
	public static final int TARGET_TYPE_SHARE			= 0x00040000;
	public static final int NEGOTIATE_NTLM2_KEY			= 0x00080000;
	public static final int REQUEST_INIT_RESPONSE		= 0x00100000;
	public static final int REQUEST_ACCEPT_RESPONSE		= 0x00200000;
	public static final int REQUEST_NONNT_SESSION_KEY	= 0x00400000;
	public static final int NEGOTIATE_TARGET_INFO		= 0x00800000;
	public static final int UNKNOWN_0x01000000			= 0x01000000;
	public static final int UNKNOWN_0x02000000			= 0x02000000;
	public static final int UNKNOWN_0x04000000			= 0x04000000;
	public static final int UNKNOWN_0x08000000			= 0x08000000;
	public static final int UNKNOWN_0x10000000			= 0x10000000;
	public static final int NEGOTIATE_128_ENCYPTION		= 0x20000000;
	public static final int NEGOTIATE_KEY_EXCHANGE		= 0x40000000;
	public static final int NEGOTIATE_56_ENCRYPTION		= 0x80000000;
	
	public static final String UNICODE_CHARSET_NAME = "UnicodeLittleUnmarked";
}
