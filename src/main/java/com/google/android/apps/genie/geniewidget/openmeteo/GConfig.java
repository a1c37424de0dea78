/*
 * Holds constants read elsewhere: the connection kind to build, and the URLs derived from the mux
 * base. NEWS_TOPICS_URL is composed from MASF_URL when the class initializes, so changing the base
 * changes both.
 */
package com.google.android.apps.genie.geniewidget.openmeteo;

/**
 * Build-time configuration: which network connection NetworkConnectionFactory creates, and the
 * addresses of the mobile service mux. The mux service no longer exists, so its addresses point at
 * this machine.
 */
public class GConfig {

  /**
   * One value per kind of connection; NETWORK picks the one used.
   */
  public enum Network {
    FAKE_ALWAYS_FAIL, FAKE_ALWAYS_FAIL_NEWS, FAKE_ALWAYS_FAIL_WEATHER, FAKE, NO_CONTENT, REAL
  }

  /**
   * Fixed at REAL, so the real connection is the one created unless this line is edited.
   */
  public static final Network NETWORK = Network.REAL;

  /** Base URL of the mobile service mux; request uris are appended to it. */
  public static final String MASF_URL = "http://localhost/masf/";

  /** Service name that MASFConnection prefixes to its request uris. */
  public static final String MASF_SERVICE = "genie";

  /** DataService appends the locale to this URL to ask for an edition's topics. */
  public static final String NEWS_TOPICS_URL = MASF_URL + "newstopics?hl=";
}
