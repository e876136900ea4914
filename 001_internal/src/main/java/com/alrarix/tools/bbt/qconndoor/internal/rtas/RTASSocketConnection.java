package com.alrarix.tools.bbt.qconndoor.internal.rtas;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A connection to an RTAS server over TCP.
 */
public class RTASSocketConnection extends AbstractRTASConnection {

	private Socket socket;

	public RTASSocketConnection(IRTASSetting settings) {
		super(settings);
	}

	@Override
	public HRESULT connect() {
		try {
			socket = new Socket(settings.getHostname(), settings.getPort());
			socket.setSoTimeout(RECEIVE_TIMEOUT_IN_SECONDS * 1000);
		} catch (IOException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Unable to connect to the RTAS server " + settings.getHostname() + ":" + settings.getPort() + ": " + e.getMessage());
			return HRESULT.FAIL;
		}
		return waitForHello();
	}

	@Override
	public void close() {
		try {
			if(socket != null) {
				socket.close();
			}
		} catch (IOException ignore) {
			// nothing left to release
		}
	}

	@Override
	protected void send(byte[] data) {
		try {
			socket.getOutputStream().write(data);
		} catch (IOException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Error sending to the RTAS server: " + e.getMessage());
		}
	}

	@Override
	protected HRESULT receive(byte[] data, int maxLen) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			in.readFully(data, 0, 4);
			int length = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			if(length < IRTASFrame.SIZE || length > maxLen) {
				ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Invalid RTAS frame length: " + length);
				return HRESULT.INVALID_DATA;
			}
			in.readFully(data, 4, length - 4);
			return abort ? HRESULT.ABORT : HRESULT.OK;
		} catch (IOException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Error receiving from the RTAS server: " + e.getMessage());
			return HRESULT.FAIL;
		}
	}
}
