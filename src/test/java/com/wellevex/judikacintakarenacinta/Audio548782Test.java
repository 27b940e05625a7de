/*
 * Drives the Audio548782 screen under Robolectric as a user would. Each test opens it from the
 * launcher with the audio service bound, then taps rows, playback controls, the options menu and
 * row context menus, and checks views, toasts, started activities and the service's state. The
 * setup parks every AsyncTask in a list, so a test can look at the progress dialog before it runs
 * the queued work by hand. Every action that reaches playback is followed by runStartedServices
 * with the bound service before anything is asserted. The shared helpers such as row, text, click
 * and play come from ScreenTestSupport by static import.
 */
package com.wellevex.judikacintakarenacinta;

import static com.wellevex.judikacintakarenacinta.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio548782 screen as a person uses it, opened from the launcher with the playback service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio548782Test {
    /**
     * Loopback URL under which the track info tests register tags; they expect those tags on row
     * 2, the Remote tone, so this string has to be the source that row reads.
     */
    private static final String REMOTE_TRACK = "http://127.0.0.1:8765/remote.wav";

    /**
     * AsyncTasks queued by the setup's executor, in the order they were submitted; a test runs one
     * with remove(0).run() when it wants the background work done, and entries never run
     * otherwise.
     */
    private final List<Runnable> background = new ArrayList<>();
    private AudioService audioService;
    private ActivityController<Audio548782> controller;
    private Audio548782 screen;

    @Before
    public void openScreen() {
        // Must come before the screen opens, so that any AsyncTask it starts lands in background
        // instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The 5000 passed here is what the playback test reads back as the seek bar maximum and as
        // the total time 0:05.
        ScreenTestSupport.setMediaInfo(5000, 0);
        audioService = ScreenTestSupport.bindAudioService();
        // The controller is kept so that a test can later pause, stop, destroy or recreate this
        // same activity.
        controller = ScreenTestSupport.openFromLauncher(Audio548782.class);
        screen = controller.get();
    }

    /**
     * Picks an options item as a menu tap would, then calls runStartedServices with the bound
     * service so that the next assertion sees the state the choice produced.
     */
    private void chooseOption(int itemId) {
        menu(screen).performIdentifierAction(itemId, 0);
        ScreenTestSupport.runStartedServices(audioService);
    }

    /**
     * Context-menu counterpart of chooseOption, for the row at position and the entry titled by
     * titleResId.
     */
    private void chooseFromContextMenu(int position, int titleResId) {
        longPressAndSelect(row(screen, position), titleResId);
        ScreenTestSupport.runStartedServices(audioService);
    }

    /**
     * Takes the next started activity, fails unless its action is ACTION_SEND, and returns its
     * EXTRA_TEXT; each call consumes one intent, so every share needs its own call.
     */
    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleAndPlaylistAndUpLeadsBack() {
        assertEquals(screen.getString(R.string.Audio548782_activity_title), screen.getTitle().toString());
        // The playlist has three rows; the titles of the first and last rows fix their order.
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Tone 1", rowTitle(screen, 0));
        assertEquals("Remote tone", rowTitle(screen, 2));
        // Up is checked through the next started activity, which must be the launcher.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() {
        play(screen, audioService, 0);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 1", text(screen, R.id.track_title));
        // The duration of 5000 ms is formatted as minutes and seconds, giving 0:05.
        assertEquals("0:05", text(screen, R.id.time_total));
        // Only the playing row shows its indicator; the others are INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.row_playing_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 1).findViewById(R.id.row_playing_indicator).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // Calling the listener with fromUser true acts as a drag: 2000 moves the service to 2000
        // ms, and once the main looper runs, the current time reads 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, audioService.getPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        click(screen, audioService, R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks with a 500 ms step: it is hidden after the first
        // 500 ms and shown again after the next 500.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, audioService, R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, audioService, R.id.next);
        assertEquals("Tone 2", text(screen, R.id.track_title));
        click(screen, audioService, R.id.prev);
        assertEquals("Tone 1", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAreCheckedInTheMenuAndKeptForTheNextStart() {
        // Shuffle turns on with one toast. Repeat cycles with a toast at each step, first to the
        // current song and then to all songs, which is ALL_TRACKS in the service.
        click(screen, audioService, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, audioService, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(screen, audioService, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        // The menu then sets both modes directly, shuffle off and repeat to a single track,
        // replacing what the indicators chose.
        chooseOption(R.id.shuffle_mode_off);
        chooseOption(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        // The first screen is taken down fully before the second opens, so the checks below can
        // only come from the kept modes.
        controller.pause().stop().destroy();

        Audio548782 next = ScreenTestSupport.openFromLauncher(Audio548782.class).get();
        // Invalidating the menu and idling the looper prepares the menu again before its check
        // marks are read.
        next.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(menu(next).findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu(next).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void withShuffleOnATappedRowPlaysItsOwnTrack() {
        click(screen, audioService, R.id.indicator_shuffle);
        // With shuffle on, a tapped row still plays its own track: row 0 gives Tone 1 and row 1
        // gives Tone 2.
        play(screen, audioService, 0);
        assertEquals("Tone 1", text(screen, R.id.track_title));
        play(screen, audioService, 1);
        assertEquals("Tone 2", text(screen, R.id.track_title));
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackAndStops() {
        // This screen's options menu has no refresh item.
        assertNull(menu(screen).findItem(R.id.refresh));
        // Row 1 plays Tone 2, whose title is what fills the listening_to text.
        play(screen, audioService, 1);
        chooseOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone 2"), sharedText());
        chooseOption(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        chooseOption(R.id.stop);
        assertTrue(audioService.isStopped());
        // After the stop, the current time is back at 0:00.
        assertEquals("0:00", text(screen, R.id.time_current));
        // Stopped, the share names the list's current item.
        chooseOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone 2"), sharedText());
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsFound() {
        DataSource remote = DataSource.toDataSource(REMOTE_TRACK);
        // Title, artist and year are registered for the remote row's source, but no album is, so
        // the album field is expected GONE.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        chooseFromContextMenu(2, R.string.audio_context_menu_track_info);
        // Before the queued task runs, the latest dialog is a ProgressDialog and it is showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Running the one queued task and then the main looper lets its result close the progress
        // dialog and show the info dialog.
        background.remove(0).run();
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tagged title", text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A file served on this machine", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetWithoutTagsShowsTheItemsOwnText() {
        // Row 0 has no registered tags, so the dialog shows the item's own title and description
        // and hides the artist field.
        chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        background.remove(0).run();
        ShadowLooper.idleMainLooper();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone 1", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short low tone", text(info, R.id.description_text));
    }

    @Test
    public void setAsSoundsAskForPermissionsAndRefuseWithoutStorage() {
        // Storage is mounted first, because the notification case further down shows that the
        // set-as entries refuse without it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        chooseFromContextMenu(0, R.string.audio_context_menu_ringtone);
        // The permission request uses the sound type as its request code, so passing TYPE_RINGTONE
        // back routes the grant to the ringtone case.
        assertEquals(RingtoneManager.TYPE_RINGTONE, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Granting on the application and then calling onRequestPermissionsResult by hand plays
        // the system's answer; once the started services run, a default ringtone is set.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(RingtoneManager.TYPE_RINGTONE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ScreenTestSupport.runStartedServices(audioService);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Without the right to change system settings, the person is sent to grant it first.
        setWriteSettings(screen, AppOpsManager.MODE_ERRORED);
        // Row 1 as the alarm sound: with write settings refused, a dialog appears, and its
        // positive button starts the write-settings screen for a result.
        chooseFromContextMenu(1, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setWriteSettings(screen, AppOpsManager.MODE_ALLOWED);
        // Returning RESULT_OK after the right is allowed continues the pending alarm request,
        // which leaves a default alarm sound set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ScreenTestSupport.runStartedServices(audioService);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // With storage removed, the notification sound is refused with a toast naming it, and no
        // default notification sound is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chooseFromContextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // Without a phone, the ringtone entry is left out of the context menu, so its index is -1.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(-1, indexOf(contextMenu(row(screen, 0)).getListView(), R.string.audio_context_menu_ringtone));
    }

    @Test
    public void contextMenuSharesTheRow() {
        chooseFromContextMenu(1, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Tone 2"), sharedText());
    }

    @Test
    public void recreationKeepsTheStatusTextAndTheOpenTrackInfoDialogWithItsScrollPosition() {
        play(screen, audioService, 0);
        // The artist text is 80 lines of Artist, 80 copies of the seven characters Artist plus
        // newline, 560 characters, long enough for the info dialog to have something to scroll.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE_TRACK),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, new String(new char[80]).replace("\0", "Artist\n"));
        chooseFromContextMenu(2, R.string.audio_context_menu_track_info);
        background.remove(0).run();
        // The titles given are those of the row played, Tone 1, and of the row whose track info is
        // open, Remote tone.
        recreateShowingTrackInfo(controller, audioService, waitForTrackInfoDialog(), "Tone 1", "Remote tone");
    }
}
