/*
 * Tests one screen whose playlist holds two tones and a live stream. Before each test, media info
 * is set, the playback service is bound and the screen is opened from the launcher. Alongside the
 * usual checks of playback controls, kept modes, menus and sound setting, it covers what is
 * special to the stream. That means the track info of a stream that cannot be reached, and
 * refusing to set the stream as a sound. Every helper that acts is passed the bound service, and
 * tests read its state, the screen's views, its toasts and the intents it starts.
 */
package com.wellevex.judikacintakarenacinta;

import static com.wellevex.judikacintakarenacinta.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The 548779 screen (two tones and a live stream) opened from the launcher with the playback
 * service bound: each job as a person does it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio548779Test {

    private AudioService audioService;
    /**
     * Typed to Audio548779 so that tests can read screen fields such as lastBadStatusUri without a
     * cast.
     */
    private ActivityController<Audio548779> controller;
    private Audio548779 screen;

    @Before
    public void openScreen() {
        // 8000 comes back as the total time "0:08" once a tone plays.
        ScreenTestSupport.setMediaInfo(8000, 0);
        audioService = ScreenTestSupport.bindAudioService();
        controller = ScreenTestSupport.openFromLauncher(Audio548779.class);
        screen = controller.get();
    }

    @Test
    public void opensWithTitleAndPlaylistAndUpLeadsBack() {
        assertEquals("Playlist 4", screen.getTitle().toString());
        // Three rows: Tone 1 and Tone 2, then the stream at index 2.
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Live stream", rowTitle(screen, 2));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingRowPlaysItAndTheControlsWork() {
        play(screen, audioService, 0);
        assertTrue(audioService.isPlaying());
        assertEquals("Tone 1", text(screen, R.id.track_title));
        assertEquals("0:08", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.row_playing_indicator).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(3000, audioService.getPosition());
        // The current-time text follows the seek: 3000 shows as "0:03".
        assertEquals("0:03", text(screen, R.id.time_current));

        click(screen, audioService, R.id.pause);
        assertTrue(audioService.isPaused());
        View time = screen.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // While paused, the elapsed time must have flipped its visibility within 500 ms.
        assertNotEquals(visibility, time.getVisibility());
        click(screen, audioService, R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, audioService, R.id.next);
        // Next from the first row gives the second tone, and prev brings back the first.
        assertEquals("Tone 2", text(screen, R.id.track_title));
        click(screen, audioService, R.id.prev);
        assertEquals("Tone 1", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesCycleShowCheckedAndAreKept() {
        // Two clicks move repeat from current song to all songs. The menu then chooses single,
        // which is what the new instance must show checked, together with shuffle on.
        click(screen, audioService, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(screen, audioService, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(screen, audioService, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(screen).performIdentifierAction(R.id.repeat_mode_single, 0);

        // Destroyed first, so only kept state can check the new instance's menu items.
        controller.pause().stop().destroy();
        Audio548779 next = ScreenTestSupport.openFromLauncher(Audio548779.class).get();
        assertTrue(menu(next).findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu(next).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentTrackAndStops() {
        // The menu is fetched before anything plays and reused afterwards. Share then uses the
        // track playing at the moment it is clicked, Tone 2.
        Menu menu = menu(screen);
        assertNull(menu.findItem(R.id.refresh));
        play(screen, audioService, 1);
        menu.performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Tone 2",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.stop, 0);
        ScreenTestSupport.runStartedServices(audioService);
        assertTrue(audioService.isStopped());
    }

    @Test
    public void trackInfoShowsProgressThenTheFieldsFound() {
        longPressAndSelect(row(screen, 1), R.string.audio_context_menu_track_info);
        Dialog info = waitForTrackInfoDialog();
        // Stricter than an any-match: the dialog shown second to last must be the ProgressDialog,
        // that is, the progress comes directly before the info dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2) instanceof ProgressDialog);
        assertEquals("Tone 2", text(info, R.id.title_text));
        assertEquals("A short high tone", text(info, R.id.description_text));
        // This tone has no year, so the year view stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnUnreachableLiveStreamShowsItsOwnFieldsAndRemembersTheFailure() {
        // The stream cannot be reached, yet its dialog still shows its own title and hides the
        // shoutcast field. The screen records the stream's URI, the third entry of
        // Audio548779_track_files, as lastBadStatusUri.
        longPressAndSelect(row(screen, 2), R.string.audio_context_menu_track_info);
        Dialog info = waitForTrackInfoDialog();
        assertEquals("Live stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(screen.getResources().getStringArray(R.array.Audio548779_track_files)[2], screen.lastBadStatusUri);
    }

    @Test
    public void setAsSoundAsksForSettingsAndStorageThenStartsTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettings(screen, AppOpsManager.MODE_ERRORED);
        longPressAndSelect(row(screen, 0), R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Settings are opened for a result here, and the test answers with RESULT_OK once
        // write-settings is allowed.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        setWriteSettings(screen, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted on the application and the grant result is also delivered, so
        // the screen goes on to start the service, not another request.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Choosing notification sound puts TYPE_NOTIFICATION in the service's RINGTONE_TYPE extra.
        Intent service = nextStartedService(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                service.getIntExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void setAsSoundRefusesLiveStreamsAndMissingStorage() {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stream is refused with its own toast even though storage is mounted and the
        // permission is held. A tone with storage removed then gets the storage toast, and neither
        // attempt starts SetRingtoneService.
        longPressAndSelect(row(screen, 2), R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        longPressAndSelect(row(screen, 0), R.string.audio_context_menu_ringtone);
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedService(SetRingtoneService.class));
    }

    @Test
    public void contextMenuSharesAndOffersNoRingtoneWithoutTelephony() {
        longPressAndSelect(row(screen, 0), R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 1",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf((TelephonyManager) screen.getSystemService(Activity.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With phone type NONE, the ringtone entry is missing from the first row's context menu.
        assertEquals(-1, indexOf(contextMenu(row(screen, 0)).getListView(), R.string.audio_context_menu_ringtone));
    }

    /**
     * Runs in a w320dp-h200dp configuration with Tone 1 playing and its info dialog open when
     * recreateShowingTrackInfo recreates the activity.
     */
    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void recreationKeepsStatusTextAndTrackInfoDialogWithItsScroll() {
        play(screen, audioService, 0);
        longPressAndSelect(row(screen, 0), R.string.audio_context_menu_track_info);
        recreateShowingTrackInfo(controller, audioService, waitForTrackInfoDialog(), "Tone 1", "Tone 1");
    }
}
