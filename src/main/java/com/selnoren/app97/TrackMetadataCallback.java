/*
 * Copies loaded track metadata into the owner's track-info fields and then shows the track-info
 * dialog. The item always supplies the title and description, and the metadata supplies only the
 * artist, album and year.
 */
package com.selnoren.app97;

final class TrackMetadataCallback implements TrackMetadataListener {
		final Audio266987 owner;
		final AudioItem item;

		TrackMetadataCallback(final Audio266987 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(final TrackMetadata metadata) {
			// The waiting dialog is removed before the track-info dialog is shown. Null metadata
			// leaves artist, album and year empty.
			owner.removeDialog(Audio266987.DIALOG_GETTING_TRACK_INFO);
			owner.clearTrackInfo();

			owner.trackInfoTitle = item.title;
			if (metadata == null) {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";

				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
			} else {
				owner.trackInfoArtist = metadata.artist;
				owner.trackInfoAlbum = metadata.album;
				owner.trackInfoYear = metadata.year;

				// The shoutcast text is empty in both branches, so only the artist, album and year
				// differ between them.
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
			}
			owner.refreshTrackInfoViews();
			// The flag is set before updateTrackInfoPanel runs, so that call sees it as true.
			owner.showingTrackInfo = true;
			owner.updateTrackInfoPanel();
			owner.showDialog(Audio266987.DIALOG_TRACK_INFO);
		}
	}
