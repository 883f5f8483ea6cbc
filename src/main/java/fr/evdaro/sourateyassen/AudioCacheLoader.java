package fr.evdaro.sourateyassen;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Service that reads the map saved by AudioCacheSaver in the FILENAME file of the app's files
 * folder, then broadcasts LOADED with the map as AUDIO_CACHE, or ERROR, with the file name.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FILENAME");
		Intent broadcast = new Intent("fr.evdaro.sourateyassen.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap cache;
			// The name is resolved inside the app's files folder, where AudioCacheSaver writes it.
			File file = getFileStreamPath(filename);
			if (file.exists()) {
				// The length is cast to int, so the whole file is read into one array.
				byte[] data = new byte[(int)file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(data);
				} finally {
					in.close();
				}
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(data, 0, data.length);
				// unmarshall leaves the read position at the end; without this reset the reads
				// would start past the data.
				parcel.setDataPosition(0);
				// Fields are read in the order AudioCacheMap.writeToParcel writes them.
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
				parcel.recycle();
			} else {
				// Nothing saved under this name yet: the cache starts empty
				cache = new AudioCacheMap();
			}
			broadcast.putExtra("fr.evdaro.sourateyassen.extra.AUDIO_CACHE", cache);
		} catch (IOException e) {
			// On an IOException the action becomes ERROR and no AUDIO_CACHE extra is attached.
			broadcast.setAction("fr.evdaro.sourateyassen.AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name goes back with every result so receivers can drop results for other files.
		broadcast.putExtra("fr.evdaro.sourateyassen.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
