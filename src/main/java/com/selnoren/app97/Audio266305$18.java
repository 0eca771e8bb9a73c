package com.selnoren.app97;

/**
 * Shows dialog 2 with just the item's title and description; the looked-up fields stay empty.
 */
final class Audio266305$18 implements Runnable {
	final Audio266305 outer;
	final AudioItem item;
	
	Audio266305$18(final Audio266305 _outer, final AudioItem _item) {
		super();
		outer = _outer;
		item = _item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelGetTrackInfoTask();
		outer.clearTrackInfo();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.logTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
