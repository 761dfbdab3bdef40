/*
 * Walks the app from its launch intent through up to five screens, each one taken from the
 * activity the previous screen started. For each screen it saves a picture and prints the texts it
 * shows. ServiceHost runs the services after each step, so bound players and started jobs take
 * effect before the texts are read.
 */
package com.mivorio.dev452380.app450696;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Starts the program in the host: the manifest's launcher, then each screen it hands on to. Saves a
 * PNG of each screen under target/screenshots and prints its visible texts. -Drun.open=N also taps
 * the dashboard's entry N; an intent for another app (a store link) ends the run, printed as its action
 * and address. The services the screens start and bind run too (ServiceHost).
 * Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost services = new ServiceHost(app);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The cap of five screens stops a chain of screens from running forever. A null intent
		// means the last screen started nothing, which also ends the walk.
		for (int screen = 0; intent != null && screen < 5; screen++) {
			// An intent with no component names no screen of this app, so it cannot be built here;
			// it is printed and the walk ends.
			if (intent.getComponent() == null) {
				System.out.println("screen " + screen + ": " + intent.getAction() + " " + intent.getDataString());
				break;
			}
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup takes the activity through create, start, resume and visible, so the window is
			// laid out before it is drawn.
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			services.idle();
			View root = activity.getWindow().getDecorView();
			System.out.println("screen " + screen + ": " + type.getSimpleName() + " -> "
					+ Screenshots.save(root, "run-" + screen + "-" + type.getSimpleName()));
			printTexts(root);
			if (activity instanceof Dashboard_000 && System.getProperty("run.open") != null) {
				Dashboard_000 dashboard = (Dashboard_000) activity;
				// run.open is read as an integer position. The tap passes a null view and uses the
				// position as the id as well.
				int position = Integer.getInteger("run.open");
				dashboard.getListView().performItemClick(null, position, position);
			}
			// run.seconds, 5 by default, lets playback and timers move on before the next started
			// activity is taken.
			services.idleFor(Duration.ofSeconds(Long.getLong("run.seconds", 5)));
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	/**
	 * Walks the tree depth first, in child order. A view that is not VISIBLE (INVISIBLE or GONE)
	 * is skipped along with its whole subtree, and only TextViews with text are printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
