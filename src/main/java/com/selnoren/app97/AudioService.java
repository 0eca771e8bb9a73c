package com.selnoren.app97;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a playlist through MediaPlayer: asset tracks from the playlist's asset folder, URLs and
 * streams by their address. The screens bind it with "com.selnoren.app97.audio.action.START", hand
 * it their playlist and start it with the get...Action() intents; it tells them what it does by the
 * com.selnoren.app97.broadcast.* broadcasts and shows a notification while playing.
 */
public class AudioService extends Service {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	/** ACTIVE while the service holds the audio focus; INACTIVE before it asks and after it loses or gives it back. */
	enum ResumeMode { INACTIVE, ACTIVE }

	private static final String EXTRA_TRACK_INDEX = "com.selnoren.app97.extra.TRACK_INDEX";
	private static final String CHANNEL_ID = "com.selnoren.app97.audio";

	Playlist playlist;
	PlayerControls player;
	PlayerState playbackState = PlayerState.Stopped;
	ResumeMode resumeMode = ResumeMode.INACTIVE;
	AudioFocusController controller;

	/** Tracks that failed in a row; after as many as the playlist holds the service stops. The screens reset it when the user acts. */
	public int errorCount;
	/** Resume when the audio focus comes back: set by a pause the user did not ask for. */
	private boolean autoPlay;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private Notification notification;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable progressUpdate = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				int position = getPosition();
				sendPosition(position);
				onProgress(currentItem.url, position);
				handler.postDelayed(this, 1000);
			}
		}
	};

	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int change) {
			if (change == AudioManager.AUDIOFOCUS_GAIN) {
				resumeMode = ResumeMode.ACTIVE;
				if (autoPlay && isPaused()) {
					resume();
				}
			} else {
				// A lasting loss ends the focus; after a passing one the track resumes on the gain.
				if (change == AudioManager.AUDIOFOCUS_LOSS) {
					resumeMode = ResumeMode.INACTIVE;
				}
				pause(change == AudioManager.AUDIOFOCUS_LOSS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		controller = new AudioFocusController(this, focusListener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			startPlayback(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			skip();
		} else if (getPreviousAction().equals(action)) {
			rewind();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		controller.abandon();
		super.onDestroy();
	}

	public String getPlayAction() {
		return "com.selnoren.app97.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.selnoren.app97.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.selnoren.app97.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.selnoren.app97.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.selnoren.app97.audio.action.PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlayerState getPlayerState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlayerState.Stopped;
	}

	/** The current track comes over the network, not from the assets. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** A track is prepared, so its position and duration are known. */
	public boolean hasTrack() {
		return player != null && player.prepared;
	}

	/** The item last started (from the playlist or by URL), or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In ms, -1 when unknown. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** In ms, -1 when unknown (nothing prepared, or a live stream). */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (player != null && player.supports(PlayerControls.MediaAction.SEEK_TO)) {
			player.seekTo(position);
			sendPosition(position);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Plays the playlist's track at the intent's TRACK_INDEX (default the current one); a paused current track resumes. */
	void startPlayback(Intent intent) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		if (index == playlist.getCurrentIndex() && !isStopped() && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
			if (isPaused()) {
				resume();
			}
			return;
		}
		playlist.setCurrentIndex(index);
		play(playlist.getCurrentItem());
	}

	/** Plays the intent's data URL, outside the playlist. */
	void playUrl(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			play(new AudioItem(uri.toString(), null, null, AudioItem.Source.URL));
		}
	}

	/** Pauses a playing track; unless stayPaused, it resumes when the audio focus comes back. */
	void pause(boolean stayPaused) {
		if (isPlaying()) {
			player.pause();
			autoPlay = !stayPaused;
			handler.removeCallbacks(progressUpdate);
			stopForeground(true);
			setState(PlayerState.Paused);
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(false);
		}
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			startPlayback(intent);
		}
	}

	/** The next track in play order (past the last comes the first). */
	void skip() {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
			play(playlist.getCurrentItem());
		}
	}

	/** The previous track in play order (before the first comes the last). */
	void rewind() {
		if (playlist != null && playlist.previous()) {
			play(playlist.getCurrentItem());
		}
	}

	void stop() {
		releasePlayer();
		controller.abandon();
		resumeMode = ResumeMode.INACTIVE;
		stopForeground(true);
		setState(PlayerState.Stopped);
		onStopped();
	}

	/** Asks for the audio focus unless the service holds it; a refusal leaves the mode, so the next start asks again. */
	void updateState() {
		if (resumeMode != ResumeMode.ACTIVE && controller != null) {
			if (controller.request(AudioManager.STREAM_MUSIC)) {
				resumeMode = ResumeMode.ACTIVE;
			}
		}
	}

	/** The track is prepared and started: the service is Playing, and its notification says what. */
	public void onPrepared(MediaPlayer player) {
		setState(PlayerState.Playing);
		updateNotification(getTrackName());
		refreshNotification();
	}

	void setState(PlayerState state) {
		playbackState = state;
		Intent intent = new Intent("com.selnoren.app97.broadcast.STATE_CHANGED")
				.putExtra("com.selnoren.app97.extra.STATE", state.name())
				.putExtra("com.selnoren.app97.extra.PLAYER_TYPE", getServiceType());
		if (currentItem != null) {
			intent.putExtra("com.selnoren.app97.extra.CURRENT_ITEM", currentItem);
		}
		sendBroadcast(intent);
	}

	/** The current item's title, else its URL; "" without one. */
	String getTrackName() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	/** Builds the notification with this text; refreshNotification() shows it. */
	void updateNotification(String text) {
		notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true)
				.build();
	}

	/** Shows the notification while playing, keeping the service in the foreground. */
	void refreshNotification() {
		if (notification != null && isPlaying()) {
			startForeground(getNotificationId(), notification);
		}
	}

	int getNotificationId() {
		return 1;
	}

	/** The PLAYER_TYPE the state broadcasts carry: 0 for the audio player. */
	int getServiceType() {
		return 0;
	}

	/** Hooks for subclasses, called after the service has acted. */
	protected void onCompleted() {
	}

	protected void onFailed() {
	}

	protected void onStopped() {
	}

	protected void onProgress(String path, long position) {
	}

	protected void onReset() {
	}

	protected void onTrackChanged(String path) {
	}

	private void play(AudioItem item) {
		releasePlayer();
		currentItem = item;
		nowPlayingText = getTrackName();
		sendBroadcast(new Intent("com.selnoren.app97.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.selnoren.app97.extra.NOW_PLAYING_TEXT", nowPlayingText));
		onTrackChanged(item.url);
		sendBroadcast(new Intent("com.selnoren.app97.broadcast.TRACK_CHANGED"));

		player = new PlayerControls();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				player.prepared = true;
				errorCount = 0;
				updateState();
				mp.start();
				AudioService.this.onPrepared(mp);
				handler.post(progressUpdate);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onCompleted();
				advance();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				failed();
				return true;
			}
		});
		try {
			if (item.isAsset()) {
				String folder = playlist != null && playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" : "";
				AssetFileDescriptor fd = getAssets().openFd(folder + item.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(this, Uri.parse(item.url));
			}
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			failed();
		}
	}

	private void resume() {
		updateState();
		player.start();
		setState(PlayerState.Playing);
		refreshNotification();
		handler.post(progressUpdate);
	}

	/** After a track ends or fails: the playlist's next track as its repeat mode says, else stop. */
	private void advance() {
		if (playlist != null && AudioItem.areSame(currentItem, playlist.getCurrentItem()) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	private void failed() {
		String name = getTrackName();
		releasePlayer();
		errorCount++;
		onFailed();
		sendBroadcast(new Intent("com.selnoren.app97.broadcast.ERROR")
				.putExtra("com.selnoren.app97.extra.ERROR_MESSAGE", getString(R.string.audio_service_error, name)));
		if (playlist != null && errorCount < playlist.size()) {
			advance();
		} else {
			stop();
		}
	}

	private void sendPosition(int position) {
		sendBroadcast(new Intent("com.selnoren.app97.broadcast.POSITION_CHANGED")
				.putExtra("com.selnoren.app97.extra.SEEK_POSITION", position));
	}

	private void releasePlayer() {
		if (player != null) {
			handler.removeCallbacks(progressUpdate);
			player.release();
			player = null;
			onReset();
		}
	}
}
