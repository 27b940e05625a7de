package com.wellevex.judikacintakarenacinta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Audio549193 opened from the launcher, with its podcast feed served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Audio549193Test {
    private static final String FEED = "<rss><channel><item><title>One</title><enclosure url=\"http://127.0.0.1/one.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/two.mp3\"/></item></channel></rss>";

    private HttpServer server;
    private AudioService audioService;
    private Audio549193 screen;

    @Before
    public void open() throws Exception {
        URL feed = new URL(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio549193_track_files)[2]);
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
        server.createContext(feed.getPath(), exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ScreenTestSupport.setMediaInfo(10000, 0);
        audioService = ScreenTestSupport.bindAudioService();
        screen = ScreenTestSupport.openFromLauncher(Audio549193.class).get();
        ScreenTestSupport.runStartedServices(audioService);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private RecyclerView list() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private String rowTitle(int position) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    private Menu optionsMenu() {
        ShadowLooper.idleMainLooper();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void opensWithTheExpandedPlaylistAndUpLeadsBack() {
        assertEquals("Playlist 7", screen.getTitle().toString());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Tone 1", rowTitle(0));
        assertEquals("Two", rowTitle(3));
        screen.onOptionsItemSelected(optionsMenu().add(0, android.R.id.home, 0, "Up"));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
    }
}
