/*
 * Keeps one CacheItem per source URI, holding its download path, downloaded flag, state and
 * progress percent. Setters create the entry on first use, while getters fall back to
 * CacheItem.empty() for an unknown URI and add nothing. Only status changes reach the listener.
 * The byte format of toBytes() is the one read() parses, and the Parcelable form is that same byte
 * array.
 */
package com.selnoren.app97;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheStore held in memory. It goes between the services as a Parcelable and into the cache
 * file as the bytes of toBytes(), read back by read(). Its listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /** The map that stands for no cache at all. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so toBytes() writes entries in the order their URIs were first set,
     * and read() rebuilds that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: the setters and read() all go through here, so a URI repeated in a saved
     * stream updates one entry rather than adding two.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Called only from synchronized setters, so the listener runs while this map's lock is held.
     */
    private void statusChanged(String fromUri, CacheItem.CacheState status) {
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null ? item : CacheItem.empty());
    }

    /** The app's cache folder: Android sets java.io.tmpdir to it when it starts the app. */
    @Override
    public String getCacheFolder() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public synchronized void setListener(StatusListener l) {
        listener = l;
    }

    @Override
    public synchronized void setProgress(String fromUri, int percent) {
        item(fromUri).progress = percent;
    }

    @Override
    public synchronized void setProgressAndStatus(String fromUri, int percent, CacheItem.CacheState status) {
        item(fromUri).progress = percent;
        // The second item() call finds the entry the first one made; the listener hears of the
        // change only after both fields are set.
        item(fromUri).state = status;
        statusChanged(fromUri, status);
    }

    @Override
    public synchronized void setStatus(String fromUri, CacheItem.CacheState status) {
        item(fromUri).state = status;
        statusChanged(fromUri, status);
    }

    @Override
    public synchronized void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public synchronized String getTempPath(String fromUri) {
        String path = getPath(fromUri);
        // An empty path gives "" rather than ".tmp"; otherwise ".tmp" is appended, for example
        // "/c/a.mp3" becomes "/c/a.mp3.tmp".
        return (path.length() > 0 ? path + ".tmp" : "");
    }

    /** The URI's last segment as a file name, after its hash so that equal names stay apart. */
    @Override
    public String computePath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheFolder(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    synchronized byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: the entry count, then per entry the URI, path, downloaded flag, state name and
        // progress, in exactly the order read() consumes them.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        return bytes.toByteArray();
    }

    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or below gives an empty map; the stream is left open for the caller to
        // close.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            // An unknown state name throws IllegalArgumentException, which AudioCacheLoader turns
            // into its ERROR broadcast, as it does a truncated stream's EOFException.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeByteArray(toBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);     // not thrown by a ByteArrayOutputStream
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new ByteArrayInputStream(in.createByteArray()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
