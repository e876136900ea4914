package net.rim.tools.bar;

import java.text.MessageFormat;
import java.util.Vector;

/**
 * Exception class specific to errors encountered when manifest is in progress
 * of processing.
 */
public class ManifestException extends Exception
{
	private static final long serialVersionUID = 4646997725985984102L;

	private LocaleResource.ID messageID;
	private Vector<ManifestException> errors;
	private String filename;

	/**
	 * Returns the complete set list of all manifest errors separated with line
	 * separator.
	 * @return the complete list of messages
	 */
	@Override
	public String getMessage()
	{
		return getMessageImpl();
	}

	/**
	 * Returns the list of all manifest exceptions that occurred during
	 * processing.
	 * @return the list of error messages happened during processing
	 */
	public Vector<String> getMessageList()
	{
		return getMessageListImpl();
	}

	/**
	 * Returns the error count.
	 * @return the full count of errors occurred by the moment
	 */
	public int getErrorCount()
	{
		return getErrorCountImpl();
	}

	/**
	 * Returns the error code with specified number.
	 */
	public int getErrorCode(int index)
	{
		return getErrorCodeImpl(index);
	}

	/**
	 * Returns the file name where the error occurred
	 */
	public String getFileName(int index)
	{
		return getFileNameImpl(index);
	}

	/**
	 * Composite form: it holds no message of its own and answers every query from its children,
	 * which may themselves be composite.
	 */
	ManifestException(Vector<ManifestException> errors)
	{
		// Copied so that later changes to the caller's vector do not alter this exception.
		this.errors = new Vector<ManifestException>(errors);
	}

	/**
	 * Basic exception constructor which uses the resource facility to look up
	 * the locale specific error message.
	 * @param id
	 *          Locale specific resource ID.
	 * @param args
	 *          Optional arguments to insert into the locale string.
	 */
	ManifestException(LocaleResource.ID id, Object... args)
	{
		// The message is formatted once here; args fill MessageFormat placeholders such as {0}.
		super(MessageFormat.format(LocaleResource.getString(id), args));
		messageID = id;
	}

	/**
	 * Returns the complete set list of all manifest errors.
	 * @return the complete list of messages
	 */
	private Vector<String> getMessageListImpl()
	{
		Vector<String> list = new Vector<String>();
		if (errors != null)
		{
			int limit = errors.size();
			for (int i = 0; i < limit; i++)
			{
				ManifestException error = errors.get(i);
				list.addAll(error.getMessageList());
			}
		}
		else
		{
			list.add(getMessage());
		}

		return list;
	}

	/**
	 * Returns the error count.
	 * @return the full count of errors occurred by the moment
	 */
	private int getErrorCountImpl()
	{
		int count = 0;
		if (errors != null)
		{
			int limit = errors.size();
			for (int i = 0; i < limit; i++)
			{
				ManifestException error = errors.get(i);
				count += error.getErrorCountImpl();
			}
		}
		else
		{
			count++;
		}

		return count;
	}

	/**
	 * Returns the error code with specified number.
	 * @param index
	 * @return the error code
	 */
	private int getErrorCodeImpl(int index)
	{
		// Indexes run over the flattened leaf errors. With children A (1 leaf), B (2 leaves) and
		// C, index 2 skips A (count becomes 1) and asks B for its index 1.
		int count = 0;

		if (errors != null)
		{
			int limit = errors.size();
			for (int i = 0; i < limit; i++)
			{
				ManifestException error = errors.get(i);
				int size = error.getErrorCountImpl();
				if (count + size > index)
				{
					return error.getErrorCode(index - count);
				}

				count += size;
			}
			return -1;
		}
		else
		{
			// A leaf holds exactly one error, so only index 0 is valid; any other index gives -1.
			return index == 0 ? ErrorCodes.getCodeNumber(this.messageID) : -1;
		}
	}

	/**
	 * Returns the file name where the error occurred
	 */
	private String getFileNameImpl(int index)
	{
		String fName = null;
		int count = 0;

		if (errors != null)
		{
			int limit = errors.size();
			for (int i = 0; i < limit; i++)
			{
				ManifestException error = errors.get(i);
				int size = error.getErrorCountImpl();
				if (count + size > index)
				{
					fName = error.getFileName(index - count);
					break;
				}

				count += size;
			}

			// Falls back to this exception's own file name when the matching child has none or the
			// index is out of range.
			fName = fName != null ? fName : filename;
		}
		else
		{
			fName = index == 0 ? filename : null;
		}

		return fName;
	}

	/**
	 * Sets the file name to this exception instance
	 */
	void setFileName(String filename)
	{
		this.filename = filename;
	}

	/**
	 * Returns the complete set list of all manifest errors separated with line
	 * separator.
	 * @return the complete list of messages
	 */
	private String getMessageImpl()
	{
		if (this.errors != null)
		{
			StringBuilder sb = new StringBuilder();
			int limit = errors.size();
			for (int i = 0; i < limit; i++)
			{
				ManifestException error = errors.get(i);
				sb.append(error.getMessage());
				// The separator goes only between messages, never after the last.
				if ((i + 1) != limit)
				{
					sb.append(System.getProperty("line.separator"));
				}
			}
			return sb.toString();
		}
		else
		{
			return super.getMessage();
		}
	}
}
