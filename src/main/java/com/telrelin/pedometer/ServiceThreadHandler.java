/*
 * Runs work on the given Looper's thread: every message must carry a Runnable in obj, which
 * handleMessage reposts to run there.
 */
package com.telrelin.pedometer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class ServiceThreadHandler extends Handler {
	private String TAG = "ServiceThreadHandler";

	public ServiceThreadHandler(Looper looper) {
		super(looper);
	}
	
	@Override
	public void handleMessage(Message msg) {
		post((Runnable)msg.obj);
	}
}
