/*
 * Owns the single MediaPlayer and plays tracks from a Playlist object that it shares with the
 * screens. Play, pause, stop, previous and next arrive as intents in onStartCommand. play() builds
 * a fresh player for each track and prepares it asynchronously; onPrepared, onCompletion and
 * onError then move the state on. Every state change goes through setPlaybackState, which mirrors
 * the state into the playlist, moves the service in or out of the foreground and broadcasts the
 * change. Playlist managers reach the instance through runningService to hand over reloaded
 * playlists, or to start a track that waited for its playlist to load.
 */
package com.wellevex.judikacintakarenacinta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Bound and started playback service. The screens hand it their playlist with setPlaylist and
 * drive it with the action intents; it plays with MediaPlayer, reports by local broadcast and
 * stays in the foreground with a notification while playing.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.wellevex.judikacintakarenacinta.audio.action.";
    private static final String BROADCAST_PREFIX = "com.wellevex.judikacintakarenacinta.broadcast.";
    private static final String EXTRA_PREFIX = "com.wellevex.judikacintakarenacinta.extra.";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, or null; the managers' hooks run on their worker threads. */
    static volatile AudioService runningService;

    /** Track played once the playlist that a PLAY intent asked to load arrives (see setStartOnLoad). */
    int startIndex;
    /**
     * Set while a PLAY intent waits for its playlist. onPlaylistLoaded clears it before starting,
     * so one load starts at most one track.
     */
    private boolean startOnLoad;

    /** The playlist this service plays. */
    volatile Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist manager read the playlist from its file. A start that waited for it begins on the
     * main thread, whose looper outlives the manager's worker.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The volatile field is read once into a local, so all the checks below and the posted
        // start use the same instance.
        final AudioService service = runningService;
        if (service != null && service.startOnLoad && playlist != null) {
            service.setStartOnLoad(false);
            service.setPlaylist(playlist);
            // play() uses the MediaPlayer that the intent handlers also use on the main thread, so
            // the start is posted there instead of running on the manager's worker.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.play(service.startIndex);
                }
            });
        } else {
            // Without a waiting start, a loaded playlist is treated like an expanded one.
            handOver(playlist);
        }
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Gives the playlist to the running service when the service holds the same playlist, keeping
     * the service's current track and playback state.
     */
    private static void handOver(Playlist playlist) {
        AudioService service = runningService;
        Playlist held = (service != null) ? service.playlist : null;
        // Only a different object describing the same playlist is taken over. The identical object
        // needs nothing, and an unrelated playlist leaves the service's playlist alone.
        if (held != null && held != playlist && held.isSameAs(playlist)) {
            // The held track is looked up in the new list. If it is gone, the new list keeps its
            // own current index.
            int index = playlist.indexOf(held.getCurrentItem());
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            }
            // Copying the state keeps the screens' rows showing the right state after the swap.
            playlist.playbackState = held.playbackState;
            service.playlist = playlist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first, so the managers' hooks can reach the instance as soon as it exists.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android 8.0 on; the id here must match the one
        // buildNotification uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points here, so a newer instance's registration is kept.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an unknown action, matches none of the branches and changes nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // When the intent omits the player type, the one from the last PLAY is kept; it is
            // echoed in every state broadcast.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            // A playlist with no current track (-1) starts at its first.
            int index = Math.max(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0), 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // A finished download names its playlist: when that is not the one held, it is
            // loaded first and the track starts in onPlaylistLoaded.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                startIndex = index;
                setStartOnLoad(true);
                try {
                    // The receiver of this PendingIntent loads the playlist, and the start then
                    // happens in onPlaylistLoaded.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent means nothing will load, so the wait is dropped
                    // and nothing plays.
                    setStartOnLoad(false);
                }
            } else if (playbackState == PlaybackState.Paused && playlist != null && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
                mediaPlayer.start();
                setPlaybackState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause in any other state is ignored, so a track that is still Preparing is not
            // affected.
            if (playbackState == PlaybackState.Playing) {
                mediaPlayer.pause();
                setPlaybackState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getPreviousAction().equals(action)) {
            // previous() and advance() move the playlist's current index. play() then starts
            // whatever track that index gives, or stops if there is none.
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (playlist != null && getNextAction().equals(action)) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            play(playlist.getCurrentIndex());
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

    String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

    String getStopAction() { return ACTION_PREFIX + "STOP"; }

    String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }

    String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    /** The screens share this very object with the service. */
    Playlist getPlaylist() { return playlist; }

    void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /** Whether the service starts startIndex when the playlist it asked for has loaded. */
    void setStartOnLoad(boolean startOnLoad) { this.startOnLoad = startOnLoad; }

    AudioItem getCurrentItem() { return currentItem; }

    PlaybackState getPlaybackState() { return playbackState; }

    boolean isPlaying() { return playbackState == PlaybackState.Playing; }

    boolean isPaused() { return playbackState == PlaybackState.Paused; }

    boolean isStopped() { return playbackState == PlaybackState.Stopped; }

    /** A track is prepared: its duration and position can be read. */
    boolean hasTrack() { return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused; }

    /** Playing from the network rather than from the app's assets. */
    boolean isStreaming() { return isPlaying() && !currentItem.isAsset(); }

    String getTrackTitle() { return (currentItem != null && currentItem.title != null) ? currentItem.title : ""; }

    /** Milliseconds, or -1 when unknown. */
    int getDuration() { return hasTrack() ? mediaPlayer.getDuration() : -1; }

    /** Milliseconds, or -1 when no track is prepared. */
    int getPosition() { return hasTrack() ? mediaPlayer.getCurrentPosition() : -1; }

    void seekTo(int position) {
        if (hasTrack()) {
            mediaPlayer.seekTo(position);
            // The broadcast reports the requested position at once, without waiting for the
            // asynchronous seek to finish.
            broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    Playlist.RepeatMode getRepeatMode() { return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() { return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

    private void play(int index) {
        // Without a playlist, or when getItem gives null for the index, playback stops instead of
        // failing.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before the new one is made, so at most one MediaPlayer exists
        // at a time and a replaced player sends no further callbacks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets live under the playlist's folder. The descriptor gives an offset and a
                // length because the asset sits inside the app's package file.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // Closing the descriptor is the caller's job, and the player keeps its own access
                // once setDataSource has returned.
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // The track and title broadcasts go out before preparing, so the screens update at
            // once. A setDataSource or openFd failure skips them and goes straight to fail().
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
            broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle()));
            // prepareAsync returns immediately; onPrepared later starts playback, and onError
            // reports a failure to prepare.
            setPlaybackState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        // Passing true removes the notification as well as leaving the foreground.
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
    }

    /** Stops, then reports the track that could not be played; in this order the screens keep the message. */
    private void fail() {
        stop();
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, getTrackTitle())));
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulled, so a second release, from stop() or onDestroy, does nothing.
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Playback begins as soon as the track is ready; the foreground notification comes from
        // setPlaybackState.
        player.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /** At a track's end: the same track again, the next one in the playing order, or after the last the first (ALL_TRACKS) or stop (OFF). */
    @Override
    public void onCompletion(MediaPlayer player) {
        // With ONE_TRACK, the current index is replayed unchanged.
        int index = playlist.getCurrentIndex();
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            int position = playlist.getCurrentPosition() + 1;
            // Positions count in the playing order, and indexAt turns a position into the index
            // that play() takes. Example with three tracks, current at position 2: position 3 is
            // past the end, so ALL_TRACKS wraps to position 0, while OFF gives -1 and stops.
            index = (position < playlist.size()) ? playlist.indexAt(position) : (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) ? playlist.indexAt(0) : -1;
        }
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The screens' rows show the state that the playlist they hand over carries.
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (state == PlaybackState.Playing) {
            // Each change to Playing rebuilds the notification, so it shows the current title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state == PlaybackState.Paused) {
            // Paused leaves the foreground but keeps the notification. Preparing and Stopped
            // change nothing here; stop() removes the notification itself.
            stopForeground(false);
        }
        // STATE carries the enum name, so receivers must compare by name.
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name()).putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    /** The notification's tap opens the screen that owns the playlist, when the playlist names one. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOngoing(true);
        // ownerName is used as an activity class name; without it, tapping the notification opens
        // nothing.
        if (playlist.ownerName != null) {
            Intent screenIntent = new Intent().setClassName(this, playlist.ownerName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private static Intent broadcast(String name) {
        // Every report gets the prefixed action and the default category, so a receiver's filter
        // must accept that category.
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
