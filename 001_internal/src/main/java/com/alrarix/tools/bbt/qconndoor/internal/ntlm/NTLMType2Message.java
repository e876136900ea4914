package com.alrarix.tools.bbt.qconndoor.internal.ntlm;

import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Parses an NTLM Type 2 Message sent from the challenging server.
 */
public class NTLMType2Message {
	private static final int CONTEXT_SIZE = 8;
	private static final int OS_STRUCTURE_SIZE = 8;

	/**
	 * Target information data codes.
	 */
	private static final short TARGET_INFORMATION_SERVER_NAME = 0x0001;
	private static final short TARGET_INFORMATION_DOMAIN_NAME = 0x0002;
	private static final short TARGET_INFORMATION_DNS_HOST_NAME = 0x0003;
	private static final short TARGET_INFORMATION_DNS_DOMAIN_NAME = 0x0004;
	private static final short TARGET_INFORMATION_DNS_SUB_DOMAIN_NAME = 0x0005;
	
	/**
	 * The name of the target server
	 */
	private final String targetName;

	/**
	 * The NTLMSSP flags
	 */
	private final int flags;

	/**
	 * A buffer containing the server generated challenge
	 */
	private final byte[] serverChallenge;

	/**
	 * A buffer containing a server generated context if it exists in the message.
	 */
	private byte[] context;
	
	/**
	 * A buffer containing the operating system structure if it exists in the message.
	 */
	private byte[] osStructure;
	
	/**
	 * This is the NetBIOS computer name of the server
	 */
	private String serverName;
	
	/**
	 * This is the name of the domain the server belongs to.
	 */
	private String domainName;
	
	/**
	 * This is the FQDN of the server.
	 */
	private String dnsHostName;
	
	/**
	 * This is the FQDN of the domain of the server.
	 */
	private String dnsDomainName;
	
	/**
	 * This is the subdomain name.
	 */
	private String dnsSubDomainName;
	
	/**
	 * The raw payload
	 */
	private final byte[] payload;
	
	/**
	 * Creates an NTLM type 2 message from a byte array;
	 * @param serverChallengeMessage
	 * @throws Exception
	 */
	public NTLMType2Message(byte[] serverChallengeMessage) throws Exception {
		payload = serverChallengeMessage;
		
		ByteBuffer buffer = ByteBuffer.wrap(serverChallengeMessage);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		byte[] header = new byte[INTLMConstants.NTLMSSP_SIGNATURE_SIZE];
		buffer.get(header);
		if(!Arrays.equals(INTLMConstants.NTLMSSP_SIGNATURE, header)) {
			throw new Exception("Missing or corrupt NTLMSSP signature");
		}
		
		int messageType = buffer.getInt();
		if(INTLMConstants.TYPE2_MESSAGE != messageType) {
			throw new Exception("Incorrect message type for type 2 message: " + messageType);
		}
		
		int targetNameLength = buffer.getShort() & 0xFFFF;
		int targetNameAllocatedSpace = buffer.getShort() & 0xFFFF;
		int targetNameOffset = buffer.getInt();
		flags = ByteArrayUtil.flipEndianness(buffer.getInt());
		
		serverChallenge = new byte[INTLMConstants.CHALLENGE_LENGTH];
		buffer.get(serverChallenge);
		
		int referentLength = 0;
		if(targetNameOffset == 48 | targetNameOffset == 56) {
			context = new byte[CONTEXT_SIZE];
			buffer.get(context);
			
			referentLength = buffer.getShort();
			buffer.getShort();		// referent max length
			buffer.getInt();		// referent offset
		}
		
		if(targetNameOffset == 40) {
			context = new byte[CONTEXT_SIZE];
			buffer.get(context);
		}
		
		if(targetNameOffset == 56) {
			osStructure = new byte[OS_STRUCTURE_SIZE];
			buffer.get(osStructure);
			
		}
		
		byte[] nameBytes = readBytes(buffer, targetNameLength);
		targetName = new String(nameBytes, INTLMConstants.UNICODE_CHARSET_NAME);
		
		if(referentLength != 0) {
			readBytes(buffer, targetNameAllocatedSpace - targetNameLength);
			
			short targetInfoType = buffer.getShort();
			short targetInfoLength = buffer.getShort();
			while(targetInfoType != 0 && targetInfoLength != 0) {
				switch(targetInfoType) {
				case TARGET_INFORMATION_SERVER_NAME:
					byte[] serverNameBytes = readBytes(buffer, targetInfoLength & 0xFFFF);
					serverName = new String(serverNameBytes, INTLMConstants.UNICODE_CHARSET_NAME);
					break;
				case TARGET_INFORMATION_DOMAIN_NAME:
					byte[] domainNameBytes = readBytes(buffer, targetInfoLength & 0xFFFF);
					domainName = new String(domainNameBytes, INTLMConstants.UNICODE_CHARSET_NAME);
					break;
				case TARGET_INFORMATION_DNS_HOST_NAME:
					byte[] dnsHostNameBytes = readBytes(buffer, targetInfoLength & 0xFFFF);
					dnsHostName = new String(dnsHostNameBytes, INTLMConstants.UNICODE_CHARSET_NAME);
					break;
				case TARGET_INFORMATION_DNS_DOMAIN_NAME:
					byte[] dnsDomainNameBytes = readBytes(buffer, targetInfoLength & 0xFFFF);
					dnsDomainName = new String(dnsDomainNameBytes, INTLMConstants.UNICODE_CHARSET_NAME);
					break;
				case TARGET_INFORMATION_DNS_SUB_DOMAIN_NAME:
					byte[] subDomainNameBytes = readBytes(buffer, targetInfoLength & 0xFFFF);
					dnsSubDomainName = new String(subDomainNameBytes, INTLMConstants.UNICODE_CHARSET_NAME);
					break;
				default:
					// Unknown type.
					readBytes(buffer, targetInfoLength & 0xFFFF);
					
					ILog.INSTANCE.log(LoggingLevel.DEBUG, "Encountered unknown target information data code in NTLM Type 2 message: " + targetInfoType);
					break;
				}
				
				targetInfoType = buffer.getShort();
				targetInfoLength = buffer.getShort();
			}
		}
	}

	private static byte[] readBytes(ByteBuffer buffer, int length) throws Exception {
		if(length < 0 || length > buffer.remaining()) {
			throw new Exception("Invalid length in NTLM Type 2 message: " + length);
		}
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return bytes;
	}

	public byte[] getPayload() {
		return payload;
	}
	
	public String getTargetName() {
		return targetName;
	}

	public byte[] getServerChallenge() {
		return serverChallenge;
	}

	public byte[] getContext() {
		return context;
	}

	public String getServerName() {
		return serverName;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getDnsHostName() {
		return dnsHostName;
	}

	public String getDnsDomainName() {
		return dnsDomainName;
	}
	
	public String getDnsSubDomainName() {
		return dnsSubDomainName;
	}
	
	public byte[] getOSStructure() {
		return osStructure;
	}
	
	public int getFlags() {
		return flags;
	}
}
