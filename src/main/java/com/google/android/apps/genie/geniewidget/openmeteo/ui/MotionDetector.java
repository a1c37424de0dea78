/*
 * Records the touch-down position and the latest position of a gesture, and feeds every event to a
 * VelocityTracker obtained lazily. start must come first, addMotionEvent follows for each later
 * event, and detect can be asked at any point in between.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Tells what a touch gesture means: once the finger has moved past the touch slop, the axis it
 * moved further on decides between a horizontal and a vertical scroll. It also tracks the
 * gesture's velocity.
 */
public class MotionDetector {

  public static enum MotionIntent { UNKNOWN, HORIZONTAL_SCROLL, VIRTICAL_SCROLL }

  private final int touchSlop;
  private VelocityTracker velocityTracker;
  private float startX;
  private float startY;
  private float lastX;
  private float lastY;

  public MotionDetector(Context context) {
    // The touch slop in pixels, scaled for the screen and read once per detector.
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  /** Begins a new gesture at the given touch-down. */
  public void start(MotionEvent ev) {
    reset();
    startX = ev.getX();
    startY = ev.getY();
    addMotionEvent(ev);
  }

  public void addMotionEvent(MotionEvent ev) {
    lastX = ev.getX();
    lastY = ev.getY();
    getVelocityTracker().addMovement(ev);
  }

  /** Compares the distance moved since start on each axis with the touch slop. */
  public MotionIntent detect() {
    float dx = Math.abs(lastX - startX);
    float dy = Math.abs(lastY - startY);
    // Worked example with slop 8: dx 10 and dy 4 gives horizontal; dx 10 and dy 12 fails here and
    // gives vertical below; a tie such as 10 and 10 also goes vertical; 5 and 5 gives UNKNOWN.
    // Only the latest position counts, so a finger that moves back toward the start reads as a
    // smaller move.
    if (dx > touchSlop && dx > dy) {
      return MotionIntent.HORIZONTAL_SCROLL;
    }
    if (dy > touchSlop) {
      return MotionIntent.VIRTICAL_SCROLL;
    }
    return MotionIntent.UNKNOWN;
  }

  /** Drops the tracked movements; the next getVelocityTracker starts empty. */
  public void reset() {
    if (velocityTracker != null) {
      velocityTracker.recycle();
      velocityTracker = null;
    }
  }

  public VelocityTracker getVelocityTracker() {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    return velocityTracker;
  }
}
