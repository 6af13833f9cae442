/*
 * Holds the state of the one tab that owns media: the owner reference, playback state, Gecko
 * feature mask, timing and metadata. Every mutator except activate and clear first checks
 * ownership by reference identity, so events from other tabs are dropped. artGeneration counts
 * metadata events and clears, so artwork that loads asynchronously can be matched to the metadata
 * it was requested for.
 */
package com.renrilin.geckolab;

import android.media.session.PlaybackState;

/** Playback state of the single tab that currently owns media. */
final class CarPlaybackState {
    /**
     * The service passes these values straight to PlaybackState.Builder.setState, so they serve as
     * platform state codes.
     */
    static final int STOPPED = PlaybackState.STATE_STOPPED;
    static final int PLAYING = PlaybackState.STATE_PLAYING;
    static final int PAUSED = PlaybackState.STATE_PAUSED;

    Object owner;
    int state = STOPPED;
    long features;
    long position;
    /**
     * -1 marks an unknown duration.
     */
    long duration = -1L;
    float rate = 1f;
    long artGeneration;
    String title = "Reproducción actual de Renrilin";
    String artist = "";
    String album = "";

    boolean hasOwner() { return owner != null; }

    /**
     * A null session never owns, not even when there is no owner.
     */
    boolean owns(Object session) { return session != null && owner == session; }

    /**
     * Activating the same owner again keeps its state; a new owner starts from defaults.
     */
    void activate(Object session) {
        if (owner == session) return;
        clear();
        owner = session;
    }

    void clear() {
        owner = null;
        state = STOPPED;
        features = 0;
        position = 0;
        duration = -1;
        rate = 1f;
        title = "Reproducción actual de Renrilin";
        artist = "";
        album = "";
        // Bumping the generation invalidates any artwork still loading.
        artGeneration++;
    }

    boolean playback(Object session, int value) {
        if (!owns(session)) return false;
        state = value;
        return true;
    }

    /** Returns the generation valid for the metadata event; artwork is only
     * accepted for the same owner and generation. */
    long metadata(Object session, String valueTitle, String valueArtist, String valueAlbum) {
        if (!owns(session)) return -1;
        title = clean(valueTitle, "Reproducción actual de Renrilin");
        artist = clean(valueArtist, "");
        album = clean(valueAlbum, "");
        // The pre-increment gives each event a new value; a non-owner gets -1.
        return ++artGeneration;
    }

    boolean acceptsArt(Object session, long generation) {
        return owns(session) && artGeneration == generation;
    }

    void timing(Object session, double positionSeconds, double durationSeconds, double playbackRate) {
        if (!owns(session)) return;
        position = millis(positionSeconds, 0);
        duration = millis(durationSeconds, -1);
        // Clamps the position to a known duration; a 130 s position with a 120 s duration gives
        // 120000 ms.
        if (duration >= 0) position = Math.min(position, duration);
        // Non-finite rates and rates outside (0, 16] fall back to 1.
        rate = Double.isFinite(playbackRate) && playbackRate > 0 && playbackRate <= 16
                ? (float) playbackRate : 1f;
    }

    static long millis(double seconds, long fallback) {
        // Rejects NaN, infinities, negatives and values whose milliseconds would overflow a long:
        // 2.5 s gives 2500, and -1 s gives the fallback.
        if (!Double.isFinite(seconds) || seconds < 0 || seconds >= Long.MAX_VALUE / 1000D)
            return fallback;
        return (long) (seconds * 1000D);
    }

    static String clean(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        String text = value.trim();
        // Blank or null input gets the fallback; other text is trimmed and cut to at most 512
        // characters.
        return text.substring(0, Math.min(text.length(), 512));
    }
}
