package com.google.android.apps.genie.geniewidget.openmeteo.utils;

import android.content.Context;

import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.services.ContentRetriever;
import com.google.android.apps.genie.geniewidget.openmeteo.services.NewsEntry;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/** 
 * Helper class so fetch can start pre-fetching and thread can monitor/cancel
 * the work.
 */
public class PrefetchHelper {
  // Filter to skip files whose names start with ".".
  private static FilenameFilter NO_MEDIA_FILTER = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String filename) {
      return !filename.startsWith(".");
    }
  };

  // Top-level root in which all content is stored.
  private final File rootDirectory;
  // Helper class to pre-fetch content.
  private final ContentRetriever fetcher;
  
  // Top-level root in which all content is stored for our application.
  private File cacheRoot;
  // File system provider to write cache index and other information to.
  private DefaultFileSystemProvider fs;
  
  // Established state variables from the file operations we deal with.
  private boolean ready = false;
  private boolean cancelled = false;

  /** 
   * Prefetch helper to purge existing data, cancel running retrieve, or 
   * download/extract new content. Changes in the list of items are handled
   * through {@code cleanup}.
   * 
   * If {@code isReady} fails, this class can no longer perform
   * retrieval work/fetching.
   * 
   * @param context  Context to be used to find working directory for caching. 
   */
  public PrefetchHelper(Context context) { 
    // The cache directory is resolved once, and every cache path below is built under it.
    this.rootDirectory = context.getCacheDir();
    this.fetcher = new ContentRetriever();
    // A false result is kept in ready, but no method here refuses to run when it is false.
    this.ready = ensureCacheDirectory();
  }

  /** If PrefetchHelper initialized correctly. */
  public boolean isReady() {
    return this.ready;
  }
  
  /**
   * Pre-fetch content for item, with download embedded images if needed.
   * This is blocking. 
   * If successful, outputs files to directory. Items that are already cached
   * are skipped.
   * 
   * @param fetchUrl  FetchUrl to use to prefetch. 
   * @param cacheKey  Directory under root directory to save files to.
   * @return true if fetch succeeds, false otherwise.
   * @throws IOException  If unable to write to disk or unzip to disk.
   */
  public boolean prefetch(String fetchUrl, String cacheKey,
      boolean allowImages) throws IOException {
    // Verify operational state is readiness.
    ready = ensureCacheDirectory();
    
    // Skip this article if it is already cached.
    String cacheLocation = getCacheLocation(cacheKey);
    // Only a READY index that names a local cache counts as cached. A FAILED or missing index is
    // fetched again into the same directory, and mkdir just returns false if the directory already
    // exists. An entry already cached returns false without fetching.
    if (cacheLocation == null) {
      // Setup directory for content and pre-caching information.
      File targetDir = new File(cacheRoot, cacheKey);
      targetDir.mkdir();
      // Create .nomedia file so this directory is invisible to other apps.
      File noMediaFile = new File(targetDir, ".nomedia");
      try {
        // The .nomedia file is created before retrieval, so a missing .nomedia file means the
        // directory was never set up.
        noMediaFile.createNewFile();
      } catch (IOException ioe) {
        // If we can't write to the cache, we must implicitly give up. 
        // Our local storage may be full and we want it noted on the next loop.
        deleteDirectory(targetDir);
        return false;
      }
      
      NewsEntry entry = new NewsEntry(cacheKey);
      // Retrieve all files onto expected top level directory.
      ContentRetriever.RetrievalResult result = fetcher.retrieve(fetchUrl, 
          targetDir.getAbsolutePath(), allowImages);
      // If we canceled, don't check result and write no index.
      if (cancelled) {
        // Files already retrieved stay on disk with no precache.idx, so getCacheLocation keeps
        // returning null for this key. The flag is checked only after retrieve returns, so
        // retrieval is not cut short.
        return false;
      }
      
      // Update the index and continue.
      if (result == ContentRetriever.RetrievalResult.SUCCEESSFUL) {
        entry.setStatus(NewsEntry.NewsEntryStatus.READY);
        entry.setCacheFile(this.fetcher.getCacheName());
        fs.write(new File(targetDir, "precache.idx"),
            entry.serialize());
        return true;
      } else {
        // A FAILED index is still written, so the directory records the attempt, but the entry is
        // not treated as cached.
        entry.setStatus(NewsEntry.NewsEntryStatus.FAILED);
        fs.write(new File(targetDir, "precache.idx"), 
            entry.serialize());
        return false;
      }
    }
    return false;
  }
  
  /** Cancel pending prefetch work. */
  public void cancel() {
    this.cancelled = true;
  }
  
  /** Purge all content in directory. */
  public void purge() {
    deleteDirectory(cacheRoot);
    // Rebuilding the root here means later prefetch calls write into a fresh directory rather than
    // a deleted one.
    this.ready = ensureCacheDirectory();
  }
  
  /** 
   * Remove any dirs in the cache root not present in {@code newsItems}. 
   * @return Number of entries removed.
   */
  public int cleanup(ArrayList<NewsItem> newsItems) {
    HashSet<String> toRetain = new HashSet<String>(newsItems.size());
    for (NewsItem item : newsItems) {
      toRetain.add(item.getGuid());
    }
    
    // The filter skips the root's own .nomedia file, so it is never deleted as a stale entry.
    // Directory names are compared against item GUIDs.
    File [] directoriesInRoot = cacheRoot == null ? null : 
        cacheRoot.listFiles(NO_MEDIA_FILTER);
    
    int count = 0;
    // A missing or unreadable root yields zero removals, not an error.
    if (directoriesInRoot == null) {
      return 0;
    }
    
    for (File directory : directoriesInRoot) {
      // Remove items not in new set of items.
      if (!toRetain.contains(directory.getName())) {
        deleteDirectory(directory);
        count++;
      }
    }
    
    return count;
  }
  
  /** Recursively delete directory {@code path}. */
  private boolean deleteDirectory(File path) {
    if(path.exists()) {
      // Children are removed first because File.delete fails on a directory that is not empty.
      File[] files = path.listFiles();
      if (files != null) {
        for(int i=0; i<files.length; i++) {
          if(files[i].isDirectory()) {
            deleteDirectory(files[i]);
          }
          else {
            files[i].delete();
          }
        }
      }
    }
    // Returns false if the path did not exist or could not be removed. Callers here ignore the
    // result.
    return (path.delete());
  }
  
  /** Gets cached location for {@code itemId}, null else. */
  public String getCacheLocation(String itemId) {
    File dir = new File(cacheRoot, itemId);
    if (dir.exists()) {
      if (new File(dir.getAbsoluteFile(), 
          "precache.idx").exists()) {
        NewsEntry entry;
        try {
          entry = NewsEntry.deserialize(
              fs.read(new File(dir, "precache.idx")));
        } catch (IOException ioe) {
          // An unreadable index is treated as not cached, so the item will be fetched again.
          return null;
        }
        if (entry != null && entry.getStatus() == NewsEntry.NewsEntryStatus.READY) {
          if (entry.getLocalCache() != null) {
            return entry.getLocalCache();
          }
        }
      }
    }
    return null;
  }

  /** Ensure cache directory exists. */
  private boolean ensureCacheDirectory() {
    cacheRoot = new File(this.rootDirectory, "news-content-cache");
    // The file system provider is rebuilt on every call, so it always points at the current
    // cacheRoot.
    this.fs = new DefaultFileSystemProvider(cacheRoot);
    // An existing root is accepted without checking for its .nomedia file.
    if (cacheRoot.exists())  {
      return true;
    }
    
    // Create execution root directory if possible.
    boolean success = cacheRoot.mkdirs();
    // .nomedia file so the directory is invisible to other apps.
    if (success) {
      File noMediaFile = new File(cacheRoot, ".nomedia");
      try {
        noMediaFile.createNewFile();
      } catch (IOException ioe) {
        // A root without .nomedia is removed so the next call tries full setup again.
        deleteDirectory(cacheRoot);
        return false;
      }
    }
    
    return success;
  }
}
