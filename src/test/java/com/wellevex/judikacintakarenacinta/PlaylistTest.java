package com.wellevex.judikacintakarenacinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist model on the shipped track data. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist build(String number) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio" + number + "/playlist_991331_245788_" + number;
        String prefix = "Audio" + number + "_track_";
        return expander.withResources(context, id(prefix + "files"), id(prefix + "titles"),
                id(prefix + "descriptions"), id(prefix + "types")).build();
    }

    private int id(String name) {
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    @Test
    public void fixedPlaylistIsBuiltFromTheResourceArrays() throws Exception {
        assertFalse(Playlist.isExpandable(context, R.array.Audio548777_track_types, R.array.Audio548777_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio549193_track_types, R.array.Audio549193_track_files));
        for (String number : new String[] {"548776", "548777", "548778", "548779", "548780", "548782", "549193"}) {
            Playlist playlist = build(number);
            assertEquals(context.getResources().getStringArray(id("Audio" + number + "_track_files")).length, playlist.size());
            // Asset tracks open as folder + "/" + uri.
            context.getAssets().open(playlist.folder + "/" + playlist.getItem(0).uri).close();
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndTheTrackSet() {
        Playlist playlist = build("549193");
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        assertSame(current, playlist.getCurrentItem());
        assertTrue(playlist.isSameAs(build("549193")));
        assertFalse(playlist.isSameAs(build("548777")));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = build("548782").getItem(2);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item) && copy.isCacheable());
        assertEquals(item.title, copy.title);
    }
}
