package com.alrarix.tools.bbt.qconndoor.logging;

public interface ILogListener {

	void log(ILog.LoggingLevel level, String message);
}
