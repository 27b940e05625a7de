/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It keeps the
 * status both in a volatile field and in private shared preferences, so other components can poll
 * it through the static readStatus helpers. onHandleIntent dispatches on the action: LOAD reads
 * and age-checks a file, EXPAND builds a longer playlist from four string-array resources plus the
 * current playlist's metadata and may then save it, and SAVE writes the current playlist. Each
 * result goes out as a local broadcast. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags the in-flight file or expander so the worker's checks see it.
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

public class Audio548778_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.";
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX
			+ "broadcast.";
	/**
	 * Unlike ACTION_PREFIX, this prefix has no Audio548778 segment, so extra keys and action names
	 * differ beyond the package part.
	 */
	public static final String EXTRA_PREFIX = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.";

	/** Name of the shared preferences holding the status */
	private static final String PREFS_NAME = "com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager";
	/**
	 * setStatus stores the enum name under this single key, and readStatus parses it back with
	 * valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";

	//
	// Input Actions
	//
	/** Loads a playlist file */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Expands the currently loaded playlist in memory */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Cancels any loading or expanding in progress
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Saves the current playlist to a file
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	//
	// Extras
	//

	/** Extra containing the name of the playlist file */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Extra containing max age (in millisecond) of a file to be loaded. (An
	 * older file is treated as stale.)
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	/** Extra containing the R ID for the files */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";

	/** Extra containing the titles R ID */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	/** Extra containing the descriptions R ID */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	/** Extra containing the track types R ID */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	/**
	 * Extra containing flag whether to save the playlist after it has been
	 * expanded
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	/** Extra containing the playlist status */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/** Extra containing the playlist ID */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	//
	// Broadcast actions
	//
	/** Playlist has been loaded */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	/** Playlist has not been loaded */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	/** Playlist has been expanded */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	/** Playlist has been saved */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	/** A playlist error occurred (loading, expanding, saving) */
	public static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX
			+ "ERROR";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file object of the current load or save; the main thread may set its state to
	 * CANCELLED, which the worker then sees through isCancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset here, so any later LOAD or EXPAND handled by this
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; it is replaced after every successful load or
	 * expand and read through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates a load file intent for the playlist manager.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio548778_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes load accept a file of any age, overriding the one-day default used
		// when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio548778_PlaylistManager() {
		super("Audio548778_PlaylistManager");
	}

	/**
	 * Returns null unless a fresh playlist was read. NOT_FOUND, STALE and ERROR_LOADING are set
	 * here, but a read that reports cancellation leaves the status unchanged.
	 */
	private Playlist load(String fileName, long maxAge) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Captured before the read, so the time spent reading does not count toward the
				// file's age.
				long startTime = System.currentTimeMillis();
				playlistFile.read(this, fileName);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

					// For example, with maxAge 86400000 and a timestamp two hours before
					// startTime, age is 7200000 and the file is FRESH; a timestamp after startTime
					// gives a negative age and STALE.
					long age = startTime - playlistFile.timestamp;

					// A max age of zero or less accepts a file of any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it as
						// current and broadcasts it.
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

	private void save(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistFile means that while SAVING, onDestroy will not cancel this
			// write.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, fileName);
				// Status is persisted before the broadcast, so a receiver calling readStatus
				// already sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for invalid input and for a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(fileName, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}

	/**
	 * Carries the current status name so a receiver can tell which phase failed; each caller sets
	 * the status before calling.
	 */
	private void sendError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is readable by other components
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * ContextWrapper without a service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	//
	// IntentService overrides
	//
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so none may run before onCreate.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the file is left alone so an in-progress write can finish; a running
		// expander is cancelled in every case.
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
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		Playlist loadedPlaylist = null;
		Playlist expandedPlaylist = null;

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

			if (fileName != null && !"".equals(fileName)) {
				loadedPlaylist = load(fileName, maxAge);
				// Any of the three cancel signals wins over whatever load returned, giving
				// CANCELLED_LOADING.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(fileName, null);
				} else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(loadedPlaylist);
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// load returned null without cancellation, so status is NOT_FOUND, STALE or
					// ERROR_LOADING and is passed along in EXTRA_STATUS.
					Intent loadFailedIntent = new Intent();
					loadFailedIntent
							.setAction(ACTION_PLAYLIST_NOT_LOADED);
					loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
					loadFailedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(loadFailedIntent);
				}
			} else {
				// A missing or empty filename is reported without attempting a read.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(fileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			boolean saveAfterExpanding = false;
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String playlistId = playlist != null ? playlist.id : null;
			if (playlist != null) {
				// Each resource ID defaults to 0 when its extra is absent.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				int descriptionsResourceId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResourceId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, so save later rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(saveFileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				// A cancel seen before building skips the expansion and returns early.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes id and title here; the other metadata is copied from
						// the current playlist below.
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.title);
						if (expander != null) {
							String[] fileNames = resources
									.getStringArray(filesResourceId);
							String[] titles = resources
									.getStringArray(titlesResourceId);
							String[] descriptions = resources
									.getStringArray(descriptionsResourceId);
							String[] types = resources
									.getStringArray(typesResourceId);

							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expander.annotation = playlist.annotation;
							expander.image = playlist.image;
							expander.ownerName = playlist.ownerName;
							// The four arrays are passed as parallel lists of file names, titles,
							// descriptions and types.
							expandedPlaylist = expander
									.addTracks(fileNames, titles, descriptions, types)
									.build();
						}
					}
				}
				// As with loading, cancellation takes priority over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the playlist becomes current and the
					// expanded broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Saving follows the expanded broadcast, so status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						save(expandedPlaylist, saveFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			} else {
				// With no current playlist there is nothing to expand, and the error carries no
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// save sets SAVING again, or ERROR_SAVING when the playlist or name is unusable.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			save(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as the intent arrives, so it can flag work already
			// running on the worker; the later onHandleIntent branch for CANCEL does nothing.
			if (ACTION_CANCEL.equals(action)) {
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
		// The superclass queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
