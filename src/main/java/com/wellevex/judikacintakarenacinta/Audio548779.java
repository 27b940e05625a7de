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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the transport buttons. It is also the adapter's track
 * selection listener and context menu listener, which is why setupAdapter passes this three times.
 */
public class Audio548779 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.ContextMenuListener {
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the view while the dialog is showing, onPrepareDialog reapplies it after a post, and it is
     * reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold what the info dialog displays. They are filled by
     * setStreamTrackInfo, by the metadata callback or by the asset fallback in onPrepareDialog,
     * and a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the loading dialog is up. It is cleared when a result
     * arrives or loading is cancelled, and it is saved as a parcelable so a recreated activity
     * knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The background loader started by onPrepareDialog. It is kept so that cancelling the loading
     * dialog, or onDestroy, can cancel it with interruption.
     */
    InfoLoadTask infoTask;
    /**
     * A live stream uri that isNewStatusUri treats as not worth querying again. It is restored
     * from saved state, and being volatile, a write from another thread is seen by the thread that
     * prepares the dialog.
     */
    volatile String lastBadStatusUri;
    /**
     * True while the info dialog should be on screen. The OK button and cancel clear it.
     * onPrepareDialog fills nothing while it is false, and onCreate passes a max age of 0 to
     * loadPlaylist while it or a pending lookup is set.
     */
    boolean showingTrackInfo;
    /**
     * Ids for the managed dialogs created in onCreateDialog and shown or removed through
     * showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from the permission
     * request codes 1 to 3, which onRequestPermissionsResult uses to mean ringtone, notification
     * and alarm.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity and consulted in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private View trackInfoView;
    /**
     * Background color taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * True when the track list comes from the playlist manager (loaded from JSON or expanded)
     * rather than being built directly from resources. It decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * A one-shot request to play index 0 once both the playlist and the service exist. onCreate
     * sets it false, and setupAdapter and onServiceConnected clear it after acting.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * String resource of the app label, where -1 means it has not been looked up yet. It feeds the
     * fallback share text when there is nothing better to share.
     */
    int appLabelRes = -1;
    /**
     * The pending sound request across the permission dialog, the settings screen and the
     * permission callback. The request code is 1 for ringtone, 2 for notification or 3 for alarm,
     * the index is the track, and -1 in either means none; each exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Last text passed to setTrackTitle. It is kept even if the title view is missing, is saved
     * across recreation, and is compared with the no_track string to decide whether a new title
     * may overwrite it.
     */
    private String statusText;
    /**
     * Whether the options menu keeps the refresh item. It is only true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that showRefresh was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it. It is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * The activity's own playlist. After onServiceConnected or a load broadcast it may be the very
     * object the service holds, so changes to it can reach the service.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the previous one instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Placeholder tints that stay in effect until applyTheme runs at the end of onCreate and again
     * when the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by the connection callback, and bindPending is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both, so each bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches that gate both the context menu entries and the handling of those entries
     * in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareItem = true;
    /**
     * Visibility that the next blink tick will apply to the current time label.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the activity's thread. Dialog and UI
     * work from loader results goes through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * setupAdapter or by onServiceConnected, whichever finds both the playlist and the service
     * ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. On connect it shares or hands over the playlist and runs any
     * pending autoplay. On disconnect it only clears serviceBound, and the stale reference is
     * dropped in onDestroy.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object. The checks below allow for
            // get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Views are refreshed first, using whatever playlist the service holds at this moment.
            updateTrackViews();
            // The service is already paused on this playlist, so the time label resumes blinking
            // as it does after a pause broadcast.
            if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance, so the list shows the service's current index and
                    // state, and the adapter is rebound to it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same pair of calls follows every setPlaylist in this class: it
                        // resets the start index and turns off the start-on-load flag.
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no tracks yet, so it receives the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);
                }
                // An explicit track from the launching intent wins over autoPlayFirst. Both are
                // cleared, so autoplay happens at most once. Unlike setupAdapter, this path plays
                // without first checking whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are recomputed because getShuffleMode and getRepeatMode may now fall
            // back on the service or the adopted playlist.
            refreshModes();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it selects the cache file and hands the
     * activity-specific cache file to mergeAndDelete; on disconnect it clears the cache
     * references.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio548779_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService itself is not cleared here, so code that checks it for null can still
            // see the old instance after a disconnect.
            cacheApi = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkOn and then flips it, so the label alternates between visible
            // and invisible on every tick.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second to move the seek bar and the current time label. It
     * reschedules itself only while the service reports playing, so the loop ends by itself on
     * pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none. The bar is still given -1,
                    // which ProgressBar clamps to its minimum, and the label shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // postDelayed on the seek bar runs on the UI thread, so the view updates above
                    // are made there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Builds the share text for an item. Artist, album and year are joined with ", " in
     * parentheses after the title, and remote items get a space and the uri appended. Example:
     * title "Song", artist "A", album "B", no year, local file gives "Song (A, B)"; the same item
     * with a remote uri gives "Song (A, B) " plus the uri. With no title, the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // Each detail is appended only when non-empty, so there is never a leading or
                // doubled separator. With only an album, details is just the album.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = "";
                    if (hasArtist) {
                        details = item.artist;
                    }
                    if (hasAlbum) {
                        details = details.length() > 0 ? details + ", " + item.album : item.album;
                    }
                    if (hasYear) {
                        details = details.length() > 0 ? details + ", " + item.year : item.year;
                    }
                    title = title + " (" + details + ")";
                }
                // For remote items the uri is always appended, even when the title is empty, in
                // which case no separating space is added.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // The collected text, which may be empty, is placed into the listening_to format string.
        return getString(R.string.listening_to, text);
    }
    /**
     * Second step of a sound request, after write settings are allowed: it ensures the storage
     * permission and then applies the sound. The pending fields are set first because the
     * rationale dialog and onRequestPermissionsResult read them later. With the permission already
     * granted, type 1, 2 or 3 is applied at once, and any other type does nothing; either way the
     * pending state is cleared.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingRequestCode = type;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog is shown first. OK requests
            // the permission using the pending type as the request code, and Cancel or back clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult's case 1, 2 or 3 maps
                                        // straight back to the ringtone type.
                                        ActivityCompat.requestPermissions(Audio548779.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                        });
            } else {
                // No rationale is needed, so the permission is requested directly, again with the
                // type as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the direct path so a later settings-screen return cannot replay this
            // request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age.
     * The answer comes back as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes
     * the receiver expand the playlist from resources instead. onCreate passes 0 while track info
     * is showing or loading and one day otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.action.LOAD", null, this, Audio548779_PlaylistManager.class);
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME", "Audio548779_playlist.json");
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }
    private void setStreamTrackInfo(AudioItem item, AudioLoadResult result) {
        String shoutcastText;
        // Only the shared AudioLoadResult.empty() instance counts as "no result", because it is
        // compared by identity. A stream with a current song gets a title of "<item title>", a
        // blank line, then the song.
        if (result != null && result != AudioLoadResult.empty()) {
            // Uses the platform's line separator rather than a fixed newline.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + newline + newline + result.getStreamTitle() : item.title;
            // Five lines follow: an online or offline status (online when streamStatus is
            // non-zero), current and unique listeners, peak listeners, max listeners and bitrate,
            // each filled into its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            // With no stream result the dialog falls back to the item's own title and hides the
            // stream status section, because that field becomes empty.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream items have no artist, album or year here, so those sections are hidden. The
        // description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Clears the loader state at once, then posts the dialog switch to the handler, so removing
     * the loading dialog and showing the info dialog happen on the activity's thread in that
     * order.
     */
    void showTrackInfo(final AudioItem source, final AudioLoadResult result) {
        infoTask = null;
        pendingItem = null;
        // If the handler were null, nothing would be posted and the loading dialog would stay up.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    setStreamTrackInfo(source, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatusUri(source.uri);
                }
            });
        }
    }
    /**
     * Tints the shuffle indicator. SHUFFLE keeps the current drawable and tints it with
     * primaryColor; any other mode resets the plain shuffle icon and tints it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ((button != null)) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * updates the indicator, stores the mode and optionally shows a toast. Switching to SHUFFLE
     * reorders immediately. Switching to SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is updated separately because it may be a different object from
        // the activity's.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist that matches the activity's is not shuffled a second time
                // here; one that does not match gets its own shuffle.
                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if ((prefs != null)) {
            SharedPreferences.Editor editor = prefs.edit();
            if ((editor != null)) {
                // Stored as the enum name, which loadShuffleMode turns back with valueOf, so
                // renaming a ShuffleMode constant would make old stored values throw.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu-driven changes pass null, so they change the mode silently; the indicator button
        // passes a message.
        if ((toastMessage != null && toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    /**
     * Shows the repeat state on the indicator. OFF shows the repeat icon in secondaryColor,
     * ONE_TRACK shows the repeat-one icon in primaryColor, and ALL_TRACKS shows the repeat icon in
     * primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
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
    /**
     * Applies a repeat mode to the service and the activity's playlist, refreshes the indicator,
     * stores the mode under REPEAT_MODE and optionally shows a toast. Either target may be
     * missing; the stored value still changes, so getRepeatMode returns the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // commit writes synchronously, so a following getRepeatMode reads the new value.
        SharedPreferences prefs = getPrefs();
        if ((prefs != null)) {
            SharedPreferences.Editor editor = prefs.edit();
            if ((editor != null)) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null && toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    /**
     * Shows an OK/Cancel dialog. Both buttons share one click listener that tells them apart by
     * the which argument, and dismissing with back or outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * True only when the service exists and holds a playlist that isSameAs the activity's. Seek
     * bar updates, prev and next routing and every service broadcast are gated on this, so a
     * service playing another screen's playlist leaves this screen idle.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is requested and
     * the service is on this playlist. Buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean startPlaying) {
        boolean isPlaying = startPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((isPlaying ? View.GONE : View.VISIBLE));
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
        }
    }
    /**
     * Static and taking the activity so CacheSyncTask can call it. It needs a bound cache service
     * and a non-empty file name, then checks whether the file exists at the path the cache service
     * reports.
     */
    static boolean isCachedOnDisk(Audio548779 activity, String fileName) {
        return (activity.cacheService != null && fileName != null && fileName.length() > 0 && (new File(activity.cacheService.getFilePath(fileName)).exists()));
    }
    /**
     * Returns false for null and for the uri whose lookup is recorded in lastBadStatusUri.
     */
    private boolean isNewStatusUri(String uri) {
        return (uri != null && !uri.equals(lastBadStatusUri));
    }
    /**
     * Before API 23 there is no runtime grant for system settings, so writing is always allowed
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Opens the system screen for changing system settings. The answer returns through
     * onActivityResult with REQUEST_WRITE_SETTINGS, where the stored type and track resume the
     * request.
     */
    private void requestWriteSettings(int type, int track) {
        // Stored before the dialog so onActivityResult can resume the request after the settings
        // screen closes.
        pendingRequestCode = type;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the settings entry for this app's own package.
                                intent.setData(Uri.parse("package:com.wellevex.judikacintakarenacinta"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
                });
    }
    /**
     * Keeps the service in step with a freshly loaded playlist. If the service is playing some
     * third playlist, that playlist is left untouched. Otherwise the service always ends up
     * holding newPlaylist with startIndex 0.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist there is nothing to merge.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.reset();
            // If the service still holds the activity's previous playlist instance, the index
            // lookup is skipped and only the state is copied. Otherwise a service playlist that is
            // not the same as the new one belongs to something else and is left alone.
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                int oldIndex = servicePlaylist.getCurrentIndex();
                int newIndex = -1;
                // The service's own index is trusted only if it points at the item the service is
                // actually playing. Example: the service is at index 2 and its item 2 is the
                // current item, so the new playlist gets index 2. If the index is -1 or points
                // elsewhere, the current item is looked up in the new playlist, first as an item
                // and then by uri.
                if (oldIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        newIndex = newPlaylist.indexOf(currentItem);
                        if (newIndex == -1) {
                            newIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                } else {
                    newIndex = oldIndex;
                }
                // A lookup that fails leaves newIndex at -1, and then the new playlist keeps its
                // own current index.
                if (newPlaylist.isValidIndex(newIndex)) {
                    newPlaylist.setCurrentIndex(newIndex);
                }
            }
            // The playback state is copied whenever the service had a playlist, so the list can
            // show playing or paused on the new instance.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // The new playlist replaces the service's in every case that reaches here, including when
        // the service had none.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }
    /**
     * Ignores null or empty messages. The shared Toast is created on first use and then only has
     * its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ((toast != null)) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Derives the control colors and tints the play, pause, previous, next, title and time views
     * with primaryColor and the shuffle and repeat indicators with secondaryColor. A
     * foregroundColor of -1 means none was supplied: the primary text color of the toolbar theme
     * is used, and if that theme attribute does not resolve, primaryColor keeps its previous
     * value.
     */
    private void applyTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                foregroundColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.getTheme(this, themeId));
                primaryColor = foregroundColor;
            }
        } else {
            primaryColor = foregroundColor;
        }
        // secondaryColor starts as primaryColor and is replaced by the toolbar theme's secondary
        // text color when that theme resolves, with primaryColor passed along to that lookup.
        secondaryColor = primaryColor;
        int themeId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.getTheme(this, themeId), primaryColor);
        }

        // Views are looked up fresh rather than through the cached fields, so tinting works before
        // those fields are filled.
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }
    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not live, and, for the ringtone type, the device has a phone. Each failure shows
     * its own long toast. On success, SetRingtoneService is started with the item, the playlist
     * folder and the RingtoneManager type, and the result is broadcast back to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if (isStorageMounted()) {
            Playlist p = playlist;
            if (p != null) {
                AudioItem item = null;
                if ((p.isValidIndex(index))) {
                    item = p.getItem(index);
                }
                if ((item != null)) {
                    // The live and no-storage messages include getTypeLabel, which throws for
                    // anything but the three RingtoneManager types, so callers must pass one of
                    // those.
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony cannot take a ringtone, but notification and
                    // alarm sounds still go through.
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_FOLDER", p.folder);
                    intent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The label is looked up once and cached. onStop does not clear this cache, unlike titleView
     * and seekBar.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * Plays one track of this screen's playlist. The playlist's current index is set first, so it
     * moves even if the method then returns early because the adapter has no item at that index or
     * the service is not connected.
     */
    private void playTrack(int playIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(playIndex) : null);
        if (item == null || audioService == null) {
            return;
        }
        // The service gets the activity's playlist object before the PLAY intent is sent, so the
        // TRACK_INDEX extra refers to this list.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setStartOnLoad(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", playIndex);
        startService(intent);
        // Clearing the cached title view makes the next setTrackTitle look it up again.
        titleView = null;
        // If the connection is not up, the same intent is used to bind, and onServiceConnected
        // then refreshes the views; otherwise they are refreshed now.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateTrackViews();
        }
    }
    /**
     * Returns "audio_event", built by lowercasing the activity type and adding a suffix.
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps a RingtoneManager type to its label string, and throws IllegalArgumentException for any
     * other value.
     */
    private String getTypeLabel(int type) {
        int labelResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelResId);
    }
    /**
     * statusText is recorded even when the title view is missing, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * template carrying the key, the AUTOMATIC type, the stored modes and this class as owner is
     * placed in the manager's static slot, and the resource ids, file name and save flag travel in
     * the intent. The spinner is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio548779_PlaylistManager.class);
        // Unlike the non-expandable path in onCreate, withResources is not called on this
        // template; the resource arrays are passed by id in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio548779/playlist_991331_245788_548779";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio548779_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548779_track_files);
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548779_track_titles);
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548779_track_descriptions);
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548779_track_types);
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME", "Audio548779_playlist.json");
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, showRefresh only records the request for
        // onCreateOptionsMenu.
        showRefresh();
    }
    /**
     * Binds the current playlist to the list and then tries any pending autoplay. The adapter is
     * created only once, and later calls just swap its playlist, so the list's listeners stay this
     * activity.
     */
    private void setupAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548779));
        } else {
            // The existing adapter gets the new playlist, which may be null if none is loaded yet.
            TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the first fully visible row saved by saveScroll, or to row 0 if none was
        // saved.
        restoreScroll();
        if (playlist != null && audioService != null) {
            // Autoplay only starts when the service is stopped, or paused on some other playlist. A
            // paused copy of this same playlist is not restarted. If the playlist or service is
            // still null, the requests stay set for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is dropped even when playback was not started because
                // the service was already busy on this playlist.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so autoPlayFirst needs no reset.
                return;
            }
            // Reached after either request, so autoPlayFirst never survives a setupAdapter call
            // that had both a playlist and a service.
            autoPlayFirst = false;
        }
    }
    /**
     * Shuffle and repeat modes live in this named preference file, while scroll position and
     * player state go to the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.wellevex.judikacintakarenacinta.AudioActivity", MODE_PRIVATE);
    }
    /**
     * The stored repeat mode wins. loadRepeatMode falls back to OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks here apply only when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if ((prefs != null)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if ((prefs != null)) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }
    /**
     * Reads listIndex, defaulting to 0, and scrolls the layout manager there. It does nothing
     * before onCreate has created the layout manager.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ((prefs != null)) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Stores the first completely visible row, plus the playlist's playback state name and current
     * index when a playlist exists.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is completely visible (for example a single row taller than the screen),
            // position 0 is stored instead of NO_POSITION.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ((prefs != null)) {
                SharedPreferences.Editor editor = prefs.edit();
                if ((editor != null)) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Zeroes the seek bar and shows 0:00, looking up the bar if it is not cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager is
     * treated as a phone. Example: a tablet reporting PHONE_TYPE_NONE gets no ringtone entry in
     * the context menu, and setRingtone refuses the ringtone type.
     */
    private boolean hasPhone() {
        boolean result = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }
    /**
     * Only the MEDIA_MOUNTED state counts; read-only or removed storage returns false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshSpinning, so onCreateOptionsMenu replays the call once the item is found.
     */
    private void showRefresh() {
        if ((refreshItem != null)) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }
    /**
     * Collapses the refresh item if present and always clears the replay flag, so a later menu
     * rebuild does not show the spinner again.
     */
    private void hideRefresh() {
        if ((refreshItem != null)) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }
    /**
     * Rebuilds the player area from the service. While this playlist is the service's, it enables
     * the seek bar, sets its maximum to the duration, shows position and total time, starts the
     * once-a-second progress loop if playing, and attaches a seek listener. Otherwise it disables
     * and zeroes everything, shows no_track, stops blinking and redraws the list.
     */
    private void updateTrackViews() {
        // The seek bar is looked up again on every call because onStop clears the cached field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isCurrent = (audioService != null && isPlayingCurrent());
            if (isCurrent) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is applied only when there is no cached view, no text
                    // yet, or the no_track placeholder, so an error message or now-playing text
                    // already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // A position or duration of -1 means unknown and is shown as 0:00.
                    int currentPos = audioService.getPosition();
                    String positionText;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        positionText = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    String totalText;
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        totalText = TimeFormatter.format(totalTime);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTime(totalText);
                    // Each call while playing posts another progress tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // The service has no track, so only the bar is reset; the labels and title
                    // keep their text.
                    seekBar.setProgress(0);
                }
                // Only user drags are handled. The seek is sent only if the service is still on
                // this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // The bar is disabled so it cannot be dragged while another playlist, or none, is
                // playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so rows lose any playing marker the adapter derives from the
                // service state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Publishes the current playlist through the manager's static slot, then sends SAVE with the
     * JSON file name. The slot must be set before the intent is sent, because the manager reads
     * the playlist from it rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.action.SAVE", null, this, Audio548779_PlaylistManager.class);
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME", "Audio548779_playlist.json");
        Audio548779_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Redraws both indicators from the stored modes.
     */
    private void refreshModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    /**
     * Starts the time label blinking that stands for paused playback.
     */
    private void startBlinking() {
        if ((blinkTimer != null)) {
            blinkTimer.start();
        }
    }
    /**
     * Stops the blink timer and forces the label visible, so stopping during an invisible phase
     * does not leave it hidden. It does nothing until the time label has been looked up.
     */
    private void stopBlinking() {
        if ((blinkTimer != null && currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Handles the control buttons. Play pushes this playlist to the service and starts at the
     * playlist's current index (0 without a playlist). Previous and next go through the service
     * only while it plays this playlist; otherwise they just move the playlist's cursor and redraw
     * the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Without a connected service the press does nothing, as there is no queued start.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The list's current index decides the track, so a track picked with previous
                    // or next while stopped is the one that starts.
                    int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Routing to the service only for this playlist keeps these buttons from skipping
                // tracks in a playlist from another screen.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moves only the cursor; nothing plays until the play button is pressed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL mode is passed for a user-driven step, as opposed to the automatic
                    // advance at the end of a track.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: from ONE_TRACK a tap sets ALL_TRACKS and shows the repeating_all_songs
                // toast.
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
                }
            }
        }
    }
    /**
     * Negative indexes, such as the RecyclerView NO_POSITION value, are ignored; any other index
     * starts that track.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventKey();
        getActivityTitleForAnalytics();
    }
    /**
     * Builds the long-press menu for a track. Each entry's item id is the track index, which
     * onContextItemSelected reads back with getItemId, and its group id selects the action.
     * Nothing is added for an invalid index or a missing playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // The track info entry appears only when the item exists. Without an item the header falls
        // back to a generic title but the sound and share entries are still offered.
        if (playlist != null && (playlist.isValidIndex(trackIndex))) {
            AudioItem item = playlist.getItem(trackIndex);
            // Menu group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the feature switch and a phone, matching the check
            // setRingtone makes.
            if (allowRingtone && hasPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Dispatches a context action by group id, with the track index carried as the item id. Groups
     * 1 to 3 first make sure system settings can be written, then go through
     * setSoundWithPermission. Group 4 shares text and group 6 opens the track info flow. Groups 11
     * to 19 play, pause, stop, restart, download, cancel or delete cached files for that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track index, so the menu item is passed to the superclass.
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 4:
                    // When allowShare is false the case does nothing but still returns true below.
                    if (allowShare) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null) {
                                String msg = buildNowPlayingText(audioItem);
                                // If the built text is empty, the app name is shared instead.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getName(this, appLabelRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 1:
                    if (allowRingtone) {
                        // Write-settings access is checked first. Without it the request detours
                        // through the settings screen, and onActivityResult resumes it at
                        // setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, selectedIndex);
                        } else {
                            requestWriteSettings(1, selectedIndex);
                        }
                    }
                    break;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, selectedIndex);
                        } else {
                            requestWriteSettings(2, selectedIndex);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, selectedIndex);
                        } else {
                            requestWriteSettings(3, selectedIndex);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if ((audioItem != null)) {
                            // Storing the item and showing the loading dialog is enough:
                            // onPrepareDialog for that dialog picks up pendingItem and starts the
                            // right loader.
                            pendingItem = audioItem;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    break;
                // Both group ids start playback of the chosen track the same way a tap does.
                case 14:
                case 15:
                    playTrack(selectedIndex);
                    eventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean resetProgress = false;
                        // If the chosen track is the one loaded in the service, playback is sought
                        // to 0 and its saved progress is cleared. Otherwise only the cached
                        // progress is cleared, which needs the cache service. The list is redrawn
                        // only if one of these happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                            resetProgress = true;
                            audioService.startIndex = 0;
                            audioService.setStartOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.uriAt(selectedIndex), 0);
                            }
                        } else if (cacheService != null) {
                            resetProgress = true;
                            cacheService.setItemProgress(playlist.uriAt(selectedIndex), 0);
                        }
                        if (resetProgress) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Pause applies only when the chosen track is the service's current track in this
                // playlist; for any other row the action is swallowed.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.startIndex = 0;
                            audioService.setStartOnLoad(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Stop has the same guard as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.startIndex = 0;
                            audioService.setStartOnLoad(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Downloads the track and plays it when the download finishes. The PLAY intent
                // carries the track index, player type, playlist id, manager action prefix, title
                // and a pending intent that reloads the saved playlist, so playback can start even
                // if this activity is gone by then. Live streams and non-cacheable items are
                // skipped.
                case 11:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem autoPlayItem = playlist.getItem(selectedIndex);
                    if ((autoPlayItem != null && autoPlayItem.isCacheable() && !autoPlayItem.trackType.isLive())) {
                        // Each PendingIntent gets a fresh request code. With flags 0, getService
                        // hands back an existing PendingIntent when the request code and intent
                        // match, and extras do not count, so reusing a code could deliver an
                        // earlier track index.
                        int requestCode = IdGenerator.next();
                        Playlist pendingPlaylist = playlist;
                        String fileTitle = autoPlayItem.title;
                        Intent autoPlayIntent = new Intent("com.wellevex.judikacintakarenacinta.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", selectedIndex);
                        autoPlayIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
                        if (pendingPlaylist != null) {
                            autoPlayIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYLIST_ID", pendingPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYLIST_MANAGER_PREFIX", Audio548779_PlaylistManager.getActionPrefix());
                        if (fileTitle != null && !fileTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TITLE", fileTitle);
                        }
                        // The load intent is wrapped in its own PendingIntent with another fresh
                        // request code and nested inside the PLAY intent.
                        Intent playlistIntent = Audio548779_PlaylistManager.createLoadIntent(this, "Audio548779_playlist.json");
                        autoPlayIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if ((autoPlayPendingIntent != null)) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with the same uri and pending play intent starts the
                            // service.
                            AudioCacheService service = cacheService;
                            if (service != null) {
                                service.downloadFile(autoPlayItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                intent = new Intent("com.wellevex.judikacintakarenacinta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", autoPlayItem.uri);
                                intent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY", true);
                                intent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            eventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download only. It goes to the bound cache service if present, or else starts it
                // with AUTOPLAY set to false. Live and non-cacheable items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(selectedIndex);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.trackType.isLive()) {
                            if (cacheService == null) {
                                intent = new Intent("com.wellevex.judikacintakarenacinta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(downloadItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback as there
                    // is for download and delete.
                    if (!(playlist == null || cacheService == null)) {
                        AudioItem cancelItem = playlist.getItem(selectedIndex);
                        if ((cancelItem != null)) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Deletes the cached file for the track, through the bound service or a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(selectedIndex);
                        if ((deleteItem != null)) {
                            AudioCacheService service = cacheService;
                            if (service != null) {
                                service.deleteCachedFile(deleteItem.uri);
                            } else {
                                intent = new Intent("com.wellevex.judikacintakarenacinta.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups are passed on to the superclass rather than being reported
                // handled.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group reports handled, even when a guard inside it stopped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548779_activity_title);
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
    protected void onUserLeaveHint() {
    }

    /**
     * Loads the content ad into its layout after the superclass's delayed load has run.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns from the system write-settings screen. The result code is ignored and access is
     * checked again, since the user may have left the screen without changing anything.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set, so a request already cleared elsewhere is
                // not replayed.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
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
     * Sets up the screen in a fixed order: the controls stub is inflated and its buttons wired,
     * the list created, saved dialog and title state restored, and the autoplay extra read. Only
     * after that is the playlist source chosen, followed by volume, ad, rotation and theme.
     * setupAdapter and the restore steps expect recycler and layoutManager to exist, so the list
     * must be created first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed in onStart to register the receivers and in onStop
        // to unregister them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548779_activity_title);
        // The music controls live in a ViewStub, which is inflated here once per activity
        // instance.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated layout keeps the id of its own root,
            // which onToolbarSwatchReady later finds as R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up only if present in the inflated layout, so a layout without
        // some buttons still works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio548779.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio548779.this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio548779.this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio548779.this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(Audio548779.this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(Audio548779.this);
        }

        // The list is looked up without a null check, so the layout must contain it.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Looked up once and cached; it only matters for the share fallback.
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelRes(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the dialog, title and refresh state written by onSaveInstanceState, using the
        // same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track info lookup was running when the activity was torn down,
            // which also makes the playlist load below use a max age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is put back on screen at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if ((statusText != null)) {
                setTrackTitle(statusText);
            }
            // Restores a spinner request that had not reached the menu yet, for
            // onCreateOptionsMenu to replay.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if ((intent != null)) {
            // Defaults to -1, meaning no autoplay track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit track from the intent autoplays on this screen; autoPlayFirst starts
        // every creation off.
        autoPlayFirst = false;

        // If the manager is idle, this activity chooses the source itself. If it is busy, its
        // result will arrive as a broadcast to PlaylistManagerReceiver once onStart registers it.
        if (!Audio548779_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the resource arrays describe a playlist that needs expanding, given the
            // track types and files.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548779_track_types, R.array.Audio548779_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: during a plain launch the saved copy may be up to one day old; while
                // track info is shown or loading, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo)    ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored modes and bound to the list at once; no manager round trip is
                // needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio548779/playlist_991331_245788_548779";
                expander = expander.withResources(this,
                        R.array.Audio548779_track_files,
                        R.array.Audio548779_track_titles,
                        R.array.Audio548779_track_descriptions,
                        R.array.Audio548779_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                // The service is usually not connected yet, so any autoplay in setupAdapter waits
                // for onServiceConnected.
                setupAdapter();
            }
        } else {
            // On a fresh start the flags are worked out from the resources; after recreation the
            // saved values from above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548779_track_types, R.array.Audio548779_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress gets its spinner back.
            if (Audio548779_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation at creation time is recorded.
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyTheme derive the colors from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyTheme(-1);
    }
    /**
     * Creates the managed dialogs. The Activity caches each until removeDialog, and
     * onPrepareDialog runs before every show, so content is filled and loaders are started there
     * rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState find the text views and scroll view through it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear the flag, so onPrepareDialog stops
                                // refilling and the state saved across recreation no longer shows
                                // the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // An indeterminate progress dialog. Cancelling it with back stops the running loader.
            case DIALOG_LOADING_TRACK_INFO:
                String message = getString(R.string.getting_track_info);
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(message);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // The task, item and dialog are cleared only when a task is running.
                        // removeDialog makes the next show build a fresh dialog and run
                        // onPrepareDialog again.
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
    /**
     * Pins the share item as an always-shown action with its icon, or removes it when sharing is
     * hidden. The refresh item is kept and remembered only for expandable playlists, and any
     * spinner request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is assigned before showRefresh runs, so the replay expands the item instead
        // of just setting the flag again.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefresh();
            }
        } else {
            // With no refresh action, refreshItem is null, so showRefresh and hideRefresh only
            // update the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Cancels any info loader with interruption, clears the pending item, drops the service
     * reference so late callbacks see no service, and stops the blink timer before the superclass
     * tears down the activity.
     */
    @Override
    public void onDestroy() {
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
     * Handles the options menu. Refresh, share, stop and the goto item always report handled.
     * Repeat items report handled only when a playlist exists. Shuffle items change the mode but
     * leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows the no_current_track message.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before expanding, so the rebuilt list can restore
                // it in setupAdapter.
                saveScroll();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
                break;
            // Repeat changes from the menu are silent (null message) and need a playlist to report
            // handled, though setRepeatMode itself also works without one.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // The share text prefers what the service is playing; it falls back to the list's
            // current item and then to the app name.
            case R.id.share:
                handled = true;
                String msg = "";
                // The service's title is used unless it is the no_track placeholder. A remote
                // current item adds its uri, separated by a space when a title is already present.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    // Without a service track, the list's current item is described with artist,
                    // album, year and, for remote items, the uri.
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty message still shares something: the app name in the listening_to
                // format.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getName(this, appLabelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Sends STOP to the service when connected; the item counts as handled either way.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Saves the list position and player state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs just before they show. For the info dialog, each of the five
     * sections shows its heading, divider and text when its field is non-empty and hides all three
     * otherwise. For the loading dialog, it starts the loader that fits the pending item: stream
     * status for live items, file metadata for assets, and a page lookup for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled if the dialog should not be showing or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView text;
            View heading;
            View line;
            // The title is the only section that stays visible when empty, showing
            // track_has_no_title instead.
            text = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text.setText(trackInfoTitle);
                } else {
                    text.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist, album and year are empty for live streams, because setStreamTrackInfo clears
            // them, so those sections disappear for streams.
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // The stream status section shows only for live streams with a result, as other paths
            // set this field to an empty string.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // The description section is the one that restores the saved scroll offset.
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured would clamp the offset to 0.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            // Copied to a local because the callbacks below clear pendingItem but still need the
            // item.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried through AudioLoader. A uri equal to lastBadStatusUri is not
                // queried again and is shown with the shared empty result.
                if (item.trackType.isLive()) {
                    if (isNewStatusUri(item.uri)) {
                        pendingItem = item;
                        AudioLoader streamInfoTask = new AudioLoader(new Audio548779LoadCallback(this, item));
                        // The running task is stored so cancelling the loading dialog can stop it.
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A uri recorded in lastBadStatusUri goes straight to the info dialog with the
                    // empty result, which shows only the item's title and description.
                    showTrackInfo(item, AudioLoadResult.empty());
                    return;
                }
                // Re-stored so pendingItem still names the item while the metadata loader runs,
                // and onSaveInstanceState can save it.
                pendingItem = item;
                // Shared by the asset and page loaders. It clears loader state, removes the
                // loading dialog and shows the info dialog, preferring the loaded title and
                // falling back to the item's own title when the loaded one is null or empty.
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onMetadataLoaded(TrackInfo trackInfo) {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                        String title = (trackInfo != null) ? trackInfo.title : null;
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        // Artist, album and year come only from the loaded metadata. A null result
                        // hides those sections rather than using the item's fields.
                        trackInfoArtist = (trackInfo != null) ? trackInfo.artist : null;
                        trackInfoAlbum = (trackInfo != null) ? trackInfo.album : null;
                        trackInfoYear = (trackInfo != null) ? trackInfo.year : null;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Asset items are read through an AssetFileDescriptor; everything else goes to the
                // page-based loader with the uri.
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    infoTask = assetTask;
                    try {
                        // The asset path is the item's uri, prefixed with the playlist folder and
                        // a slash when a folder is set. Example: folder "tracks" and uri "a.mp3"
                        // open "tracks/a.mp3".
                        String path = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog is built from the item's own
                        // title, artist, album, year and description. This is posted so the dialog
                        // switch happens after onPrepareDialog has returned.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = item.artist;
                                    trackInfoAlbum = item.album;
                                    trackInfoYear = item.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // Non-asset, non-live items get their metadata through the page-based loader
                    // keyed by the uri.
                    HtmlMetadataTask htmlTask = new HtmlMetadataTask(listener);
                    infoTask = htmlTask;
                    htmlTask.execute(new String[]{item.uri});
                }
            } else if (handler != null) {
                // The loading dialog was prepared with no pending item, for example after the
                // lookup state was cleared, so an error runnable is posted instead of starting a
                // loader.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show, so the radio marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleClick = shuffleMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (shuffleClick != null) {
                    shuffleClick.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItemToCheck = repeatMenu.findItem(repeatId);
                if (repeatItemToCheck != null) {
                    repeatItemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Answers the storage permission request that setSoundWithPermission made with request code 1,
     * 2 or 3. If it was granted, the pending track is applied as that sound type. A denial does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type, so it maps straight to the RingtoneManager type
        // here.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including denials and codes handled by the superclass, so a
        // later settings-screen return cannot replay the request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Returning to a stopped screen refreshes only expandable playlists. If the manager last
     * expanded, it expands again; if it last saved, the saved copy is reloaded with a one-day max
     * age. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio548779_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the dialog, lookup and title state under the keys onCreate reads back. The info
     * dialog's scroll offset is read live from its view only while the dialog is showing;
     * otherwise the last stored offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a running lookup's item is saved, so a null pendingItem restores as no lookup.
        if ((pendingItem != null)) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the audio service if neither bound nor binding, registers the service, ringtone and
     * playlist receivers, and refreshes the player views. onStop unregisters and nulls the
     * receivers, so each start registers a fresh set and none is registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The stream mode preference is re-read on each start, so changes made on another screen
        // apply.
        streamMode = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action with player type 0 is used for the bind intent; binding alone, with
            // BIND_AUTO_CREATE, creates the service if needed.
            Intent intent = new Intent("com.wellevex.judikacintakarenacinta.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The receiver ignores every broadcast unless the service is on this playlist.
        if ((audioReceiver == null)) {
            IntentFilter filter = new IntentFilter("com.wellevex.judikacintakarenacinta.broadcast.STATE_CHANGED");
            filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if ((audioReceiver != null)) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if ((ringtoneReceiver == null)) {
            IntentFilter filter = new IntentFilter("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellevex.judikacintakarenacinta.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ((ringtoneReceiver != null)) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if ((playlistReceiver == null)) {
            IntentFilter filter = new IntentFilter("com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ((playlistReceiver != null)) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Views are refreshed right away. If the service is not connected yet, this shows the idle
        // state until onServiceConnected refreshes again.
        updateTrackViews();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service and unregisters all three receivers. It then drops the
     * cached title view and seek bar so the next start looks them up again, and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The isSavingOrExpanding check keeps a save from being queued on top of a running save or
        // expansion.
        if (playlistExpandable && !Audio548779_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if ((cacheTask != null)) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding when only a bind is pending is still required, because bindService has already
        // registered the connection.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if ((audioReceiver != null)) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ((ringtoneReceiver != null)) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ((playlistReceiver != null)) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // currentTimeView and totalTimeView keep their cached references; only the title and seek
        // bar are dropped here.
        titleView = null;
        seekBar = null;
        hideRefresh();
    }
    /**
     * A background of -1 leaves the controls bar untouched. The foreground, including -1, goes to
     * applyTheme, where -1 means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if ((bar != null)) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foregroundColor);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded playlist is taken from the
     * manager's static slot, given the stored modes, merged into the service, bound to the list
     * and reflected in the indicators. A failed load falls back to expanding from resources, and
     * an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // samePlaylist is computed before the playlist field is replaced, so it compares the
            // service with the old playlist. Moving that line below the assignment would change
            // the result.
            boolean samePlaylist;
            if ("com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or holds one equivalent to the old one; in
                // both cases it is handed the new instance below.
                samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The stored modes are applied to the incoming playlist, because the one written
                // to JSON may carry older values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is handed over through a static slot in the manager, not
                // through the broadcast.
                Playlist loadedPlaylist = Audio548779_PlaylistManager.getCurrentPlaylist();
                if ((loadedPlaylist != null)) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist may already give the service the new playlist; the
                    // samePlaylist step below covers the case of a service with no playlist, which
                    // mergePlaylist also handles, and then sets the same playlist again.
                    mergePlaylist(playlist);
                    setupAdapter();
                    refreshModes();
                    savePlaylist();
                    // audioService cannot be null here, because samePlaylist is only true when the
                    // service existed.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The player area is refreshed after the service has the new instance, so
                    // isPlayingCurrent compares the right objects.
                    updateTrackViews();
                    if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the playlist is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the load case, but without saving or refreshing the player
                // views.
                samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548779_PlaylistManager.getCurrentPlaylist();
                if ((loadedPlaylist != null)) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    setupAdapter();
                    refreshModes();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist was waiting in the slot.
                hideRefresh();
            } else if ("com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.wellevex.judikacintakarenacinta.Audio548779.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name. valueOf throws IllegalArgumentException on a
                // name PlaylistStatus does not have.
                String error = intent.getStringExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.STATUS");
                if ((error != null)) {
                    // Only ERROR_EXPANDING is acted on, by hiding the spinner; other error
                    // statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.wellevex.judikacintakarenacinta.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Receives the audio service's local broadcasts. Nothing is done unless the service is playing
     * this playlist, so broadcasts about other screens' playback never touch this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.wellevex.judikacintakarenacinta.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.STATE");
                intent.getIntExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name. A null or unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    // Playing refreshes the whole player area, which also restarts the progress
                    // loop, then shows pause and stops blinking.
                    case Playing:
                        updateTrackViews();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the bar where it is, shows play and starts blinking the time
                    // label.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    // Stopped zeroes the bar and time and shows play.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already reads no_track, so a stop does
                        // not wipe the placeholder.
                        if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the upcoming track's title and the pause button ahead of
                    // time and zeroes progress.
                    case Preparing:
                        if ((audioService != null)) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if ((seekBar != null)) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // The list is redrawn after every state change so row markers follow the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.wellevex.judikacintakarenacinta.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek reported by the service moves the bar and label directly, without
                // querying the service.
                if ((seekBar != null)) {
                    int seekPosition = intent.getIntExtra("com.wellevex.judikacintakarenacinta.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.wellevex.judikacintakarenacinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text shows no_track. Text arriving while the service is
                // stopped and a real title is shown is blanked, which keeps the cleared look set
                // by the Stopped case.
                String text = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.wellevex.judikacintakarenacinta.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.wellevex.judikacintakarenacinta.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; they stay there because updateTrackViews
                // only overwrites empty or no_track titles.
                String error = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.ERROR_MESSAGE");
                if ((error != null)) {
                    setTrackTitle(error);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * The owning activity, from which the task reads the playlist, cache service and audio
         * service.
         */
        Audio548779 activity;

        /**
         * Runs off the UI thread and returns whether any cache entry changed. Without a playlist
         * or cache service it changes nothing. The loop checks isCancelled before each item, so
         * cancelling stops it between items.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed = false;
            // Two variants follow: with a service, file checks are combined with play status
            // updates; without one, only file checks run.
            if ((activity.playlist != null && activity.cacheService != null)) {
                // Every existence check below requires being online, so offline an entry marked as
                // downloaded counts as missing and is unmarked.
                boolean online = NetworkState.isOnline();
                if ((activity.audioService != null)) {
                    // Play states are written only when the service is on this playlist. Otherwise
                    // playItem is the empty item, which is expected to match no row.
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if ((audioItem != null)) {
                            String uri = audioItem.uri;
                            // currentItem marks the row the service is playing, when it is playing
                            // this playlist.
                            boolean currentItem = audioItem.matches(playItem);
                            // Only items the cache already knows are checked against disk; unknown
                            // items skip to the play status step.
                            if ((activity.cacheService.containsItem(uri))) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry flagged downloaded whose file is gone is unflagged.
                                if (cacheItem.downloaded) {
                                    boolean exists = (online && isCachedOnDisk(activity, cacheItem.fileName));
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // Status DOWNLOADED without the flag is repaired in either
                                    // direction: if the file exists the flag is set, otherwise the
                                    // status goes back to NONE.
                                    boolean exists = (online && isCachedOnDisk(activity, cacheItem.fileName));
                                    if ((exists)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read from cacheItem as it was fetched at the top
                                // of this item.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued downloads are started again when online, still skipping
                                // live and non-cacheable items.
                                if (online && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playingCurrent || !currentItem)) {
                                    // An entry left PLAYING or STREAMING while it is not the
                                    // current item of this playlist is marked STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped or preparing service leaves the status untouched through the
                            // continue.
                            if (playingCurrent && currentItem) {
                                CacheItem.CacheItemStatus playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                // Written for every sync pass while the item plays, so changed is
                                // true on each such pass.
                                activity.cacheService.setItemStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the same two file checks run for each known item.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if ((audioItem != null)) {
                            String uri = audioItem.uri;
                            if ((activity.cacheService.containsItem(uri))) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = (online && isCachedOnDisk(activity, cacheItem.fileName));
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean exists = (online && isCachedOnDisk(activity, cacheItem.fileName));
                                    if ((exists)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
        /**
         * Runs on the UI thread with the result. The list is redrawn only if something changed and
         * the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            // The recycler is null-checked because the activity's views may not exist by the time
            // the task finishes.
            if (!isCancelled() && changed && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
}
