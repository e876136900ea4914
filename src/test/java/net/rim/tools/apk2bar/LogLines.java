package net.rim.tools.apk2bar;

import java.util.ArrayList;
import java.util.List;

/** A main logger that keeps its lines. */
final class LogLines extends Logger {
    final List<String> lines = new ArrayList<String>();

    @Override
    protected void writeToLog(String message) {
        lines.add(message);
    }
}
