/*
 * Saves a page URL and a local copy of the page into a given directory. retrieve writes the URL to
 * url.txt and then has a RecursiveDownloader fetch the page, with or without its linked resources.
 * The name the downloader returns and the outcome are kept in fields, and getCacheName reads the
 * name after the call.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.services;

import com.google.android.apps.genie.geniewidget.openmeteo.persistance.ApacheResourceDownloader;
import com.google.android.apps.genie.geniewidget.openmeteo.persistance.DefaultResourceConverter;
import com.google.android.apps.genie.geniewidget.openmeteo.persistance.RecursiveDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Retrieves web content into a local cache directory.
 */
public class ContentRetriever {
  private String cacheName;
  private RetrievalResult result;
  
  public enum RetrievalResult {
    SUCCEESSFUL, FAILED, ABORTED
  }

  private final RecursiveDownloader downloader =
  new RecursiveDownloader(new ApacheResourceDownloader(), new DefaultResourceConverter());

  /**
   * Retrieves content with the given URL to the given directory.
   */
  public RetrievalResult retrieve(String url, String outputDirectory, boolean downloadResources) {
    // Both fields are reset on each call, so a failed retrieve leaves getCacheName returning null.
    this.cacheName = null;
    this.result = RetrievalResult.ABORTED;

    /* Save the url */
    FileOutputStream urlOutputStream = null;
    // Any IOException, including one from opening url.txt in a missing directory, or a
    // URISyntaxException from the download, sets the result to FAILED.
    try {
      File urlFile = new File(outputDirectory, "url.txt");
      urlOutputStream = new FileOutputStream(urlFile);
      // The URL is written as UTF-8 bytes with no trailing newline.
      urlOutputStream.write(url.getBytes("utf-8"));

      /* Parse the web page and save the HTML resources */
      int linkLimit = 0;
      if (downloadResources) {
        linkLimit = 100;
      }
      this.cacheName = this.downloader.download(url,
          outputDirectory, "index", linkLimit, true, false);

      result = RetrievalResult.SUCCEESSFUL;

    } catch (IOException e) {
      result = RetrievalResult.FAILED;
    } catch (URISyntaxException e) {
      result = RetrievalResult.FAILED;
    }finally{
      // Errors while closing are ignored so they cannot replace the result already set.
      try{
        if (urlOutputStream != null) {
          urlOutputStream.close();
        }
      }catch(IOException e){
      }
    }
    
    return result;
  }
  
  public String getCacheName() {
    return cacheName;
  }
}
