/*
 * Redraws every placed copy of this widget from the shared MiniWidgetModel on each update.
 * onUpdate gets the view, controller, manager and model from GenieApplication and prunes stale
 * news. It then hands off to renderWidgets, which picks a layout per widget from its news and
 * weather settings, renders into RemoteViews, wires click intents and pushes the result to
 * AppWidgetManager. If the default locale no longer matches the model's data locale, it requests a
 * reload instead of drawing. Manual reloads also go straight to the manager's requestReload.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.miniwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.google.android.apps.genie.geniewidget.openmeteo.BaseWidgetProvider;
import com.google.android.apps.genie.geniewidget.openmeteo.GenieApplication;
import com.google.android.apps.genie.geniewidget.openmeteo.R;
import com.google.android.apps.genie.geniewidget.openmeteo.activities.NewsActivity;
import com.google.android.apps.genie.geniewidget.openmeteo.items.NewsItem;
import com.google.android.apps.genie.geniewidget.openmeteo.items.WeatherForecastItem;
import com.google.android.apps.genie.geniewidget.openmeteo.utils.WidgetPrefsParser;

import java.util.Arrays;

/**
 * A widget that shows the current weather or news reports.
 */
public class MiniWidgetProvider extends BaseWidgetProvider {

	/**
	 * Returns before touching any shared object when no copy of this widget is placed, so the
	 * later loops always see at least one id.
	 */
	@Override
	public void onUpdate(Context context, Intent intent) {
	    super.onUpdate(context, intent);
		
		// Get all ids
		ComponentName thisWidget = new ComponentName(context,
				MiniWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);
		if (allWidgetIds == null || allWidgetIds.length == 0) {
			return;
		}
		
		GenieApplication app = (GenieApplication) context.getApplicationContext();
		MiniWidgetView view = app.getMiniWidgetView();
		MiniWidgetController controller = app.getMiniWidgetController();
		MiniWidgetManager mgr = app.getMiniWidgetManager();
		MiniWidgetModel model = mgr.getModel();
		
        // remove stale news stories:
		controller.removeStaleNews();

		// One slot per widget id, indexed in step with allWidgetIds; slots for ignored widgets
		// stay null.
		RemoteViews[] widgetViews = new RemoteViews[allWidgetIds.length];
		renderWidgets(context, manager, allWidgetIds, view, mgr, model, 
				controller.getWidgetConfig(), widgetViews, false);
	}

    /**
     * anyDrawn comes in false from onUpdate, and isAnimationEnabled turns true if any drawn widget
     * shows news, so onRedrawComplete runs once after the loop with the combined result.
     */
    private void renderWidgets(Context ctx, AppWidgetManager manager, 
			int[] appWidgetIds, MiniWidgetView view, MiniWidgetManager mgr, MiniWidgetModel model, 
			WidgetPrefsParser config, RemoteViews[] widgetViews, boolean anyDrawn) {
		boolean isAnimationEnabled = false;
		
		// we need to reload all the data since the locale has changed
		if (model.hasDataLocaleChanged()) {
		    GenieApplication app = (GenieApplication) ctx.getApplicationContext();
	        MiniWidgetManager m = app.getMiniWidgetManager();
	        // On a locale change nothing is drawn in this pass and onRedrawComplete is not called;
	        // the reload is expected to bring data in the new locale.
	        m.requestReload();
	        
		} else {
            SharedPreferences sPrefs =
                    PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		    
		    for (int i = 0; i < appWidgetIds.length; ++i) {
		        int appWidgetId = appWidgetIds[i];
		
		        boolean showNews = config.showNews(appWidgetId);
		        boolean showWeather = config.showWeather(appWidgetId);
		        // A per-widget preference keyed by the widget id lets a widget be skipped
		        // entirely; a missing key reads as false, so the widget is drawn.
		        boolean ignore = 
		                sPrefs.getBoolean("ignore_unconfigured_widget_" + appWidgetId, 
		                        false);
		        
		        if (!ignore) {
		            // A widget with neither flag set is treated as showing both, so it gets the
		            // combined layout.
		            if (!showNews && !showWeather) {
		                showNews = true;
		                showWeather = true;
		            }
		            
		            anyDrawn = true;
		            
		            // Animate the news flipper if that's showing
		            if (showNews) {
		                isAnimationEnabled = true;
		            }
		
		            // Both flags or neither give miniwidget, weather only gives
		            // miniwidget_weather, news only gives miniwidget_news; for example showNews
		            // true and showWeather false ends on miniwidget_news.
		            int rootLayoutId = R.layout.miniwidget;
		            if (showWeather && !showNews)
		                rootLayoutId = R.layout.miniwidget_weather;
		
		            if (showNews && !showWeather) {
		                rootLayoutId = R.layout.miniwidget_news;
		            }
		
		            widgetViews[i] = new RemoteViews(ctx.getPackageName(), rootLayoutId);
		            view.render(ctx, widgetViews[i], model, appWidgetId, showNews, showWeather);
		            // Runs after render and uses the chosen layout id to decide which views
		            // receive the weather click.
		            wireupClickIntents(widgetViews[i], ctx, rootLayoutId, model);
		
		            manager.updateAppWidget(appWidgetId, widgetViews[i]);
		        }
		    }
	        
	        if (anyDrawn) {
	            mgr.onRedrawComplete(isAnimationEnabled);
	        }
		}
    }

	/**
	 * Produce an intent for launching a story.
	 * 
	 * @param context
	 *            Context used to build intent.
	 * @param item
	 *            News story to show.
	 * @return Intent for launching activity.
	 */
	public static Intent buildStoryIntent(Context context, NewsItem item) {
		Intent intent = new Intent(context, NewsActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (item != null) {
            // The URI fragment is Arrays.hashCode of the event id XOR the index. PendingIntents
            // are matched on data but not on extras, and all story intents share request code 1,
            // so distinct URIs keep each story's extras from being replaced by another's.
            intent.setData(Uri
					.parse("com.google.android.apps.genie.geniewidget.openmeteo.news#"
					        + (Arrays.hashCode(item.getEventId()) ^ item.getIndex())));
			intent.putExtra("com.google.android.apps.genie.geniewidget.openmeteo.EVENT_ID", item.getEventId());
			intent.putExtra("com.google.android.apps.genie.geniewidget.openmeteo.INDEX", item.getIndex());
		} else {
			// if there are no news stories, then just use the general
			// "no-news" story uri.
			intent.setData(Uri.parse("com.google.android.apps.genie.geniewidget.openmeteo.news#no-news"));
		}
		return intent;
	}

	/**
	 * Associates intents with elements from the RemoteViews, based on layoutId.
	 */
	private void wireupClickIntents(RemoteViews widgetViews, Context context, int layoutId, MiniWidgetModel model) {
		// News and weather
		WeatherForecastItem weather = model.getWeatherForecast();

		// Same scheme as buildStoryIntent but with the weather prefix, so weather and story
		// PendingIntents do not match each other.
		Intent intent = new Intent(context, NewsActivity.class);
	    intent.setAction(Intent.ACTION_VIEW);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    if (weather != null) {
			intent.setData(Uri
					.parse("com.google.android.apps.genie.geniewidget.openmeteo.weather#"
							+ (Arrays.hashCode(weather.getEventId()) ^ weather.getIndex())));
			intent.putExtra("com.google.android.apps.genie.geniewidget.openmeteo.EVENT_ID", weather.getEventId());
			intent.putExtra("com.google.android.apps.genie.geniewidget.openmeteo.INDEX", weather.getIndex());
		} else {
			// if there is no weather, then just use the general
			// "no-weather" story uri.
			intent.setData(Uri.parse("com.google.android.apps.genie.geniewidget.openmeteo.weather#no-weather"));
		}

		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
		        0);

		// Only the combined and weather-only layouts get the weather click; the news-only layout
		// receives just the retry link below.
		if (layoutId == R.layout.miniwidget) {
			widgetViews.setOnClickPendingIntent(R.id.weather_unavailable, pIntent);
            widgetViews.setOnClickPendingIntent(R.id.loading, pIntent);
			widgetViews.setOnClickPendingIntent(R.id.weather, pIntent);
		} else if (layoutId == R.layout.miniwidget_weather) {
			widgetViews.setOnClickPendingIntent(R.id.weather_widget,
					pIntent);
		}

		// Allow the "Retry" link to request an update on demand.
		Intent updateIntent = new Intent(
		        "com.google.android.apps.genie.geniewidget.openmeteo.MINIWIDGET_RETRY");
		// The broadcast action is the same string returned by getWidgetRetryAction, and request
		// code 1 keeps it apart from the weather PendingIntent's code 0.
		PendingIntent pUpdateIntent = PendingIntent.getBroadcast(context, 1,
				updateIntent, 0);
		widgetViews.setOnClickPendingIntent(R.id.retrynow, pUpdateIntent);
	}

	/**
	 * Update and retry action strings for this widget; the retry one must stay equal to the string
	 * built in wireupClickIntents.
	 */
	@Override
	public String getWidgetUpdateAction() {
		return "com.google.android.apps.genie.geniewidget.openmeteo.MINIWIDGET_UPDATE";
	}

	@Override
	public String getWidgetRetryAction() {
		return "com.google.android.apps.genie.geniewidget.openmeteo.MINIWIDGET_RETRY";
	}

	@Override
	public void onManualReload(Context ctx, Intent intent) {
	    // Draws nothing here; the shared manager handles the reload and any redraw that follows.
	    GenieApplication app = (GenieApplication) ctx.getApplicationContext();
        MiniWidgetManager mgr = app.getMiniWidgetManager();
        mgr.requestReload();
	}
}
