/*
 * Turns the metadata fetched for one item into the owner's track info dialog. It closes the
 * loading dialog and clears the owner's request fields, infoTask and pendingItem. It then copies
 * the title and description from the item and artist, album and year from the metadata into the
 * owner's trackInfo fields, and shows DIALOG_TRACK_INFO. The owner's dialog code reads those
 * fields when it prepares the dialog.
 */
package com.wellevex.judikacintakarenacinta;

final class Audio548777TrackInfoCallback
        implements MetadataCallback {

    final Audio548777 owner;
    final AudioItem item;

    Audio548777TrackInfoCallback(Audio548777 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        // Every field is overwritten, with empty strings when info is null, so no value from a
        // previously shown track remains.
        owner.removeDialog(Audio548777.DIALOG_LOADING_TRACK_INFO);
        // Both request fields are cleared before the new dialog is shown, so the finished fetch no
        // longer counts as pending.
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // File metadata never carries stream status text, so the shoutcast field is always blanked
        // on this path.
        owner.trackInfoShoutcast = "";
        // The description always comes from the item, not from the retrieved metadata.
        owner.trackInfoDescription = item.description;
        // The new dialog starts scrolled to the top instead of where an earlier one was left.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio548777.DIALOG_TRACK_INFO);
    }

}
