/*
 * Runs playlist commands one at a time on a background worker: it loads a playlist file, expands
 * the current playlist with tracks from string-array resources, and saves a playlist to a file.
 * Each step records a PlaylistStatus in an instance field and in SharedPreferences, so other
 * components can poll it through the static readStatus and is… helpers without holding the
 * service. Outcomes go out as local broadcasts. The loaded or expanded playlist is kept in a
 * static field that later expand and save commands read. A cancel command skips the queue:
 * onStartCommand sets a flag, marks any active file or expander as cancelled, and stops the
 * service.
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
 * Background service for loading, expanding and saving playlist files.
 * <p>
 * An optional maximum age can be specified, in milliseconds. Older playlist
 * files won't be loaded.
 * <p>
 * All commands except CANCEL are queued and will be executed in first-in-first-out
 * order.
 */
public class Audio548777_PlaylistManager extends IntentService {

	/**
	 * ACTION_PREFIX prefixes both the command actions and the broadcast actions. KEY_PREFIX
	 * prefixes only the intent extras.
	 */
	private static final String ACTION_PREFIX = "com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.";
	private static final String KEY_PREFIX = "com.wellevex.judikacintakarenacinta.PlaylistManager.";
	
	/**
	 * onHandleIntent matches LOAD, SAVE and EXPAND. CANCEL is acted on in onStartCommand.
	 */
	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD" ;
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Every broadcast uses CATEGORY_DEFAULT. LOADED carries a filename and playlist id, NOT_LOADED
	 * carries a status and filename, EXPANDED carries an id, SAVED carries a filename, and ERROR
	 * carries a status plus whichever of filename and id are non-null.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED       = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR                = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME                 = KEY_PREFIX    + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID              = KEY_PREFIX    + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                   = KEY_PREFIX    + "extra.STATUS";
	/**
	 * The age check is applied only when this value is positive, so 0 accepts a file of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS        = KEY_PREFIX    + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID             = KEY_PREFIX    + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID            = KEY_PREFIX    + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = KEY_PREFIX    + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = KEY_PREFIX    + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = KEY_PREFIX    + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String PREFS_NAME = "com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager";
	
	public static final String PREF_STATUS                    = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a load intent has no max-age
	 * extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;  // 1 day
	
	/**
	 * Static, so it outlives a single service instance. It is replaced after a successful load or
	 * expand, or through setCurrentPlaylist, and is read by the expand and save commands.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	
	/**
	 * The in-memory status starts as UNKNOWN. Nothing is persisted until the first setStatus call.
	 */
	public Audio548777_PlaylistManager() {
		super("Audio548777_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio548777_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Max age 0 turns off the staleness check for loads made through this factory.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless a fresh file was read. Status is then STALE, NOT_FOUND or ERROR_LOADING,
	 * or stays LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The start time is taken before the read, so age is measured from when the load
				// began. Example: file timestamp 1,000 and start 86,402,000 give an age of
				// 86,401,000, which exceeds the default 86,400,000, so the result is STALE.
				long startTime = System.currentTimeMillis();
				playlistFile.read(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long ageMilliSecs = startTime - playlistFile.timestamp;
					// A negative age, meaning the file timestamp is later than the start time, is
					// also treated as stale.
					if (maxAgeMilliSecs > 0 &&
							(ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent decides whether to
					// broadcast LOADED or report a cancellation.
					AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the persisted status, not this instance's field. The stored string is the enum name
	 * that saveStatus wrote, and UNKNOWN is returned when the key is absent.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					settings.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty filename sends an error broadcast at once. A null
		// filename is left out of that broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			// SAVED is broadcast only when write returns without an exception.
			broadcastSaved(fileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when write throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Every status change goes through here, so the field and the persisted value stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always include status
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static checks rely on the persisted status, so they work from any component without a
	 * running instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any active reads or writes (other than saving the whole playlist)
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle a queued intent. This is called for every call to startService().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load the specified playlist file
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the one-day default applies.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylistFile(fileName, maxAgeMilliSecs);
					// Cancellation wins over the result: a file that loaded and was already
					// reported as FRESH to AudioService still ends in CANCELLED_LOADING if the
					// flag was set meanwhile.
					if (cancelled
							|| (playlistFile != null
								&& playlistFile.isCancelled())
								|| (expander != null
								&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// This covers STALE, NOT_FOUND and ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Always include status
						broadcast.putExtra(EXTRA_STATUS, status.name());
						// This is a load, so include the filename
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			// Expand the current playlist
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes the empty-string test. With the flag set,
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(fileName)
						&&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// The cancel flag is checked before any resources are read or any tracks are
					// built.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title, copies
							// its other metadata, appends the tracks from the four resource
							// arrays, and builds a new playlist.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = this.expander;
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expander.ownerName = playlist.ownerName;
								newPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// The expander may be cancelled from the main thread during build, so this is
					// checked before the result is used.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Order: status EXPANDED, AudioService notified, static playlist replaced,
						// broadcast sent, then an optional save that moves the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			// Save the current playlist
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is persisted before the filename is checked. savePlaylist then overwrites
				// it with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// No action here, since the command to stop the service is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread when the intent arrives, ahead of any queued commands,
			// so a running load or expand is told to stop right away.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Destroy this service. Cancellation takes effect immediately, ahead of the queue of intents
				stopSelf();
			}
		}
		// The cancel intent is still handed to the superclass, which queues it. When it reaches
		// onHandleIntent it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
