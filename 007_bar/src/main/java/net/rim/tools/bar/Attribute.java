/*
 * Holds one manifest attribute, parsed from a "Name: Value" line or given directly, lets
 * continuation lines extend its value, and writes it back wrapped. The stored value keeps
 * surrounding whitespace, but getValue and write use the trimmed form.
 */
package net.rim.tools.bar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Attributes in manifest file Name: Value
 */
class Attribute {
    private String name;
    private String value;

    Attribute(String line) throws ManifestException {
        parse(line);
    }

    Attribute(String name, String value) {
        this.name = name;
        setValue(value);
    }

    private void parse(String line) throws ManifestException {
        // Splits at the first ": ", so the value may itself contain ": "; a line without that
        // separator is rejected.
        int index = line.indexOf(": ");
        if (index == -1) {
            throw new ManifestException(LocaleResource.ID.INVALID_READ_LINE, line);
        }
        name = line.substring(0, index);
        setValue(line.substring(index + 2));
    }

    /**
     * @return  name of the attribute
     */
    String getName() {
        return name;
    }

    /**
     * @return  name in lowercase
     */
    String getKey() {
        // Lowercases with a fixed English locale so keys compare case-insensitively whatever the
        // default locale is.
        return name == null ? null : name.toLowerCase(Locale.ENGLISH);
    }

    private void setValue(String value) {
        this.value = value;
    }

    /**
     * @return  value of the attribute
     */
    String getValue() {
        return value.trim();
    }

    /**
     * Add continuation of the attribute value.
     */
    void addContinuation(String line) {
        // Drops the continuation line's first character, the leading space that write puts after
        // each break, and appends the rest unchanged.
        setValue(value + line.substring(1));
    }

    /**
     * Write attribute with line wrapping.
     */
    void write(PrintWriter writer) throws IOException {
        final int LINE_LIMIT = 286;
        final int EOL_LENGTH = BarManifestConstants.EOL.getBytes("UTF-8").length;
        final byte[] bytes = (name + ": " + getValue()).getBytes("UTF-8");
        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8");
        int i;
        int charsWrittenThisLine = 0;
        // Counts characters decoded from UTF-8 and breaks once the count exceeds LINE_LIMIT, so
        // the first line holds 287 characters; after a break the count restarts at the leading
        // space plus the EOL byte length.
        while ((i = reader.read()) != -1) {
            if (charsWrittenThisLine > LINE_LIMIT) {
                writer.print(BarManifestConstants.EOL);
                writer.write(' ');
                charsWrittenThisLine = 1 + EOL_LENGTH;
            }
            writer.write(i);
            charsWrittenThisLine++;
        }
        writer.print(BarManifestConstants.EOL);
    }
}
