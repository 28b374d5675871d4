/*
 * A callback for a task's outcome, called with both a result and a PushException.
 */
package com.pelvavia.android.task;

import com.pelvavia.android.common.PushException;

/**
 * Receives the result of a task, or its error.
 */
public interface IFeedBackSink<T> {
	void internalDone(T returnValue, PushException e);
}
