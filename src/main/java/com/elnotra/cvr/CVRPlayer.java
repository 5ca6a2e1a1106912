/*
 * Shows a native video player with a timeline fragment on top of the activity's content view, and
 * reports back through one Cordova callback as JSON objects whose "function" key names the
 * message. show inflates the layout, places it at a dp rectangle, wires the buttons, range spinner
 * and touch handlers, and starts a one-second timer that counts down and hides the overlays.
 * Orientation changes switch between that saved rectangle and a full-parent layout, and restyle
 * the fragment and margins. configure supplies texts that show reads, show sets the fields the
 * other instance methods use, and destroy stops the timer and detaches the views.
 */
package com.elnotra.cvr;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import jp.satorufujiwara.player.VideoTextureView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVRPlayer {

    private android.support.v4.app.FragmentActivity activity;

    private jp.satorufujiwara.player.h player;

    private CallbackContext callback;
	
	private FrameLayout playerLayout;

    private TimelineFragment cvrFragment;

	private FrameLayout videoContainer;

    private VideoTextureView videoTexture;
    
    private FrameLayout topOverlays;

    private CVRInfoView infoView;

    private TextView goLiveButton;
    
    private ImageView downloadButton;

    private CVROverlayControlsView controlsView;

    private Spinner rangeSpinner;

    private View gradientTop;

    private View gradientBottom;
    
    private Handler handler;

    /**
     * Set by destroy and cleared by show; once it is true, HideOverlayRunnable returns without
     * reposting.
     */
    private boolean stopped = false;

    public final int ANIMATION_DURATION_MS = 300;
    
    private final int rangeCount = 4;

    /**
     * Not a delay on its own: resetHideCountdown divides it by 125, which gives 4 ticks of the
     * one-second timer.
     */
    private final int hideDelayMs = 500;
    
    /**
     * Last visibility applied by setControlsVisible. The touch handler and the timer branch on it,
     * and enterLandscape and enterPortrait copy it onto the go-live button.
     */
    private boolean controlsVisible = true;

    /**
     * True from the start of setControlsVisible until the first animateFade end action runs; while
     * it is true, setControlsVisible ignores calls.
     */
    private boolean animating = false;

    /**
     * Decremented before the test by HideOverlayRunnable while controls are visible; the controls
     * are hidden when it reaches zero.
     */
    private int overlayHideCountdown;

    /**
     * Decremented after the test while controls are hidden, so starting from 4 it fires on the
     * fifth tick.
     */
    private int controlsHideCountdown;
    
    /**
     * Set by onOrientationChanged from ORIENTATION_PORTRAIT, and by enterPortrait and
     * enterLandscape.
     */
    private boolean portrait = true;

    /**
     * Pixel height of the 52dp controls strip, for example 104 px at density 2. It sizes the
     * fragment view and separates video taps from taps on the controls.
     */
    private int controlsHeight;

    /**
     * Set when the player listener reports state 5. The next togglePlayPause then takes the
     * keep-playing branch and clears it.
     */
    private boolean keepPlaying = false;

    /**
     * Set true by goLive and reset to false by show.
     */
    public boolean goLiveRequested = false;

    /**
     * The four normal* fields hold the dp values passed to show. enterPortrait scales them by the
     * current density each time it runs.
     */
    private int normalLeft;
    
    private int normalTop;
    
    private int normalWidth;
    
    private int normalHeight;

    /**
     * Shared by all instances and null until setTimeZoneOffset runs.
     */
    private static TimeZone timeZone;

    /**
     * Unit texts from configure; show uses them to build the spinner labels.
     */
    private String singularUnit;

    private String pluralUnit;

    /**
     * Set by configure and applied to the go-live button in show.
     */
    private String goLiveText;

    /**
     * The noon text goes into a static field of TimeMarkerView, so it reaches every marker. The
     * other three texts take effect only at the next show.
     */
    public void configure(String noon, String singularUnit, String pluralUnit, String goLiveText) {
        TimeMarkerView.setNoon(noon);
        this.singularUnit = singularUnit;
        this.pluralUnit = pluralUnit;
        this.goLiveText = goLiveText;
    }
	
	/**
	 * top, left, width and height are in dp. They are saved before any view work so that
	 * enterPortrait can restore them later. goLiveRequested and stopped are reset so that a
	 * repeated show starts fresh.
	 */
	public void show(android.support.v4.app.FragmentActivity activity_, int top, int left, int width, int height, CallbackContext callback_) {
        activity = activity_;
        callback = callback_;
        
        // Save on-screen player position and dimensions for portrait mode.
        this.normalTop = top;
        this.normalLeft = left;
        this.normalWidth = width;
        this.normalHeight = height;
        goLiveRequested = false;
        stopped = false;

        // Must run before any getResourceId call below, because that lookup reads the resources
        // and package name stored here.
        ResourceHelper.initialize(activity);
        
        // Inflated without a parent; it is attached to the content view near the end of this
        // method with explicit dp-scaled params.
        playerLayout = (FrameLayout) activity.getLayoutInflater().inflate(ResourceHelper.getResourceId("layout", "cvr_video_player"), null);
        videoContainer = playerLayout.findViewById(ResourceHelper.getResourceId("id", "videoTextureViewContainer"));
        videoTexture = playerLayout.findViewById(ResourceHelper.getResourceId("id", "videoTextureView"));
        
        player = new jp.satorufujiwara.player.h(videoTexture);
        player.a();
        installTouchHandler();

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        cvrFragment = TimelineFragment.newInstance(activity, this, player);
        // The fragment goes into playerLayout itself, using the layout's own id as the container.
        transaction.add(playerLayout.getId(), cvrFragment);
        transaction.commit();
        
        topOverlays = playerLayout.findViewById(ResourceHelper.getResourceId("id", "CVRTopOverlaysContainer"));
        
        infoView = playerLayout.findViewById(ResourceHelper.getResourceId("id", "CVRInfoView"));
        
        goLiveButton = playerLayout.findViewById(ResourceHelper.getResourceId("id", "CVRGoLiveButton"));
        goLiveButton.setText(goLiveText);
        goLiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goLive();
            }
        });

        downloadButton = playerLayout.findViewById(ResourceHelper.getResourceId("id", "CVRDownloadButton"));
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadClip();
            }
        });
        
        controlsView = playerLayout.findViewById(ResourceHelper.getResourceId("id", "CVROverlayControlsView"));
        controlsView.setPlayer(this);

        final DisplayMetrics metrics = getDisplayMetrics();
        // 52dp in pixels, for example (int)(52 * 2.75) = 143 px at density 2.75.
        controlsHeight = (int) (52 * metrics.density);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, controlsHeight);
        params.gravity = Gravity.BOTTOM;
        cvrFragment.getView().setLayoutParams(params);

        handler = new Handler();
        // The first tick runs one second after show. On a new instance both countdowns start at
        // zero unless resetHideCountdown has run, so the first tick can hide visible controls.
        handler.postDelayed(new HideOverlayRunnable(), 1000); /* and every second thereafter */

        // Only states 1, 2, 4 and 5 are handled, and each sends its own analytics name. Any other
        // state is ignored.
        player.a(new jp.satorufujiwara.player.h.b() {
            @Override
            public void a(boolean playing, int state) {
                if (state == 1) {
                    sendAnalytics("stream-error");
                } else if (state == 2) {
                    controlsView.showLoading();
                    sendAnalytics("stream-requested");
                } else if (state == 4) {
                    controlsView.showControls();
                    sendAnalytics("stream-started-playing");
                } else if (state == 5) {
                    // Reaching state 5 arms keepPlaying, calls setPlayPause(true) as the pause
                    // branch does, and brings back the controls if they are hidden.
                    keepPlaying = true;
                    controlsView.setPlayPause(true);
                    player.f();
                    if (!controlsVisible) {
                        setControlsVisible(true);
                    }
                    sendAnalytics("stream-reached-end");
                }
            }
        });

        // Set up the timeline scale spinner.
        List<String> spinnerArray =  new ArrayList<String>();
        spinnerArray.add("1 " + this.singularUnit);
        spinnerArray.add("6 " + this.pluralUnit);
        spinnerArray.add("12 " + this.pluralUnit);
        spinnerArray.add("24 " + this.pluralUnit);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_dropdown_item, spinnerArray);

        rangeSpinner = playerLayout.findViewById(ResourceHelper.getResourceId("id", "CVRTimelineRangeSpinner"));
        rangeSpinner.setAdapter(adapter);

        // Indexed by spinner position in the same order as spinnerArray; position 2 gives 3600000
        // * 12 = 43,200,000 ms.
        final float[] rangeHours = { 1, 6, 12, 24 };
        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                cvrFragment.setRange((long)(3600000 * rangeHours[position]));
                resetHideCountdown();
                sendAnalytics("range-set");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        
        // Returning false lets the spinner still handle the touch; this listener only resets the
        // hide countdown.
        rangeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetHideCountdown();
                return false;
            }
        });

        // Look up the gradient panes at top and bottom.
        gradientTop = playerLayout.findViewById(ResourceHelper.getResourceId("id", "CVRGradientTop"));
        gradientBottom = playerLayout.findViewById(ResourceHelper.getResourceId("id", "CVRGradientBottom"));

        // Converts dp to px. At density 3, width 360 and height 240 become 1080 x 720, and left 16
        // and top 80 become margins of 48 and 240.
        FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(
            (int)(metrics.density * width),
            (int)(metrics.density * height)
        );
        playerParams.leftMargin = (int) (metrics.density * left);
        playerParams.topMargin = (int) (metrics.density * top);

        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(playerLayout, playerParams);

        // Applies the current orientation's layout at once. This also sends the orientation
        // analytics event before "launched".
        onOrientationChanged(activity.getResources().getConfiguration().orientation);

        sendAnalytics("launched");
	}

    /**
     * Handles only ACTION_DOWN on the player layout, where it toggles the overlays; every other
     * event returns false.
     */
    private void installTouchHandler() {
        playerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            final public boolean onTouch(View v, MotionEvent e) {
                // Ignore taps within the top 60dp while the top overlay area is reserved.
                if (portrait && e.getY() <= 60 * getDisplayMetrics().density) {
                    return false;
                }

                // Example with layout height 600 px and controlsHeight 104 px: a down at y 400
                // with controls visible hides them; a down at y 550 with controls visible falls
                // through and returns false; any down with controls hidden shows them.
                switch (e.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        resetHideCountdown();
                        if (controlsVisible && e.getY() < playerLayout.getHeight() - controlsHeight) {
                            // Clear the overlays if the user taps in the video view.
                            setControlsVisible(false);
                            return true;
                        }
                        if (!controlsVisible) {
                            // Show the overlays again.
                            setControlsVisible(true);
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

	/**
	 * Sets stopped first so that an already queued timer tick does nothing. It then clears all
	 * handler posts, releases and removes the fragment, and detaches the layout if it is still
	 * attached. The removal uses commitAllowingStateLoss, so it can run after the activity has
	 * saved its state.
	 */
	public void destroy() {
        stopped = true;

        player.d();
        // An IllegalArgumentException from this call is swallowed so that the rest of the teardown
        // still runs.
        try { player.b(); } catch (IllegalArgumentException e) { }
        handler.removeCallbacksAndMessages(null);

        if (cvrFragment != null) {
            cvrFragment.release();
            activity.getSupportFragmentManager().beginTransaction().remove(cvrFragment).commitAllowingStateLoss();
        }
        
        if (playerLayout.getParent() != null) {
        	((ViewGroup) playerLayout.getParent()).removeView(playerLayout);
        }
	}

    /**
     * No player or timeline call is made here; the JavaScript side gets a GoLive message.
     */
    public void goLive() {
        goLiveRequested = true;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("function", "GoLive");
        } catch (JSONException e) { }
        sendPluginResult(jsonObj);
    }

    /**
     * Looks up the motion event at the fragment's current player time. -1 means there is none, and
     * then nothing is sent.
     */
    private void downloadClip() {
        int eventId = cvrFragment.getEventIdAt(cvrFragment.currentPlayerTime());
        if (eventId != -1) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("function", "DownloadMotionEvent");
                jsonObj.put("id", eventId);
            } catch (JSONException e) { }
            sendPluginResult(jsonObj);
        }
    }

    /**
     * Builds a source from baseUrl with fixed builder arguments and hands it to the player. It
     * then runs the player's fixed call sequence, ending with a(0L). The fragment and controls are
     * not touched.
     */
    public void loadStream(String baseUrl) {
        jp.satorufujiwara.player.a.d source = jp.satorufujiwara.player.a.d.a(
            Uri.parse(baseUrl),
            "UserAgent"
    	).a(
    	    64 * 1024
    	).b(
    	    512
    	).a();
        player.a(source);
        player.c();
        player.e();
        player.a(0L);
    }
	
	/**
	 * Every press resets the hide countdown. The player.i() true branch sends pause-pressed and
	 * calls setPlayPause(true). The false branch sends play-pressed or keep-playing-pressed, calls
	 * player.e() and setPlayPause(false).
	 */
	public void togglePlayPause() {
    	resetHideCountdown();

        if (player.i()) {
        	player.f();
            controlsView.setPlayPause(true);
            sendAnalytics("pause-pressed");
        } else {
        	if (keepPlaying) {
        		// The stream has reached its end.
        		cvrFragment.onSeekStart();
        		// Cleared here, so only the first press after the end calls onSeekStart.
        		keepPlaying = false;
                sendAnalytics("keep-playing-pressed");
        	} else {
                sendAnalytics("play-pressed");
        	}
        	player.e();
            controlsView.setPlayPause(false);
        }
    }
	
    /**
     * Reposts a fresh instance 1000 ms after each run, so the ticks continue until stopped is set;
     * destroy also drops any pending posts.
     */
    private class HideOverlayRunnable implements Runnable {
        public void run() {
            if (stopped) {
                return;
            }

            // The countdown is frozen while the timeline scrolls. After resetHideCountdown sets it
            // to 4, visible controls hide on the fourth tick as it falls 3, 2, 1, 0.
            if (!cvrFragment.isScrolling()) {
                if (controlsVisible && --overlayHideCountdown <= 0) {
                    setControlsVisible(false);
                    resetHideCountdown();
                }
            }

            // While the controls are hidden and no timeline drag runs, the post-decrement counter
            // calls setControlsVisible(false) again each time it passes zero, then resets to 4.
            if (!controlsVisible && !cvrFragment.getTouchHandler().isDragging()) {
                if (controlsHideCountdown-- <= 0) {
                    setControlsVisible(false);
                    resetHideCountdown();
                }
            }

            handler.postDelayed(new HideOverlayRunnable(), 1000);
        }
    }

    /**
     * Calls made during a fade are dropped and controlsVisible keeps its old value. animateFade's
     * end action clears animating. The fragment view fades only in landscape while no
     * timeline drag runs.
     */
    public void setControlsVisible(final boolean visible) {
        if (animating) {
            return;
        }
        animating = true;

        if (visible) {
            cvrFragment.getView().setVisibility(View.VISIBLE);
        }

        // In portrait the fragment view is not faded; enterPortrait keeps it visible at alpha 1.
        if (!portrait && !cvrFragment.getTouchHandler().isDragging()) {
            cvrFragment.getView().animate().setDuration(ANIMATION_DURATION_MS).alpha(visible ? 1f : 0f).withEndAction(
                new Runnable() {
                    public void run() {
                        cvrFragment.getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            );
        }
        // The go-live button fades in only in landscape.
        animateFade(goLiveButton, ANIMATION_DURATION_MS, (visible && !portrait));
        animateFade(topOverlays, ANIMATION_DURATION_MS, visible);
        controlsView.setVisibility(visible);

        controlsVisible = visible;
    }
    
    /**
     * Makes the view VISIBLE before a fade-in so the alpha change shows, and sets GONE only once a
     * fade-out ends. The end action clears animating, so whichever of setControlsVisible's two
     * fades finishes first unlocks it.
     */
    private void animateFade(final View target, int durationMs, final boolean visible) {
        if (visible) {
            target.setVisibility(View.VISIBLE);
        }
        target.animate().setDuration(durationMs).alpha(visible ? 1f : 0f).withEndAction(new Runnable() {
            public void run() {
                if (!visible) {
                    target.setVisibility(View.GONE);
                }
                animating = false;
            }
        });
    }

    private DisplayMetrics getDisplayMetrics() {
        return activity.getResources().getDisplayMetrics();
    }

    /**
     * Fills the parent with zero margins. With controls hidden, the fragment view is
     * hidden here directly, because enterPortrait leaves it visible.
     */
    private void enterLandscape() {
        portrait = false;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)playerLayout.getLayoutParams();
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        playerLayout.setLayoutParams(layoutParams);

        infoView.setInactive();
        // Here the go-live button follows controlsVisible directly, without a fade.
        goLiveButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        goLiveButton.setAlpha(controlsVisible ? 1.0f : 0.0f);

        // portrait is already false at this point, so the fragment and margins get the landscape
        // style.
        cvrFragment.setStyle(portrait);
        updateMargins(portrait);

        if (!controlsVisible) {
            cvrFragment.getView().setVisibility(View.INVISIBLE);
            cvrFragment.getView().setAlpha(0f);
        }
        sendAnalytics("orientation-landscape");
    }

    /**
     * Restores the dp geometry saved in show(). The fragment view is forced visible because
     * setControlsVisible never fades it in portrait.
     */
    private void enterPortrait() {
        portrait = true;
        DisplayMetrics metrics = getDisplayMetrics();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)playerLayout.getLayoutParams();
        layoutParams.width = (int)(metrics.density * this.normalWidth);
        layoutParams.height = (int)(metrics.density * this.normalHeight);
        layoutParams.leftMargin = (int)(metrics.density * this.normalLeft);
        layoutParams.topMargin = (int)(metrics.density * this.normalTop);
        playerLayout.setLayoutParams(layoutParams);

        infoView.setActive();
        // In portrait the go-live button is hidden whatever controlsVisible is; only its alpha
        // follows the flag.
        goLiveButton.setVisibility(View.GONE);
        goLiveButton.setAlpha(controlsVisible ? 1.0f : 0.0f);

        cvrFragment.setStyle(portrait);
        updateMargins(portrait);
        
        cvrFragment.getView().setVisibility(View.VISIBLE);
        cvrFragment.getView().setAlpha(1f);
        sendAnalytics("orientation-portrait");
    }

    /**
     * Portrait: top 60dp and bottom 52dp for the controls and video. Landscape: top 0, controls
     * bottom controlsHeight / 2 (26dp), video bottom 0. At density 2 that is 120/104 px versus
     * 0/52 px.
     */
    private void updateMargins(boolean portrait) {
		final DisplayMetrics metrics = getDisplayMetrics();
		float density = metrics.density;
    	int topMargin = portrait ? (int) (60 * density) : 0;
    	int bottomMargin = portrait ? (int) (52 * density) : (controlsHeight / 2);
    	
    	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)controlsView.getLayoutParams();
    	layoutParams.topMargin = topMargin;
        layoutParams.bottomMargin = bottomMargin;
    	controlsView.setLayoutParams(layoutParams);

    	layoutParams = (FrameLayout.LayoutParams)videoContainer.getLayoutParams();
        layoutParams.topMargin = topMargin;
        layoutParams.bottomMargin = portrait ? bottomMargin : 0;
        videoContainer.setLayoutParams(layoutParams);
    	
    	layoutParams = (FrameLayout.LayoutParams)topOverlays.getLayoutParams();
    	layoutParams.topMargin = topMargin;
    	topOverlays.setLayoutParams(layoutParams);
    	
    	layoutParams = (FrameLayout.LayoutParams)goLiveButton.getLayoutParams();
    	// Sits 15dp below the top margin, for example 0 + 30 px at density 2 in landscape.
    	layoutParams.topMargin = (int) (topMargin + 15 * density);
    	goLiveButton.setLayoutParams(layoutParams);
    }

    /**
     * Sets portrait before anything else. Before show has set activity, only the flag changes, and
     * show's own call applies the layout later.
     */
    public void onOrientationChanged(int orientation) {
        portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
        if (activity != null) {
            if (portrait) {
                enterPortrait();
            } else {
                enterLandscape();
            }
        }
    }

    /**
     * The fragment performs the step. JumpTime is sent before the analytics event.
     */
    public void jump(boolean forward) {
        cvrFragment.stepSeek(forward);
        resetHideCountdown();

        sendJumpTime(forward);
        sendAnalytics(forward ? "jump-forward" : "jump-back");
    }

    /**
     * Keys are applied in the order baseUrl, currentMillis, motionEvents, and absent keys are
     * skipped. A JSONException, or a motion event date that does not parse, stops the keys and
     * events after it.
     */
    public void applyParams(JSONObject params) {
        try {
            if (params.has("baseUrl")) {
                String baseUrl = params.getString("baseUrl");
                cvrFragment.setUrl(baseUrl);
            }
            if (params.has("currentMillis")) {
                long currentMillis = params.getLong("currentMillis");
                long delta = cvrFragment.currentPlayerTime() - currentMillis;
                // Seeks only when the player is behind currentMillis or more than 45 s ahead of
                // it. With the player at 100000 ms: 40000 gives delta 60000 and seeks; 70000 gives
                // 30000 and does not seek; 120000 gives -20000 and seeks.
                if (delta < 0 || 45000L < delta) {
                    seekTo(currentMillis);
                    infoView.updateTimestamp(currentMillis, true);
                }
            }
            if (params.has("motionEvents")) {
                JSONArray motionEvents = params.getJSONArray("motionEvents");
                cvrFragment.loadEvents(motionEvents);
            }
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the fragment's start time before seeking to the same instant.
     */
    public void seekTo(long currentMillis) {
        cvrFragment.setStartMillis(currentMillis);
        cvrFragment.seekTo(currentMillis);
    }

    /**
     * Only updates the info view with the timestamp and flag; no player or fragment call is made.
     */
    public void seekAndSetPlaying(long timestamp, boolean isPlaying) {
        infoView.updateTimestamp(timestamp, isPlaying);
    }

    /**
     * Only the alpha changes, to 0.25 when disabled; the click listener stays in place.
     */
    public void setDownloadEnabled(boolean enabled) {
        downloadButton.setAlpha(enabled ? 1.0f : 0.25f);
    }

    /**
     * Builds a custom GMT id: -330 gives the prefix GMT-, 5 hours and 30 minutes, so GMT-0530; 90
     * gives GMT+0130. The zone is stored statically and pushed to TimeMarkerView's shared
     * formatters.
     */
    public static void setTimeZoneOffset(int deltaMins) {
        String prefix = "GMT" + (deltaMins < 0 ? "-" : "+");
        deltaMins = Math.abs(deltaMins);
        int deltaHours = deltaMins / 60;
        deltaMins = deltaMins % 60;
        timeZone = TimeZone.getTimeZone(
            prefix + String.format("%02d", deltaHours) + String.format("%02d", deltaMins)
        );
        TimeMarkerView.setTimeZone(timeZone);
    }

    public static TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Both counters get 500 / 125 = 4 timer ticks, about four seconds at one tick per second.
     */
    public void resetHideCountdown() {
        overlayHideCountdown = controlsHideCountdown = hideDelayMs / 125;
    }
    
    /**
     * Sends an UpdateTime message that carries the time in milliseconds.
     */
    public void sendUpdateTime(long currentMillis) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("function", "UpdateTime");
            jsonObj.put("time", currentMillis);
        } catch (JSONException e) { }
        sendPluginResult(jsonObj);
    }

    public void sendJumpTime(boolean jumpForward) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("function", "JumpTime");
            jsonObj.put("isForward", jumpForward);
        } catch (JSONException e) { }
        sendPluginResult(jsonObj);
    }

    /**
     * Each analytics name goes out as its own Analytics message on the same callback.
     */
    public void sendAnalytics(String analyticsEvent) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("function", "Analytics");
            jsonObj.put("name", analyticsEvent);
        } catch (JSONException e) { }
        sendPluginResult(jsonObj);
    }
    
    /**
     * setKeepCallback(true) keeps the Cordova callback open, so one CallbackContext carries every
     * later message. The status is always OK.
     */
    private void sendPluginResult(JSONObject jsonObj) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
        result.setKeepCallback(true);
        callback.sendPluginResult(result);
    }

    /**
     * Does nothing until show has created the player and the controls view. Otherwise it makes the
     * same player call and control update as the pause branch of togglePlayPause.
     */
    public void pause() {
        if (player != null && controlsView != null) {
            player.f();
            controlsView.setPlayPause(true);
        }
    }
}
