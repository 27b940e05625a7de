package com.wellevex.judikacintakarenacinta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Audio548777 as a person uses it, opened from the launcher with the playback service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio548777Test {
	private AudioService service;
	private ActivityController<Audio548777> controller;
	private Audio548777 screen;

	@Before
	public void setUp() {
		ScreenTestSupport.setMediaInfo(10000, 0);
		service = ScreenTestSupport.bindAudioService();
		controller = ScreenTestSupport.openFromLauncher(Audio548777.class);
		screen = controller.get();
	}

	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithItsTitleAndPlaylistAndUpLeadsBack() {
		assertEquals(screen.getString(R.string.Audio548777_activity_title), screen.getTitle().toString());
		assertEquals("Tone 1", text(row(0), R.id.row_title));
		assertEquals("Tone 2", text(row(1), R.id.row_title));
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
