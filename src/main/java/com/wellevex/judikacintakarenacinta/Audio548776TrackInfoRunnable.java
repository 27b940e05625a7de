/*
 * Opens the track info dialog for an item using only its title and description, with no metadata
 * loaded. run() clears the loading dialog, the info task and the pending item. It then overwrites
 * every track info field, resets the scroll and shows the dialog, which matches the null-trackInfo
 * path of Audio548776TrackInfoCallback.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * Shows the track info dialog with only the title and description of the item.
 */
final class Audio548776TrackInfoRunnable implements Runnable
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
     * Instantiates a new Audio548776TrackInfoRunnable bound to a selected Audio548776 and AudioItem.
     */
    Audio548776TrackInfoRunnable(Audio548776 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run()
    {
        // Removed first so the loading dialog is gone before the track info dialog opens.
        this.audio.removeDialog(Audio548776.DIALOG_LOADING_TRACK_INFO);

        this.audio.clearInfoTask();

        // Here the pending item is cleared before the fields are written, whereas the metadata
        // callback clears it just before showing the dialog.
        this.audio.clearPendingItem();

        this.audio.trackInfoTitle = this.item.title;
        // Only the title and description come from the item. The other fields are emptied so that
        // earlier values do not appear.
        this.audio.trackInfoArtist = this.audio.trackInfoAlbum = this.audio.trackInfoYear =
                this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        this.audio.resetTrackInfoScroll();

        // showingTrackInfo is set before showDialog is called.
        this.audio.showingTrackInfo = true;

        this.audio.showDialog(Audio548776.DIALOG_TRACK_INFO);
    }
}
