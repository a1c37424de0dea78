package com.google.android.apps.genie.geniewidget.openmeteo.miniwidget;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieContext;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.items.DashboardItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.model.NewsTopic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The Genie data model in memory.
 * @see MiniWidgetView to see how this gets presented.
 */
public class MiniWidgetModel {

    /** A data container for all of the mini-widgets */
    private ArrayList<NewsItem> news = new ArrayList<NewsItem>();
	
    /** The news categorized by their category IDs */
    private HashMap<NewsTopic, ArrayList<NewsItem>> categorizedNews = 
            new HashMap<NewsTopic, ArrayList<NewsItem>>();

    /** the order that topics should be returned in */
    private ArrayList<NewsTopic> currentTopicList = new ArrayList<NewsTopic>();
    
    /** A data container for all of the mini-widgets */
    private WeatherForecastItem weather;
	
	/** The last time of refresh */
	private long lastUpdateTime = -1;
	
	/** The currently paged news story */
	private int currentNewsStory = 0;

	/** The current state of the UI */
	private LoadState state = LoadState.NEW;
	
	/** Reference back to the Genie Context */
	private final GenieContext genie;
	
	/** Used to determine if the locale has changed */
	private Locale currentAppLocale;
	
	/** Used to determine if the locale has changed */
	private Locale currentDataLocale;
	
	/**
	 * Both locales start at the current default, so neither locale check reports a change right
	 * after construction.
	 */
	public MiniWidgetModel(GenieContext genie) {
		super();
		this.genie = genie;
	    currentAppLocale = Locale.getDefault();
	    currentDataLocale = currentAppLocale;
	}
	
	/**
	 * Returns the model to NEW with no news or weather. lastUpdateTime of -1 keeps hasData() false
	 * until setData runs again.
	 */
	public synchronized void reset() {
		setState(LoadState.NEW);
		resetNews();
		resetWeather();

		lastUpdateTime = -1;
	}

	/**
	 * @return true if the app locale has changed
	 */
	public boolean hasAppLocaleChanged() {
	    return !Locale.getDefault().equals(currentAppLocale);
	}
	
    /**
     * @return true if the data locale has changed
     */
    public boolean hasDataLocaleChanged() {
        Locale locale = Locale.getDefault();
        return !locale.equals(currentDataLocale);
    }
    
    /**
     * reset() runs before the data locale is moved to match, so both locales agree afterwards and
     * the cleared data is tied to the new locale.
     */
    public void resetAppLocale() {
        // Check if the locale changed and rebuild as needed
        currentAppLocale = Locale.getDefault();
        if (!currentAppLocale.equals(currentDataLocale)) {
            reset();
            currentDataLocale = currentAppLocale;
        }
    }
    
    public void resetDataLocale() {
        currentDataLocale = Locale.getDefault();
    }
    
    private void resetWeather() {
        weather = null;
    }
	
	/**
	 * Fresh collections replace the old ones rather than clearing them, so lists handed out
	 * earlier by getNewsStories keep their contents.
	 */
	public synchronized void resetNews() {
		news = new ArrayList<NewsItem>();
        categorizedNews = new HashMap<NewsTopic, ArrayList<NewsItem>>();
        currentTopicList = new ArrayList<NewsTopic>();

		currentNewsStory = 0;
	}
	
	/**
	 * @return the state
	 */
	public LoadState getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(LoadState state) {
		this.state = state;
	}	
	
	/**
	 * @return true if data is available
	 */
	public synchronized boolean hasData() {
		// Needs both a completed setData (timestamp of 0 or more) and at least one news story or a
		// weather forecast.
		return (lastUpdateTime >= 0 && ((news != null && news.size() > 0) || weather != null));
	}
	
	/**
	 * @return the lastUpdateTime
	 */
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * @return the refresh interval in milliseconds
	 */
	public long getRefreshIntervalMillis() {
	    // The preference holds seconds as a decimal string. The default 10800 s gives 10,800,000
	    // ms, which is three hours. A non-numeric value throws NumberFormatException.
	    long seconds = Long.parseLong(genie.getStringPreference(R.string.pref_key_refresh_interval, 
	            "10800"));
	    
	    return seconds * 1000;
	}

	/**
	 * Adds the provided data items to the model, optionally clearing the prior
	 * news and weather first.
	 */
	public synchronized void setData(boolean clearNews, boolean clearWeather,
            List<DashboardItem> items, long timestamp) {
        // The timestamp is recorded even when items is null. A negative timestamp leaves hasData()
        // false.
        lastUpdateTime = timestamp;
        if (clearWeather) {
            resetWeather();
        }
        // Clearing happens before adding, so with clearNews false the new stories are appended to
        // the existing list and topics.
        if (clearNews) {
            resetNews();
        }

        if (items != null) {
			for (DashboardItem item : items) {
			    switch(item.getType()) {
			        case NEWS:
			            NewsItem newsItem = (NewsItem) item;
                        news.add(newsItem);
                        categorizeNews(newsItem);
                        break;
			        case WEATHER_FORECAST:
			            // Only the last weather item in the list is kept.
			            weather = (WeatherForecastItem) item;
                        break;
			        default:
			            break;
			    }
			}
        }
    }

    /**
     * Topics are appended to currentTopicList in first-seen order, which is the order
     * getCurrentNewsTopics returns. A null or blank category title falls back to the topic ID.
     */
    private void categorizeNews(NewsItem item) {
        ArrayList<NewsItem> stories = categorizedNews.get(new NewsTopic(item.getTopicId()));
        if (stories == null) {
            stories = new ArrayList<NewsItem>();

            String title = item.getCategoryTitle();
            if (title == null || title.trim().length() == 0) {
                // use the ID
                title = item.getTopicId();
            }
            
            NewsTopic topic = new NewsTopic(item.getTopicId(), title);
            categorizedNews.put(topic, stories);
            currentTopicList.add(topic);
        }
        
        stories.add(item);
    }
	
    /**
	 * @return the weather forecast
	 */
	public WeatherForecastItem getWeatherForecast() {
		return weather;
	}

	/**
	 * @return a list of news items
	 */
	public ArrayList<NewsItem> getNewsStories() {
		return news;
	}

	/**
	 * 
	 * This iterates through the news stories providing an even distribution
	 * of topics 
	 * 
	 * @param maxStories the most number of stories to return
	 * @return maxStories also a list of news items
	 */
	public ArrayList<NewsItem> getNewsStories(int maxStories) {
	    // short-circuit to simply expose the full list if there are less than
	    // the maximum requested.
	    ArrayList<NewsItem> rtn;
	    // When the request covers every story, the live list is returned rather than a new one.
	    if (maxStories >= news.size()) {
	        rtn = news;
	    } else {
	        // go through the current topics and pull out at least one from each
	        List<NewsTopic> topics = getCurrentNewsTopics();
            List<Iterator<NewsItem>> itemLists = 
	                new ArrayList<Iterator<NewsItem>> (topics.size());
	        
	        for (NewsTopic topic : topics) {
	            // Custom topics that have no stories have no list and are skipped.
	            ArrayList<NewsItem> list = categorizedNews.get(topic);
	            if (list != null) {
	                itemLists.add(list.iterator());
	            }
	        }

	        // loop through them all until the max has been reached
	        rtn = new ArrayList<NewsItem>(maxStories);
	        
	        // Round-robin: each pass takes one story from each topic in topic order. Topics A (3
	        // stories) and B (1 story) with maxStories 3 give A1, B1, A2.
	        while(rtn.size() < maxStories) {
	            for (Iterator<NewsItem> it : itemLists) {
	                if (it.hasNext()) {
	                    NewsItem item = it.next();
	                    rtn.add(item);
	                }

	                if (rtn.size() == maxStories) {
	                    break;
	                }
	            }
	        }
        }
	    
	    return rtn;
    }

    /**
     * @param topicId the topic to look up
     * @return a list of news items
     */
    public synchronized ArrayList<NewsItem> getNewsStories(String topicId) {
        // Returns null for a topic with no stories.
        return categorizedNews.get(new NewsTopic(topicId));
    }

    /**
     * Gets the list of news topics in their current order
     * 
     * This should be the order they are presented in the 
     * news view.
     * 
     * @return the list of current news topics
     */
    public List<NewsTopic> getCurrentNewsTopics() {
        // Add any custom topics we've not yet seen
        List<NewsTopic> customTopicPreferences = genie.getCustomTopicPreference();
        // Preferred custom topics go after the topics seen in the data. They stay in the list
        // until resetNews.
        if (customTopicPreferences != null && customTopicPreferences.size() > 0) {
            for (NewsTopic t : customTopicPreferences) {
                if (!currentTopicList.contains(t)) {
                    currentTopicList.add(t);
                }
            }
        }
        
        return currentTopicList;
    }

    @Override
	public synchronized String toString() {
		StringBuilder b = new StringBuilder();
		b.append(state).append(": ");
		b.append((news == null) ? "[no news stories]" :
			"showing news " + currentNewsStory + " of " + news.size());
		b.append((weather == null) ? " [no weather]" :
			" weather=" + weather.getCurrentCondition(System.currentTimeMillis()));
		
		return b.toString();
	}
	
	/**
	 * The load state decides which section MiniWidgetView shows: loading, retry or content.
	 */
	public enum LoadState {
		// Found nothing
		NEW,
		// Looking up location
		ACQUIRING_LOCATION,
		// Loading data lookups
		LOADING,
		// Loaded data
		READY,
		// Failed fully
		FAILED;
	}
    
}
