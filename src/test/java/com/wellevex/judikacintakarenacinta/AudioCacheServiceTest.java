/*
 * Tests AudioCacheService through the paths a caller and the system use. Intents are started on
 * the application and delivered by a ServiceController, and every worker service the cache service
 * starts is then built and run as an IntentService. A loopback HttpServer on a free port serves an
 * MP3-typed file and an HTML page. A local receiver records the short names of the cache
 * broadcasts, so tests can check item statuses, files on disk, saved cache files and the order of
 * broadcasts. AsyncTasks run at once on the calling thread.
 */
package com.wellevex.judikacintakarenacinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService's jobs, driven through its intents and the workers it starts, against files
 * served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the action, extra and broadcast names.
     */
    private static final String PREFIX = "com.wellevex.judikacintakarenacinta.";

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the part after the broadcast prefix, such as DOWNLOADED, so that the
            // order can be compared as a list string like [DOWNLOADED, DELETED].
            broadcasts.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
        }
    };
    private HttpServer server;
    private String trackUri, pageUri;
    private ServiceController<AudioCacheService> controller;
    /**
     * Grows by one for each command, so every startCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 20000 zero bytes typed audio/mpeg; a download writes a file of exactly that length.
        serve("/track.mp3", "audio/mpeg", new byte[20000]);
        // An HTML answer, which the service turns into an ERROR item.
        serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        server.start();
        trackUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        pageUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADED", "ERROR", "ALREADY_IN_CACHE", "DELETED"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        server.stop(0);
    }

    private void serve(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    // Sends an action to the service as a caller does, then runs the workers it starts.
    private AudioCacheService send(String action, String fromUri) throws Exception {
        // Under Robolectric, startService only records the intent; it is taken back below so the
        // controller can deliver it.
        application.startService(new Intent(PREFIX + "AudioCache.action." + action).setClass(application, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", fromUri));
        Intent started = shadowOf(application).getNextStartedService();
        // The service is created once, from the first intent, and then reused, so later sends
        // reach the same instance and its state.
        if (controller == null) controller = Robolectric.buildService(AudioCacheService.class, started).create();
        controller.withIntent(started).startCommand(0, ++startId);
        runWorkers();
        return controller.get();
    }

    // Runs each service the app started, in order, and delivers the broadcasts that follow.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runWorkers() throws Exception {
        // Idling first delivers what the command posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while a worker runs join the queue, so the loop drains them too; the
        // looper is idled after each worker so that its broadcasts are delivered.
        for (Intent next; (next = shadowOf(application).getNextStartedService()) != null; ) {
            // Class.forName gives a wildcard class, hence the raw cast that buildIntentService
            // accepts.
            Robolectric.buildIntentService((Class) Class.forName(next.getComponent().getClassName()), next).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadLandsInCacheFolderAndIsDownloadedAfterSaveAndLoad() throws Exception {
        // START without a URI, then choosing the cache file, then running the workers that choice
        // started.
        send("START", null).setCurrentFile("download.dat");
        runWorkers();
        File file = new File(send("DOWNLOAD", trackUri).getFilePath(trackUri));
        // The download lands in an audio folder under the cache directory, with all 20000 bytes.
        assertEquals(new File(application.getCacheDir(), "audio"), file.getParentFile());
        assertEquals(20000, file.length());

        controller.destroy();
        controller = null;
        AudioCacheService.registerMap("download.dat", null);
        // A fresh service instance has to learn the DOWNLOADED status from what was saved in
        // download.dat.
        AudioCacheService service = send("START", null);
        service.setCurrentFile("download.dat");
        runWorkers();
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(trackUri).status);
    }

    @Test
    public void htmlAnswerGivesError() throws Exception {
        // The page's text/html type makes the item ERROR, with one ERROR broadcast and nothing
        // else.
        assertEquals(CacheItem.CacheItemStatus.ERROR, send("DOWNLOAD", pageUri).getItem(pageUri).status);
        assertEquals("[ERROR]", broadcasts.toString());
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() throws Exception {
        send("DOWNLOAD", trackUri);
        send("DOWNLOAD", trackUri);
        // A second request for a file already downloaded gets ALREADY_IN_CACHE instead of a new
        // download.
        assertEquals("[DOWNLOADED, ALREADY_IN_CACHE]", broadcasts.toString());
    }

    @Test
    public void downloadThatStartsNoDownloadTakesDownTheNotification() throws Exception {
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        send("DOWNLOAD", trackUri);
        send("DOWNLOAD", trackUri);
        // After each request that starts no download, whether already cached, an empty URI or no
        // active network, the download notification is absent.
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
        send("DOWNLOAD", "");
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
        // Null network info leaves no active network.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("DOWNLOAD", pageUri);
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        File file = new File(send("DOWNLOAD", trackUri).getFilePath(trackUri));
        assertTrue(file.exists());
        send("DELETE", trackUri);
        assertFalse(file.exists());
        assertEquals("[DOWNLOADED, DELETED]", broadcasts.toString());
    }

    @Test
    public void mergingOldCacheFileKeepsItsItemsAndDeletesIt() throws Exception {
        // Items saved under the old file name must survive the merge into the current file, and
        // the old file must be gone afterwards.
        AudioCacheMap oldMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        oldMap.setStatus(trackUri, CacheItem.CacheItemStatus.QUEUED);
        oldMap.save(application, "Audio548777_cache.dat");
        AudioCacheService service = send("START", null);
        service.setCurrentFile("merge.dat");
        service.mergeAndDelete("Audio548777_cache.dat");
        runWorkers();
        assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getItem(trackUri).status);
        assertFalse(application.getFileStreamPath("Audio548777_cache.dat").exists());
    }

    @Test
    public void firstCacheFileMergesTheItemsAddedBeforeIt() throws Exception {
        AudioCacheMap oldMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        oldMap.setStatus(pageUri, CacheItem.CacheItemStatus.QUEUED);
        oldMap.save(application, "named.dat");
        // The download runs before any cache file is chosen; choosing named.dat then combines that
        // file's items with the one added earlier.
        AudioCacheService service = send("DOWNLOAD", trackUri);
        service.setCurrentFile("named.dat");
        runWorkers();
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(trackUri).status);
        assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getItem(pageUri).status);
    }

    @Test
    public void statusChangedWhileSavingIsSavedNextTime() throws Exception {
        AudioCacheService service = send("START", null);
        service.setCurrentFile("saving.dat");
        runWorkers();
        service.setItemStatus(trackUri, CacheItem.CacheItemStatus.QUEUED);
        // SAVE_CACHE goes straight to the controller instead of through send, so runWorkers does
        // not run the saver it starts.
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")).startCommand(0, ++startId);
        // The saver writes the file, but its SAVED broadcast waits on the main thread.
        Intent save = shadowOf(application).getNextStartedService();
        // onHandleIntent is called directly, so the file is written while the main looper is not
        // idled.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(2); // the change comes in a later millisecond than the save's start
        // This change comes after the save began, so that save did not contain it.
        service.setItemStatus(trackUri, CacheItem.CacheItemStatus.CANCELLED);
        runWorkers();
        // Destroying the service and running what that started gives the later change its own
        // save, which the reload then shows as CANCELLED.
        controller.destroy();
        controller = null;
        runWorkers();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, AudioCacheMap.load(application, "saving.dat").getStatus(trackUri));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = send("START", null);
        service.setCurrentFile("first.dat");
        runWorkers();
        service.download(trackUri);
        // The download job is taken before the cache file changes and is run only after second.dat
        // is current.
        Intent download = shadowOf(application).getNextStartedService();
        service.setCurrentFile("second.dat");
        runWorkers();
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        runWorkers();
        // The finished download is recorded in first.dat, the file that was current when it was
        // requested, and the service's current map has no entry for it.
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, AudioCacheMap.load(application, "first.dat").getStatus(trackUri));
        assertFalse(service.containsItem(trackUri));
    }
}
