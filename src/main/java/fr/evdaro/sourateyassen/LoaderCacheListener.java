package fr.evdaro.sourateyassen;

/**
 * Set on a cache loaded by AudioCacheLoader: forwards its events to the listener of the service
 * that the receiver serves.
 */
final class LoaderCacheListener implements AudioCacheListener {
	final AudioCacheService_AudioCacheLoaderReceiver receiver;

	LoaderCacheListener(AudioCacheService_AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	/**
	 * The service's listener is read on every event, so events go to whichever listener is set at
	 * that moment. They are dropped while none is set.
	 */
	@Override
	public void onItemChanged(String uri, int progress, CacheState status) {
		if (receiver.service.listener != null) {
			receiver.service.listener.onItemChanged(uri, progress, status);
		}
	}

	@Override
	public void onProgressChanged(String uri, int progress) {
		if (receiver.service.listener != null) {
			receiver.service.listener.onProgressChanged(uri, progress);
		}
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		if (receiver.service.listener != null) {
			receiver.service.listener.onStatusChanged(uri, status);
		}
	}
}
