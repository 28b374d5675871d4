/*
 * Stand-in for the MiPush SDK's MiPushCommandMessage: the result of a command.
 */
package com.xiaomi.mipush.sdk;

import java.util.List;

/**
 * Unlike the SDK's MiPushCommandMessage, this stub has no getCategory.
 */
public class MiPushCommandMessage {
	private final String mCommand;
	private final List<String> mArguments;
	private final long mResultCode;
	private final String mReason;

	public MiPushCommandMessage(String command, List<String> arguments, long resultCode, String reason) {
		mCommand = command;
		mArguments = arguments;
		mResultCode = resultCode;
		mReason = reason;
	}

	public String getCommand() {
		return mCommand;
	}

	public List<String> getCommandArguments() {
		return mArguments;
	}

	public long getResultCode() {
		return mResultCode;
	}

	public String getReason() {
		return mReason;
	}

	@Override
	public String toString() {
		return "command=" + mCommand + " arguments=" + mArguments + " resultCode=" + mResultCode + " reason=" + mReason;
	}
}
