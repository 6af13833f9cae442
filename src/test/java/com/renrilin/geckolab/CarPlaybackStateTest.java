/*
 * Plain JUnit tests, with no Android runtime, of CarPlaybackState: the owner-gated model behind
 * the car media session. Only the active owner may change playback, metadata and timing. A
 * different owner starts from defaults, and timing values in seconds become clamped milliseconds.
 * Text is trimmed and cut with a fallback, and each metadata call returns a token that artwork
 * must match.
 */
package com.renrilin.geckolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarPlaybackStateTest {
    final CarPlaybackState state = new CarPlaybackState();
    final Object owner = new Object();
    final Object other = new Object();

    @Test
    public void onlyTheOwnerChangesStateAndANewOwnerStartsFromDefaults() {
        assertFalse(state.owns(null));
        state.activate(owner);
        // From a non-owner, playback returns false, metadata returns -1 and timing is ignored.
        // Re-activating the same owner keeps its state, while a new owner resets to STOPPED with
        // duration -1.
        state.playback(owner, CarPlaybackState.PLAYING);
        state.timing(owner, 5, 10, 2);
        assertFalse(state.playback(other, CarPlaybackState.PAUSED));
        assertEquals(-1, state.metadata(other, "Other", "", ""));
        state.timing(other, 1, 2, 1);
        state.activate(owner);
        assertEquals(CarPlaybackState.PLAYING, state.state);
        // timing takes seconds as (position, duration, rate), so a position of 5 becomes 5000 ms.
        assertEquals(5000, state.position);
        state.activate(other);
        assertTrue(state.owns(other));
        assertEquals(CarPlaybackState.STOPPED, state.state);
        assertEquals(-1, state.duration);
    }

    @Test
    public void timingClampsToTheDurationAndFallsBackOnBadValues() {
        state.activate(owner);
        // A position of 130 past a duration of 120 is clamped to 120000 ms, and a rate of 0 falls
        // back to 1.
        state.timing(owner, 130, 120, 0);
        assertEquals(120000, state.position);
        assertEquals(1f, state.rate, 0f);
        // A negative position becomes 0, a NaN duration becomes -1 and a rate of 17 falls back to
        // 1. Infinite duration then leaves position 2.5 unclamped at 2500 ms, and a rate of 16 is
        // kept.
        state.timing(owner, -1, Double.NaN, 17);
        assertEquals(0, state.position);
        assertEquals(-1, state.duration);
        assertEquals(1f, state.rate, 0f);
        state.timing(owner, 2.5, Double.POSITIVE_INFINITY, 16);
        assertEquals(2500, state.position);
        assertEquals(16f, state.rate, 0f);
        // A value too large for milliseconds returns the given fallback, 7.
        assertEquals(7, CarPlaybackState.millis(1e30, 7));
    }

    @Test
    public void cleanTrimsCutsAndFallsBack() {
        // clean returns the fallback for null or blank input, trims, and cuts longer text to 512
        // characters. metadata uses a default title for a blank title and an empty string for a
        // null artist.
        assertEquals("f", CarPlaybackState.clean(null, "f"));
        assertEquals("f", CarPlaybackState.clean("  ", "f"));
        assertEquals("a b", CarPlaybackState.clean(" a b ", "f"));
        assertEquals(512, CarPlaybackState.clean("x".repeat(600), "f").length());
        state.activate(owner);
        state.metadata(owner, " ", null, "Album");
        assertEquals("Reproducción actual de Renrilin", state.title);
        assertEquals("", state.artist);
    }

    @Test
    public void artworkIsAcceptedOnlyForTheLatestMetadataOfTheOwner() {
        state.activate(owner);
        // Each metadata call returns a token. Artwork is accepted only with the latest token from
        // the owner, and nothing is accepted after clear.
        long first = state.metadata(owner, "One", "", "");
        long second = state.metadata(owner, "Two", "", "");
        assertFalse(state.acceptsArt(owner, first));
        assertTrue(state.acceptsArt(owner, second));
        assertFalse(state.acceptsArt(other, second));
        state.clear();
        assertFalse(state.acceptsArt(owner, second));
    }
}
