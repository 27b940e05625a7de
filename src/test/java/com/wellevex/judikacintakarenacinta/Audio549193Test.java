/*
 * Exercises the Audio549193 screen, whose playlist joins local tones with a podcast feed fetched
 * over HTTP. The setup starts an HttpServer on the loopback port and path named by the third track
 * file resource, serves a two-item RSS feed there, and then opens the screen with the service
 * bound and runs what it started, so the list already holds the feed's rows. Tests tap rows, press
 * controls, pick options and context menu entries, and check views, toasts, stored preferences,
 * started intents and the playback state. The server is stopped after every test so that the next
 * setup can bind the same port.
 */
package com.wellevex.judikacintakarenacinta;

import static com.wellevex.judikacintakarenacinta.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.provider.Settings;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Audio549193 opened from the launcher, with its podcast feed served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio549193Test {
    /**
     * Two items, One and Two, each with a loopback enclosure; they follow the two local tones as
     * rows 2 and 3.
     */
    private static final String FEED = "<rss><channel><item><title>One</title><enclosure url=\"http://127.0.0.1/one.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/two.mp3\"/></item></channel></rss>";

    private HttpServer server;
    private AudioService audioService;
    private ActivityController<Audio549193> controller;
    private Audio549193 screen;

    @Before
    public void open() throws Exception {
        // Index 2 of the track files array is the feed URL; its port and path decide where the
        // server listens and what it answers.
        URL feed = new URL(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio549193_track_files)[2]);
        // The port is fixed by the resource rather than picked free, so binding can fail while the
        // port is held. Each BindException waits 200 ms and is retried, and the one at attempt
        // 150, the 151st try and about 30 seconds in, is rethrown.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), feed.getPort()), 0);
            } catch (java.net.BindException e) {
                if (attempt == 150) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // Every request to the feed path gets the whole feed, UTF-8 encoded, with its exact byte
        // length.
        server.createContext(feed.getPath(), exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // 10000 comes back as the seek bar maximum and as the total time 0:10.
        ScreenTestSupport.setMediaInfo(10000, 0);
        audioService = ScreenTestSupport.bindAudioService();
        controller = ScreenTestSupport.openFromLauncher(Audio549193.class);
        screen = controller.get();
        // Runs what the new screen started before any test looks at the list, which then holds
        // four rows.
        ScreenTestSupport.runStartedServices(audioService);
    }

    @After
    public void stopServer() {
        // stop(0) frees the port at once, and the next test's setup binds it again.
        server.stop(0);
    }

    /**
     * A RecyclerView creates no row views until it is measured and laid out; laying it out at 480
     * by 800 on every call also picks up rows added since, such as those from a refresh.
     */
    private RecyclerView list() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** The row at the given position, of the list laid out anew: the refresh makes it longer. */
    private View row(int position) {
        // Fails with a NullPointerException if the position has no view holder after layout.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Taps the row and runs what the tap started, so the service already plays the row's track
     * when the test checks it.
     */
    private void tapRow(int position) {
        row(position).performClick();
        ScreenTestSupport.runStartedServices(audioService);
    }

    @Test
    public void tappedRowPlaysAndTheControlsWork() {
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals("Tone 1", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_playing_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_playing_indicator).getVisibility());

        // Paused, the current time blinks below with a 500 ms step.
        click(screen, audioService, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, audioService, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, audioService, R.id.next);
        assertEquals("Tone 2", text(screen, R.id.track_title));
        click(screen, audioService, R.id.prev);
        assertEquals("Tone 1", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // 4000 with fromUser true seeks the service to 4000 ms, shown as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(4000, audioService.getPosition());
        assertEquals("0:04", text(screen, R.id.time_current));
    }

    /**
     * Calls onOptionsItemSelected directly rather than going through the menu, then runs the
     * services the choice started.
     */
    private void select(Menu menu, int id) {
        screen.onOptionsItemSelected(menu.findItem(id));
        ScreenTestSupport.runStartedServices(audioService);
    }

    @Test
    public void shuffleAndRepeatCycleAreCheckedInTheMenuAndKept() {
        // The repeat indicator cycles: the first click repeats the current song and the second all
        // songs, stored under REPEAT_MODE as ALL_TRACKS.
        click(screen, audioService, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(screen, audioService, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", preference(screen, "REPEAT_MODE"));
        click(screen, audioService, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle is stored under PLAYLIST_MODE as SHUFFLE.
        assertEquals("SHUFFLE", preference(screen, "PLAYLIST_MODE"));

        // The menu choices then overwrite both stored modes, repeat with ONE_TRACK.
        select(menu(screen), R.id.repeat_mode_single);
        select(menu(screen), R.id.shuffle_mode_off);
        assertEquals("ONE_TRACK", preference(screen, "REPEAT_MODE"));

        // The next start shows the kept modes checked and plays with them.
        screen = ScreenTestSupport.openFromLauncher(Audio549193.class).get();
        ScreenTestSupport.runStartedServices(audioService);
        Menu menu = menu(screen);
        // onPrepareOptionsMenu is called by hand so that the check marks are set on this menu
        // object before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // The service takes on the kept repeat mode once the new screen's started services have
        // run.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesRefreshesGoesToCurrentTrackAndStops() {
        // One menu object serves every choice below.
        Menu menu = menu(screen);
        tapRow(1);
        select(menu, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone 2", share.getStringExtra(Intent.EXTRA_TEXT));

        select(menu, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
        select(menu, R.id.share);
        // After a stop, the share still names the track of row 1.
        assertEquals("Listening to Tone 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        select(menu, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        MenuItem refresh = menu.findItem(R.id.refresh);
        // While the refresh runs, its item's action view is expanded; it collapses once the
        // started services finish, and the list again has 4 rows.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        ScreenTestSupport.runStartedServices(audioService);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void opensWithTheExpandedPlaylistAndUpLeadsBack() {
        assertEquals("Playlist 7", screen.getTitle().toString());
        // Two local tones plus the feed's two items give 4 rows.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Tone 1", text(row(0), R.id.row_title));
        assertEquals("Two", text(row(3), R.id.row_title));
        // A home item is added to the menu so that onOptionsItemSelected can be handed the Up id.
        screen.onOptionsItemSelected(menu(screen).add(0, android.R.id.home, 0, "Up"));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsProgressThenTheFieldsFound() throws Exception {
        longPressAndSelect(row(1), R.string.audio_context_menu_track_info);
        // No task is run by hand here, because this class leaves AsyncTasks on their default
        // executor.
        Dialog info = waitForTrackInfoDialog();
        // The dialog shown just before the info dialog was the progress dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2) instanceof ProgressDialog);
        assertEquals("Tone 2", text(info, R.id.title_text));
        assertEquals("A short high tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setAsRingtoneAsksForSettingsAndStorageThenStartsTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Here the write-settings right is asked for first, and only once it is allowed does the
        // storage permission come up.
        setWriteSettings(screen, AppOpsManager.MODE_ERRORED);
        longPressAndSelect(row(0), R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button led to the write-settings screen, started for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setWriteSettings(screen, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Coming back from settings brings up the storage permission request; its code and
        // permissions are handed back unchanged, together with a grant.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The first intent started afterwards is the SetRingtoneService job, carrying the ringtone
        // type and row 0's item as extras.
        Intent service = ScreenTestSupport.runStartedServices(audioService).get(0);
        assertEquals(SetRingtoneService.class.getName(), service.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, service.getIntExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone 1", ((AudioItem) service.getParcelableExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void soundsAreRefusedWithoutStorageAndTheRingtoneWithoutTelephony() {
        // Both rights are in place, so the refusal below can only come from the removed storage.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setWriteSettings(screen, AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        longPressAndSelect(row(0), R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        // No service is started when storage is missing.
        assertTrue(ScreenTestSupport.runStartedServices(audioService).isEmpty());

        shadowOf((TelephonyManager) screen.getSystemService(Activity.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone, the ringtone entry is missing from the context menu.
        assertEquals(-1, indexOf(contextMenu(row(0)).getListView(), R.string.audio_context_menu_ringtone));
    }

    @Test
    public void contextMenuSharesTheTrack() {
        longPressAndSelect(row(2), R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // For a feed row, the shared text puts the enclosure URL after the title.
        assertEquals("Listening to One http://127.0.0.1/one.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Runs on a 320 by 200 dp screen, a short window for the track info dialog whose scroll
     * position must survive recreation.
     */
    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void recreationKeepsStatusTextAndTrackInfoDialogWithItsScroll() {
        tapRow(0);
        longPressAndSelect(row(0), R.string.audio_context_menu_track_info);
        // Tone 1 is both the row playing and the row whose info is open.
        recreateShowingTrackInfo(controller, audioService, waitForTrackInfoDialog(), "Tone 1", "Tone 1");
    }

    @Test
    public void recreationWhileTheTrackInfoLoadsShowsItOverTheNewScreen() {
        // The tag reader is still at work when the device turns, and the new screen's playlist is
        // still loading when its progress dialog is restored.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The executor set above drops every task, so the first screen's AsyncTask never runs, and
        // any info dialog found later cannot come from it.
        longPressAndSelect(row(0), R.string.audio_context_menu_track_info);
        // The screen is recreated while the progress dialog is up, and the new screen's started
        // services are run.
        controller.recreate();
        ScreenTestSupport.runStartedServices(audioService);
        Dialog info = waitForTrackInfoDialog();
        // The dialog belongs to the recreated activity, not to the destroyed one.
        assertEquals(controller.get(), info.getOwnerActivity());
        assertEquals("Tone 1", text(info, R.id.title_text));
        assertEquals("A short low tone", text(info, R.id.description_text));
    }
}
