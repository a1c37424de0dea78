package com.google.android.apps.genie.geniewidget.openmeteo.utils;

/**
 * A temperature converter which converts Celsius units to Fahrenheit units.
 */
public class TemperatureConverter {

    /**
     * Converts a Celsius temperature to a Fahrenheit temperature.
     * 
     * @param celsius
     *            The temperature specified in Celsius units.
     * @return The temperature specified in Fahrenheit units, rounded.
     */
    public static int celsiusToFahrenheit(int celsius) {
        // Math.round rounds half up after scaling, e.g. 21 °C gives 69.8, which becomes 70 °F.
        return (int)Math.round(celsius * 1.8 + 32); // [°F] = [°C] × 9 / 5 + 32
    }
}
