package com.selnoren.app97;

final class Audio266305TrackInfoCallback implements OnlineInfoTask.Callback {
	final Audio266305 activity;
	final AudioItem item;
	
	Audio266305TrackInfoCallback(final Audio266305 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);		
	}

	@Override
	public final void onError(String url, int errorType) {
		// Only error types -3 and -1 keep the URL; every other error type is ignored.
		switch(errorType) {
		case -3:
		case -1:
			activity.lastBadUrl = url; break;
		}					
	}	
}
