/*
 * At process start, hands the application context to the Unity proxy and initializes PushManager,
 * then checks whether this process is the app's main one.
 */
package com.pelvavia.android.unity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.pelvavia.android.PushManager;

import java.util.List;

public class UnityApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		PushYunProxy.instance().setContext(this);
		PushManager.init(this);
		
		isProcess(getPackageName());
	}

	/**
	 * True only when the running-process list has an entry with this process's pid and the given
	 * name, here the package name.
	 */
	private boolean isProcess(String processName){
		Context context = getApplicationContext();
		ActivityManager actMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appList = actMgr.getRunningAppProcesses();
		
		for(ActivityManager.RunningAppProcessInfo info: appList){
			if (info.pid == android.os.Process.myPid() && processName.equals(info.processName)) {
				return true;
			}
		}
		
		return false;
	}

}
