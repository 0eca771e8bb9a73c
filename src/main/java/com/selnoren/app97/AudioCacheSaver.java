/*
 * IntentService handles the start intents one at a time on a worker thread, so two saves never
 * write the file at once.
 */
package com.selnoren.app97;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the AUDIO_CACHE map of each start intent to the app file FILENAME; broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.selnoren.app97.extra.FILENAME");
        // The map arrives through AudioCacheMap.CREATOR, that is, as toBytes() output parsed back
        // by read().
        final AudioCacheMap cache = intent.getParcelableExtra("com.selnoren.app97.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier contents of the file.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(cache.toBytes());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR; FILENAME tells receivers which file it concerns.
        sendBroadcast(new Intent("com.selnoren.app97.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.selnoren.app97.extra.FILENAME", filename));
    }
}
