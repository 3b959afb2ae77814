package com.fennenix.colinde.craciun;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients in this process take the service itself
 * from it; the reference is weak so a binder kept by a client does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() gives null once the service has been collected, so callers must check it.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
