package com.wellevex.judikacintakarenacinta;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. For now it holds only its playback states and the hooks through which the
 * playlist managers hand a loaded or expanded playlist to the running service.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running instance, or null; the managers' hooks run on their worker threads. */
    static volatile AudioService runningService;

    /** The playlist this service plays. */
    volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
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
        if (held != null && held != playlist && held.isSameAs(playlist)) {
            int index = playlist.indexOf(held.getCurrentItem());
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            }
            playlist.playbackState = held.playbackState;
            service.playlist = playlist;
        }
    }
}
