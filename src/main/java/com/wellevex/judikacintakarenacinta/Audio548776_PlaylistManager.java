/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * field and in private SharedPreferences, so the static helpers can query it from any component.
 * The static currentPlaylist carries state between requests: a load sets it, an expand reads it
 * and then replaces it, and a save writes it out. Cancel intents are handled in onStartCommand on
 * the main thread, which sets flags that the worker checks after loading or before expanding.
 */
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
     * Prefixes every action and broadcast name below, and getActionPrefix exposes it. Extras use
     * EXTRA_PREFIX instead, so intents must be built with these constants.
     */
    private static final String ACTION_PREFIX = "com.wellevex.judikacintakarenacinta.Audio548776.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Private preferences file that holds only KEY_STATUS, so the last status outlives this
     * service instance.
     */
    private static final String SHARED_PREFS_NAME = "com.wellevex.judikacintakarenacinta.Audio548776.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Maximum file age for a load. A value of 0 or less turns the staleness check off, and an
     * intent without this extra defaults to 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Save to the filename specified in EXTRA_FILENAME after expanding finishes:
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Acts in onStartCommand rather than in onHandleIntent, so it can reach a request that is
     * already running on the worker thread.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     * setStatus also mirrors it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance and is shared by load, expand, save and the
     * static accessors. It is not volatile and not synchronized.
     */
    private static Playlist currentPlaylist;

    /**
     * The reader or writer of the latest load or save. Each new request replaces it, and
     * onStartCommand and onDestroy may mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Set only in onStartCommand and never cleared. After a cancel, every later load or expand
     * handled by this instance reports cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last expander built and keeps it after the expansion finishes. The cancellation
     * check in a later load also consults it.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio548776_PlaylistManager() {
        super("Audio548776_PlaylistManager");
    }

    /**
     * The static queries read the persisted status, not the field, so they work from any
     * ContextWrapper even when this service is not running.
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
     * A max age of 0 disables the staleness check. A file written weeks ago still loads, unless
     * its read fails or is cancelled.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null,
                context, Audio548776_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, and the lifecycle guarantees onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each intent before super queues it for onHandleIntent. A
        // cancel marks the in-flight file and expander, then calls stopSelf. The cancel intent is
        // still queued, but onHandleIntent does nothing with it.
        if (intent != null) {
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
        // A save in progress is left alone so its write is not interrupted. Pending or running
        // loads and expansions are cancelled.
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours.
                long maxAgeMillisecs = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename is broadcast with no filename extra, while an empty string is
                // broadcast with "" as the filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(
                        filename, maxAgeMillisecs);
                    // Cancellation takes priority over the result. Even a playlist that loaded
                    // successfully is dropped here, and currentPlaylist stays unchanged.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a setCurrentPlaylist call during expansion
                // does not change the source. The field is overwritten with the result afterwards.
                final Playlist currentPlaylistAtStartExpand =
                    currentPlaylist;
                if (currentPlaylistAtStartExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylistAtStartExpand.id;
                // All four ids must name string-array resources. A missing extra defaults to 0,
                // which getStringArray cannot resolve; it throws Resources.NotFoundException, and
                // nothing here catches it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string disables saving. With a null filename and the flag set to
                // true, savePlaylist is still called and reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                    (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistAtStartExpand.id);
                    return;
                } else if (currentPlaylistAtStartExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expanded playlist takes its id, title and metadata from the
                        // snapshot, and its tracks come from the four resource arrays passed to
                        // addTracks.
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
                // Cancellation is checked before the result. A cancel during build reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // The order is: status EXPANDED, then AudioService is told, then
                        // currentPlaylist is replaced and the broadcast sent, then the optional
                        // save. The save moves the status to SAVING and then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when the request is handled, which may come
                // from a load, an expand or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the file is fresh. Otherwise it returns
     * null with the reason in status. now is taken before the read, so reading time does not add
     * to the file's age. Example: with a max age of 86,400,000 and a timestamp 100,000,000 ms
     * earlier, delta exceeds the max and the status becomes STALE. A timestamp in the future gives
     * a negative delta and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.read(this,
                    filename);
                // A cancelled read that has not failed changes no status here. The status stays
                // LOADING, and onHandleIntent then reports CANCELLED_LOADING.
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    final long delta = now - playlistFile.timestamp;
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
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING without writing anything.
     * SAVING is set here as well because the expand path calls this directly. Replacing
     * playlistFile makes a cancel target the writer, but onDestroy skips it while the status is
     * SAVING.
     */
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
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The field feeds the broadcast status extras, and the preference value feeds the static
     * getStatus queries; both must change together.
     */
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

    /**
     * An absent key yields UNKNOWN. saveStatus stores values as enum names, and valueOf maps them
     * back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXTRA_STATUS is read from the field, so callers set the status before broadcasting. The
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * These static accessors have no synchronization. A value set here becomes what the next save
     * writes and what the next expand starts from.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
