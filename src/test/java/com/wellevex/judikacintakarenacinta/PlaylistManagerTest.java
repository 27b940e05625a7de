/*
 * Runs each of the seven playlist manager services over the shipped track data through LOAD, SAVE,
 * EXPAND and CANCEL intents. After each intent it checks the last local broadcast and the stored
 * status. A local HTTP server, bound to the port of the feed URL at index 2 of the 549193 files
 * array, serves a fixed RSS body. whileServingFeed lets a test act while a feed request is in
 * progress. The managers differ only in the names of their static methods, which the Manager table
 * wraps as functional references; action, broadcast and file names are built from each manager's
 * number.
 */
package com.wellevex.judikacintakarenacinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Drives each playlist manager through its onHandleIntent on the shipped track data. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share one prefix for every manager, whereas actions and broadcasts carry the
     * manager's number.
     */
    private static final String EXTRA = "com.wellevex.judikacintakarenacinta.PlaylistManager.extra.";
    /**
     * Of the three items, the middle one has no enclosure, so an expansion yields only "One" and
     * "Two" as tracks.
     */
    private static final String FEED = "<rss><channel><title>Feed</title>"
            + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/one.wav\"/></item>"
            + "<item><title>No enclosure</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/two.wav\"/></item></channel></rss>";

    /** A manager and the names of its static API. */
    private static final class Manager {
        /**
         * The number is used both in the action prefix and in the names of the resource arrays and
         * the playlist file.
         */
        final String number;
        final Class<? extends IntentService> serviceClass;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        /**
         * The application context is passed here, and Application is a ContextWrapper.
         */
        final Function<ContextWrapper, PlaylistStatus> getStatus;

        Manager(String number, Class<? extends IntentService> serviceClass, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> getStatus) {
            this.number = number;
            this.serviceClass = serviceClass;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.getStatus = getStatus;
        }
    }

    /**
     * The order matters: index 6 is the 549193 manager, whose track data contains the feed.
     */
    private static final Manager[] MANAGERS = {
        new Manager("548776", Audio548776_PlaylistManager.class, Audio548776_PlaylistManager::setCurrentPlaylist,
                Audio548776_PlaylistManager::getCurrentPlaylist, Audio548776_PlaylistManager::getStatus),
        new Manager("548777", Audio548777_PlaylistManager.class, Audio548777_PlaylistManager::setCurrentPlaylist,
                Audio548777_PlaylistManager::getCurrentPlaylist, Audio548777_PlaylistManager::readStatus),
        new Manager("548778", Audio548778_PlaylistManager.class, Audio548778_PlaylistManager::setCurrentPlaylist,
                Audio548778_PlaylistManager::getCurrentPlaylist, Audio548778_PlaylistManager::readStatus),
        new Manager("548779", Audio548779_PlaylistManager.class, Audio548779_PlaylistManager::setCurrentPlaylist,
                Audio548779_PlaylistManager::getCurrentPlaylist, Audio548779_PlaylistManager::getStatus),
        new Manager("548780", Audio548780_PlaylistManager.class, Audio548780_PlaylistManager::setCurrentPlaylist,
                Audio548780_PlaylistManager::getCurrentPlaylist, Audio548780_PlaylistManager::getStatus),
        new Manager("548782", Audio548782_PlaylistManager.class, Audio548782_PlaylistManager::setLoadedPlaylist,
                Audio548782_PlaylistManager::getLoadedPlaylist, Audio548782_PlaylistManager::getStoredStatus),
        new Manager("549193", Audio549193_PlaylistManager.class, Audio549193_PlaylistManager::setLoadedPlaylist,
                Audio549193_PlaylistManager::getLoadedPlaylist, Audio549193_PlaylistManager::readStatus),
    };

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * The server's handler thread runs this hook while tests assign it on the test thread, so the
     * field is volatile.
     */
    private volatile Runnable whileServingFeed = () -> { };

    @Before
    public void serveFeedAndListen() throws Exception {
        // The feed's URL is in the shipped data, so the server takes its port.
        URL feed = new URL(context.getResources().getStringArray(R.array.Audio549193_track_files)[2]);
        // Binding is retried up to 51 times, 200 ms apart, while the port is still in use, and the
        // last BindException is rethrown.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), feed.getPort()), 0);
            } catch (java.net.BindException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // The hook runs before the body is written, so a cancel sent from it arrives while the
        // manager is still reading the feed; the exact body length is sent as the content length.
        server.createContext(feed.getPath(), exchange -> {
            whileServingFeed.run();
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // One receiver records every broadcast; the filter holds five names for each of the seven
        // managers, 35 actions in all.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context receiverContext, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (Manager manager : MANAGERS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix(manager) + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void expansionIsSavedAndTheFreshFileLoads() {
        // For each manager: seed it, expand and save, check SAVED with EXPANDED just before it,
        // then load the fresh file into a running service.
        for (Manager manager : MANAGERS) {
            manager.setPlaylist.accept(seed(manager));
            handle(manager, expandIntent(manager, manager.number));
            assertBroadcast(manager, "PLAYLIST_SAVED", PlaylistStatus.SAVED);
            // The second-to-last broadcast must be EXPANDED, so the expansion is announced before
            // the save.
            assertEquals(prefix(manager) + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
            Playlist expanded = manager.getPlaylist.get();
            int files = context.getResources().getStringArray(arrayId(manager.number, "files")).length;
            // In the 549193 data, the feed entry is replaced by its two enclosure items, so n
            // files give n + 1 tracks, with "One" at n - 1 and two.wav at n.
            if (manager.number.equals("549193")) {
                // The feed gives its two items with an enclosure in its place.
                assertEquals(files + 1, expanded.size());
                assertEquals("http://127.0.0.1/two.wav", expanded.getItem(files).uri);
                assertEquals("One", expanded.getItem(files - 1).title);
                assertTrue(expanded.getItem(files).isCacheable());
            } else {
                assertEquals(files, expanded.size());
            }

            // A running service that holds the same playlist is handed the loaded one.
            ServiceController<AudioService> audioService = Robolectric.buildService(AudioService.class).create();
            // The service's playlist field is set directly, to the instance that the load should
            // replace.
            audioService.get().playlist = expanded;
            // Clearing the manager's playlist forces LOAD to read the saved file; a maximum age of
            // one day (86400000 ms) keeps it FRESH.
            manager.setPlaylist.accept(null);
            handle(manager, loadIntent(manager, 86400000L));
            assertBroadcast(manager, "PLAYLIST_LOADED", PlaylistStatus.FRESH);
            assertTrue(manager.getPlaylist.get().matches(expanded));
            // assertSame shows that the service now holds the manager's loaded instance, not just
            // an equal one.
            assertSame(manager.getPlaylist.get(), audioService.get().playlist);

            // Expanding anew hands that service the expanded playlist.
            manager.setPlaylist.accept(seed(manager));
            handle(manager, expandIntent(manager, manager.number));
            assertSame(manager.getPlaylist.get(), audioService.get().playlist);
            audioService.destroy();
        }
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        for (Manager manager : MANAGERS) {
            // Deleting the file first makes LOAD report NOT_FOUND even if an earlier test saved
            // it.
            context.deleteFile(filename(manager));
            handle(manager, loadIntent(manager, 86400000L));
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

            manager.setPlaylist.accept(seed(manager));
            handle(manager, new Intent(prefix(manager) + "action.SAVE").putExtra(EXTRA + "FILENAME", filename(manager)));
            assertBroadcast(manager, "PLAYLIST_SAVED", PlaylistStatus.SAVED);
            // Sleeping 5 ms makes the saved file older than the 1 ms maximum age used next, so it
            // loads as STALE.
            Thread.sleep(5);
            handle(manager, loadIntent(manager, 1L));
            assertBroadcast(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        }
    }

    @Test
    public void expansionFailsWhenTheFeedIsNotServed() {
        // With the server stopped, fetching the feed fails and the expansion ends in
        // ERROR_EXPANDING.
        server.stop(0);
        Manager manager = MANAGERS[6];
        manager.setPlaylist.accept(seed(manager));
        handle(manager, expandIntent(manager, manager.number));
        assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void cancelReportsCancelled() {
        for (Manager manager : MANAGERS) {
            Intent cancel = new Intent(prefix(manager) + "action.CANCEL");
            IntentService service = Robolectric.buildService(manager.serviceClass).create().get();
            // CANCEL is delivered through onStartCommand to this same instance, and later work
            // handled by it reports cancelled.
            service.onStartCommand(cancel, 0, 1);
            ScreenTestSupport.handleIntent(service, loadIntent(manager, 0L));
            assertBroadcast(manager, "ERROR", PlaylistStatus.CANCELLED_LOADING);
            // So does an EXPAND that it has not yet started.
            manager.setPlaylist.accept(seed(manager));
            ScreenTestSupport.handleIntent(service, expandIntent(manager, manager.number));
            assertBroadcast(manager, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);

            // The cancel arrives while the expansion reads the feed of the shipped 549193 data.
            IntentService expanding = Robolectric.buildService(manager.serviceClass).create().get();
            // Every manager is given the 549193 arrays so that it fetches the feed, and the hook
            // sends CANCEL as start id 2 in the middle of that fetch.
            whileServingFeed = () -> expanding.onStartCommand(cancel, 0, 2);
            manager.setPlaylist.accept(seed(manager));
            ScreenTestSupport.handleIntent(expanding, expandIntent(manager, "549193"));
            assertBroadcast(manager, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        }
    }

    /** The empty playlist that a screen hands to its manager before EXPAND. */
    private Playlist seed(Manager manager) {
        // Only the key is set and no resource arrays are added, so EXPAND supplies all the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio" + manager.number + "/playlist_991331_245788_" + manager.number;
        return expander.build();
    }

    private void handle(Manager manager, Intent intent) {
        // Each call uses a newly created service; state carries over only through the managers'
        // static playlist and status and through the saved file.
        ScreenTestSupport.handleIntent(Robolectric.buildService(manager.serviceClass).create().get(), intent);
    }

    private void assertBroadcast(Manager manager, String name, PlaylistStatus status) {
        // Local broadcasts are delivered on the main looper, so it is idled before the last one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prefix(manager) + "broadcast." + name, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(status, manager.getStatus.apply(context));
    }

    /**
     * arraysOf is separate from the manager so that one manager can be given another screen's
     * arrays; SAVE_AFTER_EXPANDING makes EXPAND broadcast EXPANDED and then SAVED.
     */
    private Intent expandIntent(Manager manager, String arraysOf) {
        return new Intent(prefix(manager) + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", arrayId(arraysOf, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", arrayId(arraysOf, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId(arraysOf, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId(arraysOf, "types"))
                .putExtra(EXTRA + "FILENAME", filename(manager))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(Manager manager, long maxAgeMillisecs) {
        return new Intent(prefix(manager) + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", filename(manager))
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
    }

    private static String prefix(Manager manager) {
        return "com.wellevex.judikacintakarenacinta.Audio" + manager.number + ".PlaylistManager.";
    }

    private static String filename(Manager manager) {
        return "Audio" + manager.number + "_playlist.json";
    }

    private int arrayId(String number, String kind) {
        // getIdentifier returns 0 when no array of that name exists.
        return context.getResources().getIdentifier("Audio" + number + "_track_" + kind, "array", context.getPackageName());
    }
}
