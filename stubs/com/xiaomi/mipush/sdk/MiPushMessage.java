/*
 * Stand-in for the MiPush SDK's MiPushMessage: a message the service delivers.
 */
package com.xiaomi.mipush.sdk;

/**
 * It keeps three fields only, while the SDK's class also has messageId, title and extra.
 */
public class MiPushMessage {
	private final String mContent;
	private final String mDescription;
	private final int mPassThrough;

	public MiPushMessage(String content, String description, int passThrough) {
		mContent = content;
		mDescription = description;
		mPassThrough = passThrough;
	}

	public String getContent() {
		return mContent;
	}

	public String getDescription() {
		return mDescription;
	}

	public int getPassThrough() {
		return mPassThrough;
	}

	@Override
	public String toString() {
		return "content=" + mContent + " description=" + mDescription + " passThrough=" + mPassThrough;
	}
}
