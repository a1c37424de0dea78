package com.google.android.apps.genie.geniewidget.openmeteo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A convenience class for fetching items at a given url, keeping the
 * results in a bounded in-memory cache.
 */
public class CachedUrlFetcher {

  protected final LinkedHashMap<String, Payload> cache;
  private InputStreamSupplier inputStreamSupplier = new UrlInputStreamSupplier();

  /**
   * Creates a new fetcher.
   * @param maxSize the maximum number of cached items
   */
  public CachedUrlFetcher(final int maxSize) {
    // Insertion-ordered, not access-ordered: beyond maxSize the first url stored is evicted even
    // if it was read recently. With maxSize 2, storing a, b, reading a, then storing c evicts a.
    this.cache = new LinkedHashMap<String, Payload>() {
      @Override protected boolean removeEldestEntry(Map.Entry<String, Payload> eldest) {
        return this.size() > maxSize;
      }
    };
  }

  /**
   * Synchronously fetch an item, will go to the network if necessary
   * @param url the url to fetch
   * @return the fetched bytes, or null for a null or empty url
   * @throws IOException
   */
  public byte[] fetch(String url) throws IOException {
    byte[] result = null;
    if (url != null && url.length() != 0) {
      // fetchAsync calls this from several threads at once, so the map is only used under its lock.
      Payload cached;
      synchronized (cache) {
        cached = cache.get(url);
      }
      if (cached != null) {
        result = cached.data;
      } else {
        // A url is cached only after its whole body was read. An IOException leaves the cache
        // unchanged.
        result = makeRequest(url);
        Payload payload = new Payload(result);
        synchronized (cache) {
          cache.put(url, payload);
        }
      }
    }
    return result;
  }

  /**
   * Fetches an item on a new thread and reports the result to the given {@link Callback}.
   *
   * @param url the url to fetch
   * @param listener receives the fetched bytes or the failure
   */
  public void fetchAsync(final String url, final Callback<byte[]> listener) {
    // Each call starts its own thread, and the listener runs on that thread, not the caller's.
    Thread t = new Thread() {
      @Override public void run() {
        try {
          listener.success(fetch(url));
        } catch (Exception e) {
          listener.failure(e);
        }
      }
    };
    t.start();
  }

  /**
   * Reads 4096-byte chunks until end of stream. The stream is closed even when reading throws.
   */
  private byte[] makeRequest(String url) throws IOException {
    InputStream input = null;
    byte[] result;
    try {
      input = inputStreamSupplier.getInputStream(url);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int len;
      while ((len = input.read(chunk)) != -1) {
        outputStream.write(chunk, 0, len);
      }
      result = outputStream.toByteArray();
    } finally {
      if (input != null) {
        input.close();
      }
    }
    return result;
  }

  /**
   * Supplies the input stream for a url.
   */
  public interface InputStreamSupplier {
    public InputStream getInputStream(String url) throws IOException;
  }

  private static class UrlInputStreamSupplier implements InputStreamSupplier {
    public InputStream getInputStream(String url) throws IOException {
      return new URL(url).openStream();
    }
  }

  private static class Payload {
    public final byte[] data;

    public Payload(byte[] data) {
      this.data = data;
    }
  }
}
