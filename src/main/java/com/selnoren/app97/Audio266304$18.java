package com.selnoren.app97;

/**
 * Shows dialog 2 with only the item's title and description; the looked-up fields stay empty.
 */
final class Audio266304$18 implements Runnable {
	final Audio266304 outer;
	final AudioItem item;
	
	Audio266304$18(final Audio266304 _outer, final AudioItem _item) {
		super();
		outer = _outer;
		item = _item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelGetTrackInfoTask();
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.logTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
