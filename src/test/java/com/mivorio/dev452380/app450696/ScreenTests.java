/*
 * Base for the tests of each playlist screen S. It opens S through Robolectric with a ServiceHost
 * standing in for the system, so the screen binds the same AudioService instance the tests query
 * as player. The helpers read the recycler's rows, the toolbar menu, dialogs and toasts. After
 * each user action they call services.idle, so started intents and posted work finish before
 * anything is asserted. The longer methods are whole scenarios that subclasses call with their own
 * screen's titles, counts and actions; each opens its own screen, so their order does not matter.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * What the playlist screens' tests share: the screen opened as the dashboard opens it, with its
 * services running, the readers of its views and dialogs, and the jobs whose steps are the same on
 * every screen, checked with the screen's own values.
 */
public abstract class ScreenTests<S extends Activity> {
	final Application app = RuntimeEnvironment.getApplication();
	private final Class<S> screenClass;
	/**
	 * Both are made fresh in setUp for each test; player is the host's single AudioService, the
	 * instance the screens bind to.
	 */
	ServiceHost services;
	AudioService player;

	ScreenTests(Class<S> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void setUp() {
		services = new ServiceHost(app);
		// The host must exist before get, since it creates the service and registers its binder.
		player = services.get(AudioService.class);
	}

	ActivityController<S> open(Intent intent) {
		ActivityController<S> screen = Robolectric.buildActivity(screenClass, intent).setup();
		// Idling after setup lets the bind and any start the screen makes finish before the test
		// looks at it.
		services.idle();
		return screen;
	}

	S open() {
		return open(new Intent(app, screenClass)).get();
	}

	static RecyclerView list(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	static View row(Activity screen, int position) {
		// findViewHolderForAdapterPosition gives null for a row that has not been laid out, so the
		// position must be on screen.
		return list(screen).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The text of a view of the row. */
	static String text(Activity screen, int position, int id) {
		return ((TextView) row(screen, position).findViewById(id)).getText().toString();
	}

	static AudioItem item(Activity screen, int position) {
		return (AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(position);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		services.idle();
	}

	static Menu menu(Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** Long-presses the row and picks the entry with the given title from its context menu. */
	void pick(Activity screen, int position, String title) {
		// The long press must be handled; the context menu then shows as a framework AlertDialog
		// whose list items are the MenuItems.
		assertTrue(row(screen, position).performLongClick());
		ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (((MenuItem) entries.getItemAtPosition(i)).getTitle().toString().equals(title)) {
				// Clicks the matching entry, passing i as the id too, then idles so whatever the
				// entry starts runs before returning.
				entries.performItemClick(entries.getChildAt(i), i, i);
				services.idle();
				return;
			}
		}
		// Reached only when no entry has that title, for example when the screen does not offer it
		// for this row.
		throw new AssertionError("no entry " + title);
	}

	void pick(Activity screen, int position, int title) {
		pick(screen, position, app.getString(title));
	}

	/** The text of the share the screen started last. */
	String shared() {
		// Takes the next started activity and so removes it from the queue. It must be the send
		// intent, so if any other activity was started first, the check fails.
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Shares the row's track from its context menu. */
	String share(Activity screen, int position) {
		pick(screen, position, R.string.audio_context_menu_share);
		return shared();
	}

	/** Moves the seek bar as the user does, to seven seconds in. */
	void seekToSevenSeconds(Activity screen) {
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it; 7000 ms
		// must then read as 0:07.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		services.idle();
		assertEquals(7000, player.getCurrentPosition());
		assertEquals("0:07", text(screen, R.id.time_current));
	}

	/** Taps the row and checks that its track plays and the screen shows it. */
	void tapPlays(Activity screen, int position, String title) {
		row(screen, position).performClick();
		services.idle();
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals(title, player.getCurrentItem().title);
		assertEquals(player.getNowPlayingText(), text(screen, R.id.track_title));
		// The total reads 0:10 because ServiceHost makes every track last TRACK_MS, 10000 ms.
		assertEquals("0:10", text(screen, R.id.time_total));
		assertTrue(shown(screen, R.id.pause));
		assertFalse(shown(screen, R.id.play));
		// The activated row marks the track now playing.
		assertTrue(row(screen, position).isActivated());
	}

	/** Checks the list's rows, nothing playing, and that a tap on the second row plays its track; returns the screen. */
	S listShowsThePlaylistAndATapPlaysItsTrack(int count, String secondTitle, int descriptionRow, String description) {
		S screen = open();
		assertEquals(count, list(screen).getAdapter().getItemCount());
		assertEquals(secondTitle, text(screen, 1, R.id.row_title));
		assertEquals(description, text(screen, descriptionRow, R.id.row_description));
		// Before any tap, the title view shows no_track.
		assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));

		tapPlays(screen, 1, secondTitle);
		// Only the tapped row is activated; row 0 is not.
		assertFalse(row(screen, 0).isActivated());
		return screen;
	}

	void autoPlayTrackExtraPlaysThatTrack(int position, String title) {
		// The AutoPlayTrack extra carries the row's position, and playback has started by the time
		// open returns, since open idles.
		ActivityController<S> screen = open(new Intent(app, screenClass).putExtra("AutoPlayTrack", position));
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals(title, player.getCurrentItem().title);

		// it plays once: stopped, it stays stopped when the screen is made again, as on a rotation
		shadowOf(screen.get()).clickMenuItem(R.id.stop);
		// The stop is left to settle before the screen is made again, so the recreated screen
		// starts with the player already stopped.
		services.idle();
		screen.recreate();
		services.idle();
		assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
	}

	/** Pauses: the play button shows, and the current time blinks while paused. */
	void pauseAndSeeTheTimeBlink(S screen) {
		click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
		assertTrue(shown(screen, R.id.play));
		// The blink is checked by sampling after two 600 ms steps, whatever the starting state:
		// the first step flips the visibility and the second flips it back.
		boolean seen = shown(screen, R.id.time_current);
		services.idleFor(Duration.ofMillis(600));
		assertEquals(!seen, shown(screen, R.id.time_current));
		services.idleFor(Duration.ofMillis(600));
		assertEquals(seen, shown(screen, R.id.time_current));
	}

	/** Plays the first row, pauses, plays, skips to the second track and back, seeks and stops. */
	void controlsPlayPauseSkipSeekAndStopWithTitleAndTimes(String second, String first) {
		S screen = open();
		row(screen, 0).performClick();
		// 2100 ms of playback must read 0:02, so the display shows whole seconds.
		services.idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(screen, R.id.time_current));

		pauseAndSeeTheTimeBlink(screen);

		click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		// After play, the current time is visible again, so the blinking has stopped.
		assertTrue(shown(screen, R.id.time_current));

		// Next and then prev must bring back the first track.
		click(screen, R.id.next);
		assertEquals(second, player.getCurrentItem().title);
		click(screen, R.id.prev);
		assertEquals(first, player.getCurrentItem().title);

		seekToSevenSeconds(screen);

		// Stop from the toolbar resets the time to 0:00 and the title to no_track, and shows the
		// play button.
		shadowOf(screen).clickMenuItem(R.id.stop);
		services.idle();
		assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
		assertTrue(shown(screen, R.id.play));
	}

	void assertShuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts() {
		// The controller is kept so the first screen can be taken down later.
		ActivityController<S> first = open(new Intent(app, screenClass));
		S screen = first.get();
		row(screen, 0).performClick();
		services.idle();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		// The shuffle indicator turns shuffle on for the player's playlist and says so in a toast.
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
		screen.findViewById(R.id.indicator_repeat).performClick();
		// One press of the repeat indicator gives ONE_TRACK here; the menu entry then sets
		// ALL_TRACKS directly.
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		// The first screen is paused, stopped and destroyed before a second one opens. The checks
		// that follow need the modes to have outlived the first screen.
		first.pause().stop().destroy();
		services.idle();

		S again = open();
		// Invalidating the menu and idling lets the new screen rebuild it, so its check marks
		// follow the player's modes.
		again.invalidateOptionsMenu();
		services.idle();
		assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
		menu(again).performIdentifierAction(R.id.shuffle_mode_off, 0);
		again.invalidateOptionsMenu();
		services.idle();
		assertTrue(menu(again).findItem(R.id.shuffle_mode_off).isChecked());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
	}

	/** Plays the first row and shares it from the menu; returns the screen. */
	S shareThePlayingTrackFromTheMenu() {
		S screen = open();
		row(screen, 0).performClick();
		services.idle();
		menu(screen).performIdentifierAction(R.id.share, 0);
		// The share text is listening_to filled with the player's now-playing text.
		assertEquals(app.getString(R.string.listening_to, player.getNowPlayingText()), shared());
		return screen;
	}

	/** Expands the list again from the menu's refresh, through the screen's manager started with the action given. */
	void refreshExpandsTheListAgainThroughItsManager(String action, String firstTitle) {
		S screen = open();
		// Kept as an Object only to compare identity after the refresh.
		Object before = item(screen, 0);
		MenuItem refresh = menu(screen).findItem(R.id.refresh);
		menu(screen).performIdentifierAction(R.id.refresh, 0);
		assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
		// peekNextStartedService leaves the intent in the queue, so the idle that follows still
		// delivers it to the manager. While the manager works, the refresh item's action view
		// stays expanded.
		assertEquals(action, shadowOf(app).peekNextStartedService().getAction());
		services.idle();
		assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
		AudioItem after = item(screen, 0);
		// A new instance must stand at row 0 after the refresh, yet with the same first title.
		assertNotSame(before, after);
		assertEquals(firstTitle, after.title);
	}

	/**
	 * Asks the row for its track info and waits for the info dialog: the lookups run on AsyncTask
	 * threads. Robolectric prepares a managed dialog only when it creates it, so each ask is made
	 * on a new screen.
	 */
	Dialog trackInfo(Activity screen, int position) throws InterruptedException {
		pick(screen, position, R.string.audio_context_menu_track_info);
		// Polls up to 500 times, 10 ms apart, for about five seconds. Each pass idles, so results
		// the background lookups post back reach the main looper.
		for (int i = 0; i < 500; i++) {
			services.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Requiring title_text tells the info dialog apart from the progress dialog and the
			// context menu.
			if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no track info");
	}

	/** As trackInfo, on a new screen whose row's track is first made the given type at the given uri, if any. */
	Dialog trackInfo(int position, AudioItem.TrackType type, String uri) throws InterruptedException {
		S screen = open();
		// A null uri leaves the row's track as the screen built it.
		if (uri != null) {
			item(screen, position).type = type;
			item(screen, position).uri = uri;
		}
		return trackInfo(screen, position);
	}

	/** As trackInfo, on a new screen whose row is first given the uri, if any, and checks the progress dialog shown before. */
	Dialog trackInfoAfterProgress(int position, String uri) throws InterruptedException {
		S screen = open();
		if (uri != null) {
			item(screen, position).uri = uri;
		}
		Dialog info = trackInfo(screen, position);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The progress dialog is the one shown just before the info dialog, second from the end of
		// the list of shown dialogs.
		ProgressDialog progress = (ProgressDialog) shown.get(shown.size() - 2);
		assertEquals(app.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
		return info;
	}

	/** The text of a view of the dialog, null when hidden. */
	static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// A hidden view reads as null rather than as its stale text.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/** A server of a stream's status page (/7.html), started. */
	static HttpServer statusServer() throws IOException {
		// Port 0 lets the system pick a free loopback port, and a backlog of 0 takes the default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>3,1,5,32,4,128,Evening Song</body></html>".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** The info dialog's title and status of a live stream whose server serves statusServer's page. */
	static void assertLiveStreamInfo(String title, Dialog info) {
		// The expected text puts the platform line separator between its lines.
		String ls = System.lineSeparator();
		assertEquals(title + ls + ls + "Evening Song", text(info, R.id.title_text));
		// The page's values come back as 3 listeners, 4 unique, a peak of 5, a maximum of 32 and a
		// bitrate of 128 kbps. The song name follows the title after a blank line.
		assertEquals("Stream is online" + ls + "Listeners: 3 (4 unique)" + ls + "Peak listeners: 5" + ls
				+ "Maximum listeners allowed: 32" + ls + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
	}

	/** The info of the second row's remote track and the third row's live stream of the screens with a manager. */
	void remoteToneAndLiveStreamInfo() throws Exception {
		// Row 1 keeps the uri it was built with.
		Dialog info = trackInfoAfterProgress(1, null);
		assertEquals("Remote Tone", text(info, R.id.title_text));
		assertEquals("A tone fetched from the local server.", text(info, R.id.description_text));

		HttpServer server = statusServer();
		try {
			// Row 2 is pointed at the status server's port. The server is stopped in finally even
			// if the lookup fails, and the dialog is read after that.
			info = trackInfoAfterProgress(2, "http://localhost:" + server.getAddress().getPort() + "/stream");
		} finally {
			server.stop(0);
		}
		assertLiveStreamInfo("Live Stream", info);
		// A live stream shows no artist: that view is hidden.
		assertEquals(null, text(info, R.id.artist_text));
	}

	/** Mounts the storage and leaves the app without leave to write the system settings. */
	AppOpsManager withoutWriteSettings() {
		// Mounted storage, with writing system settings refused, makes the screen go through its
		// asks before it sets a sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		return appOps;
	}

	/** Answers the screen's asks, after a sound was picked: first the system settings screen, for WRITE_SETTINGS, then storage. */
	void grantWriteSettingsThenStorage(AppOpsManager appOps, Activity screen) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		services.idle();
		// The positive button of the screen's dialog must open the system screen for writing
		// settings, aimed at this package.
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		// Writing is allowed before the result comes back, so the screen finds the leave granted
		// when it checks on return.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

		// Next the screen asks for storage. The grant is set in the app before the result is
		// handed in, as the system would do it.
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		services.idle();
	}

	/** The title of the system's sound of the type given. */
	String soundTitle(int type) {
		// The type's default uri points at a MediaStore row, and the title is read from its first
		// row; the cursor is closed on return.
		try (Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
				new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
			assertTrue(sound.moveToFirst());
			return sound.getString(0);
		}
	}

	/**
	 * Sets the row's track as the sound picked, through the asks for permissions, and checks the
	 * system's sound of the type given is that track, a copy of its asset; returns the screen.
	 */
	S setAsSoundAsksForPermissionsThenSetsIt(int position, int entry, int type, String title, String asset) throws IOException {
		// Write settings are refused before the screen opens, so both asks come up.
		AppOpsManager appOps = withoutWriteSettings();
		S screen = open();
		pick(screen, position, entry);
		grantWriteSettingsThenStorage(appOps, screen);
		assertEquals(title, soundTitle(type));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (InputStream original = app.getAssets().open(asset);
				InputStream copy = app.getContentResolver().openInputStream(sound)) {
			// The sound's bytes must equal the asset's, byte for byte.
			assertArrayEquals(original.readAllBytes(), copy.readAllBytes());
		}
		return screen;
	}

	/** Picks the sound for the row's live stream, which the screen refuses with the message given. */
	void liveStreamIsNotSetAsSound(Activity screen, int position, int entry, String message) {
		pick(screen, position, entry);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		// The refusal is only a toast: no service is started.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	void assertUpReturnsToTheDashboard(Activity screen) {
		// Up must start Dashboard_000 with CLEAR_TOP and finish this screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}
}
