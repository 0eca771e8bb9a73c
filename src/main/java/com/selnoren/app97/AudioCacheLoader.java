package com.selnoren.app97;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the app file FILENAME of each start intent and broadcasts LOADED with it
 * (an empty map while no such file was saved yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.selnoren.app97.extra.FILENAME");
        final Intent result = new Intent("com.selnoren.app97.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.selnoren.app97.extra.FILENAME", filename);
        try {
            AudioCacheMap cache = new AudioCacheMap();
            if (getFileStreamPath(filename).exists()) {
                InputStream in = openFileInput(filename);
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            }
            result.putExtra("com.selnoren.app97.extra.AUDIO_CACHE", cache);
        } catch (IOException | IllegalArgumentException e) {
            result.setAction("com.selnoren.app97.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
