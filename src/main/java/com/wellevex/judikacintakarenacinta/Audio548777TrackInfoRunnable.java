/*
 * Shows the owner's track info dialog for one item when no metadata is available. It takes only
 * the title and description from the item and blanks artist, album, year and shoutcast text.
 * Because it is a Runnable, a caller can post it to a handler and so delay the dialog switch until
 * after the current call returns.
 */
package com.wellevex.judikacintakarenacinta;

final class Audio548777TrackInfoRunnable
        implements Runnable {

    final Audio548777 owner;
    final AudioItem item;

    Audio548777TrackInfoRunnable(Audio548777 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same as Audio548777TrackInfoCallback with no metadata: only the title and
        // description come from the item, and the other fields are cleared.
        owner.removeDialog(Audio548777.DIALOG_LOADING_TRACK_INFO);
        // The request fields are cleared first, so the owner no longer holds the finished request
        // while the dialog is shown.
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset returns to 0 so the description opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio548777.DIALOG_TRACK_INFO);
    }

}
