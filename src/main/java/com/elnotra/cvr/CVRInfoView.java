/*
 * Stacked label that shows a playback timestamp: a row with a motion icon and a time label,
 * followed by a date label. Both use the CVRPlayer's time zone. updateTimestamp sets the texts and
 * the icon and caches the motion flag. setActive and setInactive record the active state and
 * restore the icon's visibility from that cached flag.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CVRInfoView extends LinearLayout {
    private final int activeTimeColor = -1, activeDateColor = -1, inactiveTimeColor = -1, inactiveDateColor = -1;

    /**
     * "h:mm:ss aa" gives an unpadded hour with an AM/PM marker, lowercased when displayed. "EEEE,
     * M/d" gives the full weekday name and unpadded month/day.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss aa");
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, M/d");

    private final int primaryTextSize = 16, secondaryTextSize = 12;
    private boolean active = true;
    private boolean motionVisible;

    private TextView timeView;
    private TextView dateView;
    private ImageView iconView;

    public CVRInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both formatters use the zone the player reports here rather than the device default.
        timeFormat.setTimeZone(CVRPlayer.getTimeZone());
        dateFormat.setTimeZone(CVRPlayer.getTimeZone());

        // Density converts dp to pixels: at density 2.0 the 14x20 dp icon becomes 28x40 px.
        float density = getResources().getDisplayMetrics().density;

        //Sub view for stream info lines
        LinearLayout subView = new LinearLayout(context);
        subView.setOrientation(LinearLayout.HORIZONTAL);

        //Icon
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        // INVISIBLE rather than GONE keeps the icon's space, so the time label does not shift when
        // motion is toggled.
        iconView.setVisibility(INVISIBLE);

        // Needs ResourceHelper.init to have run so the drawable ID can be found. The drawable is
        // wrapped before tinting, so the tint is applied to the wrapper.
        Drawable icon = VectorDrawableCompat.create(getResources(), ResourceHelper.getResourceId("drawable", "ic_motion"), null);
        Drawable iconWrapped = android.support.v4.graphics.drawable.DrawableCompat.wrap(icon);
        android.support.v4.graphics.drawable.DrawableCompat.setTint(iconWrapped, Color.rgb(253, 129, 36));
        iconView.setImageDrawable(iconWrapped);

        LinearLayout.LayoutParams iconLayoutParams =
                new LayoutParams((int) (14 * density), (int) (20 * density));
        iconLayoutParams.gravity = Gravity.BOTTOM;
        subView.addView(iconView, iconLayoutParams);

        //Time label
        timeView = new TextView(context);
        timeView.setText("");
        timeView.setTextColor(Color.WHITE);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryTextSize);

        LinearLayout.LayoutParams timeLayoutParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 16 dp left margin separates the time from the icon; the 30 dp right margin pads the
        // end of the row.
        timeLayoutParams.leftMargin = (int) (16 * density);
        timeLayoutParams.rightMargin = (int) (30 * density);
        timeLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        subView.addView(timeView, timeLayoutParams);

        LinearLayout.LayoutParams subViewLayoutParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        addView(subView, subViewLayoutParams);

        dateView = new TextView(context);
        dateView.setText("");
        dateView.setTextColor(Color.WHITE);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, secondaryTextSize);

        LinearLayout.LayoutParams dateLayoutParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dateLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(dateView, dateLayoutParams);
    }

    /**
     * Both states currently set the same white text. What differs is the active flag; the icon's
     * visibility is reapplied from the cached motion flag.
     */
    public void setActive() {
        active = true;
        timeView.setTextColor(Color.WHITE);
        dateView.setTextColor(Color.WHITE);

        iconView.setVisibility(motionVisible ? VISIBLE : INVISIBLE);
    }

    public void setInactive() {
        active = false;
        timeView.setTextColor(Color.WHITE);
        dateView.setTextColor(Color.WHITE);

        iconView.setVisibility(motionVisible ? VISIBLE : INVISIBLE);
    }

    /**
     * timestamp is in milliseconds since the epoch, as Date(long) expects.
     */
    public void updateTimestamp(long timestamp, boolean motionDetected) {
        Date time = new Date(timestamp);

        // Lowercased so the marker shows as "am" or "pm".
        timeView.setText(timeFormat.format(time).toLowerCase());
        dateView.setText(dateFormat.format(time));

        iconView.setVisibility(motionDetected ? VISIBLE : INVISIBLE);

        //Cache values so they can be restored properly when the view state (active/inactive) is changed
        motionVisible = motionDetected;
    }
}
