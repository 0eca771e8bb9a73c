package com.selnoren.app97;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track; a tag the file does not hold is null.
 */
final class TrackMetadata {
	final String artist;
	final String album;
	final String year;

	TrackMetadata(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
