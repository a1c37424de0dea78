// A small replacement written for this project for an outside library (package
// com.google.android.news.common) that cannot be had here.
package com.google.android.news.common;

/** The platform settings the client library runs with; set once per process. */
public abstract class Config {

  private static Config config;

  public static synchronized void setConfig(Config c) {
    config = c;
  }
}
