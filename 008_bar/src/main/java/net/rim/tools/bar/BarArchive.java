/*
 * Writes a ZIP archive at the given path in a fixed order: the manifest text as
 * META-INF/MANIFEST.MF, then each resource's text under META-INF/ by its name, then the files of
 * each queued entry. Entries must be queued with addEntry before createBarFile runs. Directories
 * are walked recursively, so each file gets a "/"-joined path below its parent entry. The
 * _compression flag, set by setCompression, decides whether entries are written at level 0.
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

/**
 * BarArchive is used for creating bar files (ZIP archives).
 *
 */
public class BarArchive {
	private File _barFile;
	private BarManifest _barManifest;
	private ArrayList<BarResources> _barResources;
	private List<BarEntry> _entries;
	private boolean _compression;

	/**
	 * Kept so addSubEntry can skip the archive itself when it lies inside a directory being
	 * archived.
	 */
	private String _absolutePath;

	public BarArchive(String barPath, BarManifest manifest, ArrayList<BarResources> resources) {
		_barFile = new File(barPath);
		_absolutePath = _barFile.getAbsolutePath();
		_barManifest = manifest;
		_barResources = resources;
		_entries = new ArrayList<BarEntry>();
	}

	public void addEntry(BarEntry entry) {
		if (entry != null) {
			_entries.add(entry);
		}
	}

	/**
	 * Creates a ZIP JAR file.
	 *
	 * @throws IOException
	 */
	public void createBarFile() throws IOException {
		FileOutputStream fout = new FileOutputStream(_barFile);
		ZipOutputStream zout = new ZipOutputStream(fout);
		try {
			String manifest = _barManifest.toString();
			// Generated entries are UTF-8 text stamped with the current time; file entries use
			// each file's own modification time.
			addEntry(zout, "META-INF/MANIFEST.MF", new ByteArrayInputStream(manifest.getBytes("UTF-8")),
					System.currentTimeMillis());
			for (BarResources resource : _barResources) {
				String content = resource.toString();
				addEntry(zout, "META-INF/" + resource.getName(), new ByteArrayInputStream(content.getBytes("UTF-8")),
						System.currentTimeMillis());
			}
			if (_entries != null) {
				for (BarEntry currentEntry : _entries) {
					addEntry(zout, currentEntry.getParentEntry(), currentEntry.getEntry());
				}
			}
		} finally {
			zout.close();
		}
	}

	/**
	 * Example: with parent "assets" and directory "img" holding a.png, the entry is
	 * "assets/a.png"; with an empty parent the directory itself is passed on, giving "img/a.png".
	 */
	private void addEntry(ZipOutputStream zout, String parentEntry, File entryFile) throws IOException {
		// A directory with a parent entry has its children placed directly under that parent.
		if (entryFile.isDirectory() && parentEntry.length() > 0) {
			File[] listFiles = entryFile.listFiles();
			if (listFiles.length > 0) {
				for (File file : listFiles) {
					addSubEntry(zout, parentEntry, file);
				}
			}
		} else {
			addSubEntry(zout, parentEntry, entryFile);
		}
	}

	private void addSubEntry(ZipOutputStream zout, String parentEntry, File entryFile) throws IOException {
		StringBuffer buffer = new StringBuffer(parentEntry);
		// An empty parent gives a bare file name, with no leading slash.
		if (parentEntry.length() > 0) {
			buffer.append("/");
		}
		buffer.append(entryFile.getName());

		if (entryFile.isDirectory()) {
			File[] listFiles = entryFile.listFiles();
			if (listFiles.length > 0) {
				for (File file : listFiles) {
					// Directories get no entry of their own, so an empty directory adds nothing.
					addSubEntry(zout, buffer.toString(), file);
				}
			}
		} else {
			// Don't add the bar file into the bar for recursive archive.
			if (!_absolutePath.equals(entryFile.getAbsolutePath())) {
				InputStream in = new BufferedInputStream(new FileInputStream(entryFile));
				try {
					addEntry(zout, buffer.toString(), in, entryFile.lastModified());
				} finally {
					in.close();
				}
			}
		}
	}

	 /**
	  * Copies the stream in 4096-byte chunks, then closes the entry so the next putNextEntry
	  * starts cleanly.
	  */
	 private void addEntry(ZipOutputStream zout, String loc, InputStream in, long ts) throws IOException {
		ZipEntry zipEntry = new ZipEntry(loc);
		zipEntry.setTime(ts);
		byte[] buf = new byte[4096];
		int l = 0;
		/* Without compression enabled, entries are written at level 0 */
		if (!_compression) {
			zout.setLevel(ZipOutputStream.STORED);
		}
		zout.putNextEntry(zipEntry);
		while ((l = in.read(buf)) > 0) {
			zout.write(buf, 0, l);
		}
		zout.closeEntry();
	}

	public void setCompression(boolean compression) {
		this._compression = compression;
	}

}
