/*
 * Forwards the outcome of an AudioLoader fetch to an Audio548780: a successful result goes to
 * showTrackInfo together with the item it was requested for, while a failure with one of two error
 * codes records its message in lastBadStatusUri.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * Listener for fetched media items.
 */
final class Audio548780LoadCallback implements AudioLoader.LoadCallback {
	final Audio548780 audio;
	final AudioItem item;

	Audio548780LoadCallback(Audio548780 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioLoadResult result) {
		// The item is passed along so the result is matched to the track it was fetched for.
		audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int error) {
		// Only the messages of ERROR_BAD_STATUS_PAGE and ERROR_FETCH_FAILED are kept.
		if (AudioLoader.ERROR_BAD_STATUS_PAGE == error || AudioLoader.ERROR_FETCH_FAILED == error) {
			// Other codes leave any earlier message in place.
			audio.lastBadStatusUri = message;
		}
	}
}
