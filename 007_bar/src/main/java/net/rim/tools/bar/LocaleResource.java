package net.rim.tools.bar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * This is a Singleton used to interface with the properties file that contains
 * the supported strings.
 */
final class LocaleResource
{
	private static Properties resourceMap = null;

	enum ID
	{
		INVALID_BAR_EXTENSION,
		INVALID_FILE_NAME,
		INVALID_READ_LINE,
		INVALID_WRITE_LINE,
		MANIFEST_NOT_FOUND,
		MANIFEST_NOT_READABLE,
		EXPECTED_ANOTHER_ATTR,
		INVALID_ATTR_VALUE,
		SECTION_WITHOUT_NAME,
		DUPLICATE_ATTR_VALUE,
		INVALID_MANIFEST_VERSION,
		ILLEGAL_CONTINUATION_LINE,
		IGNORING_INPUT_FILE,
		INVALID_DIRECTORY,
		INVALID_FILE,
		INVALID_PATH_NAME,
		UNABLE_TO_CREATE_BAR,
		INVALID_ENTRY_POINT,
		ILLEGAL_LINE_FOUND,
		ILLEGAL_CONTINUATION,
		SPECIFY_SECTION_NAME,
		VALUE_NAME_REQUIRED,
		DUPLICATE_SECTION_ATTR,
		EMPTY_SECTION_FOUND,
		MISSING_REQUIRED_ATTR,
		EXPECTED_FIRST_ATTR,
		MISSING_MANIFEST_FILE,
		MISSING_BAR_FILE_NAME,
		INVALID_ARGUMENT,
		DUPLICATE_ARGUMENT,
		INVALID_ATTR_NAME,
		INVALID_PACKAGE_TYPE,
		COMMAND_LINE_USAGE,
		INVALID_FOLDER_ARG_META_INF,
        MISSING_REQUIRED_SECTION,
	}

	// Loads and caches the locale specific strings, backed by the default resource.
	private static Properties getResource()
	{
		if (resourceMap != null)
		{
			return resourceMap;
		}

		Locale locale = Locale.getDefault();

		String lang = locale.getLanguage();
		String country = locale.getCountry();

		String COUNTRY_RESOURCE  = String.format("string_%s_%s.properties", lang, country);
		String LANGUAGE_RESOURCE = String.format("string_%s.properties", lang);
		String DEFAULT_RESOURCE  = "string.properties";

		Properties defaultMap = new Properties();
		// resMap falls back to defaultMap, so keys absent from the localized file resolve to the
		// default strings.
		Properties resMap = new Properties(defaultMap);

		// Try to obtain a matching language-specific properties file that
		// contains the locale specific strings
		try
		{
			Class<LocaleResource> clazz = LocaleResource.class;

			// Load default resource first
			InputStream stream = clazz.getResourceAsStream(DEFAULT_RESOURCE);
			if (stream == null)
			{
				MessageLogger.LogErr("Default language resource not found.");
				throw new RuntimeException();
			}
			defaultMap.load(stream);
			stream.close();

			// Load country resource next, or if not available, load language resource
			stream = clazz.getResourceAsStream(COUNTRY_RESOURCE);
			if (stream == null)
			{
				stream = clazz.getResourceAsStream(LANGUAGE_RESOURCE);
			}

			if (stream != null)
			{
				resMap.load(stream);
				stream.close();
			}
		}
		catch (IOException e)
		{
			MessageLogger.LogErr(e.getMessage());
			throw new RuntimeException();
		}

		resourceMap = resMap;

		return resourceMap;
	}

	/**
	 * @param id
	 *          the resource ID of the string you want to retrieve
	 * @return the locale specific string; a RuntimeException is thrown if not available
	 */
	static String getString(ID id)
	{
		// IDs are looked up by enum constant name, so property keys must match the names in ID
		// exactly.
		Properties resource = getResource();

		// Retrieve the string for the resource.
		String string = resource.getProperty(id.toString());

		if (string == null)
		{
			throw new RuntimeException(String.format("Resource ID %s not found in language resources.", id));
		}

		return string;
	}
}
