/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService through
 * play, pause, stop, previous, next, seek, shuffle and repeat controls. onStart binds the player
 * service and registers three local broadcast receivers, and onStop undoes each of these, so every
 * started period of the screen is paired. The playlist is built straight from resource arrays, or,
 * when it is expandable, it is loaded or expanded by the Audio549193_PlaylistManager service,
 * which replies with broadcasts that PlaylistManagerReceiver applies through syncPlaylist and
 * refreshList. Service state broadcasts update the seek bar, the play/pause buttons and a blinking
 * time display, while shuffle and repeat modes are kept in shared preferences and read back ahead
 * of playlist or service values. Long-press actions set ringtones after the settings and storage
 * permission steps, share text, show track info through managed dialogs 2 and 3, and control the
 * audio cache service.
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
 * Implements the adapter's selection and context menu listeners, so TrackListAdapter calls back
 * into onTrackSelected and onCreateContextMenu with a row index that the rest of the class uses as
 * a playlist index.
 */
public class Audio549193 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it once, and the
     * share actions use it for the app-name fallback text.
     */
    int appLabelRes = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created in onCreate before any playlist is shown; refreshList, playTrack, updateControls and
     * the receivers read its adapter, and most of them dereference it without a null check.
     */
    protected RecyclerView recycler;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, kept only when needRefresh is true; startProgress and stopProgress
     * expand and collapse its action view, and it stays null until the options menu is built.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the refresh item existed; onCreateOptionsMenu replays
     * it through startProgress, and it is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists, because only those are rebuilt through the playlist manager.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open or about to open; the dialog's OK and cancel
     * handlers clear it, and it is saved so the dialog reappears after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's ScrollView; onSaveInstanceState reads it from the view and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2; applyTrackInfo or the metadata callback
     * fill them, onPrepareDialog hides each section whose string is null or empty, and all of them
     * are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for progress dialog 3; onPrepareDialog reads it to
     * choose a loader, and it is cleared once the info arrives or the load is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Together with pendingTrackIndex this carries a sound request across the permission prompts;
     * -1 means nothing is pending, and the code holds the menu group (1 ringtone, 2 notification,
     * 3 alarm), not the type that setAsSound expects.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * Cancelled and cleared in onStop so a running sync cannot outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * One Toast is reused by showToast, so quick taps on shuffle or repeat replace the message
     * instead of stacking several.
     */
    private Toast toast = null;
    /**
     * The running metadata loader; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoLoadTask infoTask;
    /**
     * Volatile because the AudioLoader error callback writes it, possibly off the main thread,
     * while isNewStatusUri reads it; it is saved under the key LastBad7Html.
     */
    volatile String lastBadStatusUri;
    /**
     * True when the playlist comes from the playlist manager's JSON file rather than directly from
     * the resource arrays; onRestart and onStop only talk to the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start track 0 once; both clear it after use so a
     * later rebind does not restart playback.
     */
    private boolean autoPlayOnStart;
    /**
     * Tint values for the control icons and texts; applyThemeColors replaces both with theme or
     * toolbar colors, and the shuffle and repeat icons switch between them to show whether a mode
     * is active.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set on connection, while serviceBinding marks a bind request still in
     * flight; onStart binds only when both are false, which prevents a second bindService call
     * before the first one connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which long-press entries are added and whether the matching actions run;
     * showShareMenu controls the toolbar share item instead.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareMenu = true;
    /**
     * Next visibility for the blinking current-time text; the blink runnable flips it on each
     * tick.
     */
    private boolean blinkOn = false;
    private int toolbarColor;
    /**
     * Created with the activity on the main thread, so runnables posted from loader callbacks run
     * on the main thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * The list this screen displays; it may be replaced by the service's matching instance in
     * onServiceConnected or by a newly loaded one in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the binder on connection and cleared in onDestroy; callers null-check it because
     * the bind finishes asynchronously after onStart.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * once by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only by cacheConnection; the cache actions fall back to starting AudioCacheService with
     * intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;

    // Audio Service controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text written to the title view; it is saved across recreation and compared with the
     * no_track placeholder to decide whether a new title may overwrite it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // currentTimeView is looked up lazily in setCurrentTime, so ticks before the first
            // time update do nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays; it reschedules itself only while
     * isPlaying is true, so a pause ends the chain and updateControls starts a new one.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as "0:00" instead of being formatted.
                    boolean seekSupported = position != -1;

                    if (seekSupported)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar ties the next tick to that view; onStop sets
                        // seekBar to null, so the next tick stops at the null check above.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private int lastRotation = -1;

    /**
     * Handles the player binding started in onStart or playTrack, and is the point where the
     * screen's playlist and the service's playlist are reconciled.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands back the service through its serviceReference; the result is still
            // null-checked below.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed first so they show the service's current state before the
            // playlists are reconciled.
            updateControls();

            // A paused service that holds this screen's playlist resumes the blinking time display
            // after a rebind.
            if ((audioService != null) && isPlaylistPlaying())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                // Set this instance's playlist unless the current player's playlist is identical.

                Playlist existingServicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist without starting playback, so binding alone
                // never plays anything.
                if ((existingServicePlaylist == null) || (existingServicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);
                }
                else
                {
                    // When the contents match, this screen adopts the service's own instance so
                    // both share one current index and playback state, and the adapter is pointed
                    // at it; a different playlist in the service is left playing untouched.
                    if (playlist.isSameAs(existingServicePlaylist))
                    {
                        playlist = existingServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);

                        TrackListAdapter adapter = (TrackListAdapter)recycler.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(existingServicePlaylist);
                        }
                    }
                }

                // A track requested by the launching intent wins over autoPlayOnStart; both are
                // cleared so the next connection does not play again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // Update indicators
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service; it stores the service, selects its current cache
     * file and folds an older per-screen cache file into it.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection()
         {
             @Override
             public final void onServiceConnected(ComponentName className, IBinder service)
             {
                 audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                 cacheBound = true;
                 // The current file is set before the merge so that the merged entries go into
                 // audio_cache.dat.
                 audioCacheService.setCurrentFile("audio_cache.dat");

                 // If old version of cache file exists, merge and delete
                 audioCacheService.mergeAndDelete("Audio549193_cache.dat");
             }

             @Override
             public final void onServiceDisconnected(ComponentName name)
             {
                 cacheBound = false;
                 cacheApi = null;
             }
         };

    /**
     * Builds the sharing text for one item: title with any of album, artist and year in
     * parentheses, plus the uri for remote items, all passed through the listening_to string. For
     * title "Song", no album, artist "A" and year "1999" the inner text is "Song (A, 1999)"; with
     * album "B" as well it is "Song (B, A, 1999)". Without a title the uri alone is used, and a
     * null item still formats an empty result.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    String text = title + " (";

                    if (hasAlbum)
                    {
                        text = text + album;

                        if (hasArtist)
                        {
                            text = text + ", " + artist;
                        }

                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            text = text + artist;

                            if (hasYear)
                            {
                                text = text + ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                text = text + year;
                            }
                        }
                    }

                    text = text + ")";

                    title = text;
                }

                // Remote items get their uri appended after a space so the shared text carries a
                // playable link.
                if (item.isRemote())
                {
                    // Stream
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                result = title;
            }
            else
            {
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Hands one track to SetRingtoneService with the item, its playlist folder and the type 1
     * (ringtone), 2 (notification) or 4 (alarm) that getTypeLabel accepts. Checks run in order:
     * external storage mounted, a playlist present, a valid index, not a live stream, and a
     * telephony-capable device for ringtones; each failure shows a toast instead.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if (isStorageMounted())
        {
            Playlist playlist = this.playlist;

            if (playlist != null)
            {
                // An out-of-range index gives null and the error toast rather than an exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null)
                {
                    if (item.trackType.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && (type == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Set as Ringtone, Notification Sound, or Alarm Sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The outcome comes back as a local broadcast handled by
                        // SetRingtoneReceiver.
                        intent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_ITEM", item);

                        String folder = playlist.folder;
                        intent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_FOLDER", folder);

                        intent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second permission step after WRITE_SETTINGS: makes sure WRITE_EXTERNAL_STORAGE is granted,
     * then calls setAsSound. The menu code doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound was asked for; the pending fields are filled
     * first so a prompt can resume the request later.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, the explanation dialog runs first; OK requests
            // the permission, while Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This will result in the onRequestPermissionsResult method being called
                                // (defined below).
                                ActivityCompat.requestPermissions(Audio549193.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // This will result in the onRequestPermissionsResult method being called
                // (defined below).
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Permission already granted
            switch (type)
            {
                // Menu code 3 maps to service type 4 (alarm); passing 3 to setAsSound would reach
                // the exception in getTypeLabel.
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }

            // The request finished synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio549193_playlist.json with the given maximum
     * age; onCreate and onRestart pass 86400000 ms (one day), and onCreate passes 0 when track
     * info is showing or loading. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.action.LOAD", null, this, Audio549193_PlaylistManager.class);
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME", "Audio549193_playlist.json");
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. A null or empty result leaves only the item
     * title; otherwise the stream title follows the item title after a blank line, and the
     * description lists status, current and unique listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are blanked so tags from a previously shown file do not appear.
     */
    private void applyTrackInfo(AudioItem item, AudioLoadResult result)
    {
        String description;

        // Compared by reference: only the exact instance returned by AudioLoadResult.empty() counts as
        // empty.
        if ((result == null) || (result == AudioLoadResult.empty()))
        {
            trackInfoTitle = item.title;
            description = "";
        }
        else
        {
            String newline = System.getProperty("line.separator");

            // An empty stream title keeps just the item title.
            trackInfoTitle = (result.getStreamTitle().length() <= 0) ? item.title : item.title + newline + newline + result.getStreamTitle();

            description =
                getString((result.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                getString(R.string.metadata_bitrate, result.bitrate);
        }

        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a loader callback, so the task fields are cleared at once and every
     * dialog call is posted to the main-thread handler. Inside the post the progress dialog 3 is
     * removed before dialog 2 is shown, and the scroll position is reset for the new content.
     */
    private void showTrackInfo(final AudioItem item, final AudioLoadResult result)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);

                        applyTrackInfo(item, result);

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        isNewStatusUri(item.uri);
                    }
                });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the primary color; SEQUENTIAL and any other value
     * use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (view != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, reshuffling
     * for SHUFFLE, then retints the icon, persists the mode and shows the optional toast. The
     * service's list is reshuffled only when it does not match the local one, so a shared list is
     * not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        Playlist local = playlist;

        if (local != null)
        {
            local.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                local.shuffle();
            }
        }

        Playlist service = (audioService != null) ? audioService.getPlaylist() : null;

        if (service != null)
        {
            service.shuffleMode = mode;
            boolean differentPlaylist = (local != null) ? !service.matches(local) : true;
            if (mode == Playlist.ShuffleMode.SHUFFLE && differentPlaylist)
            {
                service.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save shuffle mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                // getSavedShuffleMode reads this key back with valueOf, so only enum names may be
                // stored under it.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            int color;

            switch (mode)
            {
                // OFF uses the secondary color and the active modes the primary color; ONE_TRACK has
                // its own icon.
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist, retints the icon,
     * persists it under REPEAT_MODE and shows the optional toast; a null or empty message shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        Playlist local = playlist;

        if (local != null)
        {
            local.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save repeat mode
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only when playback is reported and the service holds this screen's
     * playlist; otherwise the play button shows. Buttons are looked up on first use and cached.
     */
    private void updatePlayPause(boolean playing)
    {
        boolean play = playing && isPlaylistPlaying();
        ImageButton view;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        view = playButton;
        if (view != null)
        {
            view.setVisibility(play ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        view = pauseButton;
        if (view != null)
        {
            view.setVisibility(play ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true only when the cache service is bound, the name is non-empty and the file exists
     * at the path the service gives for it.
     */
    private boolean isCachedFile(String cacheFileName)
    {
        boolean result = false;

        if (audioCacheService != null)
        {
            if ((cacheFileName != null) && (cacheFileName.length() > 0))
            {
                File file = new File(audioCacheService.getFilePath(cacheFileName));

                result = file.exists();
            }
        }

        return result;
    }

    /**
     * A null uri never counts as new; any other uri counts as new unless it equals
     * lastBadStatusUri.
     */
    private boolean isNewStatusUri(String uri)
    {
        // New if it differs from the last one recorded
        return ((uri != null) && (!uri.equals(lastBadStatusUri)));
    }

    /**
     * WRITE_SETTINGS cannot be granted with a runtime prompt, so OK opens the system screen for
     * this package with request code 50; onActivityResult resumes the pending request if access
     * was granted.
     */
    private void requestSettingsPermission(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.wellevex.judikacintakarenacinta"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Installs a freshly loaded playlist in the service while keeping its place. If the service's
     * list is not identical to the screen's list but holds the same tracks, the current index is
     * carried over, matched by item and then by uri; a service playing other tracks is left alone.
     * For example, when the service is on item X at index 3 and X sits at index 5 in the new list,
     * the new list's current index becomes 5.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            // Sync the current player playlist with the new playlist.
            // Then update the audio player.

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.reset();

                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        // The service is playing an unrelated playlist, so it keeps it.
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The old index is reused only while the item at that index is still the one
                    // the service is playing; otherwise the item is looked up again.
                    if ((currentIndex == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Match the prior current item in the new playlist.

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                // If item type changed, try matching with just uri
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Carrying the playback state lets rows and controls keep showing playing or
                // paused after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // A service with no playlist also takes the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text; the single Toast is created on first use and then only its text
     * changes.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means the toolbar theme's primary color is used. If the theme attribute cannot be
     * resolved, primaryColor keeps its previous value, which at first is the field default. The
     * secondary color falls back to primaryColor in the same case.
     */
    private void applyThemeColors(int foregroundColor)
    {
        // If -1 is passed, take the color from the toolbar theme
        int color = foregroundColor;

        if (color == -1)
        {
            int attrId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);

            if (attrId != 0)
            {
                color = ThemeHelper.getPrimaryTextColor(ThemeHelper.getTheme(this, attrId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = foregroundColor;
        }

        // The secondary color starts as the primary and is derived from the toolbar theme when
        // that attribute resolves; play, pause, previous, next, title and times get the primary
        // tint, and the shuffle and repeat icons get the secondary one until updateIndicators
        // retints them.
        secondaryColor = primaryColor;

        int attrId = ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme);

        if (attrId != 0)
        {
            secondaryColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.getTheme(this, attrId), primaryColor);
        }

        ImageView view;

        view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Accepts only the service types 1, 2 and 4; any other value, including menu code 3, throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        int labelId;

        switch (type)
        {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }

        return getString(labelId);
    }

    /**
     * Writes into the time_total view; callers pass the formatted duration or "0:00".
     */
    private void setCurrentTitle(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Records the text in statusText before showing it, so it survives recreation and can be
     * compared with the no_track placeholder.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /// <summary>
    /// Fires when the selected item changes.
    /// </summary>
    @Override
    public final void onTrackSelected(int index)
    {
        // Negative indexes from the adapter are ignored.
        if (index < 0)
            return;

        // Start playing it in background
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /// <summary>
    /// Fires when the user performs a long-press touch on an item.
    /// </summary>
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Each entry's item id is the row index and its group id selects the action: 6 track info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes both. An
        // invalid index adds nothing, and the ringtone entry also needs a device with telephony.
        Playlist playlist = this.playlist;

        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem selection = playlist.getItem(index);

                if (selection != null)
                {
                    menu.setHeaderTitle(selection.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtone && hasPhone())
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                if (showNotification)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                if (showAlarm)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                if (showShare)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio549193_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /// <summary>
    /// Handle toolbar color changes.
    /// </summary>
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /// <summary>
    /// Class names of the parent activities.
    /// </summary>
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The "material" argument is passed straight to the shared checker.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /// <summary>
    /// Fires when an activity's result is received.
    /// </summary>
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the return from the write-settings screen; if access is now granted
        // and a request is pending, it moves on to the storage permission step, otherwise the
        // pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Permission granted
                if (pendingRequestCode != -1)
                {
                    if (pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /// <summary>
    /// Fires when the user clicks a button that is assigned to this event listener.
    /// </summary>
    @Override
    public void onClick(View view)
    {
        // Play installs this screen's playlist in the service and sends the play action with its
        // current index, so pressing play moves the service onto this list even if it was playing
        // another. Previous and next go to the service only when it holds this playlist; otherwise
        // they just move the local current index and redraw the list.
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Resume playback
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause playback
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Skip to previous track

                if (isPlaylistPlaying())
                {
                    // isPlaylistPlaying is true only with a non-null service, so audioService is
                    // safe to use here.
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    // Audio service is not playing this playlist

                    if (playlist != null)
                    {
                        playlist.previous();

                        // Update list
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio549193.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Skip to next track

                if (isPlaylistPlaying())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    // Audio service is not playing this playlist

                    if (playlist != null)
                    {
                        // Advance current track
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        // Update list
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio549193.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on and toggles back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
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

    /// <summary>
    /// Fires when user selects an item from the list's context menu.
    /// </summary>
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track index set in onCreateContextMenu; -1 and unknown groups go to
        // the superclass, and every group handled here returns true.
        int itemId = menuItem.getItemId();

        if (itemId != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    {
                        // Ringtone
                        if (showRingtone)
                        {
                            // Sounds need WRITE_SETTINGS first; without it the settings screen is
                            // offered and the request resumes from onActivityResult.
                            if (canWriteSettings())
                            {
                                setSoundWithPermission(1, itemId);
                            }
                            else
                            {
                                requestSettingsPermission(1, itemId);
                            }
                        }
                    }
                    break;
                case 2:
                    {
                        // Notification sound
                        if (showNotification)
                        {
                            if (canWriteSettings())
                            {
                                setSoundWithPermission(2, itemId);
                            }
                            else
                            {
                                requestSettingsPermission(2, itemId);
                            }
                        }
                    }
                    break;
                case 3:
                    {
                        // Alarm sound
                        if (showAlarm)
                        {
                            if (canWriteSettings())
                            {
                                setSoundWithPermission(3, itemId);
                            }
                            else
                            {
                                requestSettingsPermission(3, itemId);
                            }
                        }
                    }
                    break;
                case 4:
                {
                    // Share
                    if (showShare)
                    {
                        AudioItem item;
                        Playlist playlist = this.playlist;
                        Intent intent = null;

                        if (playlist != null)
                        {
                            item = playlist.getItem(itemId);

                            if (item != null)
                            {
                                // Falls back to the app name when the described text is empty.
                                String trackName = describeItem(item);

                                if (trackName.length() == 0)
                                {
                                    trackName = getString(R.string.listening_to, AppInfo.getName(this, appLabelRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            }
                            else
                            {
                                Toast.makeText(Audio549193.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio549193.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                }
                    break;
                case 11:
                {
                    // Download and play
                    Playlist playlist = this.playlist;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        // Live streams and items that are not cacheable are skipped without any
                        // message.
                        if ((item != null) && item.isCacheable() && (!item.trackType.isLive()))
                        {
                            // Pass a PendingIntent as a callback after download completes, to
                            // start playing this single track.

                            // Use a different request code for each track, so the PendingIntent doesn't
                            // reuse the prior Intent.

                            int requestCode = IdGenerator.next();

                            Playlist localPlaylist = playlist;

                            // Create an Intent and extras for the PendingIntent
                            String title = item.title;
                            // The play intent carries what AudioService needs to start this track
                            // later on its own: track index, player type, playlist id, the
                            // manager's action prefix, the title and an intent that reloads the
                            // playlist file.
                            Intent intent = new Intent("com.wellevex.judikacintakarenacinta.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);

                            if (localPlaylist != null)
                            {
                                intent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYLIST_ID", localPlaylist.id);
                            }

                            intent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYLIST_MANAGER_PREFIX", Audio549193_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.wellevex.judikacintakarenacinta.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio549193_PlaylistManager.buildLoadIntent(this, "Audio549193_playlist.json");
                            // A fresh request code keeps this PendingIntent from matching and
                            // reusing one built for an earlier track.
                            intent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent callback = PendingIntent.getService(this, requestCode, intent, 0);

                            if (callback != null)
                            {
                                // Download and play one item from the playlist
                                if (audioCacheService != null)
                                {
                                    // A bound cache service downloads at once and fires the
                                    // callback on completion; otherwise the DOWNLOAD action starts
                                    // the service with the uri and callback as extras.
                                    audioCacheService.downloadFile(item.uri, false, true, callback);
                                }
                                else
                                {
                                    // Prepare for scheduled download
                                    Intent downloadIntent = new Intent("com.wellevex.judikacintakarenacinta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY_INTENT", callback);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    // Queue download
                    Playlist playlist = this.playlist;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        // Queueing needs a cacheable, non-live item; without a bound cache service
                        // the request goes out as a DOWNLOAD intent with AUTOPLAY false.
                        if ((item != null) && item.isCacheable() && (!item.trackType.isLive()))
                        {
                            if (audioCacheService == null)
                            {
                                // Prepare for scheduled download
                                Intent downloadIntent = new Intent("com.wellevex.judikacintakarenacinta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                            else
                            {
                                audioCacheService.download(item.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; otherwise nothing happens.
                case 13:
                {
                    // Cancel download
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the service holds this playlist and the chosen row is its
                // current track.
                case 16:
                {
                    // Pause without resetting position
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case 17:
                {
                    // Stop and reset position
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setStartOnLoad(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                // For the service's current track the position is sought to 0 and any saved
                // progress cleared; for any other track only the saved progress is cleared, which
                // needs a bound cache service. The list is redrawn only when something changed.
                case 18:
                {
                    // Reset position
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean updateList = false;

                        if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(itemId))
                        {
                            // Reset position without starting playback
                            audioService.startIndex = 0;
                            audioService.setStartOnLoad(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.uriAt(itemId), 0);
                            }
                            updateList = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.uriAt(itemId), 0);
                                updateList = true;
                            }
                        }

                        if (updateList)
                        {
                            // Update list
                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    // Delete cached file
                    Playlist playlist = this.playlist;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            // Without a bound cache service the deletion is sent as a DELETE
                            // intent carrying the uri.
                            if (audioCacheService == null)
                            {
                                // Prepare for scheduled deletion of cached file
                                Intent deleteIntent = new Intent("com.wellevex.judikacintakarenacinta.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", item.uri);

                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            // Use super menu handler
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /// <summary>
    /// Fires when the activity is being created.
    /// </summary>
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order of setup: inflate the controls stub, wire the click listeners, create the
        // RecyclerView, restore saved state, choose how the playlist is obtained, then set the
        // volume stream, ads and theme colors.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549193_activity_title);

        // Controls layout is inflated from a stub
        ViewStub stub = null;
        View view = null;

        stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout root keep the id its layout gives it.
            stub.setInflatedId(View.NO_ID);
            view = stub.inflate();

            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        ImageButton imageButton;
        imageButton = playButton;
        if (imageButton == null)
            imageButton = playButton = (ImageButton)findViewById(R.id.play);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = pauseButton;
        if (imageButton == null)
            imageButton = pauseButton = (ImageButton)findViewById(R.id.pause);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        view = (ImageButton)findViewById(R.id.prev);
        if (view != null)
        {
            view.setOnClickListener(this);
        }

        view = (ImageButton)findViewById(R.id.next);
        if (view != null)
        {
            view.setOnClickListener(this);
        }

        view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setOnClickListener(this);
        }

        view = (ImageButton)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setOnClickListener(this);
        }

        // The recycler is looked up and used without a null check, so the audio_main layout must
        // contain it.
        recycler = (RecyclerView)findViewById(R.id.recycler);

        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Cache the current app id, for quick access later
        if (appLabelRes == -1)
            appLabelRes = AppInfo.getLabelRes(this);

        // Set when the track info dialog is showing or being loaded
        boolean trackInfoActive;

        // Restores dialog content and flags; a restored pendingItem means a track info load was
        // interrupted, which also counts as track info being active.
        if (savedInstanceState != null)
        {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoActive = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status text before the service reconnects.
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = false;

        // When the manager is idle, an expandable playlist is loaded through the manager and shown
        // when its broadcast arrives; otherwise it is built here from the resource arrays with the
        // saved shuffle and repeat modes and shown at once.
        if (!Audio549193_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is worked out from the track types and track files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio549193_track_types, R.array.Audio549193_track_files);

            if (playlistExpandable)
            {
                // Refresh after load

                needRefresh = true;

                // Always refresh if the track info is involved
                loadPlaylist((!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same key is used in expandPlaylist, so both paths describe one playlist.
                expander.key = "Audio549193/playlist_991331_245788_549193";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio549193_track_files, R.array.Audio549193_track_titles, R.array.Audio549193_track_descriptions, R.array.Audio549193_track_types);
                tracks.type = Playlist.PlaylistType.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerName = getClass().getName();

                playlist = tracks.build();

                refreshList();
            }
        }
        else
        {
            // Recreated while a playlist load or expansion was in progress.

            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio549193_track_types, R.array.Audio549193_track_files);
            }

            // Recreated while the manager is busy: flags are recomputed only on a fresh start, and
            // an expansion in progress shows the progress indicator until PLAYLIST_EXPANDED or
            // ERROR arrives through the receiver registered in onStart.
            if (Audio549193_PlaylistManager.isExpanding(this))
            {
                startProgress();
            }
        }

        // So we can adjust the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks for colors from the toolbar theme; onToolbarSwatchReady may apply toolbar colors
        // later.
        applyThemeColors(-1);
    }

    /// <summary>
    /// Creates the track info and progress dialogs.
    /// </summary>
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track info view, inflated here and filled in onPrepareDialog each time
        // it is shown; dialog 3 is the indeterminate progress dialog, and showing it is what
        // starts the info loader.
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog =
                    builder.setTitle(R.string.track_info_dialog_title)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                         {
                             @Override
                             public final void onClick(DialogInterface dialog, int which)
                             {
                                 // The OK button and cancel both clear showingTrackInfo, so a
                                 // recreated screen does not reopen the dialog.
                                 showingTrackInfo = false;
                             }
                         })
                      .setOnCancelListener(new DialogInterface.OnCancelListener()
                         {
                             @Override
                             public final void onCancel(DialogInterface dialog)
                             {
                                 showingTrackInfo = false;
                             }
                         })
                      .create();
                break;

            case 3:
                {
                    // Getting track info
                    ProgressDialog progDialog = new ProgressDialog(this);

                    dialog = progDialog;
                    progDialog.setMessage(getString(R.string.getting_track_info));
                    progDialog.setIndeterminate(true);
                    progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            // Cancelling stops the loader and forgets the item; removeDialog drops
                            // the managed instance so it is not restored with the activity.
                            if (infoTask != null)
                            {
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

    /// <summary>
    /// Inflates the options menu.
    /// </summary>
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is pinned to the toolbar with its icon when enabled and removed
        // otherwise; the refresh item exists only when needRefresh is set, and a progress request
        // made before the menu existed is replayed here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload of onCreateOptionsMenu is supplied by AndromoActivity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /// <summary>
    /// Fires when the activity is being shut down.
    /// </summary>
    @Override
    public void onDestroy()
    {
        // Stops the info loader and the blink timer and drops the service reference before the
        // superclass tears down.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        blinkController.stop();

        super.onDestroy();
    }

    /// <summary>
    /// Fires when a menu item is selected.
    /// </summary>
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle items return false after acting, so the superclass also sees them; other unknown
        // items go to the superclass too.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh the current list
            case R.id.refresh:
                {
                    // The scroll position is saved before expanding, so restoreScroll can return
                    // to it after the rebuilt list arrives.
                    saveScrollAndState();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                {
                    // Share the current track, or the app's name.
                    String trackName = "";

                    // With a loaded track the service title is shared unless it is the no_track
                    // placeholder, plus the uri for remote items; otherwise the local current item
                    // is described, and an empty text falls back to the app name.
                    if ((audioService != null) && audioService.hasTrack())
                    {
                        String title = audioService.getTrackTitle();

                        if ((title != null) &&
                           (title.length() > 0) &&
                           (!title.equals(getString(R.string.no_track))))
                        {
                            trackName = getString(R.string.listening_to, title);
                        }

                        // If url, share the url
                        AudioItem audioItem = audioService.getCurrentItem();

                        if ((audioItem != null) && audioItem.isRemote())
                        {
                            if (trackName.length() > 0)
                            {
                                trackName += " ";
                            }

                            trackName += audioItem.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        trackName = describeItem(playlist.getCurrentItem());
                    }

                    if (trackName.length() == 0)
                    {
                        trackName = getString(R.string.listening_to, AppInfo.getName(this, appLabelRes));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, trackName);
                    startActivity(intent);

                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Reset playback position and pause
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /// <summary>
    /// Fires when the activity pauses; saves the scroll position and player state.
    /// </summary>
    @Override
    public void onPause()
    {
        // Saves the scroll position and the playlist state on every pause so onCreate and
        // refreshList can restore them.
        super.onPause();

        saveScrollAndState();
        retainingInstance = false;
    }

    /// <summary>
    /// Fires right before a dialog is displayed to the user.
    /// </summary>
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For dialog 2, each of artist, album, year, stream info and description shows its
        // heading, divider and text only when the string is non-empty; the title falls back to
        // track_has_no_title. For dialog 3 it starts the loader that suits pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView view;
                    View labelView;

                    view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (view != null)
                    {
                        view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View labelView2 = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (labelView2 != null)
                            labelView2.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (labelView2 != null)
                            labelView2.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    // Album
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    labelView2 = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (labelView2 != null)
                            labelView2.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (labelView2 != null)
                            labelView2.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    // Year
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    labelView2 = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (labelView2 != null)
                            labelView2.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (labelView2 != null)
                            labelView2.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    // Show shoutcast info (if any)
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    labelView2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (labelView2 != null)
                            labelView2.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (labelView2 != null)
                            labelView2.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    // Description
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    labelView2 = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (labelView2 != null)
                            labelView2.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Set to the last y position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the ScrollView has laid
                                // out the new description.
                                scrollView.post(new Runnable()
                                   {
                                       @Override
                                       public final void run()
                                       {
                                           scrollView.scrollTo(0, trackInfoScrollY);
                                       }
                                   });
                            }
                        }
                    }
                    else
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (labelView2 != null)
                            labelView2.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Live streams ask AudioLoader for their status page, assets are read with
            // AssetMetadataTask and other uris with HtmlMetadataTask; each path returns early, so
            // the fallback at the end runs only without a pending item.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.trackType.isLive())
                {
                    // A stream whose uri equals lastBadStatusUri is not fetched again; the dialog opens
                    // with the empty result instead.
                    if (isNewStatusUri(item.uri))
                    {
                        pendingItem = item;
                        // A successful load shows the info through showTrackInfo; the task is kept
                        // in infoTask so the dialog can cancel it.
                        AudioLoader loader = new AudioLoader(new AudioLoader.LoadCallback()
                        {
                            @Override
                            public void onLoaded(AudioLoadResult result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String message, int error)
                            {
                                // The uri whose status page failed is not fetched again.
                                lastBadStatusUri = message;
                            }
                        });
                        infoTask = loader;
                        loader.execute(new String[] { item.uri });
                        return;
                    }

                    // The empty result makes applyTrackInfo show the title only.
                    showTrackInfo(item, AudioLoadResult.empty());
                    return;
                }

                pendingItem = item;
                // Shared by the asset and URL loaders: it closes the progress dialog, uses the tag
                // title when present and the item title otherwise, clears the stream section, and
                // opens dialog 2.
                MetadataCallback callback = new MetadataCallback()
                {
                    @Override
                    public void onMetadataLoaded(TrackInfo trackInfo)
                    {
                        // A file that could not be read gives no tags.
                        String title = (trackInfo != null) ? trackInfo.title : null;
                        String album = (trackInfo != null) ? trackInfo.album : null;
                        String artist = (trackInfo != null) ? trackInfo.artist : null;
                        String year = (trackInfo != null) ? trackInfo.year : null;

                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);

                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if (item.isAsset())
                {
                    // Extract metadata from Asset
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    infoTask = assetTask;

                    try
                    {
                        String uri = item.uri;
                        // A screen re-created while its playlist still loads has no folder yet; if
                        // the uri alone does not open, the item's own title and description show.
                        String folder = (playlist != null) ? playlist.folder : null;
                        // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; an
                        // empty or null folder uses the uri alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;

                        // openFd throws IOException when the asset cannot be opened this way; that
                        // path shows the item's own info through an empty result.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                               {
                                   @Override
                                   public final void run()
                                   {
                                       showTrackInfo(item, AudioLoadResult.empty());
                                   }
                               });
                        }
                    }
                    return;
                }

                // Extract metadata from Url
                HtmlMetadataTask htmlTask = new HtmlMetadataTask(callback);
                infoTask = htmlTask;
                htmlTask.execute(new String[] { item.uri });
                return;
            }

            // Without a pending item, for example after a restore where no load was saved, the
            // progress dialog is removed in a later post rather than during its own preparation.
            if (handler != null)
            {
                handler.post(new Runnable()
                   {
                       @Override
                       public final void run()
                       {
                           // Dismiss progress dialog, since no track info is being loaded
                           removeDialog(3);
                       }
                   });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the current modes, read through getShuffleMode and
        // getRepeatMode so they agree with the saved preferences.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the menu code set by setSoundWithPermission; code 3 maps to alarm
        // type 4, and the pending request is cleared whatever the outcome, unknown codes included.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, 4);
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
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status expands again and a SAVED
        // status reloads the file with a one-day maximum age; other statuses do nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio549193_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll is read from the live view only while the track info dialog is showing;
     * otherwise no scroll value is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending item means a load was in flight; saving it makes onCreate force a reload and
        // reopen the progress dialog.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadStatusUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The stream mode preference is read again on every start.
        streamMode = PodcastPreferences.getStreamMode(this);

        // serviceBinding is set before bindService so a second onStart or playTrack does not bind
        // twice; both flags are reset in onStop.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.wellevex.judikacintakarenacinta.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only if onStop has cleared
        // it, so repeated starts never register twice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.wellevex.judikacintakarenacinta.broadcast.STATE_CHANGED");
            filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellevex.judikacintakarenacinta.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellevex.judikacintakarenacinta.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the bind completes, audioService is null, so this shows the idle controls.
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless it is already saving
        // or expanding that file.
        if (playlistExpandable && !Audio549193_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or still binding; both flags are reset so onStart binds again.
        if (serviceBound || serviceBinding)
        {
            // Unbinding while only binding also stops a connection still on its way.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next updateControls looks them up again; a null seekBar
        // also ends the progress polling chain.
        titleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 leaves the controls background as it is; the foreground value goes to
        // applyThemeColors, where -1 means theme colors.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // getSavedRepeatMode returns null only when getPrefs returns null, because a missing key
        // reads as OFF; only then do the playlist, the service and finally OFF supply the mode.
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: saved preference, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private SharedPreferences getPrefs()
    {
        // Shared preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // getPreferences file used for scroll state.
        return getSharedPreferences("com.wellevex.judikacintakarenacinta.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a name that is not a RepeatMode
            // constant; setRepeatMode writes only mode.name().
            result = Playlist.RepeatMode.valueOf(value);
        }

        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }

        return result;
    }

    private void saveScrollAndState()
    {
        if (layoutManager != null)
        {
            // Get the current scroll position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no row fully visible, as with an empty list) is saved as 0.
            if (listIndex == -1)
                listIndex = 0;

            // getPreferences is private to this activity, so the saved scroll position is restored
            // only by this screen's restoreScroll.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);

                    // Also save the playlist's player state
                    if (playlist != null)
                    {
                        // The playback state and current index are saved together with the scroll
                        // position.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // Current playlist is playing if it's the same as the one
        // in the audio service.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before API 23 WRITE_SETTINGS comes with installation, so no check is needed.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules
        // ringtones out.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startProgress()
    {
        // Expanding the refresh action view shows progress; without the item the request is kept
        // in progressPending for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Asks the manager to build the full playlist from the resource arrays and save it as JSON.
     * The expander's playlist, with current modes and the shared key, is handed over through
     * setLoadedPlaylist before the service starts; the result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist()
    {
        // Launch playlist handler to expand the playlist into a fully-loaded JSON file.
        Intent intent = new Intent("com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549193_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio549193/playlist_991331_245788_549193";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();

        Audio549193_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549193_track_files);
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549193_track_titles);
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549193_track_descriptions);
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549193_track_types);
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME", "Audio549193_playlist.json");
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startProgress();
    }

    private void stopProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even without a menu item so a later onCreateOptionsMenu does not restart
        // progress.
        progressPending = false;
    }

    /**
     * Brings the controls in line with the service: idle values when the service is missing or
     * holds another playlist, otherwise duration, position, title and play/pause state. The seek
     * bar is looked up on each call because onStop clears the cached one.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || !isPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPause(false);
                setCurrentTime("0:00");
                setCurrentTitle("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // An existing title is kept unless the view is not cached or the text is
                    // missing or the placeholder, so now-playing text from broadcasts is not
                    // overwritten.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getTrackTitle());

                    int position = audioService.getPosition();
                    String positionText;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTime(positionText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setCurrentTitle((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second polling only while the service is playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                     {
                         @Override
                         public final void onProgressChanged(SeekBar seeker, int progress, boolean fromTouch)
                         {
                             // Only user drags seek; setProgress calls from code report fromTouch
                             // as false, and a drag seeks the service only when it holds this
                             // playlist.
                             if (fromTouch && (audioService != null))
                             {
                                 if (isPlaylistPlaying())
                                 {
                                     audioService.seekTo(progress);
                                 }
                                 setCurrentTime(TimeFormatter.format(progress));
                             }
                         }

                         @Override
                         public final void onStartTrackingTouch(SeekBar seeker) {}

                         @Override
                         public final void onStopTrackingTouch(SeekBar seeker) {}
                     }
                    );

                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager takes the playlist through setLoadedPlaylist, which must be called before the
     * SAVE intent is sent; the result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.action.SAVE", null, this, Audio549193_PlaylistManager.class);
        intent.putExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.FILENAME", "Audio549193_playlist.json");
        Audio549193_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updateIndicators()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Creates the adapter on first use, passing this activity as context and both listeners, and
     * otherwise swaps in the current playlist, then restores the scroll. A requested track plays
     * only when the service is stopped, or paused on another playlist, so ongoing playback is
     * never interrupted; the request is consumed either way.
     */
    private void refreshList()
    {
        if (recycler == null)
        {
            return;
        }

        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549193));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)recycler.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // For example, a service paused on this same playlist keeps its place instead of
                // jumping to the requested track.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayOnStart)
                {
                    return;
                }

                boolean sameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    private void restoreScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // Restore scroll position
            int listIndex = prefs.getInt("listIndex", 0);

            // Scrolls to the first fully visible row saved by saveScrollAndState, or to row 0 when
            // none was saved.
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    private void stopBlinking()
    {
        // Stops the timer and leaves the time visible; nothing happens until the time view has
        // been looked up.
        if ((blinkController != null) && (currentTimeView != null))
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /// <summary>
    /// Fires the 'play' action on the audio service; starts playback of the item
    /// with the given index.
    /// </summary>
    private void playTrack(int index)
    {
        // Sets the local current index, then takes the item from the adapter, whose playlist
        // refreshList keeps equal to this one. The playlist is installed in the service on every
        // call before the play intent; titleView is dropped so updateControls shows the new title,
        // and an unbound service is bound so the controls update once it connects.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            // Always reset the playlist, so the correct track is loaded when reselecting
            // the current item after playing a different track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartOnLoad(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                // Binding here returns early; onServiceConnected calls updateControls once the
                // connection arrives.
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache service's records with the playlist in the background and redraws the
     * list if anything changed; owner must be set before execute. With a bound player it also
     * starts queued downloads and marks play status, and without one it only checks that
     * downloaded entries still have their files.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio549193 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Bring the cache service's registry in line with the playlist

            Playlist playlist = owner.playlist;
            boolean changed = false;

            if ((playlist != null) && (owner.audioCacheService != null))
            {
                boolean mobile = NetworkState.isOnline();
                boolean unmetered = NetworkState.isWifiConnected();

                if (owner.audioService != null)
                {
                    boolean sameAsService = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // AudioItem.empty() matches no playlist item, so when the service plays
                    // another list no item counts as current.
                    AudioItem serviceItem = sameAsService ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean sameAsCurrent = item.matches(serviceItem);

                            if (owner.audioCacheService.containsItem(itemUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);

                                // A downloaded flag is kept only while mobile is true and the
                                // cached file exists; an entry with status DOWNLOADED is promoted
                                // to the flag on the same test, or reset to NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    // Pinned items are kept, as long as their files are not missing.
                                    if (!(mobile && owner.isCachedFile(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setItemDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    if (mobile && owner.isCachedFile(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemDownloaded(itemUri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.NONE);
                                    }

                                    changed = true;
                                }

                                // The status is read from the entry fetched before the updates
                                // above.
                                CacheItem.CacheItemStatus state = cacheItem.status;

                                // Queued downloads start only when unmetered is true, and only for
                                // cacheable, non-live items.
                                if (unmetered && (state == CacheItem.CacheItemStatus.QUEUED))
                                {
                                    // Start queued downloads
                                    if (item.isCacheable() && !item.trackType.isLive())
                                    {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheItemStatus.PLAYING) || (state == CacheItem.CacheItemStatus.STREAMING)) && (!sameAsService || !sameAsCurrent))
                                {
                                    // Only the service's current item can be playing
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // PAUSED when paused, and keeps its status in any other state.
                            if (sameAsService && sameAsCurrent)
                            {
                                CacheItem.CacheItemStatus status;

                                if (owner.audioService.isPlaying())
                                {
                                    status = owner.audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING;
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    status = CacheItem.CacheItemStatus.PAUSED;
                                }

                                owner.audioCacheService.setItemStatus(itemUri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = owner.playlist.size();
                    changed = false;

                    // Without a player only the downloaded records are checked, by the same rules
                    // as above; items that are not in the registry, or neither flagged nor
                    // DOWNLOADED, are skipped.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String itemUri = item.uri;

                            if (owner.audioCacheService.containsItem(itemUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUri);

                                if (cacheItem.downloaded)
                                {
                                    if (mobile && owner.isCachedFile(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    owner.audioCacheService.setItemDownloaded(itemUri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (mobile && owner.isCachedFile(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemDownloaded(itemUri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {}

        @Override
        protected final void onPostExecute(Object resultObj)
        {
            // doInBackground returns a boolean, autoboxed to the Boolean read here.
            Boolean changed = (Boolean)resultObj;

            // Refresh display, if anything has changed.
            if (!isCancelled() && changed && (owner.recycler != null))
            {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist.
            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.wellevex.judikacintakarenacinta.broadcast.STATE_CHANGED".equals(event))
            {
                String stateName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.STATE");
                intent.getIntExtra("com.wellevex.judikacintakarenacinta.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the new title, shows the pause button and resets the time to
                    // zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            // Set the title text
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPause(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears a real title but keeps the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPause(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing runs updateControls, which sets the duration and restarts the
                    // progress polling.
                    case Playing:
                        updateControls();
                        updatePlayPause(true);
                        stopBlinking();
                        break;

                    // Paused leaves the position as it is and blinks the time.
                    case Paused:
                        updatePlayPause(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The list is redrawn so its rows follow the new playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.wellevex.judikacintakarenacinta.broadcast.POSITION_CHANGED".equals(event))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.wellevex.judikacintakarenacinta.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.wellevex.judikacintakarenacinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event))
            {
                String text = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder; when the service is stopped and a real
                // title is showing, the title is blanked instead.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && ((statusText != null) && !statusText.equals(getString(R.string.no_track))))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.wellevex.judikacintakarenacinta.broadcast.TRACK_CHANGED".equals(event))
            {
            }
            else if ("com.wellevex.judikacintakarenacinta.broadcast.ERROR".equals(event))
            {
                String error = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.ERROR_MESSAGE");

                // A service error message replaces the title text.
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();

            if ("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_SET".equals(event))
            {
            }
            else if ("com.wellevex.judikacintakarenacinta.SetRingtoneService.ERROR".equals(event))
            {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces this screen's one with
     * the current modes and is synced into the service, a missing saved file triggers an
     * expansion, and an ERROR_EXPANDING status stops the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String event = intent.getAction();

            if ("com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event))
            {
                // Update the service's playlist if it is playing the same one.
                AudioService service = audioService;
                // Decided before this.playlist is replaced, because the test compares the
                // service's list with the old one; a service with no playlist is always updated.
                boolean updateService = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().isSameAs(Audio549193.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Both branches take the playlist the manager left through getLoadedPlaylist; a
                // null result leaves the screen unchanged.
                Playlist newPlaylist = Audio549193_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    Audio549193.this.playlist = newPlaylist;
                    Audio549193.this.playlist.repeatMode = repeatMode;
                    Audio549193.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio549193.this.playlist);
                    refreshList();
                    updateIndicators();
                    // A loaded playlist goes straight back to the manager through savePlaylist.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(Audio549193.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // After the swap, a paused service on this playlist resumes the blinking time.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event))
            {
                expandPlaylist();
            }
            else if ("com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event))
            {
                // Update the service's playlist if it is playing the same one.
                AudioService service = audioService;
                // Same test as the loaded case, made before the expanded playlist replaces the
                // current one.
                boolean updateService = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().isSameAs(Audio549193.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio549193_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    Audio549193.this.playlist = newPlaylist;
                    Audio549193.this.playlist.repeatMode = repeatMode;
                    Audio549193.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio549193.this.playlist);
                    refreshList();
                    updateIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(Audio549193.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress indicator stops even when no playlist came back.
                stopProgress();
            }
            else if ("com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event))
            {
            }
            else if ("com.wellevex.judikacintakarenacinta.Audio549193.PlaylistManager.broadcast.ERROR".equals(event))
            {
                String statusString = intent.getStringExtra("com.wellevex.judikacintakarenacinta.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
