package fr.evdaro.sourateyassen;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound. The track is copied
 * (from the assets, from its file in the download cache, or from its URL) to the shared folder
 * for that type, added to the MediaStore and made the default through RingtoneManager. The result
 * is broadcast as RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_FOLDER");
		// Defaults to ringtone. Any type other than notification or alarm also goes to the
		// ringtones folder.
		int ringtoneType = intent.getIntExtra("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		try {
			// The shared folder where the system looks for sounds of this type
			String directory;
			if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
			} else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
			} else {
				directory = Environment.DIRECTORY_RINGTONES;
			}
			// The copy is named after the URI's last path segment, so two tracks with the same
			// file name overwrite each other's copy.
			File to = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.getUri()).getLastPathSegment());
			// mkdirs returns false when the folder already exists; a real failure shows up when
			// the file is opened.
			to.getParentFile().mkdirs();

			// An asset path is relative to the playlist folder when the folder is set; other
			// tracks come from the download cache when they are there, else from their URL.
			InputStream in;
			// A null or empty folder means the asset URI is already a full asset path.
			if (item.isAsset()) {
				in = getAssets().open(((folder == null) || "".equals(folder)) ? item.getUri() : folder + "/" + item.getUri());
			} else {
				// The cached copy is preferred when it exists, so no network is needed.
				File cached = new File(new AudioCacheMap().makePath(item.getUri()));
				in = cached.exists() ? new FileInputStream(cached) : new URL(item.getUri()).openStream();
			}
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				// in is closed even when creating the output file fails.
				in.close();
			}

			// A MediaStore row for the same path would keep the new one from being inserted.
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(to.getAbsolutePath());
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { to.getAbsolutePath() });
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, to.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			// Null for an extension that cannot be recognised.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(to.getName()));
			// Read after the output is closed, so it is the full copied size.
			values.put(MediaStore.MediaColumns.SIZE, to.length());
			// Each flag follows the exact type. A type other than the three sets none of them,
			// even though its file went to the ringtones folder.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri ringtoneUri = getContentResolver().insert(contentUri, values);
			if (ringtoneUri == null) {
				throw new IOException("MediaStore refused " + to.getAbsolutePath());
			}

			// Only reached after a successful insert; a null URI was thrown above and broadcast as
			// ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);

			Intent broadcast = new Intent("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(broadcast);
		} catch (Exception e) {
			e.printStackTrace();
			Intent broadcast = new Intent("fr.evdaro.sourateyassen.SetRingtoneService.ERROR");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// toString includes the exception class as well as its message.
			broadcast.putExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE", e.toString());
			sendBroadcast(broadcast);
		}
	}
}
