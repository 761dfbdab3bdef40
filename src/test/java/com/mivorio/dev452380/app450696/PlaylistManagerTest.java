/*
 * Robolectric tests for the per-screen playlist managers. Each manager is an IntentService that
 * loads, expands, saves or cancels, and reports the result through local broadcasts whose action
 * names are built from the package, the screen name and PlaylistManager. The run helper starts one
 * job through the real IntentService and collects what it broadcast, so each test checks the final
 * action and the STATUS or PLAYLIST_ID extra of the first broadcast. The tests cover a missing
 * file, an expand-save-load round trip for several screens, handing an expanded list to a waiting
 * PLAY, a file too old to load, and cancelling.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Package prefix shared by every manager action, broadcast and extra name.
	 */
	private static final String P = "com.mivorio.dev452380.app450696.";
	/**
	 * Extra names carry no screen name, unlike action and broadcast names.
	 */
	private static final String EXTRA = P + "PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();

	/** Starts the manager's job through the real IntentService and returns the local broadcasts it sent. */
	private List<Intent> run(Class<? extends IntentService> manager, String screen, Intent intent, Intent cancelFirst) {
		// For example, "Audio58841" gives broadcast names ending in
		// ".Audio58841.PlaylistManager.broadcast.PLAYLIST_LOADED".
		String prefix = P + screen + ".PlaylistManager.";
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Cleared so that each run returns only the broadcasts of its own job.
		received.clear();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				received.add(i);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Setting the class addresses the intent to this manager; the caller's intent is changed
		// in place.
		intent.setClass(app, manager);
		IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, intent).create();
		// The cancel is handed to onStartCommand before handleIntent, so it has arrived before the
		// job starts.
		if (cancelFirst != null) {
			service.get().onStartCommand(cancelFirst.setClass(app, manager), 0, 1);
		}
		service.handleIntent();
		// Local broadcasts are delivered on the main looper, so they are collected only after this
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
		// Unregistering stops later runs from adding to a list already returned. A copy is
		// returned because received is cleared on the next run.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return new ArrayList<>(received);
	}

	private static Intent action(String screen, String action, String filename) {
		return new Intent(P + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent expand(String screen, String arrays, String filename) {
		// SAVE_AFTER_EXPANDING asks for the expanded list to be written to the given filename.
		Intent intent = action(screen, "EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		String[] kinds = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
		String[] names = {"files", "titles", "descriptions", "types"};
		for (int i = 0; i < 4; i++) {
			// Resource names take the form "<arrays>_track_<name>", such as
			// "Audio58841_track_files"; getIdentifier gives 0 when an array is absent.
			int id = app.getResources().getIdentifier(arrays + "_track_" + names[i], "array", app.getPackageName());
			intent.putExtra(EXTRA + kinds[i] + "_RES_ID", id);
		}
		return intent;
	}

	private static String last(List<Intent> broadcasts) {
		// Takes the text after the last dot, so "...broadcast.PLAYLIST_SAVED" gives
		// "PLAYLIST_SAVED".
		String action = broadcasts.get(broadcasts.size() - 1).getAction();
		return action.substring(action.lastIndexOf('.') + 1);
	}

	private Playlist seed(String key) {
		// Builds a playlist from the application with only its key set; tests place it where the
		// manager reads its playlist before an expand.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		seed.key = key;
		return seed.build();
	}

	@Test
	public void loadOfMissingFileIsNotFound() {
		List<Intent> out = run(Audio58841_PlaylistManager.class, "Audio58841", action("Audio58841", "LOAD", "Audio58841_playlist.json"), null);
		assertEquals("PLAYLIST_NOT_LOADED", last(out));
		// The status is on the first broadcast and is also kept where loadStatus reads it back.
		assertEquals("NOT_FOUND", out.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio58841_PlaylistManager.loadStatus(app));
	}

	private void expandSaveLoad(Class<? extends IntentService> manager, String screen, String key,
			Consumer<Playlist> setter, Supplier<Playlist> getter) {
		String file = screen + "_playlist.json";
		// The seed goes into the manager's playlist slot, which is why the expand reports this key
		// as PLAYLIST_ID.
		setter.accept(seed(key));
		List<Intent> out = run(manager, screen, expand(screen, screen, file), null);
		assertEquals(screen, "PLAYLIST_SAVED", last(out));
		assertEquals(screen, key, out.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = getter.get();
		// Clearing the slot means the load below must rebuild the playlist from the saved file.
		setter.accept(null);

		out = run(manager, screen, action(screen, "LOAD", file), null);
		assertEquals(screen, "PLAYLIST_LOADED", last(out));
		assertEquals(screen, key, out.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = getter.get();
		// The loaded playlist must equal the expanded one, keep the key as its folder, and list
		// each file from the resource array with the same track type.
		assertTrue(screen, loaded.isEqualTo((Object) expanded));
		assertEquals(screen, key, loaded.folder);
		String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()));
		assertEquals(screen, files.length, loaded.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(screen, files[i], loaded.getItemUri(i));
			assertEquals(screen, expanded.getItem(i).type, loaded.getItem(i).type);
		}
	}

	@Test
	public void expandSaveThenLoadGivesTheSameTracks() {
		expandSaveLoad(Audio58841_PlaylistManager.class, "Audio58841", "Audio58841/playlist_6",
				Audio58841_PlaylistManager::setCurrentPlaylist, Audio58841_PlaylistManager::getCurrentPlaylist);
		// Audio58841's third track is its live stream, and that type survives the round trip.
		assertTrue(Audio58841_PlaylistManager.getCurrentPlaylist().getItem(2).type.isLiveStream());
		expandSaveLoad(Audio58835_PlaylistManager.class, "Audio58835", "Audio58835/playlist_1",
				Audio58835_PlaylistManager::setCurrentPlaylist, Audio58835_PlaylistManager::getCurrentPlaylist);
		// Audio58842 keeps its playlist through setSharedPlaylist and getSharedPlaylist instead.
		expandSaveLoad(Audio58842_PlaylistManager.class, "Audio58842", "Audio58842/playlist_7",
				Audio58842_PlaylistManager::setSharedPlaylist, Audio58842_PlaylistManager::getSharedPlaylist);
	}

	/** A PLAY that waits for the playlist gets the expanded list from each manager, and plays its third track. */
	@Test
	public void expandHandsTheExpandedListToAWaitingPlay() {
		// Every track lasts 10 s and prepares in 100 ms, so the waiting PLAY can start its track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		// One service takes all eight PLAYs in turn, and each is checked right after its manager's
		// expand.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		expandForPlay(service, Audio58834_PlaylistManager.class, "Audio58834", "Audio58836/playlist_2", Audio58834_PlaylistManager::setCurrentPlaylist);
		expandForPlay(service, Audio58835_PlaylistManager.class, "Audio58835", "Audio58835/playlist_1", Audio58835_PlaylistManager::setCurrentPlaylist);
		expandForPlay(service, Audio58836_PlaylistManager.class, "Audio58836", "Audio58836/playlist_2", Audio58836_PlaylistManager::setCurrentPlaylist);
		expandForPlay(service, Audio58837_PlaylistManager.class, "Audio58837", "Audio58837/playlist_3", Audio58837_PlaylistManager::setLoadedPlaylist);
		expandForPlay(service, Audio58838_PlaylistManager.class, "Audio58838", "Audio58838/playlist_4", Audio58838_PlaylistManager::setCurrentPlaylist);
		expandForPlay(service, Audio58839_PlaylistManager.class, "Audio58839", "Audio58839/playlist_5", Audio58839_PlaylistManager::setCurrentPlaylist);
		expandForPlay(service, Audio58841_PlaylistManager.class, "Audio58841", "Audio58841/playlist_6", Audio58841_PlaylistManager::setCurrentPlaylist);
		expandForPlay(service, Audio58842_PlaylistManager.class, "Audio58842", "Audio58842/playlist_7", Audio58842_PlaylistManager::setSharedPlaylist);
	}

	private void expandForPlay(AudioService service, Class<? extends IntentService> manager, String screen, String key, Consumer<Playlist> setter) {
		// The array prefix is the part of the key before the slash, so "Audio58836/playlist_2"
		// uses Audio58836's arrays; that is why the Audio58834 run checks Audio58836's tracks.
		String arrays = key.substring(0, key.indexOf('/'));
		// The PLAY carries only the playlist id and index 2, with no load intent, and it is sent
		// before the manager has the playlist.
		service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, key)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 2), 0, 1);
		setter.accept(seed(key));
		// The filename is empty; the only check is that the waiting PLAY now holds the expanded
		// list at track 2.
		run(manager, screen, expand(screen, arrays, ""), null);
		String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(arrays + "_track_files", "array", app.getPackageName()));
		assertEquals(screen, files[2], service.getCurrentItem().uri);
		assertEquals(screen, files.length, service.getPlaylist().size());
	}

	@Test
	public void fileOlderThanADayIsStale() throws Exception {
		Audio58837_PlaylistManager.setLoadedPlaylist(seed("Audio58837/playlist_3"));
		run(Audio58837_PlaylistManager.class, "Audio58837", expand("Audio58837", "Audio58837", "Audio58837_playlist.json"), null);
		File file = app.getFileStreamPath("Audio58837_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// 25 * 60 * 60 * 1000L is 90,000,000 ms, an hour more than a day.
		json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

		// The plain LOAD action applies the age check to the same file and reports STALE.
		List<Intent> out = run(Audio58837_PlaylistManager.class, "Audio58837", action("Audio58837", "LOAD", "Audio58837_playlist.json"), null);
		assertEquals("PLAYLIST_NOT_LOADED", last(out));
		assertEquals("STALE", out.get(0).getStringExtra(EXTRA + "STATUS"));

		// createLoadIntent's max age of 0 turns the age check off
		out = run(Audio58837_PlaylistManager.class, "Audio58837", Audio58837_PlaylistManager.createLoadIntent(app, "Audio58837_playlist.json"), null);
		assertEquals("PLAYLIST_LOADED", last(out));
	}

	@Test
	public void cancelStopsLoadAndExpand() {
		Intent cancel = new Intent(P + "Audio58834.PlaylistManager.action.CANCEL");
		// The cancel reaches the service before the load runs, so the load ends in ERROR with
		// CANCELLED_LOADING.
		List<Intent> out = run(Audio58834_PlaylistManager.class, "Audio58834", action("Audio58834", "LOAD", "x.json"), cancel);
		assertEquals("ERROR", last(out));
		assertEquals("CANCELLED_LOADING", out.get(0).getStringExtra(EXTRA + "STATUS"));

		Audio58834_PlaylistManager.setCurrentPlaylist(seed("Audio58834/playlist_0"));
		// An expand using Audio58835's arrays into Audio58834's seeded playlist ends with
		// CANCELLED_EXPANDING when the cancel comes first.
		out = run(Audio58834_PlaylistManager.class, "Audio58834", expand("Audio58834", "Audio58835", "x.json"), cancel);
		assertEquals("CANCELLED_EXPANDING", out.get(0).getStringExtra(EXTRA + "STATUS"));
	}
}
