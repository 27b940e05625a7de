/*
 * Carries one AudioLoader outcome back to an Audio548779 for a single item. onLoaded passes the
 * item and result to showTrackInfo. onError keeps the message in lastBadStatusUri for two codes
 * only and drops all others.
 */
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
	public final void onError(String message, int error) {
		// Only these two error codes keep the message
		if (error == AudioLoader.ERROR_BAD_STATUS_PAGE
				|| error == AudioLoader.ERROR_FETCH_FAILED) {
			// The message is written to the owner's field as it arrives. A null message is stored
			// as null.
			audio.lastBadStatusUri = message;
		}
	}
}
