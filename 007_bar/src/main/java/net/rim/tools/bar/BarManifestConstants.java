/*
 * Shared constants for manifest parsing and writing: section name prefixes matched
 * case-insensitively against a block's first line, the accepted version strings, size limits and
 * line separators.
 */
package net.rim.tools.bar;

class BarManifestConstants {

    static final String ATTRIBUTE_NAME = "Archive-Asset-Name";

    static final String ENTRY_PREFIX = "Entry-Point";

    static final String DEBUG_TOKEN_PREFIX = "Debug-Token";

    static final String PATCH_PREFIX = "Patch";

    static final String SYSTEM_PREFIX = "System";

    static final String MANIFEST_VER_1_0 = "1.0";

    static final String MANIFEST_VER_1_1 = "1.1";

    static final String MANIFEST_VER_1_2 = "1.2";

    static final String MANIFEST_VER_1_3 = "1.3";

    static final String MANIFEST_VER_1_4 = "1.4";

    static final String ENCODING = "UTF-8";

    static final int LINE_LIMIT_IN_BYTES = 288;

    /**
     * Also bounds the attribute name pattern built in BarManifestAttribute.
     */
    static final int ATTRIBUTE_NAME_LIMIT_IN_BYTES = 280;

    static final String[] SUPPORTED_NEWLINES = { "\r\n", "\n", "\r" };

    /**
     * Platform line separator, used for every line BarManifest writes.
     */
    static final String EOL = System.getProperty("line.separator");

};
