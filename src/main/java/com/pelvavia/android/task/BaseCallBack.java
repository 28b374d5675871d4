package com.pelvavia.android.task;

import com.pelvavia.android.common.PushException;

/**
 * Sink for tasks without a result; only the error reaches done.
 */
public abstract class BaseCallBack implements IFeedBackSink<Void> {
	@Override
	public final void internalDone(Void returnValue, PushException e) {
		done(e);
	}

	/**
	 * Override this function with your desired callback.
	 */
	public abstract void done(PushException e);
}
