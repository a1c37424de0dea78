/*
 * Builds a vertical list with one NewsItemView per news item. Each row gets its position, the
 * shared click listener and an entry in a GUID lookup table; a null or empty list shows a centred
 * no-articles message instead. A row passed to setSelectedNewsItem is scrolled into view on the
 * next layout pass and then cleared, so each request applies once. The factory also builds the
 * drawing cache after filling the list.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This is the container for NewsItemViews. It displays each NewsItem as a
 * NewsItemView inflated from news_item_layout.xml, or a message when there are
 * no articles. The view is LinearLayout.
 */
public class NewsSectionView extends LinearLayout {
    /**
     * Maps each item's GUID to its row for getNewsItemView; a repeated GUID replaces the earlier
     * entry, though both rows stay in the list.
     */
    private Hashtable<String, NewsItemView> newsItemViewsByGuid =
            new Hashtable<String, NewsItemView>();

    /**
     * Pending scroll target, used and cleared by onLayout.
     */
    private NewsItemView selectedView;

    public NewsSectionView(Context context) {
        super(context);
    }

    public NewsSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedNewsItem(NewsItemView selectedView) {
        this.selectedView = selectedView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (null != selectedView) {
            // Request parent to make sure selected view is in the scrollable
            // range.
            int index = selectedView.getIndex();
            // Takes every row to be as tall as the selected one: with 80-pixel rows, index 3
            // covers 240 to 320.
            int positionTop = index * (selectedView.getHeight());
            int positionBottom = (index + 1) * (selectedView.getHeight());
            Rect selectedItemRect =
                    new Rect(0, positionTop, selectedView.getWidth(), positionBottom);
            // The true argument asks for an immediate scroll rather than an animated one.
            getParent().requestChildRectangleOnScreen(this, selectedItemRect, true);
            getParent().requestChildFocus(this, selectedView);
            selectedView = null;
        }
    }

    /**
     * Creates the view for the given news items and caches its drawing.
     */
    public static NewsSectionView
            createNewsSectionView(Context context, ArrayList<NewsItem> newsItems,
                    View.OnClickListener onClickListener) {
        NewsSectionView newsSectionView =
                (NewsSectionView) LayoutInflater.from(context).inflate(R.layout.news_section_frame,
                        null);
        newsSectionView.refreshData(newsItems, onClickListener);

        // The cache is built as soon as the rows are added, before this view has a parent.
        newsSectionView.setDrawingCacheEnabled(true);
        newsSectionView.buildDrawingCache();

        newsSectionView.setAnimationCacheEnabled(true);
        return newsSectionView;
    }

    private void refreshData(ArrayList<NewsItem> newsItems, View.OnClickListener onClickListener) {
        if ((newsItems == null) || (newsItems.size() == 0)) {
            TextView noarticles = new TextView(getContext());
            noarticles.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT));
            noarticles.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            noarticles.setText(getContext().getString(R.string.no_acticles));
            // The 50-pixel top padding moves the message down from the top edge.
            noarticles.setPadding(0, 50, 0, 0);
            this.addView(noarticles);
        } else {
            int index = 0;
            for (NewsItem newsItem : newsItems) {
                NewsItemView newsItemView = NewsItemView.createNewsItemView(getContext(), newsItem);
                // Indexes count from 0 in list order, matching the position onLayout computes.
                newsItemView.setIndex(index++);
                newsItemView.setOnClickListener(onClickListener);
                // Hashtable rejects null keys, so an item without a GUID throws here.
                newsItemViewsByGuid.put(newsItem.getGuid(), newsItemView);
                this.addView(newsItemView);
            }
        }
        this.invalidate();
    }

    public NewsItemView getNewsItemView(String guid) {
        // Returns null for a GUID with no row, including every GUID when the no-articles message
        // is shown.
        return newsItemViewsByGuid.get(guid);
    }
}
