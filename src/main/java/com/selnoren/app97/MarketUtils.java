package com.selnoren.app97;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Picks the store the device belongs to and opens its links for the Market* link classes. */
public class MarketUtils {

	/** Amazon Fire devices report the manufacturer "Amazon". */
	public static boolean isAmazon() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isSamsung() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The Amazon path for a "details?id=PACKAGE" sublink ("android?p=PACKAGE"); "" for any other sublink. */
	public static String extractAmazonId(String sublink) {
		String packageName = packageName(sublink);
		return packageName == null ? "" : "android?p=" + packageName;
	}

	/** The Galaxy Store page for a "details?id=PACKAGE" sublink; null for any other sublink. */
	public static String findSamsungUrl(Context context, String sublink) {
		String packageName = packageName(sublink);
		return packageName == null ? null : "https://galaxystore.samsung.com/detail/" + packageName;
	}

	/** Opens uri; when no app takes it, opens fallbackUrl instead. */
	public static void openUri(Context context, String uri, String fallbackUrl) {
		try {
			context.startActivity(viewIntent(context, uri));
		} catch (ActivityNotFoundException e) {
			context.startActivity(viewIntent(context, fallbackUrl));
		}
	}

	private static Intent viewIntent(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private static String packageName(String sublink) {
		if (!sublink.startsWith("details?"))
			return null;
		String id = Uri.parse("market://" + sublink).getQueryParameter("id");
		return (id == null || id.length() == 0) ? null : id;
	}
}
