/*
 * Holds the fixed schema for BAR manifest validation. Each manifest attribute is one shared
 * BarManifestAttribute built from a name, a value regex and, for some, a VERSION or LENGTH check
 * with a limit. The attributes are grouped into arrays by manifest section: main, package,
 * application, entry point, per-asset, and the two localizable sets. The static block runs after
 * every field is built and sets extra flags on specific instances; because the arrays hold the
 * same objects, those flags are seen through the arrays too. The locale regex is built from the
 * locales installed in the running JVM.
 */
package net.rim.tools.bar;

import java.util.Iterator;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

class BarManifestConstants {

    /******************************* PUBLIC Category **********************************/
    public static final String ATTRIBUTE_NAME        = "Archive-Asset-Name";
    public static final String ENTRY_PREFIX          = "Entry-Point";
    public static final String DEFAULT_MANIFEST_VERSION = "1.0"; 

    public static final int MAX_LINE_LENGTH        = 72;
    public static final int MAX_SECTION_LENGTH     = 72;

    public static final String EOL             = "\r\n";
    public static final String BAR_ENCODING    = "UTF-8";

    /**
     * Exactly 27 characters from letters, digits, hyphen, underscore and '='. The trailing ? only
     * makes the {27} quantifier reluctant; it does not make it optional. The Id attributes below
     * repeat this pattern as a literal.
     */
    private static final String idRegex       = 
        "([0-9a-zA-Z\\-\\_=]){27}?";
    // Matches an unsigned 16-bit integer (0..65535)
    private static final String unsignedInt16 =
        "([0-5]?\\d?\\d?\\d?\\d|6[0-4]\\d\\d\\d|65[0-4]\\d\\d|655[0-2]\\d|6553[0-5])";


    /******************************* MAIN Category **********************************/
    static final BarManifestAttribute ArchiveManifestVersion = 
        new BarManifestAttribute("Archive-Manifest-Version", null, 
            unsignedInt16 + "\\." + unsignedInt16, BarManifestAttribute.AttributeType.VERSION, null, true);
    /**
     * Allows letters, digits, underscore, dot, apostrophe, hyphen and whitespace, 1 to 50 of them;
     * the static block also disallows continuation for it.
     */
    static final BarManifestAttribute ArchiveCreatedBy =
        new BarManifestAttribute("Archive-Created-By", null, 
            "([\\w\\_\\.'\\-\\s]){1,50}", false);

    /****************************** PACKAGE Category ********************************/
    static final BarManifestAttribute PackageAuthor =
        new BarManifestAttribute("Package-Author", null, 
            "(.){1,50}", true);
    static final BarManifestAttribute PackageAuthorId = 
        new BarManifestAttribute("Package-Author-Id", null, 
            "([0-9a-zA-Z\\-\\_=]){27}?", false);
    /**
     * Dot-separated segments that each start with a letter, e.g. com.example.app1. A segment
     * starting with a digit, or an empty segment as in a..b, fails. The regex sets no length cap
     * itself; the 50 comes with the LENGTH type.
     */
    static final BarManifestAttribute PackageName =
        new BarManifestAttribute("Package-Name", null, 
            "([a-zA-Z]([a-zA-Z0-9_])*)(\\.([a-zA-Z]([a-zA-Z0-9_])*))*", 
            BarManifestAttribute.AttributeType.LENGTH, 50, true);
    static final BarManifestAttribute PackageDescription =
        new BarManifestAttribute("Package-Description", null, 
            "(.){1,255}", false);
    static final BarManifestAttribute PackageId =
        new BarManifestAttribute("Package-Id", null, 
            "([0-9a-zA-Z\\-\\_=]){27}?", false);
    static final BarManifestAttribute PackageVersion =
        new BarManifestAttribute("Package-Version", null, 
            unsignedInt16 + "\\." + unsignedInt16 + "\\." + 
            unsignedInt16 + "\\." + unsignedInt16, 
            BarManifestAttribute.AttributeType.VERSION, null, true);
    static final BarManifestAttribute PackageVersionId =
        new BarManifestAttribute("Package-Version-Id", null, 
            "([0-9a-zA-Z\\-\\_=]){27}?", false);
    static final BarManifestAttribute PackageType =
        new BarManifestAttribute("Package-Type", null, 
            "(application)|(system)", true);
    static final BarManifestAttribute PackageArchitecture =
        new BarManifestAttribute("Package-Architecture", null, 
            "(.){1,255}", false);    
    /**
     * A comma-separated list of installed-locale codes, with optional whitespace after each comma,
     * e.g. en_US, fr. The choice regex is built twice here, so the full locale alternation appears
     * two times in the pattern.
     */
    static final BarManifestAttribute PackageLocale =
        new BarManifestAttribute("Package-Locale", null, 
            "(" + getLocalesChoiceRegex() + ")((,)(\\s)*(" + getLocalesChoiceRegex() + "))*", 
            BarManifestAttribute.AttributeType.LENGTH, 512, false);
    static final BarManifestAttribute PackageAuthorCertificateHash =
        new BarManifestAttribute("Package-Author-Certificate-Hash", null, 
            "([0-9a-zA-Z\\-\\_=]){1,65535}", false);

    /****************************** APP Category ************************************/
    static final BarManifestAttribute ApplicationName =
        new BarManifestAttribute("Application-Name", null, 
            "(.){1,50}", true);
    /**
     * Same name and value regex as ApplicationName but a separate instance, with the last
     * constructor flag false and no continuation change from the static block; localizedAttrs uses
     * this instance.
     */
    static final BarManifestAttribute ApplicationNameLocalized =
        new BarManifestAttribute("Application-Name", null, 
            "(.){1,50}", false);
    static final BarManifestAttribute ApplicationDescription =
        new BarManifestAttribute("Application-Description", null, 
            "(.){1,255}", false);
    static final BarManifestAttribute ApplicationId =
        new BarManifestAttribute("Application-Id", null, 
            "([0-9a-zA-Z\\-\\_=]){27}?", false);
    static final BarManifestAttribute ApplicationVersion =
        new BarManifestAttribute("Application-Version", null, 
            unsignedInt16 + "\\." + unsignedInt16 + "\\." + 
            unsignedInt16 + "\\." + unsignedInt16, 
            BarManifestAttribute.AttributeType.VERSION, null, true);
    static final BarManifestAttribute ApplicationVersionId =
        new BarManifestAttribute("Application-Version-Id", null, 
            "([0-9a-zA-Z\\-\\_=]){27}?", false);
    static final BarManifestAttribute ApplicationCategory =
        new BarManifestAttribute("Application-Category", null, 
            "(.){1,50}", false);

    /****************************** ENTRY Category **********************************/
    static final BarManifestAttribute EntryPointName =
        new BarManifestAttribute("Entry-Point-Name", null, 
            "(.){1,25}", true);
    /**
     * Built with the same arguments as EntryPointName. As a separate object, it does not receive
     * the flags the static block sets on EntryPointName.
     */
    static final BarManifestAttribute EntryPointNameLocalized =
        new BarManifestAttribute("Entry-Point-Name", null, 
            "(.){1,25}", true);
    static final BarManifestAttribute EntryPointLocalization =
        new BarManifestAttribute("Entry-Point-Localization", null, 
            "(.){1,25}", true);
    /**
     * One or more slash-separated tokens of letters, digits, hyphen, underscore and dot, such as
     * application/vnd.example. Leading, trailing or doubled slashes fail.
     */
    static final BarManifestAttribute EntryPointType =
        new BarManifestAttribute("Entry-Point-Type", null, 
            "(([a-zA-Z0-9\\-\\_\\.])+)(/([a-zA-Z0-9\\-\\_\\.])+)*", 
            BarManifestAttribute.AttributeType.LENGTH, 255, true);
    static final BarManifestAttribute EntryPoint =
        new BarManifestAttribute("Entry-Point", null, 
            "(.){1,255}", true);
    static final BarManifestAttribute EntryPointIcon =
        new BarManifestAttribute("Entry-Point-Icon", null, 
            "(.){1,255}", false);    
    static final BarManifestAttribute EntryPointIconFocus =
        new BarManifestAttribute("Entry-Point-Icon-Focus", null, 
            "(.){1,255}", false);

    /*********************** PER-ARCHIVE-ENTRY Category ****************************/
    static final BarManifestAttribute ArchiveAssetName = 
        new BarManifestAttribute("Archive-Asset-Name", null, 
            "(.){1,255}", true);
    /**
     * The only attribute given a non-null second argument: a regex for names of the form
     * Archive-Asset-<1 to 16 letters, digits or hyphens>-Digest, e.g.
     * Archive-Asset-SHA-512-Digest. This lets one entry cover a family of digest names.
     */
    static final BarManifestAttribute ArchiveAssetxDigest = 
        new BarManifestAttribute("Archive-Asset-x-Digest", 
            "(Archive\\-Asset\\-)([A-Za-z0-9\\-]){1,16}(\\-Digest)",
            "([0-9a-zA-Z\\-\\_=]){1,65535}", 
            BarManifestAttribute.AttributeType.LENGTH, 255, false);

    /*********************** Attribute Categories ********************************/
    final static BarManifestAttribute mainAttrs[] = 
        new BarManifestAttribute[] {
            ArchiveManifestVersion,
            ArchiveCreatedBy,
    };

    /**
     * PackageDescription here is the same object as in localizedAttrs, so any flag set on it
     * applies in both arrays.
     */
    final static BarManifestAttribute packageAttrs[] = 
        new BarManifestAttribute[] {
            PackageAuthor,
            PackageAuthorId,
            PackageName,
            PackageDescription,
            PackageId,
            PackageVersion,
            PackageVersionId,
            PackageType,
            PackageArchitecture,
            PackageLocale,
            PackageAuthorCertificateHash,
    };

    final static BarManifestAttribute appAttrs[] = 
        new BarManifestAttribute[] {
            ApplicationName, 
            ApplicationDescription,
            ApplicationId,
            ApplicationVersion,
            ApplicationVersionId,
            ApplicationCategory,
    };


    final static BarManifestAttribute entryPointAttrs[] = 
        new BarManifestAttribute[] {
            EntryPointName,
            EntryPointType,
            EntryPoint,
            EntryPointIcon,
            EntryPointIconFocus,
    };

    final static BarManifestAttribute perEntryAttrs[] = 
        new BarManifestAttribute[] {
            ArchiveAssetName,
            ArchiveAssetxDigest, 
    };

    /**
     * Attributes that can be localized in app entry section
     */
    final static BarManifestAttribute[] localizedAttrs = 
        new BarManifestAttribute[] {
            PackageDescription,
            ApplicationNameLocalized,
            ApplicationDescription,
            ApplicationCategory,
    };

    /**
     * EntryPointLocalization appears only in this array, not in entryPointAttrs.
     */
    final static BarManifestAttribute[] localizedEntryPointAttrs = 
        new BarManifestAttribute[] {
            EntryPointNameLocalized,
            EntryPointIcon,
            EntryPointIconFocus,
            EntryPointLocalization,
    };

    static {
        // Static initialisers run in source order, so all instances exist by now and these setters
        // change the objects already stored in the arrays.
        ArchiveCreatedBy.setContinuationAllowed(false);
        PackageAuthor.setContinuationAllowed(false);
        PackageName.setContinuationAllowed(false);
        ApplicationName.setContinuationAllowed(false);

        EntryPointName.setContinuationAllowed(false);
        // Only EntryPointName, from entryPointAttrs, and EntryPointLocalization, from
        // localizedEntryPointAttrs, get the mandatory-first flag.
        EntryPointName.setMandatoryFirstAttribute(true);
        EntryPointLocalization.setMandatoryFirstAttribute(true);
    }

    /**
     *
     * @return locales regex.
     */ 
    final static String getLocalesChoiceRegex() {
        // The result depends on the JVM's installed locales, so accepted Package-Locale values and
        // localization file names can differ between runtimes.
        Locale[] allLocales = Locale.getAvailableLocales();
        SortedSet<String> set = new TreeSet<String>();
        for (Locale locale : allLocales) {
            String language = locale.getLanguage();
            String country = locale.getCountry();
            StringBuilder builder = new StringBuilder();
            // A locale with an empty language is skipped even if it has a country. Variant and
            // script are ignored, so locales differing only in those collapse into one TreeSet
            // entry.
            if (!"".equals(language)) {
                builder.append(language);
                if (!"".equals(country)) {
                    builder.append("_");
                    builder.append(country);
                }
                set.add(builder.toString());
            }
        }

        // Joins the sorted codes as parenthesised alternatives, e.g. {en, en_US, fr} gives
        // (en)|(en_US)|(fr). With no usable locales the result is empty.
        StringBuffer buffer = new StringBuffer();
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            String value = iterator.next();
            if (buffer.length() > 0) {
                buffer.append("|");
            }
            buffer.append("(");
            buffer.append(value);
            buffer.append(")");
        }
        return buffer.toString(); 
    }
}
