package com.selnoren.app97;

final class Audio266305TrackInfoCallback implements OnlineInfoTask.Callback {
	final Audio266305 outer;
	final AudioItem item;
	
	Audio266305TrackInfoCallback(final Audio266305 _outer, final AudioItem _item) {
		super();
		outer = _outer;
		item = _item;
	}

	@Override
	public final void onInfo(ShoutcastInfo result) {
		outer.showTrackInfo(item, result);		
	}

	@Override
	public final void onError(String htmlTemplate, int statusCode) {
		// Only statuses -3 and -1 keep the HTML template; every other status is ignored.
		switch(statusCode) {
		case -3:
		case -1:
			outer.lastHtml = htmlTemplate; break;
		}					
	}	
}
