/*
 * Celsius is preferred for every locale whose country is not US.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.utils;

import java.util.Locale;

public class LocaleUtils {
  private LocaleUtils() { }
  
  public static boolean prefersCelsius(Locale l) {
    return !"US".equals(l.getCountry());
  }
}
