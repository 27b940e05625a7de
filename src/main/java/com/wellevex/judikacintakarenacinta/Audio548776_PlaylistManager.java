package com.wellevex.judikacintakarenacinta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, saving and expanding playlists in the background.
 */
public class Audio548776_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix; the extras use a separate prefix.
     */
    private static final String actionPrefix = "com.wellevex.judikacintakarenacinta.Audio548776.PlaylistManager.";

    public static String getActionPrefix() {
        return actionPrefix;
    }

    private static final String SHARED_PREFS_NAME = "com.wellevex.judikacintakarenacinta.Audio548776.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Extra keys are shared by the request intents and the broadcasts, so senders and receivers
     * must use the same names.
     */
    private static final String extraPrefix = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.";

    private static final String extra_filename = extraPrefix + "FILENAME";
    private static final String extra_status = extraPrefix + "STATUS";
    private static final String extra_playlistId = extraPrefix + "PLAYLIST_ID";
    private static final String extra_filesResId = extraPrefix + "FILES_RES_ID";
    private static final String extra_titlesResId = extraPrefix + "TITLES_RES_ID";
    private static final String extra_descsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String extra_trackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String extra_maxAgeMillisecs = extraPrefix + "MAX_AGE_MILLISECS";

    // Save to the filename specified in extra_filename after expanding finishes:
    private static final String extra_saveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";

    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";

    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    private static final String broadcastPrefix = actionPrefix + "broadcast.";

    private static final String broadcast_error = broadcastPrefix + "ERROR";
    private static final String broadcast_loaded = broadcastPrefix + "PLAYLIST_LOADED";
    private static final String broadcast_notLoaded = broadcastPrefix + "PLAYLIST_NOT_LOADED";
    private static final String broadcast_expanded = broadcastPrefix + "PLAYLIST_EXPANDED";
    private static final String broadcast_saved = broadcastPrefix + "PLAYLIST_SAVED";

    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the loaded playlist outlives a single service instance and can be read through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Set only by ACTION_CANCEL; a new service instance starts with it false.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio548776_PlaylistManager() {
        super("Audio548776_PlaylistManager");
    }

    /**
     * Status is read from shared preferences, so any component with a context can query it without
     * binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns the age check off, so a load started from this intent never reports
     * STALE. The 24-hour default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null,
                context, Audio548776_PlaylistManager.class);
        i.putExtra(extra_filename, filename);
        i.putExtra(extra_maxAgeMillisecs, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel must be handled here. IntentService queues onHandleIntent calls one at a
            // time, so a queued cancel would run only after the work it is meant to stop.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only an open or a read is marked cancelled; a file that is being saved is left alone.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extra_filename);
                // Defaults to 24 hours.
                long maxAgeMillisecs = intent
                    .getLongExtra(extra_maxAgeMillisecs, 86400000L);
                // An empty or missing filename fails before any file is opened. The error
                // broadcast leaves out the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(
                        filename, maxAgeMillisecs);
                    // The load can be cancelled from the main thread while it runs, so
                    // cancellation is checked again after it returns.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction(broadcast_notLoaded);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(extra_status, status.name());
                        i.putExtra(extra_filename, filename);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(broadcast_loaded);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(extra_filename, filename);
                            i.putExtra(extra_playlistId, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot taken because the static field can be replaced while expansion runs.
                final Playlist currentPlaylistAtStartExpand =
                    currentPlaylist;
                if (currentPlaylistAtStartExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylistAtStartExpand.id;
                // All four ids must be supplied. 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(extra_filesResId, 0);
                int titlesResId = intent.getIntExtra(extra_titlesResId, 0);
                int descsResId = intent.getIntExtra(extra_descsResId, 0);
                int trackTypesResId =
                    intent.getIntExtra(extra_trackTypesResId, 0);
                final String filename = intent.getStringExtra(extra_filename);
                // A null filename passes this check. savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                    (!"".equals(filename))
                        && intent.getBooleanExtra(extra_saveAfterExpanding, false);
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistAtStartExpand.id);
                    return;
                } else if (currentPlaylistAtStartExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(
                            currentPlaylistAtStartExpand.id,
                            currentPlaylistAtStartExpand.title);
                        if (expander != null) {
                            String[] filenames = null;
                            String[] titles = null;
                            String[] descs = null;
                            String[] trackTypes = null;
                            filenames = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descs = res.getStringArray(descsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            expander.creator = currentPlaylistAtStartExpand.creator;
                            expander.info = currentPlaylistAtStartExpand.info;
                            expander.annotation = currentPlaylistAtStartExpand.annotation;
                            expander.image = currentPlaylistAtStartExpand.image;
                            expander.ownerName = currentPlaylistAtStartExpand.ownerName;
                            expanded = expander
                                .addTracks(filenames, titles, descs, trackTypes)
                                .build();
                        }
                    }
                }
                // expander.cancel() may be called from onStartCommand while expand runs. That
                // gives CANCELLED_EXPANDING instead of EXPANDED.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(broadcast_expanded);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, for the same reason as in the load
                            // branch.
                            currentPlaylist = expanded;
                            i.putExtra(extra_playlistId, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or missing filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(extra_filename));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The current time is taken before opening, so the time spent opening is not
                // counted in the age. For example, with the 86400000 ms default, a file stamped 25
                // hours earlier gives a delta of 90000000 and is STALE.
                long now = System.currentTimeMillis();
                playlistFile.read(this,
                    filename);
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    final long delta = now - playlistFile.timestamp;
                    // A timestamp later than now, so delta < 0, is also treated as stale. A stale
                    // file is never read, and null is returned.
                    if (maxAgeMillisecs > 0
                            && (delta < 0 || delta > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename== null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(broadcast_saved);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(extra_filename, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // commit writes synchronously, so getStatus sees the new value as soon as this returns.
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored status the result is UNKNOWN. valueOf throws if the stored name no longer
        // matches a constant, so renaming constants breaks previously saved values.
        if (settings != null && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(broadcast_error);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the field value, so setStatus must be called before this method.
        i.putExtra(extra_status, status.name());
        if (filename != null) {
            i.putExtra(extra_filename, filename);
        }
        if (playlistId != null) {
            i.putExtra(extra_playlistId, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
