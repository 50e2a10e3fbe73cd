/*
 * Holds one service instance, fixed at construction, so that a client in the same process can call
 * the service directly.
 */
package com.music.BPraakSongs;

import android.os.Binder;

/**
 * Hands the bound service to the client that bound it.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;
	
	public ServiceBinder(T service) {
		super();
		this.service = service;
	}
	
	public T getService() {
		return service;
	}
}
