package net.rim.tools.bar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads, validates, merges and writes BAR manifests.
 */
public class BarManifest {

	/** Manifest version attribute <code>"Archive-Manifest-Version"</code> */
	public static final String ATTRIBUTE_MANIFEST_VERSION = "Archive-Manifest-Version";

	/** Manifest version attribute <code>"Archive-Manifest-Version". toLowerCase()</code> */
	public static final String ATTRIBUTE_MANIFEST_VERSION_LC = ATTRIBUTE_MANIFEST_VERSION.toLowerCase(Locale.ENGLISH);

	/** The default Manifest version */
	public static final String DEFAULT_MANIFEST_VERSION = "1.0";

	/** Creation ID attribute <code>"Archive-Created-By"</code> */
	public static final String ATTRIBUTE_CREATED_BY = "Archive-Created-By";

	/**
	 * write always emits this as the Archive-Created-By value, whatever the main section held.
	 */
	public final static String BAR_PACKAGER = "BlackBerry Bar Packager v1.0";

	private static final String PACKAGE_TYPE_NAME = "Package-Type";
	private static final String APPLICATION_PACKAGE_TYPE_NAME = "application";
	private static final String SYSTEM_PACKAGE_TYPE_NAME = "system";

	/** The version of the manifest. */
	private String manifestVersion = DEFAULT_MANIFEST_VERSION;

	/** The main section. */
	private Section mainSection = new Section();
	
	/** The package section. */
	private Section packageSection;
	
	/** The application section. */
	private Section applicationSection;
	
	/** The entry point sections. */
	private Map<String, Section> entryPointSections;
	
	/** The asset sections. */
	private Map<String, Section> sections;

	/**
	 * Gets the contents of the default BAR manifest.
	 * @return the default BAR manifest
	 * @throws ManifestException
	 */
	public static String getManifestTamplate() throws ManifestException {
		InputStream is = null;
		try {
			String path = "/net/rim/tools/bar/defaultBarManifest.mf";
			is = BarManifest.class.getResourceAsStream(path);
			if(is == null)
				throw new ManifestException("Could not find default manifest: " + path );
			// The bundled template is copied byte by byte and then decoded as UTF-8.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c;
			while ((c = is.read()) > -1) {
				out.write(c);
			}
			return out.toString("UTF-8");
		}catch(IOException e){
			throw new ManifestException("Unable to read default manifest. " + e.getMessage());
		} finally {
			try{
				is.close();
			}catch(Exception ignore){}
		}
		
	}
	
	/**
	 * Constructs an empty manifest.
	 */
	public BarManifest() {
		// Each section only accepts its own attribute set. The fixed names label the sections in
		// validation messages.
		mainSection.setAllowedAttributes(BarManifestConstants.mainAttrs);

		packageSection = new Section();
		packageSection.setAllowedAttributes(BarManifestConstants.packageAttrs);
		packageSection.setName("package-main");
		
		applicationSection = new Section();
		applicationSection.setAllowedAttributes(BarManifestConstants.appAttrs);
		applicationSection.setName("application-main");

		entryPointSections = new HashMap<String, Section>();
		sections = new HashMap<String, Section>();
	}
	
	/**
	 * Constructs a BarManifest from a UTF-8 encoded file.
	 *
	 * @return the manifest represented by the manifest file
	 * @throws IOException if the manifest can't be read
	 * @throws ManifestException if the manifest does not comply with the specifications
	 */
	public static BarManifest getManifest(String manifestFilePath) throws IOException, ManifestException {
		// The reader is closed even when parsing throws.
		Reader r = new InputStreamReader(new FileInputStream(manifestFilePath), "UTF-8");
		try {
			return new BarManifest(r);
		} finally {
			r.close();
		}
	}

	/**
	 * Constructs an manifest from a Reader.
	 *
	 * @param r
	 *            a reader
	 * @throws ManifestException
	 *             if the manifest does not comply with the specifications
	 * @throws IOException
	 *             if the manifest can't be read
	 */
	public BarManifest(Reader r) throws ManifestException, IOException {
		this();

		BufferedReader br = new BufferedReader(r);

		// Read the main section
		String line = Section.peekLine(br);
		long skipped = 0;

		// The line starts with a byte order mark codepoint.
		// (encoded by UTF-8 on EF BB BF)
		// Let's skip it.
		if (line != null && line.startsWith("\uFEFF"))
			skipped += Section.skip(br, 1);

		// The match is case-insensitive. Any other first line rejects the whole manifest.
		if (line == null || !line.regionMatches(true, (int) skipped, ATTRIBUTE_MANIFEST_VERSION, 0,
				ATTRIBUTE_MANIFEST_VERSION.length()))
			throw new ManifestException("Manifest sections should start with a \""+ ATTRIBUTE_MANIFEST_VERSION + "\"");
			
		// read the main section
		mainSection.read(br);
		// Replaces the default "1.0" with the value that was read.
		manifestVersion = mainSection.getAttributeValue(ATTRIBUTE_MANIFEST_VERSION);

		// package section
		packageSection.read(br);
		// Package-Type decides whether application and entry-point sections follow, so it must be
		// present before anything else is parsed.
		if (packageSection.getAttributeValue(PACKAGE_TYPE_NAME) == null)
			throw new ManifestException("Manifest attribute " + PACKAGE_TYPE_NAME + " is missing.");

		Section s = null;
		// The order is fixed: main, package, then application and entry points (application type
		// only), then assets. A type other than "application" or "system" is rejected.
		if (packageSection.getAttributeValue(PACKAGE_TYPE_NAME).equals(APPLICATION_PACKAGE_TYPE_NAME)) {
			// application section
			applicationSection.read(br);

			// entry point sections
			int i = 1;
			String text = Section.peekLine(br);
			boolean more = false;
			if (text != null) {
				// Case-insensitive prefix test. Sections are named "entrypoint #1", "entrypoint
				// #2" and so on, in reading order.
				more = text.toUpperCase().startsWith("Entry-Point".toUpperCase());
			}
			while (more) {
				s = new Section();
				s.setAllowedAttributes(BarManifestConstants.entryPointAttrs);
				s.setName("entrypoint #" + (i++));
				s.read(br);
				entryPointSections.put(s.getName(), s);
				text = Section.peekLine(br);
				if (text != null) {
					more = text.toUpperCase().startsWith("Entry-Point".toUpperCase());
				} else {
					more = false;
				}
			}
			s = null;
		}else if (!packageSection.getAttributeValue(PACKAGE_TYPE_NAME).equals(SYSTEM_PACKAGE_TYPE_NAME)) {
			// things are not quite right
			throw new ManifestException("Unknown package type!");
		}

		// asset sections
		int i = 1;
		s = null;
		// Blank lines between asset sections are consumed. Any other line starts a new section
		// named "asset #n", so names read here never collide.
		while ((line = Section.peekLine(br)) != null) {
			if(line.length() == 0) {
				br.readLine();
				continue;
			}
			s = new Section();
			s.setAllowedAttributes(BarManifestConstants.perEntryAttrs);
			s.setName("asset #" + (i++));
			s.read(br);

			addConfiguredSection(s);
		}
	}

	/**
	 * Adds a section to this manifest.
	 *
	 * @param section
	 *            a Section. Can't be <code>null</code>.
	 * @throws ManifestException
	 *             if the section does not contain a valid name entry
	 */
	public void addConfiguredSection(Section section)
	throws ManifestException {
		// A section with an existing name replaces the earlier one.
		String sectionName = section.getName();
		if (sectionName == null)
			throw new ManifestException("Sections must have a name.");
		sections.put(sectionName, section);
	}

	/**
	 * Merges the contents of another Manifest into this one, merging the
	 * main sections.
	 *
	 * @param other
	 *            another Manifest
	 * @throws ManifestException
	 *             if the manifests don't comply with the specifications
	 * @see #merge(BarManifest, boolean)
	 */
	public void merge(BarManifest other) throws ManifestException {
		merge(other, false);
	}

	/**
	 * Merges the contents of another Manifest into this one. In "replace" mode
	 * the main section of this one is replaced by a copy of the other one's;
	 * otherwise the main sections are merged. Sections missing here are copied
	 * from the other one, present ones are merged.
	 *
	 * @param other
	 *            another Manifest
	 * @param replace
	 *            whether to replace the main section instead of merging it
	 * @throws ManifestException
	 *             if the manifests don't comply with the specifications
	 */
	public void merge(BarManifest other, boolean replace) throws ManifestException {
		// Merging null leaves this manifest unchanged.
		if (other == null)
			return;

		// The main section
		if (replace) {
			// A clone is used so this manifest does not share the other one's section object.
			mainSection = (Section) other.mainSection.clone();
		} else {
			mainSection.merge(other.mainSection);
		}

		if (other.manifestVersion != null) {
			manifestVersion = other.manifestVersion;
		}

		// the other sections
		Iterator<String> sectionElm = other.getSectionNames().iterator();
		// Only asset sections are merged. The package, application and entry-point sections of the
		// other manifest are ignored.
		while (sectionElm.hasNext()) {
			final String sectionKey = sectionElm.next();
			Section mySection = sections.get(sectionKey);
			Section otherSection = other.sections.get(sectionKey);

			if (mySection == null) {
				if (otherSection != null)
					addConfiguredSection((Section) otherSection.clone());
			} else
				mySection.merge(otherSection);
		}
	}

	/**
	 * Writes the manifest to the supplied PrintWriter.
	 *
	 * @param pw
	 *            the writer to use
	 * @exception IOException
	 *                if a problem occurs
	 */
	public void write(PrintWriter pw) throws IOException {
		write(pw, false);
	}

	/**
	 * Writes the manifest to the supplied PrintWriter.
	 *
	 * @param pw
	 *            the writer to use
	 * @param addSpaceOnlyBreaks
	 *            passed on to the write of each section
	 * @throws IOException
	 *             if a problem occurs
	 */
	public void write(PrintWriter pw, boolean addSpaceOnlyBreaks) throws IOException {
		// Lines end in CRLF. Removing the two attributes below changes this manifest, so after any
		// write or toString the main section no longer holds them.
		pw.print(ATTRIBUTE_MANIFEST_VERSION + ": " + manifestVersion + "\r\n");
		pw.print(ATTRIBUTE_CREATED_BY + ": " + BAR_PACKAGER + "\r\n");
		// Both attributes are written above, so drop them from the main section.
		getMainSection().removeAttribute(ATTRIBUTE_CREATED_BY);
		getMainSection().removeAttribute(ATTRIBUTE_MANIFEST_VERSION);

		// write the main section

		getMainSection().write(pw, addSpaceOnlyBreaks, null);
		
		packageSection.write(pw, addSpaceOnlyBreaks, null);		
		// The application section is written for every package type.
		applicationSection.write(pw, addSpaceOnlyBreaks, null);
		
		// Entry-point and asset sections come out in HashMap order, not in the order they were
		// read.
		Iterator<String> entryPointIter = entryPointSections.keySet().iterator();
		while (entryPointIter.hasNext()) {
			Section s = entryPointSections.get(entryPointIter.next());
			s.write(pw, addSpaceOnlyBreaks, null);
		}

		// write the other sections
		Iterator<String> e = sections.keySet().iterator();
		while (e.hasNext()) {
			final String sectionName = e.next();
			final Section sec = getSection(sectionName);
			sec.write(pw, addSpaceOnlyBreaks, null);
		}
	}

	/**
	 * String representation of the manifest. Use {@link #write(PrintWriter) write} for the resulting String to have the proper formatting.
	 */
	public String toString() {
		StringWriter sWriter = new StringWriter();
		try {
			// This goes through write, so it has the same side effect on the main section. Null is
			// returned if writing fails.
			write(new PrintWriter(sWriter));
		}catch (IOException ex) {
			return null;
		}

		return sWriter.toString();
	}
	
	/**
	 * Gets a list of warning messages from the manifest.
	 */
	public List<String> getWarnings() {

		// Only the main and asset sections contribute warnings.
		List<String> warnings = new ArrayList<String>();
		warnings.addAll(mainSection.getWarnings());

		for (Section s : sections.values()){
			warnings.addAll(s.getWarnings());
		}

		return warnings;
	}

	/**
	 * Performs a simple validation on the manifest.
	 */
	public void validate() throws ManifestException {
		StringBuffer sb = new StringBuffer();

		// Only "1.0" is accepted. All problems are collected and thrown together as one exception
		// at the end.
		if (getManifestVersion().equals(DEFAULT_MANIFEST_VERSION) == false) {
			sb.append("\nInvalid manifest version.");
		}

		String msg = mainSection.validate();
		if(msg != null)
			sb.append(msg);
		
		msg = packageSection.validate();
		if(msg != null)
			sb.append(msg);
		
		// System packages get no checks beyond the main and package sections.
		if (SYSTEM_PACKAGE_TYPE_NAME.equals(packageSection.getAttributeValue(PACKAGE_TYPE_NAME))) {

		} else if (APPLICATION_PACKAGE_TYPE_NAME.equals(packageSection.getAttributeValue(PACKAGE_TYPE_NAME))) {

			// application section
			msg = applicationSection.validate();
			if(msg != null)
				sb.append(msg);
			msg = null;

			// entry point sections
			Set<String> entryPointValues = new HashSet<String>();
			Iterator<String> i = entryPointSections.keySet().iterator();
			while (i.hasNext()) {
				Section s = entryPointSections.get(i.next());
				msg = s.validate();
				if(msg != null)
					sb.append(msg);

				String attrName = BarManifestConstants.EntryPointName.getAttrName();
				String val = s.getAttributeValue(attrName);
				// A failed add means the value was already seen. Sections that all lack the name
				// share the value null and are reported as duplicates of "null".
				if (entryPointValues.add(val) == false) {
					sb.append("\n" + attrName + " value must be unique. Duplicate value: " + val);
				}
			}
		}

		Set<String> secKeys = getSectionNames();
		Set<String> assetNames = new HashSet<String>();
		for (Iterator<String> e = secKeys.iterator(); e.hasNext();) {
			final String sectionName = e.next();
			final Section s = getSection(sectionName);
			msg = s.validate();
			if(msg != null)
				sb.append(msg);

			String attrName = BarManifestConstants.ArchiveAssetName.getAttrName();
			String val = s.getAttributeValue(attrName);
			if (assetNames.add(val) == false) {
				sb.append("\n" + attrName + " value must be unique. Duplicate value: " + val);
			}
		}

		if (sb.length() > 0) {
			throw new ManifestException(sb.toString());
		}
	}
	
	/**
	 * Gets set of values for Entry-Point-Name attributes. The set is empty if
	 * there are no Entry-Point sections; otherwise it holds the distinct values
	 * of those sections.
	 * 
	 * @return set of values for Entry-Point-Name attributes
	 */
	public Set<String> getEntryPointNameValues() {

		// Duplicate names collapse into one value.
		Set<String> values = new HashSet<String>();
		for (Iterator<String> i = entryPointSections.keySet().iterator(); i.hasNext();) {
			Section s = entryPointSections.get(i.next());
			values.add(s.getAttributeValue(BarManifestConstants.EntryPointName.getAttrName()));
		}

		return values;
	}
	
	/**
	 * Uses the same fields as equals. Package, application and entry-point sections affect
	 * neither.
	 */
	public int hashCode() {
		int hash = 0;

		if (manifestVersion != null)
			hash += manifestVersion.hashCode();

		hash += mainSection.hashCode();
		hash += sections.hashCode();

		return hash;
	}

	/**
	 * Two BarManifests are equals if they have the same manifestVersion,
	 * mainSection and sections.
	 *
	 * @param obj
	 *            the object to be compared with this BarManifest instance
	 * @return <code>true</code> if the specified object is an BarManifest
	 *         instance and if this instance is equal to the specified object;
	 *         <code>false</code> otherwise
	 */
	public boolean equals(Object obj) {
		// Exact class comparison, so an instance of a subclass never equals a BarManifest.
		if ((obj == null) || (obj.getClass() != getClass())) {
			return false;
		}else if (obj == this) {
			return true;
		}

		BarManifest rhs = (BarManifest) obj;

		if (manifestVersion == null) {
			if (rhs.manifestVersion != null) {
				return false;
			}
		}else if (!manifestVersion.equals(rhs.manifestVersion)) {
			return false;
		}

		if (!mainSection.equals(rhs.mainSection)) {
			return false;
		}

		return sections.equals(rhs.sections);
	}

	/**
	 * Gets the manifest version.
	 *
	 * @return the manifest version
	 */
	public String getManifestVersion() {
		return manifestVersion;
	}

	/**
	 * Gets the main section of the manifest.
	 *
	 * @return the Section that corresponds to the main section of the manifest
	 */
	public Section getMainSection() {
		return mainSection;
	}

	/**
	 * Get the package section.
	 * @return the package section.
	 */
	public Section getPackageSection(){
		return packageSection;
	}
	
	/**
	 * Gets the application section.
	 * @return the application section.
	 */
	public Section getApplicationSection(){
		return applicationSection;
	}
	
	/**
	 * Gets the section with the given name.
	 *
	 * @param name
	 *            the section name
	 * @return the section with the given name
	 */
	public Section getSection(String name) {
		return sections.get(name);
	}

	/**
	 * Gets the names of the sections.
	 *
	 * @return a Set with the names of the sections
	 */
	public Set<String> getSectionNames() {
		return sections.keySet();
	}

}
