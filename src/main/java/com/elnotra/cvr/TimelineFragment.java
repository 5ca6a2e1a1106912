/*
 * Connects a host activity, a CVRPlayer and a player object to a TimelineScaleView, turning
 * timeline gestures into stream reloads and keeping the timeline scrolled to playback. newInstance
 * calls attach and then buildView. attach starts a PlaybackPoller chain on a Handler that re-posts
 * itself every 500 ms until release removes all callbacks. selectedTime holds the epoch start of
 * the loaded clip and timeOffset the value of player.h() at the last poll, and getPlaybackTime
 * sums them. Every seek ends in buildUrl, which appends a start time and a fixed 45-second end to
 * the url given to setUrl.
 */
package com.elnotra.cvr;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class TimelineFragment extends android.support.v4.app.Fragment {
    private FrameLayout rootView;
    private android.support.v4.app.FragmentActivity activity;
    private Handler handler;
    private CVRPlayer cvrPlayer;
    private jp.satorufujiwara.player.h player;

    private TimelineScaleView scaleView;
    private TimelineTouchListener touchHandler;

    private long selectedTime = -1; // epoch milliseconds indicating where the timeline is at.
    private long timeOffset = 0; // player position at the last poll
    private String cvrUrl; // source url without start and end parameters

    public static TimelineFragment newInstance(android.support.v4.app.FragmentActivity activity, CVRPlayer cvrPlayer, jp.satorufujiwara.player.h player) {
        TimelineFragment fragment = new TimelineFragment();
        // attach must run before buildView, which uses activity and cvrPlayer.
        fragment.attach(activity, cvrPlayer, player);
        fragment.buildView();
        return fragment;
    }

    public void attach(android.support.v4.app.FragmentActivity activity, CVRPlayer cvrPlayer, jp.satorufujiwara.player.h player) {
        this.activity = activity;
        this.cvrPlayer = cvrPlayer;
        this.player = player;
        handler = new Handler();
        // The first poll fires 500 ms later, and newInstance builds the view synchronously before
        // then, so scaleView and touchHandler exist when it runs.
        handler.postDelayed(new PlaybackPoller(), 500);
    }

    private void buildView() {
        // Inflated with no parent and kept in rootView, which onCreateView and getView hand back
        // instead of inflating again.
        rootView = (FrameLayout) activity.getLayoutInflater().inflate(ResourceHelper.getResourceId("layout", "cvr_timeline_fragment"), null);

        scaleView = rootView.findViewById(ResourceHelper.getResourceId("id", "CVRTimelineScaleView"));
        touchHandler = new TimelineTouchListener(this, scaleView);
        // The listener sits on the root frame, not the scale view, and detachTouch removes it from
        // there.
        rootView.setOnTouchListener(touchHandler);

        // bind gives the scale view its back references, which tap, fling and step seeks use to
        // call onSeekStart, seekTo and getPlaybackTime here.
        scaleView.bind(this, touchHandler, cvrPlayer);
    }

    /**
     * @param next step forward (true) or backward (false);
     */
    public void stepSeek(boolean next) {
        scaleView.stepSeek(next);
    }

    private void updateSourceUrl() {
        // Reads selectedTime, so callers must set it first, as seekTo does.
        String newUrl = buildUrl(Iso8601Utils.formatIso8601(selectedTime));
        cvrPlayer.loadStream(newUrl);
    }

    public void setRange(long milliseconds) {
        scaleView.setRange(milliseconds);
        syncTimeline(currentPlayerTime());
    }

    public void onSeekStart() {
        // While a go-live request is pending, taps and fling ends do not load a history clip.
        if (cvrPlayer.goLiveRequested) return;

        cvrPlayer.resetHideCountdown();
        // The time under the centre of the timeline becomes the new clip start.
        selectedTime = scaleView.fractionToTime(0.5f);
        String newUrl = buildUrl(Iso8601Utils.formatIso8601(selectedTime));
        cvrPlayer.loadStream(newUrl);
    }

    /**
     * @param millis playback time in epoch milliseconds
     */
    public void syncTimeline(long millis) {
        if (null == touchHandler) return; // happens after detachTouch

        // Skipped during a drag or fling so the poller does not fight the user's gesture.
        if (touchHandler.isDragging() || scaleView.isFlinging()) return;

        // For a 1 h range on a 1080 px screen, a centre 3 min ahead of millis gives 180000 /
        // 3600000 * 1080 = 54 px; shifting the markers right by 54 px moves the centre back onto
        // millis.
        int delta = (int) ((scaleView.fractionToTime(0.5f) - millis) / (float) scaleView.getRange() * getDisplayMetrics().widthPixels);
        scaleView.scrollByDelta(delta);
    }

    public void seekTo(long millis) {
        selectedTime = millis;
        syncTimeline(millis);
        updateSourceUrl();
    }

    public void setUrl(String url) {
        cvrUrl = url;
    }

    public void loadEvents(JSONArray events) throws JSONException {
        scaleView.loadEvents(events);
    }

    public void setStyle(boolean portrait) {
        long t = selectedTime;
        scaleView.rebuildSegments();
        selectedTime = t;
        scaleView.setStyle(portrait);
    }

    public String buildUrl(String isoTime) {
        // The end parameter is an ISO 8601 duration, so each load requests 45 seconds from the
        // start time.
        return cvrUrl + "&start=" + isoTime + "&end=PT45S";
    }

    public long currentPlayerTime() { // utc millis
        // Reads player.h() live, unlike getPlaybackTime, which uses the value cached by the last
        // poll.
        return player.h() + selectedTime;
    }

    public void setStartMillis(long newTime) {
        scaleView.setStartMillis(newTime);
    }

    public void resetHideCountdown() {
        cvrPlayer.resetHideCountdown();
    }

    public boolean isScrolling() {
        return scaleView.isFlinging();
    }

    public long getPlaybackTime() {
        // Can lag the player by up to one 500 ms poll interval.
        return selectedTime + timeOffset;
    }

    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Full display width, matching the screen width the scale view uses for its segment
        // geometry.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public int getEventIdAt(long millis) {
        return scaleView.eventIdAt(millis);
    }

    public TimelineTouchListener getTouchHandler() {
        return touchHandler;
    }

    public void hideControls() {
        cvrPlayer.setControlsVisible(false);
    }

    private class PlaybackPoller implements Runnable {
        @Override
        public void run() {
            // Nothing is updated while player.g() returns -1, but the chain is still re-posted
            // below.
            if (player.g() != -1) {
                // Cached first so getPlaybackTime agrees with the time computed on the next line.
                timeOffset = player.h();
                long t = currentPlayerTime();
                syncTimeline(t);
                // A result other than -1 means t lies within 45 seconds after a motion event,
                // which drives both the playing state and download availability.
                int eventId = scaleView.eventIdAt(t);
                cvrPlayer.seekAndSetPlaying(t, eventId != -1);
                cvrPlayer.setDownloadEnabled(eventId != -1);
                cvrPlayer.sendUpdateTime(t);
            }
            // Each run schedules a fresh poller, so the loop continues until release clears the
            // handler.
            handler.postDelayed(new PlaybackPoller(), 500);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container are ignored; the view was built in newInstance.
        return rootView;
    }

    @Override
    public View getView() {
        return rootView;
    }

    public void release() {
        // Removing every pending message stops the PlaybackPoller chain.
        handler.removeCallbacksAndMessages(null);
        detachTouch();
    }

    public void detachTouch() {
        rootView.setOnTouchListener(null);
        // A null touchHandler makes syncTimeline return at once from then on.
        touchHandler = null;
    }

}
