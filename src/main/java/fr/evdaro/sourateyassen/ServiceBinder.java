package fr.evdaro.sourateyassen;

import android.app.Service;
import android.os.Binder;

/**
 * Binder that a local service returns from onBind, handing the service itself to its clients.
 */
public class ServiceBinder<T extends Service> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
