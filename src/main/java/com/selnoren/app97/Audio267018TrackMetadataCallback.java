package com.selnoren.app97;

final class Audio267018TrackMetadataCallback implements TrackMetadataListener {

    final Audio267018 owner;
    final AudioItem item;

    Audio267018TrackMetadataCallback(Audio267018 audio267018, AudioItem item) {
        owner = audio267018;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        owner.removeDialog(3);
        owner.getShownDialog();
        boolean notnull;
        if (trackmetadata != null)
            notnull = true;
        else
            notnull = false;
        owner.trackInfoTitle = item.title;
        if (notnull)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Stream text is always cleared for this dialog.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields are filled before the dialog calls, so dialog 2 is built from this item's values.
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
