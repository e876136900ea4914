package com.alrarix.tools.bbt.qconndoor.internal.rtas;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing.EncyptionChallengeFrame;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Used when no RTAS server is set: the target encrypts its challenge with
 * this connection's own RSA public key, and the decrypt request is answered
 * here, in place of a server, with the matching private key.
 */
public class LocalRTASConnection extends AbstractRTASConnection {

	private final KeyPair keyPair;
	private byte[] reply;

	public LocalRTASConnection() {
		super(null);
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] getPublicEncryptionKey() {
		return keyPair.getPublic().getEncoded();
	}

	@Override
	public HRESULT connect() {
		return HRESULT.OK;
	}

	@Override
	public void close() {
	}

	@Override
	protected void send(byte[] data) {
		reply = null;
		ByteBuffer request = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if(request.getShort(IRTASFrame.CODE_OFFSET) != EncyptionChallengeFrame.RTAS_DECRYPT_REQUEST) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "LocalRTASConnection: only decrypt requests are answered locally");
			return;
		}
		EncryptionChallenge challenge = new EncryptionChallenge(Arrays.copyOfRange(data, IRTASFrame.SIZE, data.length));
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			byte[] blob = cipher.doFinal(challenge.getEncryptedBlob());
			ByteBuffer response = ByteBuffer.allocate(IRTASFrame.SIZE + 4 + blob.length).order(ByteOrder.LITTLE_ENDIAN);
			response.putInt(response.capacity());
			response.putShort(request.getShort(IRTASFrame.VERSION_OFFSET));
			response.putShort((short) (RTAS_RESPONSE | EncyptionChallengeFrame.RTAS_DECRYPT_REQUEST));
			response.putShort((short) blob.length);
			response.putShort((short) 0);
			response.put(blob);
			reply = response.array();
		} catch (GeneralSecurityException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Unable to decrypt the target's challenge: " + e.getMessage());
		}
	}

	@Override
	protected HRESULT receive(byte[] data, int maxLen) {
		if(reply == null || reply.length > maxLen) {
			return HRESULT.FAIL;
		}
		System.arraycopy(reply, 0, data, 0, reply.length);
		return HRESULT.OK;
	}
}
