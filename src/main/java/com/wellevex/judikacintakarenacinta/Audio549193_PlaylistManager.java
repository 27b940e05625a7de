/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a playlist file, rejects it if it is
 * too old, hands it to AudioService and keeps it in the static loadedPlaylist. Expand and save
 * both start from loadedPlaylist, so a load or setLoadedPlaylist must come first. Every status
 * change goes through setStatus, which mirrors it into shared preferences, where the static
 * readStatus helpers read it. Cancel intents are caught in onStartCommand on the main thread; they
 * set flags on the volatile members, and the worker checks those flags after each long call.
 */
package com.wellevex.judikacintakarenacinta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.wellevex.judikacintakarenacinta.Playlist.PlaylistExpander;
import com.wellevex.judikacintakarenacinta.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that handles asynchronous tasks to load, save
 * and expand a playlist, and reports the results through local broadcasts.
 *
 * The current {@link PlaylistFile} and {@link PlaylistExpander} are kept as
 * members so that a cancel request can stop them. Since they don't reliably
 * throw when cancelled, their status is checked after each call.
 * The last status is also written to shared preferences so that other
 * components can query it.
 */
public class Audio549193_PlaylistManager extends IntentService {
	/**
	 * Request actions dispatched by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD =
			"com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = 
			"com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; if the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.wellevex.judikacintakarenacinta.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.wellevex.judikacintakarenacinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.wellevex.judikacintakarenacinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Return parameters for broadcast intents

	private static final String EXTRA_STATUS = 
			"com.wellevex.judikacintakarenacinta.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.wellevex.judikacintakarenacinta.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			"com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Error broadcasts carry EXTRA_STATUS (a PlaylistStatus name), so a receiver can tell which
	 * step failed.
	 */
	private static final String ACTION_ERROR = 
			"com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.ERROR";

	// Preferences holding the last status, so other components can query it.
	private static final String PREFS = "com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager";
	/**
	 * Stores PlaylistStatus.name(), which readStatus turns back into the enum with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand (main thread) and onHandleIntent (worker thread) both touch
	 * these while a request runs.
	 */
	private volatile PlaylistFile playlistFile = null;
	private volatile PlaylistExpander expander = null;
	/** The most recently loaded (and possibly expanded) playlist */
	private static Playlist loadedPlaylist = null;
	/**
	 * Set in onCreate, which runs before any intent is handled, so the send methods can rely on
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * {@code true} once a cancel intent has been received by
	 * {@link #onStartCommand(Intent, int, int)}
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status last written to preferences; error and not-loaded broadcasts
	 * report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio549193_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio549193_PlaylistManager");
	}

	/**
	 * Max age 0 skips the staleness check, so a file of any age is accepted; without the extra, a
	 * one-day limit would apply.
	 */
	static Intent buildLoadIntent(Context context, String playlistFileName) {
		Intent intentLoad = new Intent(ACTION_LOAD,
				null, context, Audio549193_PlaylistManager.class);
		intentLoad.putExtra(EXTRA_FILENAME, playlistFileName);
		intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intentLoad;
	}

	/**
	 * Returns the playlist only when the read succeeded and the age check passed; otherwise
	 * returns null and leaves the reason in status. After a cancelled read no status is set here,
	 * and the caller reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		playlistFile = new PlaylistFile();
		// The field is read once into a local, so this method works on one object throughout.
		PlaylistFile playlistFile = this.playlistFile;
		Playlist playlist = null;

		if (playlistFile != null) {
			try {
				// Taken before reading, so the time spent reading is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// Only use the file if reading was neither cancelled nor failed
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// the age exceeds the limit and the file is STALE. A timestamp in the future
					// gives a negative age, which is also STALE.
					long playlistAgeInMilliSecs = now - playlistFile.timestamp;

					if (maxAgeInMilliSecs > 0
							&& (playlistAgeInMilliSecs < 0
							|| playlistAgeInMilliSecs > maxAgeInMilliSecs)) {
						// Treat an out-of date playlist as if it doesn't exist.
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist body is built only after the age check has accepted the
						// file.
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads preferences fresh on each call and returns UNKNOWN until the service has written a
	 * status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Matches the start of every ACTION_ constant above, both requests and broadcasts, but not the
	 * EXTRA_ keys.
	 */
	public static String getActionPrefix() { return "com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager."; }

	/**
	 * Lets other components supply the playlist that a later expand or save will use without
	 * loading a file.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. On success, the early return skips that error path. An IOException falls through
	 * to it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref(PREF_STATUS, newStatus);
	}

	private void sendPlaylistSaved(String filename) {
		Intent statusUpdateIntent = new Intent();
		statusUpdateIntent.setAction(ACTION_PLAYLIST_SAVED);
		statusUpdateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusUpdateIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(statusUpdateIntent);
	}

	/**
	 * commit() writes synchronously, so receivers that call readStatus after a broadcast already
	 * see the new status.
	 */
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Either argument may be null; only the non-null ones are attached as extras.
	 */
	private void sendError(String filename, String playlistId) {
		Intent statusUpdateIntent = new Intent();
		statusUpdateIntent.setAction(ACTION_ERROR);
		statusUpdateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusUpdateIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) statusUpdateIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) statusUpdateIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(statusUpdateIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read preferences rather than the service instance, so any component with a
	 * Context can query progress.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked cancelled, and
		// an active expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @postcondition If it is a Load intent and the playlist is loaded fresh,
	 * then AudioService has been given the loaded playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents reach here one at a time, on the worker thread, in the order they were started.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before reading, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms = 24 × 60 × 60 × 1000, one day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L /* in millisecs/1 day */);

				if (filename != null && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Checked after the read because onStartCommand may set these flags while the
					// read is running.
					if (cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (playlist != null) {
						Intent statusUpdateIntent = new Intent();
						statusUpdateIntent.setAction(ACTION_PLAYLIST_LOADED);
						statusUpdateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers that call getLoadedPlaylist get
						// this playlist.
						loadedPlaylist = playlist;
						statusUpdateIntent.putExtra(EXTRA_FILENAME, filename);
						statusUpdateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(statusUpdateIntent);
					} else {
						Intent statusUpdateIntent = new Intent();
						statusUpdateIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						statusUpdateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist set, for example STALE or
						// NOT_FOUND.
						statusUpdateIntent.putExtra(EXTRA_STATUS, status.name());
						statusUpdateIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(statusUpdateIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes the playlist from the last successful load or expand, or from
				// setLoadedPlaylist.
				Playlist sourcePlaylist = loadedPlaylist;
				Playlist playlist = null;
				String playlistId = null;

				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;

					// These ids are read as string arrays from resources and passed together to
					// addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = !("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion began ends the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the source's id and title, and the lines
							// below copy the rest of its metadata.
							expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

							if (expander != null) {
								String[] fileNameArray = resources.getStringArray(filesResId);
								String[] titleArray = resources.getStringArray(titlesResId);
								String[] descriptionArray = resources.getStringArray(descriptionsResId);
								String[] typeArray = resources.getStringArray(trackTypesResId);
								PlaylistExpander expander = this.expander;
								expander.creator = sourcePlaylist.creator;
								expander.info = sourcePlaylist.info;
								expander.annotation = sourcePlaylist.annotation;
								expander.image = sourcePlaylist.image;
								expander.ownerName = sourcePlaylist.ownerName;

								playlist = expander
										.addTracks(fileNameArray, titleArray, descriptionArray, typeArray)
										.build();
							}
						}
					}

					// The expander may return normally even when cancelled, so check its flag.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else if (playlist != null) {
						// AudioService and loadedPlaylist both get the expanded playlist. The
						// optional save then sends its own SAVED or ERROR broadcast after
						// EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						Intent statusUpdateIntent = new Intent();
						statusUpdateIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						statusUpdateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						statusUpdateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(statusUpdateIntent);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}

				} else {
					// There is no source playlist, so the error carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or goes straight to ERROR_SAVING if its inputs
				// are invalid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Handles cancel intents as soon as they arrive, before they are queued for
	 * {@link #onHandleIntent(Intent)}. Cancellation is not guaranteed to succeed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so it can flag a load or expand
		// already running on the worker. cancelled stays true for the rest of this service
		// instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Queues the intent for onHandleIntent, cancel intents included; there a cancel does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
