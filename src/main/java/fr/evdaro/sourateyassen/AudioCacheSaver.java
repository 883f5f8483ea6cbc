package fr.evdaro.sourateyassen;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Service that writes the AUDIO_CACHE map of its intent to the FILENAME file in the app's files
 * folder, then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("fr.evdaro.sourateyassen.extra.AUDIO_CACHE");
		Intent broadcast = new Intent("fr.evdaro.sourateyassen.AudioCacheSaver.broadcast.SAVED");
		Parcel parcel = Parcel.obtain();
		try {
			// The map is stored in its parcel form
			cache.writeToParcel(parcel, 0);
			// MODE_PRIVATE replaces any earlier file of the same name.
			FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				// The raw parcel bytes are what AudioCacheLoader reads back with unmarshall.
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			broadcast.setAction("fr.evdaro.sourateyassen.AudioCacheSaver.broadcast.ERROR");
		} finally {
			// The parcel is recycled whether the write succeeded or not.
			parcel.recycle();
		}
		// The file name goes back with the result so receivers can tell which save finished.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("fr.evdaro.sourateyassen.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
