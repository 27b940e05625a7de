/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. LOAD
 * reads a file through PlaylistFile and checks its age. EXPAND builds a new playlist from the
 * loaded one plus four string-array resources through PlaylistExpander. SAVE writes the loaded
 * playlist. Every step passes through setStatus, which persists the status in shared preferences
 * so that static helpers can report progress to other components. The current playlist is held in
 * a static field shared across service instances, and CANCEL is handled in onStartCommand by
 * flagging whichever reader or expander is active.
 */
package com.wellevex.judikacintakarenacinta;

import static com.wellevex.judikacintakarenacinta.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548782_PlaylistManager extends IntentService
{
    public Audio548782_PlaylistManager()
    {
        super("Audio548782_PlaylistManager");
        // The status starts as UNKNOWN only in memory; nothing is written to preferences until the
        // first setStatus call.
        this.status = UNKNOWN;
    }

    private static final String ACTION_LOAD = "com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.action.LOAD";
    /**
     * The maximum file age in milliseconds. A value of zero or less turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILENAME = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file holds a single key, STATUS, with the PlaylistStatus constant name as
     * its value.
     */
    private static final String PREFERENCES = "com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager";

    static final String ACTION_PREFIX = "com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String STATUS = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * This field is static so the playlist outlives the service instance, which IntentService
     * stops once its queue is empty. It is assigned by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * This field is volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a CANCEL request on the main thread and read by the worker thread after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Both fields hold the job currently in progress so that onStartCommand and onDestroy can
     * cancel it from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548782_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so loads built here accept a file of any age. The
        // one-day default in onHandleIntent applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Returns null if the header is cancelled (status stays LOADING), if the file is too old
     * (STALE), if it is missing (NOT_FOUND), or if reading fails (ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        this.playlistFile = new Playlist.PlaylistFile();

        if (this.playlistFile != null)
        {
            try
            {
                // The start time is taken before reading, so a file's age is measured from when
                // reading began. For example, with a timestamp 5000 ms before the start and a max
                // age of 86400000, age is 5000 and the result is FRESH. A timestamp later than the
                // start gives a negative age, which counts as STALE unless the max age is 0 or
                // less.
                long startTime = System.currentTimeMillis();

                this.playlistFile.read(this, filename);

                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed())
                {
                    long age = startTime - this.playlistFile.timestamp;

                    if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds))
                    {
                        playlist = this.playlistFile.readPlaylist(this);

                        this.setStatus(FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // decides whether to broadcast it or report a cancel.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                    else
                        this.setStatus(STALE);
                }

                else if (this.playlistFile.hasFailed())
                    this.setStatus(ERROR_LOADING);
            }

            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e)
            {
                e.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a Context can query progress without a
     * reference to the service. Enum valueOf throws IllegalArgumentException if the stored string
     * names no PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));

        return status;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    public static String getActionPrefix() {
        return "com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // These helpers reflect the last persisted status, not whether a service instance is
        // currently running.
        return getStoredStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);

        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);

        return (status == SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // LocalBroadcastManager delivers the broadcasts below only to receivers inside this app's
        // process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A playlistFile that writes is left alone while SAVING. Any pending or running expander
        // is always cancelled.
        if (this.status != SAVING)
        {
            if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning()))
                this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can receive a null intent when the system restarts the service, so in that
        // case nothing is done.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before reading begins, so isLoadingOrExpanding returns true
                // for the whole read.
                this.setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                Playlist playlist = null;

                // A null or empty filename skips reading and is reported as ERROR_LOADING with the
                // filename, possibly null, in the error broadcast.
                if (filename != null && !"".equals(filename))
                {
                    playlist = this.loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked before the result, so a cancel that lands after a
                    // successful read still reports CANCELLED_LOADING. In that case loadedPlaylist
                    // is not updated, although loadPlaylist has already notified AudioService.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
                            || (this.expander != null && this.expander.isCancelled()))
                    {
                        this.setStatus(CANCELLED_LOADING);

                        // broadcastError reads this.status, so setStatus must come first for the
                        // broadcast to carry CANCELLED_LOADING.
                        this.broadcastError(filename, null);
                    }

                    else if (playlist != null)
                        this.broadcastPlaylistLoaded(playlist, filename);

                    else
                    {
                        // Carries the status name (STALE, NOT_FOUND or ERROR_LOADING) so that
                        // receivers can tell why nothing loaded.
                        Intent notLoadedIntent = new Intent();

                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }

                else
                {
                    this.setStatus(ERROR_LOADING);

                    this.broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(EXPANDING);

                // Takes a snapshot of the static field so that later reassignments do not change
                // which playlist this expansion starts from.
                final Playlist oldPlaylist = loadedPlaylist;

                if (oldPlaylist != null)
                {
                    final String oldPlaylistId = oldPlaylist.id;

                    Playlist newPlaylist = null;

                    // A missing resource extra yields 0.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false. With the
                    // flag true, savePlaylist then rejects the null name, so the result is
                    // ERROR_SAVING and an error broadcast.
                    final boolean shouldPlaylistBeSaved = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion began returns early without creating
                    // an expander.
                    if (this.cancelled)
                    {
                        this.setStatus(CANCELLED_EXPANDING);

                        this.broadcastError(null, oldPlaylist.id);

                        return;
                    }

                    else if (oldPlaylist != null)
                    {
                        Resources resources = this.getResources();

                        if (resources != null)
                        {
                            String[] fileTitles = null;
                            String[] fileDescriptions = null;
                            String[] filePaths = null;
                            String[] fileTrackTypes = null;

                            // The new playlist keeps the old id and title. The remaining metadata
                            // is copied below, and the tracks come from the four resource arrays.
                            this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                            if (this.expander != null)
                            {
                                filePaths = resources.getStringArray(filesResourceId);
                                fileTitles = resources.getStringArray(titlesResourceId);
                                fileDescriptions = resources.getStringArray(descriptionsResourceId);
                                fileTrackTypes = resources.getStringArray(trackTypesResourceId);

                                this.expander.creator = oldPlaylist.creator;
                                this.expander.info = oldPlaylist.info;
                                this.expander.annotation = oldPlaylist.annotation;
                                this.expander.image = oldPlaylist.image;
                                this.expander.ownerName = oldPlaylist.ownerName;

                                newPlaylist = this.expander.addTracks(filePaths, fileTitles,
                                                          fileDescriptions, fileTrackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build takes precedence over any playlist they
                    // returned.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(CANCELLED_EXPANDING);

                        this.broadcastError(null, oldPlaylistId);
                    }

                    else if (newPlaylist != null) // successful
                    {
                        this.setStatus(EXPANDED);

                        // AudioService gets the new playlist. The old one is released only on
                        // success; on cancel or error it stays as loadedPlaylist.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // broadcast new playlist
                        this.broadcastPlaylistExpanded(newPlaylist);

                        // Saving runs after the expanded broadcast, so receivers hear of the
                        // expansion first. The status then moves through SAVING to SAVED or
                        // ERROR_SAVING.
                        if (shouldPlaylistBeSaved)
                            this.savePlaylist(newPlaylist, filename);
                    }

                    else
                    {
                        this.setStatus(ERROR_EXPANDING);

                        this.broadcastError(null, oldPlaylistId);
                    }
                }

                else
                {
                    // With no loaded playlist there is neither a filename nor an id to report, so
                    // both extras are left out of the error.
                    this.setStatus(ERROR_EXPANDING);

                    this.broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                this.setStatus(SAVING);

                // savePlaylist sets SAVING again itself. With a null loaded playlist or a null or
                // empty filename it goes straight to ERROR_SAVING.
                this.savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL reaches the
        // job already running on the worker thread. The CANCEL intent is still passed to super and
        // queued, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;

            if (this.playlistFile != null)
                this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;

            if (this.expander != null)
                this.expander.cancel();

            // Stopping the service leads to onDestroy, which cancels any pending or running
            // expander.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change is persisted, so isLoadingOrExpanding, isSavingOrExpanding and
     * isExpanding reflect it immediately.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Called only from the worker-thread paths, so the status is written synchronously between
        // steps.
        this.saveStatus(STATUS, this.status);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(SAVING);

            try
            {
                // Replacing playlistFile with the writer lets onDestroy see it. onDestroy leaves
                // the writer alone while the status is SAVING.
                this.playlistFile = new Playlist.PlaylistFile(playlist);

                if (this.playlistFile != null)
                {
                    this.playlistFile.write(this, filename);

                    // This flag becomes true only when write returns without throwing.
                    saved = true;

                    this.setStatus(SAVED);

                    this.broadcastPlaylistSaved(filename);
                }
            }

            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // This branch handles both rejected arguments and an IOException from write. Either way
        // the status becomes ERROR_SAVING and an error broadcast carries the filename.
        if (!saved)
        {
            this.setStatus(ERROR_SAVING);

            this.broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent loadedIntent = new Intent();

            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The static field is set before sending, so a receiver that calls getLoadedPlaylist
            // in response sees this playlist.
            loadedPlaylist = playlist;

            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            this.broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent expandedIntent = new Intent();

            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces the old one in the static field before receivers are
            // notified.
            loadedPlaylist = playlist;

            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            this.broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent savedIntent = new Intent();

        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The error carries whatever status was set last, so each caller sets a specific error or
        // cancel status just before calling this method.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this.broadcastManager.sendBroadcast(errorIntent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs =
                this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());

                // commit writes synchronously, unlike apply, so the stored status is on disk
                // before the next step runs.
                editor.commit();
            }
        }
    }
}
