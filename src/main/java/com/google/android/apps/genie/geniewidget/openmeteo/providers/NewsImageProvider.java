package com.google.android.apps.genie.geniewidget.openmeteo.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.FileCache;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A ContentProvider that maps news image ids to image files
 */
public class NewsImageProvider extends ContentProvider {

  /** authority handled by this content provider */
  private static final String AUTHORITY = "com.google.android.apps.genie.geniewidget.openmeteo.newsimage";

  /** uri matching key for image requests */
  private static final int IMAGE_ID = 1000;

  /** matcher for uri's ability to be handled by this content provider */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    // The "*" matches exactly one segment, so a matching path is news_image/<id>. Path segment
    // index 1 is always the id.
    uriMatcher.addURI(AUTHORITY, "news_image/*", IMAGE_ID);
  }

  @Override
  public boolean onCreate() {
    // don't need to do any initial work here, as we're lazy loading from
    // the application class
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection,
      String selection, String[] selectionArgs, String sortOrder) {
    // The cast requires the provider's context to be a GenieApplication. Any other context throws
    // ClassCastException.
    GenieApplication genieApplication = (GenieApplication) getContext();
    FileCache imageCache = genieApplication.getNewsImageCache();
    switch (uriMatcher.match(uri)) {
      case IMAGE_ID:
        // ask the cache whether a particular image exists for this id
        String id = uri.getPathSegments().get(1);
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE }, 1);
        // An uncached id yields an empty cursor rather than an error. SIZE is always reported as
        // "0", whatever the file's real length.
        if (imageCache.has(id)) {
          cursor.addRow(new String[] { id, "0" });
        }
        return cursor;
      default:
        throw new IllegalArgumentException("Unknown uri");
    }
  }

  @Override
  public String getType(Uri uri) {
    switch (uriMatcher.match(uri)) {
      case IMAGE_ID:
        // Every matched id is reported as PNG. The image bytes are never inspected.
        return "image/png";
      default:
        throw new IllegalArgumentException("Unknown uri");
    }
  }

  /**
   * The provider is read-only. Insert, update and delete always throw.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Can't insert into cache");
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    GenieApplication genieApplication = (GenieApplication) getContext();
    FileCache imageCache = genieApplication.getNewsImageCache();
    String imageId;
    switch (uriMatcher.match(uri)) {
      case IMAGE_ID:
        // only support read capabilities
        if (!"r".equals(mode)) {
          throw new FileNotFoundException("Mode " + mode + " not supported.");
        }
        // get image id out of uri
        imageId = uri.getPathSegments().get(1);
        ParcelFileDescriptor parcel = null;
        // look up image in cache
        if (imageCache != null && imageCache.has(imageId)) {
          File file = imageCache.getFile(imageId);
          if (file != null) {
            parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
          }
        }
        // Returns null instead of throwing when the id is not cached or the cache gives no file.
        // Callers must handle a null descriptor.
        return parcel;
      default:
        throw new FileNotFoundException("No file at: " + uri);
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Can't update cache");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Can't delete cache");
  }
}
