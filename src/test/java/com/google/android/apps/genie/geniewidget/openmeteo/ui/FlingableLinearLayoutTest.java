/*
 * Builds a FlingableLinearLayout from only a Context and feeds its onInterceptTouchEvent a down
 * event and then a move.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A flingable row made in code, as from a layout, tells a horizontal drag. */
@RunWith(RobolectricTestRunner.class)
public class FlingableLinearLayoutTest {

  @Test
  public void aRowMadeInCodeTakesAHorizontalDrag() {
    FlingableLinearLayout row = new FlingableLinearLayout(RuntimeEnvironment.getApplication());
    assertFalse(row.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0)));
    // The move goes 100 px left and 2 px down. This mostly horizontal drag is intercepted, while
    // the down alone was not.
    assertTrue(row.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 52, 0)));
  }
}
