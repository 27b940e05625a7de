/*
 * Fills an Audio548778's track info fields from loaded metadata and shows its info dialog. It
 * closes the loading dialog, clears infoTask and pendingItem, and takes the title and description
 * from the item captured at construction. Artist, album and year come from the metadata, or are
 * blanked when none arrived. The owner then shows DIALOG_TRACK_INFO from these fields.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * This mirrors Audio548778TrackInfoRunnable but fills artist, album and year from the metadata
 * when present.
 */
final class Audio548778TrackInfoCallback implements MetadataCallback {
    final Audio548778 audio;
    final AudioItem item;

    Audio548778TrackInfoCallback(Audio548778 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        this.audio.removeDialog(Audio548778.DIALOG_LOADING_TRACK_INFO);
        // Clearing infoTask first means the finished task is no longer held while the dialog is
        // shown.
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null info still shows the dialog. Artist, album and year are set to empty strings so
        // values from an earlier track do not remain.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field only has meaning for live streams, so metadata results always blank
        // it.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // A scroll offset of 0 opens the new dialog at the top of the description rather than at
        // the last offset.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // pendingItem is cleared just before the dialog is shown. On this path the fetch for the
        // item is over.
        this.audio.pendingItem = null;
        this.audio.showDialog(Audio548778.DIALOG_TRACK_INFO);
    }
}
