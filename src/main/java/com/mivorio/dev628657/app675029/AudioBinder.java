/*
 * Gives a bound client its service through a weak reference; get() returns null once the service
 * has been collected.
 */
package com.mivorio.dev628657.app675029;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services return: a weak reference back to the service, so a client
 * that outlives the service does not keep it.
 */
public class AudioBinder<T> extends Binder {
	final WeakReference<T> serviceReference;

	public AudioBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
