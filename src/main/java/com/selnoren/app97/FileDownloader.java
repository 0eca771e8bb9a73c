/*
 * Each queued download runs on the IntentService worker thread, while a cancel intent is handled
 * twice. onStartCommand marks its URI at once on the main thread, which stops the copy loop of a
 * download already running. The same intent, queued by super.onStartCommand, later reaches
 * onHandleIntent and clears the mark. So a download of that URI queued after the cancel runs
 * normally. Every outcome is sent as a broadcast built by result().
 */
package com.selnoren.app97;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the FROM_URI of each start intent, one after the other, to TO_PATH (through TO_PATH
 * plus ".tmp") and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. An intent with the
 * CANCEL action stops the download of its FROM_URI at once.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.selnoren.app97.FileDownloader.action.CANCEL";
    /**
     * Every extra key is this prefix plus a name such as FROM_URI, TO_PATH or AUTOPLAY.
     */
    private static final String EXTRA = "com.selnoren.app97.extra.";

    // URIs whose cancel came in; each leaves the set when the queue reaches its cancel intent
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This check runs before the intent waits in the queue, so a download running now sees the
        // mark on its next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final File file = new File(toPath);
        final File temp = new File(toPath + ".tmp");
        // An existing file is not fetched again unless OVERWRITE is set, yet the request still
        // ends with DOWNLOADED.
        if (!file.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendBroadcast(result("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
            try {
                URLConnection connection = new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                InputStream in = connection.getInputStream();
                OutputStream out = null;
                try {
                    // The parameters are dropped, so "audio/mpeg; charset=x" gives "audio/mpeg"; a
                    // missing type becomes the string "null".
                    String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                    ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                    if (unacceptable != null && unacceptable.contains(type)) {
                        throw new IOException("Unacceptable content type " + type + ": " + fromUri);
                    }
                    out = new FileOutputStream(temp);
                    byte[] buffer = new byte[8192];
                    // The cancel mark is checked before each read of up to 8192 bytes, so a cancel
                    // stops the loop within one chunk.
                    for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    if (out != null) {
                        out.close();
                    }
                }
                if (cancelled.contains(fromUri)) {
                    temp.delete();
                    sendBroadcast(result("CANCELLED", fromUri));
                    return;
                }
                // TO_PATH only gets the file after the copy loop finishes, so it never holds a
                // partial download.
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + toPath);
                }
            } catch (IOException e) {
                // This catches network failures, a refused content type and a failed rename alike;
                // the partial temp file is removed.
                temp.delete();
                sendBroadcast(result("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
                return;
            }
        }
        // AUTOPLAY is passed through unchanged for the receivers of the result.
        sendBroadcast(result("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
    }

    private static Intent result(String name, String fromUri) {
        // Receivers match on this action prefix plus the status name, with the default category.
        return new Intent("com.selnoren.app97.FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", fromUri);
    }
}
