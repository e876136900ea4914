/*
 * Keeps string settings in memory and shares them with other processes through a "key=value" line
 * file under the user's home. Values given to set are also queued. synchronize, which the
 * constructor runs once, reads the file under an exclusive lock, reapplies the queued values over
 * what it read, rewrites the file and clears the queue.
 */
package net.rim.tools;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

public final class Settings {
  public static final String APK = "apk";
  public static final String BAR = "bar";
  public static final String AUTHOR = "author";
  public static final String AUTHOR_ID = "authorId";
  public static final String TARGET = "target";
  public static final String SIGN = "sign";
  public static final String DEVICE = "device";
  public static final File SETTINGS_FILE = new File(System.getProperty("user.home"), ".rim/bb_settings");
  private final Map<String, String> settings = new HashMap<String, String>();
  /**
   * Holds only values passed to set since the last successful write, so that re-reading the file
   * in synchronize cannot overwrite them.
   */
  private final Map<String, String> newSettings = new HashMap<String, String>();

  public Settings() {
    synchronize();
  }

  public boolean containsKey(String key) {
    return settings.containsKey(key);
  }

  public String get(String key) {
    return settings.get(key);
  }

  public void set(String key, String value) {
    if (value != null && !value.equals(settings.get(key))) {
      settings.put(key, value);
      newSettings.put(key, value);
    }
  }

  public void synchronize() {
    try {
      SETTINGS_FILE.getParentFile().mkdir();
      RandomAccessFile raf = new RandomAccessFile(SETTINGS_FILE, "rw");
      try {
        // tryLock returns null instead of waiting when another process holds the lock; then
        // nothing is read or written, and queued values wait for the next call.
        FileLock lock = raf.getChannel().tryLock();
        if (lock != null) {
          try {
            String line;
            while ((line = raf.readLine()) != null) {
              line = new String(line.getBytes("ISO-8859-1"), "UTF-8"); // readLine gives one char a byte
              int i = line.indexOf('=');
              // Requiring i > 0 skips lines without '=' or with an empty key; the line "a=b=c"
              // gives key "a" and value "b=c".
              if (i > 0) {
                settings.put(line.substring(0, i), line.substring(i + 1));
              }
            }
            if (!newSettings.isEmpty()) {
              settings.putAll(newSettings);

              raf.seek(0);
              for (Map.Entry<String, String> entry : settings.entrySet()) {
                raf.write((entry.getKey() + '=' + entry.getValue() + '\n').getBytes("UTF-8"));
              }
              // Truncating at the write position drops old bytes left over when the new content is
              // shorter than the old file.
              raf.setLength(raf.getFilePointer());

              newSettings.clear();
            }
          } finally {
            lock.release();
          }
        }
      } finally {
        raf.close();
      }
    } catch (Exception ex) {
      // ignore, failed to read or store settings on disk
    }
  }
}
