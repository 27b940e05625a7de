package com.wellevex.judikacintakarenacinta;

/**
 * This mirrors TrackInfoRunnable but fills artist, album and year from the metadata when present.
 */
final class Audio548778TrackInfoCallback implements MetadataCallback {
    final Audio548778 this$0;
    final AudioItem val$item;

    Audio548778TrackInfoCallback(Audio548778 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info still shows the dialog. Artist, album and year are set to empty strings so
        // values from an earlier track do not remain.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
