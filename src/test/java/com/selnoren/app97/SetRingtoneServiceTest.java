/*
 * Checks under Robolectric that the ringtone service copies an asset track into the default alarm
 * sound, and that it answers a missing asset with an error broadcast. setSound builds the start
 * intent with the item, folder and type extras and starts the service. It then polls the shadow
 * application's broadcast list, draining the main looper every 20 ms for up to 10 seconds, and
 * returns the action of the first new broadcast. readAll drains a stream so the asset and the
 * alarm content can be compared byte for byte.
 */
package com.selnoren.app97;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void anAssetTrackBecomesTheDefaultAlarmAndAMissingOneGivesError() throws Exception {
		assertEquals("com.selnoren.app97.SetRingtoneService.RINGTONE_SET", setSound("silence_1.wav", RingtoneManager.TYPE_ALARM));
		byte[] asset = readAll(app.getAssets().open("Audio266304/silence_1.wav"));
		// The default alarm URI is opened through the content resolver, and its bytes must equal
		// the asset's exactly.
		InputStream alarm = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertArrayEquals(asset, readAll(alarm));

		// No missing.wav exists under the folder, so the service is expected to broadcast ERROR.
		assertEquals("com.selnoren.app97.SetRingtoneService.ERROR", setSound("missing.wav", RingtoneManager.TYPE_RINGTONE));
	}

	/** Starts the service as the screens do and returns the action of the broadcast it answers with. */
	private String setSound(String assetFile, int type) throws InterruptedException {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.selnoren.app97.SetRingtoneService.AUDIO_ITEM", new AudioItem(assetFile, "Track", "", AudioItem.Source.ASSET));
		intent.putExtra("com.selnoren.app97.SetRingtoneService.AUDIO_FOLDER", "Audio266304");
		intent.putExtra("com.selnoren.app97.SetRingtoneService.RINGTONE_TYPE", type);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Counting first means that on a second call the earlier RINGTONE_SET is skipped, and
		// get(before) is the first broadcast sent after this start.
		int before = sent.size();
		// create() followed by startCommand(flags 0, startId 1) walks the service through the
		// calls the system would make.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// The loop stops at the first new broadcast or after 10 s; if none came, get(before)
		// throws IndexOutOfBoundsException.
		for (long end = System.currentTimeMillis() + 10000; sent.size() == before && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			// Idling runs whatever the service posted to the main looper, so a broadcast sent from
			// there can appear.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return sent.get(before).getAction();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// read() returns -1 only at end of stream, so every byte is copied; close is skipped if a
		// read throws.
		for (int b; (b = in.read()) != -1; ) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}
}
