/*
 * Shows one news item as a row inflated from news_item_layout, which holds a text-only layout and
 * a variant with a thumbnail. createNewsItemView fills the text-only views through refreshData.
 * When the item has a thumbnail, updateImage fills the image variant and swaps which of the two is
 * visible. The index set by the owning list lets NewsSectionView work out where the row sits.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.view;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;

/**
 * This is the summary view for each NewsItem in a NewsSectionView with a list
 * of such views. A NewsItemView object contains a NewsItem as a data holder,
 * with other properties relevent to display. These NewsItemViews are displayed
 * in the NewsSectionView.
 */
public class NewsItemView extends LinearLayout {
    private TextView titleView;
    private TextView snippetView;
    private NewsItem newsItem;
    private ImageView imageView;
    private int index;

    public NewsItemView(Context context) {
        this(context, null);
    }

    public NewsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The layout's root must be a NewsItemView for the cast to succeed; it is inflated without a
     * parent, so its final layout params come from the view that adds it.
     */
    public static NewsItemView createNewsItemView(Context context, NewsItem newsItem) {
        NewsItemView newsItemView =
                (NewsItemView) LayoutInflater.from(context)
                        .inflate(R.layout.news_item_layout, null);
        newsItemView.refreshData(newsItem);
        newsItemView.setEnabled(true);
        return newsItemView;
    }

    public NewsItem getNewsItemData() {
        return newsItem;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * refreshData must run first, because this reads the stored item for the title and snippet.
     */
    public void updateImage(Uri image) {
        if (null != image) {
            imageView = (ImageView) findViewById(R.id.NewsImageView);
            try {
                imageView.setImageURI(image);
            } catch (OutOfMemoryError e) {
                Log.w("Genie", "Image too large: " + image);
                return;
            }
            titleView = (TextView) findViewById(R.id.NewsTitleTextViewWithImage);
            titleView.setText(newsItem.getTitle());
            snippetView = (TextView) findViewById(R.id.NewsSnippetTextViewWithImage);
            snippetView.setText(newsItem.getSource() + " - "
                    + getLocaleDateTime(newsItem.getTimestamp()));

            // INVISIBLE hides the text-only layout but keeps its space in the row.
            findViewById(R.id.NewsItemView).setVisibility(View.INVISIBLE);
            findViewById(R.id.NewsItemViewWithImage).setVisibility(View.VISIBLE);
            invalidate();
        }
    }

    private void refreshData(NewsItem newsItem) {
        this.newsItem = newsItem;
        titleView = (TextView) findViewById(R.id.NewsTitleTextView);
        titleView.setText(newsItem.getTitle());
        snippetView = (TextView) findViewById(R.id.NewsSnippetTextView);
        snippetView.setText(newsItem.getSource() + " - "
                + getLocaleDateTime(newsItem.getTimestamp()));
        // A null thumbnail leaves only the text-only layout filled.
        if (null != newsItem.getThumbnailUri()) {
            updateImage(newsItem.getThumbnailUri());
        }
    }

    /**
     * Timestamps within the last 24 hours get a relative time in minute steps; older or future
     * timestamps get an abbreviated date and time without the year.
     */
    private String getLocaleDateTime(long timestamp) {
        Context context = GenieApplication.getContext();
        long now = System.currentTimeMillis();

        if ((now - DateUtils.DAY_IN_MILLIS) < timestamp && timestamp <= now) {
            return DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.MINUTE_IN_MILLIS)
                    .toString();
        } else {
            return DateUtils.formatDateTime(context, timestamp,
                    (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_YEAR));
        }
    }
}
