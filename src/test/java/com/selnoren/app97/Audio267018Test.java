package com.selnoren.app97;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The Audio267018 screen: the jobs every screen offers (ScreenTest), and a missing asset's toast. */
public class Audio267018Test extends ScreenTest<Audio267018> {
	public Audio267018Test() {
		super(Audio267018.class);
	}

	@Test
	public void aMissingAssetToasts() throws Exception {
		launch();
		item(1).url = "missing.wav";
		trackInfo(1);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
