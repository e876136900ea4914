package com.alrarix.tools.bbt.qconndoor.internal.target;

import com.alrarix.tools.bbt.qconndoor.IRTASConnection;
import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.ISecureTargetReplyCodes;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetAuthenticateChallengeResponse;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetEncryptedChallengeResponse;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetFeedbackMismatchedVersion;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetFeedbackNoPasswordRequired;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetFeedbackOK;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetFeedbackRejected;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetResult;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetAuthenticate;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetAuthenticateChallengeRequest;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetChallengeRequest;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetClose;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetDecryptedChallengeResponse;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetHello;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetKeepAlive;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetOutgoingFrame;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetSendSSHKey;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetStartServices;
import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A connection to the secure target service of a device over TCP: hello, the
 * encryption challenge, the password, the SSH key, then the device's services.
 */
public class SecureTargetSocketConnection implements ISecureTargetConnection {

	private static final int RECEIVE_TIMEOUT_IN_SECONDS = 30;

	private final ISecureTargetSetting setting;
	private volatile Socket socket;
	private byte[] sessionKey;

	/**
	 * @param autoManage not used: the callers keep the connection alive themselves
	 */
	public SecureTargetSocketConnection(ISecureTargetSetting setting, boolean autoManage) {
		this.setting = setting;
	}

	@Override
	public synchronized HRESULT connect() throws MismatchedSecureTargetVersionException {
		closeSocket();
		SecureTargetResult reply;
		try {
			socket = new Socket(setting.getHostname(), setting.getPort());
			socket.setSoTimeout(RECEIVE_TIMEOUT_IN_SECONDS * 1000);
			reply = exchange(new SecureTargetHello(setting));
		} catch (IOException e) {
			return fail("Unable to connect to the target " + setting.getHostname() + ":" + setting.getPort() + ": " + e.getMessage());
		}
		if(reply instanceof SecureTargetFeedbackMismatchedVersion) {
			closeSocket();
			throw new MismatchedSecureTargetVersionException(((SecureTargetFeedbackMismatchedVersion) reply).getExpectedVersion());
		}
		return expectOK(reply);
	}

	@Override
	public synchronized HRESULT authenticate(IRTASConnection rtasConnection, byte[] sshKey) {
		try {
			SecureTargetResult reply = exchange(new SecureTargetChallengeRequest(setting, rtasConnection.getPublicEncryptionKey()));
			if(!(reply instanceof SecureTargetEncryptedChallengeResponse)) {
				return rejected(reply);
			}
			EncryptionChallenge challenge = new EncryptionChallenge(((SecureTargetEncryptedChallengeResponse) reply).getEncryptedChallengeResponse());
			rtasConnection.decrypt(challenge);
			RTASDecryptResponse response = rtasConnection.getChallengeResponse();
			if(response == null) {
				closeSocket();
				return HRESULT.FAIL;
			}
			sessionKey = Arrays.copyOf(response.getDecryptedBlob(), challenge.getSessionKeyLength());
			HRESULT result = expectOK(exchange(new SecureTargetDecryptedChallengeResponse(setting, response.getDecryptedBlob(), response.getSignature(), sessionKey)));
			if(result != HRESULT.OK) {
				return result;
			}

			// a target without a password answers with "no password required", an OK
			reply = exchange(new SecureTargetAuthenticateChallengeRequest(setting));
			if(reply instanceof SecureTargetAuthenticateChallengeResponse) {
				SecureTargetAuthenticateChallengeResponse passwordChallenge = (SecureTargetAuthenticateChallengeResponse) reply;
				reply = exchange(new SecureTargetAuthenticate(setting, passwordChallenge.getAlgorithm(), passwordChallenge.getIterations(),
						passwordChallenge.getSalt(), passwordChallenge.getChallenge(), sessionKey));
			}
			result = expectOK(reply);
			if(result != HRESULT.OK) {
				return result;
			}

			result = expectOK(exchange(new SecureTargetSendSSHKey(setting, sshKey, sessionKey)));
			if(result != HRESULT.OK) {
				return result;
			}
			return expectOK(exchange(new SecureTargetStartServices(setting)));
		} catch (IOException e) {
			return fail("The connection to the target was lost: " + e.getMessage());
		}
	}

	@Override
	public synchronized HRESULT keepAlive() {
		try {
			return expectOK(exchange(new SecureTargetKeepAlive(setting)));
		} catch (IOException e) {
			return fail("The connection to the target was lost: " + e.getMessage());
		}
	}

	@Override
	public boolean isConnected() {
		return socket != null;
	}

	@Override
	public synchronized void close() {
		if(socket != null) {
			try {
				send(new SecureTargetClose(setting));
			} catch (IOException ignore) {
				// the socket is closed below all the same
			}
			closeSocket();
		}
	}

	private void closeSocket() {
		try {
			if(socket != null) {
				socket.close();
			}
		} catch (IOException ignore) {
			// nothing left to release
		}
		socket = null;
	}

	private HRESULT expectOK(SecureTargetResult reply) {
		return reply instanceof SecureTargetFeedbackOK ? HRESULT.OK : rejected(reply);
	}

	private HRESULT rejected(SecureTargetResult reply) {
		return fail(reply instanceof SecureTargetFeedbackRejected ? ((SecureTargetFeedbackRejected) reply).getReason()
				: "The target sent an unexpected reply.");
	}

	private HRESULT fail(String message) {
		ILog.INSTANCE.log(LoggingLevel.ERROR, message);
		closeSocket();
		return HRESULT.FAIL;
	}

	private SecureTargetResult exchange(SecureTargetOutgoingFrame frame) throws IOException {
		send(frame);
		return receive();
	}

	private void send(SecureTargetOutgoingFrame frame) throws IOException {
		if(socket == null) {
			throw new IOException("not connected");
		}
		ILog.INSTANCE.log(LoggingLevel.DEBUG, "TargetConnection: sending frame " + (int) frame.getCode());
		socket.getOutputStream().write(frame.getData());
	}

	private SecureTargetResult receive() throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int length = in.readUnsignedShort();
		if(length < ISecureTargetFrame.SIZE) {
			throw new IOException("invalid frame length " + length);
		}
		byte[] data = new byte[length];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.putShort((short) length);
		in.readFully(data, 2, length - 2);
		char version = buffer.getChar();
		char code = buffer.getChar();
		try {
			switch(code) {
			case ISecureTargetReplyCodes.FEEDBACK:
				char feedbackCode = buffer.getChar();
				char feedbackLen = buffer.getChar();
				byte[] reason = new byte[feedbackLen];
				buffer.get(reason);
				switch(feedbackCode) {
				case ISecureTargetReplyCodes.FEEDBACK_OK:
					return new SecureTargetFeedbackOK(data, version, code, feedbackCode, feedbackLen);
				case ISecureTargetReplyCodes.FEEDBACK_NO_PASSWORD_REQUIRED:
					return new SecureTargetFeedbackNoPasswordRequired(data, version, code, feedbackCode, feedbackLen);
				case ISecureTargetReplyCodes.FEEDBACK_MISMATCHED_VERSION:
					return new SecureTargetFeedbackMismatchedVersion(data, version, code, feedbackCode, feedbackLen, new String(reason));
				default:
					return new SecureTargetFeedbackRejected(data, version, code, feedbackCode, feedbackLen, new String(reason));
				}
			case ISecureTargetReplyCodes.ENCRYPTED_CHALLENGE:
				return new SecureTargetEncryptedChallengeResponse(data, version, code, Arrays.copyOfRange(data, ISecureTargetFrame.SIZE, length));
			case ISecureTargetReplyCodes.AUTHENTICATE_CHALLENGE:
				long algorithm = ByteArrayUtil.unsignedIntAsLong(buffer.getInt());
				long iterations = ByteArrayUtil.unsignedIntAsLong(buffer.getInt());
				byte[] salt = new byte[buffer.getChar()];
				buffer.get(salt);
				byte[] challenge = new byte[buffer.getChar()];
				buffer.get(challenge);
				return new SecureTargetAuthenticateChallengeResponse(data, version, code, algorithm, iterations, salt, challenge);
			default:
				throw new IOException("unknown frame code " + (int) code);
			}
		} catch (BufferUnderflowException e) {
			throw new IOException("truncated frame " + (int) code);
		}
	}
}
