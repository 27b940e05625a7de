/*
 * Runs one set of user-level checks against two playlist screens, with each row of screens()
 * giving a screen class and its expected title. Before each test, media info is set, the playback
 * service is bound and the screen is opened from the launcher. The tests then drive the screen
 * through the ScreenTestSupport helpers: tapping rows, clicking controls, using the options and
 * context menus, answering dialogs and recreating the activity. The bound service is passed to
 * every helper that acts, and its state is what most assertions read.
 */
package com.wellevex.judikacintakarenacinta;

import static com.wellevex.judikacintakarenacinta.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The 548778 screen and the 548776 screen written after it, each opened from the launcher with the
 * playback service bound: each job as a person does it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio548776And548778Test {

	/**
	 * Naming each run by {0} labels it with the screen class, so a failure report shows which
	 * screen broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{Audio548776.class, "Playlist 1"},
				{Audio548778.class, "Playlist 3"}});
	}

	private final Class<? extends Activity> screenClass;
	private final String title;
	/**
	 * Bound fresh in openScreen for every test, so no test sees the playback state another one
	 * left behind.
	 */
	private AudioService audioService;
	/**
	 * Kept so a test can end this instance's lifecycle or recreate it.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public Audio548776And548778Test(Class<? extends Activity> screenClass, String title) {
		this.screenClass = screenClass;
		this.title = title;
	}

	@Before
	public void openScreen() {
		// Set before the service is bound and the screen opened. The 10000 comes back later as the
		// seekbar max of 10000 and as the total time "0:10".
		ScreenTestSupport.setMediaInfo(10000, 0);
		audioService = ScreenTestSupport.bindAudioService();
		controller = ScreenTestSupport.openFromLauncher(screenClass);
		screen = controller.get();
	}

	@Test
	public void opensWithTitleAndPlaylistAndUpLeadsBack() {
		assertEquals(title, screen.getTitle().toString());
		assertEquals("Tone 1", rowTitle(screen, 0));
		assertEquals("Tone 2", rowTitle(screen, 1));
		// Up is the android.R.id.home item; the check is only that the next started activity is
		// LauncherActivity.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingRowPlaysItAndTheControlsWork() {
		play(screen, audioService, 1);
		assertTrue(audioService.isPlaying());
		assertEquals("Tone 2", text(screen, R.id.track_title));
		assertEquals("0:10", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_playing_indicator).getVisibility());
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(10000, seekBar.getMax());
		// Calls the listener directly with fromUser true, as a drag would. The main looper is then
		// idled so the seek reaches the service, which then reports position 4000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(4000, audioService.getPosition());

		click(screen, audioService, R.id.pause);
		assertTrue(audioService.isPaused());
		View time = screen.findViewById(R.id.time_current);
		// The visibility is taken before idling 500 ms. While paused, the elapsed time is expected
		// to have flipped by then, whichever state it started in.
		int visibility = time.getVisibility();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertNotEquals(visibility, time.getVisibility());

		click(screen, audioService, R.id.play);
		assertTrue(audioService.isPlaying());
		// Resuming must leave the time visible, whatever blink phase the pause left it in.
		assertEquals(View.VISIBLE, time.getVisibility());
		// With two rows, next from Tone 2 wraps round to Tone 1, and prev returns to Tone 2.
		click(screen, audioService, R.id.next);
		assertEquals("Tone 1", text(screen, R.id.track_title));
		click(screen, audioService, R.id.prev);
		assertEquals("Tone 2", text(screen, R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatModesCycleShowCheckedAndAreKept() {
		click(screen, audioService, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(screen, audioService, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// The indicators first set repeat-current and shuffle on; choosing repeat-all from the
		// menu afterwards makes that the repeat mode the new instance must show.
		menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);

		// The first instance is destroyed before a new one opens, so the new menu's checked items
		// can only come from kept state.
		controller.pause().stop().destroy();
		Activity next = ScreenTestSupport.openFromLauncher(screenClass).get();
		assertTrue(menu(next).findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu(next).findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void optionsMenuSharesGoesToCurrentTrackAndStops() {
		play(screen, audioService, 0);
		Menu menu = menu(screen);
		assertNull(menu.findItem(R.id.refresh));
		menu.performIdentifierAction(R.id.share, 0);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone 1", share.getStringExtra(Intent.EXTRA_TEXT));
		menu.performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		menu.performIdentifierAction(R.id.stop, 0);
		// Stop only takes effect once runStartedServices has run the started service against the
		// bound one.
		ScreenTestSupport.runStartedServices(audioService);
		assertTrue(audioService.isStopped());
	}

	@Test
	public void trackInfoShowsProgressThenTheFieldsFound() {
		longPressAndSelect(row(screen, 0), R.string.audio_context_menu_track_info);
		Dialog info = waitForTrackInfoDialog();
		// Some ProgressDialog must have been shown while the info loaded; this check does not care
		// where it sits in the order of shown dialogs.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals("A short low tone", text(info, R.id.description_text));
		// A field the track lacks, here the artist, is hidden as GONE rather than shown empty.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void setAsRingtoneAsksForSettingsAndStorageThenStartsTheService() {
		// With write-settings refused, setting a ringtone goes through four steps in order. It
		// first asks for confirmation, then opens settings for a result, and only after the result
		// comes back with the setting now allowed does it request storage permission.
		setWriteSettings(screen, AppOpsManager.MODE_ERRORED);
		longPressAndSelect(row(screen, 1), R.string.audio_context_menu_ringtone);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		setWriteSettings(screen, AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

		// Storage is removed before the grant is delivered, so the grant ends in the unable_to_set
		// toast naming the ringtone and not in a service start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());

		// With storage mounted and the permission already held, choosing alarm sound starts
		// SetRingtoneService directly, with the alarm type in its RINGTONE_TYPE extra.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		longPressAndSelect(row(screen, 1), R.string.audio_context_menu_alarm_sound);
		Intent service = nextStartedService(SetRingtoneService.class);
		assertEquals(SetRingtoneService.class.getName(), service.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_ALARM,
				service.getIntExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void contextMenuSharesAndOffersNoRingtoneWithoutTelephony() {
		longPressAndSelect(row(screen, 1), R.string.audio_context_menu_share);
		assertEquals("Listening to Tone 2",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// With phone type NONE, the ringtone entry is left out of the context menu; indexOf gives
		// -1 for a missing entry.
		shadowOf((TelephonyManager) screen.getSystemService(Activity.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(-1, indexOf(contextMenu(row(screen, 1)).getListView(), R.string.audio_context_menu_ringtone));
	}

	/**
	 * Runs in a w320dp-h200dp configuration. Playing first gives the status text something to
	 * keep, and the info dialog is open when recreateShowingTrackInfo recreates the activity.
	 */
	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void recreationKeepsStatusTextAndTrackInfoDialog() {
		play(screen, audioService, 0);
		longPressAndSelect(row(screen, 0), R.string.audio_context_menu_track_info);
		recreateShowingTrackInfo(controller, audioService, waitForTrackInfoDialog(), "Tone 1", "Tone 1");
	}
}
