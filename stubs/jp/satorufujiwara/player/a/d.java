/*
 * Stand-in for the video library's stream source, which no registry serves: it keeps the URI that
 * the player is to play. The buffer sizes that the builder takes are accepted and not used.
 */
package jp.satorufujiwara.player.a;

import android.net.Uri;

public class d {
    public final Uri uri;

    private d(Uri uri) {
        this.uri = uri;
    }

    public static Builder a(Uri uri, String userAgent) {
        return new Builder(uri);
    }

    public static class Builder {
        private final Uri uri;

        Builder(Uri uri) {
            this.uri = uri;
        }

        public Builder a(int bufferSegmentSize) {
            return this;
        }

        public Builder b(int bufferSegmentCount) {
            return this;
        }

        public d a() {
            return new d(uri);
        }
    }
}
