package com.wellevex.judikacintakarenacinta;

final class TrackSelectionListener implements AudioLoader.LoadCallback {
    final Audio548778 this$0;
    final AudioItem val$item;

    TrackSelectionListener(Audio548778 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(AudioLoadResult result) {
        // This forwards the result with the item captured when the listener was made.
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String message, int statusCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml; other errors are dropped.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadHtml = message;
        }
    }
}
