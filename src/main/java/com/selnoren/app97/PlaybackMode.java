package com.selnoren.app97;

/** How podcast episodes are played: this app streams them. */
public enum PlaybackMode {
	STREAM
}
