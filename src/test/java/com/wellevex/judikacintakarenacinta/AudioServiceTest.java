/*
 * Tests the audio service under Robolectric by binding it with a START intent and giving it a
 * playlist built from the 548782 resource arrays. It then sends play, pause, stop, next and
 * previous actions as start commands and checks the service's state, the data sources handed to
 * the shadow media player, and the local broadcasts it sends. Every data source is reported as one
 * second long, so advancing looper time drives track ends. setUp must run in its order: receiver
 * registered, then service created and bound, then the playlist set. tearDown unregisters the
 * receiver and destroys the service.
 */
package com.wellevex.judikacintakarenacinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioService as the screens do: bound with START, then commanded by action intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * These are prefixes, and full names are built by appending, as in EXTRA + "STATE" or
     * BROADCAST + "ERROR".
     */
    private static final String EXTRA = "com.wellevex.judikacintakarenacinta.extra.";
    private static final String BROADCAST = "com.wellevex.judikacintakarenacinta.broadcast.";
    /**
     * This is the duration the shadow reports for every track; trackEndFollowsRepeatMode idles the
     * looper exactly this long to reach a track's end.
     */
    private static final int TRACK_MILLISECONDS = 1000;
    /**
     * The class name expected as the notification's target component, and also passed to the
     * expander as ownerName.
     */
    private static final String OWNER = "com.wellevex.judikacintakarenacinta.Audio548782";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Intents are kept in arrival order; tests read the last one or filter for STATE_CHANGED
     * through states().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Each source the shadow is asked about is added in order, so the last entry is the most
     * recently opened track.
     */
    private final List<DataSource> dataSources = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The device's part: every data source is known and plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            dataSources.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECONDS, 0);
        });
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        // Adding the default category lets broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        Intent startIntent = new Intent("com.wellevex.judikacintakarenacinta.audio.action.START", null, context, AudioService.class)
                .putExtra(EXTRA + "PLAYER_TYPE", 0);
        // create() runs only onCreate; the START intent reaches the service through onBind below,
        // not onStartCommand.
        controller = Robolectric.buildService(AudioService.class, startIntent).create();
        // The service instance is reached through the reference held by the binder returned from
        // onBind.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(startIntent)).serviceReference.get();

        // Audio548782's shipped tracks: two assets and a remote file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).withResources(context,
                R.array.Audio548782_track_files, R.array.Audio548782_track_titles,
                R.array.Audio548782_track_descriptions, R.array.Audio548782_track_types);
        expander.key = "Audio548782/playlist_991331_245788_548782";
        expander.ownerName = OWNER;
        playlist = expander.build();
        // The playlist is handed over directly, before any command, so PLAY can pick a track by
        // index.
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Sends an action with a TRACK_INDEX extra as start id 1; pause, stop, next and previous still
     * carry index 0. Idling the main looper afterwards runs the posted callbacks and broadcasts,
     * so assertions see the settled state.
     */
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass()).putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only the STATE extras of STATE_CHANGED broadcasts, in order, and skips ERROR
     * broadcasts.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                states.add(broadcast.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsTrackTwoThenPausesAndStops() {
        // Track 2 is the remote file, so the last data source must be its http URL and the service
        // must report streaming.
        command(service.getPlayAction(), 2);
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/remote.wav"), dataSources.get(dataSources.size() - 1));
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(TRACK_MILLISECONDS, service.getDuration());

        command(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        command(service.getStopAction(), 0);
        // A position of -1 is what the service reports once stopped.
        assertEquals(-1, service.getPosition());
        // This sequence spans all three commands: PLAY gives Preparing then Playing, PAUSE gives
        // Paused, and STOP gives Stopped.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Stopped"), states());
    }

    @Test
    public void nextAndPreviousMoveTheTrack() {
        // Starting at track 0, NEXT moves to 1 and PREVIOUS returns to 0, and playback stays in
        // the Playing state throughout.
        command(service.getPlayAction(), 0);
        command(service.getNextAction(), 0);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        command(service.getPreviousAction(), 0);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        int last = playlist.size() - 1;
        // Each row holds a repeat mode, a start track and an outcome. An Integer outcome means the
        // service is still playing at that index; a PlaybackState outcome is the state the service
        // ends in. For example, OFF from track 0 goes on to 1, OFF from the last track stops,
        // ONE_TRACK replays the last track, and ALL_TRACKS wraps to 0.
        Object[][] cases = {
            {Playlist.RepeatMode.OFF, last, AudioService.PlaybackState.Stopped},
            {Playlist.RepeatMode.OFF, 0, 1},
            {Playlist.RepeatMode.ONE_TRACK, last, last},
            {Playlist.RepeatMode.ALL_TRACKS, last, 0},
        };
        // The rows run one after another on the same service, and each starts with a fresh PLAY
        // command.
        for (Object[] repeatCase : cases) {
            service.setRepeatMode((Playlist.RepeatMode) repeatCase[0]);
            command(service.getPlayAction(), (Integer) repeatCase[1]);
            // Advancing the clock by one track length lets the shadow player reach completion,
            // which triggers the service's end-of-track handling.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLISECONDS));
            if (repeatCase[2] instanceof Integer) {
                assertTrue(service.isPlaying());
                assertEquals(repeatCase[2], playlist.getCurrentIndex());
            } else {
                assertEquals(repeatCase[2], service.getPlaybackState());
            }
        }
    }

    @Test
    public void unopenableTrackGivesError() {
        // With the folder changed, asset track 0 cannot be opened, so PLAY must end in an ERROR
        // broadcast that names the track's title and a stopped service.
        playlist.folder = "missing";
        command(service.getPlayAction(), 0);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("Unable to play Tone 1", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void notificationOpensTheOwningScreen() {
        command(service.getPlayAction(), 0);
        // Reads the content intent of the notification that the service most recently posted while
        // in the foreground.
        PendingIntent contentIntent = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent screenIntent = shadowOf(contentIntent).getSavedIntent();
        assertEquals(OWNER, screenIntent.getComponent().getClassName());
        // The screen opened from the notification is told where it came from through this boolean
        // extra.
        assertTrue(screenIntent.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void finishedDownloadLoadsItsPlaylistThenPlays() {
        // Clearing the playlist makes PLAY fetch one through the pending intent in
        // PLAYLIST_LOAD_INTENT, with PLAYLIST_ID naming the playlist expected.
        service.setPlaylist(null);
        Intent loadIntent = Audio548782_PlaylistManager.createLoadIntent(context, "Audio548782_playlist.json");
        Intent playIntent = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, loadIntent, 0));
        controller.withIntent(playIntent).startCommand(0, 1);
        // There is no looper idle here; sending the pending intent must already have started the
        // manager service with the load action.
        assertEquals(loadIntent.getAction(), shadowOf(context).getNextStartedService().getAction());

        // This stands in for the manager finishing its load. After the idle, the service holds
        // this playlist and plays track 1, the index from the pending PLAY.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
