/*
 * Keeps the news widget's last clicked item and supplies the news topics for the device locale.
 * setClickedWidgetItemType records a type and an index, and getClickedWidgetNewsItem later
 * resolves that index against the model's news stories. requestTopicList answers from the cached
 * EditionNewsTopics when that cache was filled for the current default locale. Otherwise it
 * fetches the list asynchronously, parses it into the cache and reports through the callback.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.services;

import com.google.android.apps.genie.geniewidget.openmeteo.GConfig;
import com.google.android.apps.genie.geniewidget.openmeteo.GenieContext;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel;
import com.google.android.apps.genie.geniewidget.openmeteo.model.EditionNewsTopics;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.CachedUrlFetcher;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.Callback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

public class DataService {
    // The type and index of the widget item that was last clicked
    public enum ClickedWidgetItemType { NONE, NEWS, WEATHER }
    /**
     * Starts at NONE with index -1, so a news lookup before any click returns null.
     */
    private ClickedWidgetItemType clickedWidgetItemType;
    private int clickedWidgetItemIndex;

    private EditionNewsTopics editionNewsTopics;

    private final CachedUrlFetcher urlFetcher = new CachedUrlFetcher(1);
    private final MiniWidgetModel model;

    public DataService(MiniWidgetModel p_model, GenieContext ctx) {
        this.model = p_model;
        this.editionNewsTopics = new EditionNewsTopics();
        this.clickedWidgetItemType = ClickedWidgetItemType.NONE;
        this.clickedWidgetItemIndex = -1;
    }
    
    public void setClickedWidgetItemType(ClickedWidgetItemType p_type, int p_index) {
        this.clickedWidgetItemType = p_type;
        this.clickedWidgetItemIndex = p_index; 
    }
    
    public ClickedWidgetItemType getClickedWidgetItemType() {
        return this.clickedWidgetItemType;
    }
    
    /**
     * Uses the stored index whatever the stored type is; an index out of range yields null.
     */
    public NewsItem getClickedWidgetNewsItem() {
         return getNewsItem(this.clickedWidgetItemIndex);
    }
    
    private NewsItem getNewsItem(int p_index) {
        ArrayList<NewsItem> itemList = model.getNewsStories();
        // Null covers a missing story list and any index outside 0 to size-1, for example index 5
        // with 5 stories.
        if (itemList == null ||
            itemList.size() <= p_index || p_index < 0) {
            return null;
        }
        return itemList.get(p_index);
    }
    
    // This gathers all news topics available for querying
    public void requestTopicList(final Callback<LinkedHashSet<NewsTopic>> callback) {
        // A cache hit needs both a non-empty topic set and a matching locale, so changing the
        // default locale forces a refetch.
        if (this.editionNewsTopics.isPopulated() && 
                this.editionNewsTopics.getEditionLocale().equals(Locale.getDefault())) {
            callback.success(this.editionNewsTopics.getAllTopics());
            return;
        }
        
        // The locale's string form is appended directly, for example en_US for US English.
        String requestUrl = GConfig.NEWS_TOPICS_URL + Locale.getDefault();
        urlFetcher.fetchAsync(requestUrl, new Callback<byte[]>() {
            @Override
            public void success(byte[] responseBytes) {
                String response = new String(responseBytes);
                // The response is expected to contain lines like 
                // ["(id),(topic name)", "(id),(topic name)", ...]
                DataService.this.editionNewsTopics.clearTopics();
                String[] lines = response.split("\n");
                for (String s : lines) {
                    String[] idTopic = s.split(",");
                    // Only lines with exactly one comma are kept; a blank line or a topic name
                    // containing a comma is skipped.
                    if (idTopic.length == 2) {
                        DataService.this.editionNewsTopics.addTopic(idTopic[0], idTopic[1]);
                    }
                }
                if (!DataService.this.editionNewsTopics.isPopulated()) {
                    callback.failure(new Exception("Bad server response: " + response));
                } else {
                    // The locale is read again at completion, so the cache is tagged with the
                    // locale that is current when the response arrives.
                    DataService.this.editionNewsTopics.setEditionLocale(Locale.getDefault());
                    callback.success(DataService.this.editionNewsTopics.getAllTopics());
                }
            }

            @Override
            public void failure(Exception e) {
                callback.failure(e);
            }
        });
    }
}
