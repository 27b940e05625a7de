/*
 * Drives an Android screen that lists a fixed set of audio tracks in a RecyclerView, with play,
 * pause, previous, next, shuffle and repeat controls that talk to the bound AudioService. onCreate
 * either builds the playlist at once from resource arrays or asks Audio548777_PlaylistManager to
 * load or expand it; the result comes back as a local broadcast. onStart binds AudioService and
 * registers three broadcast receivers, and onStop saves the playlist, unbinds and unregisters
 * them. The Playlist object is passed around by reference: the manager's static holder, the list
 * adapter and the service may all point to the same instance. Shuffle and repeat modes are kept in
 * shared preferences, so they survive across launches. A long press on a row opens track info,
 * share, caching and set-as-ringtone actions.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Passes itself as the click listener for the music controls and as both listeners of
 * TrackListAdapter (see refreshList), so button taps, row taps and row context menus all land in
 * methods of this activity.
 */
public class Audio548777 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}
	}

	/**
	 * Registered in onStart on the local broadcast manager for the five playback service actions,
	 * and unregistered in onStop, so it only updates the screen while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped when no service is bound, or when the service holds a
			// playlist that isSameAs does not match with this screen's playlist. That way the
			// controls never show the state of another list.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.wellevex.judikacintakarenacinta.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.STATE");
				intent.getIntExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState constant name; Enum.valueOf throws if it
				// is missing or unknown, and the receiver does not catch it.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// While a track is preparing, the service's title is shown.
					// updatePlayButtons(true) shows the pause button, the blinking from a paused
					// state stops, and the seek bar and time go back to zero before the first
					// position update arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// On stop, a real track title is blanked, but the "no track" text is left
					// alone so the empty state message stays visible.
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// refreshPlaybackUi rereads duration and position from the service and, while
					// playing, starts the one-second progress loop again.
					case Playing:
						shouldRefreshOnPlay();
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
					// Pausing makes the current time view blink through blinkTimer, which toggles
					// its visibility on each tick. Any of the other states stops the blinking.
					case Paused:
						updatePlayButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// Refresh playing indicators
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Runs for every state change, so the rows can redraw their playing or paused
				// markers.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Position updates use the same units as the seek bar maximum, which refreshPlaybackUi
			// sets from audioService.getDuration(). They are ignored once onStop has cleared
			// seekBar.
			if ("com.wellevex.judikacintakarenacinta.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.wellevex.judikacintakarenacinta.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
					return;
				}
				isLoggingEnabled();
				return;
			}
			// A missing or empty text becomes the "no track" string. A real text is blanked when
			// the service is stopped and a title other than "no track" is already on screen, so a
			// stopped player does not show a stale title.
			if ("com.wellevex.judikacintakarenacinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				shouldShowNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// The first test is always true when the second holds, so only ERROR broadcasts reach
			// the body. TRACK_CHANGED arrives but changes nothing here.
			if (!"com.wellevex.judikacintakarenacinta.broadcast.TRACK_CHANGED".equals(action)
					&& "com.wellevex.judikacintakarenacinta.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.wellevex.judikacintakarenacinta.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the results of the load, expand, save and error requests that loadPlaylist,
	 * expandPlaylist and savePlaylist send to Audio548777_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the field is replaced below, so isSameAs compares the service
				// against the playlist shown until now. True when the service has no playlist yet
				// or holds the same tracks.
				boolean newPlaying = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// getRepeatMode and getShuffleMode read the saved preferences first. The user's
				// current modes are therefore copied onto the freshly loaded playlist, replacing
				// whatever modes it was saved with.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// The manager hands the result over through its static holder, not through the
				// broadcast extras. A null result leaves the current playlist and list untouched.
				Playlist loadedPlaylist = Audio548777_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Copies the service's current track and playback state onto the new playlist
					// before the list is rebuilt, so the playing marker lands on the right row.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					// Store playlist
					savePlaylist();

					// When the service had no playlist, or had the one this screen showed before
					// the swap, the new instance replaces it in the service too. The service then
					// follows the reloaded tracks.
					if (newPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldRefreshOnPlay();
					refreshPlaybackUi();
					isLoggingEnabled();

					// Start the blinker if playback of this playlist is paused.
					if ((audioService != null) && (isPlayingThisPlaylist())
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
					isCacheSyncEnabled();
				}
				return;
			}
			// The saved playlist could not be loaded, so it is rebuilt from the resource arrays.
			// That request answers later with PLAYLIST_EXPANDED.
			if ("com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same hand-over as PLAYLIST_LOADED, except that the playlist is not saved here.
			// expandPlaylist already asked the manager to save after expanding.
			if ("com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean newPlaying = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio548777_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (newPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheSyncEnabled();
				}

				// Collapses the refresh spinner started by expandPlaylist even when the manager
				// returned no playlist.
				hideRefreshAction();
				return;
			}
			// Only ERROR broadcasts with a STATUS extra are acted on. A failed expansion stops the
			// refresh spinner; other status codes are ignored. PlaylistStatus.valueOf throws on an
			// unknown name.
			if (!"com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusCode = intent.getStringExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					final PlaylistStatus playlistStatusCode = PlaylistStatus.valueOf(statusCode);
					switch (playlistStatusCode) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	////  [ START: TrackListAdapter.TrackSelectionListener interface ]  ///////

	@Override
	public final void onTrackSelected(int index) {
		// A negative index means no row, so nothing is played.
		if (index < 0) {
			return;
		}

		playTrack(index);

		// Analytics
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	////  [ END: TrackListAdapter.TrackSelectionListener interface ]  /////////

	//// [ START: TrackListAdapter.ContextMenuListener interface ] /////////////

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each menu item uses the row position as its item ID and an action constant as its group
		// ID; onContextItemSelected reads both back. Out-of-range positions produce an empty menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is shown only when hasTelephony finds phone hardware, or cannot
			// get a TelephonyManager.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//// [ END: TrackListAdapter.ContextMenuListener interface ] ///////////////

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548777_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Comes back from the system "modify settings" screen opened by
		// requestWriteSettingsPermission. If the permission is now granted, the stored request
		// goes on to applySoundWithPermission, which may still ask for storage access. Otherwise
		// the stored request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// Write settings permission was not granted.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands this screen's playlist to the service, so it takes over
					// playback from any other list. It starts at the playlist's current index, or
					// at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					// Analytics
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing another list or none, previous and next only move
				// this playlist's cursor and redraw the rows. The next press on play then starts
				// from the new current index.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();

						// Refresh playing indicators
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);

						// Refresh playing indicators
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode stores the choice and
				// shows the toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID is the track position stored by onCreateContextMenu. An ID of -1 is passed
		// to the superclass unchanged.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// Keeps the item and opens the loading dialog. onPrepareDialog then
							// starts the metadata task for pendingItem.
							pendingItem = selectedItem;
							showDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_RINGTONE:
					// Setting a system sound is done in two steps. On Android M and later the user
					// first grants "modify system settings"; applySoundWithPermission then checks
					// storage access before it calls setAsSound.
					if (ringtoneEnabled) {
						if (canWriteSystemSettings()) {
							applySoundWithPermission(REQUEST_SET_RINGTONE, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSystemSettings()) {
							applySoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSystemSettings()) {
							applySoundWithPermission(REQUEST_SET_ALARM_SOUND, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String shareString = formatTrackLabel(selectedItem);
								if (shareString.length() == 0) {
									shareString = getString(R.string.listening_to, AppInfo.getName(this, appLabelRes));
								}
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareString);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Builds a PendingIntent that starts AudioService playing this track, and hands it
				// to the cache service so playback begins once the file has been downloaded.
				case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLive()) {
							// A fresh request code per PendingIntent matters. Android treats
							// PendingIntents with the same request code and equal intents as one,
							// and extras do not count in that comparison. A shared code would
							// reuse old extras such as a previous TRACK_INDEX.
							int requestCode = IdGenerator.next();

							Playlist currentPlaylist = playlist;

							String subtitle = selectedItem.title;

							Intent playIntent = new Intent("com.wellevex.judikacintakarenacinta.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYLIST_MANAGER_PREFIX", Audio548777_PlaylistManager.getActionPrefix());
							if (subtitle != null && !subtitle.isEmpty()) {
								playIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TITLE", subtitle);
							}

							// Restore AudioService playlist from disk after the download
							// completes.
							Intent playlistIntent = Audio548777_PlaylistManager.createLoadIntent(this, "Audio548777_playlist.json");
							playIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

							PendingIntent startPlayerIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (startPlayerIntent != null) {
								// When the cache service is bound it is called directly. Otherwise
								// AudioCacheService is started with a DOWNLOAD intent that carries
								// the same autoplay PendingIntent.
								if (cacheService != null) {
									// Download the file (will be played when download completes).
									cacheService.downloadFile(selectedItem.uri, false, true, startPlayerIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.wellevex.judikacintakarenacinta.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY_INTENT", startPlayerIntent);
									startService(downloadIntent);
								}

								// Analytics
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Queues a download of the track without autoplay. Live streams and items that are
				// not cacheable are skipped.
				case CONTEXT_MENU_GROUP_ID_CACHED_ITEM:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLive()) {
							if (cacheService == null) {
								Intent cacheIntent = new Intent("com.wellevex.judikacintakarenacinta.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							else {
								cacheService.download(selectedItem.uri);
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_PLAY:
				case CONTEXT_MENU_GROUP_ID_PLAY_DOWNLOADED_TRACK:
					playTrack(position);

					// Analytics
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause, stop and clear act on the service only when the chosen row is the current
				// track of the playlist the service is playing. setStartOnLoad(false) keeps a
				// later playlist load from restarting playback.
				case CONTEXT_MENU_GROUP_ID_PAUSE:
					if (audioService != null && playlist != null) {
						boolean pauseItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
						if (pauseItem) {
							audioService.startIndex = 0;
							audioService.setStartOnLoad(false);

							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_STOP:
					if (audioService != null && playlist != null) {
						boolean stopItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
						if (stopItem) {
							audioService.startIndex = 0;
							audioService.setStartOnLoad(false);

							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// Sets the saved playback progress of the row back to 0. For the current track the
				// player also seeks to 0. The rows redraw only if some progress was reset, which
				// for other rows needs a bound cache service.
				case CONTEXT_MENU_GROUP_ID_CLEAR:
					if (audioService != null && playlist != null) {
						boolean progressCleared = false;
						boolean isSelectedItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

						if (isSelectedItem) {
							audioService.startIndex = 0;
							audioService.setStartOnLoad(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setItemProgress(playlist.uriAt(position), 0);
							}
							progressCleared = true;
						}
						else if (cacheService != null) {
							cacheService.setItemProgress(playlist.uriAt(position), 0);
							progressCleared = true;
						}

						if (progressCleared) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ID_DELETE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (cacheService == null) {
								Intent deleteIntent = new Intent("com.wellevex.judikacintakarenacinta.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
							else {
								cacheService.deleteCachedFile(selectedItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every recognised group reports the event as handled, even when a null playlist or a
			// missing item meant nothing was done.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// Initialize broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Activity title
		setToolbarTitle(R.string.Audio548777_activity_title);

		// Music controls.
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// Inflates the music controls into the stub. An inflated ID of -1 (View.NO_ID) lets the
		// inflated layout keep its own IDs, which the findViewById calls below depend on.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			final View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Prev Button.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		// Next Button.
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// Shuffle indicator.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		// Repeat indicator.
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelRes(this);
		}

		// True when a track info dialog was showing or still loading before the activity was
		// recreated. In that case the playlist load below passes 0 instead of
		// MAX_PLAYLIST_AGE_MILLISECS.
		boolean exportable;

		// Restore the state if the activity is being re-created.
		if (savedState != null) {
			exportable = savedState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = exportable;
			// Restores the live stream URI that isNewStatusUri compares against, so a recreated
			// activity does not query that stream again.
			lastBadStatusUri = savedState.getString(STATE_LAST_BAD7_HTML);
			pendingItem = savedState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				exportable = true;
			}
			// Track Info Dialog.
			trackInfoTitle = savedState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			// Restore the playing state.
			statusText = savedState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			exportable = false;
		}

		// Get the track to be played automatically ...
		Intent intent = getIntent();
		if (intent != null) {
			// An explicit track to start, or -1 for none. It is used up by refreshList or
			// onServiceConnected, whichever finds both the playlist and the service first.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load the track list
		if (!Audio548777_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio548777_track_types, R.array.Audio548777_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				loadPlaylist((!showingTrackInfo && !exportable) ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = PLAYLIST_NAME;
				Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio548777_track_files, R.array.Audio548777_track_titles, R.array.Audio548777_track_descriptions, R.array.Audio548777_track_types);

				expander.type = Playlist.PlaylistType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = this.getClass().getName();

				playlist = expander.build();

				refreshList();
			}
		}
		else {
			// The manager is still working, and its result will arrive as a broadcast. After a
			// restore the flags come from the saved state; on a fresh start they are computed
			// here. The spinner is shown only while the manager is expanding.
			if (savedState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio548777_track_types, R.array.Audio548777_track_files);
			}

			if (Audio548777_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Register volume control.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Size the ads.
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Keeps the display rotation at creation time in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Initialize with default color scheme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is kept in trackInfoView because onPrepareDialog fills its fields each
				// time the dialog is shown, and onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// OK and cancel both clear showingTrackInfo, so a closed dialog is not
							// rebuilt after a configuration change.
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_LOADING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Canceling the spinner cancels the running metadata task and forgets the item.
				// removeDialog discards the dialog so the next request builds a new one.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancel if there's one running ...
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar when shareMenuShown is set; otherwise it is
		// removed from the menu.
		if (shareMenuShown) {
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
		// The refresh item is kept only for expandable playlists. If showRefreshAction was called
		// before the menu existed, startProgressPending makes it start the spinner now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running metadata task and drops the service reference and blink timer, so
		// callbacks after destruction find nothing to update.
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
	 * Called when an options item is clicked.
	 * @param item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			// Always shows the "no current track" toast; it does not scroll the list.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Saves the scroll position before the rebuild, so restoreListPosition in refreshList
			// can put the list back where it was.
			case R.id.refresh: {
				// Save the current places
				saveListPosition();

				// Load
				expandPlaylist();

				// Analytics
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The share text is built in one of three ways. If the service has a track, it uses
			// the service's title, followed by the URI for remote items. Otherwise it uses this
			// playlist's current item via formatTrackLabel. If both give nothing, it falls back to
			// "listening to" plus the app name.
			case R.id.share: {
				String shareString = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getTrackTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))
							) {
						shareString = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem selectedItem = audioService.getCurrentItem();
					if (selectedItem != null && selectedItem.isRemote()) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString += selectedItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareString = formatTrackLabel(playlist.getCurrentItem());
				}
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, AppInfo.getName(this, appLabelRes));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareString);
				startActivity(shareIntent);

				handled = true;
				break;
			}
			// The shuffle items leave handled false, so after changing the mode the event is also
			// passed to the superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saves the list position and current track each time the screen leaves the foreground.
		// Clearing retainingInstance here undoes the flag set in
		// onRetainCustomNonConfigurationInstance.
		super.onPause();

		// Save the current places
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section has a heading, a divider line and a text view. All three are shown only
			// when the field is non-empty and hidden otherwise, so the dialog never shows empty
			// headings.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				// Title
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// Album
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				// Year
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				// Shoutcast
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				// Description
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// ScrollView
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Call later when view has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_LOADING_TRACK_INFO) {
			// Picks a loader by item kind. Live streams use AudioLoader for stream status, bundled
			// assets use AssetMetadataTask on the asset file, and other items use HtmlMetadataTask
			// on the URI. Each loader reports back through a callback that ends in showTrackInfo.
			AudioItem item = pendingItem;
			if (item != null) {
				// A live stream is queried only when its uri differs from lastBadStatusUri. Otherwise
				// the dialog opens at once with the empty result.
				if (item.trackType.isLive()) {
					boolean isNewStatusUri = isNewStatusUri(item.uri);
					if (isNewStatusUri) {
						pendingItem = item;

						Audio548777LoadCallback callback = new Audio548777LoadCallback(this, item);
						AudioLoader loader = new AudioLoader(callback);
						infoTask = loader;
						loader.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, AudioLoadResult.empty());
					}
				}
				else {
					pendingItem = item;
					Audio548777TrackInfoCallback callback = new Audio548777TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						infoTask = assetTask;
						// Load metadata from the bundled asset file.
						try {
							String filename = item.uri;
							// Assets are read relative to the playlist folder. For example, folder
							// "audio" and URI "a.mp3" open "audio/a.mp3", while an empty or null
							// folder opens "a.mp3".
							String audioFolder = playlist.folder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch (IOException e) {
							// If the asset cannot be opened, the task state is cleared and a
							// runnable is posted to the main thread to finish the request without
							// metadata.
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio548777TrackInfoRunnable(this, item));
							}
						}
					}
					else {
						HtmlMetadataTask metadataTask = new HtmlMetadataTask(callback);
						infoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With no pending item, for instance after a restore that lost it, an error
				// runnable is posted instead of a load.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Called when an options menu is about to be displayed.
	 * @param menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the current modes. The modes are read through
		// getShuffleMode and getRepeatMode, so they reflect the saved preferences.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleSubmenu = shuffle.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem item = shuffleSubmenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatSubmenu = repeat.getSubMenu();
			if (repeatSubmenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					// default is placed before OFF, so any unexpected mode ticks the "off" entry.
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatSubmenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The runtime storage request reuses the ringtone, notification and alarm request codes,
		// so a grant maps straight to the matching sound type. The pending index is cleared
		// afterwards in every case, including codes passed to the superclass.
		switch (requestCode) {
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
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or rebuild the playlist.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatusCode = Audio548777_PlaylistManager.readStatus(this);

			if (playlistStatusCode == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatusCode == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	/**
	 * Called when the activity is re-initialized after being previously shut down.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called before the activity is shut down for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A metadata load in progress is saved as its item. onCreate then treats the dialog as
		// active, and onPrepareDialog can start the load again.
		if (pendingItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}

		// Errors
		outState.putString(STATE_LAST_BAD7_HTML, lastBadStatusUri);
		// Track info
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the info dialog is open. Otherwise the value last
		// stored in trackInfoScrollY is not written to the bundle.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Action Bar
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
		// Playlist
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read the preference in case it changed
		streamMode = PodcastPreferences.getStreamMode(this);

		// Bind and start the playback service.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.wellevex.judikacintakarenacinta.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered at most once per start. onStop unregisters it
		// and nulls the field, so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			// Register Audio service receiver
			IntentFilter filter = new IntentFilter("com.wellevex.judikacintakarenacinta.broadcast.STATE_CHANGED");
			filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.POSITION_CHANGED");
			filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.TRACK_CHANGED");
			filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Register ringtone receiver.
			IntentFilter filter = new IntentFilter("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.wellevex.judikacintakarenacinta.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Register playlist receiver
			IntentFilter filter = new IntentFilter("com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update status text and play/pause/stop button states, etc.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio548777_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind playback service
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			// Unregister Audio service receiver
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			// Unregister ringtone receiver.
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			// Unregister playlist receiver
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Remove references to members
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// Color the music controls background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// Color the music control icons and labels.
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Event label generator.
	 * @return The analytics event name.
	 */
	private static String getAnalyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Fixed settings of this screen.

	private static boolean shouldRefreshOnPlay() {
		return true;
	}

	private static boolean isLoggingEnabled() {
		return false;
	}

	private static boolean shouldShowNowPlayingText() {
		return true;
	}

	/**
	 * Returns false, so onServiceConnected always calls setStartOnLoad(false) and the service does
	 * not start playing when it receives the playlist.
	 */
	private static boolean isCacheSyncEnabled() {
		return false;
	}

	///////////////////////////////////////////////////////////
	// Audio Activity methods

	/**
	 * Apply a sound with a permissions check.
	 *
	 * @param requestCode
	 * @param trackIndex
	 */
	private void applySoundWithPermission(int requestCode, final int trackIndex) {
		// Stores the request so that the asynchronous permission result, or the rationale dialog's
		// button, can find the track. The pending fields are reset to -1 when the sound is set or
		// the request is refused.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously. After the user
				// sees the explanation, request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field when the button
										// is pressed, and comes back to
										// onRequestPermissionsResult, which maps it to a sound
										// type.
										ActivityCompat.requestPermissions(Audio548777.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
										);
										break;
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
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode
			);
			return;
		}

		// Permission check already passed, set the sound.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Clear UI cache state.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	//////////////////////////
	// UI methods

	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference comes first. Because readSavedRepeatMode falls back to OFF when
		// nothing is stored, the playlist, service and OFF fallbacks are used only when
		// getAudioPreferences returns null.
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Resolved the same way as getRepeatMode, with SEQUENTIAL as the stored default and final
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private boolean canWriteSystemSettings() {
		boolean canWrite = true;
		// Before Android M there is no runtime "modify system settings" permission, so writing is
		// assumed to be allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only a device that reports PHONE_TYPE_NONE counts as having no telephony. A missing
		// TelephonyManager counts as telephony present.
		return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only with a bound cache service, a non-empty file name and a file at the path the
		// cache service gives for that name.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds "title (album, artist, year)" and leaves out empty parts and the brackets when all
	 * three are empty. Remote items add a space and their URI. An untitled item uses its URI
	 * alone. For example, title "Song" with only artist "Band" gives "Song (Band)". The result is
	 * always wrapped in the listening_to string.
	 */
	private String formatTrackLabel(AudioItem item) {
		String trackInfoLabel = "";

		if (item != null) {
			String myLabel = item.title;
			if (myLabel != null && myLabel.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				boolean hasExtraColumn = (hasAlbum || hasArtist || hasYear);
				if (hasExtraColumn) {
					myLabel += " (";
					if (hasAlbum) {
						myLabel += album;
						if (hasArtist) {
							myLabel += ", " + artist;
						}
						if (hasYear) {
							myLabel += ", " + year;
						}
					}
					else if (hasArtist) {
						myLabel += artist;
						if (hasYear) {
							myLabel += ", " + year;
						}
					}
					else if (hasYear) {
						myLabel += year;
					}
					myLabel += ")";
				}

				if (item.isRemote()) {
					if (myLabel.length() > 0) {
						myLabel += " ";
					}
					myLabel += item.uri;
				}

				trackInfoLabel = myLabel;
			}
			else if ((item.uri != null) && item.uri.length() > 0) {
				trackInfoLabel = item.uri;
			}
		}

		return getString(R.string.listening_to, trackInfoLabel);
	}

	private boolean isNewStatusUri(String uri) {
		// A null URI never counts as new, so a live item without a URI opens the dialog without a
		// stream query.
		return ((uri != null) && !(uri.equals(lastBadStatusUri)));
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final String defMode = Playlist.RepeatMode.OFF.name();
			String savedMode = prefs.getString(PREF_REPEAT_MODE, defMode);
			// Enum.valueOf throws if the stored text is not a RepeatMode name, for example one
			// saved by code with other constants.
			mode = Playlist.RepeatMode.valueOf(savedMode);
		}
		return mode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final String defMode = Playlist.ShuffleMode.SEQUENTIAL.name();
			String savedMode = prefs.getString(PREF_PLAYLIST_MODE, defMode);
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		return mode;
	}

	private void applyThemeColors(int foregroundColor) {
		// With -1 the primary color comes from the toolbar theme's primary text color. If that
		// theme attribute is missing, the previous primaryColor is kept.
		if (foregroundColor == -1) {
			int toolbarTheme = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.primaryColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.getTheme(this, toolbarTheme));
			}
		}
		else {
			this.primaryColor = foregroundColor;
		}

		// The secondary color falls back to the primary color when there is no toolbar theme.
		secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.getTheme(this, toolbarTheme), this.primaryColor);
		}

		// Icons
		ImageView icon;
		icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label;
		label = (TextView) findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(this.primaryColor);
		}
		label = (TextView) findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(this.primaryColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		label = (TextView) findViewById(R.id.time_total);
		if (label != null) {
			label.setTextColor(this.primaryColor);
		}
	}

	private void expandPlaylist() {
		// Asks the manager to rebuild the playlist from the four resource arrays and save it to
		// PLAYLIST_FILENAME. The result comes back as PLAYLIST_EXPANDED or ERROR.
		Intent startIntent = new Intent("com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio548777_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = PLAYLIST_NAME;
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		// Publishes an empty playlist carrying this screen's key, type and modes through the
		// manager's static holder before the expand request is sent.
		Audio548777_PlaylistManager.setCurrentPlaylist(builder.build());

		startIntent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548777_track_files);
		startIntent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548777_track_titles);
		startIntent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548777_track_descriptions);
		startIntent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548777_track_types);
		startIntent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		startIntent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);

		// Show the refresh Action Bar icon in the options menu.
		showRefreshAction();
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the manager to read PLAYLIST_FILENAME. The answer comes back as PLAYLIST_LOADED, or
		// as PLAYLIST_NOT_LOADED, which leads to expandPlaylist. maxAgeMilliseconds is passed
		// through unchanged.
		Intent loadIntent = new Intent("com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.action.LOAD",
				null, this, Audio548777_PlaylistManager.class);
		loadIntent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with this activity as selection and context menu listener.
		// Later calls only give it the new playlist instance.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548777));
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the previously saved position.
		restoreListPosition();

		// Start the first track if pending.
		if (playlist != null && audioService != null) {
			// An explicit auto-play track wins over autoPlayPending. It starts only if the service
			// is stopped, or paused on another playlist, so current playback is not interrupted.
			// The request is used up either way.
			if (autoPlayTrack >= 0) {
				boolean matchesAudioService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesAudioService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean matchesAudioService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesAudioService)) {
					playTrack(0);
				}
			}
			else {
				// Nothing is pending, so the return skips clearing autoPlayPending.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The current index is set before the adapter lookup, so the row shows as current even
			// if the service cannot be reached.
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;

		// The track is played only if the adapter has an item at that index and a service
		// reference exists. The service always receives this screen's playlist first.
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartOnLoad(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", index);
			startService(playIntent);

			// A null titleView makes refreshPlaybackUi replace the title with the service's track
			// title.
			titleView = null;

			// After onServiceDisconnected the reference can remain while the connection is gone.
			// The same play intent is then used to bind again, and onServiceConnected refreshes
			// the UI.
			if (!serviceBound) {
				// Bind and start the playback service.
				bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void restoreListPosition() {
		// Uses the activity-private preferences from getPreferences, a different file from
		// PREF_AUDIO_ACTIVITY, which holds the shuffle and repeat modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager == null) return;
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
		// example on an empty list, so the index falls back to 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_LIST_INDEX, index);

				if (playlist != null) {
					editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				// commit writes at once, before onPause returns.
				editor.commit();
			}
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.wellevex.judikacintakarenacinta.Audio548777.PlaylistManager.action.SAVE",
				null, this, Audio548777_PlaylistManager.class);
		saveIntent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the playlist it holds in its static holder, so the holder is pointed
		// at this screen's playlist first.
		Audio548777_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Syncs the current track of the given playlist with the playback service and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service holds the very same instance, there is nothing to copy. When it
				// holds a playlist with other tracks, the method returns early and leaves the
				// service's playlist alone.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service playlist has the more recent current track index. If that
					// index is invalid, search for the current item or its uri instead.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							index = newPlaylist.indexOf(selectedItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(selectedItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// as it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, so this playlist becomes the
			// service's playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setAsSound(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, index valid, track not
		// live, phone hardware for ringtones. Each failure shows a toast. Otherwise
		// SetRingtoneService gets the item, playlist folder and RingtoneManager type, and reports
		// back through the RINGTONE_SET or ERROR broadcast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
				if (selectedItem != null) {
					// Live streams can't be set as sounds.
					if (selectedItem.trackType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Don't set ringtone without phone hardware.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_ITEM", selectedItem);
					ringtoneIntent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToast) {
		// The local playlist is shuffled every time shuffle is chosen. The service's playlist gets
		// the same mode and is reshuffled only when there is no local playlist or matches reports
		// that it differs from the local one.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = ((playlist != null) ? !servicePlaylist.matches(playlist) : true);
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Indicator
		updateShuffleIcon(shuffleMode);

		// Store the mode (service may not be persistent between app launches)
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored in the shared preferences so that readSavedShuffleMode returns this mode
				// after restarts, even without a service.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// Show a Toast.
		if (showToast != null && showToast.length() > 0) {
			showToast(showToast);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToast) {
		// The service is updated first, then the local playlist. Both keep their own repeat mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Update the playlist.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Icon
		updateRepeatIcon(repeatMode);

		// Store the mode (service may not be persistent between app launches)
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Show a Toast.
		if (showToast != null && showToast.length() > 0) {
			showToast(showToast);
		}
	}

	private void showConfirmDialog(String description, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles OK and Cancel and tells them apart by the which argument.
		// Dismissing the dialog goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(description)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		// Remembers the request and opens the system "modify settings" page for this package. The
		// outcome arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent allowIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								allowIntent.setData(Uri.parse("package:com.wellevex.judikacintakarenacinta"));
								startActivityForResult(allowIntent, REQUEST_WRITE_SETTINGS);
								break;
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

	private String getSoundTypeLabel(int soundType) {
		int id;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				// Any type other than ringtone, notification or alarm throws, and setAsSound only
				// passes those three RingtoneManager constants.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREF_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
	}

	////////////////////////////////////
	// Track info methods

	private void fillTrackInfo(AudioItem item, AudioLoadResult result) {
		String shoutcastInfo;
		// The empty result is recognised by reference against AudioLoadResult.empty(). With real
		// data the title gets the stream title after a blank line. A five-line status block
		// follows, whose first line reads offline when streamStatus is 0 and online otherwise.
		if (result != null && result != AudioLoadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (result.getStreamTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + result.getStreamTitle()
					: item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(result.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Stream results carry no artist, album or year, so those sections are hidden by
		// onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final AudioLoadResult result) {
		// Called from the loader callbacks. The task state is cleared at once, and the dialog
		// switch is posted to the handler, which was created with the activity on its main thread.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_LOADING_TRACK_INFO);
					fillTrackInfo(item, result);
					// A newly loaded result always opens at the top. Only a restored dialog
					// scrolls back to the saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatusUri(item.uri);
				}
			});
		}
	}

	////////////////////////////////////
	// Playback UI methods

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call because onStop clears the field. The method
		// does nothing when the layout has no seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service title is shown when there is no cached title view, no status
					// text, or only the "no track" text. A title set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// Show the current track title.
						setTrackTitle(audioService.getTrackTitle());
					}

					// -1 from the service means no position yet, and shows as "0:00".
					int startTime = audioService.getPosition();
					String startTimeString;
					if (startTime != -1) {
						seekBar.setProgress(startTime);
						startTimeString = TimeFormatter.format(startTime);
					}
					else {
						seekBar.setProgress(0);
						startTimeString = "0:00";
					}
					setCurrentTime(startTimeString);

					int totalTime = audioService.getDuration();
					setTotalTime((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

					if (audioService.isPlaying()) {
						// Starts the once-a-second update chain. progressRunnable posts itself
						// again while the service is playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek. Progress set from code has fromUser false, so
						// updates from the service are not sent back to it. The time label follows
						// the drag even when the service plays another playlist.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayButtons(audioService.isPlaying());
				return;
			}

			// No bound service, or the service holds another playlist: the controls are disabled
			// and reset to the empty state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");

			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			// Refresh the list indicators.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Pause is visible only while this screen's playlist is playing, and play is visible
		// otherwise. Exactly one of the two buttons shows whenever both exist.
		boolean showPause = ((isPlaying) && (isPlayingThisPlaylist()));

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			int visibility = (showPause) ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visibility);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			int visibility = (showPause) ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(visibility);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setTrackTitle(String title) {
		// statusText mirrors the title on screen. It is saved in the instance state and compared
		// against "no track" in several places.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Both a service and a local playlist are needed, and isSameAs decides whether they hold
		// the same tracks.
		return (audioService != null && playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			// ONE_TRACK has its own icon. ALL_TRACKS reuses the plain repeat icon and is told
			// apart from OFF only by color: primary for ALL_TRACKS, secondary for OFF.
			switch (repeatMode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// Only the color changes here, so the shuffle indicator keeps whichever drawable
				// it already shows.
				case SHUFFLE: {
					indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showRefreshAction() {
		// If the menu item isn't there yet, the progress starts once the options menu is created.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		}
		else {
			startProgressPending = true;
		}
	}

	private void hideRefreshAction() {
		// startProgressPending is cleared even when there is no menu item, so a later menu
		// creation does not start a spinner.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	private void startTitleBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopTitleBlink() {
		// The timer is stopped only when the time view is known. The view is then forced visible,
		// since a blink tick may have left it hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			// Make sure the time stays visible.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick mode changes replace the message instead of queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Updates the seek bar and time label once a second while the service is playing. The chain
	 * ends when the service stops playing or onStop clears seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else {
						// A position of -1 is passed on as is. ProgressBar clamps it to the
						// minimum, and the label shows "0:00".
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Schedule the next call
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				isLoggingEnabled();
			}
		}
	};

	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance. Once it is stored,
			// audioService enables the controls, the click handlers and the receivers.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Set up the UI.
			refreshPlaybackUi();
			isLoggingEnabled();

			// Start the blinker if playback of this playlist is paused.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			// If the service already holds a non-empty playlist with the same tracks, that
			// instance replaces the local one, since it carries the newer index and state. If the
			// service has no playlist or an empty one, it gets this screen's playlist. Otherwise
			// each side keeps its own.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service playlist if it holds the same tracks; it has the
					// more recent state.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setStartOnLoad(isCacheSyncEnabled());
						isCacheSyncEnabled();

						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Load the playlist into the service now.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartOnLoad(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();
				// A pending auto-play request is carried out here when the service connects after
				// the playlist was built.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps the old reference until onDestroy, and
			// playTrack uses serviceBound to decide to bind again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// While cacheService is null, the caching actions start AudioCacheService with intents
			// instead of calling it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Points the cache service at the shared "audio_cache.dat" file and passes this
			// screen's own cache file name to mergeAndDelete.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio548777_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
			isCacheSyncEnabled();
		}
	};

	/////////////////////////////
	// Audio Activity members

	// Constants

	private static final String PLAYLIST_NAME = "Audio548777/playlist_991331_245788_548777";
	private static final String PLAYLIST_FILENAME = "Audio548777_playlist.json";

	/**
	 * 86,400,000 ms is 24 hours, passed to the manager as the load age limit on a normal start and
	 * on restart.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	// Shared prefs

	private static final String PREF_AUDIO_ACTIVITY = "com.wellevex.judikacintakarenacinta.AudioActivity";

	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// Intent extras

	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	// Saved instance state support

	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String STATE_STATUS_TEXT = "StatusText";

	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Request codes
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Dialogs
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_LOADING_TRACK_INFO = 3;

	// Context menu groups
	private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_GROUP_ID_CACHED_ITEM = 12;
	private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY_DOWNLOADED_TRACK = 15;
	private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_ID_CLEAR = 18;
	private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;

	////////////////////////
	// Fields and state
	////////////////////////

	private static boolean toolbarEnabled = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	private LocalBroadcastManager broadcastManager;

	private boolean retainingInstance;

	private boolean autoPlayPending;
	/**
	 * -1 means no auto-play request; other values are the track index from the launch intent.
	 */
	private int autoPlayTrack = -1;

	int appLabelRes = -1;

	/**
	 * Track and request waiting on a permission answer, -1 when none is pending. They are set
	 * before any permission prompt and read after it returns.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private String statusText;

	// UI
	private int displayRotation = -1;

	// Audio service
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop. serviceBound becomes true only when
	 * the connection callback arrives.
	 */
	private boolean bindRequested = false;

	/**
	 * Cached view lookups. Most are refetched when null, and onStop nulls seekBar and titleView.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Audio caching service
	private CacheSyncTask cacheTask;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheApi cacheSession;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Get track info
	AudioItem pendingItem;
	InfoLoadTask infoTask;
	/**
	 * The stream URI that isNewStatusUri compares against; it is kept across recreation. volatile
	 * makes a write from a loader thread visible to the main thread.
	 */
	volatile String lastBadStatusUri;
	boolean showingTrackInfo;

	// Broadcast receivers
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// Playlist
	private boolean playlistExpandable;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Action Bar
	private MenuItem refreshItem;
	private boolean startProgressPending;
	/**
	 * needRefresh keeps the refresh menu item; startProgressPending holds a spinner request made
	 * before the menu existed.
	 */
	private boolean needRefresh;

	// Music controls
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current time view between visible and invisible. stopTitleBlink makes it
	 * visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);

				blinkVisible = !blinkVisible;
			}
		}
	});

	private Toast toast = null;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Created with the activity, so posted runnables run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Feature switches that decide which context menu entries appear and which selections are
	 * acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	private StreamMode streamMode = StreamMode.STREAM;

	/**
	 * Reconciles the cache service's records with the files on disk and with the service's
	 * playback state for each playlist item. Record changes set the returned flag, and
	 * onPostExecute uses it to decide whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio548777 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean updated = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean connected = NetworkState.isOnline();
				boolean wifi = NetworkState.isWifiConnected();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// The service's current item can match a row only when the service is playing
					// this playlist. Otherwise an empty item is used, which the rows do not match.
					AudioItem liveItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						final String key = item.uri;
						final boolean liveTrack = item.matches(liveItem);

						// Sync item with AudioCacheService if the item is already there.
						if (activity.cacheService.containsItem(key)) {
							final CacheItem cacheItem = activity.cacheService.getItem(key);

							if (cacheItem.downloaded) {
								// A record marked downloaded is kept only if the device is online
								// and the cached file exists. Otherwise the downloaded flag is
								// cleared.
								if (!(connected && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setItemDownloaded(key, false);
									updated = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
								if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(key, true);
								}
								else {
									activity.cacheService.setItemStatus(key, CacheItem.CacheItemStatus.NONE);
								}
								updated = true;
							}

							final CacheItem.CacheItemStatus status = cacheItem.status;
							// Queued items start downloading only on Wi-Fi. Live streams and items
							// that are not cacheable stay queued.
							if (wifi && status == CacheItem.CacheItemStatus.QUEUED) {
								if (item.isCacheable() && !item.trackType.isLive()) {
									activity.cacheService.download(item.uri);
								}
							}
							else if ((status == CacheItem.CacheItemStatus.PLAYING
									|| status == CacheItem.CacheItemStatus.STREAMING)
									&& (!isCurrentPlaylist || !liveTrack)) {
								activity.cacheService.setItemStatus(key, CacheItem.CacheItemStatus.STOPPED);
								updated = true;
							}
						}

						// The current track's record follows the player: STREAMING or PLAYING
						// while playing, PAUSED when paused. When the player is stopped the record
						// is left as it is and nothing is counted.
						if (isCurrentPlaylist && liveTrack) {
							if (activity.audioService.isPlaying()) {
								final CacheItem.CacheItemStatus state = (activity.audioService.isStreaming())
										? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING;
								activity.cacheService.setItemStatus(key, state);
							}
							else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.cacheService.setItemStatus(key, CacheItem.CacheItemStatus.PAUSED);
							}
							updated = true;
						}
					}
				}
				else {
					// Without a service only the download records are reconciled, by the same
					// rules as above, and playback status is left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						final String key = item.uri;

						// Sync item with AudioCacheService if the item is already there.
						if (activity.cacheService.containsItem(key)) {
							final CacheItem cacheItem = activity.cacheService.getItem(key);

							if (cacheItem.downloaded) {
								if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemDownloaded(key, false);
							}
							else {
								if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
									continue;
								}
								if (connected && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemDownloaded(key, true);
								}
								else {
									activity.cacheService.setItemStatus(key, CacheItem.CacheItemStatus.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only for a finished task that changed records, so rows show the
			// new download and playback markers.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
