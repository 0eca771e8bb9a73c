/*
 * A soundboard audio service that maps its own intent action strings onto the playback operations
 * it inherits and leaves the completed, failed, stopped, progress, reset and track-change hooks
 * empty. onStartCommand sends each known action to play, pause, skip, stop, rewind, URL playback
 * or a conditional pause or play. Starting playback while already playing first seeks to zero when
 * the player can seek. When the player is prepared, the state becomes Playing and the notification
 * shows the track name and a localized playing label.
 */
package com.selnoren.app97;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	protected final void onCompleted() {
	}

	@Override
	protected final void onFailed() {
	}

	@Override
	protected final void onStopped() {
	}

	@Override
	public final String getPlayAction() {
		return "com.selnoren.app97.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.selnoren.app97.soundboard.action.PAUSE";
	}

	@Override
	public final String getPreviousAction() {
		return "com.selnoren.app97.soundboard.action.REWIND";
	}

	@Override
	public final String getNextAction() {
		return "com.selnoren.app97.soundboard.action.SKIP";
	}

	@Override
	public final String getStopAction() {
		return "com.selnoren.app97.soundboard.action.STOP";
	}

	@Override
	protected final void onProgress(String path, long position) {
	}

	@Override
	protected final void onReset() {
	}

	@Override
	protected final void onTrackChanged(String path) {
	}

	@Override
	final void updateState() {
		// Audio focus on STREAM_MUSIC is requested only when the mode is not already ACTIVE and a
		// controller exists. The mode becomes ACTIVE only if request returns true, so after a
		// refusal a later call asks again.
		if (this.resumeMode != ResumeMode.ACTIVE && this.controller != null) {
			if (this.controller.request(AudioManager.STREAM_MUSIC)) {
				this.resumeMode = ResumeMode.ACTIVE;
			}
		}
	}
	
	@Override
	final void startPlayback(Intent intent) {
		// Restart from the beginning when already playing
		if (this.playbackState == PlayerState.Playing && this.player != null
				&& this.player.supports(PlayerControls.MediaAction.SEEK_TO)) {
			// seekTo runs only with a non-null player that reports SEEK_TO support; otherwise the
			// inherited start runs without rewinding.
			this.player.seekTo(0);
		}
		
		super.startPlayback(intent);
	}

	@Override
	final int getNotificationId() {
		return 2;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service instance.
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		setState(PlayerState.Playing);

		// For a track named Bell the text is "Bell (" plus the playing label plus ")"; it is set
		// before refreshNotification is called.
		updateNotification(getTrackName()
				+ " ("
				+ getString(R.string.audio_notification_playing) + ")");

		refreshNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action matches no branch and falls through to the return.
		if (intent != null) {
			String action = intent.getAction();

			if ("com.selnoren.app97.soundboard.action.PLAY".equals(action)) {
				startPlayback(intent);
			} else if ("com.selnoren.app97.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.selnoren.app97.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.selnoren.app97.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.selnoren.app97.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.selnoren.app97.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.selnoren.app97.soundboard.action.PAUSE_IF_PLAYING"
					.equals(action)) {
				pauseIfPlaying();
			} else if ("com.selnoren.app97.soundboard.action.PLAY_IF_PAUSED"
					.equals(action)) {
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
		// intent arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	final int getServiceType() {
		return 1;
	}
}
