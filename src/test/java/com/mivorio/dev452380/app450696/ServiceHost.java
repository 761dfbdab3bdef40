/*
 * Stands in for the system's handling of services in tests. running keeps one instance per service
 * class, and both binds and starts use it, so a screen bound to AudioService and a test calling
 * get see the same object. idle hands over started intents in order, running the main looper after
 * each, so work they post, including new starts, is handled before the next. The binders are
 * registered once, in the constructor, before any screen binds.
 */
package com.mivorio.dev452380.app450696;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's services in the Robolectric host as the system would, which Robolectric itself
 * does not: a bind gets the service's own binder, a started intent reaches onStartCommand of the
 * one running instance, and an IntentService handles it. The host's MediaPlayer is Robolectric's,
 * which takes every track to last TRACK_MS.
 */
final class ServiceHost {
	static final int TRACK_MS = 10000;
	private final Application app;
	private final Map<Class<?>, Service> running = new HashMap<>();
	/**
	 * Counts starts across all services, so each onStartCommand gets a new rising id beginning at
	 * 1.
	 */
	private int startId;

	ServiceHost(Application app) {
		this.app = app;
		// Every source gets a 10000 ms duration and no delay to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		// the screens' player service; onBind is asked once, as by the system
		Service audio = get(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(new Intent(app, AudioService.class)));
		// and the cache service, which the screens bind with its START action
		Intent cache = new Intent(app.getPackageName() + ".AudioCache.action.START", null, app, AudioCacheService.class);
		// The cache binding is matched on this exact intent, START action included, so a bind with
		// another action would not get this binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), get(AudioCacheService.class).onBind(cache));
	}

	/** The running instance of a (non-intent) service, created on first use. */
	<T extends Service> T get(Class<T> type) {
		Service service = running.get(type);
		if (service == null) {
			// Built through create only, and never destroyed, so the instance lives as long as the
			// host.
			service = Robolectric.buildService(type).create().get();
			running.put(type, service);
		}
		return type.cast(service);
	}

	/** Hands every started intent to its service and runs the main looper until all is done. */
	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// The loop ends only when no started intent is left, so a service that starts another
		// while handling one is served too.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			deliver(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** As idle(), with the clock moved on by the time given. */
	void idleFor(Duration duration) {
		idle();
		// Idling before moves pending work at the current time; idling after delivers intents that
		// fired timers started.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		idle();
	}

	private void deliver(Intent intent) {
		Class<? extends Service> type;
		try {
			// Started intents must name their component, since the class is looked up from it.
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (IntentService.class.isAssignableFrom(type)) {
			// Each IntentService intent gets a new instance, built and handled at once on this
			// thread rather than on a worker.
			Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
		} else {
			get(type).onStartCommand(intent, 0, ++startId);
		}
	}
}
