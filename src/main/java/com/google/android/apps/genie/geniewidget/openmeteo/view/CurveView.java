/*
 * Draws a time chart of a temperature curve and a dashed rain-probability curve over day and night
 * gradient bands, with axis ticks, labels and a movable current-time marker. The constructor
 * stores the samples and parses sunrise and sunset. onLayout turns the samples into Y coordinates,
 * spaces them across the width, derives monotone cubic control points and builds closed Paths.
 * onDraw clips to each Path to paint the gradients, then strokes the curves and scales, so
 * onLayout must run before the first onDraw. Touches move the marker and report the matching time
 * to the listener.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.apps.genie.geniewidget.openmeteo.ui.MotionDetector;

import java.util.Calendar;
import java.util.Date;

/**
 * Displays a chart of interpolated curves representing rainfall probability and
 * temperature.
 */
public class CurveView extends View {
    /**
     * Callback through which touch drags on the chart report the selected forecast time.
     */
    public interface ForecastTimeChangedListener {
        // time: epoch time, in millisecond
        public void timeChanged(long time);
    }

    /**
     * Called from onTouchEvent on every touch event without a null check, so a listener must be
     * supplied.
     */
    ForecastTimeChangedListener listener;
    private Context context;
    private final Paint mCurve, mScale, mLine;
    /**
     * Epoch milliseconds where the vertical marker is drawn; set from the clock at construction,
     * then by setCurrentTime or by touch.
     */
    private long currentTime;
    private long startTime;
    private long endTime;
    /**
     * startTime with minutes and seconds cleared, the base from which onDraw steps to the first
     * whole-hour tick.
     */
    private final Date mStartDate;
    /**
     * Chart start and end, read only for their hour and minute in drawGradient.
     */
    private final Date mStart;
    private final Date mEnd;
    /**
     * Only hour and minute are kept, so every day in the span gets the same sunrise and sunset.
     */
    private int sunriseHour;
    private int sunriseMin;
    private int sunsetHour;
    private int sunsetMin;
    /**
     * Set in onLayout; height is the plot height only and excludes the top offset and the 50-pixel
     * time axis below it.
     */
    private int width;
    private int height;
    /**
     * Left scale bounds, rounded outward to multiples of 5 by formatTemperature.
     */
    private int tempHigh;
    private int tempLow;
    /**
     * Closed outlines under each curve, built by getCurve and used both as gradient clip regions
     * and as the stroked curves.
     */
    private Path temperature;
    private Path precipitation;
    float[] temperatureData;
    float[] precipitationData;
    /**
     * Smallest Y, the highest point on screen, reached by each curve or its control points;
     * gradient bands start there.
     */
    private float topTemp;
    private float topPrecipitation;
    private MotionDetector motionDetector;
    /**
     * Set once MotionDetector reports an intent other than UNKNOWN; later moves of the same
     * gesture then skip detection.
     */
    private boolean knewMotionIntent;

    /**
     * 4 pixels on, 4 pixels off.
     */
    private static final float[] CURVE_DASH_INTERVALS = { 4.0F, 4.0F };

    /**
     * Top-to-bottom fill under the temperature curve in daytime; the night and rain variants
     * follow the same pattern.
     */
    private static final GradientDrawable TEMP_DAY_COLORS =
            new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { -436207870, -444964312 });

    private static final GradientDrawable TEMP_NIGHT_COLORS =
            new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { -436614911, -448974572 });

    private static final GradientDrawable RAIN_DAY_COLORS =
            new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { -439550721, -448370516 });

    private static final GradientDrawable RAIN_NIGHT_COLORS =
            new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { -446261511, -450089409 });

    /**
     * The phase passed is the array length, 2, so the pattern starts 2 pixels into the first dash.
     */
    private static final DashPathEffect sDashedCurve =
            new DashPathEffect(CURVE_DASH_INTERVALS, CURVE_DASH_INTERVALS.length);

    /** Margins used when laying out the chart and its labels. */
    private static final int LEFT_MARGIN = 20;
    /**
     * Every chart Y coordinate is shifted down by this amount, so the plot spans BOTTOM_MARGIN to
     * height + BOTTOM_MARGIN.
     */
    private static final int BOTTOM_MARGIN = 30;

    public CurveView(Context context,
            ForecastTimeChangedListener listener,
            float[] temperatureData,
            float[] precipitationData,
            long startTime, long endTime,
            String sunrise, String sunset) {
        super(context);
        this.context = context;
        setClickable(true);

        this.startTime = startTime;
        this.endTime = endTime;
        this.listener = listener;
        this.temperatureData = temperatureData;
        this.precipitationData = precipitationData;
        this.currentTime = System.currentTimeMillis();

        // Expects "H:MM": for "6:45" the part before the colon gives 6 and the part after gives
        // 45. A string without a colon or with non-digits throws here.
        int colon = sunrise.indexOf(':');
        sunriseHour = Integer.parseInt(sunrise.substring(0, colon));
        sunriseMin = Integer.parseInt(sunrise.substring(colon + 1));

        colon = sunset.indexOf(':');
        sunsetHour = Integer.parseInt(sunset.substring(0, colon));
        sunsetMin = Integer.parseInt(sunset.substring(colon + 1));

        motionDetector = new MotionDetector(context);

        mCurve = new Paint();
        mCurve.setARGB(255, 255, 255, 255);
        mCurve.setStyle(Paint.Style.STROKE);
        mCurve.setStrokeWidth(2.0F);
        mCurve.setAntiAlias(true);

        mScale = new Paint();
        mScale.setStrokeWidth(1.0F);
        mScale.setTextSize(12.0F);
        mScale.setTypeface(Typeface.create("Droid Sans", Typeface.BOLD));
        mScale.setAntiAlias(true);
        mScale.setARGB(0x5e, 255, 255, 255);

        mLine = new Paint();
        mLine.setStrokeWidth(1.0F);
        mLine.setTextSize(12.0F);
        mLine.setTypeface(Typeface.create("Droid Sans", Typeface.BOLD));
        mLine.setARGB(255, 255, 255, 255);
        mLine.setAntiAlias(true);

        // Date's deprecated setters work in the default time zone, so local minutes and seconds
        // are cleared.
        mStartDate = new Date(startTime);
        mStartDate.setMinutes(0);
        mStartDate.setSeconds(0);

        mStart = new Date(startTime);
        mEnd = new Date(endTime);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Hardware-accelerated views switch to a software layer, so onDraw's clipPath and
        // Region.Op.REPLACE calls run on a software canvas; layer types exist only from Honeycomb
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (isHardwareAccelerated()) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else {
                setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    }

    /**
     * Moves the marker without notifying the listener; postInvalidate allows calls from any
     * thread.
     */
    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
        postInvalidate();
    }

    private float[] formatPrecipitation(float[] precip) {
        // Convert probabilities of rain into Y coordinates for the chart
        // (y=0 is top), using a height one pixel shorter than the chart.

        float[] result = new float[precip.length];
        for (int i = 0; i < precip.length; ++i) {
            // Probability 100 maps to y=0 and 0 maps to height-1. With height 201, 25% gives 75 *
            // 200 / 100 = 150.
            result[i] = (100 - precip[i]) * (height - 1) / 100;
        }

        return result;
    }

    private float[] formatTemperature(float[] temps) {
        // Convert temperatures into Y coordinates for the chart, mapping
        // tempHigh linearly to the top and tempLow to the bottom (y=0 is top).

        float[] result = new float[temps.length];

        // Set tempHigh and tempLow to multiples of 5 degrees
        float maxTemp = temps[0];
        float minTemp = temps[0];
        for (int i = 1; i < temps.length; ++i) {
            if (temps[i] > maxTemp) maxTemp = temps[i];
            if (temps[i] < minTemp) minTemp = temps[i];
        }
        // Example: samples from 12 to 23 give tempHigh 25 and tempLow 10.
        tempHigh = (int) Math.ceil(maxTemp / 5) * 5;
        tempLow = (int) Math.floor(minTemp / 5) * 5;
        // A flat series, such as all 20, would round both bounds to 20 and give a zero range, so
        // the low bound drops by 5.
        if (tempHigh == tempLow) tempLow -= 5;
        float range = tempHigh - tempLow;

        for (int i = 0; i < temps.length; ++i) {
            // tempHigh maps to 0 and tempLow to height-1. With range 15 and height 151, a reading
            // of 20 gives (15 - 20 + 10) * 150 / 15 = 50.
            result[i] = (range - temps[i] + tempLow) * (height - 1) / range;
        }

        return result;
    }

    // Define the X and Y coordinates for the start/end points in the graph
    private void initPoints(float[] val, float[] x, float[] y) {
        // Points sit width / (n - 1) apart: with 5 values and width 400, x is 0, 100, 200, 300.
        int symbolCount = val.length - 1;
        for (int i = 0; i < val.length - 1; i++) {
            x[i] = (float) i * width / symbolCount;
            y[i] = val[i];
        }
        // The last point is pinned to width - 1 (399 above) rather than width, keeping it on the
        // last pixel column.
        x[symbolCount] = width - 1.0F;
        y[symbolCount] = val[symbolCount];
    }

    /**
     * Calculate the control points for a monotone cubic spline.
     */
    private static void initCPoints(float[] x, float[] y, float[] cx, float[] cy) {
        // Needs at least two points, because slope[0] and slope[n - 2] are read.
        int n = x.length;

        float dx[] = new float[n - 1];
        float dy[] = new float[n - 1];
        float slope[] = new float[n - 1];
        float q;

        for (int i = 0; i < n - 1; i++) {
            dx[i] = x[i + 1] - x[i];
            dy[i] = y[i + 1] - y[i];
            slope[i] = dy[i] / dx[i];
        }

        // Initial tangents are the secant slope at each end and the mean of the two neighbouring
        // secants at inner points.
        cy[0] = slope[0];
        for (int i = 1; i < n - 1; i++) {
            cy[i] = 0.5F * (slope[i - 1] + slope[i]);
        }
        cy[n - 1] = slope[n - 2];

        for (int i = 0; i < n - 1; i++) {
            // Flat segments, and segments whose end tangents point against the secant, get zero
            // tangents, so the curve stays monotone between two samples and cannot overshoot.
            if (slope[i] == 0) {
                cy[i] = 0;
                cy[i + 1] = 0;
            } else {
                float alpha = cy[i] / slope[i];
                float beta = cy[i + 1] / slope[i];
                if (!(alpha >= 0 && beta >= 0)) {
                    cy[i] = 0;
                    cy[i + 1] = 0;
                } else {
                    // When alpha² + beta² exceeds 9, both tangents are scaled so the pair lies on
                    // the circle of radius 3, which bounds overshoot.
                    q = (float) (3 / Math.sqrt(alpha * alpha + beta * beta));
                    if (q < 1) {
                        cy[i] *= q;
                        cy[i + 1] *= q;
                    }
                }
            }
        }

        // Converts tangents into Bezier handle offsets: one third of the interval in x, and
        // tangent times that distance in y. Points (0,10), (100,20), (200,20) end with tangents
        // 0.1, 0, 0, giving handles (33.3, 3.3), (33.3, 0), (33.3, 0).
        for (int i = 0; i < n - 1; i++) {
            cx[i] = dx[i] * 0.33333334F;
            cy[i] *= cx[i];
        }

        // The last handle uses the final segment's secant, dy / 3, not the tangent computed above.
        cx[n - 1] = dx[n - 2] * 0.33333334F;
        cy[n - 1] = dy[n - 2] * 0.33333334F;
    }

    /**
     * Find the top of the control points so we can draw the correct gradient.
     */
    private float getTopCPoint(float[] x, float[] y, float[] cy) {
        // Starts at height, the plot bottom, and keeps the minimum over points and handle heights.
        float top = height;
        for (int i = 0; i < x.length - 1; ++i) {
            top = Math.min(top, y[i]);
            // Handle heights for segment i are estimated with cy[i] at both of its ends.
            top = Math.min(top, y[i] + cy[i]);
            top = Math.min(top, y[i + 1] - cy[i]);
        }

        top = Math.min(top, y[x.length - 1]);
        return top;
    }

    private Path getCurve(float[] x, float[] y, float[] cx, float[] cy) {
        // Move the Y coordinates down 30 px.
        Path path = new Path();
        // The path starts 2 px left of the view and closes 2 px past the right and bottom edges,
        // so end caps and closing edges fall outside the clip. BOTTOM_MARGIN is the chart's top
        // offset, as in the gradients and tick marks.
        path.moveTo(-2.0F, y[0] + BOTTOM_MARGIN);
        // Adds a short horizontal lead-in from x=-2 to the first point.
        path.lineTo(x[0], y[0] + BOTTOM_MARGIN);
        for (int i = 0; i < x.length - 1; i++) {
            // Segment i runs from point i to i+1 with handles (x[i]+cx[i], y[i]+cy[i]) and
            // (x[i+1]-cx[i+1], y[i+1]-cy[i+1]), all shifted down by BOTTOM_MARGIN.
            path.cubicTo(x[i] + cx[i], y[i] + cy[i] + BOTTOM_MARGIN, x[i + 1] - cx[i + 1],
                    y[i + 1] - cy[i + 1] + BOTTOM_MARGIN, x[i + 1], y[i + 1] + BOTTOM_MARGIN);
        }
        // After the last point, the outline runs right, down below the plot and back left, so the
        // closed area is everything under the curve.
        path.lineTo(width + 2.0F, y[y.length - 1] + BOTTOM_MARGIN);
        path.lineTo(width + 2.0F, height + 2.0F + BOTTOM_MARGIN);
        path.lineTo(-2.0F, height + 2.0F + BOTTOM_MARGIN);
        path.close();
        return path;
    }

    private void drawGradient(Canvas canvas, float top,
            GradientDrawable dayGradient, GradientDrawable nightGradient) {
        // Works in minutes since midnight; an end earlier in the day than the start is taken to
        // cross midnight. Example: 18:00 to 06:00 gives start 1080, end 1800, delta 720.
        int start = mStart.getHours() * 60 + mStart.getMinutes();
        int end = mEnd.getHours() * 60 + mEnd.getMinutes();
        if (end < start) {
            end += 24 * 60;
        }
        int delta = end - start;

        // Both events begin one day ahead and move back whole days until they are at or before
        // start, naming the last sunrise and sunset before the chart. With sunrise 6:30 and sunset
        // 19:00 and start 1080, they become 390 and -300.
        int sunrise = 24 * 60 + sunriseHour * 60 + sunriseMin;
        int sunset = 24 * 60 + sunsetHour * 60 + sunsetMin;
        while (sunrise > start) {
            sunrise -= 24 * 60;
        }
        while (sunset > start) {
            sunset -= 24 * 60;
        }
        // The later event picks the band. A later sunset paints night until the next sunrise; a
        // later sunrise paints day until the next sunset; that event then moves a day forward. In
        // the example, sunrise 390 is later, so day runs from below x=0 to 60/720 of the width.
        // Night then runs from 1140 to 1830, past the right edge, and the loop stops because 1830
        // is not before end 1800.
        while (sunrise < end && sunset < end) {
            float x0, x1;
            GradientDrawable drawable;
            if (sunrise < sunset) {
                drawable = nightGradient;
                x0 = (float) (sunset - start) / (float) delta * width;
                sunrise += 24 * 60;
                x1 = (float) (sunrise - start) / (float) delta * width;
            } else {
                drawable = dayGradient;
                x0 = (float) (sunrise - start) / (float) delta * width;
                sunset += 24 * 60;
                x1 = (float) (sunset - start) / (float) delta * width;
            }

            // Bands are widened outward to whole pixels and run from the curve's top to the plot
            // bottom; the clip set in onDraw trims them to the area under the curve.
            drawable.setBounds((int) (Math.floor(x0)),
                    (int) (top + BOTTOM_MARGIN),
                    (int) (Math.ceil(x1)),
                    height + BOTTOM_MARGIN);
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The 50 pixels below the plot are left for the time axis and the current-time label.
        width = right - left;
        height = bottom - top - BOTTOM_MARGIN - 50;

        // Each series gets four parallel arrays: x and y positions, then the x and y handle
        // offsets filled by initCPoints.
        float[] precipitationX = new float[precipitationData.length];
        float[] precipitationY = new float[precipitationData.length];
        float[] precipitationCx = new float[precipitationData.length];
        float[] precipitationCy = new float[precipitationData.length];
        float[] temperatureX = new float[temperatureData.length];
        float[] temperatureY = new float[temperatureData.length];
        float[] temperatureCx = new float[temperatureData.length];
        float[] temperatureCy = new float[temperatureData.length];

        // Both series run the same pipeline; formatTemperature also sets tempHigh and tempLow,
        // which onDraw uses for the scale.
        float[] precip = formatPrecipitation(precipitationData);
        initPoints(precip, precipitationX, precipitationY);
        initCPoints(precipitationX, precipitationY, precipitationCx, precipitationCy);
        topPrecipitation = getTopCPoint(precipitationX, precipitationY, precipitationCy);
        precipitation = getCurve(precipitationX, precipitationY, precipitationCx, precipitationCy);

        float[] temp = formatTemperature(temperatureData);
        initPoints(temp, temperatureX, temperatureY);
        initCPoints(temperatureX, temperatureY, temperatureCx, temperatureCy);
        topTemp = getTopCPoint(temperatureX, temperatureY, temperatureCy);
        temperature = getCurve(temperatureX, temperatureY, temperatureCx, temperatureCy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // On press, the parent is told not to intercept, so horizontal drags reach this view;
            // detection restarts for each gesture.
            motionDetector.start(event);
            knewMotionIntent = false;

            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Let's see if we can figure out the intent of
            // the user touches - scrolling up or down for
            // switching pages, or side-ways for forecast
            // time changes.
            if (!knewMotionIntent) {
                motionDetector.addMotionEvent(event);
                MotionDetector.MotionIntent result = motionDetector.detect();
                knewMotionIntent = result != MotionDetector.MotionIntent.UNKNOWN;

                // A vertical intent gives the gesture back to the parent so it can scroll pages.
                if (result == MotionDetector.MotionIntent.VIRTICAL_SCROLL) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }

        // Runs for every action, including up and cancel, so the listener always gets the final
        // position. X maps linearly onto the span: at x=100 on a 400-pixel view covering 12 hours,
        // the time is startTime plus 3 hours.
        currentTime = (long) ((endTime - startTime) * (event.getX() / width)) + startTime;
        listener.timeChanged(currentTime);

        postInvalidate();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final boolean is24Hours = DateFormat.is24HourFormat(context);

        // First, do the gradients.
        canvas.clipRect(0.0F, 0.0F, width - 1, (height + BOTTOM_MARGIN),
                Region.Op.REPLACE);
        // Each pass first resets the clip to the plot rectangle with REPLACE, then intersects it
        // with one curve's outline, so each gradient fills only under its own curve.
        canvas.clipPath(temperature, Region.Op.INTERSECT);
        drawGradient(canvas, topTemp, TEMP_DAY_COLORS, TEMP_NIGHT_COLORS);

        canvas.clipRect(0.0F, 0.0F, width - 1, (height + BOTTOM_MARGIN),
                Region.Op.REPLACE);
        canvas.clipPath(precipitation, Region.Op.INTERSECT);
        drawGradient(canvas, topPrecipitation, RAIN_DAY_COLORS, RAIN_NIGHT_COLORS);

        // Draw the lines
        canvas.clipRect(0.0F, 0.0F, width - 1,
                (height + BOTTOM_MARGIN), Region.Op.REPLACE);
        // One paint draws both curves, so the dash effect is cleared for the solid temperature
        // line and then set for the dashed rain line.
        mCurve.setPathEffect(null);
        canvas.drawPath(temperature, mCurve);
        mCurve.setPathEffect(sDashedCurve);
        canvas.drawPath(precipitation, mCurve);

        // Draw axis labels.
        canvas.clipRect(0.0F, 0.0F, width - 1,
                (height + BOTTOM_MARGIN + 50 - 1),
                Region.Op.REPLACE);
        float y;

        // Tick marks on the right side for percent rainfall, one every 10%
        // (longer at 50% increments). Aligned with 0 and 100 on the y axis.
        for (int i = 0; i <= 10; ++i) {
            // i=0 lands on the 100% line at the plot top and i=10 on the 0% line; ticks at 0%, 50%
            // and 100% are longer.
            y = BOTTOM_MARGIN + (float) i * height / 10 - 1;
            canvas.drawLine(width - (i % 5 == 0 ? 10 : 5) - 1,
                    y, width - 1, y, mScale);
        }

        // Tick marks on the left side for temperature, one for each 5 degrees.
        int mod = tempHigh / 5 % 2;
        // mod is the parity of tempHigh / 5, so long ticks fall on multiples of 10 degrees. With
        // tempHigh 25, mod is 1, and the long ticks are at 20, 10 and so on.
        int steps = (tempHigh - tempLow) / 5;
        for (int i = 0; i <= steps; ++i) {
            // Divides height - 1, so the last tick lines up with tempLow, which formatTemperature
            // maps to height - 1.
            y = BOTTOM_MARGIN + (float) i * (height - 1) / steps;
            canvas.drawLine(0.0F, y,
                    (i + mod) % 2 == 0 ? LEFT_MARGIN / 2 : LEFT_MARGIN / 4, y, mScale);
        }

        // 100% and 0% labels for the rainfall
        mScale.setTextAlign(Paint.Align.RIGHT);
        // Labels sit 3 pixels below their tick lines: percentages right-aligned at the right edge,
        // temperatures left-aligned at the left edge.
        canvas.drawText("100%", width - LEFT_MARGIN * 3 / 5, BOTTOM_MARGIN + 3.0F, mScale);
        canvas.drawText("0%", width - LEFT_MARGIN * 3 / 5, height + BOTTOM_MARGIN + 3.0F,
                mScale);

        // Temperature labels, top and bottom
        mScale.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(tempHigh + "\u00B0", LEFT_MARGIN * 3 / 5, BOTTOM_MARGIN + 3.0F, mScale);
        canvas.drawText(tempLow + "\u00B0", LEFT_MARGIN * 3 / 5, height + BOTTOM_MARGIN + 3,
                mScale);

        long timeSpan = endTime - startTime;
        int y0 = height + BOTTOM_MARGIN + 50 - 1;
        mScale.setTextAlign(Paint.Align.CENTER);
        long firstHour;
        // The empty body only steps one hour at a time from the truncated start to the first whole
        // hour at or after startTime.
        for (firstHour = mStartDate.getTime(); firstHour < startTime; firstHour += 60 * 60 * 1000) {
        }
        for (long time = firstHour; time < endTime; time += 60 * 60 * 1000) {
            float x = (float) (time - startTime) * (width - 1) / timeSpan;
            Date xDate = new Date(time);
            // Date reads the hour in the default time zone, so ticks and labels follow local time;
            // ticks every third hour are longer.
            int h = xDate.getHours();
            canvas.drawLine(x, y0 - (h % 3 == 0 ? 10 : 5), x, y0, mScale);

            // Bottom time axis, one tick per hour, text every 6 hours.

            if (h % 6 == 0) {
                String text = "";
                // h / 6 is 0 to 3 for hours 0 to 23, so each labelled hour hits one case; the text
                // follows the system 12/24-hour setting read at the top of onDraw.
                switch (h / 6) {
                    case 0:
                        if (is24Hours) {
                            text = "0";
                        } else {
                            text = "12 AM";
                        }
                        break;
                    case 1:
                        if (is24Hours) {
                            text = "6";
                        } else {
                            text = "6 AM";
                        }
                        break;
                    case 2:
                        if (is24Hours) {
                            text = "12";
                        } else {
                            text = "12 PM";
                        }
                        break;
                    case 3:
                        if (is24Hours) {
                            text = "18";
                        } else {
                            text = "6 PM";
                        }
                        break;
                }
                canvas.drawText(text, x,
                        y0 - LEFT_MARGIN, mScale);
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        // The marker line stops at y0 - 40 and resumes at y0 - 10, leaving a gap for the time text
        // drawn at y0 - LEFT_MARGIN.
        float x = (float) (currentTime - startTime) / timeSpan * (width - 1);
        canvas.drawLine(x, 0, x, y0 - 40, mLine);
        canvas.drawLine(x, y0 - 10, x, y0, mLine);

        // Draw current time.
        mLine.setTextAlign(Paint.Align.CENTER);
        String currentTimeString;
        if (is24Hours) {
            currentTimeString = currentHour + ":" +
                    (currentMinute < 10 ? "0" + currentMinute : currentMinute);
        } else {
            // (h + 11) % 12 + 1 turns 0 into 12 and 13 into 1, giving 12-hour clock values.
            currentTimeString = (currentHour + 11) % 12 + 1 + ":"
                    + (currentMinute < 10 ? "0" + currentMinute : currentMinute)
                    + (currentHour < 12 ? " AM" : " PM");
        }
        // This local width is the text width and hides the view's width field, which is read below
        // as this.width.
        float width = mLine.measureText(currentTimeString);
        // Keeps the label inside the view: with 40-pixel text and the marker at x=5, the label
        // centre moves to 20.
        if (x < width / 2) {
            x = width / 2;
        } else if (x > this.width - width / 2 - 1) {
            x = this.width - width / 2 - 1;
        }

        canvas.drawText(currentTimeString, x, y0 - LEFT_MARGIN, mLine);
    }
}
