/*
 * Only in-process clients can cast the binder; getService returns the instance given at
 * construction.
 */
package com.garlaRel;

import android.os.Binder;

/**
 * Hands a bound client in the same process the service it bound to.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
