/*
 * Tests CarMediaService, which mirrors the main tab's GeckoView MediaSession onto a platform media
 * session (`controls`) and a foreground notification. It answers a browse tree for known clients
 * and routes platform, car and notification commands back to the owning tab, gated by feature bits
 * and audio focus. Setup starts MainActivity, builds the service from the start it requested, and
 * swaps the platform session's binder for a proxy that keeps published metadata. Tests then drive
 * the tab's delegate as Gecko would. `calls` records what reached the tab, and deliverStarts hands
 * queued service starts back to the same service.
 */
package com.renrilin.geckolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.service.media.Children;
import android.widget.Button;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.Image;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CarMediaServiceTest {
    /**
     * Commands that reached the tab's media session, in order, as recorded by the tabMedia
     * subclass.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Every MediaMetadata the service sent to the platform session, captured by the binder proxy.
     */
    final List<MediaMetadata> published = new ArrayList<>();
    Application app;
    MainActivity activity;
    CarMediaService service;
    AudioManager audio;
    GeckoSession tab;
    MediaSession media;
    MediaSession.Delegate events;

    @Before
    public void startBrowserAndService() {
        // `model` and `gecko` are static, so they are cleared before each test to keep an earlier
        // test's owner and engine out of this one.
        CarMediaService.model.clear();
        CarMediaService.gecko = null;
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        activity = MainActivityTest.start();
        // Starting the activity must already have requested CarMediaService; that intent is used
        // to build the service under test.
        Intent connected = shadowOf(app).getNextStartedService();
        assertEquals(CarMediaService.class.getName(), connected.getComponent().getClassName());
        service = Robolectric.buildService(CarMediaService.class, connected).create().startCommand(0, 1).get();
        // The system side of the platform session: keeps the metadata the app publishes.
        ReflectionHelpers.setField(service.controls, "mBinder", Proxy.newProxyInstance(
            ISession.class.getClassLoader(), new Class<?>[]{ISession.class}, (proxy, method, args) -> {
                // Only setMetadata is kept; every other binder call is ignored and returns null.
                if (method.getName().equals("setMetadata")) published.add((MediaMetadata) args[0]);
                return null;
            }));
        tab = activity.session;
        events = tab.getMediaSessionDelegate();
        // All tests use this one media session for the main tab, so ownership checks in the
        // service see the same object each time.
        media = tabMedia(tab);
    }

    MediaSession tabMedia(GeckoSession owner) {
        return new MediaSession(owner) {
            @Override public void play() {
                // Records whether audio focus had been requested before play reached the tab;
                // "play" rather than "play without focus" shows the service asked for focus first.
                calls.add(shadowOf(audio).getLastAudioFocusRequest() == null ? "play without focus" : "play");
                super.play();
            }
            @Override public void pause() { calls.add("pause"); super.pause(); }
            // These overrides only record the command and do not pass it on to the engine.
            @Override public void nextTrack() { calls.add("next"); }
            @Override public void previousTrack() { calls.add("previous"); }
            @Override public void seekTo(double time, boolean fast) { calls.add("seek " + time); }
            @Override public void notifySystemAudioFocusChange(int change) { calls.add("focus " + change); }
        };
    }

    /** Delivers the starts that the app asked for, as Android does. */
    void deliverStarts() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) service.onStartCommand(started, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shortest path to a published playing state: activate the tab as owner, set its feature
     * bits, then report play.
     */
    void play(long features) {
        events.onActivated(tab, media);
        events.onFeatures(tab, media, features);
        events.onPlay(tab, media);
        deliverStarts();
    }

    PlaybackState state() {
        // Reads the platform session's last PlaybackState from its private field.
        return ReflectionHelpers.getField(service.controls, "mPlaybackState");
    }

    ISessionCallback system() {
        // The platform session's binder callback stub; calling it lets a test act as system UI, a
        // car or Bluetooth sending a command.
        return ReflectionHelpers.getField(service.controls, "mCbStub");
    }

    /**
     * The actions whose presence depends on the tab's feature bits; masking with this ignores
     * actions that are always offered.
     */
    static final long OPTIONAL = PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
        | PlaybackState.ACTION_SEEK_TO;

    /**
     * Titles of the latest foreground notification's action buttons, in display order.
     */
    String[] buttons() {
        Notification notice = shadowOf(service).getLastForegroundNotification();
        String[] titles = new String[notice.actions.length];
        for (int i = 0; i < titles.length; i++) titles[i] = notice.actions[i].title.toString();
        return titles;
    }

    @Test
    public void playingTabIsPublishedWithMetadataStateAllowedActionsAndNotification() {
        events.onActivated(tab, media);
        // The title " Song " is published trimmed as "Song". The 512x128 artwork is published 256
        // pixels wide.
        events.onMetadata(tab, media, new MediaSession.Metadata(" Song ", "Band", "Album",
            new Image(Bitmap.createBitmap(512, 128, Bitmap.Config.ARGB_8888))));
        // Bits 128 and 8 give skip-to-next and seek but no skip-to-previous, as the masked action
        // check and the Siguiente button confirm.
        events.onFeatures(tab, media, 128L | 8L);
        // The position state is (duration 120, position 30, rate 1.5) in seconds. It is published
        // as a 120000 ms duration, a 30000 ms position and speed 1.5.
        events.onPositionState(tab, media, new MediaSession.PositionState(120, 30, 1.5));
        events.onPlay(tab, media);
        deliverStarts();
        MediaMetadata metadata = published.get(published.size() - 1);
        assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Band", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Album", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(120000, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(256, metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART).getWidth());
        assertEquals(PlaybackState.STATE_PLAYING, state().getState());
        assertEquals(30000, state().getPosition());
        assertEquals(1.5f, state().getPlaybackSpeed(), 0f);
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SEEK_TO, state().getActions() & OPTIONAL);
        assertTrue(service.controls.isActive());
        assertEquals(List.of("Pausar", "Siguiente", "Detener"), List.of(buttons()));
        assertEquals("Song", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void platformControlsCarAndNotificationButtonsReachTheTab() throws Exception {
        events.onActivated(tab, media);
        events.onFeatures(tab, media, 128L | 8L);
        // A play-from-media-id for ITEM from a car package starts playback without an onPlay from
        // the tab.
        system().onPlayFromMediaId("com.google.android.projection.gearhead", 1, 2, CarMediaService.ITEM, null);
        shadowOf(Looper.getMainLooper()).idle();
        deliverStarts();
        assertEquals(PlaybackState.STATE_PLAYING, state().getState());
        system().onNext("com.android.systemui", 1, 2);
        // The seek target of 90500 ms reaches the tab as 90.5 seconds.
        system().onSeekTo("com.android.systemui", 1, 2, 90500);
        shadowOf(Looper.getMainLooper()).idle();
        // The notification's pause button arrives as a start command whose action is ACTION
        // followed by "pause"; pausing also abandons audio focus.
        service.onStartCommand(new Intent(CarMediaService.ACTION + "pause"), 0, 3);
        assertEquals(List.of("play", "next", "seek 90.5", "pause"), calls);
        assertEquals(PlaybackState.STATE_PAUSED, state().getState());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void browseTreeAdmitsOnlyKnownClientsAndOffersTheOwnedItem() {
        // An unknown package gets no root. Bluetooth and the app's own package with its own uid
        // are admitted.
        assertNull(service.onGetRoot("com.example.unknown", 12345, null));
        assertNotNull(service.onGetRoot("com.android.bluetooth", 12345, null));
        assertNotNull(service.onGetRoot(app.getPackageName(), app.getApplicationInfo().uid, null));
        // ROOT has no children until a tab is activated. It then has exactly one playable child,
        // ITEM, and any other parent id is empty.
        assertTrue(Children.load(service, CarMediaService.ROOT).isEmpty());
        events.onActivated(tab, media);
        List<MediaBrowser.MediaItem> items = Children.load(service, CarMediaService.ROOT);
        assertEquals(1, items.size());
        assertTrue(items.get(0).isPlayable());
        assertEquals(CarMediaService.ITEM, items.get(0).getMediaId());
        assertTrue(Children.load(service, "elsewhere").isEmpty());
    }

    @Test
    public void closingTheOwningTabClearsThePublishedState() {
        WebExtension.TabDelegate tabs = activity.extension.getTabDelegate();
        // A second tab opened through the extension takes ownership by activating and playing.
        // After that, the first tab's pause no longer changes the published state.
        tabs.onNewTab(activity.extension, new WebExtension.CreateTabDetails("https://example.org/"));
        GeckoSession second = activity.secondary.get(0);
        MediaSession secondMedia = tabMedia(second);
        second.getMediaSessionDelegate().onActivated(second, secondMedia);
        second.getMediaSessionDelegate().onPlay(second, secondMedia);
        deliverStarts();
        events.onPause(tab, media);
        assertEquals(PlaybackState.STATE_PLAYING, state().getState());
        // Closing the owning tab's dialog sets the state to stopped with no actions, deactivates
        // the platform session, leaves the foreground and stops the service.
        MainActivityTest.closeButton(ShadowDialog.getLatestDialog()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.STATE_STOPPED, state().getState());
        assertEquals(0, state().getActions());
        assertFalse(service.controls.isActive());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void featureBitsDecideOfferedActionsButtonsAndCommands() throws Exception {
        // Bit 256 alone yields only skip-to-previous. The buttons become Anterior, Pausar,
        // Detener, and Pausar at index 1 is the compact-view action.
        play(256L);
        assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, state().getActions() & OPTIONAL);
        assertEquals(List.of("Anterior", "Pausar", "Detener"), List.of(buttons()));
        assertEquals(1, shadowOf(service).getLastForegroundNotification().extras
            .getIntArray(Notification.EXTRA_COMPACT_ACTIONS)[0]);
        // Next and seek are dropped because their feature bits are absent, so only previous
        // reaches the tab.
        system().onNext("com.android.systemui", 1, 2);
        system().onSeekTo("com.android.systemui", 1, 2, 1000);
        system().onPrevious("com.android.systemui", 1, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("previous"), calls);
    }

    @Test
    public void focusChangesAreForwardedAndRefusedFocusKeepsGeckoPaused() throws Exception {
        play(0);
        AudioManager.OnAudioFocusChangeListener system = service.focusRequest.getOnAudioFocusChangeListener();
        // Focus changes while playing are forwarded to the tab as 1, 0 and 2. The second, repeated
        // gain is not forwarded.
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Pausing during a transient loss keeps the focus request, so nothing has been abandoned
        // yet.
        events.onPause(tab, media);
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        system.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(List.of("focus 1", "focus 0", "focus 2"), calls);
        calls.clear();
        // When the focus request is refused, a system play never reaches the tab and the published
        // state stays paused.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        system().onPlay("com.android.systemui", 1, 2);
        shadowOf(Looper.getMainLooper()).idle();
        deliverStarts();
        assertEquals(List.of(), calls);
        assertEquals(PlaybackState.STATE_PAUSED, state().getState());
    }
}
