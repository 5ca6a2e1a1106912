/*
 * Keeps one gesture's state in lastX, totalDx and downTime, and resets it on each down. The
 * dragging flag is true from down until up or cancel; CVRPlayer reads it through the fragment to
 * hold off overlay hiding and fragment fades during a drag. A down asks the fragment to hide its
 * controls, and each move resets the hide countdown.
 */
package com.elnotra.cvr;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for the timeline: drags scroll the scale view,
 * short taps seek to the tapped position.
 */
class TimelineTouchListener implements View.OnTouchListener {
    private TimelineFragment fragment;
    private TimelineScaleView scaleView;
    private int lastX = 0;
    private int totalDx;
    private long downTime;
    private boolean dragging = false;

    TimelineTouchListener(TimelineFragment fragment_, TimelineScaleView scaleView_) {
        this.fragment = fragment_;
        this.scaleView = scaleView_;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int x = (int)event.getX();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                dragging = true;
                totalDx = 0;
                downTime = System.currentTimeMillis();
                fragment.hideControls();
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                // A tap needs under 100 ms and under 10 px of net movement. Down at 200, move to
                // 205, up 80 ms later: it seeks to pixel 205. The same gesture taking 150 ms only
                // finishes the scroll.
                if (System.currentTimeMillis() - downTime < 100 && Math.abs(totalDx) < 10) {
                    scaleView.seekToPixel(x);
                } else {
                    scaleView.finishScroll();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is no tap; it ends the scroll as an up does.
                dragging = false;
                scaleView.finishScroll();
                break;
            case MotionEvent.ACTION_MOVE:
                // Scrolls by the change since the previous event. totalDx is a net sum, so a quick
                // move out and back still counts as a tap.
                int delta = x - lastX;
                scaleView.scrollByDelta(delta);
                fragment.resetHideCountdown();
                totalDx += delta;
                lastX = x;
                break;
        }
        // Consuming every event, including the down, keeps the rest of the gesture coming to this
        // listener.
        return true;
    }

    public boolean isDragging() {
        return dragging;
    }
}
