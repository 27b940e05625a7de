package com.wellevex.judikacintakarenacinta;

/**
 * This shows the track info dialog using only the item's own title and description.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio548778 this$0;
    final AudioItem val$item;

    TrackInfoRunnable(Audio548778 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Every metadata field is cleared so nothing from an earlier track remains on display.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
