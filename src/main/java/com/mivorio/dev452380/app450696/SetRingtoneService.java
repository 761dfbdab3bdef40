/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent unpacks the
 * extras, and setSound(item, folder, type) chooses the folder and MediaStore flag and opens the
 * source. The stream overload then writes the sound out, registers it and makes it the default.
 * Any IOException or RuntimeException along the way is logged and ends as ERROR.
 */
package com.mivorio.dev452380.app450696;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset under the
 * playlist folder, a file or a URL) to the public Ringtones, Notifications or Alarms folder (from
 * Android 10 on, through MediaStore), adds it to MediaStore with the matching flag and makes it the
 * default. Then it broadcasts locally
 * RINGTONE_SET, or ERROR (also for a live stream or a track that can't be read).
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.mivorio.dev452380.app450696.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM */
	public static final String RINGTONE_TYPE = "com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.mivorio.dev452380.app450696.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.mivorio.dev452380.app450696.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean set = false;
		try {
			// A missing RINGTONE_TYPE reads as 0. That matches none of RingtoneManager's
			// TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4), so setSound returns
			// false.
			set = setSound((AudioItem) intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER),
					intent.getIntExtra(RINGTONE_TYPE, 0));
		} catch (IOException | RuntimeException e) {
			Log.w("SetRingtoneService", "unable to set the sound", e);
		}
		// Sent in every case, failures included, so a local receiver always hears one outcome per
		// request.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String flag;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
			break;
		default:
			return false;
		}
		// The type is checked first; an unknown type or an unusable item both end as false without
		// opening anything.
		if (item == null || item.uri == null || item.type.isLiveStream()) {
			return false;
		}
		// try-with-resources closes the source whichever branch of the overload runs and whether
		// or not it throws.
		try (InputStream track = open(item, folder)) {
			return setSound(track, item, directory, flag, type);
		}
	}

	/** Copies the track to the sound folder directory, as a MediaStore row with the flag, and makes it the default. */
	private boolean setSound(InputStream track, AudioItem item, String directory, String flag, int type) throws IOException {
		// The file name is the last path segment; for example, an asset uri "sounds/bell.mp3"
		// gives "bell.mp3". A uri with no segment is used whole.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) {
			name = item.uri;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		// The MIME type comes from the name's extension; an unknown extension leaves it null.
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(flag, true);
		String where;
		String[] args;
		File file = null;
		// From Android 10 nothing is written before the row exists; the bytes go in through
		// openOutputStream further down.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// MediaStore keeps the file itself
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			where = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
			// The same name in the same relative folder finds a row made by an earlier run.
			args = new String[]{name, directory + "/"};
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			file = new File(dir, name);
			// copy closes the FileOutputStream, so the file is complete before its path is
			// recorded.
			copy(track, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			where = MediaStore.MediaColumns.DATA + "=?";
			args = new String[]{file.getAbsolutePath()};
		}

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri sound = null;
		// a file set before keeps its row
		try (Cursor row = resolver.query(table, new String[]{BaseColumns._ID}, where, args, null)) {
			if (row != null && row.moveToFirst()) {
				sound = ContentUris.withAppendedId(table, row.getLong(0));
				resolver.update(sound, values, null, null);
			}
		}
		if (sound == null) {
			sound = resolver.insert(table, values);
		}
		// A failed insert ends as ERROR; nothing is made the default.
		if (sound == null) {
			return false;
		}
		// file is null only on the Android 10+ path, where the row's own stream receives the bytes
		// ("wt" truncates any older content).
		if (file == null) {
			copy(track, resolver.openOutputStream(sound, "wt"));
		}
		// If the system refuses this call, the RuntimeException reaches onHandleIntent and is
		// reported as ERROR.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		return true;
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// An asset opens relative to the playlist folder; for example, folder
			// "Audio00007/playlist_1" and uri "bell.mp3" open "Audio00007/playlist_1/bell.mp3".
			// With no folder, the uri is used alone.
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		// A uri with a scheme is opened as a URL, and a scheme URL can't handle throws
		// MalformedURLException, an IOException. A uri without a scheme is read as a local file
		// path.
		return Uri.parse(item.uri).getScheme() != null ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
	}

	private static void copy(InputStream from, OutputStream out) throws IOException {
		// Takes ownership of out and closes it, but leaves the input open for the caller.
		try (OutputStream to = out) {
			byte[] buffer = new byte[8192];
			for (int n; (n = from.read(buffer)) > 0; ) {
				to.write(buffer, 0, n);
			}
		}
	}
}
