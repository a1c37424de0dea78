package com.google.android.apps.genie.geniewidget.openmeteo.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple class for manipulating shared preferences for each widget.
 * Supports saving multiple settings per widget (ie. NEWS flag, WEATHER flag).
 * Uses a linked hash map as an underlying data structure so the order in which
 * the keys were inserted is preserved to delete oldest records over time.
 */
public class WidgetPrefsParser {
    private LinkedHashMap<Integer, Integer> data = new LinkedHashMap<Integer, Integer>() {

        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Integer> eldest) {
            // Keeps at most 10 widgets. Entries stay in first-insertion order, because updating an
            // existing key does not move it, so the earliest widget is dropped first.
            return size() > 10;
        }
    };

    public WidgetPrefsParser() {}

    public WidgetPrefsParser(String data) {
        setData(data);
    }

    public void set(int widgetId, int value) {
        data.put(widgetId, value);
    }

    public boolean hasFlag(int widgetId, int flag) {
        return(data.containsKey(widgetId) ? (data.get(widgetId) & flag) != 0 : false);
    }

    public String serialize() {
        return data.toString();
    }

    public void setData(String data) {
        this.data.clear();
        if(data == null || data.length() < 3)
            return;
        // Input is expected in the map's toString form, e.g. "{5=3, 7=1}". The outer braces are
        // stripped, and "{}" was already rejected by the length check.
        String realData = data.substring(1, data.length() - 1);
        if(realData == null || realData.length() == 0)
            return;
        String[] elements = realData.split(",");
        String[] sides;
        for(String element : elements) {
            sides = element.split("=");
            if(sides == null || sides.length < 2)
                continue;
            try {
                // trim is needed because toString separates entries with ", ".
                int widgetId = Integer.parseInt(sides[0].trim());
                int value = Integer.parseInt(sides[1].trim());
                // Malformed entries are skipped silently. Parsing more than 10 entries keeps only
                // the last 10.
                this.data.put(widgetId, value);
            } catch (NumberFormatException e) {}
        }
    }

    public void setPrefs(int id, boolean showNews, boolean showWeather) {
        int val = 0;
        // Bit value 2 means news and 1 means weather, e.g. both set gives 3 and weather alone
        // gives 1.
        val += (showNews ? 2 : 0);
        val += (showWeather ? 1 : 0);
        set(id, val);
    }

    public boolean showNews(int id) {
        return hasFlag(id, 2);
    }

    public boolean showWeather(int id) {
        return hasFlag(id, 1);
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
