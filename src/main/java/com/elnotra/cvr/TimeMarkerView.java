/*
 * Draws one timeline marker: six vertical ticks spread across timeWidth, the first one longer, and
 * a time label anchored at the bottom-left. setRange limits which ticks draw and clips the label's
 * container while keeping the text in place. shiftTime moves the marker's time and relabels it.
 * The formatters, calendar and noon text are static, so setTimeZone and setNoon affect every
 * marker, including ones already built, when their labels are next formatted.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class TimeMarkerView extends FrameLayout {
    private boolean portrait = true;
    private float density;
    private long timestamp;

    private Paint paint;
    private FrameLayout labelContainer;
    private TextView labelView;

    private HashMap<String, Integer> colors = new HashMap<String, Integer>();

    private ArrayList<Tick> ticks = new ArrayList<Tick>();

    /**
     * Visible fraction of the width, set by setRange; onDraw draws only ticks that lie strictly
     * between the two pixel bounds.
     */
    private float startFraction = 0, endFraction = 1;

    /**
     * 5dp, converted to pixels in the constructor, for example 10 at density 2.
     */
    private int margin = 5;

    private static String noonLabel = "Noon";

    /**
     * Shared by all instances; formatLabel sets its time on each call.
     */
    private static final Calendar calendar = GregorianCalendar.getInstance();
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d");

    public TimeMarkerView(Context context, long timestamp, int timeWidth) {
        super(context);
        this.timestamp = timestamp;
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.density = metrics.density;
        this.margin *= density;

        // Paint for drawing tick marks.
        paint = new Paint();
        paint.setStrokeWidth(density);

        colors.put("smallStrokePortrait", Color.rgb(199, 205, 210));
        colors.put("smallStrokeLandscape", Color.rgb(106, 106, 112));
        colors.put("bigStrokePortrait", Color.rgb(177, 185, 191));
        colors.put("bigStrokeLandscape", Color.rgb(155, 164, 170));
        colors.put("labelPortrait", Color.rgb(155, 164, 170));
        colors.put("labelLandscape", Color.rgb(230, 234, 237));

        // Let onDraw draw the tick marks.
        setWillNotDraw(false);

        // Add six ticks across the width, the first one bigger.
        for (int i = 0; i < 6; ++i) {
            float scale;
            if (i == 0) {
                scale = 0.75f;
            } else {
                scale = 0.4f;
            }
            // Offsets start one density-pixel in and step by timeWidth / 6: with timeWidth 600 and
            // density 2 the ticks sit at 2, 102, 202, 302, 402 and 502. Lengths are 20dp times
            // scale, so 30 px for the first tick and 16 px for the others at density 2.
            addTick(context, scale, (int) (density + i * timeWidth / 6.0f));
        }

        // Create the time label below the timeline.
        addLabel(context, formatLabel(timestamp));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Lines start 3 density-pixels down (6 px at density 2) and end at the tick length, so at
        // density 2 the small ticks span y 6 to 16.
        int margin = (int) (metrics.density);
        int i = 0, len = ticks.size();
        while (i < len) {
            Tick tick = ticks.get(i);
            // Only draw ticks within the currently displayed fraction of the width.
            if ((int)(startFraction * getWidth()) < tick.getPosition() && tick.getPosition() < (int)(endFraction * getWidth())) {
                // Index 0 is the big tick. The color key joins the stroke type and the
                // orientation, for example bigStrokeLandscape.
                String strokeType = (i == 0 ? "bigStroke" : "smallStroke");
                paint.setColor(colors.get(strokeType + (portrait ? "Portrait" : "Landscape")));
                canvas.drawLine(
                    tick.getPosition(), margin * 3,
                    tick.getPosition(), tick.getLength(),
                    paint
                );
            }
            ++i;
        }
    }

    private void addTick(Context context, float scale, int offsetX) {
        Tick tick = new Tick(offsetX, (int) (20 * density * scale));
        ticks.add(tick);
    }

    /**
     * The container and the label are both 12dp high, inset on the left by margin and anchored
     * bottom-left. The label sits inside the container so that setRange can clip it.
     */
    private void addLabel(Context context, String label) {
        final int w = this.getWidth() - margin;
        final int h = (int) (12 * density);

        labelContainer = new FrameLayout(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = margin;
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        this.addView(labelContainer, lp);

        labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        labelView.setTextColor(colors.get("labelPortrait"));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
        lp = new FrameLayout.LayoutParams(w, h);
        labelContainer.addView(labelView, lp);
    }

    /**
     * Only the timestamp and the text change; the tick positions stay as they are.
     */
    public void shiftTime(long deltaMs) {
        timestamp += deltaMs;
        labelView.setText(formatLabel(timestamp));
    }

    public long getTS() {
        return timestamp;
    }

    /**
     * Recolors the label at once; tick colors follow on the next draw through the portrait flag.
     */
    public void setStyle(boolean portrait) {
        this.portrait = portrait;
        labelView.setTextColor(colors.get("label" + (portrait ? "Portrait" : "Landscape")));
    }

    /**
     * Clips the label container to the visible span while a negative label margin keeps the text
     * fixed. Width 600, margin 10, startX 0.5, endX 1: container left 300 and width 590, label
     * margin -290, so the text stays 10 px from the view's left edge. startX 0 clamps startPixel
     * to margin, which gives a label margin of 0. endX 0 gives a container width of 0.
     */
    public void setRange(float startX, float endX) {
        this.startFraction = startX;
        this.endFraction = endX;
        int startPixel = (int) (this.getWidth() * startX);
        if (startPixel < margin) {
            startPixel = margin;
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) labelContainer.getLayoutParams();
        lp.width = (int)(endX == 0 ? 0 : getWidth() * endX - margin);
        if (lp.width < 0) {
            lp.width = 0;
        }
        lp.leftMargin = startPixel;
        labelContainer.setLayoutParams(lp);

        FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams) labelView.getLayoutParams();
        labelParams.leftMargin = margin - startPixel;
        labelView.setLayoutParams(labelParams);
    }

    /**
     * Midnight gives the date in MMMM d form, exactly noon gives the configured noon text, and any
     * other time gives a lower-cased time such as 3:05 pm. Seconds must also be zero for the first
     * two cases.
     */
    private static String formatLabel(long timestamp) {
        calendar.setTimeInMillis(timestamp);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        String label;
        if (hour == 0 && min == 0 && sec == 0) {
            label = dateFormat.format(calendar.getTime());
        } else if (hour == 12 && min == 0 && sec == 0) {
            label = noonLabel;
        } else {
            label = timeFormat.format(calendar.getTime()).toLowerCase();
        }
        return label;
    }

    public static void setNoon(String noon) {
        noonLabel = noon;
    }

    /**
     * Affects every instance, because the formatters and the calendar are static.
     */
    public static void setTimeZone(TimeZone tz) {
        timeFormat.setTimeZone(tz);
        dateFormat.setTimeZone(tz);
        calendar.setTimeZone(tz);
    }
}
