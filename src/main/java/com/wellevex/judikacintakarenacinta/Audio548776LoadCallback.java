/*
 * Forwards the outcome of a track info load to Audio548776. A successful result goes to
 * onTrackInfoFetched together with the item fixed at construction. An error only stores its
 * message in lastBadStatusUri, and only for two error codes. The activity and item are set once
 * and never change, so each instance answers for a single item.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * Receives the result of fetching the track info of an item.
 */
final class Audio548776LoadCallback implements AudioLoader.LoadCallback
{
    /**
     * The activity that the track info dialog belongs to.
     */
    final Audio548776 audio;

    /**
     * The audio item whose track info is fetched.
     */
    final AudioItem item;

    /**
     * Instantiates a new Audio548776LoadCallback bound to a selected Audio548776 and AudioItem.
     */
    Audio548776LoadCallback(Audio548776 audio, AudioItem item) {
        // These references are used by every later callback on this instance.
        this.audio = audio;
        this.item = item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onLoaded(AudioLoadResult result) {
        // Passes on the item bound at construction, not whichever item is selected when the result
        // arrives.
        this.audio.onTrackInfoFetched(this.item, result);
    }

    /**
     * Keeps the failed uri only for ERROR_BAD_STATUS_PAGE and ERROR_FETCH_FAILED.
     * {@inheritDoc}
     */
    @Override
    public final void onError(String message, int error)
    {
        // Any other error code is ignored: audio is not notified and no dialog is touched.
        if ((error == AudioLoader.ERROR_BAD_STATUS_PAGE) || (error == AudioLoader.ERROR_FETCH_FAILED))
            this.audio.lastBadStatusUri = message;
    }
}
