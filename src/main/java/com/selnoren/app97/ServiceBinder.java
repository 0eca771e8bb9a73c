package com.selnoren.app97;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service returns: its local clients read the service back through serviceRef. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
