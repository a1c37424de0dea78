package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Interface for downloading fresh resources.
 */
public interface ResourceDownloader {
    /**
     * Filled by download. url may differ from the requested URL. The file name in path is used
     * directly as the rewritten link, so it must be unique in the directory. A null encoding is
     * replaced by the caller.
     */
    public static class ResourceInfo {
        /**
         * Final url of the resource.
         */
        public String url;

        /**
         * Content type of the resource.
         */
        public String contentType;

        /**
         * Path to the downloaded resource.
         */
        public String path;

        /**
         * Encoding of the resource or null if the encoding is unknown.
         */
        public String encoding;
    }

    /**
     * Downloads or fetches data from a resource.
     * 
     * @param url
     *            URL to download
     * @param referrer
     *            Referrer URL.
     * @param dir Directory of the temporary file.
     * @param fileName
     *            file name prefix for the downloaded file
     * 
     * @return File information.
     * 
     * @throws IOException
     *             Thrown if there is an IO error.
     */
    ResourceInfo download(String url, String referrer, String dir, String fileName) throws IOException, URISyntaxException;
}
