/*
 * Receives the metadata loaded for one audio item and shows it in the owner's track-info dialog.
 * It closes the waiting dialog, clears the owner's task, and copies the item's title and
 * description plus the artist, album and year onto the owner, using empty strings when the
 * metadata is null. It then resets the scroll and opens the dialog.
 */
package com.selnoren.app97;

final class Audio267018TrackMetadataCallback implements TrackMetadataListener {

    final Audio267018 owner;
    final AudioItem item;

    Audio267018TrackMetadataCallback(Audio267018 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        owner.removeDialog(Audio267018.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields are filled before the dialog calls, so the track-info dialog is built from this
        // item's values.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingItem();
        owner.showDialog(Audio267018.DIALOG_TRACK_INFO);
    }
}
