package com.wellevex.judikacintakarenacinta;

/**
 * Load callback bound to one item. Success is passed on with that item, and errors only record a
 * message.
 */
final class Audio548779LoadCallback implements AudioLoader.LoadCallback {
	final Audio548779 audio;
	final AudioItem item;

	Audio548779LoadCallback(Audio548779 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioLoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorMessage, int loadStatus) {
		// Only these two status codes keep the error message
		if (loadStatus == -3
				|| loadStatus == -1) {
			audio.lastBadStatusUri = errorMessage;
		}
	}
}
