/*
 * Stand-in for GeckoView (not served by any registry reachable here): the media of one page. Play,
 * pause and stop report the new state to the owning session's media delegate, as the engine does
 * when the page obeys; the other calls do nothing here.
 */
package org.mozilla.geckoview;

public class MediaSession {
    private final GeckoSession session;

    public MediaSession(GeckoSession session) {
        this.session = session;
    }

    public void play() {
        Delegate delegate = session.getMediaSessionDelegate();
        if (delegate != null) delegate.onPlay(session, this);
    }

    public void pause() {
        Delegate delegate = session.getMediaSessionDelegate();
        if (delegate != null) delegate.onPause(session, this);
    }

    public void stop() {
        Delegate delegate = session.getMediaSessionDelegate();
        if (delegate != null) delegate.onStop(session, this);
    }

    /**
     * Both arguments are ignored here; in GeckoView this asks the page to seek to time in seconds,
     * with fast favouring speed over precision.
     */
    public void seekTo(double time, boolean fast) {
    }

    public void nextTrack() {
    }

    public void previousTrack() {
    }

    public void notifySystemAudioFocusChange(int change) {
    }

    public static class Feature {
        public static final long SEEK_TO = 8;
        public static final long NEXT_TRACK = 128;
        public static final long PREVIOUS_TRACK = 256;
    }

    public static class Metadata {
        public final String title;
        public final String artist;
        public final String album;
        public final Image artwork;

        public Metadata(String title, String artist, String album, Image artwork) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.artwork = artwork;
        }
    }

    public static class PositionState {
        public final double duration;
        public final double position;
        public final double playbackRate;

        public PositionState(double duration, double position, double playbackRate) {
            this.duration = duration;
            this.position = position;
            this.playbackRate = playbackRate;
        }
    }

    public interface Delegate {
        default void onActivated(GeckoSession session, MediaSession mediaSession) {
        }

        default void onDeactivated(GeckoSession session, MediaSession mediaSession) {
        }

        default void onMetadata(GeckoSession session, MediaSession mediaSession, Metadata metadata) {
        }

        default void onFeatures(GeckoSession session, MediaSession mediaSession, long features) {
        }

        default void onPlay(GeckoSession session, MediaSession mediaSession) {
        }

        default void onPause(GeckoSession session, MediaSession mediaSession) {
        }

        default void onStop(GeckoSession session, MediaSession mediaSession) {
        }

        default void onPositionState(GeckoSession session, MediaSession mediaSession, PositionState state) {
        }
    }
}
