/*
 * Binder holding only a weak reference, so a bound client does not keep the service alive; get()
 * returns null once it is collected.
 */
package com.mivorio.dev452380.app450696;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a local service hands to its clients on bind: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
