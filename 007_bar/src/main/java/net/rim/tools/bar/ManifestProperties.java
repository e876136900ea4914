package net.rim.tools.bar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements Singleton pattern. Reads the properties file that contains all the
 * supported manifest(.mf) sections and attributes. It provides a mechanism to
 * build up a list of all the attributes that are defined.
 */
final class ManifestProperties
{
	private Properties manifestProperties = new Properties();

	private ManifestProperties()
	{
		Class<ManifestProperties> clazz = ManifestProperties.class;
		InputStream stream = clazz.getResourceAsStream("manifest.properties");
		// A missing manifest.properties is fatal; no lookup in this class can work without it.
		if (stream == null)
		{
			MessageLogger.LogErr("manifest.properties not found.");
			throw new RuntimeException();
		}
		
		try
		{
			try
			{
				manifestProperties.load(stream);
			}
			finally
			{
				stream.close();
			}
		}
		catch (IOException e)
		{
			MessageLogger.LogErr(e.getMessage());
			throw new RuntimeException();
		}
	}

	/**
	 * Holder idiom: the JVM loads the file lazily on the first getInstance call and initializes it
	 * once across threads. If loading fails, that call throws ExceptionInInitializerError, and
	 * later calls throw NoClassDefFoundError.
	 */
	private static class SingletonHolder
	{
		static final ManifestProperties INSTANCE = new ManifestProperties();
	}
	
	
	static final ManifestProperties getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	Set<String> getAttributeNames()
	{
		// Each attribute has several attr.NAME.* keys, so the TreeSet removes repeats and returns
		// the names sorted.
		TreeSet<String> attributeNames = new TreeSet<String>();

		Set<Map.Entry<Object, Object>> set = manifestProperties.entrySet();
		
		for (Map.Entry<Object, Object> entry : set)
		{
			// Keys read by Properties.load are Strings, so this cast holds for entries loaded from
			// the file.
			String propertyName = (String) entry.getKey();
			int idx = "attr.".length();

			// Such keys need a further dot after the name. For "attr.Entry-Point-Name.regex", idx
			// is 5 and the extracted name is "Entry-Point-Name".
			if (propertyName.startsWith("attr."))
			{
				// Property is of the form: attr.NAME.cardinality
				// Find the position of the next dot (.), this indicates the end
				// of the attribute name.
				int dotIdx = propertyName.indexOf(".", idx);

				// Retrieve the name out of the property.
				String attributeName = propertyName.substring(idx, dotIdx);
				attributeNames.add(attributeName);
			}
		}

		return attributeNames;
	}

	/**
	 * Get package type attribute property "since"
	 * @param packageType
	 * @return
	 */
	String getPackageTypeSince(String packageType)
	{
		// Like every getter below, this returns null when the key is absent from the file.
		return manifestProperties.getProperty("package-type." + packageType + ".since");
	}

	/**
	 * Get manifest section property "since"
	 * @param sectionName
	 * @return
	 */
	String getSectionSince(String sectionName)
	{
		return manifestProperties.getProperty("section." + sectionName + ".since");
	}

    /**
     * Get manifest section property "requires-package-type"
     * @param sectionName
     * @return
     */
    String getSectionRequiresPackageType(String sectionName)
    {
        return manifestProperties.getProperty("section." + sectionName + ".requires-package-type");
    }

    /**
     * Get manifest section property "requires-section"
     * @param sectionName
     * @return
     */
    String getSectionRequiresSection(String sectionName)
    {
        return manifestProperties.getProperty("section." + sectionName + ".requires-section");
    }

	/**
	 * Get manifest attribute property "since"
	 * @param attributeName
	 * @return
	 */
	String getAttributeSince(String attributeName)
	{
		return manifestProperties.getProperty("attr." + attributeName + ".since");
	}

	/**
	 * Get manifest attribute property "section" which indicates the section to
	 * which an attributed belongs.
	 * 
	 * @param attributeName
	 * @return manifest attribute property "section"
	 */
	String getAttributeSection(String attributeName)
	{
		return manifestProperties.getProperty("attr." + attributeName + ".section");
	}

	/**
	 * Get attribute property "regex" which indicates the attribute's regular
	 * expression.
	 * 
	 * @param attributeName
	 * @return regular expression of the requested attribute
	 */
	String getAttributeRegex(String attributeName)
	{
		return manifestProperties.getProperty("attr." + attributeName + ".regex");
	}

	/**
	 * Get attribute property "is_required" which indicates whether an attribute
	 * is required or not.
	 * 
	 * @param attributeName
	 * @return value indicating whether the attribute is required or not
	 */
	String getAttributeIsRequired(String attributeName)
	{
		return manifestProperties.getProperty("attr." + attributeName + ".is_required");
	}

	/**
	 * Get attribute property "cardinality" of section which indicates the number
	 * of occurrences of an attribute allowed in a section.
	 * 
	 * @param attributeName
	 * @return cardinality indicating the number of occurrences of the requested attribute
	 */
	String getAttributeCardinality(String attributeName)
	{
		return manifestProperties.getProperty("attr." + attributeName + ".cardinality");
	}

	/**
	 * Get attribute property "is_continuation_allowed", indicating whether a
	 * multi-line value is allowed or not.
	 * 
	 * @param attributeName
	 * @return property "is_continuation_allowed"
	 */
	String getAttributeContinuation(String attributeName)
	{
		return manifestProperties.getProperty("attr." + attributeName + ".is_continuation_allowed");
	}

	String getAttributeMandatoryFirstInSection(String attributeName)
	{
		return manifestProperties.getProperty("attr." + attributeName + ".is_mandatory_first_attr");
	}

	/**
	 * Get the regular expression for validation.
	 * 
	 * @param regularExpressionName
	 * @return regular expression
	 */
	String getRegularExression(String regularExpressionName)
	{
		// Named regular expressions live under "regex.NAME" keys, separate from the attr.NAME.*
		// properties.
		return manifestProperties.getProperty("regex." + regularExpressionName);
	}

	String getMaxLength(String attributeName)
	{
		return manifestProperties.getProperty("attr." + attributeName + ".max_length");
	}

	/**
	 * Get properties.
	 * 
	 * @return all properties
	 */
	Properties getManifestProperties()
	{
		// This returns the shared instance itself, so any change made through it is seen by every
		// caller of getInstance.
		return manifestProperties;
	}
}
