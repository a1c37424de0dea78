package com.google.android.apps.genie.geniewidget.openmeteo.utils;

/**
 * A simple callback interface which allows us to easily
 * apply a layer of abstraction to otherwise difficult to 
 * test code
 *
 */
public interface Callback<T> {

  /**
   * to be called on success
   * @param response
   */
  public void success(T response);

  /**
   * to be called on failure
   * @param t
   */
  public void failure(Exception t);
}
