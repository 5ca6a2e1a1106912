/*
 * Stand-in for the video library's player, which no registry serves; it renders nothing. It keeps
 * the source, tells its listener the states the app reads (1 error, 2 requested, 4 prepared,
 * 5 ended) and keeps a playback position that moves with the main looper's clock while playing.
 * A clip ends at the length its URL's "end" parameter asks for (an ISO-8601 duration such as
 * PT45S); with none it never ends.
 */
package jp.satorufujiwara.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import jp.satorufujiwara.player.a.d;

public class h {
    public interface b {
        void a(boolean playing, int state);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private b listener;
    private d source;
    private int state = -1;
    private boolean playWhenReady;
    private long position;
    private long playStart;
    private long length = -1;
    private final Runnable prepared = new Runnable() {
        public void run() {
            playStart = SystemClock.uptimeMillis();
            tell(4);
            scheduleEnd();
        }
    };
    private final Runnable ending = new Runnable() {
        public void run() {
            position = length;
            playWhenReady = false;
            tell(5);
        }
    };

    public h(VideoTextureView view) {
    }

    public void a() {
    }

    public void a(b listener) {
        this.listener = listener;
    }

    public void a(d source) {
        this.source = source;
    }

    /** Prepares the source: state 2 at once, then 4 once prepared, posted to the main looper. */
    public void c() {
        d();
        String scheme = source.uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme) && !"file".equals(scheme)) {
            tell(1);
            return;
        }
        String end = source.uri.getQueryParameter("end");
        length = end == null ? -1 : Duration.parse(end).toMillis();
        tell(2);
        handler.post(prepared);
    }

    public void e() {
        if (!playWhenReady) {
            playStart = SystemClock.uptimeMillis();
            playWhenReady = true;
            scheduleEnd();
        }
    }

    public void f() {
        position = h();
        playWhenReady = false;
        handler.removeCallbacks(ending);
    }

    public boolean i() {
        return playWhenReady && state == 4;
    }

    /** The position in ms. */
    public long h() {
        long now = position + (i() ? SystemClock.uptimeMillis() - playStart : 0);
        return length < 0 ? now : Math.min(now, length);
    }

    public void a(long positionMs) {
        position = positionMs;
        playStart = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    /** -1 while nothing is prepared, else the last state told. */
    public int g() {
        return state < 4 ? -1 : state;
    }

    public void d() {
        handler.removeCallbacksAndMessages(null);
        playWhenReady = false;
        position = 0;
        state = -1;
    }

    public void b() {
        d();
        listener = null;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(ending);
        if (i() && length >= 0) {
            handler.postDelayed(ending, length - h());
        }
    }

    private void tell(int newState) {
        state = newState;
        if (listener != null) {
            listener.a(playWhenReady, newState);
        }
    }
}
