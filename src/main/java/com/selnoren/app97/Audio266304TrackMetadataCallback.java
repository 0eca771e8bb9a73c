/*
 * Receives the result of a track metadata lookup for one AudioItem and writes it into the
 * Audio266304 activity's track-info fields. The activity state is changed directly, so the
 * callback must run where that state may be touched, which is needed before the track-info dialog
 * is shown.
 */
package com.selnoren.app97;

final class Audio266304TrackMetadataCallback implements TrackMetadataListener {
	final Audio266304 activity;
	final AudioItem item;
	
	Audio266304TrackMetadataCallback(final Audio266304 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Closes the waiting dialog and stops the lookup before filling the track fields and opening the
	 * track-info dialog.
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo) {
		activity.removeDialog(Audio266304.WAITING_FOR_TRACK_INFO_DIALOG);
		activity.cancelGetTrackInfoTask();				
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog. Artist, album and year are then blank, while the
		// title and description still come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.logTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio266304.TRACK_INFO_DIALOG);
	}	
}
