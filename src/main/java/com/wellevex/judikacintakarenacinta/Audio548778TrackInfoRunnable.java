/*
 * Used when no metadata can be read for an item. It closes the loading dialog, clears the owner's
 * request fields and fills only the title and description. Every other field is blanked before
 * DIALOG_TRACK_INFO is shown. As a Runnable it can be posted, so this switch runs after the
 * caller's current work ends.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * This shows the track info dialog using only the item's own title and description.
 */
final class Audio548778TrackInfoRunnable implements Runnable {
    final Audio548778 audio;
    final AudioItem item;

    Audio548778TrackInfoRunnable(Audio548778 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio548778.DIALOG_LOADING_TRACK_INFO);
        // infoTask and pendingItem are cleared before the dialog is shown, so the owner holds no
        // request for this item afterwards.
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Every metadata field is cleared so nothing from an earlier track remains on display.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The dialog opens at the top, whatever offset an earlier dialog left behind.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio548778.DIALOG_TRACK_INFO);
    }
}
