/*
 * Tests the background tasks that fetch a stream's status page, read a bundled file's tags and
 * fetch HTML metadata. Each task reports through a callback on the main thread. A server on a free
 * loopback port answers the status request. Every callback appends to one results list, so a test
 * can check what arrived and in what order. finish waits for the background part and then runs the
 * main looper so the results are delivered.
 */
package com.wellevex.judikacintakarenacinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Load results, metadata and errors all land here. An error is recorded as the message, a
     * space and the code.
     */
    private final List<Object> results = new ArrayList<>();

    private final AudioLoader.LoadCallback loadCallback = new AudioLoader.LoadCallback() {
        @Override
        public void onLoaded(AudioLoadResult result) {
            results.add(result);
        }

        @Override
        public void onError(String message, int error) {
            results.add(message + " " + error);
        }
    };

    private final MetadataCallback metadataCallback = new MetadataCallback() {
        @Override
        public void onMetadataLoaded(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html answers, so the loader must request that path on the stream's host and
        // port. The seventh field keeps its comma: the title is everything after the sixth comma.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<HTML><body>12,1,40,500,9,128,Artist - Song, Live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task's background part, then its delivery on the main thread. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background part ends and rethrows its failure wrapped. The idle
        // then runs the delivery; without it no callback fires.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioLoaderGivesTheSevenFieldsOfTheStatusPage() throws Exception {
        AudioLoader loader = new AudioLoader(loadCallback);
        // The stream path itself is never served; only the status page on the same host and port
        // is.
        loader.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        finish(loader);

        assertEquals(1, results.size());
        AudioLoadResult result = (AudioLoadResult) results.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(500, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Live", result.getStreamTitle());
    }

    @Test
    public void audioLoaderHandsBackTheUriOfAFailedFetchAndTheEmptyResult() throws Exception {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // Stopping the server first makes the connection fail.
        server.stop(0);
        AudioLoader loader = new AudioLoader(loadCallback);
        loader.execute(uri);
        finish(loader);

        // The failure arrives first as the URI with -1, followed by the empty result. assertSame
        // shows that empty() is a single shared instance.
        assertEquals(2, results.size());
        assertEquals(uri + " -1", results.get(0));
        assertSame(AudioLoadResult.empty(), results.get(1));
    }

    @Test
    public void assetMetadataTaskGivesTheTagsAndNoneForAnUntaggedFile() throws Exception {
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // The tags are keyed to this descriptor, offset and length. The second openFd gives a new
        // descriptor, so that task reads no tags and gets null title and artist.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        AssetMetadataTask task = new AssetMetadataTask(metadataCallback);
        task.execute(tagged);
        finish(task);
        AssetMetadataTask untaggedTask = new AssetMetadataTask(metadataCallback);
        untaggedTask.execute(RuntimeEnvironment.getApplication().getAssets().openFd(ASSET));
        finish(untaggedTask);

        assertEquals(2, results.size());
        TrackInfo trackInfo = (TrackInfo) results.get(0);
        assertEquals("Title", trackInfo.title);
        assertEquals("Artist", trackInfo.artist);
        assertEquals("Album", trackInfo.album);
        assertEquals("1999", trackInfo.year);
        assertEquals("Genre", trackInfo.genre);
        TrackInfo untagged = (TrackInfo) results.get(1);
        assertNull(untagged.title);
        assertNull(untagged.artist);
    }

    @Test
    public void cancelledTaskDoesNotCallBack() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // The replacement executor only stores the work, so the cancel happens before the
        // background part has run.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        HtmlMetadataTask task = new HtmlMetadataTask(metadataCallback);
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3");
        task.cancel(true);
        // The background part runs after the cancel, and the following idle delivers nothing,
        // since a cancelled task does not call onMetadataLoaded.
        background.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, results.size());
    }

    /**
     * The same file that SetRingtoneServiceTest copies from its folder and asset names.
     */
    private static final String ASSET = "Audio548777/tone1.wav";
}
