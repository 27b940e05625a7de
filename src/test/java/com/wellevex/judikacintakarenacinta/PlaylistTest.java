/*
 * Tests the Playlist model that PlaylistExpander builds from each screen's four resource arrays.
 * It covers which data is expandable, size and first-track asset opening, shuffle's effect on
 * advance order, and an AudioItem's round trip through a Parcel. build can merge several screens'
 * tracks into one playlist keyed by the first screen.
 */
package com.wellevex.judikacintakarenacinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist model on the shipped track data. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The resource array names for each screen are derived from these numbers, as in
     * "Audio548777_track_files".
     */
    private static final String[] SCREENS = {"548776", "548777", "548778", "548779", "548780", "548782", "549193"};

    private final Context context = RuntimeEnvironment.getApplication();

    /** The playlist of the first screen named, with the tracks of all the screens named. */
    private Playlist build(String... numbers) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio" + numbers[0] + "/playlist_991331_245788_" + numbers[0];
        for (String number : numbers) {
            String prefix = "Audio" + number + "_track_";
            // Each named screen adds its tracks in turn, so the playlist holds them in argument
            // order.
            expander.withResources(context, id(prefix + "files"), id(prefix + "titles"),
                    id(prefix + "descriptions"), id(prefix + "types"));
        }
        return expander.build();
    }

    private int id(String name) {
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    @Test
    public void fixedPlaylistIsBuiltFromTheResourceArrays() throws Exception {
        // The 548777 data is expected not to be expandable, while the 549193 data, which holds the
        // feed URL, is.
        assertFalse(Playlist.isExpandable(context, R.array.Audio548777_track_types, R.array.Audio548777_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio549193_track_types, R.array.Audio549193_track_files));
        for (String number : SCREENS) {
            Playlist playlist = build(number);
            // For a fixed playlist, the track count equals the length of the files array.
            assertEquals(context.getResources().getStringArray(id("Audio" + number + "_track_files")).length, playlist.size());
            // Asset tracks open as folder + "/" + uri.
            context.getAssets().open(playlist.folder + "/" + playlist.getItem(0).uri).close();
        }
    }

    @Test
    public void shuffleKeepsTheTracksInOrderAndNextMeetsEachOnceFromTheCurrentInTheSequence() {
        Playlist playlist = build(SCREENS);
        Playlist inOrder = build(SCREENS);
        // The start is index 1, so list order would meet 1, 2, …, size - 1, 0, which is what
        // listOrder records.
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> met = new ArrayList<>();
        List<Integer> listOrder = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // Shuffling must leave each position's track as it was; only the order that advance
            // follows changes.
            assertTrue(playlist.getItem(i).matches(inOrder.getItem(i)));
            met.add(playlist.getCurrentIndex());
            listOrder.add((1 + i) % playlist.size());
            playlist.advance(Playlist.AdvanceMode.MANUAL);
        }
        // With as many distinct indices as tracks over size advances, each track is met exactly
        // once.
        assertEquals(playlist.size(), new HashSet<>(met).size());
        assertNotEquals(listOrder, met);
        // isSameAs holds for the same tracks despite shuffling, and fails for another screen's
        // tracks.
        assertTrue(playlist.isSameAs(inOrder));
        assertFalse(playlist.isSameAs(build("548777")));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // Item 2 of 548782 is the remote file, which is why the copy must also be cacheable.
        AudioItem item = build("548782").getItem(2);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound before reading, or createFromParcel would start after the written
        // data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item) && copy.isCacheable());
        assertEquals(item.title, copy.title);
    }
}
