/*
 * Pairs an archive path prefix with a file or directory; BarArchive stores the file, or a
 * directory's contents, under that prefix.
 */
package net.rim.tools.bar;

import java.io.File;

class BarEntry {
    private String parentEntry;
    private File entry;

    BarEntry(String parentEntry, File entry) {
        this.parentEntry = parentEntry;
        this.entry = entry;
    }

    /**
     * Wraps the path in a File without checking that it exists.
     */
    BarEntry(String parentEntry, String entry) {
        this.parentEntry = parentEntry;
        this.entry = new File(entry);
    }

    String getParentEntry() {
        return this.parentEntry;
    }

    File getEntry() {
        return this.entry;
    }
    
    void setEntry(File entry) {
    	this.entry = entry;
    }
}
