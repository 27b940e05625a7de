/*
 * Launches the app's launcher activity under Robolectric with native graphics, prints its title
 * and every list entry, and renders its window to a PNG. When the open system property is set, it
 * also binds the playback service and opens one screen through the same launcher path. That screen
 * is picked by index from the launcher's array of class names. After the services it started are
 * run, the screen's row titles are printed and it is rendered too. save only works on a window
 * that has already been laid out, because it draws the decor view at its current size.
 */
package com.wellevex.judikacintakarenacinta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as the launcher does: opens the launcher activity, prints the
 * titles it lists and saves a screenshot to target/launcher.png. With -Dopen=N it then taps entry N,
 * prints that screen's row titles and saves it to target/screen.png. Not part of the test run (see
 * the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The launch intent comes from the package manager, so the activity opened is whichever
		// one the manifest marks as the launcher, not a class named here.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() runs create, start and resume and makes the window visible, so the list is
		// filled and laid out before it is read or drawn.
		Activity launcher = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Expects a ListView as the first child of the content view; any other layout makes this
		// cast throw.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Title: " + launcher.getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}
		save(launcher, "target/launcher.png");
		String open = System.getProperty("open");
		if (open != null) {
			// The system's part: the playback service to bind, and the services the screen starts.
			AudioService audioService = ScreenTestSupport.bindAudioService();
			// The property is an index into launcher_screen_classes, so -Dopen=0 picks the first
			// class name. A non-number throws NumberFormatException and an index past the end
			// throws ArrayIndexOutOfBoundsException.
			String name = launcher.getResources().getStringArray(R.array.launcher_screen_classes)[Integer.parseInt(open)];
			Activity screen = ScreenTestSupport.openFromLauncher(Class.forName(name).asSubclass(Activity.class)).get();
			ScreenTestSupport.runStartedServices(audioService);
			System.out.println("Opened: " + screen.getTitle());
			// This screen's adapter counts with getItemCount, unlike the launcher's ListView
			// adapter, which uses getCount.
			for (int i = 0; i < ScreenTestSupport.list(screen).getAdapter().getItemCount(); i++) {
				System.out.println("  " + ScreenTestSupport.rowTitle(screen, i));
			}
			save(screen, "target/screen.png");
		}
	}

	private static void save(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The size comes from the laid-out decor view; an unmeasured view gives zero, and
		// createBitmap rejects that with IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		// try-with-resources closes the stream even if compress fails. PNG is lossless, so the
		// quality value of 100 does not change the output.
		try (FileOutputStream out = new FileOutputStream(new File(path))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + path);
	}
}
