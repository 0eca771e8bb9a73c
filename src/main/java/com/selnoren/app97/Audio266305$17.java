package com.selnoren.app97;

final class Audio266305$17 implements TrackInfoCallback {
	final Audio266305 outer;
	final AudioItem item;
	
	Audio266305$17(final Audio266305 _outer, final AudioItem _item) {
		super();
		outer = _outer;
		item = _item;
	}

	/**
	 * Closes dialog 3 and stops the lookup before filling the track fields and opening dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.cancelGetTrackInfoTask();
		outer.trackTitle = item.title;
		// A null result leaves artist, album and year as empty strings, never null.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.logTrackInfo();
		outer.showingTrackInfo = true;
		outer.clearTrackInfo();
		outer.showDialog(2);
	}
}
