package com.google.android.apps.genie.geniewidget.openmeteo.view;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;

/**
 * Responsible for building content view for news.
 * 
 */
public class NewsContentViewBuilder extends ViewBuilder<WebView> {

    /**
     * The GUID for the news item that is requested most recently.
     */
    private String requestedNewsGuid;

    /**
     * The WebView used to render news.
     */
    private WebView webView;

    /**
     * The application.
     */
    private GenieApplication genie;

    /**
     * NOTE: resourceName is the GUID for the news it is supposed to render by
     * the content view.
     */
    public NewsContentViewBuilder(Context context, View waitingView) {
        super(context, null, null);

        webView = new NewsContentView(context, waitingView);
        genie = (GenieApplication) context.getApplicationContext();
    }

    /**
     * Request of a new news.
     * 
     * @param guid
     *            The GUID of the news item.
     * @param locationUrl
     *            The URL of the news item.
     */
    public void requestNews(String guid, String locationUrl) {
        // Must be called before buildView, or equalsIgnoreCase is called on a null GUID.
        requestedNewsGuid = guid;
        requestedNewsUrl = locationUrl;
    }

    private String requestedNewsUrl;

    /**
     * {@inheritDoc}
     */
    @Override
    public WebView buildView() {
        // The same GUID as the last load (ignoring case) returns the view without reloading.
        if (requestedNewsGuid.equalsIgnoreCase(resourceName)) {
            return webView;
        } else {
            String cacheLocation = genie.getPrefetchHelper().getCacheLocation(requestedNewsGuid);
            if (cacheLocation != null) {
                StringBuffer urlBuffer = new StringBuffer();

                urlBuffer.append("file://");
                urlBuffer.append(cacheLocation);
                webView.loadUrl(urlBuffer.toString());
            } else {
                webView.loadUrl(requestedNewsUrl);
            }

            // Remember which news item is loaded so the same request
            // doesn't load the view again.
            resourceName = requestedNewsGuid;

            return webView;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isStale() {
        // Always stale; buildView itself skips the reload when the GUID is unchanged.
        return true;
    }
}
