/*
 * Starts the debug token request tool either as a Swing window or as a command-line run. The
 * arguments are scanned once for the two passwords and '-gui'. With '-gui', a frame holding a
 * DebugTokenPanel is built on the event thread and main returns. Otherwise the request class is
 * loaded by name and its main is invoked with the unchanged argument array. When there are no
 * arguments at all, System.out is first replaced by a line-buffering stream so that the tool's
 * printed usage gains a '-gui' line.
 */
package net.rim.tools.signing;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JFrame;

import net.rim.tools.Tools;

/**
 * Main class having main() method and handling debug token request command line and/or gui.
 */
public class DebugTokenMain {

    /**
     * Main method handling debugtoken command line and/or gui.
     * @param args command line arguments; keystore password, signature key password and '-gui' options are parsed here.
     * @throws Exception when the debug token request tool cannot be loaded or invoked
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void main(String[] args) throws Exception {

        String storepass = null;
        String cskpass = null;
        boolean gui = false;

        // A flag given as the last argument has no value to take, so the hasNext checks let it
        // fall through unmatched and it is ignored. Flags match case-insensitively, and later
        // repeats overwrite earlier values.
        for (Iterator<String> it = Arrays.asList(args).iterator(); it.hasNext(); ) {
            String arg = it.next();
            if (arg.equalsIgnoreCase("-storepass") && it.hasNext()) {    // keystore password
                storepass = it.next();
            } else if (arg.equalsIgnoreCase("-cskpass") && it.hasNext()) { // signature key password
                cskpass = it.next();
            } else if (arg.equalsIgnoreCase("-gui")) {
                gui = true;
            }
        }
        
        if (gui) {
            Tools.initUI("BlackBerry Debug Token Request", "debugtokenrequest");
            final String fstorepass = storepass;
            // Without -cskpass, the keystore password is reused as the signature key password, so
            // '-storepass x -gui' passes x for both.
            final String fcskpass = cskpass != null ? cskpass : storepass;
            // The frame is built on the event dispatch thread, and main returns right away; the
            // application ends through the frame's EXIT_ON_CLOSE operation.
            EventQueue.invokeLater(new Runnable() {
                
                @Override
                public void run() {
                    JFrame frame = new JFrame("BlackBerry Debug Token Request");
                    if (!Tools.isMac) {
                        frame.setIconImages(Tools.getBBIcons("debugtokenrequest"));
                    }
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE );
                    frame.add(new DebugTokenPanel(null, null, fstorepass, fcskpass, !Tools.isMac ? Tools.getBBIcons("debugtokenrequest") : null));
                    frame.pack();
                    frame.setVisible(true);
                }
            });
            return;
        }

        // The wrapper is installed only when no arguments were given; any argument, even an
        // unknown one, goes straight to the tool with System.out untouched.
        if (args.length == 0) {
            // wraps System.out to append the '-gui' option to the usage text printed by the tool
            PrintStream out = System.out; 
            System.setOut(new PrintStream(new OutputStream() {
                StringBuilder sb = new StringBuilder();
                @Override
                public void write(int b) throws IOException {
                    // Characters are buffered until a CR or LF arrives, and the buffered text is
                    // written before the line break itself, so each line reaches the real stream
                    // whole and can be checked for the marker.
                    if (b == '\n' || b == '\r') {
                        flush();
                        out.write(b);
                    } else {
                        sb.append((char)b);
                    }
                }
                
                @Override
                public void flush() throws IOException {
                    if (sb.length() != 0) {
                        String txt = sb.toString();
                        out.print(txt);
                        // After the line mentioning -proxypassword is printed, an extra line
                        // describing -gui is emitted; its trailing break comes from the next CR or
                        // LF the tool writes.
                        if (txt.contains("-proxypassword")) {
                            out.println();
                            out.print("   -gui                           - starts graphical user interface");
                        }
                        sb = new StringBuilder();
                    }
                    out.flush();
                }
                
                @Override
                public void close() throws IOException {
                    flush();
                    out.close();
                }
            }));
        }
        
        // The class and its main are looked up by reflection, so a missing class or method ends in
        // ClassNotFoundException or NoSuchMethodException, and exceptions thrown by the tool
        // arrive wrapped in InvocationTargetException.
        Class c = Class.forName("net.rim.device.codesigning.debugtoken.DebugTokenRequest");
        Method m = c.getMethod("main", new Class[] { String[].class });
        // The cast to Object makes the array a single argument rather than spreading it across the
        // varargs parameter.
        m.invoke(null, (Object)args);
    }
}
