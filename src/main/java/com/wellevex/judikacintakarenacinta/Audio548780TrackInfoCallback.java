/*
 * When metadata for an item arrives, it removes the loading dialog and clears the owner's infoTask
 * and pendingItem. It then copies the item's title and description, plus any artist, album and
 * genre, into the owner's track info fields and opens the track info dialog scrolled to the top.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * Shows track metadata and starts the metadata dialog.
 */
final class Audio548780TrackInfoCallback implements MetadataCallback {
	final Audio548780 audio;
	final AudioItem item;

	Audio548780TrackInfoCallback(final Audio548780 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackInfo metadata) {
		audio.removeDialog(Audio548780.DIALOG_LOADING_TRACK_INFO);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;

		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoGenre = metadata.genre;
		} else {
			// Without metadata, the artist, album and genre are blank rather than left unset.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
		}

		// The comment field is never taken from metadata, so it is blank on every call.
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// The dialog opens only after every field is filled.
		audio.showDialog(Audio548780.DIALOG_TRACK_INFO);
	}
}
