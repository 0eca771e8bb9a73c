package com.selnoren.app97;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Colours and styles read from the current theme, for the music controls. */
public final class ThemeAttributes {

	private ThemeAttributes() {
	}

	/** The resource (a style, say) that a theme attribute points at, or 0 when the theme has none. */
	public static int getThemeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context's theme with the given style (a toolbar theme overlay, say) applied on top. */
	public static Resources.Theme obtainTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Resources.Theme theme) {
		return getThemeColor(theme, android.R.attr.textColorPrimary, 0xffffffff);
	}

	/** The theme's secondary text colour, for controls that are off; activeColor when it has none. */
	public static int getInactiveColor(Resources.Theme theme, int activeColor) {
		return getThemeColor(theme, android.R.attr.textColorSecondary, activeColor);
	}

	/** The colour a theme attribute (colorPrimary, say) names. */
	public static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}

	private static int getThemeColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
