package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Downloads a resource and rewrites all the links on the resources.
 */
public class RecursiveDownloader implements ResourceResolver {
    /**
     * A fetched resource whose own links still have to be rewritten.
     */
    private class DownloadItem {
        private String url;
        private String path;
        private String encoding;

        public DownloadItem(String url, String path, String encoding) {
            this.url = url;
            this.path = path;
            this.encoding = encoding;
        }

        public String getUrl() {
            return this.url;
        }
        
        public String getPath() {
            return this.path;
        }

        public String getEncoding() {
            return this.encoding;
        }
    }

    private ResourceDownloader downloader;
    private ResourceConverter converter;
    private int serial = 1;
    /**
     * Maps absolute URLs, both the requested one and the final one after a redirect, to the local
     * file name of the copy.
     */
    private HashMap<String, String> downloaded;
    private LinkedList<DownloadItem> queue;
    private File tempDir;

    // Stops the recursive download when set.
    boolean abort = false;

    boolean absolutePath;
    boolean crossSite;
    /**
     * The number of new downloads still allowed. Cache hits do not use it up.
     */
    int limit;

    public RecursiveDownloader(ResourceDownloader downloader, ResourceConverter converter) {
        this.downloader = downloader;
        this.converter = converter;
    }

    /**
     * Resolves link against url. Returns either the absolute URL, when the link stays remote, or
     * the bare file name of the local copy.
     */
    public String convertResource(String url, String link, String defaultEncoding, boolean download) {
        String result;

        URL baseUrl, fullUrl;

        try {
            baseUrl = new URL(url);
            fullUrl = new URL(baseUrl, link);
        }
        catch (MalformedURLException e) {
            // A link that cannot be parsed is returned unchanged.
            return link;
        }

        if (!download) {
            result = fullUrl.toString();
        } else if (this.limit <= 0) {
            result = fullUrl.toString();
        } else if (!this.crossSite  && link.indexOf(':') > 0 && (link.indexOf('?') == -1 || link.indexOf(':') < link.indexOf('?'))
                && (!this.absolutePath 
                          || !baseUrl.getHost().equals(fullUrl.getHost()) 
                          || !baseUrl.getProtocol().equals(fullUrl.getProtocol()))) { 
            result = fullUrl.toString();
        } else if (!this.absolutePath && link.length() > 0 && link.charAt(0) == '/') {
            result = fullUrl.toString();
        } else {
            if (downloaded.containsKey(fullUrl.toString())) { // Contains key, use
                // previously downloaded
                // one
                result = downloaded.get(fullUrl.toString());
            } else { // Does not contain key, lets get the resource
                // Prefix each resource with "res" followed by a serial number.
                String tempName = "res" + (this.serial++); 
                ResourceDownloader.ResourceInfo info;
                try {
                    info = this.downloader.download(fullUrl.toString(), url, tempDir.getAbsolutePath(), tempName);
                }
                catch (IOException e) {
                    // Keep the original link if the download failed.
                    result = fullUrl.toString();
                    return result;
                }
                 catch (URISyntaxException e) {
                    result = fullUrl.toString();
                    return result;
                }

                // A resource with unknown encoding inherits the encoding passed in by the caller.
                if (info.encoding == null)
                    info.encoding = defaultEncoding;

                this.queue.add(new DownloadItem(info.url, info.path, info.encoding));

                // Only the file name is returned, so rewritten links are relative. getFinalPath
                // puts every file directly in the output directory under the same name.
                result = new File(info.path).getName();
                this.downloaded.put(fullUrl.toString(), result);

                // Ensure that we don't download the resource twice.
                if (!info.url.equals(fullUrl.toString()))
                    this.downloaded.put(info.url, result);
                this.limit--;
            }
        }

        return result;
    }

    private static String getFinalPath(String tempPath, String dir) {
        File temp = new File(tempPath);
        File finalFile = new File(dir, temp.getName());
        return finalFile.getAbsolutePath();
    }

    /**
     * Download url points to and recursively download all resources included
     * from other links.
     * 
     * @param url
     *            url to download
     * @param dir The directory of the downloaded files.
     * @param prefix
     *            prefix for temporary file name
     * @param linkLimit
     *            maximum of links to follow
     * @param absolutePath
     *            Indicates if absolute pathname should be downloaded.
     * @param crossSite
     *            Indicates if resources from other servers should be
     *            downloaded.
     * 
     * @return Absolute path of downloaded main file
     * 
     * @throws IOException
     *             Thrown if an IO error occurs.
     */
    public String download(String url, String dir, String prefix, int linkLimit, boolean absolutePath, boolean crossSite) throws IOException, URISyntaxException {
        // All state is reset on every call, so one instance must run only one download at a time.
        this.serial = 1;
        this.limit = linkLimit;
        this.crossSite = crossSite;
        this.absolutePath = absolutePath;
        this.queue = new LinkedList<DownloadItem>();
        this.downloaded = new HashMap<String, String>();

        // Download into a temporary directory.
        this.tempDir = new File(dir, "_temp");
        // The result of mkdir is ignored, so an existing "_temp" directory is reused.
        this.tempDir.mkdir();
                
        // Download the main file and add all links to the queue.
        ResourceDownloader.ResourceInfo main = this.downloader.download(url, null, this.tempDir.getAbsolutePath(), prefix);
        // The main file defaults to ISO-8859-1, and linked resources with unknown encoding inherit
        // it via defaultEncoding.
        if (main.encoding == null)
            main.encoding = "ISO-8859-1";

        String mainFile = getFinalPath(main.path, dir);
        // Converting calls back into convertResource, which fills the queue. Each queued item may
        // add more, so the traversal is breadth first.
        this.converter.convert(main.url, main.path, mainFile, main.encoding, this);

        // Download all extra item.
        while (this.queue.size() != 0 && !this.abort) {
            DownloadItem item = this.queue.poll();

            this.converter.convert(item.getUrl(), item.getPath(), getFinalPath(item.getPath(), dir), item.getEncoding(), this);
        }
        
        // Remove the temporary directory.
        this.tempDir.delete();

        return mainFile;
    }
}
