package com.mivorio.dev452380.app450696;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * playlist folder, a file or a URL) to the public Ringtones, Notifications or Alarms folder, adds
 * it to MediaStore with the matching flag and makes it the default. Then it broadcasts locally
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
			set = setSound((AudioItem) intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER),
					intent.getIntExtra(RINGTONE_TYPE, 0));
		} catch (IOException | RuntimeException e) {
			Log.w("SetRingtoneService", "unable to set the sound", e);
		}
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
		if (item == null || item.uri == null || item.type.isLiveStream()) {
			return false;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		String name = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(dir, name != null ? name : item.uri);
		copy(open(item, folder), file);

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
		values.put(flag, true);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri sound = null;
		// a file set before keeps its row
		try (Cursor row = resolver.query(table, new String[]{BaseColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
			if (row != null && row.moveToFirst()) {
				sound = ContentUris.withAppendedId(table, row.getLong(0));
				resolver.update(sound, values, null, null);
			}
		}
		if (sound == null) {
			sound = resolver.insert(table, values);
		}
		if (sound == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		return true;
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		return item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
	}

	private static void copy(InputStream in, File file) throws IOException {
		try (InputStream from = in; OutputStream to = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = from.read(buffer)) > 0; ) {
				to.write(buffer, 0, n);
			}
		}
	}
}
