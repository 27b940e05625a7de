package com.wellevex.judikacintakarenacinta;

/**
 * Starts the metadata dialog with only the item's own details.
 */
final class ShowTrackDialogRunnable implements Runnable {
	final Audio548780 audio;
	final AudioItem item;

	ShowTrackDialogRunnable(Audio548780 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// The views are refreshed while the info is cleared, before the fields below are filled.
		audio.refreshViews();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		// The dialog opens only after the fields are filled.
		audio.showDialog(2);
	}
}
