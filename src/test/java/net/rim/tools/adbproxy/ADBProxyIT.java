package net.rim.tools.adbproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPasswordField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alrarix.bbt.deploy.Deploy;
import com.alrarix.bbt.deploy.DeployIT;

import net.rim.tools.apk2bar.TestApk;
import net.rim.tools.signing.SigningIT;

/**
 * blackberry-adbproxy against the device stand-in on 127.0.0.6 (valid debug token) and 127.0.0.7 (none, then an
 * expired one). The proxies register with Debian's adb server started on a free port (ANDROID_ADB_SERVER_PORT).
 */
public class ADBProxyIT {

    static final String TOKEN = "Package-Name: debug.token\nPackage-Type: debug-token\nPackage-Author: Test Author\n"
            + "Package-Author-Id: gYAAgTestAuthorId0123456789\nDebug-Token-Device-Id: 2ABCDEF0\nDebug-Token-Expiry-Date: ";
    static final String PROXY = new File(System.getProperty("sdk.root", "."), "bin/blackberry-adbproxy").getPath();
    static final List<String> deviceLog = new CopyOnWriteArrayList<String>();
    static Process device6, device7;

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void startDevices() throws Exception {
        device6 = DeployIT.startDevice(deviceLog, "127.0.0.6", "-password", "P");
        device7 = DeployIT.startDevice(new CopyOnWriteArrayList<String>(), "127.0.0.7", "-password", "P");
        installToken("127.0.0.6", "2030-01-01T00:00:00Z");
    }

    @AfterClass
    public static void stopDevices() throws Exception {
        device6.destroy();
        device7.destroy();
        device6.waitFor();
        device7.waitFor();
    }

    static void installToken(String ip, String expiry) throws Exception {
        File token = DeployIT.bar(home.getRoot(), "token.bar", TOKEN + expiry + "\n");
        assertEquals(0, new Deploy().run(new String[] {"-installdebugtoken", token.getPath(), ip, "-password", "P"}));
    }

    @Test
    public void installThroughTheProxy() throws Exception {
        File apk = TestApk.build(home.newFolder(), "hello", "com.example.hello", "", "Lcom/example/hello/Main;.onCreate");
        int adbPort = freePort();
        assertEquals(0, adb(adbPort, "start-server"));
        StringBuffer out = new StringBuffer();
        Process proxy = start(out, adbPort, PROXY, "127.0.0.6", "-password", "P");
        try {
            waitFor(out, "created ADB socket at port: ");
            final String serial = "localhost:" + out.toString().replaceAll("(?s).*created ADB socket at port: (\\d+).*", "$1");
            // the proxy has registered: adb lists it, once adb has connected to it through to the device's adbd
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    Socket devices = adbService(adbPort, "host:devices");
                    return new String(devices.getInputStream().readAllBytes()).contains(serial + "\tdevice");
                }
            });
            // push the APK with sync: SEND/DATA/DONE, then install it with an unquoted pm install
            byte[] data = Files.readAllBytes(apk.toPath()), path = "/data/local/tmp/hello.apk,33188".getBytes();
            ByteBuffer push = ByteBuffer.allocate(24 + path.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
            push.put("SEND".getBytes()).putInt(path.length).put(path).put("DATA".getBytes()).putInt(data.length).put(data);
            push.put("DONE".getBytes()).putInt((int) (System.currentTimeMillis() / 1000));
            Socket sync = adbService(adbPort, "host:transport:" + serial, "sync:");
            sync.getOutputStream().write(push.array());
            assertEquals("OKAY", new String(sync.getInputStream().readNBytes(8), 0, 4));
            sync.close();
            Socket shell = adbService(adbPort, "host:transport:" + serial, "shell:pm install /data/local/tmp/hello.apk");
            shell.getInputStream().readAllBytes();
            waitFor(out, "result::success");
            assertTrue(out.toString(), out.indexOf("APK successfully packaged") >= 0 && deviceLog.contains("installapp com.example.hello"));
        } finally {
            kill(proxy);
            adb(adbPort, "kill-server");
        }
    }

    @Test
    public void detectListsTheDevicesAndAsksForOne() throws Exception {
        StringBuffer out = new StringBuffer();
        // a terminal for System.console()
        Process proxy = start(out, freePort(), "script", "-qec", PROXY + " -detect", "/dev/null");
        try {
            waitFor(out, "Please select the device [1-1]: ");
            assertTrue(out.toString(), out.indexOf("1: BLACKBERRY-DEF0 (127.0.0.6)") >= 0);
            OutputStream in = proxy.getOutputStream();
            in.write("1\n".getBytes());
            in.flush();
            waitFor(out, "Enter device password for 127.0.0.6: ");
            in.write("P\n".getBytes());
            in.flush();
            waitFor(out, "created ADB socket at port: ");
        } finally {
            kill(proxy);
        }
    }

    @Test
    public void managerWindowTakesTheDevicesOfLaterInvocations() throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
        System.setProperty("ANDROID_ADB_SERVER_PORT", String.valueOf(freePort()));
        ADBProxy.main(new String[] {"-gui"});
        try {
            StringBuffer out = new StringBuffer();
            Process second = start(out, freePort(), PROXY, "127.0.0.6", "-password", "P");
            assertEquals(0, second.waitFor());
            assertTrue(out.toString(), out.indexOf("Request forwarded...") >= 0);
            final JList list = find(JList.class, null);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getModel().getSize() == 1 && ((ADBProxy) list.getModel().getElementAt(0)).status.startsWith("Running at port #");
                }
            });
            final JButton stop = find(JButton.class, "Stop");
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    stop.doClick();
                }
            });
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ((ADBProxy) list.getModel().getElementAt(0)).status.equals("Finished") && stop.getText().equals("Start");
                }
            });
        } finally {
            for (Frame f : Frame.getFrames())
                f.dispose();
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    public void managerWindowAsksAgainForARefusedPassword() throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
        System.setProperty("ANDROID_ADB_SERVER_PORT", String.valueOf(freePort()));
        ADBProxy.main(new String[] {"-gui", "127.0.0.6", "-password", "wrong"});
        try {
            final JList list = find(JList.class, null);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getModel().getSize() == 1 && ((ADBProxy) list.getModel().getElementAt(0)).status.equals("Incorrect device password");
                }
            });
            SigningIT.click("Start");
            final JPasswordField password = SigningIT.find(JPasswordField.class, null);
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    password.setText("P");
                }
            });
            SigningIT.click("OK");
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ((ADBProxy) list.getModel().getElementAt(0)).status.startsWith("Running at port #");
                }
            });
            SigningIT.click("Stop");
        } finally {
            for (Frame f : Frame.getFrames())
                f.dispose();
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    public void aDeviceWithoutAValidDebugTokenIsRefused() throws Exception {
        String out = run("127.0.0.7");
        assertTrue(out, out.contains("device does not contain a debug token") && !out.contains("created ADB socket"));
        installToken("127.0.0.7", "2020-01-01T00:00:00Z");
        out = run("127.0.0.7");
        assertTrue(out, out.contains("debug token is expired") && !out.contains("created ADB socket"));
    }

    static String run(String ip) throws Exception {
        StringBuffer out = new StringBuffer();
        Process p = start(out, freePort(), PROXY, ip, "-password", "P");
        p.waitFor();
        Thread.sleep(200);
        return out.toString();
    }

    /** Starts a command whose Java programs use the test's home and the adb server at adbPort; its output goes to out. */
    static Process start(final StringBuffer out, int adbPort, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home.getRoot() + " -DANDROID_ADB_SERVER_PORT=" + adbPort);
        pb.environment().put("net_rim_tools_devices", "127.0.0.6");
        final Process p = pb.start();
        new Thread() {
            public void run() {
                try {
                    InputStream in = p.getInputStream();
                    byte[] b = new byte[1000];
                    for (int n; (n = in.read(b)) >= 0;)
                        out.append(new String(b, 0, n));
                } catch (Exception e) {
                    // stopped
                }
            }
        }.start();
        return p;
    }

    static void kill(Process p) {
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
    }

    /** Runs adb with the test's home, its server at adbPort */
    static int adb(int adbPort, String command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("adb", "-P", String.valueOf(adbPort), command).inheritIO();
        pb.environment().put("HOME", home.getRoot().getPath());
        return pb.start().waitFor();
    }

    /** Sends requests to the adb server (the adb client's side of its protocol), each answered OKAY; the socket then carries the last service. */
    static Socket adbService(int adbPort, String... requests) throws Exception {
        Socket s = new Socket("127.0.0.1", adbPort);
        for (String request : requests) {
            s.getOutputStream().write(String.format("%04x%s", request.length(), request).getBytes());
            assertEquals(request, "OKAY", new String(new DataInputStream(s.getInputStream()).readNBytes(4)));
        }
        return s;
    }

    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    static void waitFor(final StringBuffer out, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return out.indexOf(text) >= 0;
            }
        });
        assertTrue(out.toString(), out.indexOf(text) >= 0);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++)
            Thread.sleep(100);
        assertTrue(condition.call());
    }

    /** The manager window's component of that type (and button text) */
    static <T> T find(Class<T> type, String text) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Frame f : Frame.getFrames()) {
                T t = find(f, type, text);
                if (t != null && f instanceof ProxyManagerFrame && f.isShowing())
                    return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(type.getSimpleName() + " " + text + " not shown");
    }

    static <T> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText())))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T t = find(child, type, text);
                if (t != null)
                    return t;
            }
        return null;
    }
}
