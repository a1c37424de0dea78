/*
 * Fetches one web resource over HTTP with the Apache client and stores it as a file under a
 * caller-given directory. It returns a ResourceInfo holding the final URL, content type, charset
 * and absolute file path. download first loops over at most three GET requests, following 3xx
 * Location headers by hand. It then reads the response headers to pick a file extension: a
 * Content-Disposition attachment filename first, else the mimeMap lookup of the Content-Type, else
 * the extension of the final URL with any query string removed. isWithin checks that the chosen
 * file resolves inside the directory before the body is streamed to disk; mimeMap is filled once
 * in the static initializer and afterwards only read by download.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A ResourceDownloader using the Apache HTTP client.
 */
public class ApacheResourceDownloader implements ResourceDownloader {
  /**
   * Maps a bare media type, without parameters, to an extension without the leading dot, e.g.
   * "image/png" to "png". Lookups are exact, case-sensitive HashMap matches, so a header value
   * that differs from a key only in case finds nothing and falls through to the URL guess.
   */
  private static HashMap<String, String> mimeMap;
  
  /**
   * Attempts first to use the Content-Disposition field for file naming,
   * falling back to the "Content-Type" header, then finally the URL extension.
   * Any extension already existing on 'name' is preserved. 
   */
  @Override
  public ResourceInfo download(String url, String referrer, String dir, String name)
      throws ClientProtocolException, IOException, URISyntaxException {
    // Filled step by step: url only on a 2xx response, contentType and encoding while scanning
    // headers, and path after the body is written. Fields with no matching header stay unset.
    ResourceInfo info = new ResourceInfo();
    // Declared outside the loop so the response from the last pass is still available for the
    // header scan and the body copy after the loop.
    HttpResponse response;
    // Counts requests, not redirects. The do-while runs the body first and decrements afterwards
    // (3→2, 2→1, 1→0 stops), so at most three requests are made. That allows two redirects before
    // the third response must be a 2xx.
    int redirects = 3;
    do {
      // A fresh client on each pass, so no client state from one hop carries into the next.
      DefaultHttpClient httpclient = new DefaultHttpClient();
      // Parsing may throw URISyntaxException, which propagates to the caller. On later passes this
      // parses the absolute URL built from the previous Location header.
      URI uri = new URI(url);
      HttpGet request = new HttpGet(uri);

      // The parameters belong to this pass's request object, so they are reapplied on every
      // iteration.
      HttpParams params = request.getParams();
      // Both values are milliseconds: 30 seconds to connect and 30 seconds of read inactivity on
      // the socket before the request fails with an exception.
      HttpConnectionParams.setConnectionTimeout(params, 30000);
      HttpConnectionParams.setSoTimeout(params, 30000);
      // Redirects are followed by hand below.
      HttpClientParams.setRedirecting(params, false);

      // Added on every pass because each pass builds a new request. It identifies the client to
      // the server as a mobile browser.
      request.addHeader("User-Agent",
                        "Mozilla/5.0 (Linux; U; Android 1.5; en-us) AppleWebKit/528.5+ " +
                        "(KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1");
      // The Referer header is sent only when a referrer is given. The same caller value goes on
      // every hop, not the previous hop's URL.
      if (referrer != null) {
        request.addHeader("Referer", referrer);
      }

      // A NullPointerException or IllegalArgumentException thrown by execute is turned into a
      // plain IOException. Callers then see only the declared checked exceptions, but the original
      // exception and its message are dropped.
      try {
        response = httpclient.execute(request);
      } catch (java.lang.NullPointerException e) {
        throw new IOException(); // exception from Apache client
      } catch (java.lang.IllegalArgumentException e) {
        throw new IOException(); // exception from Apache client
      }
      // A null response ends the download with an IOException rather than a NullPointerException
      // further down.
      if (response == null) {
        throw new IOException();
      }
      // This check comes before the status check, so a response with no entity fails here even
      // when it is a 3xx that would otherwise be followed.
      if (response.getEntity() == null) {
        // A null entity means the file is empty.
        throw new IOException();
      }

      // Integer division groups statuses by class: 301/100 and 307/100 are both 3, 204/100 is 2,
      // and 404/100 is 4.
      int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode / 100 == 3) {
        // If there was a redirect, we'll try again at the redirected location.
        Header[] h = response.getHeaders("location");
        // Only the first Location header is used. A redirect with no Location header ends the
        // download with an IOException instead of being treated as a final response.
        if (h != null && h.length > 0) {
          url = (new URL(uri.toURL(), h[0].getValue())).toString();
        } else {
          throw new IOException();
        }
      } else if (statusCode / 100 == 2) {
        // If we had a success, we set info.url to the final redirected location.
        info.url = url;
        // url now holds the last location actually fetched, which is also the value the
        // URL-extension fallback reads further down.
        break;
      } else {
        // Neither a redirect nor a success, so we're done.
        break;
      }
    } while (--redirects > 0);
    // url is set only on a 2xx break. So this throws both when three redirects in a row use up the
    // budget and when the final status is neither 2xx nor 3xx, such as 404 or 500.
    if (info.url == null) {
      throw new IOException("Resource info had null url (redirect limit exceeded).");
    }

    // If Content-Disposition exists, then 'attachment' is in the list of elements for the method,
    // and the value for 'attachment' should be 'filename' and an associated value.
    String attachment = null;
    // Scans every header of the last response once. Names are compared case-insensitively, so
    // "Content-Type" and "content-type" are both recognized.
    for (Header h : response.getAllHeaders()) {
      // Content-Disposition and Content-Type are handled in this same single pass; other headers
      // are ignored.
      if (h.getName().compareToIgnoreCase("content-disposition") == 0) {
        for (HeaderElement e : h.getElements()) {
          // For "attachment; filename=report.pdf" the parser yields one element named "attachment"
          // with a filename parameter holding "report.pdf". An "inline" disposition is skipped, so
          // its filename is not used.
          if (e.getName().compareToIgnoreCase("attachment") == 0) {
            for (NameValuePair p : e.getParameters()) {
              if (p.getName().compareToIgnoreCase("filename") == 0) {
                  // If several filename parameters or Content-Disposition headers appear, the last
                  // one scanned wins.
                  attachment = p.getValue();
              }
            }
          }
        }
      } else if (h.getName().compareToIgnoreCase("content-type") == 0) {
        // Content-Type fills info whether or not an attachment name exists. It affects the
        // extension only when no attachment filename was found.
        for (HeaderElement e : h.getElements()) {
          // Content-Type should only ever have one element, with a
          // few parameters.  Example:
          // Content-Type=text/xhtml+xml; charset=UTF-8 
          info.contentType = e.getName();
          // e.getName() holds only the media type, so "text/html; charset=UTF-8" sets contentType
          // to "text/html" and encoding to "UTF-8". If the header carries several elements, the
          // last element's name is kept.
          for (NameValuePair p : e.getParameters()) {
            if (p.getName().compareToIgnoreCase("charset") == 0) {
              info.encoding = p.getValue();
            }
          }
        }
      }
    }
    // ext stays null when no source yields an extension, and the file is then named exactly name.
    String ext = null;
    // An attachment filename takes precedence over everything else. When one was found, the
    // content type and URL are not consulted, even if PathUtils finds no extension in it.
    if (attachment != null) {
      ext = PathUtils.getExtension(attachment);
    } else { 
      // The attachment name is null; see if the content type is recognized.
      if (info.contentType != null) {
        // This fetches the extension associated with a particular content type.
        ext = mimeMap.get(info.contentType);
      }
      // Reached when there was no Content-Type, or its media type is not a key in mimeMap, e.g.
      // "application/x-unknown".
      if (ext == null) {
        // There was no content type, or it wasn't recognized.
        // Make a best guess based on the URL extension.
        int pos = url.lastIndexOf('?');
        if (pos != -1) {
          // Query params can affect the extension--e.g., when our
          // mime parsing code looks at the extension, it will get
          // "ac?storyId=29172563&CMIP=ERSS_3049&BRD=1699" as the extension.
          //
          // So, we strip off the query params and get the correct
          // extension: "html"
          String newUrl = url.substring(0,pos);
          ext = PathUtils.getExtension(newUrl);
        } else {
          // Without a query string the whole final URL is passed on unchanged.
          ext = PathUtils.getExtension(url);
        }
      }
    }

    // Name our file, preserving any upstream ext we have.
    String fileName =
        (ext == null) ? name : (name + "." + ext);
    
    // name "img1" with ext "png" gives "img1.png", while name "photo.jpg" with ext "png" gives
    // "photo.jpg.png", because name is kept whole and ext is appended. Compound table values such
    // as "tar.gz" give "img1.tar.gz".
    File file = new File(dir, fileName);
    // Runs before anything is opened for writing and rejects names that leave dir through ".."
    // segments or separators. For example, dir "/data/cache" with name "../x" resolves to
    // "/data/x", which fails the check.
    if (!isWithin(new File(dir, ""), file)) {
      throw new IOException("Resource file name resolves outside of " + dir);
    }

    // Download the file and write it to disk.
    InputStream in = response.getEntity().getContent();
    // Opening the stream creates the file or truncates an existing one of the same name, so an
    // earlier download under that name is overwritten.
    OutputStream fileout = new FileOutputStream(file);
    
    // Copy buffer size only; the response body can be of any length and is copied in chunks of up
    // to 4096 bytes.
    byte[] buffer = new byte[4096];
    try {
      // read returns -1 at end of stream, which ends the loop. With a non-empty buffer, read
      // blocks until at least one byte is available, so a 0 result does not occur here.
      for (int numread = in.read(buffer); numread > 0; numread = in.read(buffer)) {
          fileout.write(buffer, 0, numread);
      }
    } finally {
      // Both streams are closed whether the copy finishes or throws, input first. An IOException
      // from the copy still reaches the caller after the closes.
      in.close();
      fileout.close();
    }
    
    // The path is recorded only after the whole body has been written. On any exception no
    // ResourceInfo is returned at all.
    info.path = file.getAbsolutePath();
    return info;
  }

  /**
   * Canonicalizes both paths, which resolves "..", "." and symbolic links, then tests for a path
   * prefix. Either canonicalization can throw IOException.
   */
  private static boolean isWithin(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    // The trailing separator stops a sibling directory with the same prefix from passing. Without
    // it "/data/cache2/f" would start with "/data/cache". A base already ending in a separator,
    // such as the root "/", is left as is.
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    // A file equal to the base directory itself does not pass, since its canonical path lacks the
    // trailing separator.
    return file.getCanonicalPath().startsWith(basePath);
  }

  static {
    // Populated once when the class is initialized, before any download call can read it. Keys are
    // media types only, with no parameters.
    mimeMap = new HashMap<String, String>();
    mimeMap.put("application/andrew-inset", "ez");
    mimeMap.put("application/annodex", "anx");
    mimeMap.put("application/atom+xml", "atom");
    mimeMap.put("application/bluefish-project", "bfproject");
    mimeMap.put("application/dicom", "dcm");
    mimeMap.put("application/docbook+xml", "docbook");
    mimeMap.put("application/ecmascript", "es");
    mimeMap.put("application/epub+zip", "epub");
    mimeMap.put("application/gnunet-directory", "gnd");
    mimeMap.put("application/illustrator", "ai");
    mimeMap.put("application/java-archive", "jar");
    mimeMap.put("application/javascript", "js");
    mimeMap.put("application/mathematica", "nb");
    mimeMap.put("application/mbox", "mbox");
    mimeMap.put("application/metalink+xml", "metalink");
    mimeMap.put("application/msword-template", "dot");
    mimeMap.put("application/msword", "doc");
    // A generic binary type still gets an extension, so such responses are saved as name.bin and
    // the URL fallback is not reached.
    mimeMap.put("application/octet-stream", "bin");
    mimeMap.put("application/oda", "oda");
    mimeMap.put("application/ogg", "ogx");
    mimeMap.put("application/pdf", "pdf");
    mimeMap.put("application/pgp-encrypted", "pgp");
    mimeMap.put("application/pgp-keys", "pkr");
    mimeMap.put("application/pgp-signature", "sig");
    mimeMap.put("application/pkcs10", "p10");
    mimeMap.put("application/pkcs7-signature", "p7s");
    mimeMap.put("application/pkix-pkipath", "pkipath");
    mimeMap.put("application/postscript", "ps");
    mimeMap.put("application/ram", "ram");
    mimeMap.put("application/rdf+xml", "rdf");
    mimeMap.put("application/relaxng", "rng");
    mimeMap.put("application/rss+xml", "rss");
    mimeMap.put("application/rtf", "rtf");
    mimeMap.put("application/sdp", "sdp");
    mimeMap.put("application/sieve", "siv");
    mimeMap.put("application/smil", "smil");
    mimeMap.put("application/x-7z-compressed", "7z");
    mimeMap.put("application/x-abiword", "abw");
    mimeMap.put("application/x-ace", "ace");
    mimeMap.put("application/x-alz", "alz");
    mimeMap.put("application/x-amipro", "sam");
    mimeMap.put("application/x-anjuta", "prj");
    mimeMap.put("application/x-aportisdoc", "pdb");
    mimeMap.put("application/x-applix-spreadsheet", "as");
    mimeMap.put("application/x-applix-word", "aw");
    mimeMap.put("application/x-archive", "a");
    mimeMap.put("application/x-arj", "arj");
    mimeMap.put("application/x-asp", "asp");
    mimeMap.put("application/x-awk", "awk");
    mimeMap.put("application/x-bcpio", "bcpio");
    mimeMap.put("application/x-bittorrent", "torrent");
    mimeMap.put("application/x-blender", "blend");
    mimeMap.put("application/x-btsnoop", "btsnoop");
    // Some values contain a dot, which gives compound file names such as name.tar.bz2 or
    // name.dvi.bz2.
    mimeMap.put("application/x-bzdvi", "dvi.bz2");
    mimeMap.put("application/x-bzip-compressed-tar", "tar.bz2");
    mimeMap.put("application/x-bzip", "bz2");
    mimeMap.put("application/x-bzpdf", "pdf.bz2");
    mimeMap.put("application/x-bzpostscript", "ps.bz2");
    mimeMap.put("application/x-cabri", "fig");
    mimeMap.put("application/x-cb7", "cb7");
    mimeMap.put("application/x-cbr", "cbr");
    mimeMap.put("application/x-cbz", "cbz");
    mimeMap.put("application/x-cd-image", "iso");
    mimeMap.put("application/x-cda", "cda");
    mimeMap.put("application/x-cdrdao-toc", "toc");
    mimeMap.put("application/x-chess-pgn", "pgn");
    mimeMap.put("application/x-chm", "chm");
    mimeMap.put("application/x-cisco-vpn-settings", "pcf");
    // Values keep their case, so this type yields a name ending in ".Z".
    mimeMap.put("application/x-compress", "Z");
    mimeMap.put("application/x-compressed-tar", "tar.gz");
    mimeMap.put("application/x-cpio", "cpio");
    mimeMap.put("application/x-csh", "csh");
    mimeMap.put("application/x-cue", "cue");
    mimeMap.put("application/x-dar", "dar");
    mimeMap.put("application/x-dbf", "dbf");
    mimeMap.put("application/x-dc-rom", "dc");
    mimeMap.put("application/x-deb", "deb");
    mimeMap.put("application/x-designer", "ui");
    mimeMap.put("application/x-desktop", "desktop");
    mimeMap.put("application/x-dia-diagram", "dia");
    mimeMap.put("application/x-drgeo", "fgeo");
    mimeMap.put("application/x-dvi", "dvi");
    mimeMap.put("application/x-e-theme", "etheme");
    mimeMap.put("application/x-ect", "ect");
    mimeMap.put("application/x-ees", "ees");
    mimeMap.put("application/x-egon", "egon");
    mimeMap.put("application/x-eio", "eio");
    mimeMap.put("application/x-eit", "eit");
    mimeMap.put("application/x-eiw", "eiw");
    mimeMap.put("application/x-fictionbook+xml", "fb2");
    // Several keys can share one value: both FictionBook types give "fb2", and the same holds for
    // jar, kexi, pdb, sub and others.
    mimeMap.put("application/x-fictionbook", "fb2");
    mimeMap.put("application/x-fluid", "fl");
    mimeMap.put("application/x-font-afm", "afm");
    mimeMap.put("application/x-font-bdf", "bdf");
    mimeMap.put("application/x-font-linux-psf", "psf");
    mimeMap.put("application/x-font-pcf", "pcf");
    mimeMap.put("application/x-font-snf", "snf");
    mimeMap.put("application/x-font-speedo", "spd");
    mimeMap.put("application/x-font-ttf", "ttf");
    mimeMap.put("application/x-font-ttx", "ttx");
    mimeMap.put("application/x-font-type1", "pfb");
    mimeMap.put("application/x-freemind", "mm");
    mimeMap.put("application/x-gameboy-rom", "gb");
    mimeMap.put("application/x-gba-rom", "gba");
    mimeMap.put("application/x-gedcom", "ged");
    mimeMap.put("application/x-genesis-rom", "gen");
    mimeMap.put("application/x-gettext-translation", "mo");
    mimeMap.put("application/x-glade", "glade");
    mimeMap.put("application/x-gnome-saved-search", "savedSearch");
    mimeMap.put("application/x-gnome-theme-package", "gtp");
    mimeMap.put("application/x-gnucash", "gnc");
    mimeMap.put("application/x-gnumeric", "gnumeric");
    mimeMap.put("application/x-gnuplot", "gp");
    mimeMap.put("application/x-go-sgf", "sgf");
    mimeMap.put("application/x-google-gadget", "gg");
    mimeMap.put("application/x-graphite", "gra");
    mimeMap.put("application/x-gz-font-linux-psf", "psf.gz");
    mimeMap.put("application/x-gzdvi", "dvi.gz");
    mimeMap.put("application/x-gzip", "gz");
    mimeMap.put("application/x-gzpdf", "pdf.gz");
    mimeMap.put("application/x-gzpostscript", "ps.gz");
    mimeMap.put("application/x-hcidump", "hcidump");
    mimeMap.put("application/x-hdf", "hdf");
    mimeMap.put("application/x-hwp", "hwp");
    mimeMap.put("application/x-hwt", "hwt");
    mimeMap.put("application/x-ica", "ica");
    mimeMap.put("application/x-icq", "icq");
    mimeMap.put("application/x-java-archive", "jar");
    mimeMap.put("application/x-java-jnlp-file", "jnlp");
    mimeMap.put("application/x-java-pack200", "pack");
    mimeMap.put("application/x-java", "class");
    mimeMap.put("application/x-jbuilder-project", "jpx");
    mimeMap.put("application/x-karbon", "karbon");
    mimeMap.put("application/x-kchart", "chrt");
    mimeMap.put("application/x-kcsrc", "kcsrc");
    mimeMap.put("application/x-kexi-connectiondata", "kexic");
    mimeMap.put("application/x-kexiproject-shortcut", "kexis");
    mimeMap.put("application/x-kexiproject-sqlite2", "kexi");
    mimeMap.put("application/x-kexiproject-sqlite3", "kexi");
    mimeMap.put("application/x-kexiproject-sqlite", "kexi");
    mimeMap.put("application/x-kformula", "kfo");
    mimeMap.put("application/x-kgeo", "kgeo");
    mimeMap.put("application/x-kgetlist", "kgt");
    mimeMap.put("application/x-kig", "kig");
    mimeMap.put("application/x-killustrator", "kil");
    mimeMap.put("application/x-kivio", "flw");
    mimeMap.put("application/x-kmplot", "ftk");
    mimeMap.put("application/x-kns", "kns");
    mimeMap.put("application/x-kolf", "kolfgame");
    mimeMap.put("application/x-kommander", "kmdr");
    mimeMap.put("application/x-konsole", "shell");
    mimeMap.put("application/x-kontour", "kon");
    mimeMap.put("application/x-kopete-emoticons", "kopete-emoticons");
    mimeMap.put("application/x-kourse", "kolf");
    mimeMap.put("application/x-kpovmodeler", "kpm");
    mimeMap.put("application/x-kpresenter", "kpr");
    mimeMap.put("application/x-krita", "kra");
    mimeMap.put("application/x-kseg", "seg");
    mimeMap.put("application/x-kspread", "ksp");
    mimeMap.put("application/x-ksysguard", "sgrd");
    mimeMap.put("application/x-ktheme", "kth");
    mimeMap.put("application/x-kudesigner", "kut");
    mimeMap.put("application/x-kugar", "kud");
    mimeMap.put("application/x-kvtml", "kvtml");
    mimeMap.put("application/x-kwallet", "kwl");
    mimeMap.put("application/x-kword", "kwd");
    mimeMap.put("application/x-kwordquiz", "wql");
    mimeMap.put("application/x-lha", "lha");
    mimeMap.put("application/x-lhz", "lhz");
    mimeMap.put("application/x-linguist", "ts");
    mimeMap.put("application/x-lyx", "lyx");
    mimeMap.put("application/x-lzma-compressed-tar", "tar.lzma");
    mimeMap.put("application/x-lzma", "lzma");
    mimeMap.put("application/x-lzop", "lzo");
    mimeMap.put("application/x-m4", "m4");
    mimeMap.put("application/x-magicpoint", "mgp");
    mimeMap.put("application/x-markaby", "mab");
    mimeMap.put("application/x-mif", "mif");
    mimeMap.put("application/x-mimearchive", "eml");
    mimeMap.put("application/x-mplayer2", "wmp");
    mimeMap.put("application/x-mps", "mps");
    mimeMap.put("application/x-ms-dos-executable", "exe");
    mimeMap.put("application/x-msi", "msi");
    mimeMap.put("application/x-mswrite", "wri");
    mimeMap.put("application/x-msx-rom", "msx");
    mimeMap.put("application/x-n64-rom", "n64");
    mimeMap.put("application/x-navi-animation", "ani");
    mimeMap.put("application/x-nes-rom", "nes");
    mimeMap.put("application/x-netcdf", "cdf");
    mimeMap.put("application/x-netshow-channel", "nsc");
    mimeMap.put("application/x-nintendo-ds-rom", "nds");
    mimeMap.put("application/x-nzb", "nzb");
    mimeMap.put("application/x-object", "o");
    mimeMap.put("application/x-oleo", "oleo");
    mimeMap.put("application/x-openraster", "odr");
    mimeMap.put("application/x-pak", "pak");
    mimeMap.put("application/x-palm-database", "pdb");
    mimeMap.put("application/x-par2", "par2");
    mimeMap.put("application/x-perl", "pl");
    mimeMap.put("application/x-php", "php");
    mimeMap.put("application/x-pkcs12", "pfx");
    mimeMap.put("application/x-pkcs7-certificates", "spc");
    mimeMap.put("application/x-pktlog", "pklg");
    mimeMap.put("application/x-planner", "planner");
    mimeMap.put("application/x-planperfect", "pln");
    mimeMap.put("application/x-plasma", "plasmoid");
    mimeMap.put("application/x-pocket-word", "psw");
    mimeMap.put("application/x-pw", "pw");
    mimeMap.put("application/x-python-bytecode", "pyc");
    mimeMap.put("application/x-quanta", "quanta");
    mimeMap.put("application/x-quattropro", "wb3");
    mimeMap.put("application/x-quicktime-media-link", "qtl");
    mimeMap.put("application/x-qw", "qif");
    mimeMap.put("application/x-rar", "rar");
    mimeMap.put("application/x-reject", "rej");
    mimeMap.put("application/x-rpm", "rpm");
    mimeMap.put("application/x-ruby", "rb");
    mimeMap.put("application/x-sami", "smi");
    mimeMap.put("application/x-shar", "shar");
    mimeMap.put("application/x-shared-library-la", "la");
    mimeMap.put("application/x-sharedlib", "so");
    mimeMap.put("application/x-shellscript", "sh");
    mimeMap.put("application/x-shockwave-flash", "swf");
    mimeMap.put("application/x-shorten", "shn");
    mimeMap.put("application/x-siag", "siag");
    mimeMap.put("application/x-smaf", "mmf");
    mimeMap.put("application/x-sms-rom", "sms");
    mimeMap.put("application/x-snes-rom", "smc");
    mimeMap.put("application/x-stuffit", "sit");
    mimeMap.put("application/x-subrip", "srt");
    mimeMap.put("application/x-superkaramba", "skz");
    mimeMap.put("application/x-sv4cpio", "sv4cpio");
    mimeMap.put("application/x-sv4crc", "sv4crc");
    mimeMap.put("application/x-t602", "602");
    mimeMap.put("application/x-tar", "tar");
    mimeMap.put("application/x-tarz", "tar.Z");
    mimeMap.put("application/x-tex-gf", "gf");
    mimeMap.put("application/x-tex-pk", "pk");
    mimeMap.put("application/x-tgif", "obj");
    mimeMap.put("application/x-theme", "theme");
    mimeMap.put("application/x-trash", "bak");
    mimeMap.put("application/x-trig", "trig");
    mimeMap.put("application/x-troff-man", "man");
    mimeMap.put("application/x-tuberling", "tuberling");
    mimeMap.put("application/x-tzo", "tar.lzo");
    mimeMap.put("application/x-ufraw", "ufraw");
    mimeMap.put("application/x-uml", "xmi");
    mimeMap.put("application/x-uof", "uof");
    mimeMap.put("application/x-ustar", "ustar");
    mimeMap.put("application/x-vnc", "vnc");
    mimeMap.put("application/x-vnd.kde.kexi", "kexi");
    mimeMap.put("application/x-vnd.kde.kplato.work", "kplatowork");
    mimeMap.put("application/x-vnd.kde.kplato", "kplato");
    mimeMap.put("application/x-vnd.kde.kugar.mixed", "kug");
    mimeMap.put("application/x-wais-source", "src");
    mimeMap.put("application/x-webarchive", "war");
    mimeMap.put("application/x-win-lnk", "lnk");
    mimeMap.put("application/x-wpg", "wpg");
    mimeMap.put("application/x-x509-ca-cert", "cer");
    mimeMap.put("application/x-xbel", "xbel");
    mimeMap.put("application/x-xliff", "xlf");
    mimeMap.put("application/x-zoo", "zoo");
    mimeMap.put("application/xhtml+xml", "xhtml");
    mimeMap.put("application/xml-dtd", "dtd");
    mimeMap.put("application/xml-external-parsed-entity", "ent");
    mimeMap.put("application/xml", "xml");
    mimeMap.put("application/xsd", "xsd");
    mimeMap.put("application/xspf+xml", "xspf");
    mimeMap.put("application/zip", "zip");
    // Keys are matched exactly, so these mixed-case keys match only a Content-Type written with
    // the same capitalization, e.g. "audio/AMR".
    mimeMap.put("audio/AMR-WB", "awb");
    mimeMap.put("audio/AMR", "amr");
    mimeMap.put("audio/aac", "aac");
    mimeMap.put("audio/ac3", "ac3");
    mimeMap.put("audio/annodex", "axa");
    mimeMap.put("audio/basic", "au");
    mimeMap.put("audio/midi", "mid");
    mimeMap.put("audio/mp2", "mp2");
    mimeMap.put("audio/mp4", "m4a");
    mimeMap.put("audio/mpeg", "mp3");
    mimeMap.put("audio/ogg", "ogg");
    mimeMap.put("audio/prs.sid", "sid");
    mimeMap.put("audio/vnd.rn-realaudio", "ra");
    mimeMap.put("audio/x-aiff", "aif");
    mimeMap.put("audio/x-ape", "ape");
    // Ogg-wrapped variants map to the generic "ogg", while the bare codec types have their own
    // extensions, e.g. "audio/x-flac" gives "flac".
    mimeMap.put("audio/x-flac+ogg", "ogg");
    mimeMap.put("audio/x-flac", "flac");
    mimeMap.put("audio/x-gsm", "gsm");
    mimeMap.put("audio/x-iriver-pla", "pla");
    mimeMap.put("audio/x-it", "it");
    mimeMap.put("audio/x-m4b", "m4b");
    mimeMap.put("audio/x-matroska", "mka");
    mimeMap.put("audio/x-minipsf", "minipsf");
    mimeMap.put("audio/x-mo3", "mo3");
    mimeMap.put("audio/x-mod", "mod");
    mimeMap.put("audio/x-mpegurl", "m3u");
    mimeMap.put("audio/x-ms-asx", "asx");
    mimeMap.put("audio/x-ms-wma", "wma");
    mimeMap.put("audio/x-musepack", "mpp");
    mimeMap.put("audio/x-psf", "psf");
    mimeMap.put("audio/x-psflib", "psflib");
    mimeMap.put("audio/x-rosegarden", "rg");
    mimeMap.put("audio/x-s3m", "s3m");
    mimeMap.put("audio/x-sbc", "sbc");
    mimeMap.put("audio/x-scpls", "pls");
    mimeMap.put("audio/x-speex+ogg", "ogg");
    mimeMap.put("audio/x-speex", "spx");
    mimeMap.put("audio/x-stm", "stm");
    mimeMap.put("audio/x-tta", "tta");
    mimeMap.put("audio/x-voc", "voc");
    mimeMap.put("audio/x-vorbis+ogg", "ogg");
    mimeMap.put("audio/x-wav", "wav");
    mimeMap.put("audio/x-wavpack-correction", "wvc");
    mimeMap.put("audio/x-wavpack", "wv");
    mimeMap.put("audio/x-xi", "xi");
    mimeMap.put("audio/x-xm", "xm");
    mimeMap.put("audio/x-xmf", "xmf");
    // This value also contains a dot, so the saved name ends in ".fonts.zip".
    mimeMap.put("fonts/package", "fonts.zip");
    mimeMap.put("image/bmp", "bmp");
    mimeMap.put("image/cgm", "cgm");
    mimeMap.put("image/fax-g3", "g3");
    mimeMap.put("image/fits", "fits");
    mimeMap.put("image/gif", "gif");
    mimeMap.put("image/ief", "ief");
    mimeMap.put("image/jp2", "jp2");
    // The value need not repeat the subtype: "image/jpeg" gives "jpg", so name "pic" becomes
    // "pic.jpg".
    mimeMap.put("image/jpeg", "jpg");
    mimeMap.put("image/png", "png");
    mimeMap.put("image/rle", "rle");
    mimeMap.put("image/svg+xml-compressed", "svgz");
    mimeMap.put("image/svg+xml", "svg");
    mimeMap.put("image/tiff", "tif");
    mimeMap.put("image/vnd.adobe.photoshop", "psd");
    mimeMap.put("image/vnd.djvu", "djv");
    mimeMap.put("image/vnd.dwg", "dwg");
    mimeMap.put("image/vnd.dxf", "dxf");
    mimeMap.put("image/vnd.microsoft.icon", "ico");
    mimeMap.put("image/vnd.ms-modi", "mdi");
    mimeMap.put("image/vnd.rn-realpix", "rp");
    mimeMap.put("image/vnd.wap.wbmp", "wbmp");
    mimeMap.put("image/x-3ds", "3ds");
    mimeMap.put("image/x-adobe-dng", "dng");
    mimeMap.put("image/x-applix-graphics", "ag");
    mimeMap.put("image/x-bzeps", "eps.bz2");
    mimeMap.put("image/x-canon-cr2", "cr2");
    mimeMap.put("image/x-canon-crw", "crw");
    mimeMap.put("image/x-cmu-raster", "ras");
    mimeMap.put("image/x-compressed-xcf", "xcf.gz");
    mimeMap.put("image/x-dds", "dds");
    mimeMap.put("image/x-emf", "emf");
    mimeMap.put("image/x-eps", "eps");
    mimeMap.put("image/x-exr", "exr");
    mimeMap.put("image/x-fuji-raf", "raf");
    mimeMap.put("image/x-gzeps", "eps.gz");
    mimeMap.put("image/x-hdr", "hdr");
    mimeMap.put("image/x-icns", "icns");
    mimeMap.put("image/x-iff", "iff");
    mimeMap.put("image/x-ilbm", "ilbm");
    mimeMap.put("image/x-jng", "jng");
    mimeMap.put("image/x-kodak-dcr", "dcr");
    mimeMap.put("image/x-kodak-k25", "k25");
    mimeMap.put("image/x-kodak-kdc", "kdc");
    mimeMap.put("image/x-lwo", "lwo");
    mimeMap.put("image/x-lws", "lws");
    mimeMap.put("image/x-macpaint", "pntg");
    mimeMap.put("image/x-minolta-mrw", "mrw");
    mimeMap.put("image/x-msod", "msod");
    mimeMap.put("image/x-nikon-nef", "nef");
    mimeMap.put("image/x-olympus-orf", "orf");
    mimeMap.put("image/x-panasonic-raw", "raw");
    mimeMap.put("image/x-pcx", "pcx");
    mimeMap.put("image/x-pentax-pef", "pef");
    mimeMap.put("image/x-photo-cd", "pcd");
    mimeMap.put("image/x-pict", "pict");
    mimeMap.put("image/x-portable-anymap", "pnm");
    mimeMap.put("image/x-portable-bitmap", "pbm");
    mimeMap.put("image/x-portable-graymap", "pgm");
    mimeMap.put("image/x-portable-pixmap", "ppm");
    mimeMap.put("image/x-quicktime", "qif");
    mimeMap.put("image/x-rgb", "rgb");
    mimeMap.put("image/x-sgi", "sgi");
    mimeMap.put("image/x-sigma-x3f", "x3f");
    mimeMap.put("image/x-skencil", "sk");
    mimeMap.put("image/x-sony-arw", "arw");
    mimeMap.put("image/x-sony-sr2", "sr2");
    mimeMap.put("image/x-sony-srf", "srf");
    mimeMap.put("image/x-sun-raster", "sun");
    mimeMap.put("image/x-tga", "tga");
    mimeMap.put("image/x-win-bitmap", "cur");
    mimeMap.put("image/x-wmf", "wmf");
    mimeMap.put("image/x-xbitmap", "xbm");
    mimeMap.put("image/x-xcf", "xcf");
    mimeMap.put("image/x-xfig", "fig");
    mimeMap.put("image/x-xpixmap", "xpm");
    mimeMap.put("image/x-xwindowdump", "xwd");
    mimeMap.put("interface/x-winamp-skin", "wsz");
    mimeMap.put("model/vrml", "wrl");
    mimeMap.put("text/calendar", "ics");
    mimeMap.put("text/css", "css");
    mimeMap.put("text/csv", "csv");
    mimeMap.put("text/directory", "vcf");
    // With "Content-Type: text/html; charset=UTF-8" and no attachment name, name "page" becomes
    // "page.htm" and encoding becomes "UTF-8".
    mimeMap.put("text/html", "htm");
    mimeMap.put("text/mathml", "mml");
    mimeMap.put("text/mrml", "mrml");
    mimeMap.put("text/plain", "txt");
    mimeMap.put("text/richtext", "rtx");
    mimeMap.put("text/sgml", "sgm");
    mimeMap.put("text/spreadsheet", "slk");
    mimeMap.put("text/tab-separated-values", "tsv");
    mimeMap.put("text/troff", "roff");
    mimeMap.put("text/vnd.abc", "abc");
    mimeMap.put("text/vnd.graphviz", "gv");
    mimeMap.put("text/vnd.rn-realtext", "rt");
    mimeMap.put("text/vnd.sun.j2me.app-descriptor", "jad");
    mimeMap.put("text/vnd.wap.wml", "wml");
    mimeMap.put("text/vnd.wap.wmlscript", "wmls");
    mimeMap.put("text/x-adasrc", "ads");
    mimeMap.put("text/x-bibtex", "bib");
    // C and C++ header types share the value "h".
    mimeMap.put("text/x-c++hdr", "h");
    mimeMap.put("text/x-c++src", "cpp");
    mimeMap.put("text/x-chdr", "h");
    mimeMap.put("text/x-cmake", "cmake");
    mimeMap.put("text/x-csharp", "cs");
    mimeMap.put("text/x-csrc", "c");
    mimeMap.put("text/x-dcl", "dcl");
    mimeMap.put("text/x-dsl", "dsl");
    mimeMap.put("text/x-dsrc", "d");
    mimeMap.put("text/x-eiffel", "e");
    mimeMap.put("text/x-emacs-lisp", "el");
    mimeMap.put("text/x-erlang", "erl");
    mimeMap.put("text/x-fortran", "f");
    mimeMap.put("text/x-gettext-translation-template", "pot");
    mimeMap.put("text/x-gettext-translation", "po");
    mimeMap.put("text/x-google-video-pointer", "gvp");
    mimeMap.put("text/x-haskell", "hs");
    mimeMap.put("text/x-hex", "hex");
    mimeMap.put("text/x-iMelody", "ime");
    mimeMap.put("text/x-idl", "idl");
    mimeMap.put("text/x-iptables", "iptables");
    mimeMap.put("text/x-java", "java");
    mimeMap.put("text/x-katefilelist", "katefl");
    mimeMap.put("text/x-lancelotpart", "lancelotpart");
    mimeMap.put("text/x-ldif", "ldif");
    mimeMap.put("text/x-lilypond", "ly");
    mimeMap.put("text/x-literate-haskell", "lhs");
    mimeMap.put("text/x-log", "log");
    mimeMap.put("text/x-lua", "lua");
    mimeMap.put("text/x-matlab", "m");
    mimeMap.put("text/x-microdvd", "sub");
    mimeMap.put("text/x-moc", "moc");
    mimeMap.put("text/x-mof", "mof");
    mimeMap.put("text/x-mpsub", "sub");
    mimeMap.put("text/x-mrml", "mrml");
    mimeMap.put("text/x-ms-regedit", "reg");
    mimeMap.put("text/x-mup", "mup");
    mimeMap.put("text/x-nfo", "nfo");
    mimeMap.put("text/x-objcsrc", "m");
    mimeMap.put("text/x-ocaml", "ml");
    mimeMap.put("text/x-ocl", "ocl");
    mimeMap.put("text/x-opml+xml", "opml");
    mimeMap.put("text/x-pascal", "pas");
    mimeMap.put("text/x-patch", "diff");
    mimeMap.put("text/x-python", "py");
    mimeMap.put("text/x-rpm-spec", "spec");
    mimeMap.put("text/x-scheme", "scm");
    mimeMap.put("text/x-setext", "etx");
    mimeMap.put("text/x-sql", "sql");
    mimeMap.put("text/x-ssa", "ssa");
    mimeMap.put("text/x-subviewer", "sub");
    mimeMap.put("text/x-tcl", "tcl");
    mimeMap.put("text/x-tex", "tex");
    mimeMap.put("text/x-texinfo", "texinfo");
    mimeMap.put("text/x-troff-me", "me");
    mimeMap.put("text/x-troff-mm", "mm");
    mimeMap.put("text/x-troff-ms", "ms");
    mimeMap.put("text/x-txt2tags", "t2t");
    mimeMap.put("text/x-uil", "uil");
    mimeMap.put("text/x-uri", "url");
    mimeMap.put("text/x-vala", "vala");
    mimeMap.put("text/x-vhdl", "vhd");
    mimeMap.put("text/x-xmi", "xmi");
    mimeMap.put("text/x-xslfo", "fo");
    mimeMap.put("video/3gpp", "3gp");
    mimeMap.put("video/annodex", "axv");
    mimeMap.put("video/dv", "dv");
    mimeMap.put("video/mp4", "mp4");
    mimeMap.put("video/mpeg", "mpg");
    mimeMap.put("video/ogg", "ogv");
    mimeMap.put("video/quicktime", "mov");
    mimeMap.put("video/vivo", "viv");
    mimeMap.put("video/vnd.rn-realvideo", "rvx");
    mimeMap.put("video/x-anim", "anim1");
    mimeMap.put("video/x-flic", "fli");
    mimeMap.put("video/x-flv", "flv");
    mimeMap.put("video/x-matroska", "mkv");
    mimeMap.put("video/x-mng", "mng");
    mimeMap.put("video/x-ms-asf", "asf");
    mimeMap.put("video/x-ms-wmv", "wmv");
    mimeMap.put("video/x-msvideo", "avi");
    mimeMap.put("video/x-nsv", "nsv");
    mimeMap.put("video/x-ogm+ogg", "ogm");
    mimeMap.put("video/x-sgi-movie", "movie");
    mimeMap.put("video/x-theora+ogg", "ogg");
    // Last entry. A Content-Type not among these keys leaves the extension to the URL fallback.
    mimeMap.put("x-epoc/x-sisx-app", "sisx");
  }
}
