/*
 * Checks Playlist as built by its expander from the Audio58835 resource arrays: stepping forward
 * and back under each repeat mode, shuffling, sameness of tracks and lists, and which lists count
 * as expandable. Each test starts from build, which gives a fresh five-track list with no current
 * track, so no state carries from one test to another.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The screen's synchronous path: a whole list built from its resource arrays. */
	private Playlist build(Playlist.RepeatMode repeat) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "Audio58835/playlist_1";
		// setResources returns the expander to use from here on, and the test keeps that object
		// rather than the earlier reference; the key is set before this call.
		expander = expander.setResources(app, R.array.Audio58835_track_files, R.array.Audio58835_track_titles,
				R.array.Audio58835_track_descriptions, R.array.Audio58835_track_types);
		expander.repeatMode = repeat;
		return expander.build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist off = build(Playlist.RepeatMode.OFF);
		assertEquals(5, off.size());
		// A new list has no current track, shown as -1, and the first manual advance lands on
		// index 0.
		assertEquals(-1, off.getCurrentIndex());
		off.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, off.getCurrentIndex());
		// With repeat off, previous at the first track stays at 0 and does not wrap to the end.
		off.previous();
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(4);
		// At the last index, 4 of 5, advance returns false and leaves the index alone; the false
		// return is how a caller learns the list has ended.
		assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(4, off.getCurrentIndex());

		// ALL_TRACKS and ONE_TRACK behave alike for manual steps: advance wraps from 4 to 0 and
		// previous wraps from 0 back to 4, so ONE_TRACK does not hold a manual step on the same
		// track.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK}) {
			Playlist all = build(mode);
			all.setCurrentIndex(4);
			assertTrue(all.advance(Playlist.AdvanceReason.MANUAL));
			assertEquals(0, all.getCurrentIndex());
			all.previous();
			assertEquals(4, all.getCurrentIndex());
		}
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndPlaysEachOnce() {
		Playlist playlist = build(Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// Shuffling while track 1 is current keeps index 1 current, so the playing track is not
		// lost.
		assertEquals(1, playlist.getCurrentIndex());
		Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		// The loop advances until advance returns false. Set.add returns false on a repeat, which
		// fails the assert, so every one of the five indices must come up exactly once.
		while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(5, played.size());
	}

	@Test
	public void samenessOfTracksAndLists() {
		Playlist playlist = build(Playlist.RepeatMode.OFF);
		// Two empty items are never the same, so an empty item is not found in any list, giving
		// -1.
		assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));

		Playlist other = build(Playlist.RepeatMode.ALL_TRACKS);
		// Two lists built from the same key and arrays count as the same list, even though their
		// repeat modes differ.
		assertTrue(playlist.isSamePlaylist(other));
		assertTrue(playlist.isEqualTo((Object) other));
		other.setCurrentIndex(0);
		// From index 0, one advance reaches index 1, so other's current item must match item 1 of
		// the first instance.
		other.advance(Playlist.AdvanceReason.MANUAL);
		assertTrue(AudioItem.areSame(playlist.getItem(1), other.getCurrentItem()));
	}

	@Test
	public void onlyListsWithRemoteTracksAreExpandable() {
		// the first three of Audio58835's types are assets; types beyond the files count for nothing
		assertFalse(Playlist.isExpandable(app, R.array.Audio58835_track_types, R.array.Audio58841_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Audio58841_track_types, R.array.Audio58841_track_files));
	}
}
