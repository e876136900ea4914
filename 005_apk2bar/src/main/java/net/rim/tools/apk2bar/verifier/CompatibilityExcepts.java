package net.rim.tools.apk2bar.verifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The blacklist (Apk2Bar_compatibility_excepts.xml): under a root element, one element per entry, named after
 * its type (ISSUE_TYPES, less dex/icon/signing), with an impact attribute 1..5 and the value as text, e.g.
 * <code>&lt;uses-permission impact="3"&gt;RECEIVE_SMS&lt;/uses-permission&gt;</code>.
 */
public class CompatibilityExcepts {
    public static final String[] ISSUE_TYPES = {"uses-feature", "uses-intent", "uses-library", "min-sdk-version",
            "max-sdk-version", "target-sdk-version", "max-launchable-activity-count", "min-launchable-activity-count",
            "uses-configuration", "uses-permission", "native-code", "package", "class-method", "dex", "icon",
            "signing", "native-method", "intent-action", "intent-category"};
    public static final String[] reqKeys = {"reqTouchScreen", "reqHardKeyboard", "reqKeyboardType", "reqNavigation",
            "reqFiveWayNav"};

    List<APIssue> nonFeatures = new ArrayList<APIssue>();
    List<APIssue> nonPerms = new ArrayList<APIssue>();
    List<APIssue> nonPackages = new ArrayList<APIssue>();
    List<APIssue> potential_nonClasses = new ArrayList<APIssue>();
    List<APIssue> nonMethods = new ArrayList<APIssue>();
    List<APIssue> nonIntentActions = new ArrayList<APIssue>();
    List<APIssue> nonIntentCategs = new ArrayList<APIssue>();
    APIssue nonIntent, usesLibraryReq, minSdkVersion, maxSdkVersion, targetSdkVersion, maxLaunchableCount,
            minLaunchableCount, nativeCode, nonNativeAccess;
    Collection<String> usesLibExcepts = new ArrayList<String>();
    APIssue[] usesConfigs = new APIssue[reqKeys.length];

    public CompatibilityExcepts(File xml) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) nodes.item(i);
            int type = Arrays.asList(ISSUE_TYPES).indexOf(e.getTagName());
            APIssue ai = new APIssue(e.getTextContent().trim(), Integer.parseInt(e.getAttribute("impact")), type);
            switch (type) {
            case 0: nonFeatures.add(ai); break;
            case 1: nonIntent = ai; break;
            case 2: usesLibraryReq = ai; usesLibExcepts.addAll(Arrays.asList(ai.issueVal.split("\\|"))); break;
            case 3: minSdkVersion = ai; break;
            case 4: maxSdkVersion = ai; break;
            case 5: targetSdkVersion = ai; break;
            case 6: maxLaunchableCount = ai; break;
            case 7: minLaunchableCount = ai; break;
            case 8: usesConfigs[Arrays.asList(reqKeys).indexOf(ai.issueVal.split("=")[0])] = ai; break;
            case 9: nonPerms.add(ai); break;
            case 10: nativeCode = ai; break;
            case 11: nonPackages.add(ai); break;
            case 12:
                nonMethods.add(ai);
                potential_nonClasses.add(new APIssue(ai.issueVal.substring(0, ai.issueVal.indexOf('$')), ai.issueImpact, type));
                break;
            case 16: nonNativeAccess = ai; break;
            case 17: nonIntentActions.add(ai); break;
            case 18: nonIntentCategs.add(ai); break;
            default: throw new Exception("Unknown blacklist entry: " + e.getTagName());
            }
            if (type >= 3 && type <= 7) {
                ai.issueNVal = Integer.parseInt(ai.issueVal);
            }
        }
    }

    public APIssue getNonPackage(String pkg) {
        for (APIssue ai : nonPackages) {
            if (pkg.equals(ai.issueVal) || pkg.startsWith(ai.issueVal + '.')) {
                return ai;
            }
        }
        return null;
    }

    public class APIssue {
        public String issueVal;
        public int issueNVal;
        public int issueImpact;
        public int issueTypeIdx;

        public APIssue(String issueVal, int impact, int typeIdx) {
            this.issueVal = issueVal;
            this.issueImpact = impact;
            this.issueTypeIdx = typeIdx;
        }
    }
}
