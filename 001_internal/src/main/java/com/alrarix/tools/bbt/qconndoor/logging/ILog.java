package com.alrarix.tools.bbt.qconndoor.logging;

import com.alrarix.tools.bbt.qconndoor.internal.logging.ConsoleLogger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public interface ILog {

	ILog INSTANCE = new Impl();

	enum LoggingLevel {
		ERROR, INFO, DEBUG;

		/**
		 * @return true if a listener at this level shows a message of the given level
		 */
		public boolean shouldLog(LoggingLevel level) {
			return level.ordinal() <= ordinal();
		}

		public String getLoggingPrefix() {
			return "[" + name() + "] ";
		}
	}

	void log(LoggingLevel level, String message);

	void addLoggingListener(ILogListener listener);

	void removeLoggingListener(ILogListener listener);

	class Impl implements ILog {

		private final Set<ILogListener> listeners = new CopyOnWriteArraySet<ILogListener>();

		Impl() {
			// debug output is turned on as for net.rim.tools.Tools.debug
			if(Boolean.valueOf(System.getenv("net_rim_tools_debug"))) {
				listeners.add(new ConsoleLogger(LoggingLevel.DEBUG));
			}
		}

		@Override
		public void log(LoggingLevel level, String message) {
			for(ILogListener listener : listeners) {
				listener.log(level, message);
			}
		}

		@Override
		public void addLoggingListener(ILogListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeLoggingListener(ILogListener listener) {
			listeners.remove(listener);
		}
	}
}
