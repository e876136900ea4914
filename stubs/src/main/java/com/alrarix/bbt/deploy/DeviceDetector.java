/*
 * Stand-in for the device deploy library's DeviceDetector (com.alrarix.bbt.deploy). It asks a device for its
 * discovery page (http://<ip>/cgi-bin/discovery.cgi, key::value lines) and probes only the addresses named by the
 * setting net_rim_tools_devices (system property or environment variable; addresses separated by commas or spaces).
 */
package com.alrarix.bbt.deploy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DeviceDetector {

	public interface DetectorListener {
		boolean detected(Device d);
	}

	public static boolean debug;
	private static final DeviceDetector INSTANCE = new DeviceDetector();

	public static DeviceDetector getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the device at that address, or null when nothing answers
	 */
	public Device detectDevice(String ip) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http", ip, 80, "/cgi-bin/discovery.cgi").openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			Device device = new Device();
			device.ip = InetAddress.getByName(ip).getHostAddress();
			device.name = device.ip;
			for(String line; (line = in.readLine()) != null;) {
				if(line.startsWith("hostname::")) {
					device.hostname = line.substring(10);
				} else if(line.startsWith("scmbundle::")) {
					device.version = line.substring(11);
				} else if(line.startsWith("simulator::")) {
					device.sim = Boolean.parseBoolean(line.substring(11));
				}
			}
			in.close();
			return device;
		} catch (IOException e) {
			if(debug) {
				System.out.println("no device at " + ip + ": " + e);
			}
			return null;
		}
	}

	public List<Device> detectDevices(DetectorListener listener) {
		List<Device> devices = new ArrayList<Device>();
		String setting = System.getProperty("net_rim_tools_devices", System.getenv("net_rim_tools_devices"));
		for(StringTokenizer ips = new StringTokenizer(setting == null ? "" : setting, ", "); ips.hasMoreTokens();) {
			Device device = detectDevice(ips.nextToken());
			if(device != null) {
				devices.add(device);
				if(listener != null && !listener.detected(device)) {
					break;
				}
			}
		}
		return devices;
	}
}
