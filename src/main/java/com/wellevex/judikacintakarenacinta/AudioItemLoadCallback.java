package com.wellevex.judikacintakarenacinta;

final class AudioItemLoadCallback
        implements AudioLoader.LoadCallback {

    final Audio548777 owner;
    final AudioItem item;

    AudioItemLoadCallback(Audio548777 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onLoaded(AudioLoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int error) {
        // Only codes -3 and -1 keep the message in lastBadStatusUri; all other codes are ignored.
        switch (error) {
            case -3:
                // Falls through.
            case -1:
                owner.lastBadStatusUri = message;
                break;
        }
    }

}
