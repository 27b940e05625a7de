package com.wellevex.judikacintakarenacinta;

final class Audio548779$17 implements MetadataCallback {
	final Audio548779 audio;
	final AudioItem item;

	Audio548779$17(Audio548779 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Fills the info fields from the metadata, blanking artist, album and genre when none came
	 * back, then shows dialog 2.
	 */
	@Override
	public final void onMetadata(TrackInfo info) {
		audio.removeDialog(3);
		Audio548779.access$5300(audio);

		audio.infoTitle = item.title;
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		// The comment is cleared in both cases.
		audio.infoComment = "";
		audio.infoDescription = item.description;

		Audio548779.access$5100(audio);
		audio.trackInfoReady = true;
		Audio548779.access$5500(audio);
		audio.showDialog(2);
	}
}
