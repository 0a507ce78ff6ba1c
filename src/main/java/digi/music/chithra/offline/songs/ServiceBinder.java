package digi.music.chithra.offline.songs;

import android.app.Service;

/** The {@link LocalBinder} of a service of type T. */
public class ServiceBinder<T extends Service> extends LocalBinder {
	public ServiceBinder(T service) {
		super(service);
	}
}
