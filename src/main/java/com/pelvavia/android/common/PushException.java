/*
 * A checked exception carrying only a message, handed to callback sinks as their error.
 */
package com.pelvavia.android.common;

/**
 * The error that a callback sink carries.
 */
public class PushException extends Exception {
	private static final long serialVersionUID = 1L;

	public PushException(String message) {
		super(message);
	}
}
