/*
 * Covers two screens whose track info dialogs each show one extra tag. Each row of screens() gives
 * the screen class, its title resource, the metadata key to plant and its value, the view expected
 * to show that value, and the other tag view expected to stay hidden. setUp sets media info, binds
 * the playback service and opens the screen from the launcher. The tests then act as a user and
 * check the service, the views, toasts, kept preferences and started intents. The tag test
 * registers metadata for the screen's bundled asset before asking for track info, so that the
 * retriever finds the tag.
 */
package com.wellevex.judikacintakarenacinta;

import static com.wellevex.judikacintakarenacinta.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio548777 and Audio548780, written after it, as a person uses them, each opened from the
 * launcher with the playback service bound. Their track info dialogs show the year and the genre.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio548777And548780Test {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// The two rows mirror each other: the year screen must hide the genre view and the genre
		// screen must hide the year view. That way one test checks both a shown tag and a hidden
		// one on each screen.
		return Arrays.asList(new Object[][] {
				{Audio548777.class, R.string.Audio548777_activity_title, MediaMetadataRetriever.METADATA_KEY_YEAR,
						"1999", R.id.year_text, R.id.genre_text},
				{Audio548780.class, R.string.Audio548780_activity_title, MediaMetadataRetriever.METADATA_KEY_GENRE,
						"Ambient", R.id.genre_text, R.id.year_text}});
	}

	private final Class<? extends Activity> screenClass;
	private final int titleResId;
	/**
	 * A MediaMetadataRetriever key constant, used only when planting the tag.
	 */
	private final int tagKey;
	private final String tagValue;
	private final int tagTextId;
	/**
	 * The tag view that must stay GONE, because nothing is planted for it.
	 */
	private final int hiddenTextId;
	private AudioService service;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public Audio548777And548780Test(Class<? extends Activity> screenClass, int titleResId, int tagKey,
			String tagValue, int tagTextId, int hiddenTextId) {
		this.screenClass = screenClass;
		this.titleResId = titleResId;
		this.tagKey = tagKey;
		this.tagValue = tagValue;
		this.tagTextId = tagTextId;
		this.hiddenTextId = hiddenTextId;
	}

	@Before
	public void setUp() {
		ScreenTestSupport.setMediaInfo(10000, 0);
		service = ScreenTestSupport.bindAudioService();
		controller = ScreenTestSupport.openFromLauncher(screenClass);
		screen = controller.get();
	}

	@Test
	public void opensWithItsTitleAndPlaylistAndUpLeadsBack() {
		assertEquals(screen.getString(titleResId), screen.getTitle().toString());
		assertEquals("Tone 1", rowTitle(screen, 0));
		assertEquals("Tone 2", rowTitle(screen, 1));
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingARowPlaysItWithTheControls() {
		play(screen, service, 1);
		assertTrue(service.isPlaying());
		assertEquals("Tone 2", text(screen, R.id.track_title));
		assertEquals("0:10", text(screen, R.id.time_total));
		assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_playing_indicator).getVisibility());
		// Only the playing row shows its indicator; the others are INVISIBLE, so they still keep
		// their space.
		assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.row_playing_indicator).getVisibility());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(4000, service.getPosition());

		click(screen, service, R.id.pause);
		assertTrue(service.isPaused());
		View time = screen.findViewById(R.id.time_current);
		// The first 500 ms idle lets the blink begin. The second must change the visibility again,
		// so a time that never blinks fails.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		int first = time.getVisibility();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(first != time.getVisibility());

		click(screen, service, R.id.play);
		assertTrue(service.isPlaying());
		click(screen, service, R.id.next);
		// Reads the service's current item, not the title view, so this checks what actually
		// plays.
		assertEquals("Tone 1", service.getCurrentItem().title);
		click(screen, service, R.id.prev);
		assertEquals("Tone 2", service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatCycleAndAreKept() {
		click(screen, service, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Mode choices are stored in preferences under PLAYLIST_MODE and REPEAT_MODE as names such
		// as SHUFFLE. Each click on the repeat indicator moves on a step: first repeat current
		// song, then repeat all songs, which is saved as ALL_TRACKS.
		assertEquals("SHUFFLE", preference(screen, "PLAYLIST_MODE"));
		click(screen, service, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(screen, service, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", preference(screen, "REPEAT_MODE"));

		// Choices made from the menu replace the indicator's: shuffle off is saved as SEQUENTIAL,
		// and repeat single is what the next instance must show.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("SEQUENTIAL", preference(screen, "PLAYLIST_MODE"));

		// The first instance is not destroyed here; the new one still has to read the kept modes
		// and check the matching menu items.
		Activity next = ScreenTestSupport.openFromLauncher(screenClass).get();
		Menu menu = menu(next);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void optionsMenuSharesGoesToTheCurrentTrackAndStops() {
		// The refresh item is already missing before anything plays.
		assertNull(menu(screen).findItem(R.id.refresh));
		play(screen, service, 0);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Tone 1"), share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.stop);
		ScreenTestSupport.runStartedServices(service);
		assertTrue(service.isStopped());
	}

	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void trackInfoShowsTheFieldsFoundAndRecreationKeepsThemTheirScrollAndTheStatusText() throws Exception {
		// The device's part: the asset carries a tag.
		DataSource.setFileDescriptorTransform((fileDescriptor, offset) -> "asset at " + offset);
		// Each screen has its own asset folder named after its simple class name, for example
		// Audio548777/tone1.wav.
		AssetFileDescriptor asset = screen.getAssets().openFd(screenClass.getSimpleName() + "/tone1.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
				tagKey, tagValue);
		// The key has already been built, so closing the descriptor leaves the planted tag
		// registered.
		asset.close();
		play(screen, service, 0);
		longPressAndSelect(row(screen, 0), R.string.audio_context_menu_track_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// A ProgressDialog must have been shown while the fields loaded, before the info dialog
		// returned by getLatestDialog.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
		assertEquals("Tone 1", text(info, R.id.title_text));
		assertEquals("A short low tone", text(info, R.id.description_text));
		// Only the planted tag appears; the other tag view and the artist view are GONE.
		assertEquals(tagValue, text(info, tagTextId));
		assertEquals(View.GONE, info.findViewById(hiddenTextId).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		// After recreation, the dialog that comes back must still show the planted value in the
		// same view.
		Dialog restored = recreateShowingTrackInfo(controller, service, info, "Tone 1", "Tone 1");
		assertEquals(tagValue, text(restored, tagTextId));
	}

	@Test
	public void setsASoundAfterThePermissionsAndRefusesWithoutStorageOrTelephony() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setWriteSettings(screen, AppOpsManager.MODE_ERRORED);
		longPressAndSelect(row(screen, 0), R.string.audio_context_menu_ringtone);
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Unlike the other screens' tests, the settings screen comes back RESULT_CANCELED here.
		// Write-settings was allowed in the meantime, so the storage request is still expected.
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		setWriteSettings(screen, AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		// Runs the SetRingtoneService that the grant started, after which the default ringtone URI
		// is set.
		ScreenTestSupport.runStartedServices(service);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the permission already held, removing storage makes alarm sound fail straight away
		// with the toast naming alarm_sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		longPressAndSelect(row(screen, 1), R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		// Phone type NONE drops the ringtone entry from this row's context menu.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(-1, indexOf(contextMenu(row(screen, 1)).getListView(), R.string.audio_context_menu_ringtone));
	}

	@Test
	public void contextMenuSharesTheTrack() {
		longPressAndSelect(row(screen, 1), R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, "Tone 2"), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
