/*
 * Fills the activity's track info fields from a loaded TrackInfo and the bound item, then opens
 * the track info dialog. The loading dialog and info task are cleared first. The text fields and
 * scroll position are set next, and showingTrackInfo is raised just before the dialog is shown. A
 * null trackInfo still opens the dialog, with only the title and description filled.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * Receives the track info of an item and shows it in the track info dialog.
 */
final class Audio548776TrackInfoCallback implements MetadataCallback
{
    /**
     * The activity that the track info dialog belongs to.
     */
    final Audio548776 audio;

    /**
     * The audio item whose track info is shown.
     */
    final AudioItem item;

    /**
     * Instantiates a new Audio548776TrackInfoCallback bound to a selected Audio548776 and AudioItem.
     */
    Audio548776TrackInfoCallback(Audio548776 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onMetadataLoaded(final TrackInfo trackInfo)
    {
        // This runs whether or not trackInfo is null, so the loading dialog is always removed once
        // this callback fires.
        this.audio.removeDialog(Audio548776.DIALOG_LOADING_TRACK_INFO);

        this.audio.clearInfoTask();

        // The title and description always come from the item. Only artist, album and year depend
        // on trackInfo.
        this.audio.trackInfoTitle = this.item.title;

        if (trackInfo != null)
        {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }

        else {
            // Cleared so that values from a previously shown item do not carry over.
            this.audio.trackInfoArtist = this.audio.trackInfoAlbum =
            this.audio.trackInfoYear = "";
        }

        // Cleared whether or not trackInfo was returned.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        this.audio.resetTrackInfoScroll();

        this.audio.showingTrackInfo = true;

        this.audio.clearPendingItem();

        // Every track info field was written above, so the dialog opens with this item's values
        // only.
        this.audio.showDialog(Audio548776.DIALOG_TRACK_INFO);
    }
}
