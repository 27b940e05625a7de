/*
 * Passes the result of one AudioLoader run back to its Audio548777 owner, for the item captured
 * when the callback was built. A successful load goes to owner.showTrackInfo with that item. An
 * error only records its message in the owner's lastBadStatusUri, and only for two error codes.
 */
package com.wellevex.judikacintakarenacinta;

final class Audio548777LoadCallback
        implements AudioLoader.LoadCallback {

    /**
     * The owner's fields are written directly, so the callback must stay in the same package as
     * Audio548777.
     */
    final Audio548777 owner;
    final AudioItem item;

    Audio548777LoadCallback(Audio548777 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioLoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int error) {
        // Only ERROR_BAD_STATUS_PAGE and ERROR_FETCH_FAILED keep the message in lastBadStatusUri; all
        // other codes are ignored.
        switch (error) {
            case AudioLoader.ERROR_BAD_STATUS_PAGE:
                // Falls through.
            case AudioLoader.ERROR_FETCH_FAILED:
                owner.lastBadStatusUri = message;
                break;
        }
    }

}
