package com.wellevex.judikacintakarenacinta;

/**
 * Shows track metadata and starts the metadata dialog.
 */
final class MetadataDialogCallback implements MetadataCallback {
	final Audio548780 audio;
	final AudioItem item;

	MetadataDialogCallback(final Audio548780 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo metadata) {
		audio.removeDialog(3);
		// Cleared first so no field from a previous track survives.
		audio.clearTrackInfo();
		audio.trackTitle = item.title;

		if (metadata != null) {
			audio.trackArtist = metadata.artist;
			audio.trackAlbum = metadata.album;
			audio.trackGenre = metadata.genre;
		} else {
			// Without metadata, the artist, album and genre are blank rather than left unset.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}

		audio.trackComment = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfo();
		// Set before refreshViews so the views reflect that track info is showing.
		audio.showingTrackInfo = true;
		audio.refreshViews();
		// The dialog opens only after every field is filled.
		audio.showDialog(2);
	}
}
