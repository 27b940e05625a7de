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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results with local broadcasts.
 */
public class Audio548779_PlaylistManager extends IntentService {
	public final static String ACTION_LOAD = "com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE = "com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.action.CANCEL";
	public final static String ACTION_EXPAND = "com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.action.EXPAND";

	public final static String EXTRA_FILENAME = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_FILES_RES_ID = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.STATUS";

	public final static String ACTION_LOADED = "com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String ACTION_NOT_LOADED = "com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_SAVED = "com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String ACTION_EXPANDED = "com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_ERROR = "com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.ERROR";

	public final static String EXTRA_PLAYLIST_ID = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.PLAYLIST_ID";
	private final static String PREFERENCES_NAME = "com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager";
	private final static String KEY_STATUS = "STATUS";

	/**
	 * The status lives both here and in shared preferences, so callers without a reference to this
	 * instance can read it through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * onStartCommand writes these fields on the main thread while onHandleIntent reads them on the
	 * worker thread, so each is volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the current playlist outlives the instance that loaded it and is shared with
	 * later starts of the service.
	 */
	private static Playlist currentPlaylist;

	public Audio548779_PlaylistManager() {
		super("Audio548779_PlaylistManager");
	}

	/*
	 * Helper methods for launching the service externally
	 */

	/**
	 * Creates an intent that can be used to load a Playlist in the
	 * background. The caller needs to register a BroadcastReceiver to
	 * receive the broadcast when the Playlist is loaded. The loaded
	 * Playlist becomes the current Playlist.
	 * @param context The context of the caller.
	 * @param playlistFileName The name of the file to load the Playlist from.
	 * @return An intent that can be used to start this service to load a 
	 * Playlist.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio548779_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// Zero means no age limit. This overrides the one-day default that onHandleIntent applies
		// when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads a Playlist from a file.
	 * @param playlistFileName The name of the file to load the playlist from.
	 * @param maxAgeMillisecs The maximum age, in milliseconds, of the file 
	 * from which to load the playlist. If the file is older than this, the
	 * status is set to stale and no playlist is loaded. A value of zero or
	 * less means no limit.
	 * @return The loaded Playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark a read in progress as
		// cancelled.
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// The clock is read before the file is read, so the time the read takes does not
				// count towards the file's age.
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistFile.read(this, playlistFileName);

				// On a cancelled read, no status is set here and null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long ageMillisecs = currentTimeMillisecs - playlistFile.timestamp;

					// With a limit of one day (86,400,000 ms), a file stamped 90,000,000 ms ago is
					// STALE. A negative age (a timestamp in the future) is also STALE unless there
					// is no limit.
					if (maxAgeMillisecs <= 0
							|| (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Retrieves the current status of PlaylistManager from the preferences.
	 * @param context The context of the caller.
	 * @return The current status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			// With the key absent, the result is UNKNOWN. A stored name that is not a
			// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
			if (preferences.contains(KEY_STATUS)) {
				String statusString = preferences.getString(
						KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	/**
	 * Returns the prefix shared by this service's action names.
	 */
	public static String getActionPrefix() {
		// This ends with a dot, unlike PREFERENCES_NAME, so it is not the name of the preferences
		// file.
		return "com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.";
	}

	/**
	 * Sets the current Playlist.
	 * @param playlist The new Playlist to be the current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to file and broadcasts that a save has completed.
	 * @param playlist The Playlist to save.
	 * @param filename The name of the file in which to save the Playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null or empty filename, or a write that throws all end in
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps a successful save from falling through to the error path.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status of PlaylistManager.
	 * @param status The new status to set.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so the stored status is updated before any broadcast that
		// follows.
		putStatus(KEY_STATUS, status);
	}

	/**
	 * Broadcasts that a playlist has been successfully saved.
	 * @param filename The file in which the playlist has been saved.
	 */
	private void broadcastSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Saves a status to the preferences.
	 * @param key The preference name under which to save the status.
	 * @param status The status to save.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current PlaylistManager status as an error.
	 * @param filename The file associated with the playlist, if any.
	 * @param playlistId The ID of the playlist affected, if any.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart only by this status, so setStatus must run before every
		// broadcastError.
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
	 * Retrieves the current playlist.
	 * @return The current Playlist, or null if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks whether the Playlist Manager is expanding a playlist.
	 * @param context The context of the caller.
	 * @return True if a playlist is being expanded, or false if not.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the Playlist Manager is loading or expanding a playlist.
	 * @param context The context of the caller.
	 * @return True if a playlist is being loaded or expanded, or false if not.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the Playlist Manager is saving or expanding a playlist.
	 * @param context The context of the caller.
	 * @return True if a playlist is being saved or expanded, or false if not.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, the file is left alone; only a pending or running read is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Intents are handled one at a time on the worker thread.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// A missing or empty filename fails before any file access.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);

				// A cancel that arrived during the read wins over any result, and no LOADED
				// broadcast is sent.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(ACTION_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers that call getCurrentPlaylist see
						// the new playlist.
						setCurrentPlaylist(playlist);
						i.putExtra(EXTRA_FILENAME, playlistFileName);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction(ACTION_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(i);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				Resources resources = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				// Expanding needs a current playlist; without one it fails with ERROR_EXPANDING.
				if (playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename disables the save. A null filename passes this check, and
					// savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						resources = getResources();

						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist carries over these settings from the
								// current playlist.
								playlistExpander.creator = playlist.creator;
								playlistExpander.info = playlist.info;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.image = playlist.image;
								playlistExpander.ownerName = playlist.ownerName;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
				}

				// A cancel during the build discards the result, even when one was produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(ACTION_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers see the expanded playlist as
						// current.
						setCurrentPlaylist(expandedPlaylist);
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}

					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This flag is never cleared, so it holds for the rest of this instance's life.
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		// A CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
