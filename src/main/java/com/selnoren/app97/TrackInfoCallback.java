package com.selnoren.app97;

final class TrackInfoCallback implements OnlineInfoTask.Callback {
	final Audio266987 owner;
	final AudioItem item;

	TrackInfoCallback(final Audio266987 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(final ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String streamUrl, final int errorType) {
		// Only error types -3 and -1 record the stream URL in lastBadUrl. All other types are
		// ignored.
		switch (errorType) {
		case -3:
		case -1:
			// Remember the stream URL of the failed lookup
			owner.lastBadUrl = streamUrl;
			break;
		default:
			break;
		}
	}
}
