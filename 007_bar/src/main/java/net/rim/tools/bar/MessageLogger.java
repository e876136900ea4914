package net.rim.tools.bar;

import java.io.File;
import java.text.MessageFormat;

/**
 * Accepts messages from the application and displays them in the error console.
 * This helps to keep localized strings separated out from the control logic.
 */
final class MessageLogger
{
	/**
	 * Prints one line per flattened error message, each prefixed with the file's base name.
	 */
	static void LogErr(File file, ManifestException e)
	{
		String log = "Error: {0}, {1}";

		for (String err : e.getMessageList())
		{

			System.err.println(MessageFormat.format(log, file.getName(), err));
		}
	}

	static void LogErr(String error)
	{
		String log = "Error: " + error;
		System.err.println(log);
	}

	/**
	 * Placeholders in the resource string are filled from args.
	 */
	static void LogWrn(LocaleResource.ID id, Object... args)
	{
		String log = "Warning: " + LocaleResource.getString(id);
		System.err.println(MessageFormat.format(log, args));
	}
}
