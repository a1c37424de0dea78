/*
 * Presents pages side by side in a FlingableLinearLayout, each page sized to this view, so page n
 * starts at scroll x = n * width. setTotalPages creates empty PageView frames, and the
 * PageProvider fills a frame when it is shown or becomes a neighbour of the shown page. When a
 * finger is released, the view snaps to the nearest page or flings to the next page in the fling
 * direction. The container's scroll callback then fills the neighbours and notifies the
 * PageEventObserver once the scroll lands on a page boundary. onFinishInflate must run before
 * setTotalPages, and a PageProvider must be set before any page is shown.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.apps.genie.geniewidget.openmeteo.R;

import java.util.ArrayList;
import java.util.List;

public class ScrollPageView extends FrameLayout {

  /**
   * Receives an empty PageView to fill with content; the shown code ignores the boolean result.
   */
  public interface PageProvider {
    public boolean requestPage(PageView pageView);
  }

  public interface PageEventObserver {
    public void onPageShown(PageView pageView);
  }

  private PageProvider pageProvider;

  private FlingableLinearLayout pageContainer;

  /**
   * Last page passed to showPage or flingToPage; onLayout shows it again when the layout changes.
   */
  private int curPageNumber;

  private final List<PageView> pages = new ArrayList<PageView>();

  private View.OnFocusChangeListener focusChangeListener;

  private FlingableLinearLayout.OnScrollListener scrollListener;

  /**
   * Page requested while the width was still zero; the first layout scrolls to it.
   */
  private int firstShownPageNumber;

  /**
   * Cleared by the first layout or by the first showPage(0), whichever comes first, so the pending
   * initial scroll is applied only once.
   */
  private boolean isPageFirstShown = true;

  private PageEventObserver pageEventObserver;

  public ScrollPageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setPageProvider(PageProvider pageProvider) {
    this.pageProvider = pageProvider;
  }

  public void setPageEventObserver(PageEventObserver observer) {
    this.pageEventObserver = observer;
  }

  /**
   * This API need to be called before onLayout() is invoked
   */
  public void setTotalPages(int numberOfPages) {
    // Giving focus to a page frame scrolls straight to that page, without a fling.
    focusChangeListener = new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          PageView pageView = (PageView) v;
          showPage(pageView.getPageNumber());
        }
      }
    };

    for (int i = 0; i < numberOfPages; i++) {
      PageView pageView = (PageView) LayoutInflater.from(getContext()).inflate(
              R.layout.page_frame, null);
      // Lets the frame take focus before its children, so the focus listener above sees the page
      // itself.
      pageView.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
      pageView.setPageNumber(i);
      pageView.setOnFocusChangeListener(focusChangeListener);
      // pageContainer is assigned in onFinishInflate, which must therefore have run already.
      pageContainer.addView(pageView);

      pages.add(pageView);
    }
  }

  protected void onFinishInflate() {
    pageContainer = (FlingableLinearLayout) findViewById(R.id.ContentLinearLayout);
    pageContainer.setAlwaysDrawnWithCacheEnabled(true);
    pageContainer.setAnimationCacheEnabled(true);
    scrollListener = new FlingableLinearLayout.OnScrollListener() {

      @Override
      public void onScrollChanged(int dx, int dy, int oldx, int oldy) {
        int width = getMeasuredWidth();
        // Zero width means the view is not measured yet, so page 0 is treated as the page shown.
        if (width == 0) {
          preparePage(0);
          if (pageEventObserver != null) {
            pageEventObserver.onPageShown(pages.get(0));
          }
          return;
        } else if (dx % width == 0) {
          int pageNumber = dx / width;
          int numberOfPages = pages.size();
          // Clamps an overshoot past the end to the last page; with no pages nothing is reported.
          if (pageNumber >= numberOfPages) {
            if (numberOfPages > 0) {
              pageNumber = pages.size() - 1;
            } else {
              return;
            }
          }
          
          preparePage(pageNumber);
          if (pageEventObserver != null) {
            pageEventObserver.onPageShown(pages.get(pageNumber));
          }
        }
      }
    };
    pageContainer.setOnScrollListener(scrollListener);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int measuredWidth = 0;
    int measuredHeight = 0;
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    // Pages and the container are measured only under an EXACTLY width; the container is then
    // pages * width wide, e.g. 3 * 480 = 1440.
    if (widthMode == MeasureSpec.EXACTLY) {
      measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
      measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

      // Set page dimensions
      for (PageView view : pages) {
        view.setPageDimension(measuredWidth, measuredHeight);
      }

      // Measure the page container
      pageContainer.measure(
              MeasureSpec.makeMeasureSpec(pages.size() * measuredWidth, MeasureSpec.EXACTLY),
              heightMeasureSpec);
    }

    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec
            .getSize(heightMeasureSpec));
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    int action = ev.getAction();
    if (action == MotionEvent.ACTION_UP) {
      int scrollX = pageContainer.getScrollX();
      FlingableLinearLayout.FlingDirection flingDirection = pageContainer.getFlingDirection();
      // With no fling, snap to whichever page is nearest.
      if (FlingableLinearLayout.FlingDirection.NONE == flingDirection) {
        scrollToPage(scrollX);
      } else {
        int pageNumber;
        // A LEFT fling moves on to the next higher page index.
        if (FlingableLinearLayout.FlingDirection.LEFT == flingDirection) {
          pageNumber = getRightPageNum(scrollX);
        } else {
          pageNumber = getLeftPageNum(scrollX);
        }
        if (pageNumber >= 0) {
          flingToPage(pageNumber);
        }
      }
    }
    return false;
  }

  /**
   * Left scrolling by finger, when the user swipes the PageContainer to the RIGHT side, the page
   * shown will also move to the RIGHT side.
   */
  private int getLeftPageNum(int scrollX) {
    int width = getMeasuredWidth();
    // Integer division truncates toward zero: with width 480, scrollX 600 gives 1, scrollX 480
    // gives 0, and scrollX 0 gives 0.
    return (scrollX - 1) / width;
  }

  /**
   * Right scrolling by finger, when the user swipes the PageContainer to the LEFT side, the page
   * shown will also move to the LEFT side.
   */
  private int getRightPageNum(int scrollX) {
    int pageNum;
    int width = getMeasuredWidth();
    // With width 480, scrollX 600 gives page 2; -1 past the last page stops the fling.
    pageNum = scrollX / width + 1;
    if (pageNum >= pages.size()) {
      pageNum = -1;
    }
    return pageNum;
  }

  private void scrollToPage(int scrollX) {
    int width = getMeasuredWidth();
    // Rounds to the nearest page: with width 480, scrollX 700 gives 940/480 = 1, and scrollX 730
    // gives 2.
    int pageNum = (width / 2 + scrollX) / width;
    showPage(pageNum, true);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // The container gets this view's bounds; its wider content is reached by scrolling.
    pageContainer.layout(0, 0, right - left, bottom - top);
    if (isPageFirstShown) {
      isPageFirstShown = false;
      pageContainer.scrollTo(firstShownPageNumber * getMeasuredWidth(), pageContainer.getScrollY());
    }
    // A layout change can alter the width, so the scroll offset is recomputed for the current
    // page.
    if (changed) {
      showPage(curPageNumber);
    }
  }

  public PageView getPage(int pageNum) {
    return pages.get(pageNum);
  }

  public int getCurrentPage() {
    return curPageNumber;
  }

  public void showPage(int pageNum) {
    showPage(pageNum, false);
  }

  private void showPage(int pageNum, boolean fling) {
    curPageNumber = pageNum;
    // Content is requested only for an empty frame.
    if (pages.get(pageNum).getChildCount() == 0) {
      pageProvider.requestPage(pages.get(pageNum));
    }
    int width = getMeasuredWidth();
    // Before measurement the target is stored so onLayout can apply it.
    if (width != 0) {
      if (fling) {
        pageContainer.flingTo(pageNum * width);
      } else {
        pageContainer.scrollTo(pageNum * width, pageContainer.getScrollY());
      }
    } else {
      firstShownPageNumber = pageNum;
    }

    // Calls the scroll listener by hand so page 0 gets its neighbours prepared and the observer
    // notified even when no scroll takes place.
    if (isPageFirstShown && pageNum == 0) {
      isPageFirstShown = false;
      if (scrollListener != null) {
        int x = pageContainer.getScrollX();
        int y = pageContainer.getScrollY();
        scrollListener.onScrollChanged(x, y, x, y);
      }
    }
  }

  /**
   * Unlike showPage, this does not request content for the target page itself.
   */
  private void flingToPage(int pageNum) {
    curPageNumber = pageNum;
    int width = getMeasuredWidth();
    pageContainer.flingTo(pageNum * width);
  }

  /**
   * For curPage 3: if page 2 is empty it is filled and page 5 is cleared; if page 4 is empty it is
   * filled and page 1 is cleared.
   */
  private void preparePage(int curPage) {
    int left = curPage - 1;
    int right = curPage + 1;

    if (left >= 0 && pages.get(left).getChildCount() == 0) {
      pageProvider.requestPage(pages.get(left));

      removePage(right + 1);
    }
    if ((right < pages.size()) && pages.get(right).getChildCount() == 0) {
      pageProvider.requestPage(pages.get(right));

      removePage(left - 1);
    }

    // Relayout so newly filled pages are measured and placed.
    requestLayout();
  }

  private void removePage(int pageNumber) {
    // Out-of-range indices are ignored, so callers at the edges need no checks.
    if (pageNumber < 0 || pageNumber >= pages.size()) {
      return;
    }

    pages.get(pageNumber).removeAllViews();
  }
}
