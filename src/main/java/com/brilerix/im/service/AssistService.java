package com.brilerix.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Helper service that TiMessengerService binds in its own process: it puts a notification in the
 * foreground under the same id and removes it again, so the messenger service stays in the
 * foreground without a lasting notification of its own.
 */
public class AssistService extends Service {

	public class LocalBinder extends Binder {
		public Service getService() {
			return AssistService.this;
		}
	}

	private final LocalBinder _binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}
}
