package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The service connection used by the Activity to bind to the AudioCacheService.
 *
 */
final class Audio23802_CacheServiceConnection implements ServiceConnection {
	
	//--------------------------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------------------------	

	final Audio23802 audio; // The parent Activity
	
	//--------------------------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------------------------	
	
	/**
	 * Creates the service connection.
	 * 
	 * @param audio The Activity.
	 */
	Audio23802_CacheServiceConnection(final Audio23802 audio) {
		this.audio = audio;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	
	@Override
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		// Retrieve the service
		audio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		// The named cache file is selected right after binding; every cache lookup depends on it.
		audio.cacheServiceBound = true;	
		// Every binding selects the same file name, whichever instance of the Activity binds.
		audio.cacheService.selectCache("Audio23802_cache.dat");
	}

    @Override
	public void onServiceDisconnected(final ComponentName name) {
    	// This connection nulls the service on disconnect, unlike the audio one, so a null check
    	// on cacheService is enough here.
    	audio.cacheServiceBound = false;
		// The activity drops the lost service.
		audio.cacheService = null;
	}
}
