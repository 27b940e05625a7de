/*
 * Plays a list of audio tracks through a bound AudioService and mirrors the service's state into a
 * control panel, seek bar, title and track list. The list is either built synchronously from
 * resource arrays or, when expandable, loaded and expanded by Audio548782_PlaylistManager. The
 * manager's local broadcasts reach PlaylistManagerReceiver, and syncWithServicePlaylist reconciles
 * each loaded list with the service's list. Service broadcasts reach AudioServiceReceiver and are
 * acted on only while the service holds this screen's list. onStart binds the service and
 * registers the receivers and onStop undoes both, so live updates arrive only between those two
 * calls.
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
 * Activity class for the music player activity in the Audio module.
 */
public class Audio548782 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached, passing the string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. updateSeekBar
     * refreshes the title only when this is null or equals R.string.no_track. The Stopped state
     * clears the title only when this differs from that text. It survives recreation under the key
     * StatusText.
     */
    private String statusText;
    /**
     * Set true when a non-configuration instance is retained, and reset to false in onPause.
     */
    private boolean retainingInstance = false;

    /**
     * Toolbar background color from onToolbarSwatchReady, applied to the controls panel whenever
     * the reported color is not -1.
     */
    private int toolbarColor;

    /**
     * Local broadcast manager that onStart uses to register the three receivers and onStop uses to
     * unregister them. It only reaches receivers inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Service obtained in onServiceConnected. It stays set after onStop and after
     * onServiceDisconnected and is cleared only in onDestroy, so most methods test it for null
     * before use.
     */
    private AudioService audioService;
    /**
     * serviceBound and serviceBinding together guard binding. onStart binds only when both are
     * false, and playTrackAt sets serviceBinding when it binds. onStop unbinds when either is true
     * and then clears both. serviceBinding is not reset on connection, so it stays true until
     * onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Cache service reference set by cacheServiceConnection. CacheSyncTask and the cache context
     * actions call it directly when it is set; when it is null, the download and delete actions
     * start AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi cacheRequest;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks the label resource as not yet looked up. onCreate fills it from
     * AppInfo.getLabelRes, and both share paths use it for the fallback text that names the app.
     */
    int appLabelRes = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * True when the track arrays describe a list that the playlist manager must load or expand
     * rather than one built directly. It decides which path onCreate takes, whether onStop saves
     * and whether onRestart reloads, and it is kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection that has both a playlist and a service
     * plays row 0, unless an autoPlayTrack is pending, which takes precedence. onCreate resets it
     * to false.
     */
    private boolean pendingPlayFirst;
    /**
     * The list this screen shows. A LOADED or EXPANDED broadcast replaces it with the manager's
     * loaded list. In onServiceConnected it is replaced by the service's own instance when the two
     * are the same list, after which screen and service share one object.
     */
    private Playlist playlist;

    /**
     * Keeps the refresh item in the options menu. It is set for expandable lists and saved as
     * NeedRefreshAction.
     */
    private boolean needsRefresh;

    /**
     * Ringtone request waiting on a permission step: the request type (1 ringtone, 2 notification,
     * 3 alarm) and the row position. -1 in either field means nothing is pending. Both are cleared
     * on cancel, on the negative button, after every permission result and when the write-settings
     * screen returns without access.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Remembers that a refresh started before the options menu existed, so that
     * onCreateOptionsMenu expands the refresh item later. It is saved as
     * StartProgressWhenActionReady, so the indicator can be expanded again after recreation.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;

    /**
     * Phase flag for titleBlinker. Each tick shows or hides the current-time view according to its
     * value and then flips it.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which is the main thread. Dialog swaps after background lookups are
     * posted through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Row to play once both a playlist and a service exist, read from the AutoPlayTrack intent
     * extra; -1 means none. refreshList and onServiceConnected each consume it and reset it to -1,
     * so it is played at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Colors for active and inactive controls. The initial value holds only until applyThemeColors
     * runs at the end of onCreate. updateShuffleIndicator and updateRepeatIndicator pick between
     * the two colors by mode.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Feature switches. The first four decide which context menu entries onCreateContextMenu adds
     * and whether onContextItemSelected acts on them. shareAsAction pins the share item to the
     * toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Track info dialog state. showingTrackInfo and the trackInfo strings feed dialog 2 in
     * onPrepareDialog, and trackInfoScrollY holds the scroll position of the dialog's scroll view.
     * onSaveInstanceState saves these fields and onCreate restores them, so the dialog content
     * survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. A non-null value in saved state makes onCreate treat
     * a lookup as pending. showTrackInfo, cancelling dialog 3 and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. It is cancelled with interruption when dialog 3 is cancelled or the
     * activity is destroyed.
     */
    InfoLoadTask infoTask;
    /**
     * Uri that isNewStatusUri compares against before a live stream is queried, saved under
     * LastBad7Html. It is declared volatile, so a write on any thread is seen by later reads on
     * the main thread.
     */
    volatile String lastBadStatusUri;
    /**
     * Cache consistency task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver field is null while its receiver is unregistered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and nulls the
     * field, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Resolves the repeat mode from preferences first. getSavedRepeatMode returns OFF when the key
     * is absent and returns null only when getPrefs returns null, so the playlist and service
     * fallbacks are reached only without a preferences object. Example: with no stored value the
     * result is OFF even if the playlist holds ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
     * Same resolution order as getRepeatMode, applied to the shuffle mode: a stored value or
     * SEQUENTIAL from preferences, then the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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
    /**
     * The stored string goes through Playlist.RepeatMode.valueOf, so it must be the name of a
     * constant. setRepeatMode writes it with mode.name(), which keeps the two in step. Renaming a
     * constant would make an older stored value throw IllegalArgumentException here.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        return result;
    }
    /**
     * Reads the key PLAYLIST_MODE, which setShuffleMode writes. The same valueOf rule as in
     * getSavedRepeatMode applies.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        return result;
    }
    /**
     * Pushes the mode to the service and to the screen's list, recolors the indicator and persists
     * the mode with a synchronous commit, so the next getRepeatMode call reads the new value at
     * once. A null or empty message skips the toast, which lets the menu handlers change the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Applies the mode to both lists. Turning shuffle on reshuffles the screen's list. The
     * service's list is reshuffled only when there is no screen list or
     * audioServicePlaylist.matches(playlist) is false, so a service list that matches the screen's
     * is not shuffled a second time. Turning shuffle off only sets the mode field on each list.
     * The mode is then shown and committed under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Re-shuffle the Playlist, if shuffle is on.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // Re-shuffle the Playlist, if shuffle is on and the sequence doesn't match
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (
                        playlist == null  ||
                        !audioServicePlaylist.matches(playlist)
                        ) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * The pause button shows only when playback is reported and the service holds this screen's
     * list, so a service playing another list leaves the play button visible. Both buttons are
     * looked up on first use and then cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {

        boolean showingPause = isPlaying && isCurrentPlaylistPlaying();

        // Set play/pause button visibility
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text for one item. With a title, the album, artist and year that are
     * present follow it in parentheses, in that order and comma-separated. A remote item then has
     * its uri appended after a space. Example: title Song, no album, artist Ann and year 1999 give
     * Song (Ann, 1999). Without a title the uri is used, or an empty string. The result always
     * passes through R.string.listening_to, so it carries that template text even when the track
     * part is empty.
     */
    private String describeTrack(AudioItem playItem) {
        String title = "";
        if (playItem != null) {

            String trackTitle = playItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                String album = playItem.album;
                String artist = playItem.artist;
                String year = playItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title = trackTitle + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                else {
                    title = trackTitle;
                }
                if (playItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + playItem.uri;
                }
            }
            else {
                title = playItem.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Despite the name, it tests only that a service is bound and holds a list that isSameAs this
     * screen's list. A paused or stopped service on the same list also returns true. The
     * receivers, the seek bar and the play/pause logic all use it to decide whether service state
     * belongs to this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        // if the service is playing the same playlist as this screen is showing
        return  (
                audioService != null  &&
                        playlist != null  &&
                        playlist.isSameAs(audioService.getPlaylist())
        );
    }
    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or absent storage returns false, and
     * setAsRingtone then shows the no-storage message.
     */
    private static boolean isExternalStorageMounted() {
        // Check if external storage is writable
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // external storage is mounted
            return true;
        }
        return false;
    }
    /**
     * A null TelephonyManager counts as available; only a reported PHONE_TYPE_NONE returns false.
     * Both the ringtone context entry and setAsRingtone depend on this result.
     */
    private boolean isTelephonyAvailable() {
        // Audio data can only be set as a ringtone if the device has telephony services available.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23, write-settings access is granted at install time, so the method returns true.
     * From API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        // Check if the app has permission to write system settings
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    /**
     * First step of the ringtone chain, taken when the app cannot write system settings. The
     * pending pair is stored before the dialog opens so that it outlives the trip to the settings
     * screen. OK opens the per-package write-settings screen with request code 50, and
     * onActivityResult resumes with requestStoragePermissionAndSet if access was granted. Every
     * other outcome clears the pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        // Show a dialog explaining that the permission is needed.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.wellevex.judikacintakarenacinta"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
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
     * Second step of the ringtone chain. When storage permission is already granted, it sets the
     * sound at once and clears the pending pair. Otherwise it requests the permission, either
     * directly or after a rationale dialog, using the request type itself as the request code so
     * that onRequestPermissionsResult can tell which sound to set. The pair stays set until that
     * result arrives.
     */
    private void requestStoragePermissionAndSet(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        // Check if the permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the type set at the top
                                        // unless the dialog was dismissed.
                                        ActivityCompat.requestPermissions(
                                                Audio548782.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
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
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Request types 1, 2 and 3 map to ringtone, notification and alarm sounds
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * A single listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back presses and taps outside the dialog, which never reach the button
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancellistener)
                .create()
                .show();
    }
    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Updates the panel from service broadcasts. The STATE extra must be the name of a
     * PlaybackState constant, because it is passed to valueOf without a check. Preparing resets
     * the time to 0:00 and shows pause. Playing restarts seek updates, Paused starts blinking the
     * current time, and Stopped resets the bar. Every state change ends with an adapter refresh so
     * that the row markers follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio548782.this.isCurrentPlaylistPlaying()) {
                // The broadcast is not for this playlist. Don't handle it.
                return;
            }
            if ("com.wellevex.judikacintakarenacinta.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.STATE");

                intent.getIntExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTitleAndStopBlink();
                        if (Audio548782.this.seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showTitleAndStopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (Audio548782.this.seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio548782.this.seekBar != null) {
                            Audio548782.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTitleAndStopBlink();
                        // Only a real track title is cleared. A no_track message stays, so the
                        // panel does not go blank.
                        if (    statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.wellevex.judikacintakarenacinta.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio548782.this.seekBar != null) {
                    // The position goes onto the bar, whose maximum updateSeekBar set from
                    // getDuration, and onto the time label in TimeFormatter's format.
                    int currentPosition = intent.getIntExtra("com.wellevex.judikacintakarenacinta.extra.SEEK_POSITION", 0);
                    Audio548782.this.seekBar.setProgress(currentPosition);
                    Audio548782.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.wellevex.judikacintakarenacinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped is replaced by an empty string whenever the title already holds
                // something other than no_track, so a stopped player does not keep showing a track
                // name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (    statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.wellevex.judikacintakarenacinta.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.wellevex.judikacintakarenacinta.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.wellevex.judikacintakarenacinta.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's list, carry
     * over the resolved repeat and shuffle modes, reconcile it with the service and refresh the
     * rows. LOADED also saves the list, refreshes the seek bar and resumes blinking for a paused
     * service. EXPANDED hides the refresh indicator even when no list arrived. NOT_LOADED falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is reassigned below, so it compares the service
                // against the list shown until now. It is true only when a service is bound and
                // either has no playlist or already holds this screen's list. Only then is the
                // service switched to the loaded list with startIndex 0.
                boolean listsSynced = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before playlist is reassigned, and the loaded list's own
                // modes are then overwritten, so the stored preferences win over whatever the file
                // held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548782_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the adopted list back through the manager, using the same static
                    // handoff as every other save.
                    savePlaylist();
                    if (listsSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (    audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is rebuilt from the resource arrays,
                // which ends in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            }
            else if ("com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the LOADED branch. No save follows here, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean listsSynced = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548782_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (listsSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect: it stops the refresh indicator that expandPlaylist started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Makes the loaded playlist carry over what the service is already doing. A service list that
     * is this very list is left as is. A service list that isSameAs this one, differing only in
     * shuffle order and current item, lends its current index. A different service list makes the
     * method return before the service is touched. Every path that does not return early ends with
     * the loaded list as the service's playlist and startIndex 0.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // The service has a Playlist. Use the post-shuffle sequence from the service.
                Playlist.reset();
                // isIdentical is checked against the field playlist, not the parameter. Both
                // callers assign the loaded list to the field just before calling, so the two
                // usually name the same object.
                if (!audioServicePlaylist.isIdentical(playlist)) {
                    if (!audioServicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The current service playlist is the same as this one
                    // except for its shuffled sequences and currently playing item.
                    int result = audioServicePlaylist.getCurrentIndex();
                    // Example: the service's list reports current index 4, but its item 4 is not
                    // the service's current item. The current item is then looked up in the loaded
                    // list, first as an object with indexOf and then by uri. The result is -1 when
                    // neither lookup finds it or when the service has no current item.
                    if (    result == -1 ||
                            !AudioItem.isSameItem(
                                    audioServicePlaylist.getItem(result),
                                    audioService.getCurrentItem()
                            )) {
                        AudioItem servicePlaylistItem = audioService.getCurrentItem();
                        if (servicePlaylistItem != null) {
                            // See if the item is in the current playlist
                            result = loadedPlaylist.indexOf(servicePlaylistItem);
                            if (result == -1) {
                                // See if a matching uri is in the current playlist
                                result = loadedPlaylist.indexOfUri(servicePlaylistItem.uri);
                            }
                        }
                        else {
                            result = -1;
                        }
                    }
                    // A result of -1 or one outside the loaded list leaves that list's own current
                    // index untouched.
                    if (loadedPlaylist.isValidIndex(result)) {
                        // Copy the currently playing item.
                        loadedPlaylist.setCurrentIndex(result);
                    }
                }
                // Copied so that the rows can show the service's state. Every service list that
                // reaches this point gets it, including one identical to the screen's list.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Associate the Playlist with the service
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * When the menu is already built, the refresh item's action view is expanded and the flag is
     * cleared. Before the menu exists, the flag is set so that onCreateOptionsMenu expands the
     * item later.
     */
    private void showRefreshAction() {
        boolean needsStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsStart = false;
        }
        refreshInProgress = needsStart;
    }
    /**
     * Collapses the item if it exists and always clears the pending flag, so a stopped screen does
     * not expand the item again on its next menu build.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
    /**
     * Installs the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. Pending playback runs only when both a playlist and a service
     * exist. A pending autoPlayTrack is tried first and cleared whether or not it played;
     * otherwise pendingPlayFirst tries row 0. Without a service both stay pending for
     * onServiceConnected. Example: autoPlayTrack 2 with a stopped service plays row 2 and then
     * becomes -1.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null)
            trackList.setAdapter(new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio548782
            ));
        else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts when the service is stopped, or when it is paused on a different
                // playlist. A service paused on this same list is not restarted.
                if (
                        audioService.isStopped()
                                ||
                                ( audioService.isPaused() && !isSamePlaylist)
                        ) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!pendingPlayFirst) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (
                        audioService.isStopped()
                                ||
                                ( audioService.isPaused() && !isSamePlaylist)
                        ) {
                    playTrackAt(0);
                }
            }
            pendingPlayFirst = false;
        }
    }
    /**
     * Repeat and shuffle modes live in this named file. The list position lives in the
     * per-activity file returned by getPreferences, which is a separate file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.wellevex.judikacintakarenacinta.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Scrolls to the row that saveListPosition stored, or to the top when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * list's playback state and current index. It runs in onPause and before a manual refresh, so
     * the position survives both.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                // No items are fully visible.
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name()
                        );
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Finds the seek bar again on every call, because onStop nulls the field. When the service
     * holds this list and has a track, the bar's maximum becomes the duration, the two times are
     * filled in with -1 shown as 0:00, and progressUpdater is scheduled one second later if
     * playback is running. Otherwise the panel is reset to the no_track state. On the first
     * onStart the service is not yet connected, so the reset branch runs until onServiceConnected
     * calls this method again.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or the
                    // title is unset or no_track. An error text shown in the title is therefore
                    // not overwritten here.
                    if (    titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String currentTimeCaption;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeCaption = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeCaption = "0:00";
                    }
                    setCurrentTimeText(currentTimeCaption);
                    int duration = audioService.getDuration();
                    String totalTimeCaption;
                    if (duration != -1) {
                        totalTimeCaption = TimeFormatter.format(duration);
                    }
                    else {
                        totalTimeCaption = "0:00";
                    }
                    setTotalTimeText(totalTimeCaption);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. A drag by the user seeks the service
                // only when the service holds this list; otherwise only the time label follows the
                // thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            Audio548782.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTitleAndStopBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Looked up lazily because the controls come from an inflated stub. A missing view makes the
     * call do nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    /**
     * Same lazy lookup as setCurrentTimeText, applied to the total-time label.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
    /**
     * True for a non-null uri that differs from lastBadStatusUri. A null uri never counts as new.
     */
    private boolean isNewStatusUri(String uri) {
        return  (
                uri != null  &&
                        !uri.equals(lastBadStatusUri)
        );
    }
    /**
     * Reconciles cache entries with the screen's list off the main thread. Everything is read
     * through activity, which must be assigned before execute, because doInBackground dereferences
     * it at once. Each row is checked for a downloaded flag that no longer matches its file, for a
     * stale playing state and for a queued download. The row that the service is playing gets its
     * live status. The boolean result tells onPostExecute whether to redraw, and the loop tests
     * isCancelled on each row, so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio548782 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean anyUpdates = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Get the current connection status
                boolean isDataAllowed = NetworkState.isOnline();
                boolean isWifiConnected = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    // Get the currently playing item
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, the rows are matched against
                    // AudioItem.empty() instead of that list's current item.
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Update the cache items
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem itemAtIndex = activity.playlist.getItem(index);
                        if (itemAtIndex != null) {
                            String uri = itemAtIndex.uri;
                            boolean isCurrentItemPlaying = (itemAtIndex.matches(currentItem));
                            // Check the consistency of the cached status and the cache file presence
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // If the item is cached but its file is missing, clear its downloaded flag
                                if (cacheItem.downloaded) {
                                    // The flag survives only when data is allowed, the file name
                                    // is non-empty and the file exists at getFilePath; failing any
                                    // one of these clears it. Example: an item whose file is
                                    // present is still unflagged during a run in which
                                    // isDataAllowed is false.
                                    boolean requiredCaching    = ( isDataAllowed &&
                                            activity.audioCacheService != null  &&
                                            cacheItem.fileName != null  &&
                                            cacheItem.fileName.length() > 0  &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                    );
                                    if (!requiredCaching) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        anyUpdates = true;
                                    }
                                }
                                // If the item is marked as downloaded but its file is missing, mark it as none
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean requiredCaching    = ( isDataAllowed &&
                                            activity.audioCacheService != null  &&
                                            cacheItem.fileName != null  &&
                                            cacheItem.fileName.length() > 0  &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                    );
                                    // Here the status says DOWNLOADED but the flag is off. A
                                    // missing file resets the status to NONE and a present file
                                    // sets the flag back on; either way the run reports an update.
                                    if (!requiredCaching) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    anyUpdates = true;
                                }
                                // If the item is queued and Wi-Fi is available, start a download
                                CacheItem.CacheItemStatus cacheItemStatus = cacheItem.status;
                                // Downloads start only on Wi-Fi, and only for queued items that
                                // are cacheable and are not live streams.
                                if (    isWifiConnected  &&
                                        cacheItemStatus == CacheItem.CacheItemStatus.QUEUED  &&
                                        itemAtIndex.isCacheable()  &&
                                        !itemAtIndex.trackType.isLive()
                                        ) {
                                    activity.audioCacheService.download(itemAtIndex.uri);
                                }
                                // If the item is not being played but is marked as playing or streaming, mark it as stopped
                                else if (
                                        (cacheItemStatus == CacheItem.CacheItemStatus.PLAYING ||
                                                cacheItemStatus == CacheItem.CacheItemStatus.STREAMING)  &&
                                                (!isCurrentPlaylist || !isCurrentItemPlaying)
                                        ) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    anyUpdates = true;
                                }
                            }
                            // If this track is being played according to the audio service, update the cache item
                            if (isCurrentPlaylist && isCurrentItemPlaying) {
                                // The status follows the service: STREAMING or PLAYING while it
                                // plays, and PAUSED while it is paused. A stopped service leaves
                                // the entry as it is. The stale-state check above already skipped
                                // this row, because isCurrentItemPlaying holds for it.
                                CacheItem.CacheItemStatus status = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheItemStatus.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheItemStatus.PAUSED;
                                }
                                if (status != null) {
                                    activity.audioCacheService.setItemStatus(uri, status);
                                    anyUpdates = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Update the cache items
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem itemAtIndex = activity.playlist.getItem(index);
                        if (itemAtIndex != null) {
                            String uri = itemAtIndex.uri;
                            // Check the consistency of the cached status and the cache file presence
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // If the item is cached but its file is missing
                                if (cacheItem.downloaded) {
                                    boolean requiredCaching    = ( isDataAllowed &&
                                            activity.audioCacheService != null  &&
                                            cacheItem.fileName != null  &&
                                            cacheItem.fileName.length() > 0  &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                    );
                                    if (!requiredCaching) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        anyUpdates = true;
                                    }
                                }
                                // If the item is marked as downloaded but its file is missing
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // Clear the downloaded status
                                    boolean requiredCaching    = ( isDataAllowed &&
                                            activity.audioCacheService != null  &&
                                            cacheItem.fileName != null  &&
                                            cacheItem.fileName.length() > 0  &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                    );
                                    if (!requiredCaching) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    anyUpdates = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService localAudioCacheService = activity.audioCacheService;
            }
            return anyUpdates;
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // doInBackground returns an autoboxed boolean, so this cast holds. A cancelled task
            // skips the redraw.
            Boolean result = (Boolean) resultObj;
            if (!isCancelled()) {
                if (result && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value. Its callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(typeNameResId);
    }
    /**
     * Hands the list to the manager through the manager's static slot before starting the service,
     * so the list is already there when the SAVE intent is handled. The file name is the same one
     * that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.action.SAVE",
                null, this, Audio548782_PlaylistManager.class);
        intent.putExtra(
                "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME",
                "Audio548782_playlist.json"
        );
        Audio548782_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    /**
     * Shuffle on keeps the current drawable and tints it with the primary color. Sequential resets
     * the drawable and uses the secondary color. colorResId holds a color value, not a resource
     * id.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorResId = 0;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    colorResId = secondaryColor;
                    break;
                case SHUFFLE:
                    colorResId = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Repeat one uses the repeat-one drawable in the primary color, repeat all uses the plain
     * repeat drawable in the primary color, and off uses the plain drawable in the secondary
     * color. Any other mode gets the plain drawable in the secondary color and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorResId = 0;
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    colorResId = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicator.setColorFilter(
                            ThemeHelper.resolveColor(this, R.attr.colorPrimary)
                    );
                    colorResId = primaryColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    colorResId = secondaryColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Sets primaryColor from the given foreground, or from the toolbar theme's primary text color
     * when the argument is -1. With -1 and no toolbar theme, primaryColor keeps its previous
     * value. secondaryColor starts equal to primaryColor and, when a toolbar theme exists, comes
     * from its secondary text color. Controls and labels are tinted with the primary color; the
     * shuffle and repeat icons get the secondary color until their indicator updates recolor them
     * by mode.
     */
    private void applyThemeColors(int foregroundColor) {
        // -1 means: take the color from the toolbar theme
        if (foregroundColor == -1) {
            int toolbarThemeResId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                foregroundColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.getTheme(this, toolbarThemeResId));
                primaryColor = foregroundColor;
            }
        }
        else {
            primaryColor = foregroundColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.getTheme(this, toolbarThemeResId), primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(primaryColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(primaryColor);
        }
    }
    /**
     * Stops the blinker and leaves the current-time view visible, since the blinker may have
     * hidden it mid-cycle. Nothing happens until the time view has been looked up.
     */
    private void showTitleAndStopBlink() {
        if  (
                titleBlinker != null   &&
                        currentTimeView != null
                ) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * BlinkTimer drives the ticks. The Paused state starts it, and most other state changes stop
     * it through showTitleAndStopBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Refreshes the position and time once, then reposts itself on the seek bar one second later
     * while the service keeps playing. The chain ends once playback stops or the service or bar is
     * gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio548782.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * On connection the panel is refreshed, and a paused service on this list starts the blinker.
     * An empty or missing service list is replaced by this screen's list. An equal list is adopted
     * as the screen's own instance, keeping the service's order and current item, and is handed to
     * the adapter. A different non-empty list is left alone. Pending playback runs next, and the
     * indicators then show the resolved modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            updateSeekBar();
            if (    audioService != null &&
                    isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if  (
                        audioServicePlaylist == null  ||
                                audioServicePlaylist.size() == 0
                        ) {
                    // The service is not playing a Playlist. Associate the service with this one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);
                }
                else {
                    // The service is playing a Playlist.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Use the service's playlist instead.
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // A pending autoplay row wins over pendingPlayFirst. Unlike refreshList, this path
                // plays the row whatever state the service is in.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                }
                else if (pendingPlayFirst) {
                    playTrackAt(0);
                    pendingPlayFirst = false;
                }

            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is pointed at the shared cache file, and the per-screen file
     * named here is merged into it. Disconnection drops cacheRequest.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio548782_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };
    /**
     * Marks the row as current on the screen's list. When the adapter has an item at that row and
     * a service is bound, it hands the list to the service and starts a play intent carrying the
     * row index. titleView is cleared so that the next title update looks the view up again. When
     * the connection is not yet bound, the same intent is bound with BIND_AUTO_CREATE; otherwise
     * the seek bar refreshes at once. With no service, only the current index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartOnLoad(false);

            // Create an Intent for the audio service
            Intent audioIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass()
            );
            audioIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", position);
            Intent intent = audioIntent;
            startService(intent);

            // Start the service and bind to it, if it is not bound
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Checks, in this order, for mounted storage, a playlist, a valid row, a non-live item and,
     * for the ringtone type, telephony; each failure shows a toast and stops. When every check
     * passes, it starts SetRingtoneService with the item, the list folder and the type. The
     * outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if  (
                isExternalStorageMounted()
                ) {
            // External storage is mounted. Volume is writable.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Check the item type
                    if (item.trackType.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Check for a telephony when setting as a ringtone.
                    if (
                            !isTelephonyAvailable() &&
                                    ringtoneType == RingtoneManager.TYPE_RINGTONE
                            ) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra(
                            "com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_ITEM",
                            item
                    );
                    setRingtoneIntent.putExtra(
                            "com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder
                    );
                    setRingtoneIntent.putExtra(
                            "com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType
                    );
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            // External storage is not mounted. The user should enable external storage.
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }
    /**
     * Negative positions are ignored; any other position starts playback of that row.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        eventKey();
        getActivityTitleForAnalytics();
    }
    /**
     * Inflates the controls stub before any control is looked up, wires the panel buttons, sets up
     * the list and restores saved state. The playlist is then built from resources, loaded through
     * the manager or, when the manager is already busy, left to arrive by broadcast. Theme colors
     * are applied last, from the toolbar theme, until onToolbarSwatchReady supplies other colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548782_activity_title);

        // Set up play/pause button and titles
        ViewStub panelStub = (ViewStub) findViewById(R.id.music_controls);
        if (panelStub != null) {
            panelStub.setLayoutResource(R.layout.music_controls);
            panelStub.setInflatedId(View.NO_ID);
            View inflatedPanel = panelStub.inflate();
            if (inflatedPanel == null) {
                panelStub.setVisibility(View.GONE); // don't show the panel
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelRes(this);
        }
        boolean gettingTrackInfo;
        // Restores the track info and refresh state. gettingTrackInfo becomes true when dialog 2
        // was showing or a lookup was pending.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true; // to restore the pending task
            }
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlayFirst = false;
        // When the manager is already loading or expanding, no new request is sent, and the
        // pending broadcast delivers the list to the newly registered receiver.
        if (!Audio548782_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides whether the list is expandable. Expandable lists are loaded
            // from the saved file through the manager; others are built synchronously from the
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio548782_track_types,
                    R.array.Audio548782_track_files
            );
            if (playlistExpandable) {
                needsRefresh = true;
                // A saved file up to 24 hours old is normally accepted; when track info is showing
                // or pending, the limit passed is 0.
                long fileMaxAgeMillisecs = (
                        showingTrackInfo  ||
                                gettingTrackInfo
                ) ? 0L : 86400000L; // 24 hours
                loadPlaylist(fileMaxAgeMillisecs);
            } else {
                // The list is built synchronously here, before any service is bound, so
                // refreshList only shows it and any pending playback waits for onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio548782/playlist_991331_245788_548782";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this, R.array.Audio548782_track_files, R.array.Audio548782_track_titles,
                        R.array.Audio548782_track_descriptions, R.array.Audio548782_track_types
                );
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // With no saved state the flags are recomputed, and the refresh indicator is shown
            // while an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548782_track_types,
                        R.array.Audio548782_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio548782_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // redirect hardware buttons

        // Show the ad, if there is one
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live view only
     * while dialog 2 is showing; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStatusUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the track info dialog scroll position
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Save the activity callback state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548782_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Returns audio_event.
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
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
    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and a
     * request is pending, the chain continues with the storage step; otherwise the pending pair is
     * dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Routes panel taps by view id. Play hands this screen's list to the service and plays its
     * current index, or 0 when there is no list. Previous and next go to the service only while it
     * holds this list; otherwise they move the list's own current item and redraw. The repeat
     * button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        final int id = (view != null) ? view.getId() : -1;

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent audioIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass()
                );
                // Resuming uses the list's current index, which playTrackAt and the previous and
                // next buttons keep up to date.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                audioIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
                startService(audioIntent);

                eventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass()
                );
                startService(audioIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()
                );
                startService(audioIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent audioIntent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass()
                );
                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent audioIntent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass()
                );
                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * When shareAsAction holds, share is pinned to the toolbar with its icon; otherwise it is
     * removed. The refresh item is kept only for lists that need it, and it is expanded at once
     * when a refresh started before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean result = false;
        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }
    /**
     * Checks the submenu entries that match the resolved modes. Any repeat mode other than single
     * or all checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set repeat and shuffle modes
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSub = shuffleMenu.getSubMenu();
            if (shuffleSub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSub.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSub = repeatMenu.getSubMenu();
            if (repeatSub != null) {
                int checkedItem = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSub.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Handles the options menu. Refresh stores the scroll position before expanding the list
     * again. Share prefers the service's track title and adds the uri for a remote item. Without a
     * service track it describes the list's current item, and with neither it falls back to the
     * app name. Repeat entries act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();

                handled = true;
                break;
            case R.id.refresh:
            {
                saveListPosition();

                expandPlaylist();

                eventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share:
            {
                String title = "";
                if  (
                        audioService != null  &&
                                audioService.hasTrack()
                        ) {
                    String nowListeningText = audioService.getTrackTitle();
                    if  (
                            nowListeningText != null  &&
                                    nowListeningText.length() > 0  &&
                                    !nowListeningText.equals(getString(R.string.no_track))
                            ) {
                        title = getString(R.string.listening_to, nowListeningText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if  (
                            currentItem != null  &&
                                    currentItem.isRemote()
                            ) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }

                }
                else if  (
                        playlist != null  &&
                                playlist.getCurrentIndex() != -1
                        ) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = describeTrack(currentItem);
                }
                // Reached when the service has a track but its title is empty or no_track and the
                // item is not remote, or when nothing is current at all.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getName(this, appLabelRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent audioIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(audioIntent);
                }

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /**
     * Adds entries for the long-pressed row. The group id encodes the action and the item id
     * carries the row, which onContextItemSelected reads back. Group ids 1 to 3 double as the
     * request types of the ringtone chain. The ringtone entry needs telephony, and the track info
     * entry needs a non-null item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if  (
                playlist == null ||
                        !playlist.isValidIndex(position)
                ) {
            // Can apply an action only to a valid index in the Playlist.
            return;
        }

        final int groupTrackInfo      = 6;
        final int groupSetRingtone    = 1;
        final int groupSetNotification = 2;
        final int groupSetAlarm        = 3;
        final int groupShare            = 4;

        // Set the title
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(groupTrackInfo, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add a Ringtone menu item
        if (ringtoneEnabled && isTelephonyAvailable()) {
            menu.add(groupSetRingtone, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        // Add a Notification sound menu item
        if (notificationEnabled) {
            menu.add(groupSetNotification, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        // Add an Alarm sound menu item
        if (alarmEnabled) {
            menu.add(groupSetAlarm, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        // Add a share menu item
        if (shareEnabled) {
            menu.add(groupShare, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    /**
     * Dispatches on the group id and reads the row from the item id. An item id of -1 and any
     * unlisted group go to the superclass. Every listed group returns true, whether or not it
     * acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupTrackInfo              = 6;
        final int groupSetRingtone            = 1;
        final int groupSetNotification         = 2;
        final int groupSetAlarm                = 3;
        final int groupShare                    = 4;
        final int groupCacheDownloadPlay = 11;
        final int groupCacheDownload      = 12;
        final int groupCacheCancelDownload = 13;
        final int groupCachePlay          = 14;
        final int groupCachePlayNow      = 15;
        final int groupCachePause             = 16;
        final int groupCacheStop              = 17;
        final int groupCacheClear             = 18;
        final int groupCacheDelete            = 19;
        int group = item.getGroupId();
        switch (group) {
            default:
                return super.onContextItemSelected(item);

            // Showing dialog 3 triggers onPrepareDialog, which starts the lookup for pendingItem.
            case groupTrackInfo:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(id);
                    if (playItem != null) {
                        pendingItem = playItem;
                        showDialog(3);
                    }
                }
                break;
            // Each sound type enters the permission chain at the write-settings step when that
            // access is missing, and at the storage step otherwise.
            case groupSetRingtone:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(groupSetRingtone, id);
                    }
                    else {
                        requestWriteSettingsPermission(groupSetRingtone, id);
                    }
                }
                break;
            case groupSetNotification:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(groupSetNotification, id);
                    }
                    else {
                        requestWriteSettingsPermission(groupSetNotification, id);
                    }
                }
                break;
            case groupSetAlarm:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(groupSetAlarm, id);
                    }
                    else {
                        requestWriteSettingsPermission(groupSetAlarm, id);
                    }
                }
                break;
            case groupShare:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(id);
                        if (playItem != null) {
                            String description = describeTrack(playItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppInfo.getName(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Without a bound cache service the download is requested by an intent to
            // AudioCacheService with autoplay off; with one, the service is called directly.
            case groupCacheDownload:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(id);
                    if  (
                            playItem != null &&
                                    playItem.isCacheable() &&
                                    !playItem.trackType.isLive()
                            ) {
                        if (audioCacheService == null) {
                            Intent audioIntent = new Intent(
                                    "com.wellevex.judikacintakarenacinta.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class
                            );
                            audioIntent.putExtra(
                                    "com.wellevex.judikacintakarenacinta.extra.FROM_URI",
                                    playItem.uri
                            );
                            audioIntent.putExtra(
                                    "com.wellevex.judikacintakarenacinta.extra.AUTOPLAY",
                                    false
                            );
                            startService(audioIntent);
                        }
                        else {
                            audioCacheService.download(playItem.uri);
                        }
                    }
                }
                break;
            // Prepares playback to start after the download finishes. The play intent names the
            // row, the list id and the manager's action prefix, and it is wrapped in a
            // PendingIntent that is handed to the cache service. Each PendingIntent gets its own
            // request code from IdGenerator.next, because intents that differ only in their extras
            // would otherwise resolve to the same PendingIntent.
            case groupCacheDownloadPlay:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(id);
                    if  (
                            playItem != null &&
                                    playItem.isCacheable() &&
                                    !playItem.trackType.isLive()
                            ) {
                        int playerType = 0;
                        int requestCode = IdGenerator.next();

                        Playlist localPlaylist = playlist;
                        String title = playItem.title;
                        Intent playIntent = new Intent(
                                "com.wellevex.judikacintakarenacinta.audio.action.PLAY",
                                null, this, AudioService.class
                        );
                        int trackIndex = id;
                        playIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", playerType);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.wellevex.judikacintakarenacinta.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548782_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for the manager's load of
                        // the saved list file.
                        Intent getPlaylistIntent = Audio548782_PlaylistManager.createLoadIntent(
                                this, "Audio548782_playlist.json"
                        );
                        playIntent.putExtra(
                                "com.wellevex.judikacintakarenacinta.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        getPlaylistIntent,0
                                )
                        );
                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService == null) {
                                Intent audioIntent = new Intent(
                                        "com.wellevex.judikacintakarenacinta.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class
                                );
                                audioIntent.putExtra(
                                        "com.wellevex.judikacintakarenacinta.extra.FROM_URI",
                                        playItem.uri
                                );
                                audioIntent.putExtra(
                                        "com.wellevex.judikacintakarenacinta.extra.AUTOPLAY",
                                        true
                                );
                                audioIntent.putExtra(
                                        "com.wellevex.judikacintakarenacinta.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent
                                );
                                startService(audioIntent);
                            }
                            else {
                                audioCacheService.downloadFile(
                                        playItem.uri, false, true, autoPlayIntent
                                );
                            }
                            eventKey();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            case groupCacheCancelDownload:
                // Cancelling a download needs a bound cache service; without one, nothing happens.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem playItem = playlist.getItem(id);
                    if (playItem != null) {
                        audioCacheService.cancelDownload(playItem.uri);
                    }
                }
                break;
            // Both play groups start the row at once through playTrackAt.
            case groupCachePlay:
            case groupCachePlayNow:
                playTrackAt(id);
                eventKey();
                getActivityTitleForAnalytics();
                break;
            case groupCachePause:
                // Pause, stop and clear act only when the service holds this screen's list and
                // isCurrentIndex accepts the row.
                if  (
                        audioService != null &&
                                playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)
                        ) {
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);

                    Intent audioIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass()
                    );
                    startService(audioIntent);
                }
                break;
            case groupCacheStop:
                if  (
                        audioService != null &&
                                playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)
                        ) {
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);

                    Intent audioIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(audioIntent);
                }
                break;
            // Resets the stored progress of the row to 0. When the row is the current item of the
            // service's list, the service also seeks to 0, and the cache service is optional.
            // Otherwise the reset needs a cache service. The list redraws only when something was
            // reset.
            case groupCacheClear:
            {
                boolean found = false;
                if  (
                        audioService != null &&
                                playlist != null
                        ) {

                    boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                    if (
                            isActive &&
                                    playlist.isCurrentIndex(id)
                            ) {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.uriAt(id), 0);
                        }
                        found = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.uriAt(id), 0);
                        found = true;
                    }

                    if (found) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion uses the same fallback as download: an intent to AudioCacheService when no
            // cache service is bound, and a direct call otherwise.
            case groupCacheDelete:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(id);
                    if (playItem != null) {
                        if (audioCacheService == null) {
                            Intent audioIntent = new Intent(
                                    "com.wellevex.judikacintakarenacinta.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class
                            );
                            audioIntent.putExtra(
                                    "com.wellevex.judikacintakarenacinta.extra.FROM_URI",
                                    playItem.uri
                            );
                            startService(audioIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(playItem.uri);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * statusText is updated even when no title view exists, so saved state and later comparisons
     * see the latest text.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Dialog 2 shows track info. Its inflated view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState, and closing the dialog clears showingTrackInfo. Dialog 3 is the
     * indeterminate progress shown during a lookup. Cancelling it while a task is set cancels the
     * task and removes the dialog, so its next showing is built afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is refilled on every showing from the trackInfo fields, with the title falling back
     * to track_has_no_title. Artist, album, year, trackInfoShoutcast and description each show
     * their heading, line and text only when non-empty. The saved scroll offset is reapplied after
     * layout, and only when a description is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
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
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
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
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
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
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. With no item, the dialog is
            // removed on the next handler pass with a toast.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream is queried only when isNewStatusUri reports its uri as differing
                // from lastBadStatusUri. Otherwise the info dialog opens with an empty result.
                if (item.trackType.isLive()) {
                    if (isNewStatusUri(item.uri)) {
                        this.pendingItem = item;
                        AudioLoader.LoadCallback streamListener = new Audio548782LoadCallback(this, item);
                        AudioLoader streamTask = new AudioLoader(streamListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, AudioLoadResult.empty());
                    return;
                }
                this.pendingItem = item;
                // The tag tasks report through this listener on the main thread, where it swaps
                // dialog 3 for dialog 2.
                MetadataCallback tagListener = new Audio548782TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
                        // folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        // The info dialog then shows the item's own title and description.
                        if (handler != null) {
                            handler.post(new Audio548782TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are passed by uri to
                // HtmlMetadataTask.
                HtmlMetadataTask remoteTask = new HtmlMetadataTask(tagListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running info task is cancelled, the service reference dropped and the blinker
        // stopped before the superclass tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }
    /**
     * Saves the list position on every pause, so the scroll position is restored on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    /**
     * Request codes 1 to 3 are the ringtone types passed by requestStoragePermissionAndSet. The
     * row comes from pendingTrackIndex, not from the result. The pending pair is cleared after
     * every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Binds with the START action and BIND_AUTO_CREATE, which creates the service if needed;
     * serviceBinding stops a second bind before the first one connects. The three receivers are
     * registered here. updateSeekBar then shows the current state, or the reset panel until the
     * service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getStreamMode(this);

        if (    !serviceBound &&
                !serviceBinding) {
            serviceBinding = true;
            // Create the initial Intent for the audio service
            Intent audioIntent = new Intent("com.wellevex.judikacintakarenacinta.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra(
                    "com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE",
                    0
            );
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.wellevex.judikacintakarenacinta.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.wellevex.judikacintakarenacinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.wellevex.judikacintakarenacinta.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.wellevex.judikacintakarenacinta.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.wellevex.judikacintakarenacinta.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if  (
                    audioServiceReceiver != null
                    ) {
                broadcastManager.registerReceiver(audioServiceReceiver,statusIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.wellevex.judikacintakarenacinta.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if  (
                    ringtoneReceiver != null
                    ) {
                broadcastManager.registerReceiver(ringtoneReceiver,ringtoneIntentFilter);
            }
        }
        if  (
                playlistReceiver == null
                ) {
            IntentFilter intentFilter = new IntentFilter("com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if  (
                    playlistReceiver != null
                    ) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache task, unbinds, unregisters every receiver and drops cached views so that the next
     * start looks them up again. The refresh indicator is collapsed, and onRestart decides whether
     * to reload.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio548782_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            // stop receiving position updates from the service
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if  (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if  (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if  (playlistReceiver!= null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }
    /**
     * Runs only for expandable lists, and the manager's stored status picks the step. EXPANDED
     * expands from resources again, SAVED reloads a file up to 24 hours old, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio548782_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long fileMaxAgeMillisecs = 86400000L; // 24 hours
                loadPlaylist(fileMaxAgeMillisecs);
            }
        }
    }

    /**
     * A background of -1 leaves the panel color unchanged. The foreground goes to
     * applyThemeColors, where -1 again means the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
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
     * Starts a full rebuild through the manager. A list built from only the key, type, modes and
     * owner goes into the manager's static slot. The four resource array ids and the file name
     * travel in the intent, together with a request to save after expanding. The refresh indicator
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio548782_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio548782/playlist_991331_245788_548782";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio548782_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra(
                "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548782_track_files
        );
        intent.putExtra(
                "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548782_track_titles
        );
        intent.putExtra(
                "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548782_track_descriptions
        );
        intent.putExtra(
                "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548782_track_types
        );
        intent.putExtra(
                "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME",
                "Audio548782_playlist.json"
        );
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }
    /**
     * Asks the manager to load the saved list file if it is no older than maxAgeMillisecs. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.wellevex.judikacintakarenacinta.Audio548782.PlaylistManager.action.LOAD",
                null, this, Audio548782_PlaylistManager.class);

        intent.putExtra(
                "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME",
                "Audio548782_playlist.json"
        );

        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Called when a lookup finishes. The task and pending item are cleared at once, and the rest
     * runs on the handler's thread, where dialog 3 is removed and dialog 2 is filled and shown. A
     * real result, checked by identity against AudioLoadResult.empty(), adds the stream title and
     * builds a status block with online state, listener counts and bitrate. Otherwise only the
     * item's own title shows. Artist, album and year are set empty, so those sections are hidden.
     */
    void showTrackInfo(final AudioItem playItem, final AudioLoadResult loadResult) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String playItemTitle;
                    String playItemDescription;

                    if (loadResult != null && loadResult != AudioLoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: title Radio with stream title Live Set gives Radio, then a
                        // blank line, then Live Set.
                        playItemTitle =
                                (loadResult.getStreamTitle().length() > 0)
                                ? playItem.title + lineSeparator + lineSeparator + loadResult.getStreamTitle()
                                : playItem.title;

                        // Any non-zero streamStatus reads as online.
                        String status            = getString((loadResult.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners  = getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners);
                        String peakListeners     = getString(R.string.metadata_peak_listeners, loadResult.peakListeners);
                        String maxListeners      = getString(R.string.metadata_max_listeners, loadResult.maxListeners);
                        String bitrate           = getString(R.string.metadata_bitrate, loadResult.bitrate);
                        playItemDescription =
                                status                           + lineSeparator
                                        + currentListeners + lineSeparator
                                        + peakListeners    + lineSeparator
                                        + maxListeners     + lineSeparator
                                        + bitrate;
                    }
                    else {
                        playItemTitle = playItem.title;
                        playItemDescription = "";
                    }

                    trackInfoTitle = playItemTitle;
                    trackInfoShoutcast = playItemDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = playItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatusUri(playItem.uri);
                }
            });
        }
    }
}
