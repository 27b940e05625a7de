package com.wellevex.judikacintakarenacinta;

final class Audio548778LoadCallback implements AudioLoader.LoadCallback {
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
    public final void onError(String message, int statusCode) {
        // Only codes -3 and -1 keep the message in lastBadStatusUri; other errors are dropped.
        if (statusCode == -3 || statusCode == -1) {
            this.audio.lastBadStatusUri = message;
        }
    }
}
