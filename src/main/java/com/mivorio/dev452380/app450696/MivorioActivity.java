/*
 * Base activity that every playlist screen extends. The subclass supplies its layout and answers a
 * few yes/no questions, and the base uses them to set up the toolbar, the Up button and the
 * toolbar colours. onCreate runs setContentView() before it looks up R.id.toolbar, and
 * onPostCreate reports colours only when that toolbar became the support action bar. Up consults
 * isParentReachable() and getParentClassNamesArray() to choose between bringing Dashboard_000 back
 * and simply finishing.
 */
package com.mivorio.dev452380.app450696;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the playlist screens. onCreate lets the screen set its content view, then makes the
 * layout's toolbar the action bar; once the screen is built, it gets the toolbar's colours. Up is
 * shown when the screen says its parent is reachable and goes back to the dashboard that lists the
 * screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Tells whether a named family of themes is the one the screens are drawn in. */
	public static class ThemeValidator {
		/** "material": the AppCompat themes draw material design, natively from Lollipop on. */
		public boolean isValid(Context context, String themeName) {
			// The context is not used; any other name, or a device older than Lollipop, gives
			// false.
			return "material".equals(themeName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before findViewById, or the toolbar lookup below finds
		// nothing.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without R.id.toolbar keeps whatever action bar the theme gives, and Up is
			// not enabled here.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	/**
	 * Once the screen's onCreate has built its controls, hands it the toolbar's colours: the
	 * theme's colorPrimary, which the toolbar is drawn in, and the text colour of its theme
	 * (toolbar_theme), which its title is drawn in; -1 for one the theme lacks.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// With no support action bar, onToolbarSwatchReady is never called.
		if (getSupportActionBar() != null) {
			int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// A 0 from ThemeUtils is passed on as -1; for example, an unresolved colorPrimary
			// reaches the screen as primaryColor -1.
			onToolbarSwatchReady(primaryColor != 0 ? primaryColor : -1,
					themeId != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId)) : -1);
		}
	}

	/** Sets the screen's layout with setContentView(int). */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		// Falls back to the Activity title when no toolbar was installed as the action bar.
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			setTitle(titleId);
		}
	}

	/**
	 * Ends a screen's onCreateOptionsMenu, once the screen has inflated its own menu: the base has no
	 * items to add (every screen passes false), so the menu is shown as it is.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When the parent is not reachable, the home item goes to the default handling instead.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			String[] siblings = getParentClassNamesArray();
			// Matches on simple class name: a screen whose name is in the array brings the
			// dashboard back; with a null array or no match it only finishes, showing whatever is
			// below it on the back stack.
			if (siblings != null && Arrays.asList(siblings).contains(getClass().getSimpleName())) {
				Intent intent = new Intent(this, Dashboard_000.class);
				// CLEAR_TOP with SINGLE_TOP reuses a dashboard already in the task and closes the
				// activities above it, instead of stacking a new dashboard.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			// Runs in both cases, so Up always closes this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called once an ad slot may be filled after the screen has settled. */
	public void onDelayedAdLoad() {
	}

	/** Whether Up is shown in the toolbar. */
	protected abstract boolean isParentReachable();

	/** The entries of the dashboard that lists this screen, as simple class names. */
	public abstract String[] getParentClassNamesArray();

	/**
	 * When false, onCreate skips the toolbar lookup entirely.
	 */
	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** The toolbar's colours, -1 for none: the screen colours its controls to match. */
	protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);
}
