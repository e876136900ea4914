package com.alrarix.tools.bbt.qconndoor.internal.logging;

import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel;
import com.alrarix.tools.bbt.qconndoor.logging.ILogListener;

import java.io.PrintStream;

public class ConsoleLogger implements ILogListener {

	LoggingLevel level;
	
	public ConsoleLogger(LoggingLevel level) {
		this.level = level;
	}
	
	public void log(LoggingLevel level, String message) {
		if(this.level.shouldLog(level)) {
			PrintStream out = System.out;
			if(level == ILog.LoggingLevel.ERROR) {
				out = System.err;
			}
			
			out.print(level.getLoggingPrefix());
			out.println(message);
		}
	}
}
