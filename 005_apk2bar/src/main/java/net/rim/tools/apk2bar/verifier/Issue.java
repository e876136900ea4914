package net.rim.tools.apk2bar.verifier;

/**
 * One compatibility issue found in an apk: its type (a CompatibilityExcepts.ISSUE_TYPES entry), value and impact 1..5.
 */
public class Issue {
    public final String type;
    public final String value;
    public final int impact;

    public Issue(String type, String value, int impact) {
        this.type = type;
        this.value = value;
        this.impact = impact;
    }

    public String toString() {
        return type + ":impact=" + impact + ":" + value;
    }
}
