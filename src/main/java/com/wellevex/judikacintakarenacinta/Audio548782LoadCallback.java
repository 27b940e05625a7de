/*
 * Passes an AudioLoader outcome to an Audio548782: a loaded result reaches showTrackInfo with the
 * item it was fetched for, while a bad status page or failed fetch leaves its message in
 * lastBadStatusUri.
 */
package com.wellevex.judikacintakarenacinta;

final class Audio548782LoadCallback implements AudioLoader.LoadCallback {
	
	final Audio548782 owner;
	final AudioItem item;
	
	Audio548782LoadCallback(Audio548782 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void onLoaded(AudioLoadResult result) {
        owner.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String message, int error) {
        // Only ERROR_BAD_STATUS_PAGE and ERROR_FETCH_FAILED store the message; other errors are
        // ignored here.
        if (error == AudioLoader.ERROR_BAD_STATUS_PAGE || error == AudioLoader.ERROR_FETCH_FAILED) {
            owner.lastBadStatusUri = message;
        }
    }
}
