package net.rim.tools.bar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Class that represents a 'Section' defined in the Blackberry Archive Manifest.
 *
 * This class provides the parse/store facilities, and validates the
 * section's attributes against the allowed attributes registered with it.
 * Each instance of this class roughly corresponds to one group of
 * 'attribute:value' pairs parsed out of a Blackberry Archive Manifest.
 */
class Section {
    /**
      * The structure of a Blackberry Archive Manifest is composed of groups of
      * attributes and their values.  Each group is referred to as a 'section',
      * and the class variable, 'allowedAttrs' contains the map of <attrName,
      * BarManifestAttribute>, where the AttrName is retained in lower case. 
      * This map limits the type of attribute names that will be portrayed as 
      * valid for this section: any other attribute name used will generate a
      * validation error.
      */
    private Map<String, BarManifestAttribute> allowedAttrs = new HashMap<String, BarManifestAttribute>();

    /**
     * Number of bytes about to read during pre-read using mark(). 
     */
    private static final int READ_AHEAD_LIMIT = 256;

    /** This section's name */
    private String name;
    
    /** Map of attributes in section */
    private Map<String, Attribute> attributes = new HashMap<String, Attribute>();
    
    /** List of attribute keys in the order of insertion */
    private ArrayList<String> orderedKeys = new ArrayList<String>();
    
    /** Reference to the barManifest instance that contains this section */
    private BarManifest barManifest = null;
    
    /**
     * Regular expression for the verification of 'Archive-Asset-x-Digest' attribute
     */
    private static final String ASSET_X_REGEX = "Archive-Asset-[A-Za-z0-9-]{1,16}-Digest";

    /**
     * Creates a new instance of this class with the specified name.
     * @param barManifest is the instance of the BarManifest class that contains this section
     * @param name is the name of the new class
     */
    Section(BarManifest barManifest, String name) {
        this.barManifest = barManifest;
        this.name = name;
    }
    
    /**
     * Returns this manifest section's name.
     * @return this manifest section's name
     */
    String getName() {
        return name;
    }
    
    /**
     * Adds the specified attribute object to the current list of allowed attributes
     * maintained by this object.
     * @param attr is the attribute object to add
     */
    void addAllowedAttribute(BarManifestAttribute attr) {
        if (attr != null) {
            // A later registration with the same name, ignoring case, replaces the earlier one. A
            // null attribute is ignored.
            allowedAttrs.put(attr.getAttrName().toLowerCase(Locale.ENGLISH), attr);
        }
    }

    /**
     * Parses lines from the BufferedReader until a blank line or the
     * end of the Stream is reached.  If the 'eof' encountered is not the
     * end of the input stream (i.e. if there are more sections to process),
     * returns the 'name' contained in the first attribute of next section.
     * Otherwise, return 'null'.
     * @param reader is the input stream of lines to parse
     * @return the name of the next section (the 'Name' attribute value), or 'null' is nt present
     * @throws ManifestException if there is an error in the BAR Manifest format
     * @throws IOException if there is an error reading the File containing this section
     */
    String read(BufferedReader reader) throws ManifestException, IOException {
        Attribute attribute = null;
        String line = null;
        boolean firstline = true;
        
        while ((line = reader.readLine()) != null) {
            // ignore any empty lines at the very top of the section
            if (firstline && line.isEmpty()) {
                continue;
            }
            // Only leading blank lines are skipped. After the first non-empty line, a blank line
            // ends the section.
            firstline = false;

            // encountered blank line, done reading section.
            if (line.length() == 0) {
                // The terminating blank line has been consumed, so the next read starts at the
                // following section.
                return null;
            }

            // lines beginning with ' ' (a single space) are continuation lines;
            // all others are new attributes
            if (line.charAt(0) != ' ') {
                // Found new attribute, read and check for duplicates
                attribute = new Attribute(line);
                String nameReadAhead = addAttributeAndCheck(attribute);
                // Later continuation lines are appended to the instance held in the map.
                // Duplicates throw before this point, so the stored instance is the one just
                // built.
                attribute = getAttribute(attribute.getKey());

                // Return if read-ahead Name found.
                if (nameReadAhead != null) {
                    return nameReadAhead;
                }
            } else {
                if (attribute == null) {
                    // A continuation before any attribute extends the section name. Without a name
                    // it is an error.
                    if (name != null) {
                        // continuation of the section name
                        name += line.substring(1);
                    } else {
                        throw new ManifestException(
                                LocaleResource.ID.ILLEGAL_CONTINUATION_LINE,
                                line
                        );
                    }
                } else {
                    // The line is appended before the check, so a rejected continuation leaves the
                    // attribute already extended.
                    attribute.addContinuation(line);
                    
                    // Only allow attributes that permit continuation
                    checkAttributeAllowed(attribute, true);
                }
            }
        }

        // End of stream also ends the section. An input of only blank lines yields a section with
        // no attributes.
        return null;
    }
    
    /**
     * Writes the contents of this section to the specified PrintWriter object.
     * @param writer is the PrintWriter object to write this section to
     * @throws IOException if any IOException occurs during the write operation.
     */
    void write(PrintWriter writer) throws IOException {
        // Drop out if empty (ignoring sections with just a Name and no attrs)
        if (attributes.size() == 0) {
            // A section without attributes writes nothing, not even the terminating EOL, so no
            // stray blank line is produced.
            return;
        }

        // OK, not empty
        for (String key : getAttributeKeys()) {
            Attribute attribute = getAttribute(key);
            // Attributes are written in the order they were first added.
            attribute.write(writer);
        }

        // Output an EOL at the end of the section
        writer.print(BarManifestConstants.EOL);
    }
    
    /**
     * Reads but does not remove a line from the specified BufferedReader
     * without actually moving the reader's read "cursor".
     * @param reader is the BufferedReader in question
     * @return the line
     * @throws IOException if any exception occurs during the read operation
     */
    static String peekLine(BufferedReader reader) throws IOException {
        String line = null;

        // Pre-read more than needed to prevent overflow.
        // When the reader is mark'd, it holds an internal cache with
        // size equal to the number of bytes pre-read (to prevent
        // exhaustion). When read() is invoked on this reader object,
        // this internal cache is consumed first, and then the next
        // chunk of bytes are read from the underlying file.
        reader.mark(READ_AHEAD_LIMIT);

        //We should skip empty lines
        while ((line = reader.readLine()) != null) {
            if (line.length() != 0) {
                break;
            }
        }

        // Rewind to position at the time of mark()
        reader.reset();

        // Null means only blank lines or nothing remained. Either way the reader is back where it
        // was before the peek.
        return line;
    }

    /**
     * Actually perform reader.skip, a wrapper for readers to invoke 
     * underlying Reader's skip function. 
     * This function should be called to read data off the the reader 
     * in which it was previously invoked to read peekLine().
     * In order to get the following read against the reader started
     * right at the point of the mark.
     * @param reader the instance of reader class
     * @param n the number of bytes to be discarded
     * @return the number of bytes skiped
     * @throws IOException if there is any I/O error 
     */
    static long skip(BufferedReader reader, long n) throws IOException {
        // The count is in characters, and the result may be less than n.
        return reader.skip(n);
    }

    /**
     * Gets the attribute specified by name.  Returns 'null' if
     * not found.  Otherwise returns the Attribute object.
     * 
     * NOT case-sensitive.
     *
     * @param attributeName the name of an attribute whose value is to be
     * retrieved.
     */
    Attribute getAttribute(String attributeName) {
        // Keys are lower-cased with Locale.ENGLISH, so lookups match regardless of the platform's
        // default locale, e.g. for letters like 'I'.
        return attributes.get(attributeName.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Returns all the attribute names as an array in the "natural" order in
     * which they were inserted.
     */
    String[] getAttributeKeys() {
        String[] keys = new String[orderedKeys.size()];
        return orderedKeys.toArray(keys);
    }

    /**
     * Does this section contain any attributes?  Empty sections
     * will be remove on write.
     */
    boolean isEmpty() {
        return attributes.isEmpty();
    }

    /**
     * Removes an attribute from this section.
     *
     * @param attributeName the name of the attribute to remove
     */
    void removeAttribute(String attributeName) {
        String key = attributeName.toLowerCase(Locale.ENGLISH);
        if (attributes.remove(key) != null) {
            // orderedKeys is touched only when the map held the key, keeping both collections in
            // step.
            orderedKeys.remove(key);
        }
    }

    /**
     * Returns the value of the specified attribute name, or null if the
     * attribute name was not found.
     *
     * @param attributeName the name of the attribute whose value is to be
     * retrieved.
     */
    String getAttributeValue(String attributeName) {
        Attribute attribute = getAttribute(attributeName.toLowerCase(Locale.ENGLISH));

        if (attribute == null) {
            return null;
        }
        return attribute.getValue();
    }
    
    /**
     * Checks if the specified attribute is allowed by the current BarManifest
     * specification implemented by this section object.
     * @param attribute is the attribute to check
     * @param continuation is 'true' if the attribute has just received a
     * continuation line
     * @throws ManifestException if the specified attribute violates the current
     * BarManifest specification
     */
    private void checkAttributeAllowed(Attribute attribute, boolean continuation)
            throws ManifestException
    {
        // Check if the attribute is allowed by the manifest spec
        BarManifestAttribute attr = allowedAttrs.get(attribute.getKey());
        // Names not registered are allowed in two cases: the asset digest pattern, which maps to
        // its shared entry, and manifest versions 1.1 to 1.4, which accept any name. In the second
        // case attr stays null, so no continuation rule applies.
        if (attr == null) {
            // Special case for Archive-Asset-x-Digest
            if (attribute.getName().matches(ASSET_X_REGEX)) {
                attr = allowedAttrs.get("Archive-Asset-x-Digest".toLowerCase());
            } else {
                // barManifest must be non-null here, since any unknown name that is not an asset
                // digest reaches this call.
                String versionStr = barManifest.getVersion();
                //only accept version 1.x, disallow other formats e.g. "1.x.y" or "1.x"
                if (BarManifestConstants.MANIFEST_VER_1_1.equals(versionStr) || BarManifestConstants.MANIFEST_VER_1_2.equals(versionStr)  
                        || BarManifestConstants.MANIFEST_VER_1_3.equals(versionStr) || BarManifestConstants.MANIFEST_VER_1_4.equals(versionStr)) {
                    // ignore attribute name checking
                } else {
                    throw new ManifestException(
                                LocaleResource.ID.INVALID_ATTR_NAME,
                                attribute.getName()
                          );
                }
            }
        }

        // Make sure continuation lines are allowed for this attribute, if
        // this is a continuation line
        if (attr != null && continuation
                && !attr.isContinuationAllowed()) {
            throw new ManifestException(
                        LocaleResource.ID.ILLEGAL_CONTINUATION,
                        attribute.getName()
                  );
        }
    }
    
    /*
     * Adds the specified attribute to the current list of attributes (no
     * duplicates)
     *
     * Returns null.
     */
    private String addAttributeAndCheck(Attribute attribute)
            throws ManifestException
    {
        // Name and value must both be present before any allow or duplicate checks run.
        if (attribute == null || attribute.getName() == null
                || attribute.getValue() == null)
        {
            throw new ManifestException(
                        LocaleResource.ID.VALUE_NAME_REQUIRED
                  );
        }
        String attributeName = attribute.getName();
        String attributeKey = attribute.getKey();
        
        // Check the attribute is allowed
        checkAttributeAllowed(attribute, false);

        // allow "Archive-Asset-*-Digest", but not more than one
        if (attributeName.matches(ASSET_X_REGEX)) {
            //use a regular expression to check if any a matched attributeName exists
            Set<String> keys = attributes.keySet();
            // A section holds at most one Archive-Asset-x-Digest, whatever x is. After
            // Archive-Asset-SHA-512-Digest, a later Archive-Asset-MD5-Digest is rejected, and so
            // is a repeat of the same name, reported under the generic name.
            for (String key : keys) {
                if (key.matches(ASSET_X_REGEX.toLowerCase())) {
                    throw new ManifestException(
                                LocaleResource.ID.DUPLICATE_SECTION_ATTR,
                                "Archive-Asset-x-Digest"
                          );
                }
            }
            
        }

        // Exact name repeats are rejected case-insensitively, so put() below never replaces an
        // existing entry.
        if (attributes.containsKey(attributeKey)) {
            // Disallow duplicate attributes
            throw new ManifestException(
                        LocaleResource.ID.DUPLICATE_SECTION_ATTR,
                        attributeName);
        }
        

        // Add to the list of attributes in the section
        if (attributes.put(attributeKey, attribute) != null) {
            // if added more than once, remove duplicates from ordered list to
            // avoid duplicates
            orderedKeys.remove(attributeKey);
        }

        // Also, add to the list of ordered attributes
        orderedKeys.add(attributeKey);

        // Return null (no name attribute found)
        return null;
    }

    /******** Validation-related code follows *********/

    /**
     * Validates this section without checking for an empty section or for
     * missing required attributes.
     */
    Vector<ManifestException> validateIgnoreAttributes() {
        // Without a manifest, required-attribute checks are skipped. validateValue still receives
        // null as its manifest.
        return validate(null, false, false);
    }

    /**
     * Validates that this section contains all the required attributes.
     *
     * @return null one is the section is valid, or a Vector of
     * ManifestExceptions if not.
     */
    Vector<ManifestException> validate(BarManifest barManifest, boolean barIsSigned) {
        return validate(barManifest, true, barIsSigned);
    }

    private Vector<ManifestException> validate(BarManifest barManifest,
            boolean validateAttributes, boolean barIsSigned)
    {
        Vector<ManifestException> errors = new Vector<ManifestException>();

        // Check if this has no attributes
        if (validateAttributes && attributes.isEmpty()) {
            errors.add(new ManifestException(
                            LocaleResource.ID.EMPTY_SECTION_FOUND, 
                            getName()
                       )
            );
        }
        
        // Only one mandatory-first name is kept. It is the first one met in the HashMap's
        // iteration order.
        String mandatoryFirstAttrName = null;
        
        // Get a Collection of the allowed attributes, and loop through
        // each of these, checking for required attributes, and other
        // constraints
        for (BarManifestAttribute attr : allowedAttrs.values()) {
            String attrName = attr.getAttrName();
                        
            // Make sure, if it is a required attribute, it is present
            String attrValue = getAttributeValue(attrName);

            /* 
             * The specification of archive-asset-x digest is a bit
             * relaxed, in that any x (1 to 16 letters, digits or
             * hyphens) can be used, as long as it exists. This is
             * easiest to implement using the wildcard hack in the
             * allowedAttrs map, so that the standard mechanism for
             * validation of attributes can be used. For this reason,
             * the following "if" provides the support for verification
             * that this spec is being followed.
             */
            if (attrName.equals("Archive-Asset-x-Digest")) {
                // Keys are stored lower case, so the search finds the first stored digest key. Its
                // value stands in for the wildcard entry in the required and value checks below.
                Iterator keyIterator = attributes.keySet().iterator();
                while (keyIterator.hasNext()) {
                    String attributeName = (String)keyIterator.next();
                    if (attributeName.matches("[Aa]rchive-[Aa]sset-([A-Za-z0-9-]){1,16}-[Dd]igest")) {
                        attrValue = getAttributeValue(attributeName);
                        break;
                    }
                }
            }
            // Whether an attribute is required may depend on the manifest and on whether the
            // archive is signed.
            if (validateAttributes && attr.isRequired(barManifest, barIsSigned) && attrValue == null) {
                errors.add(new ManifestException(
                                LocaleResource.ID.MISSING_REQUIRED_ATTR,
                                attr.getAttrName()
                           )
                );
            }
            // Check if a certain attribute should be mandatory first for this
            // section
            if (mandatoryFirstAttrName == null && attr.isMandatoryFirstAttribute()){
                //save the mandatory first attribute
                mandatoryFirstAttrName = attr.getAttrName();
            }

            /*
            * To avoid having to do validation again, we only proceed to
            * perform syntactical validation of name and content if the
            * attribute was found inside the current section
            */
            if (attrValue != null) {        
                // The registered name is passed here, not the name as written in the section.
                if (!attr.validateName(attrName)) {
                    errors.add(new ManifestException(
                                    LocaleResource.ID.INVALID_ATTR_NAME,
                                    attrName
                              )
                    );
                }
                 
                if (!attr.validateValue(barManifest, attrValue)) {
                    errors.add(new ManifestException(
                                    LocaleResource.ID.INVALID_ATTR_VALUE,
                                    attrValue,
                                    attrName
                              )
                    );
                }
            }
        } // End for loop - iterating through all allowed attributes
        
        
        // Check if a mandatory first attribute has been defined for this section
        if (mandatoryFirstAttrName != null 
                && orderedKeys.size() > 0
                && mandatoryFirstAttrName.compareToIgnoreCase(orderedKeys.get(0)) != 0) {
            // The first key is stored lower case, so the comparison ignores case. Sections with no
            // attributes skip this check.
            errors.add(new ManifestException(
                                LocaleResource.ID.EXPECTED_FIRST_ATTR,
                                mandatoryFirstAttrName,
                                orderedKeys.get(0)
                       )
            );
        }

        // No errors gives null, not an empty Vector.
        return errors.size() > 0 ? errors : null;
    }

    /**
     * Returns the name of this section for debugging purposes.
     */
    @Override
    public String toString() {
        return name;
    }
}
