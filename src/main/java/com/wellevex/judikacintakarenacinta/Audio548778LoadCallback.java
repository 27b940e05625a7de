/*
 * Passes one AudioLoader outcome to an Audio548778 for the item fixed at construction. Success
 * becomes a showTrackInfo call with that item and the result. An error writes its message to
 * lastBadStatusUri only for the two codes tested in onError, and every other code leaves the owner
 * untouched.
 */
package com.wellevex.judikacintakarenacinta;

final class Audio548778LoadCallback implements AudioLoader.LoadCallback {
    /**
     * The target whose fields and showTrackInfo method receive the outcome. It is set once and
     * never changes.
     */
    final Audio548778 audio;
    final AudioItem item;

    Audio548778LoadCallback(Audio548778 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioLoadResult result) {
        // This forwards the result with the item captured when the listener was made.
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int error) {
        // Only ERROR_BAD_STATUS_PAGE and ERROR_FETCH_FAILED keep the message in lastBadStatusUri;
        // other errors are dropped.
        if (error == AudioLoader.ERROR_BAD_STATUS_PAGE || error == AudioLoader.ERROR_FETCH_FAILED) {
            this.audio.lastBadStatusUri = message;
        }
    }
}
