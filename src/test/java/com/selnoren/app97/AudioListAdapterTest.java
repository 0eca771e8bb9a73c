package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

	@Test
	public void rowsShowTheirItemsAndTapAndLongPressReachTheListeners() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = new Playlist.PlaylistBuilder(activity, "Audio266304/list", null).withResources(activity, R.array.Audio266304_track_files,
				R.array.Audio266304_track_titles, R.array.Audio266304_track_descriptions, R.array.Audio266304_track_types).build();
		playlist.setCurrentIndex(1);
		final List<Integer> taps = new ArrayList<>();
		final List<Integer> menus = new ArrayList<>();
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new AudioListAdapter(activity, taps::add, (menu, position) -> menus.add(position), playlist,
				R.layout.audio_list_row_audio266304));
		activity.setContentView(recycler);
		shadowOf(Looper.getMainLooper()).idle();

		View first = recycler.findViewHolderForAdapterPosition(0).itemView;
		View second = recycler.findViewHolderForAdapterPosition(1).itemView;
		assertEquals(playlist.getItem(0).title, ((TextView) first.findViewById(R.id.title_text)).getText().toString());
		assertEquals(playlist.getItem(0).description, ((TextView) first.findViewById(R.id.description_text)).getText().toString());
		assertFalse(first.isActivated());
		assertTrue(second.isActivated());

		first.performClick();
		second.performLongClick();
		assertEquals(Arrays.asList(0), taps);
		assertEquals(Arrays.asList(1), menus);
	}
}
