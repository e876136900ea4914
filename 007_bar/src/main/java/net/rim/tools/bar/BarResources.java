/*
 * Loads a localization resource file for a BAR manifest and checks it against the manifest's entry
 * points. getResources opens the file as UTF-8 and hands the reader to the constructor. The
 * constructor reads an optional localized-main section, then a run of localized entry-point
 * sections, and rejects any leftover non-empty line. validate must run after construction, because
 * it needs the set of Entry-Point-Name values from the manifest. toString writes the sections back
 * out in the manifest format.
 */
package net.rim.tools.bar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

class BarResources
{
	private String resourceFileName;
	//---- Localization Section
	private Section localizedAttributesSection;
	/**
	 * Keyed by section name, so a later section with the same name replaces the earlier one.
	 */
	private Map<String, Section> localizedEntryPointSections;

	/**
	 * Stays false when the file starts directly with an entry section or is empty, so validate
	 * then skips the localized-main section.
	 */
	private boolean localizedAttrProcessed;
	private BarManifest barManifest;

	static BarResources getResources(BarManifest barManifest, String resourcesFile) throws IOException, ManifestException
	{
		// The reader is closed in the finally block even when parsing throws, because the
		// constructor reads everything before returning.
		InputStreamReader r = new InputStreamReader(new FileInputStream(resourcesFile), "UTF-8");
		try
		{
			return new BarResources(barManifest, resourcesFile, r);
		}
		finally
		{
			r.close();
		}
	}

	/**
	 * Resource constructor for resource file.
	 * @param barManifest barManifest to which this resource belongs
	 * @param resourcesFile resources file's name
	 * @param r opened reader containing resources content
	 * @throws ManifestException
	 * @throws IOException
	 */
	private BarResources(BarManifest barManifest, String resourcesFile, Reader r) throws ManifestException, IOException
	{
		this.barManifest = barManifest;
		// Keeps only the part after the last separator, so "res/fr/strings.mf" becomes
		// "strings.mf"; a path without a separator is kept whole because lastIndexOf returns -1.
		this.resourceFileName = resourcesFile.substring(resourcesFile.lastIndexOf(File.separator) + 1);

		//---- Localized Section
		localizedAttributesSection = new Section(barManifest, "localized-main");
		localizedAttributesSection.addAllowedAttribute(new BarManifestAttribute("Package-Description"));
		localizedAttributesSection.addAllowedAttribute(new BarManifestAttribute("Application-Name"));
		localizedAttributesSection.addAllowedAttribute(new BarManifestAttribute("Application-Description"));
		localizedAttributesSection.addAllowedAttribute(new BarManifestAttribute("Application-Category"));

		localizedEntryPointSections = new HashMap<String, Section>();

		BufferedReader reader = new BufferedReader(r);

		// Remove the BOM mark if we are reading unicode text in UTF-8 format
		String firstLine = Section.peekLine(reader);
		// A UTF-8 byte order mark decodes to U+FEFF as the first character; it is dropped so the
		// first section's first line is matched as written.
		if (firstLine != null && firstLine.length() > 0 && firstLine.charAt(0) == 0xFEFF) // If it contains a BOM
		{
			Section.skip(reader, 1);
		}

		String nextSectionName = Section.peekLine(reader);

		if (nextSectionName != null)
		{
			// Compared case-insensitively, so an entry-section line in any letter case skips the
			// localized-main section.
			boolean entrySectionFound = nextSectionName.toUpperCase().startsWith(BarManifestConstants.ENTRY_PREFIX.toUpperCase());

			if (entrySectionFound) // If there is no localized-main
														// section
			{
				processLocalizedEntrySections(reader);
			}
			else
			{
				processLocalizedAttrSection(reader);
				processLocalizedEntrySections(reader);
			}

			// Both section readers stop at a line they don't accept, so any non-empty text left
			// here is not part of a valid section.
			String line = reader.readLine();
			if ((line != null) && (line.length() != 0))
			{
				throw new ManifestException(LocaleResource.ID.ILLEGAL_LINE_FOUND, line);
			}
		}
	}

	/**
	 * Reads as localized entry point sections.
	 * @param reader
	 * @throws IOException
	 * @throws ManifestException
	 */
	private void processLocalizedEntrySections(BufferedReader reader)
		throws IOException, ManifestException
	{
		boolean entrySectionFound = true;
		// Numbers the sections from 1 for the names "localized-entrypoint #1", "#2" and so on.
		int entrySectionCount = 1;
		String nextSectionName;

		// The loop always reads at least one section and continues only while the next line
		// starts, ignoring case, with Entry-Point-Localization.
		while (entrySectionFound)
		{
			Section entryPointSection = new Section(barManifest, "localized-entrypoint #" + entrySectionCount++);

			entryPointSection.addAllowedAttribute(new BarManifestAttribute("Entry-Point-Name"));
			entryPointSection.addAllowedAttribute(new BarManifestAttribute("Entry-Point-Icon"));
			entryPointSection.addAllowedAttribute(new BarManifestAttribute("Entry-Point-Icon-Focus"));
			entryPointSection.addAllowedAttribute(new BarManifestAttribute("Entry-Point-Splash-Screen"));
			entryPointSection.addAllowedAttribute(new BarManifestAttribute("Entry-Point-Localization"));

			nextSectionName = entryPointSection.read(reader);
			localizedEntryPointSections.put(entryPointSection.getName(), entryPointSection);
			nextSectionName = Section.peekLine(reader);

			if (nextSectionName != null)
			{
				entrySectionFound = nextSectionName.toUpperCase().startsWith("Entry-Point-Localization".toUpperCase());
			}
			else
			{
				entrySectionFound = false;
			}
		}
	}

	/**
	 * Reads localization section (localized-main:sectionName).
	 * @param reader
	 * @throws IOException
	 * @throws ManifestException
	 */
	private void processLocalizedAttrSection(BufferedReader reader)
		throws IOException, ManifestException
	{
		localizedAttributesSection.read(reader);
		localizedAttrProcessed = true;
	}

	void validate(Set<String> entryPointNameValues) throws ManifestException
	{
		// Errors from every section are gathered so that one exception reports them all together.
		Vector<ManifestException> errors = new Vector<ManifestException>();

		if (localizedAttrProcessed)
		{
			Vector<ManifestException> err = localizedAttributesSection.validateIgnoreAttributes();
			if (err != null)
			{
				errors.addAll(err);
			}
		}

		Set<String> names = new HashSet<String>();

		for (String sectionName : localizedEntryPointSections.keySet())
		{
			Section section = localizedEntryPointSections.get(sectionName);

			Vector<ManifestException> err = section.validateIgnoreAttributes();
			if (err != null)
			{
				errors.addAll(err);
			}

			String attributeName = "Entry-Point-Localization";
			String entryPointValue = section.getAttributeValue(attributeName);
			Attribute entryPointLocalization = section.getAttribute(attributeName);

			// check for duplicate values
			if (entryPointLocalization != null)
			{
				// Two sections that both localize "Main" give one DUPLICATE_ATTR_VALUE, for
				// whichever one the map yields second.
				if (!names.add(entryPointValue))
				{
					errors.add(new ManifestException(LocaleResource.ID.DUPLICATE_ATTR_VALUE, attributeName, entryPointValue));
				}
			}

			// check for correspondence with Entry-Point-Name
			if (entryPointLocalization != null)
			{
				// Each localized value must match an Entry-Point-Name from the manifest; a missing
				// match is reported for every section that uses it.
				if (!entryPointNameValues.contains(entryPointValue))
				{
					errors.add(new ManifestException(LocaleResource.ID.INVALID_ENTRY_POINT, attributeName, entryPointValue));
				}
			}
		}

		if (!errors.isEmpty())
		{
			throw new ManifestException(errors);
		}
	}

	String getName()
	{
		return resourceFileName;
	}

	/**
	 * Returns the resource file's content as BarArchive writes it into the BAR.
	 */
	@Override
	public String toString()
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try
		{
			// The localized-main section is written even when it was never read, and entry
			// sections follow in HashMap order, which is not the file order.
			localizedAttributesSection.write(pw);
			for (Section section : localizedEntryPointSections.values())
			{
				section.write(pw);
			}
		}
		catch (IOException e)
		{
			// Any write failure gives an empty string rather than partial output.
			return "";
		}
		pw.close();
		return sw.toString();
	}
}
