package com.wellevex.judikacintakarenacinta;

/**
 * Listener for fetched media items.
 */
final class AudioItemFetchListener implements AudioLoader.LoadCallback {
	final Audio548780 audio;
	final AudioItem item;

	AudioItemFetchListener(Audio548780 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioLoadResult result) {
		// The item is passed along so the result is matched to the track it was fetched for.
		audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only the messages of error codes -3 and -1 are kept.
		if (-3 == errorCode || -1 == errorCode) {
			// Other codes leave any earlier message in place.
			audio.lastBadStatusUri = errorMessage;
		}
	}
}
