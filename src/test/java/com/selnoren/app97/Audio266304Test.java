package com.selnoren.app97;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The Audio266304 screen: the jobs every screen offers (ScreenTest), and a failed lookup's toast. */
public class Audio266304Test extends ScreenTest<Audio266304> {
	public Audio266304Test() {
		super(Audio266304.class);
	}

	@Test
	public void aFailedUrlLookupToasts() throws Exception {
		launch();
		ShadowMediaMetadataRetriever.addException(url(item(2).url), new IllegalArgumentException());
		trackInfo(2);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
