/*
 * Defines callbacks for reporting errors, warnings and plain messages, with sequence-numbered
 * variants. The nested default handler prints each to standard output, tagging errors and warnings
 * with the context string given to its constructor.
 */
package net.rim.tools.apk2bar.utils;

/**
 * Client may implement IMessageHandler for receiving error messages, which could be for certain sequential APK operations
 *
 */
public interface IMessageHandler {

	public abstract void handleError(String msg);

	public abstract void handleWarning(String msg);

	public abstract void handleMessage(String msg);

	public abstract void handleSeqError(int seq, String msg);

	public abstract void handleSeqMessage(int seq, String msg);

	
	public static class DefaultErrorHandler implements IMessageHandler
    {
    	String _ctx;
    	public DefaultErrorHandler(String ctx) {
    		_ctx = ctx;
    	}
		public void handleError(String msg) {
			System.out.println("[ERROR] [" + _ctx + "] " + msg);
		}
		public void handleWarning(String msg) {
			System.out.println("[WARNING] [" + _ctx + "] " + msg);
		}
		public void handleMessage(String msg) {
			System.out.println(msg);
		}
		/**
		 * Sequenced errors show "#" and the number in place of the context string, so _ctx is not
		 * printed here.
		 */
		public void handleSeqError(int seq, String msg) {
			System.out.println("[ERROR] [#" + seq + "] " + msg);
		}
		public void handleSeqMessage(int seq, String msg) {
			System.out.println("[#" + seq + "] " + msg);
		}
    }
}
