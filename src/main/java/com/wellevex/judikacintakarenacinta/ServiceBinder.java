/*
 * Holds the service only weakly, so the binder never keeps it alive; get() returns null once it is
 * collected.
 */
package com.wellevex.judikacintakarenacinta;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service returns: it hands the service itself to the connection.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
