package com.wellevex.judikacintakarenacinta;

/**
 * Used when no metadata is fetched: only the item's title and description are filled, and all
 * other fields are blank.
 */
final class Audio548779$18 implements Runnable {
	final Audio548779 audio;
	final AudioItem item;

	Audio548779$18(Audio548779 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio548779.access$5300(audio);
		Audio548779.access$5500(audio);

		audio.infoTitle = item.title;
		audio.infoArtist = audio.infoAlbum = audio.infoGenre = audio.infoComment = "";
		audio.infoDescription = item.description;

		Audio548779.access$5100(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
