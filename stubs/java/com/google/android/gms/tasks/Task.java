/*
 * Stand-in for Google Play services, which Robolectric lacks: only the members the app calls.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

/** A task that is already complete: listeners hear its result or its failure when added. */
public class Task<T> {
	private final T result;
	private final Exception exception;

	private Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public static <T> Task<T> forResult(T result) {
		return new Task<>(result, null);
	}

	public static <T> Task<T> forException(Exception exception) {
		return new Task<>(null, exception);
	}

	/**
	 * Calls back at once and ignores activity; Play services posts listeners to the main thread.
	 */
	public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
		if (exception == null)
			listener.onSuccess(result);
		return this;
	}

	public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
		if (exception != null)
			listener.onFailure(exception);
		return this;
	}
}
