/*
 * Writes a zip archive to the given path: the manifest text first as META-INF/MANIFEST.MF, then
 * each resource's text as META-INF/<name>, then every queued BarEntry, walking directories
 * recursively. Entries must be queued with addEntry, and the compression flag set, before
 * createBarFile runs. If any step throws, the partly written file is deleted.
 */
package net.rim.tools.bar;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class BarArchive {
    private ArrayList<BarResources> barResources;
    private BarManifest             barManifest;
    private List<BarEntry>          entries;
	private File 					barFile;
	private String 					absolutePath;
    private boolean 				compression;

    BarArchive(String barFile, BarManifest manifest,
                     ArrayList<BarResources> resources) {
        this.barFile = new File(barFile);
        this.absolutePath = this.barFile.getAbsolutePath();
        barManifest = manifest;
        barResources = resources;
        entries = new ArrayList<BarEntry>();
    }

    void addEntry(BarEntry entry) {
        if (entry != null) {
            entries.add(entry);
        }
    }

    void createBarFile() throws IOException {
    	String manifestStr = barManifest.toString();
    	
    	// An empty manifest aborts before the output file is created or truncated.
    	if (manifestStr.isEmpty())
    		throw new IOException("Error writing manifest");
    		 
    	FileOutputStream fOut = new FileOutputStream(barFile);
    	ZipOutputStream zOut = new ZipOutputStream(fOut);
        // Stays false unless every entry was written, which tells the finally block to remove the
        // incomplete archive.
        boolean creationSucceeded = false;//clean up
        try {
	        addEntry(zOut, "META-INF/MANIFEST.MF", 
	        		new ByteArrayInputStream(manifestStr.getBytes("UTF-8")), System.currentTimeMillis());
	        
	        for (BarResources resource : barResources) {
	        	String content = resource.toString();
	        	addEntry(zOut, "META-INF/" + resource.getName(), 
						new ByteArrayInputStream(content.getBytes("UTF-8")), System.currentTimeMillis());
	        }

	        if (entries != null) {
				for (BarEntry entry : entries) {
					addEntry(zOut, entry.getParentEntry(), entry.getEntry());
				}
	        }

            creationSucceeded = true;
        } finally {
			if (zOut != null) {
				zOut.close();
				zOut = null;
			}
            fOut = null;

            if (!creationSucceeded) {
            	barFile.delete();
            }
        }	
    }

    private void addEntry(ZipOutputStream zOut, String parentEntryName, File entry) throws IOException {
        // A directory with a non-empty parent name is flattened one level: its children go
        // straight under the parent, so parent "lib" and directory "out" holding a.txt give
        // "lib/a.txt"; with an empty parent the result is "out/a.txt".
        if (entry.isDirectory() && parentEntryName.length() > 0) {
            File[] contents = entry.listFiles();
            if (contents.length > 0) {
                for (File f : contents) {
                    addSubEntry(zOut, parentEntryName, f);
                }
            }
        } else {
            addSubEntry(zOut, parentEntryName, entry);
        }
    }

    private void addSubEntry(ZipOutputStream zOut, String parentEntryName, File entry)
			throws IOException {
		StringBuilder entryName = new StringBuilder(parentEntryName);
		if (parentEntryName.length() > 0)
			entryName.append("/");
		entryName.append(entry.getName());

		if (entry.isDirectory()) {
			File[] contents = entry.listFiles();

			if (contents.length > 0) {
				for (File f : contents) {
					addSubEntry(zOut, entryName.toString(), f);
				}
			}
		} else if (!absolutePath.equals(entry.getAbsolutePath())) {
			InputStream in = new BufferedInputStream(new FileInputStream(entry));
			try {
				addEntry(zOut, entryName.toString(), in, entry.lastModified());
			} finally {
				in.close();
			}
		}
	}

	private void addEntry(ZipOutputStream zOut, String entryName,
			InputStream in, long modifyTime) throws IOException {
		ZipEntry e = new ZipEntry(entryName);
		// Files keep their own modification time, while the manifest and resources are stamped
		// with the current time.
		e.setTime(modifyTime);
		byte[] buf = new byte[4096];

		// With compression off, the level is set to ZipOutputStream.STORED before each entry is
		// started.
		if (!compression)
			zOut.setLevel(ZipOutputStream.STORED);
        		zOut.putNextEntry(e);
		
		int count = 0;
		// Copies in 4096-byte blocks until read reports end of stream; the caller closes the
		// input.
		while ((count = in.read(buf)) > 0) {
			zOut.write(buf, 0, count);
		}
		zOut.closeEntry();
	}
	
	void setCompression(boolean compression){
		this.compression = compression;
	}
}
