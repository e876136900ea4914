/*
 * Stand-in for a BlackBerry 10 device's secure target service (TCP 4455), answering the frames of
 * com.alrarix.tools.bbt.qconndoor.internal.target.outgoing with the codes of ISecureTargetReplyCodes.
 */
package stubs.device;

import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.ISecureTargetReplyCodes;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetAuthenticate;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SecureTargetService extends TcpService {

	static final int PORT = 4455;
	/** SHA-512 v2, iterated, as SecureTargetAuthenticate computes it */
	private static final int ALGORITHM = 2;
	private static final int ITERATIONS = 10;

	private final DeviceStandIn device;
	private final SecureRandom random = new SecureRandom();

	SecureTargetService(DeviceStandIn device) throws IOException {
		super(device, PORT, "secure target", false);
		this.device = device;
		start();
	}

	void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] sessionKey = null, salt = null, challenge = null;
			boolean authenticated = false;
			while(true) {
				int length = in.readUnsignedShort();
				int version = in.readUnsignedShort();
				int code = in.readUnsignedShort();
				byte[] payload = new byte[length - 6];
				in.readFully(payload);
				switch(code) {
				case 0x01: // hello
					if(version != device.version) {
						feedback(out, ISecureTargetReplyCodes.FEEDBACK_MISMATCHED_VERSION, "Protocol version " + version + " is not supported, use " + device.version);
						return;
					}
					feedback(out, ISecureTargetReplyCodes.FEEDBACK_OK, "");
					break;
				case 0x03: // challenge request: a session key for the client's RSA key
					byte[] publicKey = field(ByteBuffer.wrap(payload));
					Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
					sessionKey = new byte[16];
					random.nextBytes(sessionKey);
					byte[] blob = rsa.doFinal(sessionKey);
					ByteBuffer encrypted = ByteBuffer.allocate(24 + blob.length).order(ByteOrder.LITTLE_ENDIAN);
					encrypted.putShort((short) encrypted.capacity()).putShort((short) 1).putShort((short) 0);
					encrypted.putShort((short) sessionKey.length).putShort((short) 0).putShort((short) blob.length);
					encrypted.putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0).putInt(0);
					encrypted.put(blob);
					send(out, ISecureTargetReplyCodes.ENCRYPTED_CHALLENGE, encrypted.array());
					break;
				case 0x05: // decrypted challenge response: u16 size, u16 blob length, u16 signature length, blob, signature
					ByteBuffer response = decrypt(payload, sessionKey);
					response.getShort();
					byte[] decrypted = new byte[response.getShort()];
					response.getShort();
					response.get(decrypted);
					if(Arrays.equals(decrypted, sessionKey)) {
						feedback(out, ISecureTargetReplyCodes.FEEDBACK_OK, "");
					} else {
						feedback(out, ISecureTargetReplyCodes.FEEDBACK_REJECTED, "The challenge was not decrypted");
					}
					break;
				case 0x06: // keep alive
					feedback(out, ISecureTargetReplyCodes.FEEDBACK_OK, "");
					break;
				case 0x07: // SSH key
					if(!authenticated) {
						feedback(out, ISecureTargetReplyCodes.FEEDBACK_REJECTED, "Not authenticated");
						break;
					}
					device.getAuthorizedKeys().add(new String(field(decrypt(payload, sessionKey))));
					feedback(out, ISecureTargetReplyCodes.FEEDBACK_OK, "");
					break;
				case 0x08: // authenticate challenge request
					if(device.password == null) {
						authenticated = true;
						feedback(out, ISecureTargetReplyCodes.FEEDBACK_NO_PASSWORD_REQUIRED, "");
						break;
					}
					salt = new byte[16];
					random.nextBytes(salt);
					challenge = new byte[16];
					random.nextBytes(challenge);
					ByteBuffer passwordChallenge = ByteBuffer.allocate(12 + salt.length + challenge.length);
					passwordChallenge.putInt(ALGORITHM).putInt(ITERATIONS);
					passwordChallenge.putShort((short) salt.length).put(salt).putShort((short) challenge.length).put(challenge);
					send(out, ISecureTargetReplyCodes.AUTHENTICATE_CHALLENGE, passwordChallenge.array());
					break;
				case 0x0A: // authenticate: the hashed password as hex
					String hash = new String(field(decrypt(payload, sessionKey)));
					authenticated = challenge != null
							&& hash.equals(SecureTargetAuthenticate.hashAndEncode(device.password, ALGORITHM, salt, ITERATIONS, challenge));
					if(authenticated) {
						feedback(out, ISecureTargetReplyCodes.FEEDBACK_OK, "");
					} else {
						feedback(out, ISecureTargetReplyCodes.FEEDBACK_REJECTED, "Incorrect device password");
					}
					break;
				case 0x0B: // start services
					if(authenticated) {
						feedback(out, ISecureTargetReplyCodes.FEEDBACK_OK, "");
					} else {
						feedback(out, ISecureTargetReplyCodes.FEEDBACK_REJECTED, "Not authenticated");
					}
					break;
				case 0x0C: // close
					return;
				default:
					feedback(out, ISecureTargetReplyCodes.FEEDBACK_REJECTED, "Unknown request " + code);
				}
			}
		} catch (EOFException e) {
			// the client went away
		} catch (Exception e) {
			System.err.println("secure target: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException ignore) {
				// already closed
			}
		}
	}

	/**
	 * @return the plaintext of an encrypted frame: u16 cipher length, u16 plain length, iv[16], AES/CBC data
	 */
	private static ByteBuffer decrypt(byte[] payload, byte[] sessionKey) throws GeneralSecurityException {
		ByteBuffer buffer = ByteBuffer.wrap(payload);
		int cipherLength = buffer.getShort() & 0xFFFF;
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(payload, 4, 16));
		return ByteBuffer.wrap(aes.doFinal(payload, 20, cipherLength));
	}

	/**
	 * @return the next u16-length-prefixed field
	 */
	private static byte[] field(ByteBuffer buffer) {
		byte[] field = new byte[buffer.getShort() & 0xFFFF];
		buffer.get(field);
		return field;
	}

	private void feedback(OutputStream out, char kind, String reason) throws IOException {
		byte[] text = reason.getBytes();
		ByteBuffer payload = ByteBuffer.allocate(4 + text.length);
		payload.putShort((short) kind).putShort((short) text.length).put(text);
		send(out, ISecureTargetReplyCodes.FEEDBACK, payload.array());
	}

	private void send(OutputStream out, char code, byte[] payload) throws IOException {
		ByteBuffer frame = ByteBuffer.allocate(6 + payload.length);
		frame.putShort((short) frame.capacity()).putShort((short) device.version).putShort((short) code).put(payload);
		out.write(frame.array());
	}
}
