// A small replacement written for this project for an outside library (package
// com.google.android.news.common.android) that cannot be had here.
package com.google.android.news.common.android;

import android.content.Context;

import com.google.android.news.common.Config;

/** The Config of an Android app. */
public class AndroidConfig extends Config {

  public AndroidConfig(Context context) {
  }
}
