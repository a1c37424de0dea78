/*
 * Keeps the last good raw bytes of each feed URL in its own file under the root directory, named
 * from RssParser.digest of the URL plus ".rss". Each file is a 16-byte header (magic int, write
 * time long, payload length int) followed by the payload. read returns null instead of throwing
 * for any unusable entry. write stages the entry in a ".tmp" file, renames it into place, then
 * prunes the directory. Both methods are synchronized on the instance, so a read never overlaps a
 * write through the same cache object.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/** Versioned last-known-good feed cache. */
public final class FeedCache {
  /**
   * Entries younger than this, 15 minutes, let NewsLoader skip the network unless the refresh is
   * forced.
   */
  public static final long FRESH_MS = 15L * 60L * 1000L;
  /**
   * Twenty-four hours: read rejects older entries, and pruning in write deletes files whose
   * modification time is older.
   */
  public static final long STALE_MS = 24L * 60L * 60L * 1000L;
  private static final int MAGIC = 0x52535331; // RSS1

  private final File root;

  public FeedCache(File root) { this.root = root; }

  public static final class Entry {
    public final byte[] bytes;
    public final long time;
    Entry(byte[] bytes, long time) { this.bytes = bytes; this.time = time; }
  }

  /**
   * A missing file reports length 0, so it fails the first size check. A short, oversized, wrongly
   * tagged, future-dated, expired or truncated file all return null.
   */
  public synchronized Entry read(String url, long now) {
    File file = new File(root, RssParser.digest(url) + ".rss");
    DataInputStream in = null;
    try {
      // The size bounds are checked before opening, so an oversized file is never read into
      // memory.
      if (file.length() < 16L || file.length() > RssParser.MAX_BYTES + 16L) {
        return null;
      }
      in = new DataInputStream(new FileInputStream(file));
      if (in.readInt() != MAGIC) { return null; }
      long time = in.readLong();
      int length = in.readInt();
      // The exact size check rejects truncated or padded files. For example, a length of 1000
      // requires a file of exactly 1016 bytes. A time later than now rejects entries written while
      // the clock was ahead.
      if (time > now || now - time > STALE_MS || length < 0 ||
          length > RssParser.MAX_BYTES || file.length() != (long) length + 16L) {
        return null;
      }
      byte[] bytes = new byte[length];
      in.readFully(bytes);
      return new Entry(bytes, time);
    } catch (IOException ex) {
      return null;
    } finally {
      if (in != null) {
        try { in.close(); } catch (IOException ignored) {}
      }
    }
  }

  public synchronized void write(String url, byte[] bytes, long now)
      throws IOException {
    if (bytes.length > RssParser.MAX_BYTES) {
      throw new IOException("News cache entry too large");
    }
    if (!root.isDirectory() && !root.mkdirs()) {
      throw new IOException("Cannot create news cache");
    }
    File target = new File(root, RssParser.digest(url) + ".rss");
    // The target is only replaced once the whole entry has been written and closed, so a failed
    // write leaves the previous entry in place.
    File temporary = new File(root, target.getName() + ".tmp");
    try {
      DataOutputStream out = new DataOutputStream(new FileOutputStream(temporary));
      try {
        out.writeInt(MAGIC);
        out.writeLong(now);
        out.writeInt(bytes.length);
        out.write(bytes);
      } finally {
        out.close();
      }
      if (!temporary.renameTo(target)) { throw new IOException("Cannot save news cache"); }
    } finally {
      // Removes a leftover temporary file when writing or renaming failed; after a successful
      // rename there is nothing left to delete.
      temporary.delete();
    }
    File[] files = root.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) { return name.endsWith(".rss"); }
    });
    if (files == null) { return; }
    // Sorts oldest first by modification time, so the loop below walks from newest to oldest.
    Arrays.sort(files, new Comparator<File>() {
      public int compare(File a, File b) {
        return a.lastModified() < b.lastModified() ? -1 : (a.lastModified() == b.lastModified() ? 0 : 1);
      }
    });
    long total = 0L;
    // files.length - i counts the current file and every newer one. With 40 files, i = 7 is the
    // 33rd newest and is deleted. total keeps growing past deleted files, so once 4 MiB is
    // exceeded every older file is deleted too.
    for (int i = files.length - 1; i >= 0; i--) {
      total += files[i].length();
      // Keep the newest 32 feeds, at most 4 MiB, and nothing older than a day.
      if (files.length - i > 32 || total > 4L * 1024L * 1024L ||
          now - files[i].lastModified() > STALE_MS) {
        files[i].delete();
      }
    }
  }
}
