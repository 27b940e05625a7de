/*
 * Helpers for Robolectric screen tests. They open a screen the way the launcher does and make
 * screens that bind to the playback service get one shared instance. They also replay started
 * services as the system would and let a test find playlist rows, menus and dialogs and read their
 * text. Most helpers idle the main looper before they look at views, so posted layout, binding and
 * delivery work has already run. A typical test order is: call setMediaInfo and bindAudioService,
 * then openFromLauncher. After that it taps through click, play or longPressAndSelect, each of
 * which runs the services that the tap started.
 */
package com.wellevex.judikacintakarenacinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the device and the system do for the screens under Robolectric: the launcher's tap, the
 * playback service's binding, the started services, and the media player's part; and the steps
 * that the screen tests share: finding rows, controls, menus and dialogs, and reading their text.
 */
final class ScreenTestSupport {

	/**
	 * Only static helpers; never instantiated.
	 */
	private ScreenTestSupport() {
	}

	/** Every data source plays for the given time, after the given preparation delay. */
	static void setMediaInfo(int durationMs, int preparationDelayMs) {
		// The provider ignores the data source, so every track gets the same values, whether it is
		// an asset or a stream. For example, setMediaInfo(3000, 100) makes each one finish
		// preparing after 100 ms and play for 3000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(
				dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, preparationDelayMs));
	}

	/** Creates the playback service; screens that bind to it from now on get this one. */
	static AudioService bindAudioService() {
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.wellevex.judikacintakarenacinta.audio.action.START", null,
				application, AudioService.class);
		AudioService service = Robolectric.buildService(AudioService.class, intent).create().get();
		// The binder is registered for AudioService's component, so a bindService call made after
		// this point connects to this instance. A screen must therefore be opened after this call
		// to get it.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, AudioService.class), service.onBind(intent));
		return service;
	}

	/** Opens a screen as a person does: starts the launcher and taps the screen's entry. */
	static <T extends Activity> ActivityController<T> openFromLauncher(Class<T> screen) {
		Application application = RuntimeEnvironment.getApplication();
		// The package's launch intent is what a real start of the launcher receives, so
		// LauncherActivity is set up with the same action and categories.
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		// The playlist of screens is taken to be the first child of the content view.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// The row position is the class name's index in launcher_screen_classes, so the launcher's
		// rows must follow that array's order. If the name is absent, indexOf gives -1.
		int position = Arrays.asList(application.getResources()
				.getStringArray(R.array.launcher_screen_classes)).indexOf(screen.getName());
		// getChildAt counts only rows that are laid out, so the entry has to be among the visible
		// rows. The position also serves as the item id.
		list.performItemClick(list.getChildAt(position), position, position);
		// Under Robolectric the tap only records the intent; the screen is built here from that
		// intent, so any extras the launcher adds reach it.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// Runs work the screen posted during setup, such as binding callbacks, before the test
		// looks at it.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/**
	 * Runs the services started since the last call, as the system would: commands to the playback
	 * service go to the bound one, the other services are created for their intent. Returns the
	 * intents in the order they were started.
	 */
	static List<Intent> runStartedServices(AudioService audioService) {
		Application application = RuntimeEnvironment.getApplication();
		List<Intent> started = new ArrayList<>();
		Intent intent;
		// Each getNextStartedService call removes the intent it returns. The loop therefore drains
		// the queue, including services started while earlier ones were being handled, and a later
		// call sees only newer starts.
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			started.add(intent);
			Class<? extends Service> type = serviceClass(intent);
			// With a null audioService, playback commands get a fresh AudioService like any other
			// service.
			if (type == AudioService.class && audioService != null) {
				// The start id is the running count, so the third intent run gets 3.
				audioService.onStartCommand(intent, 0, started.size());
			} else {
				// A new instance is built for each intent, so no state carries from one start to
				// the next.
				Service service = Robolectric.buildService(type, intent).create().get();
				if (service instanceof IntentService) {
					handleIntent((IntentService) service, intent);
				} else {
					service.onStartCommand(intent, 0, started.size());
				}
			}
			// Idling after each service lets its posted work, and any services that work starts,
			// happen before the next intent is taken.
			ShadowLooper.idleMainLooper();
		}
		return started;
	}

	/** Runs an IntentService's work on this thread, as its worker thread would. */
	static void handleIntent(IntentService service, Intent intent) {
		try {
			// onHandleIntent is protected, hence reflection. getDeclaredMethod searches only the
			// service's own class, so the method must be declared there and not merely inherited.
			Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			// An exception thrown inside onHandleIntent arrives as an InvocationTargetException,
			// which is a ReflectiveOperationException, so it also fails the test here.
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			// The intent must name a component. An implicit intent has no component, and
			// getComponent() then throws a NullPointerException.
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static RecyclerView list(Activity activity) {
		return activity.findViewById(R.id.recycler);
	}

	/** The row of the playlist at the given position, once the main looper has run what it holds. */
	static View row(Activity activity, int position) {
		// Idling first applies pending adapter and layout updates. findViewByPosition returns null
		// for a row that is not laid out.
		ShadowLooper.idleMainLooper();
		return list(activity).getLayoutManager().findViewByPosition(position);
	}

	static String rowTitle(Activity activity, int position) {
		return text(row(activity, position), R.id.row_title);
	}

	static String text(View view, int id) {
		// The view must contain a TextView with this id; otherwise this throws a
		// NullPointerException or a ClassCastException.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		// Searches the whole window, toolbar included.
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	/** Taps the control and runs the services that the tap started. */
	static void click(Activity activity, AudioService audioService, int id) {
		activity.findViewById(id).performClick();
		// Passing the service along routes playback commands from the tap to the bound instance.
		runStartedServices(audioService);
	}

	/** Taps the row and runs the services that the tap started. */
	static void play(Activity activity, AudioService audioService, int position) {
		row(activity, position).performClick();
		runStartedServices(audioService);
	}

	/** The toolbar's options menu, once the main looper has run what it holds. */
	static Menu menu(Activity activity) {
		// Idling lets a posted menu invalidation inflate the items before they are read.
		ShadowLooper.idleMainLooper();
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/** Long-presses the row and taps the item of the context menu that the screen shows. */
	static void longPressAndSelect(View row, int titleRes) {
		AlertDialog menu = contextMenu(row);
		int position = indexOf(menu.getListView(), titleRes);
		// A -1 from indexOf fails with the item's readable title.
		assertNotEquals("no context menu item " + row.getContext().getString(titleRes), -1, position);
		// Clicking through the shadow drives the dialog's item listener; the idle then runs
		// whatever the choice posted.
		shadowOf(menu.getListView()).performItemClick(position);
		ShadowLooper.idleMainLooper();
	}

	/** The context menu that a long-press on the row shows. */
	static AlertDialog contextMenu(View row) {
		// performLongClick is true only when a listener handled the press, so a row without one
		// fails here.
		assertTrue(row.performLongClick());
		ShadowLooper.idleMainLooper();
		// Takes the most recent dialog; the cast fails if the screen shows its context menu as
		// anything other than a framework AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The position of the item with the given title in a context menu's list, or -1. */
	static int indexOf(ListView list, int titleRes) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares the resolved title string with each item's title and returns the first
			// match, so a duplicate title gives the earlier position.
			if (list.getContext().getString(titleRes).equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The tag reader runs on AsyncTask's worker; its result, the track info dialog, arrives on the
	 * main looper. One shown before and dismissed since, such as the previous screen's, is not it.
	 */
	static Dialog waitForTrackInfoDialog() {
		// Tries at most 100 rounds. Each round advances the looper 50 ms and sleeps 20 ms of real
		// time so the worker thread can finish, which bounds the wait to about 2 seconds.
		for (int i = 0; i < 100 && !isTrackInfoShowing(ShadowDialog.getLatestDialog()); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("no track info dialog showing", isTrackInfoShowing(dialog));
		return dialog;
	}

	private static boolean isTrackInfoShowing(Dialog dialog) {
		// Only the support library's AlertDialog counts, so framework context menus from
		// contextMenu are passed over. isShowing excludes dialogs that were dismissed.
		return dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing();
	}

	/**
	 * Scrolls the track info dialog shown, turns the device, and checks what the person sees over
	 * the re-created screen: the status text, and the track info dialog, the new screen's, with its
	 * title and scroll position. Returns that dialog.
	 */
	static Dialog recreateShowingTrackInfo(ActivityController<? extends Activity> controller, AudioService audioService,
			Dialog info, String status, String title) {
		// A non-zero offset of 24 shows, after the recreate, that the scroll position was restored
		// and not reset to 0.
		info.findViewById(R.id.scrollview).scrollTo(0, 24);
		// After recreate, controller.get() returns the new activity instance.
		controller.recreate();
		ShadowLooper.idleMainLooper();
		// Runs the services that the new screen started while it was being built.
		runStartedServices(audioService);
		Dialog shown = waitForTrackInfoDialog();
		// The owner must be the new activity, which rules out a dialog left over from the
		// destroyed one.
		assertSame(controller.get(), shown.getOwnerActivity());
		assertEquals(title, text(shown, R.id.title_text));
		assertEquals(24, shown.findViewById(R.id.scrollview).getScrollY());
		assertEquals(status, text(controller.get(), R.id.track_title));
		return shown;
	}

	/** Sets the app op behind the right to change system settings. */
	static void setWriteSettings(Activity activity, int mode) {
		// The mode is set for this app's own uid and package, which is what the screen's own
		// WRITE_SETTINGS checks ask about.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), mode);
	}

	/** The screens' kept playlist and repeat modes. */
	static String preference(Activity activity, String key) {
		// Returns null when the key was never stored.
		return activity.getSharedPreferences("com.wellevex.judikacintakarenacinta.AudioActivity", Context.MODE_PRIVATE)
				.getString(key, null);
	}

	/** The next started service of the given class, passing over the others, or null. */
	static Intent nextStartedService(Class<?> type) {
		Intent intent;
		// The do-while takes at least one intent. Intents it passes over are removed from the
		// queue, so runStartedServices never sees them.
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
		return intent;
	}
}
