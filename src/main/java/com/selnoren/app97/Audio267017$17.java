package com.selnoren.app97;

final class Audio267017$17 implements TrackInfoCallback {

    final Audio267017 owner;
    final AudioItem item;

    Audio267017$17(Audio267017 audio267017, AudioItem item) {
        owner = audio267017;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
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
        // All fields are set before the dialog calls, so dialog 2 shows this item's values.
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
