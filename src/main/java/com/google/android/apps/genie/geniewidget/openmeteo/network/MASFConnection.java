/*
 * Fetches the Genie feed and arbitrary URLs through the MASF service mux. getRawFeed encodes the
 * request with GenieProtoCodec, looks in a process-wide persistent cache keyed by the request
 * without its location, and only on a miss goes to the network; if that fails, it retries the
 * cache with a looser age limit. Successful responses are parsed with byte-level progress
 * reporting and written back to the cache. Feed results and failures are posted through a Handler
 * to the thread that built the object, while progress events are forwarded directly.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.network;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.apps.genie.geniewidget.openmeteo.GConfig;
import com.google.android.apps.genie.geniewidget.openmeteo.GenieProtoCodec;
import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;
import com.google.android.apps.genie.geniewidget.openmeteo.proto.GenieServiceMessageTypes;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.Clock;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.PersistentCache;
import com.google.android.news.common.Config;
import com.google.android.news.common.android.AndroidConfig;
import com.google.android.news.masf.MobileServiceMux;
import com.google.android.news.masf.protocol.HttpRequest;
import com.google.android.news.masf.protocol.HttpResponse;
import com.google.android.news.masf.protocol.PlainRequest;
import com.google.android.news.masf.protocol.Request;
import com.google.android.news.masf.protocol.Response;
import com.google.common.io.protocol.ProtoBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Class for implementing Genie network through MASF.
 */
public class MASFConnection implements NetworkConnection {

  private static final String GENIE_URI_RAW = GConfig.MASF_SERVICE +  "/r";
  private static final String GENIE_URI_FEED = GConfig.MASF_SERVICE + "/f";
  private static final String GENIE_LOG_URI = GConfig.MASF_SERVICE + "/l";

  /**
   * One clock serves both cache entry ages and the timestamps of fresh payloads.
   */
  private Clock clock = new Clock.SystemClock();

  //The local persistent caches.
  private static PersistentCache genieCache = null;
  /**
   * Static, so every instance in the process shares the same feed and icon caches.
   */
  private static PersistentCache iconCache = null;

  /**
   * A Handler built without arguments binds to the constructing thread's Looper, so this class
   * must be created on a thread that has one; every post below runs there.
   */
  private final Handler postToUI = new Handler();
  private final MobileServiceMux masfService;
  private final GenieProtoCodec protoCodec;

  public MASFConnection(Context context) {
    // Configures the process-wide MASF mux on every construction before taking its singleton.
    Config.setConfig(new AndroidConfig(context));
    MobileServiceMux.initialize(
        GConfig.MASF_URL,
        "newswidget",
        "0.0.0",
        "android",
        "web",
        30000);

    masfService = MobileServiceMux.getSingleton();
    masfService.setLoggingEnabled(false);
    this.protoCodec = new GenieProtoCodec();

    // Set up disk caches (only done once per process, even in the case
    // where the MASFConnection object is recreated).
    synchronized (MASFConnection.class) {
      // Locking on the class keeps two concurrent constructions from creating two caches under the
      // same cache name.
      if (genieCache == null) {
        genieCache = new PersistentCache(3, "genie_masfcache", context, clock);
      }
      if (iconCache == null) {
        iconCache = new PersistentCache(20, "genie_iconcache", context, clock);
      }
    }
  }

  @Override
  public void getRawFeed(GenieRequest req,
      long softMaxAgeMs,
      long hardMaxAgeMs,
      NetworkCallback<GenieRequest, GeniePayload> callback) {
    makeRequest(req, softMaxAgeMs, hardMaxAgeMs, callback, GENIE_URI_RAW);
  }

  /**
   *
   * @param req The request object.
   * @param maxAgeMs The maximum time in milliseconds to return an item
   *                 from the cache for.
   * @return A GeniePayload or null if there wasn't a valid
   *         response in the cache.
   */
  private GeniePayload tryGenieCache(GenieRequest req, byte[] requestBytes, long maxAgeMs,
      NetworkCallback<GenieRequest, GeniePayload> callback) {
    GeniePayload payload = null;
    // Returns null when no entry exists for these bytes within maxAgeMs, which leaves the payload
    // null.
    PersistentCache.Entry cacheResponse = genieCache.get(requestBytes, maxAgeMs);
    if (cacheResponse != null) {
      try {
        InputStream cachedData = new ByteArrayInputStream(cacheResponse.data);
        // Cached bytes go through the same progress-reporting parser as network data, so the
        // callback sees progress even on a cache hit.
        ProtoBuf genieResponse = parseGenieResponse(cachedData, cacheResponse.data.length, callback);
        List<DashboardItem> payloadList = protoCodec.parseGenieResponse(req, genieResponse);
        // Marked cached and stamped with the entry's own timestamp rather than the current time.
        payload = new GeniePayload(payloadList, true, cacheResponse.timeStamp);
      } catch (IOException e) {
        // A corrupt entry is logged and treated as a miss.
        Log.w("Genie", "IOException accessing cache.", e);
      }
    }
    return payload;
  }


  /**
   * Makes a request to the Genie service.
   *
   * @param req The request object.
   * @param softMaxAgeMs Max age in milliseconds to use non-expired cache.
   * @param hardMaxAgeMs Max age in milliseconds to use stale cache on error.
   * @param callback Callback for success or failure of request.
   */
  private void makeRequest(final GenieRequest req,
      final long softMaxAgeMs,
      final long hardMaxAgeMs,
      final NetworkCallback<GenieRequest, GeniePayload> callback,
      String uri) {
    // Shallow copy, but clearing its location leaves req untouched because setLocation only
    // rebinds the copy's field; two requests differing only in location then share one cache
    // entry.
    final GenieRequest cacheReq = new GenieRequest(req);
    // Remove location from cacheReq, so the cache key
    // doesn't change based on location.
    cacheReq.setLocation(null);
    final PlainRequest masfReq = new PlainRequest(uri);

    // Reported synchronously on the caller's thread before any lookup.
    callback.progress(0);

    // Build the protocol buffer that represents the feed request and set it
    // as the data payload for the masf PlainRequest.
    final byte[] requestBytes;
    final byte[] requestCacheBytes;
    try {
      // The full request, location included, goes over the wire; the location-free bytes serve
      // only as the cache key.
      requestBytes = protoCodec.createGenieRequestProto(req).toByteArray();
      requestCacheBytes = protoCodec.createGenieRequestProto(cacheReq).toByteArray();
      masfReq.setPayload(requestBytes);
    } catch (IOException e) {
      Log.w("Genie", "Couldn't build request.", e);
      return;
    }

    // The first pass uses the soft age limit. With a soft limit of 15 minutes and a hard one of 24
    // hours, a 2-hour-old entry is skipped here but returned by the failure fallback if the
    // network fails.
    GeniePayload payload = tryGenieCache(req, requestCacheBytes, softMaxAgeMs, callback);
    if (payload != null) {
      successInUiThread(req, payload, callback);
    } else {
      final NetworkCallback<GenieRequest, GeniePayload> continuation = new NetworkCallback<GenieRequest, GeniePayload>() {
        @Override
        public void failure(Exception e) {
          // On failure, fall back to the cache using the hard max age.
          GeniePayload payload = tryGenieCache(req, requestCacheBytes, hardMaxAgeMs, callback);
          if (payload != null) {
            successInUiThread(req, payload, callback);
          } else {
            failureInUiThread(e, callback);
          }
        }
        @Override
        public void success(GenieRequest req, GeniePayload data) {
          successInUiThread(req, data, callback);
        }
        @Override
        public void progress(int percentage) {
          // Not posted to the UI thread, so progress arrives on whichever thread parses the
          // response.
          callback.progress(percentage);
        }
      };

      makeNetworkRequest(req, continuation, masfReq, requestCacheBytes);
    }
  }

  // Performs an actual network request and invokes the appropriate continuation callback.
  private void makeNetworkRequest(final GenieRequest req, final NetworkCallback<GenieRequest, GeniePayload> continuation,
      final PlainRequest masfReq, final byte[] requestCacheBytes) {
    masfReq.setListener(new Request.Listener() {
      @Override
      public void requestCompleted(Request mreq, Response resp) {
        //Pull the parsed content out of the response.
        if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
          try {
            // Parse the response protocol buffer.
            ProtoBuf genieResponse = parseGenieResponse(
                resp.getInputStream(),
                resp.getStreamLength(),
                continuation);
            List<DashboardItem> data = protoCodec.parseGenieResponse(req, genieResponse);
            GeniePayload payload = new GeniePayload(data, false, clock.currentTimeMillis());
            // Delivery happens first; the cache write that follows stores the parsed response
            // re-serialized rather than the raw stream bytes.
            continuation.success(req, payload);

            // Update the cache.
            genieCache.put(requestCacheBytes, genieResponse.toByteArray());
          } catch (IOException e) {
            continuation.failure(e);
          }
        } else {
          continuation.failure(new IOException("Masf error: " + resp.getStatusCode()));
        }
      }
      @Override
      public void requestFailed(Request masfReq, Exception e) {
        // Transport failures from MASF take the same cache fallback path.
        continuation.failure(e);
      }
    });

    masfService.submitRequest(masfReq, true);
  }

  protected <T, S> void failureInUiThread(final Exception e,
      final NetworkCallback<T, S> callback) {
    // Posting moves the callback onto the Handler's thread regardless of which thread reported the
    // result.
    postToUI.post(new Runnable() {
      @Override
      public void run() {
        callback.failure(e);
      }
    });
  }

  protected void successInUiThread(final GenieRequest req,
      final GeniePayload data, final NetworkCallback<GenieRequest, GeniePayload> callback) {
    postToUI.post(new Runnable() {
      @Override
      public void run() {
        callback.success(req, data);
      }
    });
  }

  private ProtoBuf parseGenieResponse(final InputStream response, final int size,
      final NetworkCallback<GenieRequest, GeniePayload> callback)
      throws IOException {
    // Wrap the input stream in a stream which posts progress events as
    // bytes are read.
    InputStream observingStream = new InputStream() {
      int bytesSoFar = 0;
      int tmpBytes = 0;
      // Progress fires about every 1% of size: for 250 bytes the threshold is round(2.5) = 3, so
      // after 3 bytes progress(1) is sent (3/250 = 1.2%). Below 50 bytes it rounds to 0 and every
      // byte reports; a size of 0 or less disables reporting.
      int onePercentThreshold = (int)Math.round(((double)size) / 100.0);

      // Only the single-byte read is overridden, so bulk reads by the parser fall back to
      // InputStream's default, which calls this once per byte and keeps the count exact.
      @Override
      public int read() throws IOException {
        bytesSoFar++;
        tmpBytes++;
        if (size > 0) {
          if (tmpBytes >= onePercentThreshold) {
            tmpBytes = 0;
            double fract = (double) bytesSoFar / (double) size;
            callback.progress((int) Math.round(100.0 * fract));
          }
        }

        return response.read();
      }
    };

    ProtoBuf genieResponse = new ProtoBuf(GenieServiceMessageTypes.GENIE_RESPONSE);
    genieResponse.parse(observingStream);
    return genieResponse;
  }

  @Override
  public void logClick(GenieLogRequest req) {
    ProtoBuf protoBufPayload = protoCodec.encodeLogRequest(req);
    // The codec may produce no message, in which case nothing is sent.
    if (protoBufPayload == null) {
      return;
    }

    try {
      byte[] payload = protoBufPayload.toByteArray();
      PlainRequest masfReq = new PlainRequest(GENIE_LOG_URI);
      masfReq.setPayload(payload);
      // Submitted with no listener, so the outcome of the send is not observed; only encoding
      // errors are logged.
      MobileServiceMux.getSingleton().submitRequest(masfReq);
    } catch (IOException e) {
      Log.w("Genie", "IOException when encoding click entry: " + e);
    }
  }

  @Override
  public void getUrl(final String url, long maxAge, final boolean useCache, final NetworkCallback<String, byte[]> callback) {
    if (url == null) {
      // Even the null-url failure is posted, so the callback never runs before getUrl returns on
      // this path.
      failureInUiThread(new IOException("Null url"), callback);
      return;
    }

    if (useCache) {
      // Keyed by the URL's bytes in the platform default charset, with maxAge as the age limit.
      PersistentCache.Entry cacheResponse = iconCache.get(url.getBytes(), maxAge);
      if (cacheResponse != null) {
        // A cache hit calls success synchronously on the caller's thread, unlike the network path.
        callback.success(url, cacheResponse.data);
        return;
      }
    }
    Request masfReq = new HttpRequest(url);
    masfReq.setListener(new Request.Listener() {

      @Override
      public void requestCompleted(Request mreq, Response resp) {
        if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
          InputStream in = null;
          try {
            HttpResponse httpResponse = new HttpResponse(resp);
            in = httpResponse.getDataInputStream();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the body in 4096-byte chunks until read returns -1.
            for (int r = in.read(buf); r != -1; r = in.read(buf)) {
              bout.write(buf, 0, r);
            }
            final byte[] data = bout.toByteArray();
            // Like the failures, the fetched bytes are handed over on the UI thread.
            postToUI.post(new Runnable() {
              @Override
              public void run() {
                callback.success(url, data);
              }
            });
            // Cached only after success has been posted, and only when caching was requested.
            if (useCache) {
              iconCache.put(url.getBytes(), data);
            }
          } catch (IOException e) {
            failureInUiThread(e, callback);
          } finally {
            // Closing is best effort; a close error does not change the outcome already reported.
            if (in != null) {
              try {
                in.close();
              } catch (IOException ioe) {
                // Ignore.
              }
            }
          }
        } else {
          failureInUiThread(new IOException("Masf error: " + resp.getStatusCode()), callback);
        }

      }

      @Override
      public void requestFailed(Request masfReq, Exception e) {
        failureInUiThread(e, callback);
      }

    });

    MobileServiceMux.getSingleton().submitRequest(masfReq);
  }
}
