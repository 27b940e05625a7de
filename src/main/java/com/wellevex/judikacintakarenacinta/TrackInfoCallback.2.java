package com.wellevex.judikacintakarenacinta;

/**
 * This mirrors TrackInfoRunnable but fills artist, album and year from the metadata when present.
 */
final class TrackInfoCallback implements MetadataCallback {
    final Audio548778 this$0;
    final AudioItem val$item;

    TrackInfoCallback(Audio548778 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio548778.access$5300(this.this$0);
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
        Audio548778.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio548778.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
