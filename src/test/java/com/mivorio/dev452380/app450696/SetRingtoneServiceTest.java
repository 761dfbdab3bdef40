package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<>();

	@Before
	public void listen() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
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
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		return results.get(0);
	}

	private static byte[] read(InputStream in) throws Exception {
		try (InputStream from = in) {
			return from.readAllBytes();
		}
	}

	/** The last MediaStore row added: its values, and the default for type points at it. */
	private ContentValues added(int type, String flag) {
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
		ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		ContentValues values = insert.getContentValues();
		assertEquals(true, values.getAsBoolean(flag));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Uri.parse(sound.toString().replaceAll("/\\d+$", "")));
		return values;
	}

	@Test
	public void setsEachSoundTypeFromAnAssetAFileAndAUrl() throws Exception {
		String asset = "1617390920238.png";
		AudioItem fromAsset = new AudioItem(asset, "Asset track", "", AudioItem.TrackType.ASSET);
		assertEquals(SetRingtoneService.RINGTONE_SET, set(fromAsset, "", RingtoneManager.TYPE_RINGTONE));
		ContentValues values = added(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
		File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), asset);
		assertEquals(ringtone.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Asset track", values.getAsString(MediaStore.MediaColumns.TITLE));
		assertArrayEquals(read(app.getAssets().open(asset)), Files.readAllBytes(ringtone.toPath()));

		File track = new File(app.getFilesDir(), "track.ogg");
		try (FileOutputStream out = new FileOutputStream(track)) {
			out.write(new byte[]{'O', 'g', 'g', 'S', 1, 2, 3});
		}
		AudioItem fromFile = new AudioItem(track.getAbsolutePath(), "File track", "", AudioItem.TrackType.REMOTE);
		assertEquals(SetRingtoneService.RINGTONE_SET, set(fromFile, null, RingtoneManager.TYPE_NOTIFICATION));
		values = added(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
		File notification = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track.ogg");
		assertEquals(notification.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("audio/ogg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertArrayEquals(Files.readAllBytes(track.toPath()), Files.readAllBytes(notification.toPath()));

		AudioItem fromUrl = new AudioItem(track.toURI().toString(), "Url track", "", AudioItem.TrackType.REMOTE);
		assertEquals(SetRingtoneService.RINGTONE_SET, set(fromUrl, null, RingtoneManager.TYPE_ALARM));
		added(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
		File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track.ogg");
		assertArrayEquals(Files.readAllBytes(track.toPath()), Files.readAllBytes(alarm.toPath()));
	}

	@Test
	public void reportsErrorForALiveStreamOrAMissingFile() {
		Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		AudioItem stream = new AudioItem("http://localhost:8000/stream", "Live", "", AudioItem.TrackType.LIVE_STREAM);
		assertEquals(SetRingtoneService.ERROR, set(stream, null, RingtoneManager.TYPE_RINGTONE));
		AudioItem missing = new AudioItem(new File(app.getFilesDir(), "missing.ogg").getAbsolutePath(), "Missing", "", AudioItem.TrackType.REMOTE);
		assertEquals(SetRingtoneService.ERROR, set(missing, null, RingtoneManager.TYPE_RINGTONE));
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
	}
}
