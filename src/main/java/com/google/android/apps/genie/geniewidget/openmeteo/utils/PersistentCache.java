package com.google.android.apps.genie.geniewidget.openmeteo.utils;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A persistent cache, storing and retrieving based on a LRU policy.  Additionally
 * cached entries can expire after a given age.
 */
public class PersistentCache {
  /**
   * The maximum size of this cache.
   */
  private int maxSize;

  /**
   * The filename to store this cache.
   */
  private String fileName;

  /**
   * The context use to determine the cache path.
   */
  private Context context;

  /**
   * Source of time for this cache.
   */
  private Clock clock;

  /**
   * The storage used to keep the cache in memory.  Using a LinkedHashMap allows easy
   * implementation of a LRU cache.
   */
  private LinkedHashMap<Entry, Entry> cache;

  /**
   * Construct a persistent cache and load it.
   *
   * @param maxEntries The maximum number of entries this cache can hold.
   * @param fileName The filename to store this cache.
   * @param context The context use to determine the cache path.
   * @param clock Source of time for this cache.
   */
  public PersistentCache(int maxEntries, String fileName, Context context, Clock clock) {
    this.maxSize = maxEntries;
    this.fileName = fileName;
    this.context = context;
    this.clock = clock;
    // Access order: get() moves an entry to the most-recent end. Once size exceeds maxEntries, the
    // least recently used entry is dropped.
    this.cache = new LinkedHashMap<Entry, Entry>(maxSize, (float) 1.0, true) {
      protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxSize;
      }
    };

    // A null fileName gives a memory-only cache, and save() returns early.
    if (fileName != null) {
      load();
    }
  }

  /**
   * Reloads this cache from the disk.
   */
  public synchronized void load() {
    DataInputStream dis = null;
    try {
      long start = System.currentTimeMillis();
      // Each record is an int key length, key bytes, int data length, data bytes and a long
      // timestamp, as written by save().
      dis = new DataInputStream(
          new FileInputStream(getCacheFile(fileName)));
      int count = 0;
      while (true) {
        try {
          int rlen = dis.readInt();
          // A negative length ends loading. Entries read so far are kept.
          if (rlen < 0) {
            break;
          }
          byte[] r = new byte[rlen];
          dis.read(r);

          int dlen = dis.readInt();
          if (dlen < 0) {
            break;
          }
          byte[] d = new byte[dlen];
          dis.read(d);

          long timeStamp = dis.readLong();
          cache.put(new Entry(r), new Entry(d, timeStamp));
          count++;
        } catch (EOFException e) {
          // EOF is the normal end of the file.
          break;
        } catch (IOException e) {
          Log.w("Genie", "IOException reading cache: " + e);
        }
      }
    } catch (FileNotFoundException fex) {
      Log.w("Genie", "Cache file not found: " + fex);
    } finally {
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException ex) {
        }
      }
    }
  }


  /**
   * Saves this cache to disk.
   */
  public synchronized void save() {
    if (fileName == null) {
      return;
    }
    // Snapshot taken under the lock, so its length matches cache.size().
    Object[] cacheEntries = cache.entrySet().toArray();
    DataOutputStream dos = null;
    try {
      dos = new DataOutputStream(
          new FileOutputStream(getCacheFile(fileName)));
      // Writes entries from least recently used to most recently used, the order load() puts them
      // back in.
      for (int i = 0; i < cache.size(); i++) {
        Map.Entry<Entry, Entry> entry = (Map.Entry<Entry, Entry>) cacheEntries[i];
        byte[] r = entry.getKey().data;
        byte[] d = entry.getValue().data;
        long timeStamp = entry.getValue().timeStamp;
        dos.writeInt(r.length);
        dos.write(r);
        dos.writeInt(d.length);
        dos.write(d);
        dos.writeLong(timeStamp);
      }
    } catch (FileNotFoundException fex) {
      Log.w("Genie", "Cache file not found: " + fex);
    } catch (IOException ioe) {
      Log.w("Genie", "IOException writing cache: " + ioe);
    } finally {
      if (dos != null) {
        try {
          dos.close();
        } catch (IOException ioe) {
        }
      }
    }
  }

  /**
   * Fetches from the cache, using an expiration of maxAge.
   *
   * @param request The request used to key the cache
   * @param maxAge The expiration age of the cache item in milliseconds; if negative, just return
   *     the first matching item.
   * @return The fetched bytes
   */
  public synchronized Entry get(byte[] request, long maxAge) {
    long now = clock.currentTimeMillis();
    // Equality uses only the key bytes, so the maxAge passed into this Entry plays no part in the
    // lookup. The lookup refreshes recency even for an expired entry.
    Entry result = cache.get(new Entry(request, maxAge));
    

    if (result != null) {
      // With maxAge 3600000 and an entry stored 4000000 ms ago, null is returned but the entry
      // stays cached. A negative maxAge skips the age check.
      if (maxAge >= 0 && now - result.timeStamp > maxAge) {
        result = null;
      }
    }
    return result;
  }

  /**
   * Stores the given bytes in the cache.
   *
   * @param request The request used as a cache key
   * @param data The data to store in the cache
   * @param timeStamp The time this item was stored in the cache, in {@link Clock#currentTimeMillis}
   *    time.
   */
  public synchronized void put(byte[] request, byte[] data, long timeStamp) {
    cache.put(new Entry(request), new Entry(data, timeStamp));
    // Every put rewrites the whole file.
    save();
  }

  /**
   * Convenience method to store the given bytes in the cache, pulling the time
   * from the {@link Clock} given in the constructor.
   *
   * @param request The request used as a cache key
   * @param data The data to store in the cache
   */
  public synchronized void put(byte[] request, byte[] data) {
    put(request, data, clock.currentTimeMillis());
  }


  /**
   * Lives in the app cache directory. If that file is gone, load() logs and starts empty.
   */
  private File getCacheFile(String fileName) {
    File cacheDir = context.getCacheDir();
    return new File(cacheDir, fileName);
  }

  /**
   * A cache entry, encapsulating a byte array and the time it was added
   * to the cache.
   */
  public static class Entry {

    /**
     * The bytes of this entry.
     */
    public final byte[] data;

    /**
     * The time this entry was created.
     */
    public final long timeStamp;

    /**
     * Construct a new entry with the given data.  The timestamp will
     * be set to 0.
     *
     * @param b The raw bytes of the this entry
     */
    public Entry(byte[] b) {
      this(b, 0);
    }

    /**
     * Construct a new entry with the given data and the given timestamp.
     *
     * @param b The raw bytes of the this entry
     * @param timeStamp The timestamp, in {@link Clock#currentTimeMillis} time,
     *     this this entry was added to the cache
     */
    public Entry(byte[] b, long timeStamp) {
      data = b;
      this.timeStamp = timeStamp;
    }

    /**
     * Only the byte contents count, not timeStamp. Changing an array after it is used as a key
     * breaks lookups for it.
     */
    public boolean equals(Object o) {
      boolean result = false;
      if (o instanceof Entry) {
        Entry that = (Entry) o;
        result = Arrays.equals(data, that.data);
      }
      return result;
    }

    public int hashCode() {
      return Arrays.hashCode(data);
    }
  }
}
