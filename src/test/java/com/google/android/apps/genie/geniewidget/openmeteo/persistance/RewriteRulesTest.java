/*
 * Serves small pages and files from a LoopbackServer, saves one page into a temporary folder with
 * RecursiveDownloader, and compares the saved HTML and CSS with the expected text exactly. Saved
 * resources are named res1, res2 and so on in the order they are met, keeping their extension.
 * Links that are not saved are made absolute against the server. Text is written and read as
 * ISO-8859-1, so each byte maps to exactly one char.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.apps.genie.geniewidget.openmeteo.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The link rewriting rules of HtmlParser and CssParser, run as a saved page runs them: through
 * RecursiveDownloader with the Apache downloader and the default converter.
 */
@RunWith(RobolectricTestRunner.class)
public class RewriteRulesTest {

  /**
   * The bytes served for every image, compared with the saved file to show it was copied
   * unchanged.
   */
  private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 7};

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private LoopbackServer server;
  private File dir;

  @Before
  public void serve() throws IOException {
    server = LoopbackServer.start();
    // Each test saves into its own new, empty folder.
    dir = folder.newFolder();
  }

  @After
  public void stop() {
    server.close();
  }

  @Test
  public void attributesAreDecodedBeforeFetchingAndReEncodedWhenWritten() throws Exception {
    server.put("/news/a&b.png", "image/png", IMAGE)
        .put("/img/bg.png", "image/png", IMAGE)
        .put("/news/story.html", "text/html", bytes("<p title='say \"hi\"'>"
            + "<a href='/q?t=\"x\"&amp;p=2'>more</a>"
            + "<img src=\"a&amp;b.png\">"
            + "<div style=\"background:url(&quot;/img/bg.png&quot;)\"></div></p>"));

    String page = save("/news/story.html");

    // The href and src values are decoded before use, so the file fetched is a&b.png. When written
    // back, the quotes and & in the absolute link are encoded again and the value is
    // double-quoted. The title is not a link and is left exactly as written. Inside the style, the
    // &quot; marks around the url are kept while the address becomes res2.png.
    assertEquals("<p title='say \"hi\"'>"
        + "<a href=\"" + server.url("/q?t=&quot;x&quot;&amp;p=2") + "\">more</a>"
        + "<img src=\"res1.png\">"
        + "<div style=\"background:url(&quot;res2.png&quot;)\"></div></p>", text(page));
    assertArrayEquals(IMAGE, Files.readAllBytes(new File(dir, "res1.png").toPath()));
  }

  @Test
  public void valuesThatEndTheTagOrAreEmptyKeepTheMarkupWhole() throws Exception {
    server.put("/news/css/site.css", "text/css", bytes("p { color: red }"))
        .put("/news/story.html", "text/html", bytes("<link href=\"css/site.css\" rel=stylesheet>"
            + "<p style=color:red>Rain  in Spain</p><img src=\"\" alt=\"x\">"
            + "<p style=\"content:'&#169;'\"></p>"));

    String page = save("/news/story.html");

    // The link's href is rewritten and ends up after rel. The unquoted style, the double space in
    // the text, the empty src and the &#169; reference all come out unchanged.
    assertEquals("<link rel=stylesheet href=\"res1.css\">"
        + "<p style=color:red>Rain  in Spain</p><img src=\"\" alt=\"x\">"
        + "<p style=\"content:'&#169;'\"></p>", text(page));
  }

  @Test
  public void aCommentEndsOnlyAtItsEndMark() throws Exception {
    server.put("/news/story.html", "text/html",
        bytes("<!-- old -- ><img src=\"a.png\"> --><p>Rain</p>"));

    String page = save("/news/story.html");

    // "-- >" does not close the comment, so the img inside stays commented and its src is not
    // rewritten.
    assertEquals("<!-- old -- ><img src=\"a.png\"> --><p>Rain</p>", text(page));
  }

  @Test
  public void refreshContentWithATrailingSpaceKeepsItsLastToken() throws Exception {
    server.put("/news/story.html", "text/html",
        bytes("<meta http-equiv=\"refresh\" content=\"5 \">"
            + "<meta http-equiv=\"refresh\" content=\"5; url=next.html \">"));

    String page = save("/news/story.html");

    // The trailing space is dropped from both contents, the space after ';' is removed, and the
    // refresh url is made absolute against the page.
    assertEquals("<meta http-equiv=\"refresh\" content=\"5\">"
        + "<meta http-equiv=\"refresh\" content=\"5;url=" + server.url("/news/next.html")
        + "\">", text(page));
  }

  @Test
  public void cssUrlsAreResolvedAgainstTheStylesheet() throws Exception {
    server.put("/news/css/base.css", "text/css", bytes("p { color: red }"))
        .put("/news/bg.png", "image/png", IMAGE)
        .put("/news/css/h1.png", "image/png", IMAGE)
        .put("/img/li.png", "image/png", IMAGE)
        .put("/news/story.html", "text/html",
            bytes("<link rel=\"stylesheet\" href=\"css/site.css\">"))
        .put("/news/css/site.css", "text/css", bytes("@import 'base.css';\n"
            + "body { background: url( ../bg.png ) }\n"
            + "h1 { background: #fff url( \"h1.png\" ) no-repeat }\n"
            + "li { list-style: url('/img/li.png'); }\n"
            + "em { background: url(gone.png) }"));

    save("/news/story.html");

    // The @import and every url() are written with double quotes, and relative paths are resolved
    // against css/site.css: ../bg.png is /news/bg.png and h1.png is /news/css/h1.png. gone.png is
    // not on the server and stays as an absolute link. The stylesheet is res1, base.css res2, then
    // the images follow in order.
    assertEquals("@import \"res2.css\";\n"
        + "body { background: url(\"res3.png\") }\n"
        + "h1 { background: #fff url(\"res4.png\") no-repeat }\n"
        + "li { list-style: url(\"res5.png\"); }\n"
        + "em { background: url(\"" + server.url("/news/css/gone.png") + "\") }",
        text(new File(dir, "res1.css").getPath()));
    assertEquals("p { color: red }", text(new File(dir, "res2.css").getPath()));
  }

  @Test
  public void cssAfterACommentIsRewrittenAndEscapesStayEscaped() throws Exception {
    server.put("/news/css/base.css", "text/css", bytes("p { color: red }"))
        .put("/news/story.html", "text/html",
            bytes("<link rel=\"stylesheet\" href=\"css/site.css\">"))
        .put("/news/css/site.css", "text/css", bytes("/* site */@import 'base.css';\n"
            + "li { list-style: url(\"a\\5c b.png\") }"));

    save("/news/story.html");

    // A leading comment does not hide the @import. The CSS escape \5c is copied as written, not
    // decoded, into the absolute link.
    assertEquals("/* site */@import \"res2.css\";\n"
        + "li { list-style: url(\"" + server.url("/news/css/a\\5c b.png") + "\") }",
        text(new File(dir, "res1.css").getPath()));
  }

  /** Saves the page at path into dir as the app does, and returns the saved page's path. */
  private String save(String path) throws Exception {
    return new RecursiveDownloader(new ApacheResourceDownloader(), new DefaultResourceConverter())
        .download(server.url(path), dir.getPath(), "index", 100, true, false);
  }

  private static byte[] bytes(String text) {
    // ISO-8859-1 maps every byte to one char and back, so the text comparisons are byte-exact.
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  private static String text(String path) throws IOException {
    return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
  }
}
