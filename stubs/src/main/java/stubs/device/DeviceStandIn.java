/*
 * Stand-in for a BlackBerry 10 device (or simulator) on an address of this machine's loopback range.
 * It serves the device's secure target service on port 4455, the handshake that lets the tools in and
 * hands the device an SSH key. The keys it is given are kept in getAuthorizedKeys() for the device's SSH (port 22,
 * DeviceShell). Its discovery page (port 80, /cgi-bin/discovery.cgi) tells the detector its host name, OS version
 * and whether it is a simulator. It keeps the apps and the debug token installed on it while it runs. Its Android
 * runtime's adb daemon listens on port 5555 (AdbDaemon).
 */
package stubs.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceStandIn {

	final InetAddress address;
	/** null for a simulator, which asks for no password */
	final String password;
	/** the secure target protocol version the device speaks */
	final int version;
	/** the device PIN (hex) and OS version */
	final String pin, os;
	/** Package-Name to META-INF/MANIFEST.MF of the installed apps */
	final Map<String, String> installedApps = new ConcurrentHashMap<String, String>();
	/** META-INF/MANIFEST.MF of the installed debug token, or null */
	volatile String debugToken;
	private final Set<String> authorizedKeys = new CopyOnWriteArraySet<String>();
	private SecureTargetService secureTarget;
	private DeviceShell shell;
	private HttpServer discovery;
	private AdbDaemon adb;

	public DeviceStandIn(String address, String password, int version) throws IOException {
		this(address, password, version, "2ABCDEF0", "10.3.2.2639");
	}

	public DeviceStandIn(String address, String password, int version, String pin, String os) throws IOException {
		this.address = InetAddress.getByName(address);
		if(!this.address.isLoopbackAddress()) {
			throw new IllegalArgumentException(address + " is not a loopback address");
		}
		this.password = password;
		this.version = version;
		this.pin = pin.toUpperCase();
		this.os = os;
	}

	/**
	 * @return the content of /pps/services/deviceproperties
	 */
	String properties() {
		return "devicepin::0x" + pin + "\nhostname::BLACKBERRY-" + pin.substring(Math.max(0, pin.length() - 4))
				+ "\nmodelfullname::BlackBerry 10 " + (password == null ? "Simulator" : "Device") + " stand-in\nscmbundle::" + os + "\n";
	}

	/**
	 * @return the SSH public key lines ("ssh-rsa AAAA... comment") sent over secure target: the keys of devuser
	 */
	public Set<String> getAuthorizedKeys() {
		return authorizedKeys;
	}

	public void start() throws IOException {
		adb = new AdbDaemon(this);
		secureTarget = new SecureTargetService(this);
		shell = new DeviceShell(this);
		discovery = HttpServer.create(new InetSocketAddress(address, 80), 0);
		discovery.createContext("/cgi-bin/discovery.cgi", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] page = (properties().replaceFirst("devicepin::.*\n", "") + "simulator::" + (password == null) + "\n").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		discovery.start();
	}

	public void stop() throws IOException, InterruptedException {
		secureTarget.close();
		shell.close();
		discovery.stop(0);
		adb.close();
	}

	public static void main(String[] args) throws IOException {
		String address = null, password = null, pin = "2ABCDEF0", os = "10.3.2.2639";
		int version = 2;
		for(int i = 0; i < args.length; i++) {
			if("-password".equals(args[i]) && i + 1 < args.length) {
				password = args[++i];
			} else if("-version".equals(args[i]) && i + 1 < args.length) {
				version = Integer.parseInt(args[++i]);
			} else if("-pin".equals(args[i]) && i + 1 < args.length) {
				pin = args[++i];
			} else if("-os".equals(args[i]) && i + 1 < args.length) {
				os = args[++i];
			} else if(address == null && !args[i].startsWith("-")) {
				address = args[i];
			} else {
				address = null;
				break;
			}
		}
		if(address == null) {
			System.err.println("usage: DeviceStandIn <loopback address, e.g. 127.0.0.2> [-password <device password>] [-version <n>] [-pin <hex>] [-os <version>]");
			System.err.println("  without -password the device is a simulator; -version is the secure target protocol version (2);");
			System.err.println("  -pin is the device PIN (2ABCDEF0), -os its OS version (10.3.2.2639)");
			System.exit(1);
		}
		new DeviceStandIn(address, password, version, pin, os).start();
		System.out.println((password == null ? "simulator" : "device") + " on " + address + ": secure target on port "
				+ SecureTargetService.PORT + ", protocol version " + version + "; SSH on port " + DeviceShell.PORT
				+ "; discovery on port 80; adb on port " + AdbDaemon.PORT + "; PIN " + pin.toUpperCase() + ", OS " + os);
	}
}
