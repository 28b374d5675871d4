package com.pelvavia.android.task;

import com.pelvavia.android.common.PushException;
import com.pelvavia.android.http.response.BaseResponse;

/**
 * A CallBack class used for retrieving the {@link BaseResponse} data from the Pelvavia server and
 * reporting errors.
 */
public abstract class HttpCallBack implements IFeedBackSink<BaseResponse> {
	/**
	 * Final so subclasses implement only done; the response and error pass straight through.
	 */
	@Override
	public final void internalDone(BaseResponse response, PushException e) {
		done(response, e);
	}

	public abstract void done(BaseResponse response, PushException e);
}
