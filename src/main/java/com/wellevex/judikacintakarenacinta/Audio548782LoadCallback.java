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
    public final void onError(String msg, int code) {
        // Only codes -3 and -1 store the message; other errors are ignored here.
        if (code == -3 || code == -1) {
            owner.lastBadStatusUri = msg;
        }
    }
}
