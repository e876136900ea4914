package com.alrarix.bbt.deploy;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * bin/blackberry-deploy and the 005 deployer (which runs java -jar BarDeploy.jar) against the device stand-in,
 * started as a user starts it, on 127.0.0.4.
 */
public class DeployIT {

    static final File ROOT = new File(System.getProperty("sdk.root", "."));
    static final List<String> deviceLog = new CopyOnWriteArrayList<String>();
    static Process device;
    static final String APP = "Archive-Manifest-Version: 1.1\nPackage-Name: com.example.app\nPackage-Version: 1.0.0.1\nPackage-Type: application\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startDevice() throws Exception {
        device = startDevice(deviceLog, "127.0.0.4", "-password", "secret", "-pin", "1234ABCD");
    }

    @AfterClass
    public static void stopDevice() {
        device.destroy();
    }

    /** Starts the device stand-in (java -jar lib/DeviceStandIn.jar args) and waits until it serves; its output goes to log. */
    public static Process startDevice(final List<String> log, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("java", "-jar", ROOT + "/lib/DeviceStandIn.jar"));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = in.readLine()) != null && !line.contains(" on " + args[0] + ":"))
            log.add(line);
        assertTrue("device stand-in did not start: " + log, line != null);
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = in.readLine()) != null;)
                        log.add(line);
                } catch (Exception e) {
                    // the stand-in was stopped
                }
            }
        }.start();
        return p;
    }

    @Test
    public void listInstallUninstall() throws Exception {
        String deploy = ROOT + "/bin/blackberry-deploy";
        String out = run(deploy, "-listdeviceinfo", "-password", "secret", "127.0.0.4");
        assertTrue(out, out.contains("devicepin::0x1234ABCD\n") && out.contains("scmbundle::10.3.2.2639\n") && out.endsWith("result::success\nexit=0"));
        File bar = bar(tmp.getRoot(), "app.bar", APP);
        out = run(deploy, "-installapp", "-password", "secret", "127.0.0.4", bar.getPath());
        assertTrue(out, out.endsWith("package-name::com.example.app\nresult::success\nexit=0") && deviceLog.contains("installapp com.example.app"));
        out = run(deploy, "-uninstallapp", "-device", "127.0.0.4", "-password", "secret", "-package", bar.getPath());
        assertTrue(out, out.endsWith("result::success\nexit=0") && deviceLog.contains("uninstallapp com.example.app"));
        out = run(deploy, "-installapp", "-password", "wrong", "127.0.0.4", bar.getPath());
        assertTrue(out, out.endsWith("result::failure Incorrect device password\nexit=1"));
    }

    @Test
    public void barDeployerUninstallsThenInstalls() throws Exception {
        File bar = bar(tmp.getRoot(), "other.bar", APP);
        deviceLog.clear();
        Process p = new ProcessBuilder("java", "-cp", "*", "net.rim.tools.apk2bar.uploader.BarDeployer", bar.getPath(), "127.0.0.4", "secret")
                .directory(new File(ROOT, "lib")).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(out, p.waitFor() == 0 && out.contains("succeeded"));
        assertTrue(deviceLog.toString(), deviceLog.contains("uninstallapp com.example.app (was not installed)") && deviceLog.contains("installapp com.example.app"));
    }

    /** A BAR holding only META-INF/MANIFEST.MF */
    public static File bar(File dir, String name, String manifest) throws Exception {
        File bar = new File(dir, name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bar));
        zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        zip.write(manifest.getBytes());
        zip.close();
        return bar;
    }

    String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).replaceAll("Picked up JAVA_TOOL_OPTIONS.*\n", "");
        return out + "exit=" + p.waitFor();
    }
}
