package com.selnoren.app97;

import android.content.Context;
import android.media.AudioManager;

/** Asks for and gives back the audio focus for AudioService; the listener hears when it is lost or regained. */
public class AudioFocusController {

	private final AudioManager audioManager;
	private final AudioManager.OnAudioFocusChangeListener listener;

	public AudioFocusController(Context context, AudioManager.OnAudioFocusChangeListener listener) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	/** Asks for the lasting focus of the stream (AudioManager.STREAM_MUSIC = 3); true when granted. */
	public boolean request(int streamType) {
		return audioManager != null && audioManager.requestAudioFocus(listener, streamType,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public void abandon() {
		if (audioManager != null) {
			audioManager.abandonAudioFocus(listener);
		}
	}
}
