package digi.music.chithra.offline.songs;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local client gets from one of the app's services; it holds that service weakly. */
public class LocalBinder extends Binder {
	public final WeakReference<? extends Service> service;

	LocalBinder(Service service) {
		this.service = new WeakReference<Service>(service);
	}
}
