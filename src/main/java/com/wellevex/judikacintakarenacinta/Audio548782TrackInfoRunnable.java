/*
 * Mirrors Audio548782TrackInfoCallback given a null TrackInfo: it removes dialog 3, clears
 * infoTask and pendingItem, fills the fields and opens dialog 2. The one difference is that the
 * item's own title is always used.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * stay empty.
 */
final class Audio548782TrackInfoRunnable implements Runnable {
	
	final Audio548782 owner;
	final AudioItem item;
	
	Audio548782TrackInfoRunnable(Audio548782 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll resets so the dialog opens at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
