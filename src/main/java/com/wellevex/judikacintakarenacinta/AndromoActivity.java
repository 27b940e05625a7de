/*
 * Gives every playlist screen the same setup and Up navigation. onCreate calls the subclass's
 * setContentView hook first, then makes R.id.toolbar the support action bar when the subclass
 * enables it, showing the Up arrow only while a parent is reachable. onPostCreate runs after the
 * subclass has finished its own onCreate, and hands the toolbar's solid background color and the
 * toolbar theme's primary text color to onToolbarSwatchReady. An Up press starts the first class
 * named by getParentClassNamesArray and finishes this screen.
 */
package com.wellevex.judikacintakarenacinta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the playlist screens: lays out the screen through the setContentView() hook,
 * makes its toolbar the action bar with the screen's title and Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must exist before the toolbar lookup below, otherwise findViewById returns
		// null and no action bar is set up.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null && isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's own onCreate has run, so its music controls are inflated by now.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Only a ColorDrawable has a single color to report; any other background, or a missing
		// toolbar, skips onToolbarSwatchReady entirely.
		if (toolbar != null && toolbar.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
			int textColor = ThemeHelper.getPrimaryTextColor(
					ThemeHelper.getTheme(this, ThemeHelper.resolveResourceId(this, R.attr.toolbar_theme)));
			onToolbarSwatchReady(((android.graphics.drawable.ColorDrawable) toolbar.getBackground()).getColor(), textColor);
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int stringResId) {
		setTitle(stringResId);
	}

	/** Called with the toolbar's background and text colours once the screen is laid out; -1 means none. */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			String[] parents = getParentClassNamesArray();
			try {
				// Only the first entry is used. If that name does not load as a class, false is
				// returned and this screen stays open.
				Intent intent = new Intent(this, Class.forName(parents[0]));
				// CLEAR_TOP removes the screens stacked above an existing parent instance, so Up
				// does not pile a second parent onto the back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} catch (ClassNotFoundException e) {
				return false;
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Loads the ads that were held back until the screen was shown. */
	public void onDelayedAdLoad() {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Tells whether a screen has a parent to go up to. */
	public static class ParentChecker {

		public boolean check(Activity activity, String style) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			// Example: a list whose first entry is this screen's own class name gives false, so no
			// Up arrow is shown.
			return parents != null && parents.length > 0 && !parents[0].equals(activity.getClass().getName());
		}
	}
}
