/*
 * Does what Audio548780TrackInfoCallback does when no metadata arrived: it removes the loading
 * dialog, clears infoTask and pendingItem, and keeps only the item's title and description. It
 * blanks artist, album, genre and comment, resets the scroll and opens the track info dialog.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * Starts the metadata dialog with only the item's own details.
 */
final class Audio548780TrackInfoRunnable implements Runnable {
	final Audio548780 audio;
	final AudioItem item;

	Audio548780TrackInfoRunnable(Audio548780 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio548780.DIALOG_LOADING_TRACK_INFO);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoGenre = "";
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// The dialog opens only after the fields are filled.
		audio.showDialog(Audio548780.DIALOG_TRACK_INFO);
	}
}
