/*
 * Tests each CVRPlugin action through Bridge.exec and holds helpers that CVRPlayerTest reuses.
 * launched sends setTZ, setLocales and launch in that order, and addMotionEvents builds the JSON
 * argument. messages turns kept results into names, and the remaining helpers reach views and the
 * fragment inside the activity. Results are read by index, so tests note results.size() before the
 * action they check.
 */
package com.elnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnotra.cvr.CVRPlayer;
import com.elnotra.cvr.Iso8601Utils;
import com.elnotra.cvr.TimeMarkerView;
import com.elnotra.cvr.TimelineFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CVRPluginTest {
    /**
     * A JSON array holding one object, as setLocales takes it, with the keys noon, rangeSingular,
     * rangePlural and goLive.
     */
    static final String LOCALES = "[{\"noon\":\"Noon\",\"rangeSingular\":\"hour\",\"rangePlural\":\"hours\",\"goLive\":\"Go live\"}]";
    /**
     * The URL already has a query, so the start and end parameters that buildUrl adds follow with
     * "&".
     */
    static final String BASE_URL = "https://cams.example/clip?camera=7";

    /** The app after setTZ [-330], setLocales and launch [10, 100, 320, 180]. */
    static Bridge launched() throws Exception {
        Bridge bridge = new Bridge();
        // -330 minutes gives a GMT-05:30 zone, as setTZIsHandledAndSetsAGmtOffsetZone shows.
        bridge.exec("CVRPlugin", "setTZ", "[-330]");
        bridge.exec("CVRPlugin", "setLocales", LOCALES);
        // Left, top, width and height, which the plug-in multiplies by the screen density, as
        // launchAddsThePlayerAtItsPlaceAndSize checks.
        bridge.exec("CVRPlugin", "launch", "[10, 100, 320, 180]");
        return bridge;
    }

    static String addMotionEvents(long currentMillis, long eventMillis) {
        // Event 12 is dated eventMillis and event 11 600000 ms earlier, both as ISO-8601 strings.
        // baseUrl and currentMillis travel in the same object.
        return "[{\"baseUrl\":\"" + BASE_URL + "\",\"currentMillis\":" + currentMillis + ",\"motionEvents\":["
                + "{\"date\":\"" + Iso8601Utils.formatIso8601(eventMillis) + "\",\"id\":12},"
                + "{\"date\":\"" + Iso8601Utils.formatIso8601(eventMillis - 600000) + "\",\"id\":11}]}]";
    }

    /** The Analytics names and other function names sent since message number from. */
    static List<String> messages(Bridge bridge, int from) {
        List<String> names = new ArrayList<>();
        for (PluginResult result : bridge.results.subList(from, bridge.results.size())) {
            String message = result.getMessage();
            // A message with a "name" key gives that key's value, and any other message gives its
            // "function" value, so {"function":"GoLive"} becomes GoLive. The greedy ".*" picks the
            // last such key. A message with neither key is kept whole because replaceAll finds no
            // match.
            names.add(message.contains("\"name\"") ? message.replaceAll(".*\"name\":\"([^\"]*)\".*", "$1")
                    : message.replaceAll(".*\"function\":\"([^\"]*)\".*", "$1"));
        }
        return names;
    }

    static ViewGroup playerLayout(Bridge bridge) {
        return bridge.activity.findViewById(R.id.CVRVideoPlayer);
    }

    static TimelineFragment fragment(Bridge bridge) {
        // The timeline fragment is taken to be the first fragment the manager holds.
        return (TimelineFragment) bridge.activity.getSupportFragmentManager().getFragments().get(0);
    }

    static String label(TimeMarkerView marker) {
        // A marker's label is the text of its first child's first child.
        return ((TextView) ((ViewGroup) marker.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** Whether the play/pause button shows that drawable (VectorDrawableCompat delegates to it). */
    static boolean showsIcon(Bridge bridge, int drawable) throws Exception {
        ViewGroup controls = bridge.activity.findViewById(R.id.CVROverlayControlsView);
        Field delegate = Class.forName("android.support.graphics.drawable.VectorDrawableCommon").getDeclaredField("mDelegateDrawable");
        delegate.setAccessible(true);
        // Child 2 of the controls row is the play/pause button. The reflected field yields the
        // BitmapDrawable beneath its vector drawable.
        BitmapDrawable icon = (BitmapDrawable) delegate.get(((ImageView) controls.getChildAt(2)).getDrawable());
        // Compares the resource id the bitmap was created from with the one given.
        return shadowOf(icon.getBitmap()).getCreatedFromResId() == drawable;
    }

    @Test
    public void setLocalesLabelsTheRangesTheGoLiveButtonAndNoon() throws Exception {
        Bridge bridge = launched();
        Spinner spinner = bridge.activity.findViewById(R.id.CVRTimelineRangeSpinner);
        assertEquals("1 hour", spinner.getAdapter().getItem(0));
        // Item 0 uses rangeSingular and item 3 uses rangePlural, each after its hour count.
        assertEquals("24 hours", spinner.getAdapter().getItem(3));
        assertEquals("Go live", ((TextView) bridge.activity.findViewById(R.id.CVRGoLiveButton)).getText().toString());
        assertEquals("Noon", label(new TimeMarkerView(bridge.activity, Iso8601Utils.parseIso8601("2026-12-14T12:00:00-05:30").getTimeInMillis(), 600)));
    }

    @Test
    public void setLocalesWithAKeyMissingKeepsTheKeysBeforeIt() throws Exception {
        Bridge bridge = new Bridge();
        // rangePlural and goLive are missing, yet the action still reports that it handled the
        // call.
        assertTrue(bridge.exec("CVRPlugin", "setLocales", "[{\"noon\":\"Noon\",\"rangeSingular\":\"hour\"}]"));
        bridge.exec("CVRPlugin", "launch", "[10, 100, 320, 180]");
        Spinner spinner = bridge.activity.findViewById(R.id.CVRTimelineRangeSpinner);
        assertEquals("1 hour", spinner.getAdapter().getItem(0));
        // The plural word is empty, which leaves "6 " with its trailing space, and the go-live
        // button gets empty text.
        assertEquals("6 ", spinner.getAdapter().getItem(1));
        assertEquals("", ((TextView) bridge.activity.findViewById(R.id.CVRGoLiveButton)).getText().toString());
    }

    @Test
    public void setTZIsHandledAndSetsAGmtOffsetZone() throws Exception {
        Bridge bridge = new Bridge();
        assertTrue(bridge.exec("CVRPlugin", "setTZ", "[-330]"));
        assertEquals("GMT-05:30", CVRPlayer.getTimeZone().getID());
        // The offset is in minutes east of GMT: 90 gives +01:30 and -330 gives -05:30.
        CVRPlayer.setTimeZoneOffset(90);
        assertEquals("GMT+01:30", CVRPlayer.getTimeZone().getID());
    }

    @Test
    public void launchAddsThePlayerAtItsPlaceAndSize() throws Exception {
        Bridge bridge = launched();
        float density = bridge.activity.getResources().getDisplayMetrics().density;
        ViewGroup player = playerLayout(bridge);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player.getLayoutParams();
        // Each launch value is multiplied by the density and then truncated toward zero by the int
        // cast.
        assertEquals((int) (10 * density), params.leftMargin);
        assertEquals((int) (100 * density), params.topMargin);
        assertEquals((int) (320 * density), params.width);
        assertEquals((int) (180 * density), params.height);
        // The timeline fragment's view sits inside the player layout.
        assertEquals(player, fragment(bridge).getView().getParent());
        assertTrue(messages(bridge, 0).contains("launched"));
        // The launch callback is kept open, so later results can still reach it.
        assertTrue(bridge.last().getKeepCallback());
    }

    @Test
    public void playSegmentRequestsAndPlaysTheStream() throws Exception {
        Bridge bridge = launched();
        int from = bridge.results.size();
        // end=PT45S asks for a 45-second segment. One call yields exactly a stream request and a
        // start of play.
        assertTrue(bridge.exec("CVRPlugin", "playSegment", "[\"" + BASE_URL + "&start=2026-12-14T12:00:00Z&end=PT45S\"]"));
        assertEquals(List.of("stream-requested", "stream-started-playing"), messages(bridge, from));
    }

    @Test
    public void addMotionEventsSeeksShowsTheTimeAndKnowsTheEvents() throws Exception {
        Bridge bridge = launched();
        long now = System.currentTimeMillis();
        int from = bridge.results.size();
        assertTrue(bridge.exec("CVRPlugin", "addMotionEvents", addMotionEvents(now - 60000, now - 70000)));
        assertEquals(List.of("stream-requested", "stream-started-playing"), messages(bridge, from));

        TimelineFragment fragment = fragment(bridge);
        assertEquals(now - 60000, fragment.currentPlayerTime(), 1000.0);
        assertEquals(12, fragment.getEventIdAt(now - 60000));
        // At 60 s back, 10 s into event 12, the id is 12. At 20 s back, 50 s after its start, no
        // event is found and -1 comes back.
        assertEquals(-1, fragment.getEventIdAt(now - 20000));
        assertEquals(BASE_URL + "&start=" + Iso8601Utils.formatIso8601(now - 60000) + "&end=PT45S",
                fragment.buildUrl(Iso8601Utils.formatIso8601(now - 60000)));
        ViewGroup info = bridge.activity.findViewById(R.id.CVRInfoView);
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("h:mm:ss aa");
        time.setTimeZone(java.util.TimeZone.getTimeZone("GMT-05:30"));
        // The shown clock time is the playback time in "h:mm:ss aa" form in the GMT-05:30 zone,
        // lower-cased.
        assertEquals(time.format(new java.util.Date(now - 60000)).toLowerCase(),
                ((TextView) ((ViewGroup) info.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    @Test
    public void addMotionEventsKeepsTheEventsBeforeADateThatDoesNotParse() throws Exception {
        Bridge bridge = launched();
        long now = System.currentTimeMillis();
        // The first event's date has no time part. Event 12, listed after it, is still found 60 s
        // back.
        assertTrue(bridge.exec("CVRPlugin", "addMotionEvents", "[{\"motionEvents\":[{\"date\":\"2026-12-15\",\"id\":13},"
                + "{\"date\":\"" + Iso8601Utils.formatIso8601(now - 70000) + "\",\"id\":12}]}]"));
        assertEquals(12, fragment(bridge).getEventIdAt(now - 60000));
    }

    @Test
    public void addMotionEventsSeeksOnlyWhenBehindOrMoreThan45SecondsAhead() throws Exception {
        Bridge bridge = launched();
        long t = System.currentTimeMillis() - 600000;
        bridge.exec("CVRPlugin", "addMotionEvents", "[{\"baseUrl\":\"" + BASE_URL + "\",\"currentMillis\":" + t + "}]");
        int from = bridge.results.size();
        // With playback at t, a time 44 s earlier leaves playback alone, while 46 s earlier seeks.
        // Going back to t, now 46 s after playback, seeks again.
        bridge.exec("CVRPlugin", "addMotionEvents", "[{\"currentMillis\":" + (t - 44000) + "}]");
        assertEquals(List.of(), messages(bridge, from));
        bridge.exec("CVRPlugin", "addMotionEvents", "[{\"currentMillis\":" + (t - 46000) + "}]");
        bridge.exec("CVRPlugin", "addMotionEvents", "[{\"currentMillis\":" + t + "}]");
        assertEquals(List.of("stream-requested", "stream-started-playing", "stream-requested", "stream-started-playing"),
                messages(bridge, from));
    }

    @Test
    public void removeTakesOverlayFragmentAndPlayerAway() throws Exception {
        Bridge bridge = launched();
        assertTrue(bridge.exec("CVRPlugin", "remove", "[]"));
        // After remove, the player layout is no longer found and no fragment remains.
        assertNull(playerLayout(bridge));
        assertTrue(bridge.activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void pausingTheActivityPausesPlaybackAndShowsPlay() throws Exception {
        Bridge bridge = launched();
        bridge.exec("CVRPlugin", "playSegment", "[\"" + BASE_URL + "&start=2026-12-14T12:00:00Z&end=PT45S\"]");
        assertTrue(showsIcon(bridge, R.drawable.ic_icon_pause));
        bridge.controller.pause();
        // Pausing the activity swaps the pause icon for the play icon.
        assertTrue(showsIcon(bridge, R.drawable.ic_icon_play));
        int from = bridge.results.size();
        bridge.idleFor(2000);
        // Over the next two seconds every result carries the same message, so the reported time no
        // longer moves. At least one result must arrive for the count to be 1.
        assertEquals(1, bridge.results.subList(from, bridge.results.size()).stream().map(PluginResult::getMessage).distinct().count());
    }

    @Test
    public void landscapeFillsTheScreenAndPortraitRestoresTheLaunchGeometry() throws Exception {
        Bridge bridge = launched();
        int from = bridge.results.size();
        bridge.rotate("land");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerLayout(bridge).getLayoutParams();
        // In landscape the player fills its parent and has no left margin.
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.height);
        assertEquals(0, params.leftMargin);
        bridge.rotate("port");
        float density = bridge.activity.getResources().getDisplayMetrics().density;
        // The same params object is read again after turning back, so this check relies on the
        // player's layout params being restored in place to the launch geometry.
        assertEquals((int) (10 * density), params.leftMargin);
        assertEquals((int) (320 * density), params.width);
        // Each turn sends one orientation message.
        assertEquals(List.of("orientation-landscape", "orientation-portrait"), messages(bridge, from));
    }

    @Test
    public void iso8601RoundTripsAndReadsOffsets() {
        long t = 1797300000000L;
        // t is a whole second and formatting t + 999 drops the extra 999 ms, so parsing the result
        // gives t back.
        assertEquals(t, Iso8601Utils.parseIso8601(Iso8601Utils.formatIso8601(t + 999)).getTimeInMillis());
        // 12:00 at +05:30 is 06:30 in UTC, so the offset is subtracted when parsing.
        assertEquals("2026-12-14T06:30:00Z", Iso8601Utils.formatIso8601(
                Iso8601Utils.parseIso8601("2026-12-14T12:00:00+05:30").getTimeInMillis()));
    }

    @Test
    public void markersLabelMidnightWithTheDateNoonWithItsLabelAndOtherTimes() throws Exception {
        Bridge bridge = new Bridge();
        // Offset 0 makes the marker times read in GMT, and setNoon sets the string that a noon
        // marker shows.
        CVRPlayer.setTimeZoneOffset(0);
        TimeMarkerView.setNoon("Mittag");
        assertEquals("December 14", label(new TimeMarkerView(bridge.activity, Iso8601Utils.parseIso8601("2026-12-14T00:00:00Z").getTimeInMillis(), 600)));
        assertEquals("Mittag", label(new TimeMarkerView(bridge.activity, Iso8601Utils.parseIso8601("2026-12-14T12:00:00Z").getTimeInMillis(), 600)));
        // Midnight shows month and day, noon shows the set string, and other times show h:mm with
        // a lower-case am or pm.
        assertEquals("3:10 pm", label(new TimeMarkerView(bridge.activity, Iso8601Utils.parseIso8601("2026-12-14T15:10:00Z").getTimeInMillis(), 600)));
    }
}
