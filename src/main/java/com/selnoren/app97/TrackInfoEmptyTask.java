package com.selnoren.app97;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast fields stay empty.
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
		owner.removeDialog(Audio266987.DIALOG_GETTING_TRACK_INFO);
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
		owner.showDialog(Audio266987.DIALOG_TRACK_INFO);
	}
}
