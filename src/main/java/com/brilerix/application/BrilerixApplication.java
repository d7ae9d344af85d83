/*
 * Sets up the app process by process, judged by the process name: the ":fore" process does nothing
 * more, ":core" only loads the language setting, and the main process restores the saved login
 * info and, when a login exists, runs initialized(). initialized() is guarded so it runs once per
 * Application instance, and it wires up TiBroadcast, the network receiver, the contacts observer
 * and the broadcast listeners. The listeners update the shared statics LOGON_STATUS,
 * logon_credential and the LoginInfo marks, and getInstance() exposes the running Application to
 * other code.
 */
package com.brilerix.application;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.brilerix.im.db.TiApplicationListDb;
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.db.TiCloudFileDb;
import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.db.TiLoginInfoDb;
import com.brilerix.im.db.TiMailListDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.receiver.TiNetworkChangeReceiver;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessMethod;
import com.brilerix.im.service.tibroadcast.TiBroadcastReceived;
import com.brilerix.im.util.DefaultExceptionHandler;
import com.brilerix.im.util.PermissionsManager;
import com.brilerix.im.util.ResendTiMessageUtils;
import com.brilerix.network.ProcessNavigator;
import com.brilerix.ticommon.init.TiCommon;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.titrace.TiTraceLevel;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.utils.LanguageConfig;

import java.util.List;

public class BrilerixApplication extends Application {
	
	/**
	 * Assigned at the start of onCreate and returned by getInstance(), so it is null until
	 * onCreate has run.
	 */
	private static BrilerixApplication _instance;
	
	/**
	 * Hex form of header 12 from the last non-null logon message that carried it; a message
	 * without that header leaves the previous value.
	 */
	public static String logon_credential;
	
	static {
		// Runs once when the class loads, before onCreate in every process, including ":fore".
		TiCommon.initialize(TiTraceLevel.Error, 24);
	}
	public Handler handler = new Handler();
	
	private boolean _initialized = false;
	/**
	 * Starts true, so the first check reports a change; the contacts observer sets it back to true
	 * on each contact change.
	 */
	private boolean _contactsChanged = true;
	/*标志登录状态的变量*/
	public static boolean LOGON_STATUS = false;
	/**
	 * Dispatch table indexed by a broadcast request's method value; a null slot means that request
	 * is ignored.
	 */
	private TiBroadcastProcessMethod[] _method = new TiBroadcastProcessMethod[128];
	public static final TiBroadcastListener USERINFO_UPDATE_LISTENER = new TiBroadcastListener() {
		@Override
		public void receive(TiMessage message) {
			LoginInfo.reload();
		}
	};
	public static final TiBroadcastListener MAIN_REMINDER_UPDATE_LISTENER = new TiBroadcastListener() {
		@Override
		public void receive(TiMessage message) {
			int event = message.getEvent();
			// Only events 1 and 3 set a reminder mark; any other event is ignored.
			switch (event){
				case 1:
					LoginInfo.getInstance().setMark(LoginInfo.REMINDER_MAIN_SOCIAL_NOTIFY, true);
					break;
				case 3:
					LoginInfo.getInstance().setMark(LoginInfo.REMINDER_MAIN_NEW_CONTACT, true);
					break;
			}
		}
	};

	public static final TiBroadcastListener LANGUAGE_CHANGE_LISTENER = new TiBroadcastListener() {
		@Override
		public void receive(TiMessage message) {
			// Header 11 is read as an int, and that value selects the language passed to
			// readLanguage.
			int state = message.getHeader((byte) 11).getInt();
			LanguageConfig.readLanguage(state);
		}
	};

	public static boolean FirstLoad = true;
	
	private TiBroadcastListener _logonListener = new TiBroadcastListener() {
		@Override
		public void receive(TiMessage message) {
			LOGON_STATUS = false;

			// A null message counts as logged on, so a null message gives true and any non-null
			// message gives false, whatever its headers hold.
			LOGON_STATUS = (message==null);

			if(message!=null && message.getHeader((byte) 12)!=null){

				logon_credential = TiHelperHex.getHexString(message.getHeader((byte) 12).getValue());

			}
			// On logon, pending resends are checked and local broadcast 96 is sent; otherwise the
			// resend flag is set so messages can be resent later.
			if(LOGON_STATUS) {
				ResendTiMessageUtils.checkResendStatus();
				TiBroadcast.sendLocalBroadcast(96, null);
			} else {
				ResendTiMessageUtils.setResendStatus(true);
			}
		}
	};
	
	@Override
	public void onCreate() {

		_instance = this;
        Thread.setDefaultUncaughtExceptionHandler(
                new DefaultExceptionHandler(this));

		// The :fore process skips all further initialization
		if (getProcessName(this).contains(":fore")) {
			return;
		}
		else if (getProcessName(this).contains(":core")) {
			LanguageConfig.init(true);
		} else {
			//初始化ProcessNavigator
			ProcessNavigator.process();

			// Whether from the database or set earlier, any LoginInfo present triggers
			// initialized(); without one, the broadcast and network setup is deferred until
			// initialized() is called elsewhere.
			LoginInfo loginInfo = TiLoginInfoDb.getInstance(this);
			
			if(loginInfo!=null)
				LoginInfo.setInstance(loginInfo);
			
			if(LoginInfo.getInstance()!=null)
				initialized();

			LanguageConfig.init(false);
		}
		super.onCreate();

		// Registered in the core and main processes, but never in ":fore", which returns before
		// reaching here.
		TiBroadcast.registerBroadcastListener(255, new TiBroadcastListener() {
			@Override
			public void receive(TiMessage message) {
			}
		});
		TiBroadcast.registerBroadcastListener(251, LANGUAGE_CHANGE_LISTENER);
	}
	
	/**
	 * The synchronized check of _initialized makes repeat or concurrent calls return without
	 * registering anything twice.
	 */
	public synchronized void initialized() {
		if (_initialized) {
			return;
		}
		_initialized = true;
		this.initializeBroadcast();

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.setPriority(1000);
		registerReceiver(TiNetworkChangeReceiver.getInstance(), filter);
		
		if (PermissionsManager.getInstance().hasPermission(this, Manifest.permission.READ_CONTACTS)) {
			getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, _observer);
		}
		// Each listener is removed before it is added, so the same listener object cannot end up
		// registered twice on one id.
		TiBroadcast.unRegisterBroadcastListener(254, USERINFO_UPDATE_LISTENER);
		TiBroadcast.registerBroadcastListener(254, USERINFO_UPDATE_LISTENER);
		TiBroadcast.unRegisterBroadcastListener(253, MAIN_REMINDER_UPDATE_LISTENER);
		TiBroadcast.registerBroadcastListener(253, MAIN_REMINDER_UPDATE_LISTENER);
		TiBroadcast.unRegisterBroadcastListener(240, _logonListener);
		TiBroadcast.registerBroadcastListener(240, _logonListener);
		// Sent only after the listener on 240 is registered.
		TiBroadcast.sendRemoteBroadcast(241, null);

	}
	
	private void initializeBroadcast() {
		int expireSeconds = 24;
		TiBroadcast.initialize(this, 3, expireSeconds, false);

		TiBroadcast.setTransactionCreated(new TiBroadcastReceived() {
			@Override
			public void transactionCreated(TiBroadcast broadcast) {
				// The request's method value indexes _method directly, so it has to lie within
				// 0..127.
				TiBroadcastProcessMethod method = _method[broadcast.getRequest().getMethod()];
				if (method!=null) {
					method.process(broadcast);
				}
			}
		});
	}
	
	/**
	 * The field initializer runs while the Application is constructed, so this Handler binds to
	 * the constructing thread's looper.
	 */
	ContentObserver _observer = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Log.i("Brilerix", "Contact Changed");
			setContactsChanged(true);
		}
	};
	
	public boolean isContactsChanged() {
		return _contactsChanged;
	}
	
	public void setContactsChanged(boolean value) {
		_contactsChanged = value;
	}

	public void startService(){
		// Android 8.0 (API 26) and later require startForegroundService to start a service from
		// the background.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			this.startForegroundService(new Intent(this, TiMessengerService.class));
		} else {
			this.startService(new Intent(this, TiMessengerService.class));
		}
	}
	
	public static BrilerixApplication getInstance() { return _instance; }
	
	/**
	 * Returns "" when ActivityManager or its process list is null, or when no entry matches our
	 * pid; onCreate then matches neither ":fore" nor ":core" and takes the main-process path.
	 */
	public static String getProcessName(Context cxt) {
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) return "";
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		if (runningApps == null) {
			return "";
		}
		for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				return procInfo.processName;
			}
		}
		return "";
	}

	public void shortToast(String text) {
		Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
	}

	public void longToast(String text) {
		Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onLowMemory() {
		try {
			// Waits 2 s on the calling thread before restarting the messenger service.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		startService();
		super.onLowMemory();
	}


	/**
	 * Disposes the chat, message, cloud file, contact, group, mail list and application list
	 * databases; the login info database is not disposed.
	 */
	public void closeDb(){

		TiChatListDb.dispose();
		TiChatMessageDb.dispose();
		TiCloudFileDb.dispose();
		TiContactDb.dispose();
		TiGroupDb.dispose();
		TiMailListDb.dispose();
		TiApplicationListDb.dispose();

	}
	
}
