package com.evlerex.android.base;

import android.os.Process;

import androidx.multidex.MultiDexApplication;

public abstract class BaseApplication extends MultiDexApplication {

	@Override
	public void onTerminate() {
		super.onTerminate();
		releaseResources();
		Process.killProcess( Process.myPid() );
	}

	/**
	 * You must release all shared resources. After that, application will be
	 * terminated forcibly by process killer.
	 * 
	 */
	public abstract void releaseResources();
}
