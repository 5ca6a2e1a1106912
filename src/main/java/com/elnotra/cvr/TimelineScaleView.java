/*
 * Draws a scrollable time ruler: seven TimeMarkerView segments placed by left margin, plus
 * background, borders, motion-event icons and a live marker one minute behind the clock. Scroll
 * deltas from drags, flings or TimelineFragment.syncTimeline move every segment's margin. A
 * segment that leaves one edge wraps to the other with its time shifted by seven segment
 * durations. getStartMillis derives the visible start from the segment at currentIndex. Scrolling
 * is capped so the centre stays between live and ten days before now. Taps and finished flings
 * call host.onSeekStart, while seekTo clamps its target, rebuilds the segments around it and then
 * calls host.seekTo.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class TimelineScaleView extends FrameLayout {
    private final long maxRangeMillis = 10L * 24 * 60 * 60 * 1000; // 10 days
    /**
     * Rounded down to a multiple of one segment duration in setStartMillis, and used as the time
     * of segment 0 when rebuilding.
     */
    private long rangeStart = 0; // anchor time to segment against
    /**
     * Time span covered by the full view width.
     */
    private long rangeMillis = 1 * 60 * 60 * 1000; // 1 hour
    private boolean portrait = true;
    private HashMap<String, Integer> colorMap = new HashMap<>();

    private Paint paint;
    private Drawable liveDrawable, motionDrawable;
    private Context context;
    private Handler handler;
    private TimelineFragment host;
    private TimelineTouchListener touchListener;
    private CVRPlayer cvrPlayer;

    private ArrayList<MotionEventEntry> events = new ArrayList<>();
    private ArrayList<TimeMarkerView> segmentViews = new ArrayList<>();

    /**
     * The last two applied deltas; finishScroll averages them into the fling velocity.
     */
    private int scrollDelta;
    private int previousScrollDelta;
    private int segmentCount;
    private int segmentWidth;
    /**
     * Segment whose margin and time getStartMillis reads; rotated whenever segments wrap.
     */
    private int currentIndex = 0;
    private boolean flinging = false;
    private int flingVelocity = 0;
    private final int overlapSegments = 2;
    /**
     * Set once neither live nor the left limit is visible, so onDraw resets segment alpha on that
     * transition only; scroll, seek, range and style changes clear it.
     */
    private boolean liveOutOfRange = false;

    /**
     * Must run before any touch, fling or step seek, since those paths call host and
     * touchListener.
     */
    public void bind(TimelineFragment host, TimelineTouchListener touchListener, CVRPlayer cvrPlayer) {
        this.host = host;
        this.touchListener = touchListener;
        this.cvrPlayer = cvrPlayer;
    }

    public TimelineScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.handler = new Handler();
        this.paint = new Paint();

        // Keys are a part name plus a "Portrait" or "Landscape" suffix, matching the lookups in
        // onDraw.
        this.colorMap.put("historyBGPortrait", 0xFFFFFFFF);
        this.colorMap.put("historyBGLandscape", Color.argb(164, 0, 0, 0));
        this.colorMap.put("liveMarker", 0xFF1EE2C9);
        this.colorMap.put("topBorderPortrait", 0xFFA4A4A4);
        this.colorMap.put("topBorderLandscape", 0xFF6A6A70);
        this.colorMap.put("bottomBorderPortrait", 0xFFC7CDD2);
        this.colorMap.put("bottomBorderLandscape", 0);
        this.colorMap.put("motionEventContainerPortrait", 0xFFEEF1F3);
        this.colorMap.put("motionEventContainerLandscape", Color.argb(125, 0, 0, 0));

        this.liveDrawable = VectorDrawableCompat.create(getResources(), ResourceHelper.getResourceId("drawable", "ic_icon_cvr_live"), null);
        // Wrapped so the tint on the next line can apply.
        this.liveDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(this.liveDrawable);
        android.support.v4.graphics.drawable.DrawableCompat.setTint(this.liveDrawable, this.colorMap.get("liveMarker"));
        try {
            // If parsing fails, motionDrawable stays null and onDraw skips the event icons.
            this.motionDrawable = Drawable.createFromXml(getResources(), getResources().getXml(getResources().getIdentifier("ic_motion_event", "drawable", context.getPackageName())));
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }

        // FrameLayout skips onDraw by default, and all ruler graphics are drawn there.
        this.setWillNotDraw(false);

        // Building segments here guarantees that getStartMillis finds a segment at index 0.
        rebuildSegments();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String sourcePrefix = portrait ? "Portrait" : "Landscape";
        float density = getResources().getDisplayMetrics().density;
        // Live is treated as one minute behind the device clock; the left limit is ten days before
        // live plus that minute, which equals now minus ten days.
        long liveMilestone = System.currentTimeMillis() - 60 * 1000;
        long extremeLeftHistoryMilestone = liveMilestone - maxRangeMillis;
        extremeLeftHistoryMilestone += 60 * 1000;

        // is the left limit visible?
        boolean leftLimitVisible =
                getStartMillis() <= extremeLeftHistoryMilestone &&
                        extremeLeftHistoryMilestone <= getStartMillis() + rangeMillis;
        boolean liveVisible =
                getStartMillis() <= liveMilestone &&
                        liveMilestone <= getStartMillis() + rangeMillis;

        // Far off-screen values mean no limit on that side when passed to updateSegmentAlpha.
        float liveMarkerX = 100000;
        float fadeX = -100000;
        if (liveVisible) {
            liveMarkerX = (float) (timeToFraction(liveMilestone) * getWidth() + 1.5 * density);
            // Segments to the right of the live marker fade out.
            updateSegmentAlpha(-100000, liveMarkerX);
            liveOutOfRange = false;
        } else if (leftLimitVisible) {
            // fade out the segments beyond the left limit
            fadeX = (int) (timeToFraction(extremeLeftHistoryMilestone) * getWidth());
            updateSegmentAlpha(fadeX, 100000);
            liveOutOfRange = false;
        } else {
            // Only the first frame after both limits leave the view restores full alpha, not every
            // frame.
            if (!liveOutOfRange) {
                liveOutOfRange = true;
                updateSegmentAlpha(-100000, 100000);
            }
        }

        // draw background
        paint.setColor(colorMap.get("historyBG" + sourcePrefix));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        // draw border
        paint.setStrokeWidth(density);
        paint.setColor(colorMap.get("topBorder" + sourcePrefix));
        // Offsetting by half the integer stroke width keeps each border inside the view.
        canvas.drawLine(0, ((int) density) / 2, getWidth(), ((int) density) / 2, paint);
        paint.setColor(colorMap.get("bottomBorder" + sourcePrefix));
        canvas.drawLine(0, getHeight() - ((int) density) / 2, getWidth(), getHeight() - ((int) density) / 2, paint);

        // draw motion event background
        paint.setStrokeWidth(10 * density);
        paint.setColor(colorMap.get("motionEventContainer" + sourcePrefix));
        // The motion strip runs from the left limit or 0 to the live marker or the full width.
        canvas.drawLine(leftLimitVisible ? fadeX : 0, getHeight() - 13 * density, liveVisible ? liveMarkerX : getWidth(), getHeight() - 13 * density, paint);
        long begin = getStartMillis();
        long end = begin + rangeMillis;
        int available = getResources().getDisplayMetrics().widthPixels;

        // draw motion events
        paint.setColor(colorMap.get("historyBGLandscape")); // always black
        for (MotionEventEntry event : events) {
            // Stopping early relies on events being in ascending time order.
            if (event.getTimeMillis() > end) break;
            if (event.getTimeMillis() >= begin) {
                // Positions use the screen width, like the segment geometry.
                int pos = (int) (timeToFraction(event.getTimeMillis()) * available + 5 * density);
                if (motionDrawable != null) {
                    motionDrawable.setBounds(0, 0, (int) (10 * density), (int) (10 * density));
                    // The canvas is moved so the drawable's fixed 0-based bounds land at pos, then
                    // moved back.
                    canvas.translate(pos - 10 * density, getHeight() - 18 * density);
                    motionDrawable.draw(canvas);
                    canvas.translate(-pos + 10 * density, -(getHeight() - 18 * density));
                }
            }
        }

        // draw marker
        // vertical line at the live position
        // horizontal triangle pointing towards right
        // current time indicator bound to live section
        paint.setStrokeWidth(3 * density);
        paint.setColor(colorMap.get("liveMarker"));
        if (liveVisible) {
            // A vertical bar at live, followed by two short strokes forming a right-pointing
            // arrowhead.
            canvas.drawLine(liveMarkerX, density, liveMarkerX, getHeight(), paint);
            canvas.drawLine(liveMarkerX, getHeight() / 2 + 3 * density, liveMarkerX + 4 * density, getHeight() / 2 - density, paint);
            canvas.drawLine(liveMarkerX, getHeight() / 2 - 3 * density, liveMarkerX + 3 * density, getHeight() / 2, paint);

            liveDrawable.setBounds(0, 0, (int) (27 * density), (int) (12 * density));
            canvas.translate(liveMarkerX + 6 * density, getHeight() / 2 - (int) (6 * density));
            liveDrawable.draw(canvas);
            canvas.translate(-liveMarkerX - 6 * density, -(getHeight() / 2 - (int) (6 * density)));
        }
    }

    /**
     * Update time marker views' alpha values based on their locations on screen.
     *
     * @param leftVisibleX  the leftmost visible pixel
     * @param rightVisibleX the rightmost visible pixel
     */
    private void updateSegmentAlpha(float leftVisibleX, float rightVisibleX) {
        // For a 180 px segment at x 900 with rightVisibleX 990, rightAlpha = 90 / 180 = 0.5;
        // leftAlpha is likewise the fraction hidden past the left limit.
        for (TimeMarkerView s : segmentViews) {
            float rightAlpha = 1f;
            float leftAlpha = 0f;
            if (s.getX() > rightVisibleX) { // out of visible right limit
                rightAlpha = 0f;
                leftAlpha = 0f;
            } else if (s.getX() + s.getWidth() > rightVisibleX) { // across right visible limit
                rightAlpha = (rightVisibleX - s.getX()) / s.getWidth();
                leftAlpha = 0;
            } else if (s.getX() + s.getWidth() < leftVisibleX) { // out of visible left limit
                rightAlpha = 0f;
                leftAlpha = 0f;
            } else {
                rightAlpha = 1f;
                if (s.getX() < leftVisibleX) { // across left visible limit
                    leftAlpha = (leftVisibleX - s.getX()) / s.getWidth();
                }
            }
            s.setRange(leftAlpha, rightAlpha);
        }
    }

    /**
     * Rebuilds the stepper to synchronize its resolution with the current range.
     */
    public void rebuildSegments() {
        removeSegments();

        // always maintain 7 segments
        segmentCount = 7;
        // Six widths fill the screen and the seventh overflows so scrolling never shows a gap;
        // 1080 px gives 180 px segments, and a 1 h range gives 10 min each.
        segmentWidth = getResources().getDisplayMetrics().widthPixels / (segmentCount - 1);
        long seg = getSegmentDuration();

        for (int i = 0; i < segmentCount; i++) { // non-strict, render all that can be on screen at once
            TimeMarkerView markerView = new TimeMarkerView(context, rangeStart + i * seg, segmentWidth);

            LayoutParams params = new LayoutParams(segmentWidth, (int) (20 * getResources().getDisplayMetrics().density));
            // Segments start at margins 0, w, …, 6w, so index 0 begins at the left edge.
            params.leftMargin = segmentWidth * i;
            params.gravity = Gravity.TOP;

            markerView.setLayoutParams(params);
            addView(markerView, params);
            segmentViews.add(markerView);
        }

        // update their alpha values
        long liveMilestone = System.currentTimeMillis() - 60 * 1000;
        float liveMarkerX = (float) (timeToFraction(liveMilestone) * getWidth() + 1.5 * getResources().getDisplayMetrics().density);
        int fadeX = (int) (timeToFraction(liveMilestone - maxRangeMillis + 60 * 1000) * getWidth());
        updateSegmentAlpha(fadeX, liveMarkerX);
    }

    /**
     * Remove all segment views from view hierarchy.
     */
    private void removeSegments() {
        for (TimeMarkerView v : segmentViews) {
            removeView(v);
        }
        segmentViews.clear();
        // The new segment 0 has margin 0, so getStartMillis returns rangeStart right after a
        // rebuild.
        currentIndex = 0;
    }

    public void loadEvents(JSONArray events) throws JSONException {
        // populate motion events
        for (int i = events.length() - 1; i >= 0; i--) {
            MotionEventEntry e = new MotionEventEntry(events.getJSONObject(i).getString("date"), events.getJSONObject(i).getInt("id"));
            this.events.add(e);
        }
    }

    public void finishScroll() {
        // Under 5 px of last movement counts as a tap and seeks at once.
        if (Math.abs(scrollDelta) < 5) { // treat it like a tap
            host.onSeekStart();
        } else { // fling
            flinging = true;
            // Averages the last two deltas to smooth the release speed.
            flingVelocity = (scrollDelta + previousScrollDelta) / 2;
            handler.postDelayed(new FlingRunnable(), 16);
        }
        previousScrollDelta = scrollDelta = 0;
    }

    private class FlingRunnable implements Runnable {
        @Override
        public void run() {
            // A new drag cancels the fling without seeking.
            if (touchListener.isDragging()) {
                flinging = false;
            } else {
                // scrollByDelta returns 0 once the centre reaches live, which ends the fling.
                flingVelocity = scrollByDelta(flingVelocity);

                if (flingVelocity == 0) {
                    flinging = false;
                    host.onSeekStart();
                } else {
                    // Slows by 2 px per 16 ms frame toward zero, so 11 becomes 9, 7, 5, 3, 1, and
                    // it stops once the magnitude is 2 or less.
                    flingVelocity -= flingVelocity / Math.abs(flingVelocity) * 2;
                    if (Math.abs(flingVelocity) > 2) {
                        handler.postDelayed(new FlingRunnable(), 16);
                    } else {
                        flinging = false;
                        host.onSeekStart();
                    }
                }
            }
        }
    }

    public int scrollByDelta(int deltaX) { // doesn't trigger onSeekStart

        // cap at live and earliest
        liveOutOfRange = false;
        long liveMilestone = System.currentTimeMillis() - 60 * 1000;
        long extremeLeftHistoryMilestone = liveMilestone - maxRangeMillis + 60 * 1000;
        // Time that would sit at the view centre after the move; on 1080 px with a 1 h range,
        // deltaX -54 gives (540 + 54) / 1080 = 0.55, which is start + 33 min.
        long pendingStartMillis = (long) ((getWidth() / 2 - deltaX) * 1f / getWidth() * rangeMillis) + getStartMillis();
        if (pendingStartMillis >= liveMilestone) {
            // Replaces the delta with the one that puts live exactly at the centre.
            deltaX = (int) ((getStartMillis() - liveMilestone) * getWidth() / rangeMillis) + getWidth() / 2;
        }
        if (pendingStartMillis <= extremeLeftHistoryMilestone) {
            deltaX = (int) ((getStartMillis() - extremeLeftHistoryMilestone) * getWidth() / rangeMillis) + getWidth() / 2;
        }

        previousScrollDelta = scrollDelta;
        scrollDelta = deltaX;
        if (deltaX != 0) {
            int w = segmentWidth;
            long seg = getSegmentDuration();
            for (TimeMarkerView s : segmentViews) {
                LayoutParams params = (LayoutParams) s.getLayoutParams();
                params.leftMargin += deltaX;
                // A segment pushed to 6w or beyond wraps to the left end, 7w earlier in margin and
                // seven segment durations earlier in time; the branch below does the reverse.
                if (params.leftMargin >= (segmentCount - 1) * w) {
                    params.leftMargin -= segmentCount * w;
                    s.shiftTime(-segmentCount * seg);
                    currentIndex = (currentIndex + (segmentCount - 1)) % segmentCount;
                } else if (params.leftMargin <= -w) {
                    params.leftMargin += segmentCount * w;
                    s.shiftTime(segmentCount * seg);
                    currentIndex = (currentIndex + (segmentCount + 1)) % segmentCount;
                }
                s.setLayoutParams(params);
            }
        }
        // Returns 0 once the centre has reached live, so a fling stops there.
        return pendingStartMillis >= liveMilestone ? 0 : deltaX;
    }

    public void seekToPixel(int px) {
        // Converts a pixel offset into a time relative to the current view start.
        seekTo((int) (px / (float) getWidth() * rangeMillis) + getStartMillis());
    }

    public void stepSeek(boolean next) {
        // Steps 15 seconds from the polled playback time.
        seekTo((next ? 1 : -1) * 15000L + host.getPlaybackTime());
    }

    private void seekTo(long newTime) {
        liveOutOfRange = false;

        long now = System.currentTimeMillis();
        // Clamps to the same bounds that scrolling enforces: now minus one minute and now minus
        // ten days.
        if (newTime > now - 60 * 1000) { // seek to live
            newTime = now - 60 * 1000;
        } else if (newTime < now - maxRangeMillis) {
            newTime = now - maxRangeMillis;
        }
        // Recentres the segments before host.seekTo, whose syncTimeline then scrolls to the exact
        // time.
        setStartMillis(newTime);

        host.seekTo(newTime);
    }

    public int eventIdAt(long millis) {
        for (MotionEventEntry e : events) {
            // Each event covers 45 seconds, matching the clip length in buildUrl; the first match
            // wins.
            if (e.getTimeMillis() <= millis && millis <= e.getTimeMillis() + 45 * 1000)
                return e.getIndex();
            if (millis < e.getTimeMillis()) return -1;
        }
        return -1;
    }

    public void setRange(long milliseconds) {
        // The centre time is kept across range changes.
        long tMiddle = fractionToTime(0.5f);
        rangeMillis = milliseconds;
        liveOutOfRange = false;
        setStartMillis(tMiddle);
    }

    /**
     * Transform a timestamp into an x-coordinate relative to view width.
     *
     * @param t timestamp in millis
     * @return the x-coordinate, where 0.0 stands for leftmost and 1.0 stands for rightmost
     */
    public float timeToFraction(long t) {
        // For a start of 12:00 and a 1 h range, t = 12:30 gives 0.5.
        return (t - getStartMillis()) / (float) rangeMillis;
    }

    public long fractionToTime(float f) { // transform x-coordinate relative to view width into timestamp
        return getStartMillis() + (long) (rangeMillis * f);
    }

    public void setStartMillis(long tMiddle) {
        // For a 1 h range and a centre of 12:37, 12:07 is rounded down by a 10 min segment to
        // 12:00, so markers fall on segment boundaries.
        rangeStart = tMiddle - rangeMillis / 2;
        rangeStart -= rangeStart % (rangeMillis / 6);
        rebuildSegments();
    }

    public long getStartMillis() {
        int w = getResources().getDisplayMetrics().widthPixels;
        // The left margin holds each scroll before a layout pass moves the view. For a marker at T
        // with left margin -90 on 1080 px and a 1 h range, this gives T + 5 min.
        int start = -((LayoutParams) segmentViews.get(currentIndex).getLayoutParams()).leftMargin;
        long absoluteStart = segmentViews.get(currentIndex).getTS();
        return (long) ((float) (start * rangeMillis) / w) + absoluteStart;
    }

    public long getRange() {
        return rangeMillis;
    }

    private long getSegmentDuration() {
        // Six durations span the range because six segment widths span the screen.
        return rangeMillis / (segmentCount - 1);
    }

    public boolean isFlinging() {
        return flinging;
    }

    public void setStyle(boolean portrait) {
        this.portrait = portrait;
        liveOutOfRange = false;
        for (TimeMarkerView s : segmentViews) {
            s.setStyle(portrait);
        }
        // A zero delta can still be replaced by a cap correction in scrollByDelta, so repeated
        // calls pull the view back inside the live and history limits.
        for (int i = 0; i < 30; i++) {
            scrollByDelta(0);
        }
    }
}
