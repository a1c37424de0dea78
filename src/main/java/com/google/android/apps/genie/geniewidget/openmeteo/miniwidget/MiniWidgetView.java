package com.google.android.apps.genie.geniewidget.openmeteo.miniwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.apps.genie.geniewidget.openmeteo.GenieContext;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem.WeatherCondition;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetController.IconSize;
import com.google.android.apps.genie.geniewidget.openmeteo.miniwidget.MiniWidgetModel.LoadState;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.LocaleUtils;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.TemperatureConverter;

import java.util.List;
import java.util.Locale;

/**
 * This renders a model into a remote view.
 * 
 * This is unaware of threading.
 */
public class MiniWidgetView {
	/** Access to the Genie Context for utilities */
	private GenieContext genie;
	
	private Locale defaultLocale;

	/**
	 * Construct a new view bound to a genie context
	 */
	public MiniWidgetView(GenieContext genie) {
		this.genie = genie;
	}

	/**
	 * Renders a model into a remote view.
	 */
	public void render(Context context, RemoteViews root, MiniWidgetModel model,
			int appWidgetId, boolean showNews, boolean showWeather) {
		// Render state, first
		renderViewState(root, model);

		// Render remaining data items if they're available
		if (model.hasData()) {
			// News is drawn before weather. When weather is also shown, news counts as one section
			// and story thumbnails are hidden.
			if (showNews) {
				renderNews(context, root, model, showWeather);
			}

			if (showWeather) {
				root.setViewVisibility(R.id.weather, View.VISIBLE);
				// The large icon and the extra weather block are used only when news is hidden.
				renderWeather(root, model, !showNews);
	            if (!showNews) {
	                renderWeatherExtra(root, model);
	            }
			}
		} else if (model.getState() == LoadState.FAILED) {
			// FAILED with no data only sets the retry text. renderViewState has already chosen the
			// retry section.
			root.setTextViewText(R.id.retrying,
								genie.getString(R.string.retrying));
		} else if (model.getState() == LoadState.READY) {
			// READY with no data shows the retry section with the "nodata" text.
			showSection(root, R.id.retry);
			root.setTextViewText(R.id.retrying, genie.getString(R.string.nodata));
		}
	}
	
    /**
     * Renders the extended weather
     */
    private void renderWeatherExtra(RemoteViews root, MiniWidgetModel model) {
        // Locate weather forecast that best corresponds to the current moment
        WeatherForecastItem weather = model.getWeatherForecast();
        WeatherCondition currentCond =
                (weather == null) ? null : weather.getCurrentCondition(System.currentTimeMillis());
        
        if (currentCond == null) {
            root.setViewVisibility(R.id.weather_extra, View.GONE);
            
        } else {
            root.setViewVisibility(R.id.weather_extra, View.VISIBLE);

            root.setTextViewText(R.id.weather_city, weather.getLocation());

            setIfNotNull(root, R.id.weather_condition, currentCond.getDescription());
            
            // Placeholder shown when the high or low temperature is missing.
            Spanned noTempVal = Html.fromHtml("--&deg;");
            
            // high
            if (currentCond.hasHighTemp()) {
                root.setTextViewText(R.id.weather_high, 
                		Html.fromHtml(localizeTemp(currentCond.getHighTemp())));
            } else {
                root.setTextViewText(R.id.weather_high, noTempVal);
            }

            // low
            if (currentCond.hasLowTemp()) {
                root.setTextViewText(R.id.weather_low,
                		Html.fromHtml(localizeTemp(currentCond.getLowTemp())));
            } else {
                root.setTextViewText(R.id.weather_low, noTempVal);
            }
        }
    }

	/**
	 * Renders the weather forecast
	 */
	private void renderWeather(RemoteViews root, MiniWidgetModel model, boolean showExtended) {
		// Locate weather forecast that best corresponds to the current moment
		WeatherForecastItem weather = model.getWeatherForecast();
		
		// The weather is the current condition or the first in the forecast
		WeatherCondition currentCond = (weather == null) ? null : 
		    // use the current hour to find the best condition
		    weather.getCurrentCondition(System.currentTimeMillis());

		// A forecast may exist yet have no condition for the current time. That case is shown the
		// same as no weather.
		if (currentCond == null) {
		    // Weather service is available, but returned no data
			root.setViewVisibility(R.id.weather_icon, View.GONE);
			root.setViewVisibility(R.id.weather_temp, View.GONE);
			root.setViewVisibility(R.id.weather_unavailable, View.VISIBLE);
		} else {
			root.setViewVisibility(R.id.weather_icon, View.VISIBLE);
			root.setViewVisibility(R.id.weather_temp, View.VISIBLE);
			root.setViewVisibility(R.id.weather_unavailable, View.GONE);
			renderWeather(root, currentCond, showExtended);
		}
	}

	/**
	 * Renders news items from model into the ViewFlipper updater.
	 */
	private void renderNews(Context context, RemoteViews root, MiniWidgetModel model, boolean countAsOne) {
		// The flipper is cleared first so repeated renders don't pile up stories.
		root.removeAllViews(R.id.news_flip);

		boolean hasStory = false;
		
		// At most 20 stories, spread across topics in turn.
		List<NewsItem> stories = model.getNewsStories(20);
		for (NewsItem s : stories) {
			if (s != null) {
				hasStory = true;
				RemoteViews block = buildStory(context, s, countAsOne);
	            root.addView(R.id.news_flip, block);
			}
		}

		// if there are no stories then just present an empty story fragment.
		if (!hasStory) {
		    // A placeholder keeps the flipper from ever being empty and still opens the news
		    // activity.
		    RemoteViews block = buildStoryEmpty(context);
		    root.addView(R.id.news_flip, block);
		}
	}
	
    private RemoteViews buildStory(Context context, NewsItem story, boolean countAsOne) {
        RemoteViews block = new RemoteViews(context.getPackageName(),
                R.layout.miniwidget_story);
        String headline = story.getTitle();
        setIfNotNull(block, R.id.news_headline, headline);
        setIfNotNull(block, R.id.news_source, story.getSource());

        // Intent to load story when requested from view:
        Intent intent = MiniWidgetProvider.buildStoryIntent(context, story);
        // All story PendingIntents share request code 1. Only their distinct data URIs keep them
        // apart.
        PendingIntent pintent = PendingIntent.getActivity(context, 1, intent,
                0);

        // Set story click view
        block.setOnClickPendingIntent(R.id.news, pintent);

        // Skip the thumbnail when the weather shares the widget
        Uri thumbnailUri = story.getThumbnailUri();
        if (countAsOne || thumbnailUri == null) {
            block.setViewVisibility(R.id.news_image_content, View.GONE);
        } else {
            block.setImageViewUri(R.id.news_image_content, thumbnailUri);
            block.setViewVisibility(R.id.news_image_content, View.VISIBLE);
        }
        
        return block;
    }
    
    private RemoteViews buildStoryEmpty(Context context) {
        RemoteViews block = new RemoteViews(context.getPackageName(),
                R.layout.miniwidget_story_empty);
        
        // Intent to load story when requested from view:
        Intent intent = MiniWidgetProvider.buildStoryIntent(context, null);
        PendingIntent pintent = PendingIntent.getActivity(context, 1, intent,
                0);

        // Set story click view
        block.setOnClickPendingIntent(R.id.news_unavailable, pintent);

        return block;
    }

    /**
     * A null value hides the view rather than showing it blank.
     */
    private void setIfNotNull(RemoteViews view, int viewId, String val) {
        if (val != null) {
            view.setViewVisibility(viewId, View.VISIBLE);
            view.setTextViewText(viewId, val);
        } else {
            view.setViewVisibility(viewId, View.GONE);
        }
    }

    /**
     * Renders the weather into the view
     */
    private void renderWeather(RemoteViews root, WeatherCondition current, boolean showExtended) {
        // Set temperature
        if (current.hasTemperature()) {
            // Without a temperature the view keeps whatever text it already had.
            root.setTextViewText(R.id.weather_temp, Html.fromHtml(localizeTemp(current
                    .getTemperature())));
        }

        // Show the condition image
        renderConditionWeatherIcon(root, current, showExtended);
    }
    
    /**
     * @param temp the temp in Celsius
     * @return a string of the temp in the preferred unit
     */
    private String localizeTemp(int temp) {
        // The stored preference overrides the default taken from the locale. The input is Celsius,
        // so 20 becomes "20&deg;" or the converted Fahrenheit value.
        boolean prefersCelsius = 
                genie.getBooleanPreference(R.string.pref_key_use_celsius,
                		LocaleUtils.prefersCelsius(getLocale()));
        
        String rtn;
        if (prefersCelsius) {
            rtn = temp + "&deg;";
        } else {
            rtn = TemperatureConverter.celsiusToFahrenheit(temp) + "&deg;";
        }
        
        return rtn;
    }
    
    /**
     * @return the locale: falls back to the default locale
     */
    private Locale getLocale() {
        // Falls back to Locale.getDefault() while defaultLocale is null.
        return (defaultLocale != null) ? defaultLocale : Locale.getDefault();
    }

	/**
	 * Renders weather conditions into the view.
	 */
	private void renderConditionWeatherIcon(RemoteViews root, WeatherCondition current, boolean showExtended) {
	    // The large icon is used in the weather-only layout and the medium icon otherwise.
	    IconSize size = (showExtended) ? IconSize.L : IconSize.M;
	    int resId = genie.getWeatherIconResource(current.getImageUrl(), size);
	    // A resource ID of 0 means no icon matched. INVISIBLE hides the icon but keeps its space
	    // in the layout.
	    if (resId != 0) {
			root.setImageViewResource(R.id.weather_icon, resId);
	    } else {
	    	root.setViewVisibility(R.id.weather_icon, View.INVISIBLE);
	    }
    }

	/** Presents the appropriate child based on the load state */
	private void renderViewState(RemoteViews root, MiniWidgetModel model) {
		LoadState state = model.getState();
		switch (state) {
		case NEW:
		case ACQUIRING_LOCATION:
		case LOADING: {
			// While loading, data already present stays on screen instead of the loading section.
			int which = model.hasData() ? R.id.content : R.id.loading;
			showSection(root, which);
			root.setTextViewText(
					R.id.loadingText,
					(state == LoadState.ACQUIRING_LOCATION) ? genie
							.getString(R.string.acquiringlocation) : genie
							.getString(R.string.loading));
			break;
		}
		case FAILED:
			// Only show the retry material if its data acquisation fails and it
			// has no data
			showSection(root, model.hasData() ? R.id.content : R.id.retry);
			break;
		// READY and any other state show the content section.
		default:
			showSection(root, R.id.content);
		}
	}

	/**
	 * Utility method to only show one section at a time
	 * 
	 * @param root
	 *            the root view to navigate
	 * @param id
	 *            the element to show
	 */
	private void showSection(RemoteViews root, int id) {
		// Exactly one of the three sections is visible after this call.
		root.setViewVisibility(R.id.loading, isVisible(R.id.loading, id));
		root.setViewVisibility(R.id.retry, isVisible(R.id.retry, id));
		root.setViewVisibility(R.id.content, isVisible(R.id.content, id));
	}

	private int isVisible(int testId, int id) {
		return (id == testId) ? View.VISIBLE : View.GONE;
	}
}
