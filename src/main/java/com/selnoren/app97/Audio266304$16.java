package com.selnoren.app97;

final class Audio266304$16 implements OnlineInfoTask.Callback {
	final Audio266304 outer;
	final AudioItem item;
	
	Audio266304$16(final Audio266304 _outer, final AudioItem _item) {
		super();
		outer = _outer;
		item = _item;
	}

	@Override
	public final void onInfo(ShoutcastInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String htmlTemplate, int statusCode) {
		switch(statusCode) {
		// Only statuses -3 and -1 keep the HTML template; every other status is ignored.
		case -3:
		case -1:
			outer.lastBadHtml = htmlTemplate; break;
		}		
	}	
}
