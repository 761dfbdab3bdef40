/*
 * Robolectric tests of the app's start path: the splash screen's timed hand-off to Dashboard_000,
 * a dashboard row that opens a store link, and a store link falling back to a web address when
 * nothing handles the market link.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void splashOpensDashboardAfterItsDelay() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// idleFor advances main-looper time cumulatively, so nothing may start within 1.9 s, while
		// the next 3.2 s (5.1 s in all) must cover the splash delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Dashboard_000.class.getName(), next.getComponent().getClassName());
		assertEquals(true, splash.isFinishing());
	}

	@Test
	public void dashboardEntryRunsItsStoreLink() {
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
		assertEquals(classes.length, dashboard.getListAdapter().getCount());
		// Finds the row by its class name in the string array; this relies on list rows following
		// the array's order, which the count check above supports. The null view means only the
		// position is passed.
		int position = java.util.Arrays.asList(classes).indexOf("Googleplay_1617390475_0ee66588f6");
		dashboard.getListView().performItemClick(null, position, position);
		assertEquals("market://details?id=com.mivorio.dev452380.app450696",
				shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void storeLinkFallsBackToWebAddressWithoutMarket() {
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("http");
		web.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "Browser"));
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "Browser"), web);
		// With checkActivities(true), startActivity fails for an intent that no registered
		// activity resolves. So the market link finds no handler, and the http filter added above
		// lets the browser entry take the web address.
		shadowOf(app).checkActivities(true);
		new Googleplay_1617390571_0c5eb8f5a6().runIntent(app);
		assertEquals("http://play.google.com/store/apps/developer?id=Mivorio",
				shadowOf(app).getNextStartedActivity().getDataString());
	}
}
