/*
 * Builds a mutable ArrayList sized to the argument count, copying each element in order.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.util;

import java.util.ArrayList;

public class Lists {

  public static <T> ArrayList<T> newArrayList(T... members) {
    ArrayList<T> result = new ArrayList<T>(members.length);
    for (T t : members) {
      result.add(t);
    }
    return result;
  }

}
