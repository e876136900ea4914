package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

/**
 * The codes of the frames a target sends, and of its feedback kinds.
 * Feedback payload: u16 feedback code, u16 length, reason text.
 * Password challenge payload: u32 algorithm, u32 iterations, u16 length + salt, u16 length + challenge.
 * Encrypted challenge payload: the {@link com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge} bytes.
 */
public interface ISecureTargetReplyCodes {

	/** Answer to hello, decrypted challenge response, keep-alive, SSH key, authenticate and start services. */
	char FEEDBACK = 0x02;
	/** Answer to the challenge request. */
	char ENCRYPTED_CHALLENGE = 0x04;
	/** Answer to the authenticate challenge request when the target has a password. */
	char AUTHENTICATE_CHALLENGE = 0x09;

	char FEEDBACK_OK = 0x01;
	char FEEDBACK_REJECTED = 0x02;
	/** Rejection whose reason ends with the version the target speaks. */
	char FEEDBACK_MISMATCHED_VERSION = 0x03;
	char FEEDBACK_NO_PASSWORD_REQUIRED = 0x04;
}
