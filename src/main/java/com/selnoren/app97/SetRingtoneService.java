package com.selnoren.app97;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm (RINGTONE_TYPE, a
 * RingtoneManager.TYPE_*): copies AUDIO_ITEM (an asset under AUDIO_FOLDER, else the file at its
 * URL) into the external storage folder of that sound type (Ringtones, Notifications, Alarms),
 * registered with the media store, makes it the default of that type and broadcasts RINGTONE_SET,
 * or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

	static final String AUDIO_ITEM = "com.selnoren.app97.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.selnoren.app97.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.selnoren.app97.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.selnoren.app97.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.selnoren.app97.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String assetFolder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String result = ERROR;
		try (InputStream in = item.isAsset()
				? getAssets().open(assetFolder != null && !assetFolder.isEmpty() ? assetFolder + "/" + item.url : item.url)
				: new URL(item.url).openStream()) {
			String name = Uri.parse(item.url).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			ContentResolver resolver = getContentResolver();
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store names the file and the copy goes through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
				uri = resolver.insert(table, values);
				copy(in, resolver.openOutputStream(uri));
			}
			else {
				File dir = Environment.getExternalStoragePublicDirectory(folder);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// A copy set before is registered already: its old row goes first.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
				uri = resolver.insert(table, values);
			}
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = RINGTONE_SET;
			}
		}
		catch (IOException | RuntimeException e) {
			Log.w("SetRingtoneService", "Could not set the sound", e);
		}
		sendBroadcast(new Intent(result));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
		finally {
			out.close();
		}
	}
}
