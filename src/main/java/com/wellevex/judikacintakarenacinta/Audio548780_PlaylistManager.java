/*
 * Runs playlist jobs on the IntentService worker thread, one queued Intent at a time.
 * ACTION_LOAD_PLAYLIST reads a saved playlist file into the static currentPlaylist.
 * ACTION_EXPAND_PLAYLIST rebuilds that playlist with tracks taken from string-array resources.
 * ACTION_SAVE_PLAYLIST writes currentPlaylist back to a file. Each step goes through setStatus,
 * which writes the status to a field and to SharedPreferences, so the static getStatus helpers can
 * report progress to other components, and each step ends with a LocalBroadcastManager broadcast.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread, so it can stop a job that is
 * already running.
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

public class Audio548780_PlaylistManager extends IntentService {
	
	// IntentService actions
	public static final String ACTION_LOAD_PLAYLIST = "com.wellevex.judikacintakarenacinta.Audio548780.PlaylistManager.action.LOAD";
	/**
	 * Each action name is matched against Intent.getAction() in onHandleIntent; ACTION_CANCEL is
	 * also checked in onStartCommand.
	 */
	public static final String ACTION_SAVE_PLAYLIST = "com.wellevex.judikacintakarenacinta.Audio548780.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "com.wellevex.judikacintakarenacinta.Audio548780.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.wellevex.judikacintakarenacinta.Audio548780.PlaylistManager.action.CANCEL";
	
	// BroadcastManager broadcast Intents
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.wellevex.judikacintakarenacinta.Audio548780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Receivers tell jobs apart by these action names; details travel in the EXTRA_* extras.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.wellevex.judikacintakarenacinta.Audio548780.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.wellevex.judikacintakarenacinta.Audio548780.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.wellevex.judikacintakarenacinta.Audio548780.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.wellevex.judikacintakarenacinta.Audio548780.PlaylistManager.broadcast.ERROR";	
	
	// Intent extras
	public static final String EXTRA_PREFIX = "com.wellevex.judikacintakarenacinta.PlaylistManager.";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns off the age check in load; it defaults to
	 * DEFAULT_MAX_AGE_MILLISECS when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// Constants
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; // 24 hours
	/**
	 * Used as the SharedPreferences file name by putStatus and getStatus, and returned by
	 * getActionPrefix.
	 */
	private static final String PREFIX = "com.wellevex.judikacintakarenacinta.Audio548780.PlaylistManager.";
	private static final String KEY_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance within the process; load, expand and save all
	 * pass the playlist through it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio548780_PlaylistManager() {
		super("Audio548780_PlaylistManager");
	}
	
	/**
	 * A max age of 0 means the file is loaded whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio548780_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Reads a playlist from a file previously written with {@code write()},
	 * if that file is younger than {@code maxAgeMillis}.
	 * @param filename name of the file
	 * @param maxAgeMillis maximum age in milliseconds, if it is greater than 0.
	 * @return playlist read from specified file, or null if not loaded successfully.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before read, so time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: now = 10,000 and timestamp = 4,000 give an age of 6,000; a limit of
					// 5,000 marks the file STALE, while a limit of 0 loads it.
					long fileAge = now - playlistFile.timestamp;
					// if maxAgeMillis was specified, 
					// and file age is negative (future) OR greater than the maximum age, 
					// report file as too old
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						// playlist file was found but is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// playlist file was found and loaded successfully, so return its data
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, not as a loading error, so receivers
				// can tell "never saved" from "unreadable".
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null means not loaded. Status is then STALE, NOT_FOUND or ERROR_LOADING, or still
		// LOADING if read was cancelled.
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// save the LocalBroadcastManager instance for sending broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is not cancelled, because playlistFile also holds the writer created
	 * by save.
	 */
	@Override
	public void onDestroy() {
		// signal the playlistFile and the expander to stop
		if (
				status != PlaylistStatus.SAVING && 
				playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())
		) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The action checks return early, so each Intent runs at most one branch; an unknown action or
	 * a null Intent does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Set first, so isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// The empty-filename case ends with status ERROR_LOADING and an error broadcast
				// without touching the file system.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = load(filename, maxAgeMillis);
					// check cancel condition after long-running operation
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// A cancelled load broadcasts an error even if load returned a playlist,
						// and currentPlaylist is then left unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent doneLoadingIntent = new Intent();
						doneLoadingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						doneLoadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells the receiver why nothing was loaded: STALE,
						// NOT_FOUND or ERROR_LOADING.
						doneLoadingIntent.putExtra(EXTRA_STATUS, status.name());
						doneLoadingIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(doneLoadingIntent);
					} else if (playlist != null) {
						Intent doneLoadingIntent = new Intent();
						doneLoadingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						doneLoadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;
						doneLoadingIntent.putExtra(EXTRA_FILENAME, filename);
						doneLoadingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(doneLoadingIntent);
					}
				}
				return;
			}
			
			if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs an earlier successful load, or a setCurrentPlaylist call, to
				// have set currentPlaylist.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With a null filename this is still true when the flag is set, and save then
				// reports ERROR_SAVING; an empty filename turns saving off.
				final boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist newPlaylist = null;
				// Catches a cancel that arrived before the expansion started.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							// Each of the four ids must name a string-array resource; the default
							// 0 names none.
							String[] tracks = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);
							// Playlist-level metadata is copied from the current playlist, so only
							// the track list changes.
							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expander.annotation = playlist.annotation;
							expander.image = playlist.image;
							expander.ownerName = playlist.ownerName;
							newPlaylist = expander.addTracks(tracks, titles, descriptions, types).build();
						}
					}
				}
				// check cancel condition after long-running operation
				if (expander != null && expander.isCancelled()) {
					// Cancellation takes precedence over a playlist that was built anyway, which
					// is then discarded.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist == null) {
					// Reached when resources were unavailable or build() produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					// notify UI Thread that update is complete
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist. currentPlaylist switches to
					// newPlaylist only below.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent doneExpandingIntent = new Intent();
						doneExpandingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						doneExpandingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later
						// ACTION_SAVE_PLAYLIST writes the expanded version.
						currentPlaylist = newPlaylist;
						doneExpandingIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(doneExpandingIntent);
					}
					if (saveAfterExpanding) {
						// Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
						// first and PLAYLIST_SAVED or an error afterwards.
						save(newPlaylist, filename);
					}
				} 
				return;
			}

			if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this Intent is handled, which is the
				// result of the most recent load or expansion.
				final Playlist playlist = currentPlaylist;
				save(playlist, filename);
				return;
			}
			
			// The Intent still reaches the queue because onStartCommand passes it to super, and
			// here it is deliberately ignored.
			if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
				return;
			}
		}
	}
	
	/**
	 * Writes the given playlist to a file in the app's storage, at @filename.
	 * @param filename name of the file 
	 */
	private void save(Playlist playlist, String filename) {
		// Null playlist, null filename and empty filename are all reported as ERROR_SAVING, with
		// no file written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile keeps onDestroy from cancelling this writer, since the status
			// is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				// SAVED is set only once write returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Keeps the volatile field for in-process checks and the stored copy for the static getters in
	 * step.
	 */
	private void setStatus(PlaylistStatus statusVal) {
		this.status = statusVal;
		putStatus(KEY_STATUS, statusVal);
	}
	
	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so each caller sets the failure status before broadcasting.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(playlistIntent);
	}
	
	/**
	 * Shared with other components, such as code that needs the active playlist without a
	 * broadcast.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Runs on the main thread before the Intent is queued, which lets a cancel reach a job the
	 * worker thread is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Checked by the load and expand branches after their long-running steps.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any reader or expander that is
				// still running or pending.
				stopSelf();
			}
		}
		// Every Intent, cancel included, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns UNKNOWN until the first setStatus in this app's storage; valueOf accepts only
	 * constant names, which is what putStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}
	
	/**
	 * These helpers read the stored status rather than a service instance, so they work when no
	 * service is running, but they then report the last status reached.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus state = getStatus(context);
		return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus state = getStatus(context);
		return (state == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
	}
}
