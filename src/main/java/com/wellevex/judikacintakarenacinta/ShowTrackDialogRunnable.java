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
		audio.infoTask = null;
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoGenre = "";
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// The dialog opens only after the fields are filled.
		audio.showDialog(2);
	}
}
