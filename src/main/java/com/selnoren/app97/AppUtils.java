package com.selnoren.app97;

import android.content.Context;

/** The app's name, which the screens share when there is no track text to share. */
public final class AppUtils {

	private AppUtils() {
	}

	public static int getAppNameResId(Context context) {
		return R.string.app_name;
	}

	public static String getAppName(Context context, int appNameResId) {
		return context.getString(appNameResId);
	}
}
