package com.selnoren.app97;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The Audio266305 screen: the jobs every screen offers (ScreenTest), and a failed lookup shown in the dialog. */
public class Audio266305Test extends ScreenTest<Audio266305> {
	public Audio266305Test() {
		super(Audio266305.class);
	}

	@Test
	public void aFailedUrlLookupSaysTheStreamIsUnavailable() throws Exception {
		launch();
		ShadowMediaMetadataRetriever.addException(url(item(4).url), new IllegalArgumentException());
		assertEquals(app.getString(R.string.metadata_error_stream_unavailable), field(trackInfo(4), R.id.shoutcast_text));
	}
}
