/*
 * Gathers an Android app's manifest facts into package-private fields, either by SAX-parsing an
 * XML stream or by handing a file to AndroidResourceParser. Both paths feed the same startElement
 * and endElement callbacks. currentActivity is the shared state: it points at the open activity or
 * alias so that nested action and category elements can mark it. Relative activity names are only
 * expanded when the manifest element has already set packageName. After parsing, setupActivities
 * picks the enabled launcher entries from allActivities into activities.
 */
package net.rim.tools.apk2bar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class AndroidManifest implements AndroidResourceParser.Listener {
    /**
     * Lowercase configuration keywords mapped to numeric codes. Several keywords share one value,
     * so the number alone does not tell which keyword was written; words not listed here fall back
     * to plain integer parsing in parseConfigurationType.
     */
    private static final Map<String, Integer> CONFIGURATION_TYPES = new HashMap<String, Integer>();
    static {
        CONFIGURATION_TYPES.put("undefined", 0);
        CONFIGURATION_TYPES.put("nokeys", 1);
        CONFIGURATION_TYPES.put("notouch", 1);
        CONFIGURATION_TYPES.put("nonav", 1);
        CONFIGURATION_TYPES.put("qwerty", 2);
        CONFIGURATION_TYPES.put("stylus", 2);
        CONFIGURATION_TYPES.put("dpad", 2);
        CONFIGURATION_TYPES.put("twelvekey", 3);
        CONFIGURATION_TYPES.put("finger", 3);
        CONFIGURATION_TYPES.put("trackball", 3);
        CONFIGURATION_TYPES.put("wheel", 4);
    }

    final Set<String> features = new HashSet<String>();
    final Set<String> permissions = new HashSet<String>();
    final Set<String> usesLibraries = new HashSet<String>();
    final Set<String> metadataKeys = new HashSet<String>();

    final List<AndroidActivity> activities = new ArrayList<AndroidActivity>();
    final Set<ActivityAlias> aliases = new HashSet<ActivityAlias>();
    /**
     * Keyed by fully qualified name and kept in insertion order, so setupActivities lists
     * launchers in manifest order. A later element with the same name replaces the value but keeps
     * the first position.
     */
    final Map<String, AndroidActivity> allActivities = new LinkedHashMap<String, AndroidActivity>();
    /**
     * Each icon value seen is mapped to itself, so an icon used by several elements appears once.
     */
    final Map<String, String> icons = new HashMap<String, String>();

    String packageName = null;
    String packageVersionCode = null;
    String packageVersionName = null;
    String appLabel = null;
    String defaultIcon = null;
    boolean intentAppWidget = false;
    boolean post_notification = false;

    Integer minSdkVersion = null;
    Integer maxSdkVersion = null;
    Integer targetSdkVersion = null;

    Integer reqTouchScreen = null;
    Integer reqKeyboardType = null;
    Boolean reqHardKeyboard = null;
    Integer reqNavigation = null;
    Boolean reqFiveWayNav = null;

    /**
     * Set when an activity or activity-alias starts and cleared when it ends; while null, MAIN and
     * LAUNCHER entries are ignored.
     */
    private AndroidActivity currentActivity = null;
    private String lastResource = null;
    private final Map<String, String> resources = new HashMap<String, String>();

    public class AndroidActivity {
        protected final String activityName;
        protected final String activityLabel;
        protected final String icon;
        protected final boolean enabled;
        private boolean launchable = false;
        private boolean main = false;

        public AndroidActivity(String activityName, String activityLabel, String icon, Boolean enabled) {
            this.activityName = activityName;
            this.activityLabel = activityLabel;
            this.icon = icon;
            // A missing attribute (null) counts as enabled; only an explicit false value disables
            // the entry.
            this.enabled = enabled == null || enabled;
        }

        public String getName() {
            return activityName;
        }

        public String getLabel() {
            return activityLabel;
        }

        public String getIcon() {
            return icon;
        }
    }

    public class ActivityAlias extends AndroidActivity {
        private final String targetActivity;
        private AndroidActivity resolvedTarget;

        public ActivityAlias(String activityName, String activityLabel, String icon, Boolean enabled,
                String targetActivity) {
            super(activityName, activityLabel, icon, enabled);
            this.targetActivity = targetActivity;
        }

        /**
         * The lookup is lazy and cached, so a target declared after the alias is still found once
         * parsing is complete. It stays null when no activity has that name.
         */
        private AndroidActivity getTarget() {
            if (resolvedTarget == null) {
                resolvedTarget = allActivities.get(targetActivity);
            }
            return resolvedTarget;
        }

        @Override
        public String getName() {
            // An alias reports its target's name rather than its own, so launch entries point at
            // the real activity.
            return getTarget().getName();
        }

        @Override
        public String getLabel() {
            // Falls back to the target's raw label field, not to its getLabel, so the fallback
            // does not chain through a target that is itself an alias.
            return activityLabel == null ? getTarget().activityLabel : activityLabel;
        }

        @Override
        public String getIcon() {
            return icon == null ? getTarget().icon : icon;
        }
    }

    public AndroidManifest(InputStream androidManifest) throws IOException, ParserConfigurationException, SAXException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // never resolve external entities or DTDs from the parsed document
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            spf.newSAXParser().parse(androidManifest, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException {
                    // Keys are qualified names exactly as written, e.g. "android:name". A manifest
                    // that binds the namespace to another prefix will not match the lookups in
                    // startElement.
                    Map<String, String> attrs = new HashMap<String, String>();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        attrs.put(attributes.getQName(i), attributes.getValue(i));
                    }
                    AndroidManifest.this.startElement(qName, attrs);
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    AndroidManifest.this.endElement(qName);
                }
            });
            // This must run after the whole document is parsed, because alias targets and
            // MAIN/LAUNCHER flags are only known by then.
            setupActivities();
        } finally {
            // The caller's stream is closed here even when parsing throws.
            androidManifest.close();
        }
    }

    AndroidManifest(File file, Logger logger) throws IOException {
        // The resource parser calls back into startElement and endElement on this listener,
        // filling the same fields as the XML path.
        AndroidResourceParser.parseAndroidResources(file, this);
        setupActivities();
    }

    private void setupActivities() {
        for (AndroidActivity a : allActivities.values()) {
            // An entry qualifies only if both a MAIN action and a LAUNCHER category were seen
            // inside it, and it is enabled. An alias also needs a resolvable target, which keeps
            // the getTarget calls in its getters from hitting null later.
            if (a.launchable && a.main && a.enabled && (!(a instanceof ActivityAlias) || ((ActivityAlias) a).getTarget() != null)) {
                activities.add(a);
            }
        }
    }

    @Override
    public void startElement(String qName, Map<String, String> attrs) {
        if ("manifest".equals(qName)) {
            packageName = attrs.get("package");
            packageVersionCode = attrs.get("android:versionCode");
            packageVersionName = attrs.get("android:versionName");

        } else if ("uses-permission".equals(qName)) {
            String perm = attrs.get("android:name");
            if (perm != null) {
                // The standard prefix is stripped, e.g. "android.permission.CAMERA" becomes
                // "CAMERA". Names with other prefixes are stored whole.
                if (perm.startsWith("android.permission.")) {
                    perm = perm.substring("android.permission.".length());
                }
                permissions.add(perm);
            }

        } else if ("uses-feature".equals(qName)) {
            String fea = attrs.get("android:name");
            if (fea != null) {
                features.add(fea);
            }

        } else if ("uses-library".equals(qName)) {
            String lib = attrs.get("android:name");
            if (lib != null) {
                usesLibraries.add(lib);
            }

        } else if ("application".equals(qName)) {
            appLabel = attrs.get("android:label");
            defaultIcon = attrs.get("android:icon");
            if (defaultIcon != null) {
                icons.put(defaultIcon, defaultIcon);
            }

        } else if ("activity".equals(qName)) {
            String name = attrs.get("android:name");
            if (name != null) {
                // A leading dot is expanded against the package, e.g. ".Main" in package "com.x"
                // becomes "com.x.Main". If no manifest element has been seen yet, the name stays
                // relative.
                if (name.startsWith(".") && packageName != null) {
                    name = packageName + name;
                }
                currentActivity = new AndroidActivity(name, attrs.get("android:label"), attrs.get("android:icon"),
                        parseBoolean(attrs.get("android:enabled")));
                if (currentActivity.icon != null) {
                    icons.put(currentActivity.icon, currentActivity.icon);
                }
                allActivities.put(currentActivity.activityName, currentActivity);
            }
        } else if ("activity-alias".equals(qName)) {
            String name = attrs.get("android:name");
            String target = attrs.get("android:targetActivity");
            if (name != null && target != null) {
                if (name.startsWith(".") && packageName != null) {
                    name = packageName + name;
                }
                // The target is expanded the same way, so it matches the expanded key its activity
                // got in allActivities.
                if (target.startsWith(".") && packageName != null) {
                    target = packageName + target;
                }
                currentActivity = new ActivityAlias(name, attrs.get("android:label"), attrs.get("android:icon"),
                        parseBoolean(attrs.get("android:enabled")), target);
                if (currentActivity.icon != null) {
                    icons.put(currentActivity.icon, currentActivity.icon);
                }
                allActivities.put(currentActivity.activityName, currentActivity);
            }
        } else if ("action".equals(qName)) {
            String name = attrs.get("android:name");
            // The widget check is reached whenever the action is not a MAIN inside an activity. An
            // APPWIDGET_UPDATE action therefore sets the flag wherever it appears, including
            // outside activities.
            if (currentActivity != null && "android.intent.action.MAIN".equals(name)) {
                currentActivity.main = true;

            } else if ("android.appwidget.action.APPWIDGET_UPDATE".equals(name)) {
                intentAppWidget = true;
            }
        } else if ("category".equals(qName)) {
            // A LAUNCHER category outside an activity or alias is ignored.
            if (currentActivity != null && "android.intent.category.LAUNCHER".equals(attrs.get("android:name"))) {
                currentActivity.launchable = true;
            }
        } else if ("uses-configuration".equals(qName)) {
            // Each attribute is overwritten whenever a uses-configuration element appears, so only
            // the last such element counts, and its missing attributes reset to null.
            reqTouchScreen = parseConfigurationType(attrs.get("android:reqTouchScreen"));
            reqKeyboardType = parseConfigurationType(attrs.get("android:reqKeyboardType"));
            reqHardKeyboard = parseBoolean(attrs.get("android:reqHardKeyboard"));
            reqNavigation = parseConfigurationType(attrs.get("android:reqNavigation"));
            reqFiveWayNav = parseBoolean(attrs.get("android:reqFiveWayNav"));

        } else if ("uses-sdk".equals(qName)) {
            // Only the last uses-sdk element counts; a non-numeric value yields null.
            minSdkVersion = parseInteger(attrs.get("android:minSdkVersion"));
            maxSdkVersion = parseInteger(attrs.get("android:maxSdkVersion"));
            targetSdkVersion = parseInteger(attrs.get("android:targetSdkVersion"));

        } else if ("meta-data".equals(qName)) {
            // The name is added even when absent, so the set can contain null.
            metadataKeys.add(attrs.get("android:name"));
        }
    }

    @Override
    public void endElement(String qName) {
        // Clearing on close stops action and category elements that follow the activity from
        // marking it.
        if ("activity".equals(qName) || "activity-alias".equals(qName)) {
            currentActivity = null;
        }
    }

    private Integer parseConfigurationType(String val) {
        if (val == null) {
            return null;
        }
        // The match ignores case, e.g. "QWERTY" gives 2. "5" is not a keyword, so it parses to 5,
        // and "foo" gives null.
        Integer i = CONFIGURATION_TYPES.get(val.toLowerCase());
        return i == null ? parseInteger(val) : i;
    }

    private Boolean parseBoolean(String val) {
        // "-1" is true, "true" in any case is true, and every other non-null value such as "0" is
        // false. Null stays null, meaning the attribute was absent.
        return val == null ? null : "-1".equals(val) || Boolean.valueOf(val);
    }

    private Integer parseInteger(String val) {
        if (val != null) {
            try {
                // Values such as "abc" or "1.5" throw NumberFormatException, which is swallowed,
                // so the caller receives null.
                return Integer.valueOf(val);
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }
}
