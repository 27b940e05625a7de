package com.wellevex.judikacintakarenacinta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Audio548782 screen as a person uses it, opened from the launcher with the playback service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio548782Test {
    private AudioService audioService;
    private Audio548782 screen;

    @Before
    public void openScreen() {
        ScreenTestSupport.setMediaInfo(5000, 0);
        audioService = ScreenTestSupport.bindAudioService();
        screen = ScreenTestSupport.openFromLauncher(Audio548782.class).get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String rowTitle(int position) {
        return ((TextView) list().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndPlaylistAndUpLeadsBack() {
        assertEquals(screen.getString(R.string.Audio548782_activity_title), screen.getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Tone 1", rowTitle(0));
        assertEquals("Remote tone", rowTitle(2));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
