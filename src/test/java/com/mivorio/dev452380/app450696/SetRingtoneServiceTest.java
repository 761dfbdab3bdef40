/*
 * Tests SetRingtoneService by handing it intents directly and recording which action it broadcasts
 * locally, RINGTONE_SET or ERROR. Each set call clears the record, handles the intent on the test
 * thread, runs the main looper so the local broadcast reaches the receiver, and requires exactly
 * one result. The outcome is then read back from RingtoneManager and MediaStore: the default
 * sound's folder, type flag, title and bytes.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver below and cleared at the start of each set call.
	 */
	private final List<String> results = new ArrayList<>();

	@Before
	public void listen() {
		// One receiver hears both actions and is registered before each test.
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
	}

	private String set(AudioItem item, String folder, int type) {
		results.clear();
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
				.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers on the main looper, so nothing reaches results until it
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one result per handled intent: none or two fails the test.
		assertEquals(1, results.size());
		return results.get(0);
	}

	private static byte[] read(InputStream in) throws Exception {
		try (InputStream from = in) {
			return from.readAllBytes();
		}
	}

	/** The default sound of the type is a MediaStore track in the folder, with the flag, the title and the bytes. */
	private void assertDefault(int type, String folder, String flag, String title, byte[] bytes) throws Exception {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// The column order here matches the indices 0, 1 and 2 read below.
		String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, flag, MediaStore.MediaColumns.TITLE};
		try (Cursor row = app.getContentResolver().query(sound, columns, null, null, null)) {
			assertTrue(row.moveToFirst());
			// RELATIVE_PATH keeps a trailing slash after the folder name.
			assertEquals(folder + "/", row.getString(0));
			assertEquals(1, row.getInt(1));
			assertEquals(title, row.getString(2));
		}
		assertArrayEquals(bytes, read(app.getContentResolver().openInputStream(sound)));
	}

	@Test
	public void setsEachSoundTypeFromAnAssetAFileAndAUrl() throws Exception {
		// An ASSET item is named relative to the folder passed with it, so the bytes compared come
		// from Audio58835/playlist_1/sine_440.wav.
		AudioItem fromAsset = new AudioItem("sine_440.wav", "Asset track", "", AudioItem.TrackType.ASSET);
		assertEquals(SetRingtoneService.RINGTONE_SET, set(fromAsset, "Audio58835/playlist_1", RingtoneManager.TYPE_RINGTONE));
		assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				"Asset track", read(app.getAssets().open("Audio58835/playlist_1/sine_440.wav")));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		fromAsset.title = "Set again";
		// Setting the same asset again with a new title must leave the default pointing at the
		// same row, now titled Set again.
		assertEquals(SetRingtoneService.RINGTONE_SET, set(fromAsset, "Audio58835/playlist_1", RingtoneManager.TYPE_RINGTONE));
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				"Set again", read(app.getAssets().open("Audio58835/playlist_1/sine_440.wav")));

		File track = new File(app.getFilesDir(), "track.wav");
		// A few bytes starting with RIFF; the service must copy them unchanged.
		Files.write(track.toPath(), new byte[]{'R', 'I', 'F', 'F', 1, 2, 3});
		AudioItem fromFile = new AudioItem(track.getAbsolutePath(), "File track", "", AudioItem.TrackType.REMOTE);
		// A REMOTE item may be a plain file path; no folder is passed.
		assertEquals(SetRingtoneService.RINGTONE_SET, set(fromFile, null, RingtoneManager.TYPE_NOTIFICATION));
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "File track", Files.readAllBytes(track.toPath()));

		// The same file as a file: URI must work as well.
		AudioItem fromUrl = new AudioItem(track.toURI().toString(), "Url track", "", AudioItem.TrackType.REMOTE);
		assertEquals(SetRingtoneService.RINGTONE_SET, set(fromUrl, null, RingtoneManager.TYPE_ALARM));
		assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM,
				"Url track", Files.readAllBytes(track.toPath()));
	}

	@Test
	public void reportsErrorForALiveStreamOrAMissingFile() {
		// Recorded so the test can show that neither failure moves the default.
		Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		AudioItem stream = new AudioItem("http://localhost:8000/stream", "Live", "", AudioItem.TrackType.LIVE_STREAM);
		// A live stream cannot become a sound, and the service reports ERROR.
		assertEquals(SetRingtoneService.ERROR, set(stream, null, RingtoneManager.TYPE_RINGTONE));
		AudioItem missing = new AudioItem(new File(app.getFilesDir(), "missing.wav").getAbsolutePath(), "Missing", "",
				AudioItem.TrackType.REMOTE);
		// A REMOTE path to a file that does not exist also gives ERROR.
		assertEquals(SetRingtoneService.ERROR, set(missing, null, RingtoneManager.TYPE_RINGTONE));
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		// Neither failure leaves a row in MediaStore's external audio table.
		try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, rows.getCount());
		}
	}
}
