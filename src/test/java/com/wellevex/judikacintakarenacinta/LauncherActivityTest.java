/*
 * Checks that the package's launch intent resolves to LauncherActivity and that, once set up, its
 * content's first child is a list of seven entries labelled "Playlist 1" to "Playlist 7".
 */
package com.wellevex.judikacintakarenacinta;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	@Test
	public void launchIntentListsTheSevenScreens() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.wellevex.judikacintakarenacinta");
		assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		// The list is taken as the first child of the activity's content root.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(7, list.getAdapter().getCount());
		for (int i = 0; i < 7; i++) {
			// Labels are numbered from 1, while adapter positions start at 0.
			assertEquals("Playlist " + (i + 1), list.getAdapter().getItem(i));
		}
	}
}
