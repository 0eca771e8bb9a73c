package com.selnoren.app97;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index, play order and modes. Built by PlaylistBuilder
 * from the screen's four track arrays; podcast feeds among them are expanded into their episodes.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** AUTOMATIC: build() fetches each podcast feed and puts its episodes in its place. */
	public enum ExpandMode { AUTOMATIC }

	/** MANUAL: the user asked for the next track; COMPLETED: the current track ended. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** "folder/name", e.g. "Audio266304/playlist_748481_633959_266304". */
	public String id;
	public String name;
	/** The asset folder of the asset tracks: the id up to its last "/" ("" = the assets root). */
	public String folder;
	/** The class name of the screen that owns the playlist. */
	public String className;
	public String description;
	public String category;
	public String author;
	public String source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** The shuffled play order (item indexes), set by shuffle(). */
	private int[] order;

	private static Playlist comparedPlaylist;
	private static Playlist comparedWith;
	private static boolean comparisonResult;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		int slash = id == null ? -1 : id.lastIndexOf('/');
		this.folder = folderOf(id);
		this.name = name != null ? name : (id == null ? null : id.substring(slash + 1));
		this.items = new ArrayList<AudioItem>(items);
	}

	/** The asset folder of a playlist id: the id up to its last "/" ("" = the assets root). */
	static String folderOf(String id) {
		int slash = id == null ? -1 : id.lastIndexOf('/');
		return slash < 0 ? "" : id.substring(0, slash);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUrl(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentTrack(int index) {
		return index != -1 && index == currentIndex;
	}

	/** The index of this very item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first item with this URL, or -1. */
	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist (same id), whatever its tracks and state; false for null. */
	public boolean matches(Playlist other) {
		return other != null && (other == this || id != null && id.equals(other.id));
	}

	/**
	 * The same playlist with the same tracks in the same order and the same current index. The
	 * result for a pair is kept until resetComparison(), so repeated checks of one pair are cheap.
	 */
	public boolean isEqualTo(Playlist other) {
		synchronized (Playlist.class) {
			if (comparedPlaylist == this && comparedWith == other) {
				return comparisonResult;
			}
			boolean equal = other == this;
			if (!equal && matches(other) && other.size() == size() && other.currentIndex == currentIndex) {
				equal = true;
				for (int i = 0; i < items.size() && equal; i++) {
					equal = items.get(i).isSameAs(other.items.get(i));
				}
			}
			comparedPlaylist = this;
			comparedWith = other;
			comparisonResult = equal;
			return equal;
		}
	}

	/** Forgets the kept comparison, so that the next isEqualTo compares afresh. */
	public static void resetComparison() {
		synchronized (Playlist.class) {
			comparedPlaylist = null;
			comparedWith = null;
		}
	}

	/** Draws a new play order for SHUFFLE; the current track stays first. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				indexes.add(i);
			}
		}
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			indexes.add(0, currentIndex);
		}
		int[] newOrder = new int[indexes.size()];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = indexes.get(i);
		}
		order = newOrder;
	}

	/** Both play their tracks (by URL) in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		int[] mine = playOrder();
		int[] theirs = other.playOrder();
		for (int i = 0; i < mine.length; i++) {
			String url = items.get(mine[i]).url;
			if (url == null ? other.items.get(theirs[i]).url != null : !url.equals(other.items.get(theirs[i]).url)) {
				return false;
			}
		}
		return true;
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
			return order;
		}
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	private int playPosition() {
		int[] playOrder = playOrder();
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes the next track in play order current. A completed track repeats under ONE_TRACK; past
	 * the last track the list starts again for MANUAL or ALL_TRACKS, else it ends (false).
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = playPosition() + 1;
		if (position >= items.size()) {
			if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = playOrder()[position];
		return true;
	}

	/** Makes the previous track in play order current; before the first comes the last. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int position = playPosition() - 1;
		if (position < 0) {
			position = items.size() - 1;
		}
		currentIndex = playOrder()[position];
		return true;
	}

	/** Whether the track arrays hold a podcast feed, so that the playlist must be expanded by its manager. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(trackFilesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Source.fromType(types[i], files[i]) == AudioItem.Source.PODCAST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a Playlist from track arrays (files, titles, descriptions, types). build() is a task
	 * the manager runs on its worker thread; cancel() may come from another thread.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String name;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		public String description;
		public String category;
		public String author;
		public String source;

		private final List<String[]> tracks = new ArrayList<String[]>();
		private volatile PlaylistFile.TaskState state = PlaylistFile.TaskState.PENDING;
		/** Opens a feed that names no scheme: it ships in the playlist's asset folder. */
		private AssetManager assets;

		public PlaylistBuilder(Context context) {
			assets = context.getAssets();
		}

		public PlaylistBuilder(Context context, String id, String name) {
			assets = context.getAssets();
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of four parallel string-array resources. */
		public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int trackTypesResId) {
			Resources resources = context.getResources();
			assets = context.getAssets();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		/** Adds one track per file; a missing title, description or type is empty. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			for (int i = 0; i < files.length; i++) {
				tracks.add(new String[] { files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i) });
			}
			return this;
		}

		private static String entry(String[] values, int index) {
			return values != null && index < values.length && values[index] != null ? values[index] : "";
		}

		/**
		 * The playlist, with each podcast feed fetched and replaced by its episodes under AUTOMATIC;
		 * null when cancelled or when a feed cannot be read.
		 */
		public Playlist build() {
			if (state == PlaylistFile.TaskState.CANCELLED) {
				return null;
			}
			state = PlaylistFile.TaskState.RUNNING;
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (String[] track : tracks) {
				AudioItem.Source itemSource = AudioItem.Source.fromType(track[3], track[0]);
				if (itemSource == AudioItem.Source.PODCAST && expandMode == ExpandMode.AUTOMATIC) {
					try {
						readFeed(track[0], items);
					} catch (IOException e) {
						e.printStackTrace();
						finish(PlaylistFile.TaskState.FAILED);
						return null;
					}
				} else {
					items.add(new AudioItem(track[0], track[1], track[2], itemSource));
				}
				if (state == PlaylistFile.TaskState.CANCELLED) {
					return null;
				}
			}
			Playlist playlist = new Playlist(id, name, items);
			playlist.className = className;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			finish(PlaylistFile.TaskState.FINISHED);
			return state == PlaylistFile.TaskState.CANCELLED ? null : playlist;
		}

		private synchronized void finish(PlaylistFile.TaskState end) {
			if (state != PlaylistFile.TaskState.CANCELLED) {
				state = end;
			}
		}

		/**
		 * Reads an RSS podcast feed, from its URL or, with no scheme, from the playlist's asset
		 * folder: one URL item per episode with an enclosure.
		 */
		private void readFeed(String feedUrl, List<AudioItem> items) throws IOException {
			HttpURLConnection connection = null;
			if (feedUrl.contains("://")) {
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
			}
			try {
				if (connection != null && connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				String folder = folderOf(id);
				InputStream in = connection != null ? connection.getInputStream()
						: assets.open(folder.length() > 0 ? folder + "/" + feedUrl : feedUrl);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String album = null;
				String channelAuthor = null;
				AudioItem episode = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (state == PlaylistFile.TaskState.CANCELLED) {
						return;
					}
					if (event == XmlPullParser.START_TAG) {
						String tag = "itunes:author".equals(parser.getName()) ? "author" : parser.getName();
						if ("item".equals(tag)) {
							episode = new AudioItem(null, "", "", AudioItem.Source.URL);
							episode.album = album;
							episode.artist = channelAuthor;
						} else if ("enclosure".equals(tag) && episode != null) {
							episode.url = parser.getAttributeValue(null, "url");
						} else if ("title".equals(tag) || "description".equals(tag) || "author".equals(tag)
								|| "pubDate".equals(tag)) {
							String text = parser.nextText().trim();
							if (episode == null) {
								if ("title".equals(tag) && album == null) {
									album = text;
								} else if ("author".equals(tag)) {
									channelAuthor = text;
								}
							} else if ("title".equals(tag)) {
								episode.title = text;
							} else if ("description".equals(tag)) {
								episode.description = text;
							} else if ("author".equals(tag)) {
								episode.artist = text;
							} else {
								String[] date = text.split(" ");
								episode.year = date.length > 3 ? date[3] : text;
							}
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
						if (episode.url != null && episode.url.length() > 0) {
							items.add(episode);
						}
						episode = null;
					}
				}
			} catch (XmlPullParserException e) {
				throw new IOException("Not a podcast feed: " + feedUrl, e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		public boolean isPending() {
			return state == PlaylistFile.TaskState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.TaskState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.TaskState.CANCELLED;
		}

		public synchronized void cancel() {
			state = PlaylistFile.TaskState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist to the app's files and reads it back, with the time it was written. The
	 * manager may set state to CANCELLED from another thread.
	 */
	public static class PlaylistFile {

		public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile TaskState state = TaskState.PENDING;
		/** When the file was written (ms since the epoch); set by save and by load. */
		public long timestamp;

		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == TaskState.PENDING;
		}

		public boolean isRunning() {
			return state == TaskState.RUNNING;
		}

		public boolean isCancelled() {
			return state == TaskState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == TaskState.FAILED;
		}

		private synchronized boolean start() {
			if (state == TaskState.CANCELLED) {
				return false;
			}
			state = TaskState.RUNNING;
			return true;
		}

		private synchronized void finish(TaskState end) {
			if (state != TaskState.CANCELLED) {
				state = end;
			}
		}

		/** Writes the playlist to the app's file filename, stamped with the current time. */
		public void save(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			try {
				timestamp = System.currentTimeMillis();
				JSONObject out = new JSONObject();
				out.put("timestamp", timestamp);
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("className", playlist.className);
				out.put("description", playlist.description);
				out.put("category", playlist.category);
				out.put("author", playlist.author);
				out.put("source", playlist.source);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("url", item.url);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("source", item.source.name());
					entry.put("album", item.album);
					entry.put("artist", item.artist);
					entry.put("year", item.year);
					items.put(entry);
				}
				out.put("items", items);
				OutputStream stream = new FileOutputStream(context.getFileStreamPath(filename));
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				finish(TaskState.FINISHED);
			} catch (JSONException e) {
				finish(TaskState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(TaskState.FAILED);
				throw e;
			}
		}

		/**
		 * Reads the app's file filename and its timestamp; FileNotFoundException when there is
		 * none, IOException when it cannot be read or is no playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						text.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				finish(TaskState.FINISHED);
			} catch (JSONException | IllegalArgumentException e) {
				finish(TaskState.FAILED);
				throw new IOException("Not a playlist file: " + filename, e);
			} catch (IOException e) {
				finish(TaskState.FAILED);
				throw e;
			}
		}

		/** The playlist that load() read (or that save() wrote). */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				AudioItem item = new AudioItem(text(entry, "url"), text(entry, "title"), text(entry, "description"),
						AudioItem.Source.valueOf(entry.getString("source")));
				item.album = text(entry, "album");
				item.artist = text(entry, "artist");
				item.year = text(entry, "year");
				items.add(item);
				}
				Playlist loaded = new Playlist(text(json, "id"), text(json, "name"), items);
				loaded.className = text(json, "className");
				loaded.description = text(json, "description");
				loaded.category = text(json, "category");
				loaded.author = text(json, "author");
				loaded.source = text(json, "source");
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				return loaded;
		}

		private static String text(JSONObject object, String key) {
			return object.isNull(key) ? null : object.optString(key, null);
		}
	}
}
