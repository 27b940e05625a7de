package com.wellevex.judikacintakarenacinta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the device and the system do for the screens under Robolectric: the launcher's tap, the
 * playback service's binding, the started services, and the media player's part.
 */
final class ScreenTestSupport {

	private ScreenTestSupport() {
	}

	/** Every data source plays for the given time, after the given preparation delay. */
	static void setMediaInfo(int durationMs, int preparationDelayMs) {
		ShadowMediaPlayer.setMediaInfoProvider(
				dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, preparationDelayMs));
	}

	/** Creates the playback service; screens that bind to it from now on get this one. */
	static AudioService bindAudioService() {
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.wellevex.judikacintakarenacinta.audio.action.START", null,
				application, AudioService.class);
		AudioService service = Robolectric.buildService(AudioService.class, intent).create().get();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, AudioService.class), service.onBind(intent));
		return service;
	}

	/** Opens a screen as a person does: starts the launcher and taps the screen's entry. */
	static <T extends Activity> ActivityController<T> openFromLauncher(Class<T> screen) {
		Application application = RuntimeEnvironment.getApplication();
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		int position = Arrays.asList(application.getResources()
				.getStringArray(R.array.launcher_screen_classes)).indexOf(screen.getName());
		list.performItemClick(list.getChildAt(position), position, position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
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
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			started.add(intent);
			Class<? extends Service> type = serviceClass(intent);
			if (type == AudioService.class && audioService != null) {
				audioService.onStartCommand(intent, 0, started.size());
			} else {
				Service service = Robolectric.buildService(type, intent).create().get();
				if (service instanceof IntentService) {
					handleIntent((IntentService) service, intent);
				} else {
					service.onStartCommand(intent, 0, started.size());
				}
			}
			ShadowLooper.idleMainLooper();
		}
		return started;
	}

	/** Runs an IntentService's work on this thread, as its worker thread would. */
	private static void handleIntent(IntentService service, Intent intent) {
		try {
			Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
