/*
 * Pairs a parent path inside the archive with a file or directory on disk; BarArchive uses the two
 * to name that file's ZIP entries.
 */
package net.rim.tools.bar;

import java.io.File;

/**
 * An entry for the BAR Archive. 
 */
 class BarEntry {
	private String parentEntry;
	private File entry;

	public BarEntry(String parent, File entryFile){
		this.parentEntry = parent;
		this.entry = entryFile;
	}
	
	public BarEntry(String parent, String path){
		this.parentEntry = parent;
		this.entry = new File(path);
	}

	public String getParentEntry() {
		return parentEntry;
	}

	public void setParentEntry(String parentEntry) {
		this.parentEntry = parentEntry;
	}

	public File getEntry() {
		return entry;
	}

	public void setEntry(File entry) {
		this.entry = entry;
	}

}
