/*
 * Describes one allowed manifest attribute by name and checks names and values against rules kept
 * in the ManifestProperties singleton: whether the attribute is required, which regex type and
 * maximum length its value has, and whether continuation lines or a first-in-section position
 * apply. BarManifest creates one per allowed attribute when it builds each section.
 */
package net.rim.tools.bar;

import java.util.regex.Pattern;

/*
 * A manifest attribute whose rules are looked up in ManifestProperties.
 */
class BarManifestAttribute {
    private String attrName;
    private Pattern attributeNamePattern;
    
    /**
     * The name pattern allows a letter or digit followed by up to 279 letters, digits, hyphens or
     * underscores, so 280 characters at most; a null or empty attribute name is rejected.
     */
    BarManifestAttribute(String attrName) {
        this.attributeNamePattern = Pattern.compile(
                "[A-Za-z0-9]([A-Za-z0-9-_]){0,"+(BarManifestConstants.ATTRIBUTE_NAME_LIMIT_IN_BYTES -1)+"}");
        if (attrName != null && !attrName.isEmpty()) {
            this.attrName = attrName;
        } else {
            throw new IllegalArgumentException("Illegal argument");
        }
    }

    String getAttrName() {
        return attrName;
    }

    /**
     * Maps the property value: "yes" always, "no" never, "if_signed" only when the archive is
     * signed, and "if_section" when the manifest holds the per-entry section named in the
     * properties; any other or missing value means not required.
     */
    boolean isRequired(BarManifest barManifest, boolean barIsSigned) {
        String isRequired = ManifestProperties.getInstance()
                .getAttributeIsRequired(attrName);
        if("no".equals(isRequired)){
            return false;
        }
        if("yes".equals(isRequired)){
            return true;
        }
        
        if(barIsSigned && "if_signed".equals(isRequired)){
            return true;
        }
        
        if("if_section".equals(isRequired)){
            String requiredSectionName = ManifestProperties.getInstance().getAttributeSection(attrName);
            return barManifest.hasPerEntrySection(requiredSectionName);
            
        }
        
        return false;
    }
    
    
    /**
     * Per-algorithm digest names such as "Archive-Asset-SHA-512-Digest" pass when the middle part
     * is 1 to 16 letters, digits or hyphens; other names must match the general pattern.
     */
    boolean validateName(String attributeName) {
        
        if (attributeName
                .matches("Archive-Asset-([A-Za-z0-9-]){1,16}-Digest")) {
            return true;
        }

        return attributeNamePattern.matcher(attributeName).matches();
    }

    /**
     * 
     * @param barManifest
     * @param attributeValue
     * @return whether the value matches this attribute's rules
     */
    boolean validateValue(BarManifest barManifest, String attributeValue) {

        // A value fails if empty, if its type has no regex, if it does not match, or if it is
        // longer than the configured maximum; an unparsable maximum is treated as a broken
        // properties file and raises Error.
        if(attributeValue == null || attributeValue.isEmpty()){
            return false;
        }

        String type = ManifestProperties.getInstance().getAttributeRegex(
                attrName);
        String regex = ManifestProperties.getInstance().getRegularExression(type);
        if (regex != null) {
            if (attributeValue.matches(regex)) {
                String maxlengthStr = ManifestProperties.getInstance().getMaxLength(
                        attrName);
                if (maxlengthStr != null) {
                    try {
                        if (attributeValue.length() > Integer
                                .parseInt(maxlengthStr)) {
                            return false;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        throw new Error("Error in ManifestProperties file");
                    }
                }

                // For requirement attributes only the text after the last slash is the version, so
                // "os/10.2" checks "10.2" and passes, while "os/0.0" is rejected.
                if (attrName.endsWith("-Requires-Version") || 
                        attrName.endsWith("-Requires-System")) {

                    String version = attributeValue;
                    int lastSlashPos = attributeValue.lastIndexOf("/");
                    if (lastSlashPos != -1) {
                        version = attributeValue.substring(lastSlashPos + 1);
                    }
                    return isVersionNonZero(version);
                }
                
                // Other version attributes must not be all zeros, so "0.0.0" fails while "1.0.0"
                // passes.
                if(attrName.endsWith("-Version")){
                    return isVersionNonZero(attributeValue);
                }
                
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True once any character other than '.' or '0' appears; an empty string gives false.
     */
    private boolean isVersionNonZero(String versionString) {
        for (int i = 0, len = versionString.length(); i < len; i++) {
            char ch = versionString.charAt(i);
            if (ch != '.' && ch != '0') {
                return true;
            }
        }
        return false;
    }

    boolean isContinuationAllowed() {

        return "true".equals(ManifestProperties.getInstance().getAttributeContinuation(attrName));
    }

    boolean isMandatoryFirstAttribute() {
        return "true".equals(ManifestProperties.getInstance().getAttributeMandatoryFirstInSection(attrName));
    }
}
