package net.rim.tools.apk2bar.verifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The compatibility issues found in one apk, and the error that stopped its verification if any.
 */
public class CompatibilityInfo {
    public String errMsg;
    public final String apkPath;
    public final List<Issue> issues = new ArrayList<Issue>();

    public CompatibilityInfo(String apkPath) {
        this.apkPath = apkPath;
    }

    public void addIssue(Issue issue) {
        issues.add(issue);
    }

    public String getImpactLegend() {
        return "\nImpact legend:\n" +
                " [5] the apk cannot be converted or run on BlackBerry\n" +
                " [4] the apk uses what BlackBerry does not support: it will most likely not work\n" +
                " [3] the apk uses what BlackBerry supports in part: some of its functions may not work\n" +
                " [2] a minor issue (e.g. icon size), to be checked\n" +
                " [1] for information\n";
    }

    public String toString() {
        String s = apkPath + ": " + issues.size() + " issue(s)";
        for (Issue issue : issues) {
            s += "\n  " + issue;
        }
        return (errMsg != null)? s + "\n  error: " + errMsg: s;
    }
}
