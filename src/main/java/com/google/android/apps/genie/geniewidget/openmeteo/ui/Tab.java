/*
 * Holds values that are set from outside. calculatePosition is meant to be chained across the
 * strip, with each call's return value becoming the next tab's start position.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One tab of a TabView, the root of tab_layout. It holds its place in the strip, the topic id it
 * stands for and the horizontal span TabView scrolls by.
 */
public class Tab extends TextView {
  private int index;
  private String extra;
  private int leftPos;
  private int rightPos;
  private boolean first;
  private boolean last;

  public Tab(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }

  /**
   * Places this tab at startPos with its measured width and records whether it ends the strip.
   *
   * @return the start position of the next tab
   */
  public int calculatePosition(int startPos, boolean first, boolean last) {
    this.first = first;
    this.last = last;
    leftPos = startPos;
    // This needs a measured view. For example, startPos 0 and width 120 give a span from 0 to 120
    // and return 120, so the next tab starts at 120.
    rightPos = startPos + getMeasuredWidth();
    return rightPos;
  }

  public int getLeftPos() {
    return leftPos;
  }

  public int getRightPos() {
    return rightPos;
  }

  public boolean isFirst() {
    return first;
  }

  public boolean isLast() {
    return last;
  }
}
