/*
 * Exercises the player's on-screen controls through Bridge, reusing CVRPluginTest's helpers. Each
 * test launches the plug-in, often seeds a playback time and two motion events, and acts with
 * clicks, raw touches, spinner selections or simulated time. It then checks the message names sent
 * back and the timeline's state. Counting results just before an action and slicing from that
 * count isolates what the action caused.
 */
package com.elnotra;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.elnotra.CVRPluginTest.addMotionEvents;
import static com.elnotra.CVRPluginTest.fragment;
import static com.elnotra.CVRPluginTest.launched;
import static com.elnotra.CVRPluginTest.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnotra.cvr.TimelineFragment;
import com.elnotra.cvr.TimelineScaleView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CVRPlayerTest {
    /** Launched, then addMotionEvents playing at currentMillis with event 12 from eventMillis. */
    static Bridge playing(long currentMillis, long eventMillis) throws Exception {
        Bridge bridge = launched();
        // Event 12 begins at eventMillis and event 11 ten minutes before it, and playback is sent
        // to currentMillis.
        bridge.exec("CVRPlugin", "addMotionEvents", addMotionEvents(currentMillis, eventMillis));
        return bridge;
    }

    static void tapMiddle(Bridge bridge) {
        View controls = bridge.activity.findViewById(R.id.CVROverlayControlsView);
        // Touches the horizontal centre of the controls row, 10 px from its top. The tests use
        // this spot to toggle play and pause.
        bridge.touch(controls, ACTION_DOWN, controls.getWidth() / 2f, 10);
    }

    @Test
    public void goLiveButtonSendsGoLive() throws Exception {
        Bridge bridge = launched();
        int from = bridge.results.size();
        bridge.activity.findViewById(R.id.CVRGoLiveButton).performClick();
        assertEquals("{\"function\":\"GoLive\"}", bridge.last().getMessage());
        assertEquals(1, bridge.results.size() - from);
    }

    @Test
    public void downloadSendsTheEventUnderThePlaybackTimeAndNothingOutsideEvents() throws Exception {
        long now = System.currentTimeMillis();
        // Playback sits one minute back and event 12 began 70 s back, so the playback time falls
        // 10 s into that event.
        Bridge bridge = playing(now - 60000, now - 70000);
        // Half a second lets the periodic update set the button's state, and full alpha marks it
        // as usable.
        bridge.idleFor(500);
        View download = bridge.activity.findViewById(R.id.CVRDownloadButton);
        assertEquals(1f, download.getAlpha(), 0);
        download.performClick();
        assertEquals("{\"function\":\"DownloadMotionEvent\",\"id\":12}", bridge.last().getMessage());

        // Moving playback to five minutes back is expected to leave it outside every event. A
        // click then sends nothing and the button dims to 0.25 alpha.
        bridge.exec("CVRPlugin", "addMotionEvents", "[{\"currentMillis\":" + (now - 300000) + "}]");
        bridge.idleFor(500);
        int from = bridge.results.size();
        download.performClick();
        assertEquals(from, bridge.results.size());
        assertEquals(0.25f, download.getAlpha(), 0);
    }

    @Test
    public void controlsRowJumpsBackAndForwardAndTogglesPlayPause() throws Exception {
        long start = System.currentTimeMillis() - 600000;
        Bridge bridge = playing(start, start);
        TimelineFragment fragment = fragment(bridge);
        View controls = bridge.activity.findViewById(R.id.CVROverlayControlsView);
        int from = bridge.results.size();
        // A touch 5 px in from the left edge jumps back 15 s. The same touch near the right edge
        // jumps forward 15 s, back to start.
        bridge.touch(controls, ACTION_DOWN, 5, 10);
        assertEquals(start - 15000, fragment.currentPlayerTime(), 1000.0);
        bridge.touch(controls, ACTION_DOWN, controls.getWidth() - 5, 10);
        assertEquals(start, fragment.currentPlayerTime(), 1000.0);
        tapMiddle(bridge);
        tapMiddle(bridge);
        // Each jump requests a stream, sends JumpTime and its Analytics name, then reports
        // playing. The two middle taps pause and then resume.
        assertEquals(List.of("stream-requested", "JumpTime", "jump-back", "stream-started-playing",
                "stream-requested", "JumpTime", "jump-forward", "stream-started-playing", "pause-pressed", "play-pressed"),
                messages(bridge, from));
        // Offsets 1 and 5 from from are the two JumpTime messages in the list above.
        assertTrue(bridge.results.get(from + 1).getMessage().contains("\"isForward\":false"));
        assertTrue(bridge.results.get(from + 5).getMessage().contains("\"isForward\":true"));
    }

    @Test
    public void timelineDragFlingsThenLoadsTheCentreAndATapSeeksToTheTappedTime() throws Exception {
        long start = System.currentTimeMillis() - 3600000;
        Bridge bridge = playing(start, start);
        TimelineScaleView scale = bridge.activity.findViewById(R.id.CVRTimelineScaleView);
        View timeline = fragment(bridge).getView();
        bridge.touch(timeline, ACTION_DOWN, 100, 10);
        // A rightward drag of 100 px in 20 px steps, 16 ms apart, gives the timeline a velocity to
        // fling with.
        for (int x = 120; x <= 200; x += 20) {
            bridge.touch(timeline, ACTION_MOVE, x, 10);
            bridge.idleFor(16);
        }
        int from = bridge.results.size();
        bridge.touch(timeline, ACTION_UP, 200, 10);
        assertTrue(scale.isFlinging());
        bridge.idleFor(1000);
        // Once the fling settles, the time at the middle of the scale is what gets played. It lies
        // more than ten minutes before start, so a rightward drag moves back in time.
        long centre = scale.fractionToTime(0.5f);
        assertTrue(centre < start - 600000);
        assertEquals(List.of("stream-requested", "stream-started-playing"),
                messages(bridge, from).subList(0, 2));
        assertEquals(centre, fragment(bridge).currentPlayerTime(), 1000.0);

        bridge.touch(timeline, ACTION_DOWN, 80, 10);
        bridge.touch(timeline, ACTION_UP, 80, 10);
        // The assertion takes x=80 as a quarter of the width. The expected time is therefore the
        // centre minus a quarter of the range, within a hundredth of the range.
        assertEquals(centre - scale.getRange() / 4, fragment(bridge).currentPlayerTime(), scale.getRange() / 100.0);
    }

    @Test
    public void timelineStopsAtLiveAndTenDaysBack() throws Exception {
        long now = System.currentTimeMillis();
        Bridge bridge = playing(now - 600000, now);
        TimelineScaleView scale = bridge.activity.findViewById(R.id.CVRTimelineScaleView);
        View timeline = fragment(bridge).getView();
        bridge.touch(timeline, ACTION_DOWN, 300, 10);
        // Dragging far to the left pushes toward the present, and the centre stops within a minute
        // of one minute before now.
        bridge.touch(timeline, ACTION_MOVE, -30000, 10);
        bridge.idleFor(16);
        assertEquals(now - 60000, scale.fractionToTime(0.5f), 60000.0);

        bridge.touch(timeline, ACTION_DOWN, 315, 10);
        bridge.touch(timeline, ACTION_UP, 315, 10);
        // A tap 315 px in is expected to play one minute before the current time.
        assertEquals(System.currentTimeMillis() - 60000, fragment(bridge).currentPlayerTime(), 1000.0);

        // Five drags of 30000 px to the right push back in time until the centre stops at ten days
        // before now, that is 10 × 24 × 3600000 = 864000000 ms.
        for (int i = 0; i < 5; i++) {
            bridge.touch(timeline, ACTION_DOWN, 0, 10);
            bridge.touch(timeline, ACTION_MOVE, 30000, 10);
            bridge.idleFor(16);
        }
        assertEquals(now - 10L * 24 * 3600000, scale.fractionToTime(0.5f), 60000.0);

        bridge.touch(timeline, ACTION_DOWN, 0, 10);
        bridge.touch(timeline, ACTION_UP, 0, 10);
        // After a tap at the left edge and a turn to landscape, the centre stays ten days before
        // the current time.
        bridge.rotate("land");
        assertEquals(System.currentTimeMillis() - 10L * 24 * 3600000, scale.fractionToTime(0.5f), 60000.0);
    }

    @Test
    public void rangeSpinnerSetsEachRange() throws Exception {
        Bridge bridge = launched();
        TimelineScaleView scale = bridge.activity.findViewById(R.id.CVRTimelineScaleView);
        Spinner spinner = bridge.activity.findViewById(R.id.CVRTimelineRangeSpinner);
        long[] hours = { 6, 12, 24, 1 };
        for (int i = 0; i < 4; i++) {
            int from = bridge.results.size();
            // (i + 1) % 4 walks through indexes 1, 2, 3 and 0, whose ranges are 6, 12, 24 and 1
            // hours. Index 0 is selected at launch, so the walk starts at 1.
            spinner.setSelection((i + 1) % 4);
            bridge.idle();
            assertEquals(hours[i] * 3600000, scale.getRange());
            assertTrue(messages(bridge, from).contains("range-set"));
        }
    }

    @Test
    public void aTapOnTheVideoHidesTheOverlaysAnotherShowsThemAndTheyHideByThemselves() throws Exception {
        Bridge bridge = launched();
        View overlays = bridge.activity.findViewById(R.id.CVRTopOverlaysContainer);
        View player = CVRPluginTest.playerLayout(bridge);
        // The overlays are still shown 3.5 s after launch and are gone by 4.5 s, so they hide by
        // themselves in between.
        bridge.idleFor(3500);
        assertEquals(View.VISIBLE, overlays.getVisibility());
        bridge.idleFor(1000);
        assertEquals(View.GONE, overlays.getVisibility());

        // Once the overlays are hidden, a tap at (5, 100) on the player shows them again and a
        // second tap hides them. The 400 ms waits let each change take effect.
        bridge.touch(player, ACTION_DOWN, 5, 100);
        bridge.idleFor(400);
        assertEquals(View.VISIBLE, overlays.getVisibility());
        bridge.touch(player, ACTION_DOWN, 5, 100);
        bridge.idleFor(400);
        assertEquals(View.GONE, overlays.getVisibility());
    }

    @Test
    public void pollSendsTheTimeAndShowsTimeDateAndMotionInsideAnEvent() throws Exception {
        long now = System.currentTimeMillis();
        Bridge bridge = playing(now - 60000, now - 70000);
        ViewGroup info = bridge.activity.findViewById(R.id.CVRInfoView);
        // The motion indicator is the first child of the info view's first child.
        View motion = ((ViewGroup) info.getChildAt(0)).getChildAt(0);
        int from = bridge.results.size();
        bridge.idleFor(500);
        // Within 500 ms exactly one message is sent, UpdateTime, and it carries the playback time.
        assertEquals(List.of("UpdateTime"), messages(bridge, from));
        long time = new org.json.JSONObject(bridge.last().getMessage()).getLong("time");
        assertEquals(now - 60000, time, 500.0);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("EEEE, M/d");
        // GMT-05:30 matches the setTZ argument of -330 minutes that launched passes.
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT-05:30"));
        assertEquals(format.format(new java.util.Date(time)), ((TextView) info.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, motion.getVisibility());

        bridge.exec("CVRPlugin", "addMotionEvents", "[{\"currentMillis\":" + (now - 300000) + "}]");
        bridge.idleFor(500);
        // Outside any event the indicator keeps its space: it is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, motion.getVisibility());
    }

    @Test
    public void streamStatesReachAnalyticsAndPlayAfterTheEndLoadsTheCentre() throws Exception {
        long start = System.currentTimeMillis() - 600000;
        Bridge bridge = playing(start, start);
        int from = bridge.results.size();
        // The rtsp URL yields stream-error. The https URL with end=PT2S is a two-second segment,
        // so after 2.1 s it has reached its end.
        bridge.exec("CVRPlugin", "playSegment", "[\"rtsp://cams.example/clip\"]");
        bridge.exec("CVRPlugin", "playSegment", "[\"https://cams.example/clip?end=PT2S\"]");
        bridge.idleFor(2100);
        // A middle tap after the end starts playing again with a new stream request. UpdateTime
        // messages from the polling are filtered out because their count depends on timing.
        tapMiddle(bridge);
        assertEquals(List.of("stream-error", "stream-requested", "stream-started-playing", "stream-reached-end",
                "stream-requested", "keep-playing-pressed", "stream-started-playing"),
                messages(bridge, from).stream().filter(name -> !name.equals("UpdateTime")).toList());
    }
}
