/*
 * Horizontal strip of playback controls: rewind, a loading spinner or play/pause button in the
 * middle, and forward. Touches are split into thirds that call jump or togglePlayPause on the
 * player. setVisibility fades the buttons. While a fade runs, showLoading and showControls only
 * record a pending state, which is replayed when the forward button's fade ends; the last request
 * wins. setPlayer must be called before the first touch or setVisibility, since both use player.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class CVROverlayControlsView extends LinearLayout {
    private CVRPlayer player;

    /**
     * touchEnabled also decides whether the strip consumes touches. transitioning is true from the
     * start of a fade until the forward button's fade ends.
     */
    private boolean touchEnabled = true, transitioning = false;
    /**
     * 'S' means show loading and 'H' means show controls. Any other value, including the initial
     * '\0', means nothing is pending.
     */
    private char pendingState;

    private ProgressBar loadingIndicator;
    private ImageView playPauseButton, rewindButton, forwardButton;

    /**
     * Field initializers run after LinearLayout's constructor, so getResources already works here.
     * ResourceHelper must already be initialized.
     */
    private Drawable playIcon = loadDrawable(ResourceHelper.getResourceId("drawable", "ic_icon_play"));
    private Drawable pauseIcon = loadDrawable(ResourceHelper.getResourceId("drawable", "ic_icon_pause"));

    public CVROverlayControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOrientation(HORIZONTAL);

        float density = getResources().getDisplayMetrics().density;

        //Views
        rewindButton = createButton(context,
                loadDrawable(ResourceHelper.getResourceId("drawable", "ic_icon_rewind")),
                44, 44);

        // Children are laid out in the order they are added: rewind, spinner, play/pause, forward.
        loadingIndicator = new ProgressBar(context);
        LinearLayout.LayoutParams loadingLayoutParams =
                new LinearLayout.LayoutParams((int)(40 * density), (int) (40 * density));
        loadingLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // The 40 dp spinner with 22 dp margins takes 84 dp, the same as the 56 dp play/pause
        // button with its 14 dp margins, so swapping the two does not move the side buttons.
        loadingLayoutParams.setMargins((int) (22 * density), 0, (int) (22 * density), 0);
        this.addView(loadingIndicator, loadingLayoutParams);

        // Created before the first showLoading, which hides it right away.
        playPauseButton = createButton(context, pauseIcon, 56, 56);

        forwardButton = createButton(context,
                loadDrawable(ResourceHelper.getResourceId("drawable", "ic_icon_forward")),
                44, 44);

        //Touch zones: left third jumps back, right third jumps forward, middle toggles play/pause
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchEnabled && event.getAction() == MotionEvent.ACTION_DOWN) {
                    float x = event.getX();

                    // Integer division sets the zones: at a width of 300, x < 100 jumps back, x >
                    // 200 jumps forward, and 100 to 200 toggles playback.
                    if (x < getWidth() / 3) {
                        // player must be set through setPlayer before the first touch.
                        player.jump(false);
                    } else if (getWidth() * 2 / 3 < x) {
                        player.jump(true);
                    } else {
                        player.togglePlayPause();
                    }
                }

                // Consuming the event only while the controls are shown lets touches reach
                // whatever lies beneath when they are hidden.
                return touchEnabled;
            }
        });

        //Init state
        showLoading();
    }

    //Visual state change functions
    public void showLoading() {
        if(transitioning) {
            pendingState = 'S';
        } else {
            loadingIndicator.setVisibility(VISIBLE);
            playPauseButton.setVisibility(GONE);
        }
    }

    public void showControls() {
        if(transitioning) {
            pendingState = 'H';
        } else {
            loadingIndicator.setVisibility(GONE);
            // When the controls are hidden, the button turns INVISIBLE, which keeps its layout
            // space. The icon is reset to the pause icon.
            playPauseButton.setVisibility(touchEnabled ? VISIBLE : INVISIBLE);
            setPlayPause(false);
        }
    }

    public boolean isLoading() {
        // The spinner's visibility serves as the loading flag.
        return loadingIndicator.getVisibility() == VISIBLE;
    }

    //Initialization & public helper functions
    public void setPlayer(CVRPlayer player) {
        this.player = player;
    }

    /**
     * true shows the play icon and false the pause icon.
     */
    public void setPlayPause(boolean isPlaying) {
        playPauseButton.setImageDrawable(isPlaying ? playIcon : pauseIcon);
    }

    /**
     * Overloads View.setVisibility with a boolean. It does not change the strip's own visibility;
     * it only fades the buttons and enables or disables touch. While loading, play/pause is left
     * out of the fade and keeps its previous alpha.
     */
    public void setVisibility(boolean visible) {
        touchEnabled = visible;
        transitioning = true;

        animateAlpha(rewindButton, visible ? 1.0f: 0.0f, player.ANIMATION_DURATION_MS, false);
        if(!isLoading()) animateAlpha(playPauseButton, visible ? 1.0f: 0.0f, player.ANIMATION_DURATION_MS, false);
        // All fades share one duration, and only this one ends the transition and replays the
        // pending state.
        animateAlpha(forwardButton, visible ? 1.0f: 0.0f, player.ANIMATION_DURATION_MS, true);
    }

    private void animateAlpha(final View view, final float alpha, int transitionDuration, final boolean callback) {
        // A fade-in must make the view visible first or nothing would show. A fade-out hides it
        // only once the animation ends.
        if(alpha > 0.0f) {
            view.setVisibility(VISIBLE);
        }

        view.animate()
                .setDuration(transitionDuration)
                .alpha(alpha)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(alpha > 0.0f ? VISIBLE : INVISIBLE);

                        if(callback) {
                            transitioning = false;
                            applyPendingState();
                        }
                    }
                });
    }

    private void applyPendingState() {
        // transitioning is already false here, so the replayed call applies directly instead of
        // being queued again.
        if(pendingState == 'S') showLoading();
        else if(pendingState == 'H') showControls();
        // Clearing the state keeps a later fade from replaying a stale request.
        pendingState = ' ';
    }

    //Style Helper Functions
    private Drawable loadDrawable(int id) {
        return android.support.v4.graphics.drawable.DrawableCompat.wrap(VectorDrawableCompat.create(getResources(), id, null));
    }

    private ImageView createButton(Context context, Drawable icon, int width, int height) {
        float density = getResources().getDisplayMetrics().density;
        int margin = (int)(14 * density);
        // (56 - height) / 2 is computed in integers before scaling: a 44 dp button gets 6 dp above
        // and below, centring it against the 56 dp play/pause button, which gets none.
        int topMargin = (int)((56 - height) / 2 * density);

        //Create, add it to the layout, and return
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageDrawable(icon);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams((int)(width * density), (int)(height * density));
        layoutParams.setMargins(margin, topMargin, margin, topMargin);
        this.addView(view, layoutParams);

        return view;
    }
}
