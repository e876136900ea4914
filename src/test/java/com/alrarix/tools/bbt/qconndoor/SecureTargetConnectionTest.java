package com.alrarix.tools.bbt.qconndoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.AbstractRTASConnection;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.IRTASCredentialsProviderRegistry;
import com.alrarix.tools.bbt.qconndoor.internal.settings.RTASSetting;
import com.alrarix.tools.bbt.qconndoor.internal.target.MismatchedSecureTargetVersionException;
import com.alrarix.tools.bbt.qconndoor.internal.target.SecureTargetConnectionException;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel;
import com.alrarix.tools.bbt.qconndoor.logging.ILogListener;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.DatatypeConverter;

import org.junit.After;
import org.junit.Test;

import stubs.device.DeviceStandIn;

/**
 * Connects to the device stand-in the way DebugTokenPanel and ADBProxy do.
 */
public class SecureTargetConnectionTest {

	private static final String DEVICE = System.getProperty("test.device.address", "127.0.0.3");
	private static final byte[] SSH_KEY = "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAABAQC7 tester@host\n".getBytes();

	private static final IRTASCredentials CREDENTIALS = new IRTASCredentials() {
		public String getUsername() {
			return "user";
		}

		public String getPassword() {
			return "password";
		}
	};

	/** RTAS frames: hello (feedback OK), a refusal (feedback 3), a frame of an unknown code */
	private static final String OK = "0c0000000010108001000000", REFUSED = "0c0000000010108003000000", UNKNOWN = "0c0000000010998001000000";

	private DeviceStandIn device;

	private void startDevice(String password, int version) throws Exception {
		DeviceStandIn starting = new DeviceStandIn(DEVICE, password, version);
		starting.start();
		device = starting;
	}

	@After
	public void stopDevice() throws Exception {
		if(device != null) {
			device.stop();
		}
	}

	private ISecureTargetConnection connect(ISecureTargetSetting setting) throws Exception {
		return IConnectionRegistry.INSTANCE.createConnectionToTarget(setting, SSH_KEY, false, null);
	}

	@Test
	public void connectsAuthenticatesSendsTheKeyKeepsAliveAndCloses() throws Exception {
		startDevice("secret", 2);
		ISecureTargetConnection connection = connect(ISettingsManager.INSTANCE.addTargetSetting(DEVICE, 4455, 2, "secret", false));
		assertTrue(connection.isConnected());
		assertEquals(Collections.singleton(new String(SSH_KEY).trim()), device.getAuthorizedKeys());
		assertEquals(HRESULT.OK, connection.keepAlive());
		connection.close();
		assertFalse(connection.isConnected());
		connection.close();
	}

	@Test
	public void aWrongPasswordFailsWithTheDevicesReason() throws Exception {
		startDevice("secret", 2);
		try {
			connect(ISettingsManager.INSTANCE.addTargetSetting(DEVICE, 4455, 2, "wrong", false));
			fail();
		} catch (SecureTargetConnectionException e) {
			assertEquals("Incorrect device password", e.getMessage());
		}
		assertTrue(device.getAuthorizedKeys().isEmpty());
	}

	@Test
	public void aVersionMismatchReconnectsWithTheVersionTheDeviceExpects() throws Exception {
		startDevice(null, 1); // a simulator: no password
		ISecureTargetSetting setting = ISettingsManager.INSTANCE.addTargetSetting(DEVICE, 4455, 2, null, false);
		ISecureTargetConnection connection = connect(setting);
		assertEquals(1, setting.getVersion());
		assertEquals(HRESULT.OK, connection.keepAlive());
		connection.close();
	}

	@Test
	public void aNewerDeviceVersionIsRefused() throws Exception {
		startDevice(null, 3);
		try {
			connect(ISettingsManager.INSTANCE.addTargetSetting(DEVICE, 4455, 2, null, false));
			fail();
		} catch (MismatchedSecureTargetVersionException e) {
			assertEquals(3, e.getExpectedVersion());
		}
	}

	/** An RTAS connection whose server answers each request with the next of the given frames */
	private static AbstractRTASConnection rtasAnswering(final String... frames) {
		return new AbstractRTASConnection(new RTASSetting("127.0.0.1", 0)) {
			int next;

			public HRESULT connect() {
				return waitForHello();
			}

			public void close() {
			}

			protected void send(byte[] data) {
			}

			protected HRESULT receive(byte[] data, int maxLen) {
				byte[] frame = DatatypeConverter.parseHexBinary(frames[next++]);
				System.arraycopy(frame, 0, data, 0, frame.length);
				return HRESULT.OK;
			}
		};
	}

	@Test
	public void anRTASReplyThatCannotBeReadOrRefusesIsAnError() throws Exception {
		EncryptionChallenge challenge = new EncryptionChallenge(new byte[24]);
		assertEquals(HRESULT.INVALID_RTAS_FRAME_CODE, rtasAnswering(UNKNOWN).connect());
		assertEquals(HRESULT.INVALID_RTAS_FRAME_CODE, rtasAnswering(UNKNOWN).authenticate(CREDENTIALS));
		assertEquals(HRESULT.INVALID_RTAS_FRAME_CODE, rtasAnswering(OK, UNKNOWN).authenticate(CREDENTIALS));
		assertEquals(HRESULT.INVALID_RTAS_FRAME_CODE, rtasAnswering(UNKNOWN).decrypt(challenge));
		// an NTLM challenge frame shorter than its header, a decrypt reply whose blob is longer than the frame
		assertEquals(HRESULT.INVALID_DATA, rtasAnswering(OK, "0400000000100480").authenticate(CREDENTIALS));
		assertEquals(HRESULT.INVALID_DATA, rtasAnswering("0c0000000010088000ff0000").decrypt(challenge));
		assertEquals(HRESULT.FAIL, rtasAnswering(REFUSED).decrypt(challenge));
	}

	@Test(timeout = 20000)
	public void aFailedRTASLoginStopsBeforeTheTargetAndLeavesNoLogListener() throws Exception {
		final ServerSocket rtas = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				// says hello, then refuses every request; a client silent for a second is dropped
				while(!rtas.isClosed()) {
					try {
						Socket client = rtas.accept();
						try {
							client.setSoTimeout(1000);
							client.getOutputStream().write(DatatypeConverter.parseHexBinary(OK));
							DataInputStream in = new DataInputStream(client.getInputStream());
							byte[] request = new byte[255];
							while(true) {
								in.readFully(request, 0, 4);
								in.readFully(request, 4, (request[0] & 0xFF) - 4);
								client.getOutputStream().write(DatatypeConverter.parseHexBinary(REFUSED));
							}
						} finally {
							client.close();
						}
					} catch (IOException e) {
						// the client went away, or the test is over
					}
				}
			}
		}.start();
		IRTASSetting server = ISettingsManager.INSTANCE.addRTASSetting("127.0.0.1", rtas.getLocalPort());
		final List<String> log = new CopyOnWriteArrayList<String>();
		ILogListener listener = new ILogListener() {
			public void log(LoggingLevel level, String message) {
				log.add(message);
			}
		};
		try {
			// no credentials, then saved ones that the server refuses
			for(int i = 0; i < 2; i++) {
				try {
					IConnectionRegistry.INSTANCE.createConnectionToTarget(ISettingsManager.INSTANCE.addTargetSetting(DEVICE, 4455, 2, "secret", false), SSH_KEY, false, listener);
					fail();
				} catch (SecureTargetConnectionException expected) {
				}
				IRTASCredentialsProviderRegistry.INSTANCE.setCredentials(server, CREDENTIALS);
			}
		} finally {
			ISettingsManager.INSTANCE.removeRTASSetting(server);
			rtas.close();
		}
		assertFalse(log.toString(), log.contains("Connecting to target " + DEVICE + ":4455"));
		ILog.INSTANCE.log(LoggingLevel.INFO, "later");
		assertFalse(log.contains("later"));
	}
}
