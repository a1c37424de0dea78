/*
 * Base for builders that make a view of type V on demand and say through isStale when it must be
 * built again. Only the resource name given to the constructor is kept.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.view;

import android.content.Context;

/**
 * Builds a view of type V for a named resource, and knows when a view it built is out of date.
 */
public abstract class ViewBuilder<V> {

  /** The resource the last built view shows; null until one is built. */
  protected String resourceName;

  /**
   * @param resourceName the resource shown at first, or null
   * @param view a view built before, or null; the builders here make their own
   */
  protected ViewBuilder(Context context, String resourceName, V view) {
    this.resourceName = resourceName;
  }

  public abstract V buildView();

  protected abstract boolean isStale();
}
