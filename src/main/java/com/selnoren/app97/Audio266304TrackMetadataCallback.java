package com.selnoren.app97;

final class Audio266304TrackMetadataCallback implements TrackMetadataListener {
	final Audio266304 outer;
	final AudioItem item;
	
	Audio266304TrackMetadataCallback(final Audio266304 _outer, final AudioItem _item) {
		super();
		outer = _outer;
		item = _item;
	}

	/**
	 * Closes dialog 3 and stops the lookup before filling the track fields and opening dialog 2.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo) {
		outer.removeDialog(3);
		outer.cancelGetTrackInfoTask();				
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, never null.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.logTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}	
}
