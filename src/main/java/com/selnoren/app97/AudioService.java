package com.selnoren.app97;

/** PLACEHOLDER on branch playlist only, until the AudioService branch (issue 4) lands: the state enum Playlist uses. */
public abstract class AudioService {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }
}
