/*
 * Opens this app's configured store link in the market the device belongs to: an Amazon app ID, a
 * Samsung URL looked up from the sublink, or a Google Play market URI paired with a web URL built
 * from the same string resource.
 */
package com.selnoren.app97;

import android.content.Context;
import android.widget.Toast;

public class Market225523 {
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market225523_sublink);

		// RUN INTENT FOR APPROPRIATE MARKET PLATFORM
		// Amazon
		if (MarketUtils.isAmazon()) {
			String amazonId = MarketUtils.extractAmazonId(sublink);
			// An empty ID means none could be taken from the sublink, so a toast replaces
			// navigation.
			if (amazonId.length() > 0) {
				MarketUtils.openUri(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
			} else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		// Samsung
		} else if (MarketUtils.isSamsung()) {

			String samsungURL = MarketUtils.findSamsungUrl(context, sublink);
			// Without a Samsung URL nothing opens and no message is shown.
			if (samsungURL != null && !samsungURL.equals("")) {
				MarketUtils.openUri(context, samsungURL, samsungURL);
			}

		// Google (default)
		} else {
			String googleLink = null;
			String sublinkUri = "market://" + sublink;
			// The web fallback URL depends on the sublink prefix
			if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
				googleLink = "http://play.google.com/store/apps/" + sublink;
			} else if (sublink.startsWith("dev?")) {
				googleLink = "https://play.google.com/store/apps/" + sublink;
			} else {
				googleLink = "http://play.google.com/store/" + sublink;
			}
			MarketUtils.openUri(context, sublinkUri, googleLink);
		}
	}
}
