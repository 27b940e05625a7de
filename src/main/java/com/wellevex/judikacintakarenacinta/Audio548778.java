/*
 * Runs an Android screen that lists one audio playlist in a RecyclerView, with play, pause,
 * previous, next, seek, shuffle and repeat controls. It binds to AudioService for playback and
 * talks to Audio548778_PlaylistManager and AudioCacheService by starting services with action
 * intents. Results come back as local broadcasts, which three inner receivers handle; they exist
 * only between onStart and onStop. The playlist, audioService and audioCacheService fields are
 * shared state that callbacks replace at any time, so most methods check them for null first.
 * Long-press menu actions set ringtones, share, show track info and manage downloads, and
 * permission prompts carry the chosen action through pendingRequestCode and pendingTrackIndex.
 */
package com.wellevex.judikacintakarenacinta;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and TrackListAdapter calls it
 * back for row taps and row context menus.
 */
public class Audio548778 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.ContextMenuListener {
	/**
	 * Shared by all instances; isParentReachable is the only method that uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Runs on a background thread. It brings each playlist item's cache record into line with
	 * whether its file exists and with what the playback service is doing. It returns a Boolean
	 * that tells onPostExecute whether rows need redrawing. The activity field has to be set
	 * before execute, because doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be assigned before execute; every step of doInBackground and onPostExecute goes
         * through it.
         */
        Audio548778 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any record is rewritten; it is the task's result.
            boolean needRefresh = false;
            // Nothing can be reconciled without both a playlist and a bound cache service, so the
            // task then returns false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Every existence check below is joined with online, so while offline every file
				// counts as missing.
				boolean online = NetworkState.isOnline();
				if (activity.audioService != null) {
					// When the service is playing some other list, the comparison target becomes
					// AudioItem.empty(), and isCurrentItem then depends only on whether an item
					// matches that empty item.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// Checking isCancelled on each pass lets onStop end a long scan early. A
					// cancelled run never refreshes the list, because onPostExecute checks
					// isCancelled too.
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.containsItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								// If this item is in permanent storage but the file no longer exists, change its status
								if (cacheItem.downloaded) {
									// Example: a record marked downloaded whose file was deleted,
									// or any downloaded record while offline, gets
									// downloaded=false and forces a redraw.
									boolean exists = (online && activity.isCachedFile(cacheItem.fileName));
									if (!exists) {
										activity.audioCacheService.setItemDownloaded(itemUri, false);
										needRefresh = true;
									}
								}
								// Make sure the list of downloaded and queued items is up to date
								else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									// A record whose status says DOWNLOADED but whose downloaded
									// flag is false is settled one way or the other. It gets the
									// flag when the file is there, or drops to NONE when it is
									// not.
									boolean exists = (online && activity.isCachedFile(cacheItem.fileName));
									if (exists) {
										activity.audioCacheService.setItemDownloaded(itemUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.NONE);
									}
									needRefresh = true;
								}
								// If the item is queued and we're online and it is downloadable, download it
								CacheItem.CacheItemStatus status = cacheItem.status;
								// Queued items start downloading only while online. Live streams
								// and items that are not cacheable stay queued.
								if (online && (status == CacheItem.CacheItemStatus.QUEUED)) {
									if (item.isCacheable() && !item.trackType.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								// If the item is playing or streaming but we're not, set its status to stopped
								else if (((status == CacheItem.CacheItemStatus.PLAYING) || (status == CacheItem.CacheItemStatus.STREAMING)) &&
									(!isCurrentPlaylist || !isCurrentItem))
								{
									// A row left marked as playing or streaming is set to STOPPED
									// once the service is no longer on this item of this playlist.
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.STOPPED);
									needRefresh = true;
								}
							}
							// If we're playing a file from this playlist, make sure the cache is current
							if (isCurrentPlaylist && isCurrentItem) {
								// A stopped service writes nothing here, so a stale PLAYING mark
								// is cleared only by the branch above.
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheItemStatus itemStatus =
										activity.audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING;
									activity.audioCacheService.setItemStatus(itemUri, itemStatus);
									needRefresh = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				}
				else {
					// With no playback service bound, only the file-existence rules run. Queued
					// downloads and play states are left alone.
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
						    continue;
                        }
						String itemUri = item.uri;
						if (activity.audioCacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							// If this item is in permanent storage but the file no longer exists, change its status
                            if (cacheItem.downloaded) {
								boolean exists = (online && activity.isCachedFile(cacheItem.fileName));
								if (!exists) {
                                    activity.audioCacheService.setItemDownloaded(itemUri, false);
									needRefresh = true;
								}
							}
							// Make sure the list of downloaded and queued items is up to date
                            else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
								boolean exists = (online && activity.isCachedFile(cacheItem.fileName));
								if (exists) {
                                    activity.audioCacheService.setItemDownloaded(itemUri, true);
                                }
								else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.NONE);
                                }
								needRefresh = true;
							}
						}
					}
				}
			}
            else {
                if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
            return needRefresh;
		}

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean needRefresh = (Boolean) result;
            // Rows are redrawn only for a run that finished and changed something.
            if (!isCancelled() && needRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
			}
		}
	}

	/**
	 * Builds the share text for one item: the title, then artist, album and year in parentheses
	 * separated by commas, then the address for remote items. Example: title "Song", artist
	 * "Band", album "Live" gives "Song (Band, Live)". If that item is remote, a space and its uri
	 * follow. With no title the uri alone is used, or an empty string. A null item also gives an
	 * empty argument. Either way the text is passed through the listening_to format string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String result = "";
		if (item != null) {
			result = item.title;
			if ((result != null) && (result.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += (", " + album);
						}
						if (hasYear) {
							result += (", " + year);
						}
					}
					else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += (", " + year);
						}
					}
					else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				// Remote items also share their address
				if (item.isRemote()) {
					// This check only affects spacing; it cannot fail here because a non-empty
					// title was required to reach this point.
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			}
			else {
				// Without a title, the uri is the whole text, and for remote items it is not added
				// a second time.
				result = item.uri;
				if ((result == null) || (result.length() == 0)) {
					result = "";
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}
	/**
	 * The request and track are saved before asking, because the answer arrives later in
	 * onRequestPermissionsResult, which reads pendingTrackIndex. The request code doubles as the
	 * permission request code, so it must be one of the three REQUEST_SET_* values.
	 */
	private void checkPermissionAndSetSound(int requestCode, int menuItemId) {
		// These must be stored before any prompt, because the dialog listener and
		// onRequestPermissionsResult read them after this method has returned.
		pendingRequestCode = requestCode;
		pendingTrackIndex = menuItemId;

		// If storage access is already granted, the sound is set at once and the pending values
		// are cleared. Otherwise the user is asked, with an explanation first when the system says
		// one should be shown.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reuses pendingRequestCode as the permission request
										// code, so onRequestPermissionsResult can tell which of
										// the three sound types was asked for.
										ActivityCompat.requestPermissions(Audio548778.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining or dismissing the explanation drops the
										// pending request, so a later result cannot act on a stale
										// track index.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				// No explanation is needed here; the pending values stay set until
				// onRequestPermissionsResult clears them.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Only the three REQUEST_SET_* codes map to a sound type; any other code does nothing
			// but clear the pending values.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION_SOUND:
					setAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM_SOUND:
					setAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to read the saved playlist file, passing the given maximum
	 * age in milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver. onCreate passes 0 while a track-info dialog is being
	 * restored and 86400000, which is 24 hours, otherwise.
	 */
	private void loadPlaylist(final long expirationIntervalMs) {
		final Intent intent = new Intent("com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.action.LOAD",
			null, this, Audio548778_PlaylistManager.class);
		intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME", "Audio548778_playlist.json");
		intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationIntervalMs);
		startService(intent);
	}

	/**
	 * Fills the trackInfo* fields that onPrepareDialog shows. The result is compared by reference
	 * with AudioLoadResult.empty(), so only a real stream result adds the stream title, placed
	 * after a blank line, and a station status block. Artist, album and year are always cleared,
	 * so those sections stay hidden. The item must not be null.
	 */
	void setTrackInfo(final AudioItem item, final AudioLoadResult result) {
		if ((result != null) && (result != AudioLoadResult.empty())) {
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getStreamTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getStreamTitle()
					: item.title;
			// The status block has one line each for online or offline (streamStatus 0 counts as
			// offline), current and unique listeners, peak listeners, max listeners and bitrate.
			trackInfoShoutcast = getString(result.streamStatus == 0
					? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
					getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a metadata load ends. The task and pending item are cleared at once, so the
	 * loading dialog's cancel listener finds no task to cancel. The dialogs are swapped through
	 * the handler, which runs the change on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final AudioLoadResult result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DIALOG_LOADING_TRACK_INFO);
                                 setTrackInfo(item, result);
                                 // A new track-info dialog starts at the top. The saved scroll
                                 // offset only applies when one is restored after rotation.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);
                                 Audio548778.this.isNewStatusUri(item.uri);
                             }
                         }
			);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL, and any
	 * other mode, resets the drawable and uses the dimmer secondary color.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the
	 * primary color, and OFF uses the secondary color.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
					// This later call replaces the filter set on the line above, so the primary
					// color with SRC_IN is the one in effect.
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		final String activityTypeName = "Audio".toLowerCase();
		return activityTypeName + "_event";
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The same listener handles OK and Cancel, so it has to switch on the button id.
	 * cancelListener covers back-press and outside taps, which reach neither button.
	 */
	private void showConfirmDialog(final String message,
		final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updatePlayButtons(final boolean playing) {
		// The pause button shows only when the service is playing and its playlist is this
		// screen's. Otherwise the play button shows. Exactly one of the two is visible.
		final boolean ok = playing && isPlayingPlaylist();
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (ok) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (ok) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// Compares playlists with isSameAs and ignores the play state, so a stopped service
		// holding this list still counts.
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Below Android M (API 23) there is no runtime write-settings grant, so this is always
		// true there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean isVoiceCapable() {
		// True unless the device reports that it has no phone radio
		final TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startBlinking() {
		// Both blink helpers do nothing when their view or timer is missing.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			// The timer may have stopped on an INVISIBLE tick, so visibility is forced back on.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException. setAsSound and its callers only pass TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getSoundName(final int soundType) {
		int strId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(strId);
	}

	private SharedPreferences getPrefs() {
		// Repeat and shuffle modes live in this named preferences file, apart from the
		// per-activity file that saveListPosition writes.
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * When the key is missing this returns OFF, so it is null only if getPrefs() returns null. A
	 * stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString(PLAYLIST_REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	/**
	 * Same as the repeat lookup: missing means SEQUENTIAL, and an unknown stored name throws.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString(PLAYLIST_SHUFFLE_MODE_PREF_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins. The playlist's mode, then the service's, then OFF apply only
		// when no preferences object could be read.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, plus the playback state and current index when a
	 * playlist exists, in this activity's private preferences. Example: the list scrolled so that
	 * row 7 is the first fully shown row saves listIndex 7. No fully visible row (-1) saves 0.
	 * Nothing is saved before layoutManager exists.
	 */
	private void saveListPosition() {
		int topItem = 0;
		if (layoutManager != null) {
		    topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == -1) {
				topItem = 0;
			}
			final SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
			if (savedState != null) {
				final SharedPreferences.Editor editor = savedState.edit();
				if (editor != null) {
					editor.putInt("listIndex", topItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the value is on disk before onPause returns.
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		final SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
		if (savedState != null) {
			// Only listIndex is read back; playerState and currentTrack are written but not
			// restored here.
			int topItem = savedState.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topItem);
			}
		}
	}

	/**
	 * Attaches or updates the adapter for the current playlist, restores the scroll position and
	 * may start playback. A pending autoPlayTrack plays when the service is stopped, or paused on
	 * a different playlist. Otherwise, when needsInitialPlay is set, track 0 plays under the same
	 * rule. Both flags are cleared after one attempt, whether or not anything played.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The activity serves as the adapter's context, selection listener and context-menu
			// listener.
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio548778));
		}
		else {
			final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Play a pending auto-play track, or the first track if an initial play was requested,
		// when playback is stopped or paused on another playlist.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped OR (paused AND other playlist).
				// A stopped service always gets the track, while pausing this same list prevents a
				// restart.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when nothing played, so a later refresh does not jump back to this
				// track.
				autoPlayTrack = -1;
			}
			else {
				if (!needsInitialPlay) {
					return;
				}
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			needsInitialPlay = false;
		}
	}

	/**
	 * Selects position in the playlist, hands the playlist to the service and starts the play
	 * action with that track index. The adapter's item at position is the validity check, and
	 * recyclerView must already exist. When not yet bound, the same intent is also used to bind,
	 * and onServiceConnected then refreshes the UI.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			// startIndex 0 and start-on-load off let the explicit TRACK_INDEX extra decide which
			// track plays.
			audioService.startIndex = 0;
			audioService.setStartOnLoad(false);
			final Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached view makes updatePlaybackUi write the new track's title instead
			// of keeping the old status text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(final String text) {
		// statusText is kept separately from the view so it survives rotation and can be compared
		// with the no_track string.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Callers pass a cache item's file name. The cache service resolves it to a full path and the
	 * file system is checked. With no cache service, or a null or empty name, the answer is false.
	 */
	private boolean isCachedFile(final String uri) {
		return (audioCacheService != null) &&
				(uri != null) && (uri.length() > 0) &&
				(new File(audioCacheService.getFilePath(uri)).exists());
	}

	/**
	 * Live-stream metadata is fetched only for uris other than lastBadStatusUri. null never counts as
	 * new.
	 */
	private boolean isNewStatusUri(final String uri) {
		return (uri != null) && !uri.equals(lastBadStatusUri);
	}

	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		// Saved first because the answer comes back through onActivityResult, which resumes the
		// flow through checkPermissionAndSetSound.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: uri opens the system write-settings page for this
								// app only.
								intent.setData(Uri.parse("package:com.wellevex.judikacintakarenacinta"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);

	}

	/**
	 * Applies one repeat mode to the bound service, the local playlist, the icon and the saved
	 * preference, in that order. The toast shows only for a non-empty text; menu selections pass
	 * null and stay silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String feedbackText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				final Playlist.RepeatMode saveMode = mode;
				editor.putString(PLAYLIST_REPEAT_MODE_PREF_KEY, saveMode.name());
				editor.commit();
			}
		}
		if ((feedbackText != null && feedbackText.length() > 0)) {
			showToast(feedbackText);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, and reshuffles on
	 * SHUFFLE. When the service playlist matches the local one, only the local one is shuffled
	 * here, so the same list is not shuffled twice. Example: switching to SHUFFLE while the
	 * service plays another list shuffles both lists separately.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String feedbackText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
				((playlist == null) || !servicePlaylist.matches(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_SHUFFLE_MODE_PREF_KEY, mode.name());
				editor.commit();
			}
		}
		if ((feedbackText != null) && (feedbackText.length() > 0)) {
			showToast(feedbackText);
		}
	}


	/**
	 * Points the service at source and keeps its play position. When the service holds a list that
	 * is not identical to this screen's but is the same list, the service's current item is
	 * located in source by index, then by item, then by uri. Its playback state is then copied
	 * over. Example: the service's index 4 no longer holds its current item, but that item is
	 * found at index 2 of source, so index 2 becomes current. If the lists differ, the method
	 * returns without changing the service.
	 */
	private void syncPlaylist(final Playlist source) {
			if ((audioService != null) && (source != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.reset();
					// Callers pass the playlist field itself, so this compares the service's list
					// with source.
					if (!servicePlaylist.isIdentical(playlist)) {

						// If the service playlist has a different track list than the source
						// playlist, do not attempt to update the current track.
						if (!servicePlaylist.isSameAs((source))) {
							return;
						}

						int position = servicePlaylist.getCurrentIndex();
						// The service's own index is trusted only when it still points at the item
						// the service is playing.
						if ((position == -1) ||
								!AudioItem.isSameItem(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								position = source.indexOf(item);
								if (position == -1) {
									position = source.indexOfUri(item.uri);
								}
							}
							else {
								position = -1;
							}
						}
						if (source.isValidIndex(position)) {
							source.setCurrentIndex(position);
						}
					}
					source.playbackState = audioService.getPlaybackState();
				}
				audioService.setPlaylist(source);
				audioService.startIndex = 0;
			}
		}

	/**
	 * Rebuilds the seek bar, times, title and play buttons from the service. All of them are
	 * enabled only while the service plays this playlist. A position or duration of -1 shows as 0
	 * and "0:00". While the track plays, progressRunnable is posted to tick every 1000 ms. The
	 * seek listener moves playback only for user drags on this playlist.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if ((trackTitleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					final String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTime(positionText);
					final int duration = audioService.getDuration();
					final String durationText;
					if (duration != -1) {
						durationText = TimeFormatter.format(duration);
					}
					else {
						durationText = "0:00";
					}
					setTotalTime(durationText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else {
			// Disable the seek bar if the currently playing media does not match the current playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
                // Rows are redrawn so no row keeps a playing mark from another list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}
	}

	/**
	 * The refresh menu item may not exist yet during onCreate. refreshPending remembers the
	 * request, and onCreateOptionsMenu starts the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	private void showToast(final String text) {
		// One Toast is reused, so quick repeated taps replace its text instead of queueing several
		// toasts.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no color was supplied. The primary color is then derived from the toolbar theme's
	 * primary text color, and if no theme resolves, the previous one stays. The secondary color
	 * equals the primary unless the theme yields one.
	 */
	private void applyColors(final int foregroundColor) {
		if (foregroundColor == -1) {
			int theme = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.getTheme(this, theme));
			}
		}
		else {
			primaryColor = foregroundColor;
		}
		secondaryColor = primaryColor;
		int theme = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.getTheme(this, theme), primaryColor);
		}
		// Transport buttons and time texts use the primary color, and the shuffle and repeat
		// indicators the secondary. updateShuffleIcon and updateRepeatIcon later switch active
		// modes to the primary color.
		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		final ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Hands a track to SetRingtoneService after a chain of checks: external storage must be
	 * mounted, a playlist must exist, the index must be valid and the item not a live stream. A
	 * ringtone additionally needs a voice-capable device. Each failed check shows its own long
	 * toast. soundType has to be one of the three RingtoneManager types, because getSoundName
	 * throws on any other.
	 */
	private void setAsSound(final int position, final int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.trackType.isLive()) {
						Toast.makeText(
							this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!isVoiceCapable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
							this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_ITEM", item);
						// The playlist folder goes along because the item's uri can be relative to
						// it, as in onPrepareDialog's asset path.
						intent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(
						this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)), Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A bare expander
	 * carrying the key, type, modes and owner is built first. It is handed over through the
	 * manager's static current-playlist slot before the EXPAND intent is sent. The result is a
	 * PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with ERROR_EXPANDING, and both stop the
	 * refresh animation started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio548778_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio548778/playlist_991331_245788_548778";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = this.getClass().getName();
		Audio548778_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548778_track_files);
		intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548778_track_titles);
		intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548778_track_descriptions);
		intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548778_track_types);
		intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME", "Audio548778_playlist.json");
		// The service saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The manager service reads the playlist from its static slot, so the slot is set before the
	 * SAVE intent is started.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.action.SAVE",
			null, this, Audio548778_PlaylistManager.class);
		intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME", "Audio548778_playlist.json");

		Audio548778_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void applyModes() {
		// Sync the mode indicators with the current modes
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Looks the seek bar up again when onStop has dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private static boolean debugEnabled = true;

	/**
	 * Both keys are stored in the PREFS_NAME file; the shuffle mode is kept under "PLAYLIST_MODE".
	 */
	private static final String PLAYLIST_REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_SHUFFLE_MODE_PREF_KEY = "PLAYLIST_MODE";

	private static final String PREFS_NAME = "com.wellevex.judikacintakarenacinta.AudioActivity";
	private int toolbarColor;

	/**
	 * -1 until onCreate resolves the app label resource used in share fallback text.
	 */
	int appLabelRes = -1;
	/**
	 * Kept apart from codes 1 to 3 so the write-settings result in onActivityResult never mixes
	 * with permission results.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * -1 in both means no set-sound request is waiting on the user.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Each code is both the runtime-permission request code and the selector for the
	 * RingtoneManager sound type.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

	private String statusText;
	private Toast toast = null;

	/**
	 * Placeholder until applyColors runs from onCreate and again from onToolbarSwatchReady.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private ImageButton playButton;
	private ImageButton pauseButton;
    private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;


	private LocalBroadcastManager localBroadcastManager;

	/**
	 * serviceBinding turns true before bindService returns, so onStart and playTrack do not bind
	 * twice while the connection is pending. onStop unbinds if either flag is set and then clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder hands out the service through serviceReference, so audioService can come
            // back null and later steps check it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
			updatePlaybackUi();
			// A paused service on this playlist makes the elapsed time blink from the moment the
			// screen reconnects.
			if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				// Make sure the current playlist is linked to playback
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds the same non-empty list, its instance is adopted,
                // so the service and the adapter share one object with the service's position. An
                // empty or missing service list gets this screen's list instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Take over the playlist of the active service
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
				}

				// A pending track request waits until the connection is up. Because serviceBound
				// is now true, playTrack then only refreshes the UI instead of binding again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsInitialPlay = false;
				}
				else if (needsInitialPlay) {
                    playTrack(0);
                    needsInitialPlay = false;
                }
			}
			applyModes();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private boolean blinkVisible = false;
	/**
	 * Each timer tick toggles the elapsed-time view, making the paused time blink. stopBlinking
	 * sets it back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private final Handler handler = new Handler();
	/**
	 * Ticks once per 1000 ms and stops rescheduling as soon as playback stops or seekBar becomes
	 * null, as it does in onStop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						// A position of -1 is written to the bar as is, while the text shows
						// "0:00".
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * These flags control both which context-menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInToolbar = true;
	/**
	 * Null whenever the refresh action is removed from the menu, which turns start and stop of the
	 * animation into flag updates only.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	/**
	 * True when the playlist can be expanded from its sources; it decides whether the refresh
	 * action appears and is saved across rotation.
	 */
	private boolean needRefresh;
	private boolean retainingInstance;
	/**
	 * Set in onCreate from the resource arrays. It also decides whether onStop saves the playlist
	 * and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;

	/**
	 * The track-info dialog's content and scroll offset. These are written to the instance state
	 * so the dialog comes back intact after rotation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is loading, or null. onPrepareDialog starts a load for it, and
	 * onSaveInstanceState keeps it so the load restarts after rotation.
	 */
	AudioItem pendingItem;
	InfoLoadTask infoTask;
	/**
	 * volatile, so a write from another thread is visible to the UI thread that reads it in
	 * isNewStatusUri.
	 */
	volatile String lastBadStatusUri;
	/**
	 * Dialog ids for showDialog; the screen's track info runnable and callback use them too.
	 */
	static final int DIALOG_LOADING_TRACK_INFO = 3;
	/**
	 * Ids of the dialogs managed through showDialog and removeDialog, with onCreateDialog building
	 * them and onPrepareDialog filling them.
	 */
	static final int DIALOG_TRACK_INFO = 2;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Handles playback broadcasts, but only while the service plays this playlist; anything else
	 * is ignored before the action is even read.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.wellevex.judikacintakarenacinta.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.STATE");
				intent.getIntExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; a null or unknown value
				// makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopBlinking();
						// On stop, a real track title is blanked, while a "no track" title is left
						// as it is.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					default:
	                    break;
				}
                // After any state change every row is redrawn, so per-row play marks follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("com.wellevex.judikacintakarenacinta.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.wellevex.judikacintakarenacinta.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.wellevex.judikacintakarenacinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.NOW_PLAYING_TEXT");
				// An empty text shows "no track". While the service is stopped, a new text is
				// blanked unless the screen already says "no track".
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if (!"com.wellevex.judikacintakarenacinta.broadcast.TRACK_CHANGED".equals(action)
					&& "com.wellevex.judikacintakarenacinta.broadcast.ERROR".equals(action)) {
				// An ERROR action can never equal TRACK_CHANGED, so this branch runs for every
				// ERROR broadcast, and TRACK_CHANGED broadcasts change nothing.
				String message = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Registered in onStart for exactly these two SetRingtoneService actions and
			// unregistered in onStop.
			final String action = intent.getAction();
			if ("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.wellevex.judikacintakarenacinta.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. A loaded or expanded list replaces the current one,
	 * keeps the user's repeat and shuffle modes and is synced to the service. A missing saved list
	 * falls back to expanding from resources. An expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced. Example: a bound service with
				// no playlist counts as current, so the freshly loaded list is also given to the
				// service.
				boolean isCurrentList = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the swap, so the loaded list keeps what the user last
				// picked rather than whatever was stored with it.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio548778_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylist(playlist);
					refreshList();
					applyModes();
					// A loaded list is saved back at once through the manager's static slot.
					savePlaylist();
					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if ((audioService != null) && isPlayingPlaylist() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentList = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio548778_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylist(playlist);
					refreshList();
					applyModes();
					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be a PlaylistStatus constant name, or valueOf throws;
					// only ERROR_EXPANDING has an effect.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Set false in onCreate; refreshList and onServiceConnected each read and clear it.
	 */
	private boolean needsInitialPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. It is played once
     * the playlist and the service are both ready.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Points the cache service at the shared cache file first, then passes this screen's
			// own cache file name to mergeAndDelete.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio548778_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Clears the bound flag and cacheApi; audioCacheService keeps its last reference.
			cacheBound = false;
			cacheApi = null;
		}
	};
	/**
	 * Recorded from the default display in onCreate, -1 until then.
	 */
	private int displayRotation = -1;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheApi;
	private AudioService audioService;

	/**
	 * Handles the transport buttons. Play hands this playlist to the service and starts the track
	 * at the current index, or 0 without a playlist. Previous and next go to the service only
	 * while it plays this playlist. Otherwise they just move the local index and redraw the rows
	 * so the highlighted row changes.
	 */
	@Override
    public void onClick(final View view) {
	    if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
			    if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause) {
			    if (audioService != null) {
					final Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop) {
			    if (audioService != null) {
					final Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev) {
			    if (isPlayingPlaylist()) {
					final Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next) {
			    if (isPlayingPlaylist()) {
					final Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
			    // The shuffle button toggles between the two modes and shows a toast for the new
			    // state.
			    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
			    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			    // toast for each step.
			    final Playlist.RepeatMode repeatMode = getRepeatMode();
			    switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Negative positions, which the adapter can report for a row no longer bound, are ignored.
	 */
	@Override
	public final void onTrackSelected(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The menu item id carries the track position and the group id carries the action. An id of -1
	 * goes to the superclass. Example: choosing ringtone for track 5 on API 23 without the
	 * write-settings grant calls requestWriteSettings(1, 5). After the user allows it,
	 * onActivityResult calls checkPermissionAndSetSound(1, 5), and that ends in setAsSound(5,
	 * TYPE_RINGTONE).
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result = true;
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

        Intent intent = null;
		switch (item.getGroupId()) {

			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(REQUEST_SET_RINGTONE, position);
					}
					else {
						requestWriteSettings(REQUEST_SET_RINGTONE, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(REQUEST_SET_NOTIFICATION_SOUND, position);
					}
					else {
						requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(REQUEST_SET_ALARM_SOUND, position);
					}
					else {
						requestWriteSettings(REQUEST_SET_ALARM_SOUND, position);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					String nowPlaying = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							nowPlaying = buildNowPlayingText(audioItem);
							// The empty check falls back to a text naming the app.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					final AudioItem contextItem = playlist.getItem(position);
					if (contextItem != null) {
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to pick and start the metadata loader.
						pendingItem = contextItem;
						showDialog(DIALOG_LOADING_TRACK_INFO);
					}
				}
				break;

			case 11:  // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
						// Separate request codes from IdGenerator keep these PendingIntents from
						// being matched to, and reused as, earlier ones. The inner load intent
						// lets the playback service load this playlist first when the download
						// finishes, and the outer intent then plays the track at position.
						final int notificationId = IdGenerator.next();
						final Playlist autoPlaylist = playlist;
						final String title = audioItem.title;
						Intent resultIntent = new Intent("com.wellevex.judikacintakarenacinta.audio.action.PLAY", null, this, AudioService.class);
						resultIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", position);
						resultIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
						if (autoPlaylist != null) {
							resultIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYLIST_ID", autoPlaylist.id);
						}
						resultIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYLIST_MANAGER_PREFIX", Audio548778_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							resultIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TITLE", title);
						}
						// Pending intent that loads the playlist before the downloaded file is played
						Intent loadIntent = Audio548778_PlaylistManager.createLoadIntent(this, "Audio548778_playlist.json");
						resultIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent resultPendingIntent = PendingIntent.getService(this, notificationId, resultIntent, 0);
						if (resultPendingIntent != null) {
							// Without a bound cache service, the same download is requested by
							// starting AudioCacheService with the play intent attached as an
							// extra.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, resultPendingIntent);
							}
							else {
								intent = new Intent("com.wellevex.judikacintakarenacinta.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY", true);
								intent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY_INTENT", resultPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:  // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
						// A bound cache service is called directly; otherwise the download is
						// requested through an intent, with autoplay off.
						if (audioCacheService == null) {
							intent = new Intent("com.wellevex.judikacintakarenacinta.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;

			case 13:  // Cancel download
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

			case 14:  // Play cached file
			case 15:  // Play streamed file
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:  // Pause
				// Pause and stop act only on the row that is current in the playlist the service
				// is playing; any other row is ignored.
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
					intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				break;

			case 17:  // Stop
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
					intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				break;

			case 18:  // Rewind
				boolean refresh = false;
				// Rewinding the playing row seeks to 0 and clears its saved progress. Any other
				// row only has its saved progress cleared, and that needs a bound cache service.
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setStartOnLoad(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
								playlist.uriAt(position),
								0);
						}
						refresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(
							playlist.uriAt(position),
							0);
						refresh = true;
					}
					if (refresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
				}
				break;

			case 19:  // Remove cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							intent = new Intent("com.wellevex.judikacintakarenacinta.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
		// Uses the track position as each entry's item id, which is how onContextItemSelected gets
		// it back. The ringtone entry also needs a voice-capable device, matching the check in
		// setAsSound.
		if ((playlist != null) && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isVoiceCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Sets up the screen. It inflates the control stub, wires the buttons and list, restores
		// dialog and refresh state, and reads the auto-play track. Then it obtains a playlist. If
		// the manager is idle, an expandable list is loaded from its saved file and a fixed list
		// is built from resources at once. If the manager is busy, its result is awaited through
		// the receivers that onStart registers.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio548778_activity_title);
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			final View v = musicControls.inflate();
			if (null == v) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without null checks throughout, so the audio_main layout must
		// contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingLoading = false;

		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelRes(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStatusUri = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means the loading dialog was up; that also forces a fresh load
			// below.
			showingLoading = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}

		needsInitialPlay = false;
		if (!Audio548778_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio548778_track_types,
					R.array.Audio548778_track_files
			);

			if (playlistExpandable) {
				needRefresh = true;
				// A restored track-info or loading dialog passes a maximum age of 0 to the load
				// request; otherwise 86400000 ms, that is 24 hours, is passed.
				loadPlaylist((showingTrackInfo || showingLoading) ? 0L : 86400000L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio548778/playlist_991331_245788_548778";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
						this,
						R.array.Audio548778_track_files,
						R.array.Audio548778_track_titles,
						R.array.Audio548778_track_descriptions,
						R.array.Audio548778_track_types
					);
				resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerName = this.getClass().getName();
				// A fixed playlist is built in place, so refreshList can fill the list without a
				// broadcast round trip.
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio548778_track_types,
						R.array.Audio548778_track_files
				);
				// This runs only on a fresh start; after rotation the restored needRefresh value
				// is kept.
				needRefresh = playlistExpandable;
			}
			if (Audio548778_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, layout);

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

		// -1 means take the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
		applyColors(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog inflates trackInfoView, which
	 * onPrepareDialog fills each time the dialog is shown. OK and cancel both clear
	 * showingTrackInfo, so a rotation does not bring it back. Cancelling the loading dialog
	 * cancels the running metadata task and drops the pending item.
	 */
	@Override
    protected Dialog onCreateDialog(final int id) {
		Dialog result;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int position) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case DIALOG_LOADING_TRACK_INFO:
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO);

						}
					}
				});
				result = dialog;
				break;

			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is either pinned to the toolbar with its icon or removed from the menu.
		if (shareInToolbar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only when needRefresh is set. An animation requested before
		// the menu existed is started now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, linearLayout);
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled so its callback does not run against a destroyed
		// activity; the blink timer is stopped too.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Share builds its text from the service's current track title plus
	 * the uri for remote items, or from the playlist's current item, and falls back to the app
	 * name. result stays false for the two shuffle entries, so those also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		final int id = item.getItemId();

		if (id == R.id.share) {
			String nowPlaying = "";
			if ((audioService != null) && audioService.hasTrack()) {
				final String title = audioService.getTrackTitle();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				final AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			}
			else if ((playlist != null) &&
				(playlist.getCurrentIndex() != -1))
			{
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appLabelRes));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			result = true;
		}

		else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		}

		else if (id == R.id.refresh) {
			// The scroll position is saved before expanding, so refreshList can return to it when
			// the new list arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
		}
		else if (id == R.id.stop) {
		    if (audioService != null) {
				final Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			result = true;
		}

		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}

		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}

		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}

		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		}

		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the list position and playback index even if the process is killed
		// after pausing.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo* fields. Each of the artist, album, year, station
	 * and description sections shows its heading, divider and text only when the text is
	 * non-empty. For the loading dialog it starts the loader that fits the item: a stream loader
	 * for live streams, an asset reader for bundled files and a page reader otherwise.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					view.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the text is laid out; scrolling
							// before layout would have no height to move through.
							scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_LOADING_TRACK_INFO) {
			AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch metadata with AudioLoader unless the uri is lastBadStatusUri. In
				// that case the dialog shows the item's own fields at once.
				if (item.trackType.isLive()) {
					// A uri recorded as lastBadStatusUri skips the network query and shows the
					// item's own fields at once.
					if (isNewStatusUri(item.uri)) {
						pendingItem = item;
						AudioLoader task = new AudioLoader(new Audio548778LoadCallback(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						final AudioLoadResult result = AudioLoadResult.empty();
						showTrackInfo(item, result);
					}
				}
				else {
					pendingItem = item;
					final MetadataCallback callback = new Audio548778TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						infoTask = task;
						try {
							// Asset paths are relative to the playlist folder; example: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3". playlist must not be
							// null here.
							String path = item.uri, dir = playlist.folder;
							if ((dir != null) && !"".equals(dir)) {
								path = dir + "/" + path;
							}
							AssetFileDescriptor descr = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{descr});
						}
						catch (IOException e) {
							// When the asset cannot be opened, the task is dropped and the
							// fallback runnable shows whatever the item itself holds.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio548778TrackInfoRunnable(this, item));
							}
						}
					}
					else {
						HtmlMetadataTask task = new HtmlMetadataTask(callback);
						infoTask = task;
						task.execute(new String[]{ item.uri});
					}
				}
			}
			else {
				if (handler != null) {
					// Posted rather than removed directly, so the dialog is removed after this
					// prepare call has returned.
					handler.post(
						new Runnable() {
							@Override
							public void run() {
								Audio548778.this.removeDialog(DIALOG_LOADING_TRACK_INFO);
							}
						}
					);
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens; an unmatched repeat mode leaves "off" checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Set selection of shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				final MenuItem modeItem = submenu.findItem(
					mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		// Set selection of repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int selection = R.id.repeat_mode_off;
				final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						selection = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selection = R.id.repeat_mode_all;
						break;
				}
				final MenuItem modeItem = submenu.findItem(selection);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The permission answer is applied to the track stored in pendingTrackIndex. The pending
	 * values are cleared on every path, whether the permission was granted or the code was
	 * unknown.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
		final int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When the screen comes back, an expandable list is refreshed according to the manager's
	 * stored status. EXPANDED triggers another expansion and SAVED a load with a 24-hour maximum
	 * age. Any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus playlistStatus = Audio548778_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the same keys that onCreate reads back. The dialog's scroll offset is captured only
	 * while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadStatusUri);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshPending);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService, registers the three broadcast receivers and refreshes the controls.
	 * The null guards keep a second onStart from binding or registering twice. Until
	 * onServiceConnected runs, updatePlaybackUi works from whatever audioService currently holds.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getStreamMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.wellevex.judikacintakarenacinta.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.wellevex.judikacintakarenacinta.broadcast.STATE_CHANGED");
			filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.POSITION_CHANGED");
			filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.TRACK_CHANGED");
			filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.wellevex.judikacintakarenacinta.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.wellevex.judikacintakarenacinta.Audio548778.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();

	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds and unregisters. Dropping seekBar also stops
	 * progressRunnable from posting itself again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio548778_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the screen returns.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the control strip uncolored; the foreground is always passed on,
	 * and -1 there means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int background, final int foreground) {
		if (background != -1) {
			toolbarColor = background;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(foreground);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Continues a set-sound request once the user returns from the write-settings screen. With the
	 * grant it moves on to the storage-permission step, and without it the request is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548778_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker whether a parent can be reached for the "material" style.
		return parentChecker.check(this, "material");
	}


	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		// The base activity calls this to set the layout; audio_main has to contain the
		// music_controls stub and the recycler used in onCreate.
		setContentView(R.layout.audio_main);
	}
}
