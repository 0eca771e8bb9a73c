package com.selnoren.app97;

/**
 * Receives the tags read by an AssetInfoTask or StreamInfoTask, on the main thread; null when
 * they could not be read.
 */
interface TrackMetadataListener {
	void onMetadataLoaded(TrackMetadata metadata);
}
