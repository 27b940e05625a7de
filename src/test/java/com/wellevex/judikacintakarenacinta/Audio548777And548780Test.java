package com.wellevex.judikacintakarenacinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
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
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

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
		return Arrays.asList(new Object[][] {
				{Audio548777.class, R.string.Audio548777_activity_title, MediaMetadataRetriever.METADATA_KEY_YEAR,
						"1999", R.id.year_text, R.id.genre_text},
				{Audio548780.class, R.string.Audio548780_activity_title, MediaMetadataRetriever.METADATA_KEY_GENRE,
						"Ambient", R.id.genre_text, R.id.year_text}});
	}

	private final Class<? extends Activity> screenClass;
	private final int titleResId;
	private final int tagKey;
	private final String tagValue;
	private final int tagTextId;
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

	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		ScreenTestSupport.runStartedServices(service);
	}

	private void play(int position) {
		row(position).performClick();
		ScreenTestSupport.runStartedServices(service);
	}

	/** Long-presses the row and picks the context menu item with the given title. */
	private void contextMenu(int position, int titleId) {
		row(position).performLongClick();
		AlertDialog menuDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menuDialog.getListView();
		String title = screen.getString(titleId);
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(items).performItemClick(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	private String preference(String key) {
		return screen.getSharedPreferences("com.wellevex.judikacintakarenacinta.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void opensWithItsTitleAndPlaylistAndUpLeadsBack() {
		assertEquals(screen.getString(titleResId), screen.getTitle().toString());
		assertEquals("Tone 1", text(row(0), R.id.row_title));
		assertEquals("Tone 2", text(row(1), R.id.row_title));
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingARowPlaysItWithTheControls() {
		play(1);
		assertTrue(service.isPlaying());
		assertEquals("Tone 2", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:10", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing_indicator).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_playing_indicator).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(4000, service.getPosition());

		click(R.id.pause);
		assertTrue(service.isPaused());
		View time = screen.findViewById(R.id.time_current);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		int first = time.getVisibility();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(first != time.getVisibility());

		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Tone 1", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone 2", service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatCycleAndAreKept() {
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));

		Activity next = ScreenTestSupport.openFromLauncher(screenClass).get();
		Menu menu = ((android.support.v7.widget.Toolbar) next.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void optionsMenuSharesGoesToTheCurrentTrackAndStops() {
		assertNull(((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		play(0);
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
	public void trackInfoShowsTheFieldsFoundAndKeepsThemAndTheirScrollOnRecreation() throws Exception {
		// The device's part: the asset carries a tag.
		DataSource.setFileDescriptorTransform((fileDescriptor, offset) -> "asset at " + offset);
		AssetFileDescriptor asset = screen.getAssets().openFd(screenClass.getSimpleName() + "/tone1.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
				tagKey, tagValue);
		asset.close();
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
		assertEquals("Tone 1", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A short low tone", text(info.getWindow().getDecorView(), R.id.description_text));
		assertEquals(tagValue, text(info.getWindow().getDecorView(), tagTextId));
		assertEquals(View.GONE, info.findViewById(hiddenTextId).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		ScrollView scrollView = (ScrollView) info.findViewById(R.id.scrollview);
		scrollView.scrollTo(0, 40);
		int scrollY = scrollView.getScrollY();

		controller.recreate();
		// The system shows the managed dialog again, which Robolectric's showDialog leaves to the test.
		controller.get().showDialog(2);
		ShadowLooper.idleMainLooper();
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored != info && restored.isShowing());
		assertEquals(tagValue, text(restored.getWindow().getDecorView(), tagTextId));
		assertEquals(scrollY, restored.findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void recreationKeepsTheStatusText() {
		play(1);
		controller.recreate();
		ShadowLooper.idleMainLooper();
		assertEquals("Tone 2", text(controller.get().getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void setsASoundAfterThePermissionsAndRefusesWithoutStorageOrTelephony() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(0, R.string.audio_context_menu_ringtone);
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		ScreenTestSupport.runStartedServices(service);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		row(1).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			assertFalse(screen.getString(R.string.audio_context_menu_ringtone).equals(items.getItemAtPosition(i).toString()));
		}
	}

	@Test
	public void contextMenuSharesTheTrack() {
		contextMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, "Tone 2"), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
