/*
 * Completes a metadata fetch for an Audio548782 by dropping the finished infoTask, choosing the
 * title, copying the tag fields and the item's description into the owner, and clearing
 * pendingItem just before dialog 2 opens with its scroll at the top.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * Fills the track info fields from the item and the fetched metadata, then replaces dialog 3 with
 * dialog 2.
 */
final class Audio548782TrackInfoCallback implements MetadataCallback {
	
	final Audio548782 owner;
	final AudioItem item;
	
	Audio548782TrackInfoCallback(Audio548782 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        // A tag title takes precedence, and an empty or missing one falls back to the playlist
        // title.
        owner.trackInfoTitle = (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0)
                ? trackInfo.title : item.title;
        // A null trackInfo leaves artist, album and year empty, not null.
        if (trackInfo != null) {
            // The fields of a non-null trackInfo are copied as they are, so a null artist, album
            // or year stays null.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is never taken from trackInfo, so it is blank on every call.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
