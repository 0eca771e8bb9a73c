package com.selnoren.app97;

/**
 * Opens the info dialog with only the item's title and description. Artist, album, year and stream
 * text stay blank.
 */
final class Audio267018$18 implements Runnable {

    final Audio267018 owner;
    final AudioItem item;

    Audio267018$18(Audio267018 audio267018, AudioItem item) {
        owner = audio267018;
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
