/*
 * Part of the device stand-in: a TCP service on the device's address, serving each connection in a thread of its own.
 */
package stubs.device;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

abstract class TcpService implements Runnable {

	private final ServerSocket server = new ServerSocket();
	private final Thread acceptor;
	private final String name;

	TcpService(DeviceStandIn device, int port, String name, boolean daemon) throws IOException {
		this.name = name;
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(device.address, port));
		acceptor = new Thread(this, name + " " + device.address.getHostAddress());
		acceptor.setDaemon(daemon);
	}

	/** starts accepting; the subclass calls it once it is set up */
	void start() {
		acceptor.start();
	}

	void close() throws IOException, InterruptedException {
		server.close();
		acceptor.join(); // the port is free once accept() has returned
	}

	public void run() {
		while(!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread session = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, name + " session");
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	abstract void serve(Socket socket);
}
