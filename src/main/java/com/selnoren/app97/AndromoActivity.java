package com.selnoren.app97;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The screens' base. onCreate sets the content view through the screen's setContentView() hook
 * and, when the screen has a toolbar, makes the layout's R.id.toolbar its action bar. Once the
 * screen has built its views (onPostCreate), the toolbar colour, the theme's colorPrimary, goes to
 * onToolbarSwatchReady with -1 as the foreground: the screen takes that from its toolbar theme.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether one of an activity's parent classes (getParentClassNamesArray) is a screen of this app. */
	public static class ParentChecker {

		/** themeName names the theme family the parents are built for; this app has one. */
		public boolean isReachable(AndromoActivity activity, String themeName) {
			for (String className : activity.getParentClassNamesArray()) {
				Intent parent = new Intent().setClassName(activity, className);
				if (parent.resolveActivity(activity.getPackageManager()) != null) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), -1);
		}
	}

	public void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/** The screens inflate their own items first; the base adds none of its own, whatever addBaseItems says. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Sets the screen's layout, which holds R.id.toolbar when isToolbarEnabled(). */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** swatch: the toolbar colour, -1 for none; foreground: the colour for text and icons on it, -1 to take the toolbar theme's. */
	protected abstract void onToolbarSwatchReady(int swatch, int foreground);

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
