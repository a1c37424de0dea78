/*
 * Ties a waiting view to this WebView's page loads through its WebViewClient: the view appears at
 * each page start and is removed from the layout at each finish.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView for a news page that shows its waiting view while a page loads and hides it once the
 * page has loaded.
 */
public class NewsContentView extends WebView {

  public NewsContentView(Context context, final View waitingView) {
    super(context);
    setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // This runs for every page load in this view, including links followed inside it, not only
        // the first one.
        waitingView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        waitingView.setVisibility(View.GONE);
      }
    });
  }
}
