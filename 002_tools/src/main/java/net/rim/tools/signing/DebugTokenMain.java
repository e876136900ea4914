/*
 * Starts the debug token request tool either as a Swing window or by handing the arguments to a
 * command-line class loaded by reflection. The arguments are scanned for -storepass, -cskpass and
 * -gui. With -gui, a frame holding DebugTokenPanel is built on the event dispatch thread.
 * Otherwise the reflective main runs with the original arguments, and when there are none, stdout
 * is first wrapped so an extra -gui line appears in the printed text.
 */
package net.rim.tools.signing;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JFrame;

import net.rim.tools.Tools;

public class DebugTokenMain {
  public static void main(String[] args) throws Exception {
    boolean gui = false;
    {
      Iterator<String> it = Arrays.asList(args).iterator();
      String storepass = null;
      String cskpass = null;

      while (it.hasNext()) {
        String arg = it.next();

        // An option that needs a value is taken only if another argument follows it, and unknown
        // arguments are skipped.
        if (arg.equalsIgnoreCase("-storepass") && it.hasNext()) {
          storepass = it.next();
        }
        else if (arg.equalsIgnoreCase("-cskpass") && it.hasNext()) {
          cskpass = it.next();
        }
        else if (arg.equalsIgnoreCase("-gui")) {
          gui = true;
        }
      }

      if (gui) {
        Tools.initUI("BlackBerry Debug Token Request");

        final String finalStorepass = storepass;
        // With "-storepass abc" alone, both passwords become "abc".
        final String finalCskpass = (cskpass == null ? storepass : cskpass);

        EventQueue.invokeLater(new Runnable() {
          @Override
          public void run() {
            JFrame f = new JFrame("BlackBerry Debug Token Request");
            f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            f.add(new DebugTokenPanel(null, null, finalStorepass, finalCskpass));
            f.pack();
            f.setVisible(true);
          }
        });
      }
    }

    if (!gui) {
      if (args.length == 0) {
        final PrintStream originalOut = System.out;

        // Wrap stdout line by line so the "-gui" option can be appended to the usage text
        System.setOut(new PrintStream(new OutputStream() {
          private StringBuilder sb = new StringBuilder();


          @Override
          public void write(int b) throws IOException {
            if (b == '\n' || b == '\r') {
              flush();
              originalOut.write(b);
            }
            else {
              sb.append((char) b);
            }
          }


          @Override
          public void flush() throws IOException {
            if (sb.length() != 0) {
              String text = sb.toString();
              originalOut.print(text);

              // Right after a line mentioning -proxypassword, the -gui line is printed ahead of
              // that line's pending break.
              if (text.contains("-proxypassword")) {
                originalOut.println();
                originalOut
                    .print("   -gui                           - starts graphical user interface");
              }

              sb = new StringBuilder();
            }

            originalOut.flush();
          }


          @Override
          public void close() throws IOException {
            flush();
            // Closing the wrapper also closes the real stdout.
            originalOut.close();
          }
        }));
      }

      // Delegate to the command-line debug token tool
      Class.forName("net.rim.device.codesigning.debugtoken.DebugTokenRequest")
          .getMethod("main", String[].class).invoke(null, (Object) args);
    }
  }
}
