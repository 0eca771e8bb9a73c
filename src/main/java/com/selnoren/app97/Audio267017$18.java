package com.selnoren.app97;

/**
 * Opens the info dialog with only the item's title and description, leaving artist, album, year
 * and stream text blank.
 */
final class Audio267017$18 implements Runnable {

    final Audio267017 owner;
    final AudioItem item;

    Audio267017$18(Audio267017 audio267017, AudioItem item) {
        owner = audio267017;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.getShownDialog();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
