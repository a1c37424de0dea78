/*
 * Keeps a bounded index of keys whose bytes are stored as files through a FileSystemProvider, with
 * the index persisted as a comma-separated index.txt. put writes the file and records the key, has
 * and getFile answer from the index alone, and commit saves the index and then deletes every other
 * file whose name is no longer indexed. A key evicted from the index keeps its file on disk until
 * commit runs.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.utils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileCache {

  private final Logger log = Logger.LogFactory.getLogger();
  private final FileSystemProvider fileSystem;
  private LinkedHashMap<String, Boolean> index;

  public FileCache(FileSystemProvider fileSystem, final int maxSize) {
    this.fileSystem = fileSystem;
    // The map is access-ordered with load factor 1, so re-putting a key moves it to the newest
    // end, and once the size exceeds maxSize the eldest key is dropped; containsKey does not count
    // as an access.
    this.index = new LinkedHashMap<String, Boolean>(maxSize, 1f, true) {
      @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
        return this.size() > maxSize;
      }
    };
    loadIndex();
  }

  private void loadIndex() {
    if (fileSystem.exists("index.txt")) {
      try {
        byte[] data = fileSystem.read("index.txt");
        // Names load in saved order, eldest first, so if the file holds more than maxSize names
        // only the last maxSize remain.
        String[] files = new String(data).split(",");
        for (String fileName : files) {
          index.put(fileName, true);
        }
      } catch (IOException e) {
        log.w("Genie", "Couldn't read filecache index.", e);
      }
    }
  }

  private void saveIndex() {
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (String key : index.keySet()) {
      if (first) {
        first = false;
      } else {
        builder.append(",");
      }
      builder.append(key);
    }
    try {
      // An empty index writes nothing, so an earlier index.txt stays as it was.
      if (builder.length() > 0) {
        String out = builder.toString();
        fileSystem.write("index.txt", out.getBytes());
      }
    } catch (IOException e) {
      log.w("Genie", "Couldn't write filecache index.", e);
    }
  }

  /**
   * Saves the index and deletes files on disk that are no longer in it.
   */
  public synchronized void commit() {
    saveIndex();
    File[] files = fileSystem.listFiles();
    if (files != null) {
      int removed = 0;
      int dontdelete = 0;
      for (File file : files) {
        // index.txt is skipped so that commit never deletes the saved index.
        if (!file.getName().equals("index.txt")) {
          if (!index.containsKey(file.getName())) {
            removed++;
            fileSystem.delete(file.getName());
          } else {
            dontdelete++;
          }
        }
      }
    }
  }

  public synchronized boolean has(String key) {
    return index.containsKey(key);
  }

  public synchronized void put(String key, byte[] data) {
    try {
      fileSystem.write(key, data);
      index.put(key, true);
    } catch (IOException e) {
      log.w("Genie", "Couldn't write entry: " + key, e);
    }
  }

  public synchronized File getFile(String key) {
    return !has(key) ? null : fileSystem.getFile(key);
  }

  @Override public String toString() {
    return "Cache: " + index.size() + " items in index, and "
        + fileSystem.listFiles().length + " files on disk.";
  }
}
