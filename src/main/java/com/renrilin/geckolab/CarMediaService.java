/*
 * Publishes the playback of whichever GeckoView tab owns media to a platform MediaSession, a
 * media-style notification and a browse tree that holds one playable item. Gecko callbacks built
 * by delegate() update the shared static CarPlaybackState model and then call changed(), which
 * republishes through the running service instance if there is one. Commands flow the other way:
 * session callbacks and notification buttons become intents whose action is ACTION plus a verb,
 * and onStartCommand turns that verb into a command() call on the current Gecko MediaSession. The
 * static fields model, gecko, artwork and instance are shared between the delegate and the
 * service. Audio focus is requested before playing and released on pause, stop, detach and
 * destroy.
 */
package com.renrilin.geckolab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.media.MediaBrowserService;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.MediaSession;

/** Android Auto and system media bridge for the tab that owns playback.
 * Nothing is exposed when no tab owns playback. */
public final class CarMediaService extends MediaBrowserService {
    /**
     * Prefix for intent actions; onStartCommand strips it and passes the rest, such as "play" or
     * "next", to command().
     */
    static final String ACTION = "renrilin.media.";
    static final String CHANNEL = "renrilin_audio";
    static final String ROOT = "renrilin_current_root";
    /**
     * Media ID of the single browse item; it is also set as the metadata media ID, and
     * onPlayFromMediaId starts playback only for this ID.
     */
    static final String ITEM = "renrilin_current";
    static final int NOTIFICATION = 17;
    /**
     * The delegate writes it and the service reads it; it records which tab owns playback.
     */
    static final CarPlaybackState model = new CarPlaybackState();
    /**
     * Gecko media session of the owning tab; while it is null, command, requestPlayback and
     * actions do nothing.
     */
    static MediaSession gecko;
    /**
     * Artwork for the current metadata; it is cleared on every activation and metadata event so an
     * older image is not shown with newer titles.
     */
    static Bitmap artwork;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this object; static
     * callers use it to reach the running service or skip the work when none runs.
     */
    static CarMediaService instance;
    final Handler handler = new Handler(Looper.getMainLooper());
    android.media.session.MediaSession controls;
    AudioManager audio;
    AudioFocusRequest focusRequest;
    /**
     * True after a transient focus loss; while it is set, onPause keeps focus so the later gain
     * can be forwarded to Gecko. releaseFocus resets it.
     */
    boolean transientLoss;
    /**
     * Caches a granted focus request so requestFocus asks only once, until releaseFocus or a focus
     * loss clears it.
     */
    boolean focused;
    /**
     * Tracks whether startForeground succeeded; publish refreshes the notification only while this
     * holds.
     */
    boolean foreground;

    /**
     * Plain start so the service exists and publishes before playback begins; any RuntimeException
     * from the start is ignored.
     */
    static void connect(Context context) {
        try { context.startService(new Intent(context, CarMediaService.class)); }
        catch (RuntimeException ignored) {}
    }

    /**
     * Only the owning tab can detach; any other caller is ignored. Shared state is cleared and the
     * empty state is published before the service leaves the foreground and stops, so controllers
     * see STOPPED with no actions.
     */
    static void detach(GeckoSession owner) {
        if (!model.owns(owner)) return;
        gecko = null;
        artwork = null;
        model.clear();
        if (instance != null) {
            instance.releaseFocus();
            instance.publish();
            instance.stopForeground(STOP_FOREGROUND_REMOVE);
            instance.foreground = false;
            instance.stopSelf();
        }
    }

    /**
     * Called after every model change; when no service runs, the change stays in the model and
     * onCreate publishes it later. notifyChildrenChanged makes browser clients reload the single
     * item under ROOT.
     */
    static void changed() {
        CarMediaService service = instance;
        if (service != null) {
            service.publish();
            service.notifyChildrenChanged(ROOT);
        }
    }

    /**
     * startForegroundService obliges onStartCommand to promote the service; if the start throws, a
     * running instance at least republishes the state.
     */
    static void playing(Context context) {
        try { context.startForegroundService(new Intent(context, CarMediaService.class)); }
        catch (RuntimeException ignored) { changed(); }
    }

    /**
     * The callbacks capture the application context instead of the context passed in.
     */
    static MediaSession.Delegate delegate(Context context) {
        Context app = context.getApplicationContext();
        return new MediaSession.Delegate() {
            @Override public void onActivated(GeckoSession owner, MediaSession session) {
                // A different Gecko session resets the model. The same session keeps its metadata
                // and timing, because activate does nothing when the owner is unchanged.
                if (gecko != session) model.clear();
                model.activate(owner);
                gecko = session;
                artwork = null;
                changed();
            }
            @Override public void onDeactivated(GeckoSession owner, MediaSession session) {
                // Deactivation from a stale tab or session is ignored, so it cannot tear down a
                // newer owner.
                if (model.owns(owner) && gecko == session) detach(owner);
            }
            // Every other callback checks this first, so events from a tab or session that no
            // longer owns playback never touch the shared state.
            boolean own(GeckoSession owner, MediaSession session) {
                return model.owns(owner) && gecko == session;
            }
            @Override public void onPlay(GeckoSession owner, MediaSession session) {
                if (!own(owner, session)) return;
                model.playback(owner, CarPlaybackState.PLAYING);
                // Starts the service as foreground or promotes it again; changed then republishes
                // the state as PLAYING.
                playing(app); changed();
            }
            @Override public void onPause(GeckoSession owner, MediaSession session) {
                if (!own(owner, session)) return;
                model.playback(owner, CarPlaybackState.PAUSED);
                // During a transient loss focus is kept, so the later gain can be forwarded
                // through notifySystemAudioFocusChange; any other pause gives focus back.
                if (instance != null && !instance.transientLoss) instance.releaseFocus();
                changed();
            }
            @Override public void onStop(GeckoSession owner, MediaSession session) {
                if (!own(owner, session)) return;
                model.playback(owner, CarPlaybackState.STOPPED);
                if (instance != null) {
                    instance.releaseFocus();
                    // Stop drops the foreground notification but, unlike detach, keeps the owner
                    // and the service.
                    instance.stopForeground(STOP_FOREGROUND_REMOVE);
                    instance.foreground = false;
                }
                changed();
            }
            @Override public void onFeatures(GeckoSession owner, MediaSession session, long features) {
                if (!own(owner, session)) return;
                model.features = features;
                changed();
            }
            @Override public void onPositionState(GeckoSession owner, MediaSession session,
                    MediaSession.PositionState value) {
                if (!own(owner, session)) return;
                // Gecko reports seconds; the model converts them to milliseconds.
                model.timing(owner, value.position, value.duration, value.playbackRate);
                changed();
            }
            @Override public void onMetadata(GeckoSession owner, MediaSession session,
                    MediaSession.Metadata value) {
                if (!own(owner, session)) return;
                // The returned generation ties the artwork load below to this metadata event.
                long generation = model.metadata(owner, value.title, value.artist, value.album);
                artwork = null;
                changed();
                // Fetches a 256-pixel bitmap asynchronously; errors are ignored and leave the
                // artwork null.
                if (value.artwork != null) value.artwork.getBitmap(256).accept(image -> {
                    // Drops the image if a newer metadata event, a clear or a session change
                    // happened meanwhile. For example, metadata returns 5, a second event bumps
                    // the count to 6, and the first image then arrives with 5 and is discarded.
                    if (model.acceptsArt(owner, generation) && gecko == session) {
                        artwork = image;
                        changed();
                    }
                }, error -> {});
            }
        };
    }

    /**
     * Sets up the notification channel, the platform session and its callback on the main handler,
     * the session token for browser clients and the focus request. It then publishes the current
     * model, so a service created after earlier changes still shows them.
     */
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Audio de Renrilin", NotificationManager.IMPORTANCE_LOW));
        controls = new android.media.session.MediaSession(this, "Renrilin Web Browser");
        controls.setFlags(android.media.session.MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | android.media.session.MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Tapping the session brings MainActivity to the front. notification() builds the same
        // request code and intent, so both resolve to the same PendingIntent.
        PendingIntent activity = PendingIntent.getActivity(this, 170,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        controls.setSessionActivity(activity);
        controls.setPlaybackToLocal(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        controls.setCallback(new android.media.session.MediaSession.Callback() {
            // Play goes through a foreground-service intent instead of calling command directly,
            // so the service is promoted before Gecko resumes.
            @Override public void onPlay() { requestPlayback(); }
            @Override public void onPause() { command("pause"); }
            @Override public void onStop() { command("stop"); }
            @Override public void onSkipToNext() { command("next"); }
            @Override public void onSkipToPrevious() { command("previous"); }
            // The position arrives in milliseconds and Gecko's seekTo takes seconds: 90500 becomes
            // 90.5, and negative values clamp to 0.
            @Override public void onSeekTo(long pos) {
                if (gecko != null && supports(MediaSession.Feature.SEEK_TO))
                    gecko.seekTo(Math.max(0, pos) / 1000.0, false);
            }
            @Override public void onPlayFromMediaId(String id, Bundle extra) {
                if (ITEM.equals(id)) requestPlayback();
            }
        }, handler);
        // Exposes the platform session to browser clients.
        setSessionToken(controls.getSessionToken());
        audio = getSystemService(AudioManager.class);
        // With setWillPauseWhenDucked(true) the system does not duck by itself and delivers
        // LOSS_TRANSIENT_CAN_DUCK; the listener treats that like any transient loss.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(change -> {
                    // With no owning session, focus changes are ignored and both flags stay as
                    // they are.
                    MediaSession session = gecko;
                    if (session == null) return;
                    // Gecko focus codes: 0 = gain, 1 = transient loss, 2 = loss
                    if (change == AudioManager.AUDIOFOCUS_GAIN) {
                        focused = true;
                        // Only a gain that follows a transient loss is forwarded; a first grant
                        // needs no notice.
                        if (transientLoss) {
                            transientLoss = false;
                            session.notifySystemAudioFocusChange(0);
                        }
                    } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                            || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        focused = false;
                        transientLoss = true;
                        session.notifySystemAudioFocusChange(1);
                    } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                        // A permanent loss clears transientLoss, so a later pause releases focus.
                        focused = false;
                        transientLoss = false;
                        session.notifySystemAudioFocusChange(2);
                    }
                }, handler).build();
        publish();
    }

    /**
     * Tests one bit of the Gecko feature mask; a mask of 0, as after clear, supports nothing.
     */
    boolean supports(long feature) {
        return (model.features & feature) != 0;
    }

    /**
     * Offers no actions without an owner. Otherwise the basic transport actions are always
     * offered, and skip and seek are added only when Gecko reports those features.
     */
    long actions() {
        if (!model.hasOwner() || gecko == null) return 0L;
        long value = android.media.session.PlaybackState.ACTION_STOP
                | android.media.session.PlaybackState.ACTION_PLAY_PAUSE
                | android.media.session.PlaybackState.ACTION_PLAY
                | android.media.session.PlaybackState.ACTION_PAUSE
                | android.media.session.PlaybackState.ACTION_PLAY_FROM_MEDIA_ID;
        if (supports(MediaSession.Feature.NEXT_TRACK))
            value |= android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT;
        if (supports(MediaSession.Feature.PREVIOUS_TRACK))
            value |= android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        if (supports(MediaSession.Feature.SEEK_TO))
            value |= android.media.session.PlaybackState.ACTION_SEEK_TO;
        return value;
    }

    /**
     * Sends a "play" intent to this service; onStartCommand then runs command("play") and promotes
     * the service.
     */
    void requestPlayback() {
        if (gecko == null || !model.hasOwner()) return;
        try { startForegroundService(new Intent(this, CarMediaService.class)
                .setAction(ACTION + "play")); }
        catch (RuntimeException ignored) { }
    }

    /**
     * Uses the media-playback foreground type on API 29 and newer. Failures are caught and
     * reported as false, so callers skip playback.
     */
    boolean promote() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION,
                    notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIFICATION, notification());
            foreground = true;
            return true;
        } catch (RuntimeException ignored) { foreground = false; return false; }
    }

    void command(String action) {
        if (gecko == null || !model.hasOwner()) return;
        switch (action) {
        // Playback resumes only if both the foreground start and the focus request succeed.
        case "play": if (promote() && requestFocus()) gecko.play(); break;
        case "pause": releaseFocus(); gecko.pause(); break;
        case "stop": releaseFocus(); gecko.stop(); break;
        case "next": if (supports(MediaSession.Feature.NEXT_TRACK)) gecko.nextTrack(); break;
        case "previous": if (supports(MediaSession.Feature.PREVIOUS_TRACK))
            gecko.previousTrack(); break;
        default: break;
        }
    }

    boolean requestFocus() {
        // Focus is requested once and kept until released.
        if (focused) return true;
        try {
            // Only a GRANTED result counts; any other result leaves focused false.
            focused = audio.requestAudioFocus(focusRequest)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            return focused;
        } catch (RuntimeException ignored) { focused = false; return false; }
    }

    /**
     * The null checks let this run even when onCreate never created the audio objects; both flags
     * are always reset.
     */
    void releaseFocus() {
        if (audio != null && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
        focused = false;
        transientLoss = false;
    }

    /**
     * Rewrites the metadata, the playback state, the active flag and, while in the foreground, the
     * notification from the model.
     */
    void publish() {
        if (controls == null) return;
        MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, model.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, model.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, model.album)
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, ITEM);
        // A duration of -1 means unknown, so the key is left out.
        if (model.duration >= 0) meta.putLong(MediaMetadata.METADATA_KEY_DURATION,
                model.duration);
        if (artwork != null) {
            meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
            meta.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, artwork);
        }
        controls.setMetadata(meta.build());
        // Without an owner the session reports STOPPED whatever the model holds; otherwise
        // model.state is used directly as the platform state code.
        int state = !model.hasOwner() ? android.media.session.PlaybackState.STATE_STOPPED
                : model.state;
        // The rate is passed only while playing, so controllers do not advance a paused position;
        // elapsedRealtime stamps when the position was taken.
        controls.setPlaybackState(new android.media.session.PlaybackState.Builder()
                .setActions(actions())
                .setState(state, model.position, state
                                == CarPlaybackState.PLAYING ? model.rate : 0f,
                        SystemClock.elapsedRealtime())
                .build());
        // The session is active only while a tab owns playback.
        controls.setActive(model.hasOwner());
        if (foreground) getSystemService(NotificationManager.class)
                .notify(NOTIFICATION, notification());
    }

    /**
     * "play" uses getForegroundService because it leads to promotion; the other verbs use a plain
     * service start. Each button gets its own request code, so its PendingIntent stays separate.
     */
    PendingIntent pending(String action, int code) {
        Intent intent = new Intent(this, CarMediaService.class).setAction(ACTION + action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return "play".equals(action) ? PendingIntent.getForegroundService(this, code, intent, flags)
                : PendingIntent.getService(this, code, intent, flags);
    }

    Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 170,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.shield)
                .setContentTitle(model.title)
                .setContentText(model.artist.isEmpty() ? "Renrilin Web Browser" : model.artist)
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(model.state == CarPlaybackState.PLAYING);
        if (artwork != null) builder.setLargeIcon(artwork);
        // Counts the optional previous button, so the compact view shows play/pause: index 0
        // without previous, index 1 with it.
        int compact = 0;
        if (supports(MediaSession.Feature.PREVIOUS_TRACK)) {
            builder.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_media_previous, "Anterior",
                    pending("previous", 171)).build());
            compact++;
        }
        // The middle button toggles: pause while playing, play otherwise.
        boolean playing = model.state == CarPlaybackState.PLAYING;
        builder.addAction(new Notification.Action.Builder(playing
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "Pausar" : "Reproducir", pending(playing ? "pause" : "play", 172))
                .build());
        if (supports(MediaSession.Feature.NEXT_TRACK))
            builder.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_media_next, "Siguiente",
                    pending("next", 173)).build());
        builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                "Detener", pending("stop", 174)).build());
        return builder.setStyle(new Notification.MediaStyle()
                .setMediaSession(controls.getSessionToken())
                .setShowActionsInCompactView(compact))
                .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && intent.getAction() != null
                && intent.getAction().startsWith(ACTION))
            command(intent.getAction().substring(ACTION.length()));
        // Android requires a foreground promotion after every startForegroundService().
        if (model.state == CarPlaybackState.PLAYING && model.hasOwner()) {
            // If promotion works but focus is refused, Gecko is paused rather than left playing
            // without focus.
            if (promote() && !requestFocus() && gecko != null) gecko.pause();
        }
        // Republishes after every start, including the plain start from connect.
        publish();
        return START_NOT_STICKY;
    }

    /**
     * Clients other than this app's own uid, the system uid and the fixed package names get
     * null, which refuses the connection.
     */
    @Override public BrowserRoot onGetRoot(String clientPackageName, int uid, Bundle hints) {
        if (uid != getApplicationInfo().uid && uid != Process.SYSTEM_UID
                && !"com.google.android.projection.gearhead".equals(clientPackageName)
                && !"com.android.bluetooth".equals(clientPackageName)
                && !"com.google.android.googlequicksearchbox".equals(clientPackageName)) return null;
        return new BrowserRoot(ROOT, null);
    }

    /**
     * Returns one playable item under ROOT while a tab owns playback, otherwise an empty list;
     * playing the item arrives as onPlayFromMediaId with ITEM.
     */
    @Override public void onLoadChildren(String parent, Result<List<MediaBrowser.MediaItem>> result) {
        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        if (ROOT.equals(parent) && model.hasOwner()) {
            MediaDescription.Builder description = new MediaDescription.Builder()
                    .setMediaId(ITEM).setTitle(model.title)
                    .setSubtitle(model.artist.isEmpty() ? "Audio abierto en Renrilin Web Browser"
                            : model.artist);
            if (artwork != null) description.setIconBitmap(artwork);
            items.add(new MediaBrowser.MediaItem(description.build(),
                    MediaBrowser.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    /**
     * Pauses the page's media and stops the service; the model and owner stay, so a later start
     * republishes them.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        if (gecko != null) gecko.pause();
        stopSelf();
    }

    /**
     * Releases focus and the platform session; the instance check keeps a reference to a newer
     * instance intact.
     */
    @Override public void onDestroy() {
        releaseFocus();
        stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
        if (controls != null) controls.release();
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
