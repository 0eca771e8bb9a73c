package com.selnoren.app97;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * fields stay empty.
 */
final class TrackInfoEmptyTask implements Runnable {
	final Audio266987 owner;
	final AudioItem item;

	TrackInfoEmptyTask(final Audio266987 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoPanel();
		owner.showDialog(2);
	}
}
