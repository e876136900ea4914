/*
 * Parses, validates and writes a package archive manifest made of named blocks of attributes. The
 * Reader constructor first checks the version line, then builds the fixed sections with the
 * attributes that version allows. It then reads the main and package sections, branches on
 * Package-Type into the application, debug-token, patch or system layout, and reads every
 * remaining non-empty block as an asset section. The parsed manifestMajorVer and manifestMinorVer
 * are shared state that every section-building method switches on, so they must be set before any
 * section is created. validate gathers errors from all sections plus duplicate-name checks and
 * throws them together, and write prints a fresh version header followed by each section.
 */
package net.rim.tools.bar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class BarManifest {

    /**
     * The value of the Archive-Created-By header.
     */
    public final static String BAR_PACKAGER = "BlackBerry BAR Packager v1.4";

    /**
     * The initial manifest version, replaced by the one read from the manifest.
     */
    private final static String DEFAULT_MANIFEST_VERSION = "1.0";

    
    /**
     * Header names of the main and package sections; the version header must open any manifest
     * that is read, and Package-Type selects which section layout the Reader constructor expects
     * next.
     */
    private final static String ATTRIBUTE_MANIFEST_VERSION = "Archive-Manifest-Version";
    public final static String ATTRIBUTE_CREATED_BY = "Archive-Created-By";
    private final static String PACKAGE_TYPE_NAME = "Package-Type";
    
    
    
    /**
     * The accepted Package-Type values, compared case-sensitively; any other value makes the
     * Reader constructor throw INVALID_ATTR_VALUE.
     */
    private final static String APPLICATION_PACKAGE_TYPE_NAME = "application";
    private final static String SYSTEM_PACKAGE_TYPE_NAME = "system";
    private final static String DEBUG_TOKEN_PACKAGE_TYPE_NAME = "debug-token";
    private final static String PATCH_PACKAGE_TYPE_NAME = "patch";

    /**
     * Reads the manifest from the given file.
     */
    public BarManifest(String manifestFilePath) throws IOException,
            ManifestException {
        // The null name is passed on; the stream constructor wraps the file in a UTF-8 reader and
        // parses it through the Reader constructor.
        this(new FileInputStream(manifestFilePath), null);
    }

    /**
     * Reads the manifest from the given stream.
     */
    public BarManifest(InputStream inputStream, String manifestName) throws IOException,
            ManifestException {
        //Manifest file should always be read as UTF-8
        this(new InputStreamReader(inputStream, "UTF-8"));
    }
    
    /**
     * Returns the manifest version.
     * @return The manifest version. 
     */
    public String getVersion(){
        // Holds "1.0" for a manifest built by the no-argument constructor; otherwise it is exactly
        // the version string read from the first line.
        return manifestVersionStr;
    }

    /**
     * Validate BarManifest on cross attribute rules. Such as:
     * duplicate Entry-Point-Name
     * duplicate Archive-Asset-Name
     * etc
     * 
     * @param manifestIsSigned
     * @throws ManifestException 
     */
    public void validate(boolean manifestIsSigned) throws ManifestException {
        // Problems are not reported one at a time: a single ManifestException wraps every error
        // collected across all sections.
        validateImpl(manifestIsSigned);
    }

    /**
     * Replaced by verifyManifestVersion with one of the five accepted strings; the debug-token,
     * patch and system checks in the constructor compare against this string.
     */
    private String manifestVersionStr = DEFAULT_MANIFEST_VERSION;
    /**
     * Parsed form of the version that createGeneralSections and the entry-point and asset builders
     * switch on, so it must be set before any section is built; the defaults 1 and 0 give the
     * smallest attribute sets.
     */
    private int manifestMajorVer = 1;
    private int manifestMinorVer = 0;

    /**
     * Fixed sections built by createGeneralSections; debugTokenSection stays null below version
     * 1.2 and patchSection below 1.3.
     */
    private Section mainSection;
    private Section packageSection;
    private Section applicationSection;
    /**
     * Keyed by generated names such as "entrypoint #1", "entrypoint #2" in read order; as a
     * HashMap it does not keep that order when iterated.
     */
    private Map<String, Section> entryPointSections;
    private Section debugTokenSection;
    private Section patchSection;
    private Section systemSection;

    /**
     * Asset sections keyed "asset #1", "asset #2" and so on; hasPerEntrySection looks names up
     * here.
     */
    private Map<String, Section> perEntrySections;

    /**
     * Loads the bundled default manifest text, decoding with the platform default charset and
     * ending every line, the last one included, with the platform EOL. Read failures become
     * MANIFEST_NOT_READABLE, while a failure to close the stream is ignored.
     */
    static String getManifestTamplate() throws ManifestException {
        StringBuilder sb = new StringBuilder();

        InputStream in = null;
        try {
            in = BarManifest.class
                    .getResourceAsStream("/net/rim/tools/bar/defaultBarManifest.mf");
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    in));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(BarManifestConstants.EOL);
            }
        } catch (IOException e) {
            throw new ManifestException(LocaleResource.ID.MANIFEST_NOT_READABLE,
                    e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }

        return sb.toString();
    }

    /**
     * Builds an empty manifest at the default version 1.0, so only the base attributes are allowed
     * and the debug-token and patch sections stay null.
     */
    BarManifest() throws ManifestException {
        createGeneralSections();
    }

    /**
     * Reads the manifest from the given file as UTF-8.
     */
    @Deprecated
    public static BarManifest getManifest(String manifestFilePath)
            throws IOException, ManifestException {

        //Manifest file should always be read as UTF-8
        InputStreamReader r = new InputStreamReader(new FileInputStream(
                manifestFilePath), "UTF-8");
        try {
            // The finally block closes the reader whether parsing succeeds or throws.
            return new BarManifest(r);
        } finally {
            r.close();
        }

    }


    /**
     * Parses a whole manifest; the reader must be positioned at the version line, which may be
     * preceded by a byte order mark.
     */
    public BarManifest(Reader r) throws ManifestException, IOException {
        BufferedReader reader = new BufferedReader(r);

        // Must run before createGeneralSections, because the version it records decides which
        // attributes and optional sections exist.
        verifyManifestVersion(reader);

        createGeneralSections();

        // package stuff
        String nextSectionName = mainSection.read(reader);

        // Each read handles one block; the next-section name it returns is mostly overwritten by
        // the later checks of the following line.
        nextSectionName = packageSection.read(reader);
        // Package-Type is required here because the branch below depends on it; without it parsing
        // stops before any later section is read.
        if(packageSection.getAttributeValue(PACKAGE_TYPE_NAME) == null) {
            throw new ManifestException(LocaleResource.ID.MISSING_REQUIRED_ATTR, PACKAGE_TYPE_NAME);
        }
        if (packageSection.getAttributeValue(PACKAGE_TYPE_NAME).equals(
        	APPLICATION_PACKAGE_TYPE_NAME)) {

            nextSectionName = applicationSection.read(reader);

            // Entry-point blocks follow the application section; each is recognised by its first
            // line starting with "Entry-Point" in any letter case, so "entry-point-name: Main"
            // counts.
            nextSectionName = Section.peekLine(reader);
            boolean hasEntrySection = false;
            // Counter for the generated map keys, so the first block is stored as "entrypoint #1".
            int entrySectionCount = 1;
            if (nextSectionName != null) {
                hasEntrySection = nextSectionName.toUpperCase().startsWith(
                        BarManifestConstants.ENTRY_PREFIX.toUpperCase());

            }
            while (hasEntrySection) {

                Section entryPointSection = createEntryPointSection("entrypoint #"
                        + entrySectionCount++);
                entryPointSections.put(entryPointSection.getName(),
                        entryPointSection);
                nextSectionName = entryPointSection.read(reader);

                // check if another section exists
                nextSectionName = Section.peekLine(reader);
                // After each block the next line is checked again; end of input or a line without
                // the prefix ends the loop.
                if (nextSectionName != null) {
                    hasEntrySection = nextSectionName.toUpperCase().startsWith(
                            BarManifestConstants.ENTRY_PREFIX.toUpperCase());

                } else {
                    hasEntrySection = false;
                }

            }
            //We've already peekLine of the last section, and we do not need to do peekLine .
            nextSectionName = null;
        } else if (packageSection.getAttributeValue(PACKAGE_TYPE_NAME)
                .equals(DEBUG_TOKEN_PACKAGE_TYPE_NAME)) {
            // Debug tokens need version 1.2 or later; since debugTokenSection is only created from
            // 1.2 on, this check also keeps it non-null for the read below.
            if (manifestVersionStr.equals(BarManifestConstants.MANIFEST_VER_1_1)
                    || manifestVersionStr
                            .equals(BarManifestConstants.MANIFEST_VER_1_0)) {
                throw new ManifestException(
                        LocaleResource.ID.INVALID_PACKAGE_TYPE, 
                        DEBUG_TOKEN_PACKAGE_TYPE_NAME
                        , manifestVersionStr);
            }

            // The debug-token block must come next, starting with "Debug-Token"; otherwise the
            // error names the expected prefix and the line actually found, which is null at end of
            // input.
            nextSectionName = Section.peekLine(reader);
            boolean hasDebugTokenSection = false;
            if (nextSectionName != null) {
                hasDebugTokenSection = nextSectionName.toUpperCase()
                        .startsWith(BarManifestConstants.DEBUG_TOKEN_PREFIX.toUpperCase());
            }
            if (!hasDebugTokenSection) {
                throw new ManifestException(
                        LocaleResource.ID.EXPECTED_ANOTHER_ATTR, 
                        BarManifestConstants.DEBUG_TOKEN_PREFIX, 
                        nextSectionName);
            }
            nextSectionName = debugTokenSection.read(reader);
        } else if (packageSection.getAttributeValue(PACKAGE_TYPE_NAME)
                .equals(PATCH_PACKAGE_TYPE_NAME)) {
            // Patch packages need version 1.3 or later, the same threshold at which
            // createGeneralSections creates patchSection.
            if (manifestVersionStr.equals(BarManifestConstants.MANIFEST_VER_1_2)
                    || manifestVersionStr
                            .equals(BarManifestConstants.MANIFEST_VER_1_1)
                    || manifestVersionStr
                            .equals(BarManifestConstants.MANIFEST_VER_1_0)) {
                throw new ManifestException(
                        LocaleResource.ID.INVALID_PACKAGE_TYPE, 
                        PATCH_PACKAGE_TYPE_NAME
                        , manifestVersionStr);
            }

            // As with debug tokens, the next block must start with "Patch" or parsing fails with
            // the line that was found.
            nextSectionName = Section.peekLine(reader);
            boolean hasPatchSection = false;
            if (nextSectionName != null) {
                hasPatchSection = nextSectionName.toUpperCase().startsWith(
                        BarManifestConstants.PATCH_PREFIX.toUpperCase());
            }
            if (!hasPatchSection) {
                throw new ManifestException(
                        LocaleResource.ID.EXPECTED_ANOTHER_ATTR, 
                        BarManifestConstants.PATCH_PREFIX, 
                        nextSectionName);
            }
            nextSectionName = patchSection.read(reader);

        } else if (packageSection.getAttributeValue(PACKAGE_TYPE_NAME)
                .equals(SYSTEM_PACKAGE_TYPE_NAME)) {
            // For system packages the system block is optional: it is read only when the next line
            // starts with "System" and the version is none of 1.0 to 1.3, which among the accepted
            // versions leaves only 1.4.
            nextSectionName = Section.peekLine(reader);
            boolean hasSystemSection = false;
            if (nextSectionName != null) {
                hasSystemSection = nextSectionName.toUpperCase().startsWith(
                        BarManifestConstants.SYSTEM_PREFIX.toUpperCase());
            }
            if (   hasSystemSection 
                    && !manifestVersionStr.equals(BarManifestConstants.MANIFEST_VER_1_3) 
                    && !manifestVersionStr.equals(BarManifestConstants.MANIFEST_VER_1_2) 
                    && !manifestVersionStr.equals(BarManifestConstants.MANIFEST_VER_1_1) 
                    && !manifestVersionStr.equals(BarManifestConstants.MANIFEST_VER_1_0)) {
                nextSectionName = systemSection.read(reader);
                // System-Type becomes mandatory once a system block has been read.
                if(systemSection.getAttribute("System-Type") == null){
                    throw new ManifestException(
                            LocaleResource.ID.MISSING_REQUIRED_ATTR,
                            "System-Type");
                }
            }
        } else {
            // Any other Package-Type value is rejected, with the offending value in the message.
            throw new ManifestException(
                    LocaleResource.ID.INVALID_ATTR_VALUE,
                            packageSection.getAttributeValue(PACKAGE_TYPE_NAME),
                            PACKAGE_TYPE_NAME);
        }

        // Every remaining non-empty line begins an asset block, stored under "asset #1", "asset
        // #2" and so on until the reader returns no more lines.
        int assetSectionCount = 1;
        String line = null;
        while ((line = Section.peekLine(reader)) != null) {

            if (line.isEmpty() == false) {
                Section section = createPerEntryAttributesSection("asset #"
                        + (assetSectionCount++));

                nextSectionName = section.read(reader);
                
                perEntrySections.put(section.getName(), section);
            }

        }
    }

    /**
     * Writes the version line, a Created-By line that always holds BAR_PACKAGER whatever was read,
     * a blank line, then every section. The two header attributes are removed from mainSection
     * first so they are not printed twice; this changes mainSection for later calls.
     */
    void write(PrintWriter writer) throws IOException {
        writer.print(ATTRIBUTE_MANIFEST_VERSION
                + ": " + manifestVersionStr
                + BarManifestConstants.EOL);
        writer.print(ATTRIBUTE_CREATED_BY
                + ": " + BAR_PACKAGER
                + BarManifestConstants.EOL);
        writer.print(BarManifestConstants.EOL);

        mainSection.removeAttribute(ATTRIBUTE_CREATED_BY);
        mainSection.removeAttribute(ATTRIBUTE_MANIFEST_VERSION);
        // Sections follow in a fixed order: main, package, application, debug token, patch,
        // system, then entry points and assets in HashMap order.
        mainSection.write(writer);
        packageSection.write(writer);
        applicationSection.write(writer);
        // Null below version 1.2 for the debug token and below 1.3 for the patch section, hence
        // these checks.
        if (debugTokenSection != null) {
            debugTokenSection.write(writer);
        }
        if (patchSection != null) {
            patchSection.write(writer);
        }
        systemSection.write(writer);
        for (String sectionName : entryPointSections.keySet()) {
            Section section = entryPointSections.get(sectionName);
            section.write(writer);
        }

        for (String sectionName : perEntrySections.keySet()) {
            Section perEntrySection = getSection(sectionName);

            perEntrySection.write(writer);
        }

    };

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            write(pw);

        } catch (IOException e) {
            return "";
        } finally {
            pw.close();
            sw.flush();
        }
        return sw.toString();
    }

    /**
     * Validates the manifest as unsigned.
     */
    @Deprecated
    public void validate() throws ManifestException{
        // Same as validate(false), so attributes that are required only for signed manifests are
        // not enforced.
        validateImpl(false);
    }

    /**
     * Collects the errors of every section into one list and throws once at the end, so callers
     * see all problems together; a section returns null when it has nothing to report.
     */
    private void validateImpl(boolean manifestIsSigned) throws ManifestException {
        java.util.Vector<ManifestException> errors = new java.util.Vector<ManifestException>();
        java.util.Vector<ManifestException> err = mainSection.validate(this, manifestIsSigned);
        if (err != null) {
            errors.addAll(err);
        }

        err = packageSection.validate(this, manifestIsSigned);
        if (err != null) {
            errors.addAll(err);
        }

        
        String packageType = packageSection.getAttributeValue(PACKAGE_TYPE_NAME);
        String packageName = packageSection.getAttributeValue("Package-Name");
        // The package name "debug.token" is reserved for debug-token packages; any other package
        // type using it is an error.
        if (
                !DEBUG_TOKEN_PACKAGE_TYPE_NAME.equals(packageType) && 
                "debug.token".equals(packageName)) {            
            errors.add(new ManifestException(
                    LocaleResource.ID.INVALID_ATTR_VALUE, 
                    packageName, "Package-Name"));
        }
        
        if (APPLICATION_PACKAGE_TYPE_NAME.equals(packageSection.getAttributeValue(PACKAGE_TYPE_NAME))) {

            err = applicationSection.validate(this, manifestIsSigned);
            if (err != null) {
                errors.addAll(err);
                err = null;
            }

            // An application package needs at least one entry-point section.
            if (entryPointSections.isEmpty()) {
                errors.add(new ManifestException(
                        LocaleResource.ID.MISSING_REQUIRED_SECTION, 
                        BarManifestConstants.ENTRY_PREFIX));
            } else {
                
                Set<String> entryPointSectionsKeySet = entryPointSections
                    .keySet();
                
                Set<String> names = new HashSet<String>();      
                
                for (String sectionName : entryPointSectionsKeySet) {                    
                    Section section = entryPointSections.get(sectionName);
                    err = section.validate(this, manifestIsSigned);
                    if(err != null){
                        errors.addAll(err);
                    }
                    String entryPointName = "Entry-Point-Name";
                    String entryPointValue = section.getAttributeValue(entryPointName);   
                    // HashSet.add returns false on a repeat, so the second section with the same
                    // Entry-Point-Name is reported; two sections lacking the attribute both give
                    // null and are reported as duplicates too.
                    if(!names.add(entryPointValue)){
                        errors.add(new ManifestException(
                                LocaleResource.ID.DUPLICATE_ATTR_VALUE, 
                                entryPointName, entryPointValue));                         
                    }
                }
            }
            
        } else if (packageSection.getAttributeValue(PACKAGE_TYPE_NAME).equals(
                DEBUG_TOKEN_PACKAGE_TYPE_NAME)) {

            err = debugTokenSection.validate(this, manifestIsSigned);
            if (err != null) {
                errors.addAll(err);
                err = null;
            }
        } else if (packageSection.getAttributeValue(PACKAGE_TYPE_NAME).equals(
                PATCH_PACKAGE_TYPE_NAME)) {

            err = patchSection.validate(this, manifestIsSigned);
            if (err != null) {
                errors.addAll(err);
                err = null;
            }
        } else if (packageSection.getAttributeValue(PACKAGE_TYPE_NAME).equals(
                SYSTEM_PACKAGE_TYPE_NAME)) {
            // The system block is optional when reading, so an empty system section is not
            // validated.
            if (!systemSection.isEmpty()) {

                err = systemSection.validate(this, manifestIsSigned);
                if (err != null) {
                    errors.addAll(err);
                    err = null;
                }
            }
        }

        // Asset sections are validated one by one and then checked for repeated Archive-Asset-Name
        // values, the same way as entry points.
        Set<String> sectionNames = getPerEntrySectionNames();
        
        Set<String> names = new HashSet<String>();
        
        for(String sectionName: sectionNames){            
            Section section = getSection(sectionName);        
            err = section.validate(this, manifestIsSigned);
            if(err != null){
                errors.addAll(err);
            }
            String assetName = BarManifestConstants.ATTRIBUTE_NAME;
            String assetNameValue = section.getAttributeValue(assetName);   
            if(!names.add(assetNameValue)){
                errors.add(new ManifestException(
                        LocaleResource.ID.DUPLICATE_ATTR_VALUE, 
                        assetName, assetNameValue));                         
            }
        }
        
        if (errors.size() > 0) {

            throw new ManifestException(errors);
        }
    }

    /**
     * Collects the Entry-Point-Name of every entry-point section; repeated names collapse into one
     * element and a section lacking the attribute adds null.
     */
    Set<String> getEntryPointNameValues(){
        Set<String> names = new HashSet<String>();
        for(String sectionName: entryPointSections.keySet()){            
            Section section = entryPointSections.get(sectionName);
            String entryPointValue = section.getAttributeValue("Entry-Point-Name");   
            names.add(entryPointValue);   
        }
        return names;
    }
    
    private Section getSection(String sectionName) {
        return perEntrySections.get(sectionName);
    }
    
    /**
     * Used by BarManifestAttribute.isRequired for "if_section" rules; the name must match a
     * generated key such as "asset #1".
     */
    boolean hasPerEntrySection(String sectionName){
        return perEntrySections.containsKey(sectionName);
    }
    
    /**
     * Returns the live key set view of the map, not a copy.
     */
    private Set<String> getPerEntrySectionNames() {
        return perEntrySections.keySet();
    }

    
    /**
     * Creates the fixed sections and their allowed attributes for the current version, then fresh
     * entry-point and asset maps. The version switch relies on fall-through: a minor version runs
     * its own case and every lower one. For 1.2, case 2 creates the debug-token section and allows
     * Package-Issue-Date, case 1 adds Application-Development-Mode, Application-Requires-System
     * and Archive-Asset-Type, and case 0 stops, leaving patchSection null.
     */
    private void createGeneralSections() throws ManifestException {
        mainSection = new Section(this, "archive-main");
        mainSection.addAllowedAttribute(
                new BarManifestAttribute(ATTRIBUTE_MANIFEST_VERSION));
        mainSection.addAllowedAttribute(
                new BarManifestAttribute(ATTRIBUTE_CREATED_BY));

        packageSection = new Section(this, "package-main");
        packageSection
                .addAllowedAttribute(new BarManifestAttribute("Package-Author"));
        packageSection
                .addAllowedAttribute(new BarManifestAttribute("Package-Author-Id"));
        packageSection
                .addAllowedAttribute(new BarManifestAttribute("Package-Name"));
        packageSection
                .addAllowedAttribute(new BarManifestAttribute("Package-Description"));
        packageSection.addAllowedAttribute(new BarManifestAttribute("Package-Id"));
        packageSection
                .addAllowedAttribute(new BarManifestAttribute("Package-Version"));
        packageSection.addAllowedAttribute(new BarManifestAttribute(
        		"Package-Version-Id"));
        packageSection
                .addAllowedAttribute(new BarManifestAttribute("Package-Type"));
        packageSection.addAllowedAttribute(new BarManifestAttribute(
                "Package-Architecture"));
        packageSection.addAllowedAttribute(
                new BarManifestAttribute("Package-Locale"));
        packageSection.addAllowedAttribute(new BarManifestAttribute(
        		"Package-Author-Certificate-Hash"));

        applicationSection = new Section(this, "application");
        applicationSection
                .addAllowedAttribute(new BarManifestAttribute("Application-Name"));
        applicationSection.addAllowedAttribute(new BarManifestAttribute(
                "Application-Description"));
        applicationSection.addAllowedAttribute(new BarManifestAttribute(
                "Application-Id"));
        applicationSection.addAllowedAttribute(new BarManifestAttribute(
        		"Application-Version"));
        applicationSection.addAllowedAttribute(new BarManifestAttribute(
        		"Application-Version-Id"));
        applicationSection.addAllowedAttribute(new BarManifestAttribute(
        		"Application-Category"));
        
        // The system section always exists but only gets allowed attributes at version 1.4.
        systemSection = new Section(this, "system");
        
        // Add the attributes allowed by newer manifest versions
        attribute_handling: switch (manifestMajorVer) {
        case 1:
            switch (manifestMinorVer) {
            case 4:
                systemSection.addAllowedAttribute(new BarManifestAttribute("System-Type"));
                systemSection.addAllowedAttribute(new BarManifestAttribute("System-Requires-Version"));
            case 3:
                patchSection = new Section(this, "patch");
                patchSection.addAllowedAttribute(new BarManifestAttribute("Patch-Package-Type"));
                patchSection.addAllowedAttribute(new BarManifestAttribute("Patch-Package-Name"));
                patchSection.addAllowedAttribute(new BarManifestAttribute("Patch-Package-Id"));
                patchSection.addAllowedAttribute(new BarManifestAttribute("Patch-Source-Package-Version"));
                patchSection.addAllowedAttribute(new BarManifestAttribute("Patch-Source-Package-Version-Id"));
                patchSection.addAllowedAttribute(new BarManifestAttribute("Patch-Destination-Package-Version"));
                patchSection.addAllowedAttribute(new BarManifestAttribute("Patch-Destination-Package-Version-Id"));
            case 2:
                debugTokenSection = new Section(this, "debug-token");
                debugTokenSection.addAllowedAttribute(new BarManifestAttribute("Debug-Token-System-Actions"));
                debugTokenSection.addAllowedAttribute(new BarManifestAttribute("Debug-Token-Expiry-Date"));
                debugTokenSection.addAllowedAttribute(new BarManifestAttribute("Debug-Token-Device-Id"));
                packageSection.addAllowedAttribute(new BarManifestAttribute(
                        "Package-Issue-Date"));
            case 1:
                applicationSection.addAllowedAttribute(new BarManifestAttribute(
                        "Application-Development-Mode"));
                applicationSection.addAllowedAttribute(new BarManifestAttribute(
                        "Application-Requires-System"));
                applicationSection.addAllowedAttribute(new BarManifestAttribute(
                		"Archive-Asset-Type"));
                // The inner case 0 and default both leave through the label, so control never
                // falls from the inner switch into the outer case 0.
                case 0:
                    // do nothing;
                    break attribute_handling;
                default:
                    break attribute_handling;
            }
        case 0:
            // do nothing;
            break attribute_handling;
        default:
            break attribute_handling;
        }

        entryPointSections = new HashMap<String, Section>();
        perEntrySections = new HashMap<String, Section>();
    }

    /**
     * Builds an empty entry-point section with the five base attributes; every version from 1.1 to
     * 1.4 also allows orientation, splash screen, user actions and system actions.
     */
    private Section createEntryPointSection(String sectionName)
            throws ManifestException {
        Section section = new Section(this, sectionName);

        section.addAllowedAttribute(new BarManifestAttribute(
                "Entry-Point-Name"));
        section.addAllowedAttribute(new BarManifestAttribute(
                "Entry-Point-Type"));
        section.addAllowedAttribute(new BarManifestAttribute(
                "Entry-Point"));
        section.addAllowedAttribute(new BarManifestAttribute(
                "Entry-Point-Icon"));
        section.addAllowedAttribute(new BarManifestAttribute(
                "Entry-Point-Icon-Focus"));

        attribute_handling: switch (manifestMajorVer) {
        case 1:
            switch (manifestMinorVer) {
            case 4:
            case 3:
            case 2:
            case 1:
                section.addAllowedAttribute(new BarManifestAttribute(
                        "Entry-Point-Orientation"));
                section.addAllowedAttribute(new BarManifestAttribute(
                        "Entry-Point-Splash-Screen"));
                section.addAllowedAttribute(new BarManifestAttribute(
                        "Entry-Point-User-Actions"));
                section.addAllowedAttribute(new BarManifestAttribute(
                        "Entry-Point-System-Actions"));
            case 0:
                // do nothing;
                break attribute_handling;
            default:
                break attribute_handling;
            }
        case 0:
            // do nothing;
            break attribute_handling;
        default:
            break attribute_handling;
        }

        return section;
    }

    /**
     * Builds an empty asset section allowing the name and the generic digest attribute; from
     * version 1.1 on Archive-Asset-Type is allowed too.
     */
    private Section createPerEntryAttributesSection(String sectionName)
            throws ManifestException {

        Section section = new Section(this, sectionName);
        section.addAllowedAttribute(new BarManifestAttribute(
        		"Archive-Asset-Name"));
        section.addAllowedAttribute(new BarManifestAttribute(
        		"Archive-Asset-x-Digest"));

        attribute_handling: switch (manifestMajorVer) {
        case 1:
            switch (manifestMinorVer) {
            case 4:
            case 3:
            case 2:
            case 1:
                section.addAllowedAttribute(new BarManifestAttribute(
                        "Archive-Asset-Type"));
                case 0:
                    // do nothing;
                    break attribute_handling;
                default:
                    break attribute_handling;
            }
        case 0:
            // do nothing;
            break attribute_handling;
        default:
            break attribute_handling;
        }

        return section;
    }

    /**
     * Checks that the first line is the version attribute and records the version. The first 24
     * characters after an optional byte order mark, the length of "Archive-Manifest-Version", are
     * compared ignoring case. An empty line makes charAt(0) throw and a shorter line makes
     * substring throw; both are caught and end as MISSING_REQUIRED_ATTR.
     */
    private void verifyManifestVersion(BufferedReader reader)
            throws ManifestException, IOException {
        String firstLine = Section.peekLine(reader);

        boolean versionAttributeFound = false;
        if (firstLine != null) {
        	long startpos = 0;
            try {                        
                // U+FEFF is the byte order mark; skipping it in the reader and offsetting the
                // substring keep the name comparison aligned.
                if (firstLine.charAt(0) == 0xFEFF) //Skip the BOM if present
                    startpos += Section.skip(reader, 1);       
                    //Take as many characters as the version attribute's name has.
                String attribName = firstLine.substring((int)startpos, ATTRIBUTE_MANIFEST_VERSION.length() + (int)startpos);
                versionAttributeFound = attribName.equalsIgnoreCase(ATTRIBUTE_MANIFEST_VERSION);
            } catch (IndexOutOfBoundsException ibe) {
                //Ignore, the line is shorter than the attribute name. 
            }
        }
        
        if(!versionAttributeFound) {
            throw new ManifestException(
                    LocaleResource.ID.MISSING_REQUIRED_ATTR, 
                    ATTRIBUTE_MANIFEST_VERSION);
        }

        // Only the exact strings "1.0" to "1.4" are accepted, so "1.5" or "1.40" throws
        // INVALID_MANIFEST_VERSION.
        String version = new Attribute(firstLine).getValue();
        if (BarManifestConstants.MANIFEST_VER_1_0.equals(version)) {
            manifestMajorVer = 1;
            manifestMinorVer = 0;
        } else if (BarManifestConstants.MANIFEST_VER_1_1.equals(version)) {
            manifestMajorVer = 1;
            manifestMinorVer = 1;
        } else if (BarManifestConstants.MANIFEST_VER_1_2.equals(version)) {
            manifestMajorVer = 1;
            manifestMinorVer = 2;
        } else if (BarManifestConstants.MANIFEST_VER_1_3.equals(version)) {
            manifestMajorVer = 1;
            manifestMinorVer = 3;
        } else if (BarManifestConstants.MANIFEST_VER_1_4.equals(version)) {
            manifestMajorVer = 1;
            manifestMinorVer = 4;
        } else {
            throw new ManifestException(LocaleResource.ID.INVALID_MANIFEST_VERSION);
        }
        manifestVersionStr = version;
    }
};
