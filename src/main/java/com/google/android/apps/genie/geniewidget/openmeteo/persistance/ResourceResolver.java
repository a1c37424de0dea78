package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

/**
 * Interface for providing the needed resources when converting an HTML file.
 */
public interface ResourceResolver {
    /**
     * Returns the text to put in place of resourceUrl. When shouldDownload is false, the link is
     * only made absolute.
     */
    String convertResource(String parentUrl, String resourceUrl, String encoding, boolean shouldDownload); 
}
