/*
 * Shows a dialog with a news item's source, date and time, summary and a notice that only the
 * summary is shown. Its "Open original" button validates the stored link with RssParser.safeLink
 * before sending an ACTION_VIEW intent. An invalid link, or a device with no app to open it,
 * produces a toast instead of an exception.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.news;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;

import java.text.DateFormat;
import java.util.Date;

/** Shows a news item's RSS summary and offers to open its link in a browser. */
public final class NewsReader {
  private NewsReader() {}

  public static void show(final Context context, final NewsItem item) {
    String snippet = item.getSnippet();
    // Null or whitespace-only summaries are replaced, so the dialog never shows an empty body.
    if (snippet == null || snippet.trim().length() == 0) {
      snippet = "No summary was supplied by this feed.";
    }
    String message = item.getSource() + " \u2014 " +
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
            DateFormat.SHORT).format(new Date(item.getTimestamp())) +
        "\n\n" + snippet +
        "\n\nRSS summary only, not the full article. Open original opens the publisher link in your web browser.";
    new AlertDialog.Builder(context).setTitle(item.getTitle())
        .setMessage(message).setNegativeButton("Close", null)
        .setPositiveButton("Open original", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // The link is checked at click time, and the same value is then parsed into the
            // intent.
            if (!RssParser.safeLink(item.getLinkUrl())) {
              Toast.makeText(context, "This story has no valid web link.", Toast.LENGTH_LONG).show();
              return;
            }
            try {
              context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLinkUrl())));
            } catch (ActivityNotFoundException ex) {
              Toast.makeText(context,
                  "No web browser is installed. The saved summary is still available.", Toast.LENGTH_LONG).show();
            }
          }
        }).show();
  }
}
