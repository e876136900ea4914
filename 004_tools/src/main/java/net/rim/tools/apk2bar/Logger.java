package net.rim.tools.apk2bar;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import net.rim.tools.Tools;

/**
 * The packager's log. The main logger writes to the console; a logger made for one APK passes its messages and
 * status up to its parent and writes its warnings and errors to the warning file &lt;apk-base&gt;.wrn.
 * Status: 0 none, 1-5 the worst warning level, 6 error.
 */
public class Logger
{
	private final Logger parent;
	private final String prefix;
	private final File warningFile;
	private int status = 0;

	public Logger()
	{
		this(null, null, null);
	}

	public Logger(File apkFile, File targetDir, Logger parent)
	{
		this.parent = parent;
		if(apkFile == null)
		{
			prefix = "";
			warningFile = null;
		}
		else
		{
			String name = apkFile.getName();
			prefix = "[" + name + "]:";
			int dot = name.lastIndexOf('.');
			warningFile = new File(targetDir == null ? apkFile.getAbsoluteFile().getParentFile() : targetDir,
					(dot > 0 ? name.substring(0, dot) : name) + ".wrn");
			warningFile.delete();
		}
	}

	public void log(String message)
	{
		if(parent != null)
			parent.log(prefix + message);
		else
			writeToLog(prefix + message);
	}

	public void log(String message, int level)
	{
		status = Math.max(status, level);
		writeToFile("WARNING(" + level + "): " + message);
		if(parent != null)
			parent.log(prefix + message, level);
		else
			writeToLog("WARNING(" + level + "): " + prefix + message);
	}

	public void logError(String message)
	{
		logError(message, null);
	}

	public void logError(String message, Exception e)
	{
		status = 6;
		writeToFile("ERROR: " + message);
		if(parent != null)
			parent.logError(prefix + message, e);
		else
		{
			writeToLog("ERROR: " + prefix + message);
			if(e != null && Tools.debug)
				e.printStackTrace();
		}
	}

	public void verbose(String message)
	{
		if(Tools.debug)
			log(message);
	}

	protected void writeToLog(String message)
	{
		System.out.println(message);
	}

	public int getStatus()
	{
		return status;
	}

	/** Each line is written to the warning file at once, so there is nothing to close, and logging goes on after. */
	public void close()
	{
	}

	private void writeToFile(String line)
	{
		if(warningFile != null)
		{
			try
			{
				FileWriter w = new FileWriter(warningFile, true);
				try
				{
					w.write(line + System.getProperty("line.separator"));
				}
				finally
				{
					w.close();
				}
			}
			catch(IOException e)
			{
				// the target folder may not exist (yet); the console still has the message
			}
		}
	}
}
