/*
 * Shows a horizontal strip of tabs inside a scrollable FlingableLinearLayout, with left and right
 * indicators for tabs hidden off either edge. addTab binds the child views on its first call, then
 * records each tab by uppercased name, by topic id and in insertion order. A click notifies the
 * TabSelectedListener, marks the tab selected and scrolls the strip to centre it; giving a tab
 * focus also centres it. Measuring with an unbounded width yields the full strip width, and layout
 * uses it to decide whether scrolling is needed, compute tab positions and centre the selected tab
 * again.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.apps.genie.geniewidget.openmeteo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class TabView extends RelativeLayout implements View.OnClickListener,
        View.OnFocusChangeListener, FlingableLinearLayout.OnScrollListener {

  public static interface TabSelectedListener {
    public void onTabSelected(View tab);
  }

  /**
   * Used as the container's scroll margins and as the extra offset when centring the first or last
   * tab.
   */
  private static final int SCROLLING_PIXELS = 5;

  /**
   * Keyed by uppercased name, so a repeated name replaces the earlier entry while listTabs keeps
   * both.
   */
  private Hashtable<String, Tab> tabs = new Hashtable<String, Tab>();

  private HashSet<String> tabIds = new HashSet<String>();

  private Tab selectedTab;

  private View leftScrollIndicator;

  private View rightScrollIndicator;

  private FlingableLinearLayout tabContainer;

  private Drawable leftButtonBackground;

  private Drawable rightButtonBackground;

  private Tab firstAddedTab;

  /**
   * Stays null when only one tab has been added, so no end background is applied.
   */
  private Tab lastAddedTab;

  private TabSelectedListener tabSelectedListener;

  private List<Tab> listTabs = new ArrayList<Tab>();

  /**
   * Refreshed on each layout from the container; it gates the indicators and the fling on release.
   */
  private boolean needScroll;

  private int measuredWidth;

  /**
   * Full natural width of the strip, compared with measuredWidth, the visible width.
   */
  private int measuredChildWidth;

  public TabView(Context context) {
    super(context);
  }

  public TabView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public static TabView createTabView(Context context) {
    return (TabView) LayoutInflater.from(context).inflate(R.layout.tab_view_container_layout, null);
  }

  public Tab addTab(String tabName, String topicId) {
    // Child views are looked up on the first addTab rather than in a constructor.
    if (tabContainer == null) {
      initChildViews();
    }
    Tab newTab = (Tab) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, null);
    tabName = tabName.toUpperCase();
    newTab.setText(tabName);
    newTab.setOnClickListener(this);
    newTab.setOnFocusChangeListener(this);
    // The index equals the child count before insertion, so tabs are numbered from 0 in order.
    newTab.setIndex(tabContainer.getChildCount());
    newTab.setExtra(topicId);

    tabContainer.addView(newTab);

    tabs.put(tabName, newTab);
    tabIds.add(topicId);
    listTabs.add(newTab);

    // Remember first and last added tab
    if (firstAddedTab == null) {
      firstAddedTab = newTab;
    } else {
      lastAddedTab = newTab;
    }

    return newTab;
  }

  private void initChildViews() {
    tabContainer = (FlingableLinearLayout) findViewById(R.id.TabContainer);
    leftScrollIndicator = findViewById(R.id.LeftScrollIndicator);
    rightScrollIndicator = findViewById(R.id.RightScrollIndicator);
    leftButtonBackground = this.getContext().getResources()
            .getDrawable(R.drawable.menubar_btn_left_selector);
    rightButtonBackground = this.getContext().getResources()
            .getDrawable(R.drawable.tab_background_last);

    tabContainer.setOnScrollListener(this);
    tabContainer.setLeftScrollMargin(SCROLLING_PIXELS);
    tabContainer.setRightScrollMargin(SCROLLING_PIXELS);
  }

  public void setTabViewListener(TabSelectedListener listener) {
    this.tabSelectedListener = listener;
  }

  public Tab getTab(int i) {
    return listTabs.get(i);
  }

  public HashSet<String> getTabIds() {
    return this.tabIds;
  }

  public int getTabCount() {
    return tabContainer.getChildCount();
  }

  public void selectDefaultTab() {
    simulateClick(selectedTab != null ? selectedTab : firstAddedTab);
  }

  public void simulateClick(Tab selectedTab) {
    onClick(selectedTab);
  }

  public void setSelectedTab(Tab selectedTab) {
    // Selecting the already selected tab leaves the selection state alone but still scrolls to it.
    if (this.selectedTab != selectedTab) {
      if (this.selectedTab != null) {
        this.selectedTab.setSelected(false);
      }
      selectedTab.setSelected(true);
      this.selectedTab = selectedTab;
    }
    scrollToTab(this.selectedTab);

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int childWidthMeasureSpec;

    if (lastAddedTab != null) {
      lastAddedTab.setBackgroundDrawable(rightButtonBackground);
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // MeasureSpec.UNSPECIFIED
    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    tabContainer.measure(childWidthMeasureSpec, heightMeasureSpec);
    measuredWidth = getMeasuredWidth();
    measuredChildWidth = tabContainer.getMeasuredWidth();
  }

  public boolean onInterceptTouchEvent(MotionEvent ev) {
    int action = ev.getAction();
    // The fling happens only on release and only when scrolling is needed; returning false still
    // passes touches to the tabs.
    if (needScroll && action == MotionEvent.ACTION_UP) {
      tabContainer.fling();
    }
    return false;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    needScroll = tabContainer.isScrollable();
    if (needScroll) {
      showIndicator();
      // Tab positions must be computed before scrollToTab reads them.
      calculateTabsPos();
      scrollToTab(selectedTab);
    } else {
      showIndicator();
    }
  }

  private void showIndicator() {
    if (needScroll) {
      int scrollX = tabContainer.getScrollX();
      if (scrollX > 0) {
        if (leftScrollIndicator.getVisibility() != VISIBLE) {
          leftScrollIndicator.setVisibility(VISIBLE);
        }
        // Brought to the front so the indicator draws over the tabs.
        bringChildToFront(leftScrollIndicator);
      } else {
        if (leftScrollIndicator.getVisibility() != INVISIBLE) {
          leftScrollIndicator.setVisibility(INVISIBLE);
        }
      }

      // Content remaining to the right: a 900-pixel strip in a 480-pixel view at scrollX 300
      // leaves 120, so the right indicator shows.
      if (measuredChildWidth - measuredWidth - scrollX > 0) {
        if (rightScrollIndicator.getVisibility() != VISIBLE) {
          rightScrollIndicator.setVisibility(VISIBLE);
        }
        bringChildToFront(rightScrollIndicator);
      } else {
        if (rightScrollIndicator.getVisibility() != INVISIBLE) {
          rightScrollIndicator.setVisibility(INVISIBLE);
        }
      }
    } else {
      if (leftScrollIndicator.getVisibility() != INVISIBLE) {
        leftScrollIndicator.setVisibility(INVISIBLE);
      }
      if (rightScrollIndicator.getVisibility() != INVISIBLE) {
        rightScrollIndicator.setVisibility(INVISIBLE);
      }
    }
  }

  public void onClick(View v) {
    Tab tab = (Tab) v;
    // The listener is told before the selection changes.
    if (tabSelectedListener != null) {
      tabSelectedListener.onTabSelected(v);
    }
    setSelectedTab(tab);
  }

  private void scrollToTab(Tab tab) {
    int backwardMovement = getMovementForShowingInViewPort(tab);
    if (backwardMovement != 0) {
      doScrolling(backwardMovement);
    }
  }

  private void doScrolling(int backwardMovement) {
    // A positive movement scrolls back toward the start of the strip.
    tabContainer.scrollBy(-backwardMovement, 0);
    tabContainer.invalidate();
  }

  public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      Tab tab = (Tab) v;
      scrollToTab(tab);
    }
  }

  private void calculateTabsPos() {
    int currentTabPos = 0;
    final int n = tabContainer.getChildCount();
    for (int i = 0; i < n; i++) {
      Tab tab = (Tab) tabContainer.getChildAt(i);
      // Each tab returns the running offset at which the next tab starts, along with its first and
      // last flags.
      currentTabPos = tab.calculatePosition(currentTabPos, i == 0, i == n - 1);
    }
  }

  private int getMovementForShowingInViewPort(Tab tab) {
    final int scrollX = tabContainer.getScrollX();
    int portViewCenter = scrollX + tabContainer.getWidth() / 2;
    final int tabCenter = (tab.getRightPos() - tab.getLeftPos()) / 2 + tab.getLeftPos();
    int distanceOfDifference = (portViewCenter - tabCenter);
    // Example: scrollX 0 and width 480 give a centre of 240; a last tab spanning 500–700 has
    // centre 600, so -360 - 5 = -365 and doScrolling scrolls right by 365.
    if (distanceOfDifference < 0 && tab.isLast()) {
      distanceOfDifference -= SCROLLING_PIXELS;
    } else if (distanceOfDifference > 0 && tab.isFirst()) {
      distanceOfDifference += SCROLLING_PIXELS;
    }
    return distanceOfDifference;
  }

  public void onScrollChanged(int dx, int dy, int oldx, int oldy) {
    showIndicator();
  }

  public String toString() {
    return listTabs + " selected: " + selectedTab;
  }
}
