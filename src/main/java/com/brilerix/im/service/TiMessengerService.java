/*
 * Runs the messenger as a long-lived Android service that keeps the TiMessenger connection alive
 * and turns in-process broadcasts into notification, login-state and connection actions. onCreate
 * reads the navigator, runs init when needed and registers one set of broadcast listeners. init
 * loads LoginInfo, sets the static _instance, creates the notification and foreground state,
 * registers the network and system-event receivers and a second set of listeners, and once per
 * process builds the table that routes broadcast transactions to processors by request method and
 * event. onStart keeps the connection alive, and onDestroy undoes every registration and then
 * either exits the process or asks the application to start the service again.
 */
package com.brilerix.im.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.db.TiLoginInfoDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.network.TiMessenger;
import com.brilerix.im.notification.TiNotification;
import com.brilerix.im.processor.TiBroadcastProcessGroupMessage;
import com.brilerix.im.processor.TiBroadcastProcessGroupService;
import com.brilerix.im.processor.TiBroadcastProcessMessage;
import com.brilerix.im.processor.TiCloudFileUploadManager;
import com.brilerix.im.processor.TiProcessAddBlockContact;
import com.brilerix.im.processor.TiProcessAddContact;
import com.brilerix.im.processor.TiProcessApprove;
import com.brilerix.im.processor.TiProcessCancelDownloadCloudFile;
import com.brilerix.im.processor.TiProcessCancelDownloadMail;
import com.brilerix.im.processor.TiProcessChangeChatMute;
import com.brilerix.im.processor.TiProcessCopyCloudDirToChat;
import com.brilerix.im.processor.TiProcessCreateCloudDirectory;
import com.brilerix.im.processor.TiProcessDeleteChatAllMessages;
import com.brilerix.im.processor.TiProcessDeleteChatListModel;
import com.brilerix.im.processor.TiProcessDeleteChatMessages;
import com.brilerix.im.processor.TiProcessDeleteCloudDirectory;
import com.brilerix.im.processor.TiProcessDeleteCloudFile;
import com.brilerix.im.processor.TiProcessDeleteMailModel;
import com.brilerix.im.processor.TiProcessDeleteTransmissionModel;
import com.brilerix.im.processor.TiProcessDownloadCloudFile;
import com.brilerix.im.processor.TiProcessDownloadMail;
import com.brilerix.im.processor.TiProcessGetContact;
import com.brilerix.im.processor.TiProcessGetStructureList;
import com.brilerix.im.processor.TiProcessLoadApplicationList;
import com.brilerix.im.processor.TiProcessLoadBlockContactList;
import com.brilerix.im.processor.TiProcessLoadCloudDirectory;
import com.brilerix.im.processor.TiProcessLoadCloudDrive;
import com.brilerix.im.processor.TiProcessLoadEmailList;
import com.brilerix.im.processor.TiProcessMailBatch;
import com.brilerix.im.processor.TiProcessModifyCloudDirectory;
import com.brilerix.im.processor.TiProcessModifyFileName;
import com.brilerix.im.processor.TiProcessRecallChatMessages;
import com.brilerix.im.processor.TiProcessRemoveContact;
import com.brilerix.im.processor.TiProcessSaveDraftModel;
import com.brilerix.im.processor.TiProcessSearchFileByNameConditions;
import com.brilerix.im.processor.TiProcessSendMail;
import com.brilerix.im.processor.TiProcessSetContactAliasName;
import com.brilerix.im.processor.TiProcessUpdateChatListModel;
import com.brilerix.im.processor.TiProcessUpdateMailInbox;
import com.brilerix.im.processor.TiProcessUpdateSelfContactInfo;
import com.brilerix.im.processor.TiProcessUploadAvatar;
import com.brilerix.im.service.receiver.TiNetworkChangeReceiver;
import com.brilerix.im.service.receiver.TiSystemEventReceiver;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcastProcessMethod;
import com.brilerix.im.service.tibroadcast.TiBroadcastReceived;
import com.brilerix.im.service.tibroadcast.TiProcessCommonTransaction;
import com.brilerix.im.util.DefaultExceptionHandler;
import com.brilerix.network.ProcessNavigator;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.activities.MainFrameActivity;

public class TiMessengerService extends Service
{
	private static final TiTracer tracer = TiTracer.create(TiMessengerService.class);

	/**
	 * Set by the first onStart call on this service object, so later calls only refresh the
	 * connection instead of repeating the LoginInfo check.
	 */
	private boolean _start = false;

	/**
	 * Assigned only in init and never reset, so it still points at the last initialized service
	 * after onDestroy.
	 */
	private static TiMessengerService _instance;

	/**
	 * Processor table indexed by the request method of a broadcast; filled only by
	 * initializeBroadcast, so it stays null on a service object that skipped that call.
	 */
	private TiBroadcastProcessEvent[] _method;

	private TiNotification _notification;

	/**
	 * The three listeners below are created inline in onCreate and kept in fields so that
	 * onDestroy can unregister the same objects.
	 */
	private TiBroadcastListener _cancelNotifyListener;

	private TiBroadcastListener _clearMarkListener;

	private TiBroadcastListener _setMarkListener;

	private static final String TAG = TiMessengerService.class.getSimpleName();

	/**
	 * Held only while the bind to AssistService is pending; onServiceConnected clears it so the
	 * next setForeground creates a fresh one.
	 */
	private AssistServiceConnection mConnection;

	/**
	 * Added to TiNetworkChangeReceiver in init and removed in onDestroy; true opens the
	 * connection, false closes it only when one exists and is connected.
	 */
	private TiCallback<Boolean> netStateCallback = new TiCallback<Boolean>()
	{
		@Override
		public void process(Boolean state)
		{
			if (state)
			{
				TiMessenger.getInstance().connect();
			}
			else
			{
				if (TiMessenger.getConnection() != null && TiMessenger.getConnection().isConnected())
				{
					TiMessenger.getConnection().close();
				}
			}
		}
	};

	/**
	 * Handles broadcast 255: a null message logs off, otherwise only userInfo is cleared. With
	 * userInfo null, the stopSelf below leads onDestroy to its System.exit branch instead of
	 * restarting the service.
	 */
	private TiBroadcastListener listener = new TiBroadcastListener()
	{
		@Override
		public void receive(TiMessage message)
		{
			if (message == null)
			{
				LoginInfo.logoff();
			}
			else
			{
				LoginInfo.getInstance().userInfo = null;
			}

			TiMessengerService.this.stopSelf();
		}
	};

	/**
	 * Handles broadcast 242 by stopping the service; whether onDestroy then exits or restarts
	 * depends on the login state at that moment.
	 */
	private TiBroadcastListener exitListener = new TiBroadcastListener()
	{

		@Override
		public void receive(TiMessage message)
		{
			TiMessengerService.this.stopSelf();
		}
	};

	/**
	 * Handles broadcast 31. With a message, header 1 is the peer id and header 11 a session type
	 * turned into a boolean (0 gives false, 2 gives true); both are stored on the notification and
	 * the unread count of that chat is cleared. A null message resets them to -1 and null, which
	 * getCurrentSessionId and getCurrentIsGroup then return.
	 */
	private TiBroadcastListener chatActivityListener = new TiBroadcastListener()
	{
		@Override
		public void receive(TiMessage message)
		{
			if (message != null)
			{
				long peerId = message.getHeader((byte) 1).getLong();
				int sessionType = message.getHeader((byte) 11).getInt();
				_notification.setBanUserId(peerId);
				_notification.setSessionType(sessionType > 0);
				TiChatListDb.cleanUnreadCount(peerId, sessionType > 0);
			}
			else
			{
				_notification.setBanUserId(-1l);
				_notification.setSessionType(null);
			}
		}
	};

	private TiBroadcastListener _newMessageComing = new TiBroadcastListener()
	{
		@Override
		public void receive(TiMessage message)
		{
			// Header 8 gives the sender and header 1 the peer; the message counts as a group one
			// when its id is GroupMessage or GroupNotify.
			long fromUserId = message.getHeader((byte) 8).getLong();
			long peerId = message.getHeader((byte) 1).getLong();
			boolean isGroup = message.getId() == TiRequestMethod.GroupMessage || message.getId() == TiRequestMethod.GroupNotify;
			_notification.notification(isGroup, peerId, getString(R.string.app_name), getString(R.string.message_notification), fromUserId);
		}
	};

	private TiBroadcastListener _deleteChatMessageListener = new TiBroadcastListener()
	{
		@Override
		public void receive(TiMessage message)
		{
		}
	};

	private TiBroadcastListener _deleteGroupMessageListener = new TiBroadcastListener()
	{
		@Override
		public void receive(TiMessage message)
		{
		}
	};

	private TiBroadcastListener _getLogonListener = new TiBroadcastListener()
	{

		@Override
		public void receive(TiMessage message)
		{
			// Answers on broadcast 240 with a null payload when logged in, and with a new
			// TiMessage built from byte 1 otherwise.
			TiMessage loginInfo = TiMessenger.isLogin() ? null : new TiMessage((byte) 1);
			TiBroadcast.sendRemoteBroadcast(240, loginInfo);
		}
	};

	private TiBroadcastListener _loginInfoUpdateListener = new TiBroadcastListener()
	{
		@Override
		public void receive(TiMessage message)
		{
			TiContactInfo contact = TiContactDb.getContact(LoginInfo.getInstance().userId);
			// The login info is saved only when its timestamp differs from the stored contact
			// record, and not once a new login has cleared userInfo (broadcast 255) to stop this service.
			if (LoginInfo.getInstance().userInfo != null && LoginInfo.getInstance().userInfo.dateTime != contact.dateTime)
			{
				LoginInfo.saveInstance();
			}
		}
	};

	private TiBroadcastListener _navigatorChangeListener = new TiBroadcastListener()
	{
		@Override
		public void receive(TiMessage message)
		{
			// Rereads the navigator, the same step onCreate takes before anything else.
			ProcessNavigator.readNavigator();
		}
	};

	@Override
	public void onCreate()
	{
		// Runs before init, so the navigator is loaded before LoginInfo and the broadcast bridge
		// are set up.
		ProcessNavigator.readNavigator();

		// init runs while no LoginInfo instance is set or this service object is not yet
		// initialized. It also sets _instance, registers the receivers and sets up _notification.
		if (LoginInfo.getInstance() == null || _instance != this)
		{
			init();
		}

		// The base onCreate is called only after init has set up LoginInfo, receivers and the
		// notification.
		super.onCreate();

		// Installed process-wide on every onCreate, replacing any handler set before.
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));

		if (tracer.InfoAvailable())
		{
			tracer.Info("MessengerService onCreate(), LoginInfo.getInstance(): "
					+ LoginInfo.getInstance());
		}

		// The six listeners registered here are added on every onCreate, unlike the six in init,
		// which only runs when its guard holds.
		TiBroadcast.registerBroadcastListener(242, exitListener);

		TiBroadcast.registerBroadcastListener(255, listener);

		TiBroadcast.registerBroadcastListener(31,
				chatActivityListener);

		// Handles broadcast 32: a null message cancels every notification, otherwise only the one
		// for the peer id in header 1.
		TiBroadcast.registerBroadcastListener(32, _cancelNotifyListener = new TiBroadcastListener()
		{
			@Override
			public void receive(TiMessage message)
			{
				if (message == null)
				{
					_notification.cancelAllNotify();
				}
				else
				{
					long peerId = message.getHeader((byte) 1).getLong();
					_notification.cancelNotify(peerId);
				}
			}
		});

		// Clears a mark flag depending on the event of the message
		TiBroadcast.registerBroadcastListener(253, _clearMarkListener = new TiBroadcastListener()
		{
			@Override
			public void receive(TiMessage message)
			{
				// Only events 2 and 4 change anything; each clears its own reminder mark and saves
				// LoginInfo, other events are ignored.
				switch (message.getEvent())
				{
					case 2:
						LoginInfo.getInstance().setMark(LoginInfo.REMINDER_MAIN_SOCIAL_NOTIFY, false);
						LoginInfo.saveInstance();
						break;
					case 4:
						LoginInfo.getInstance().setMark(LoginInfo.REMINDER_MAIN_NEW_CONTACT, false);
						LoginInfo.saveInstance();
						break;
				}
			}
		});

		// Handles broadcast 33 with header 7 as a mark mask and header 11 as a flag, both
		// defaulting to -1. Only when both are present is the mark set or cleared and saved, then
		// broadcast 33 is sent remotely with no payload; for example mask 4 with flag 0 clears
		// mark 4, while a missing header leaves everything as is.
		TiBroadcast.registerBroadcastListener(33, _setMarkListener = new TiBroadcastListener()
		{
			@Override
			public void receive(TiMessage message)
			{
				if (message != null)
				{
					long mask = message.getHeader((byte) 7, -1L);
					int flag = message.getHeader((byte) 11, -1);
					if (mask > -1L && flag > -1)
					{
						LoginInfo.getInstance().setMark(mask, flag > 0);
						LoginInfo.saveInstance();
						TiBroadcast.sendRemoteBroadcast(33, null);
					}
				}
			}
		});
	}

	/**
	 * Returns the service set by init, or null before any init has run.
	 */
	public static TiMessengerService getInstance()
	{
		return _instance;
	}

	public void init()
	{
		// Replaces the current LoginInfo with the one read from the database on each call.
		LoginInfo.setInstance(TiLoginInfoDb.getInstance(this));

		// The broadcast bridge is set up once per process; a service created again keeps it, so
		// its receiver is not registered twice.
		if (_instance == null)
			initializeBroadcast();

		_instance = this;

		// Notification and foreground state are set up once per service object; setForeground
		// depends on _notification for its content.
		if (_notification == null)
		{
			_notification = new TiNotification(this);
			setForeground();
		}

		// The connectivity receiver gets priority 1000 and this service's callback; onDestroy
		// removes both.
		IntentFilter netfilter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		netfilter.setPriority(1000);

		TiNetworkChangeReceiver.getInstance().addCallback(netStateCallback);
		registerReceiver(TiNetworkChangeReceiver.getInstance(), netfilter);

		// Boot, user-present, package-restarted and screen-on events all go to the shared
		// TiSystemEventReceiver instance.
		IntentFilter broadcastFilter = new IntentFilter();
		broadcastFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
		broadcastFilter.addAction(Intent.ACTION_USER_PRESENT);
		broadcastFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
		broadcastFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(TiSystemEventReceiver.instance, broadcastFilter);

		// These six listeners are registered on each init call; onDestroy unregisters them with
		// the onCreate ones.
		TiBroadcast.registerBroadcastListener(16, _newMessageComing);
		TiBroadcast.registerBroadcastListener(224,
				_deleteChatMessageListener);
		TiBroadcast.registerBroadcastListener(225,
				_deleteGroupMessageListener);
		TiBroadcast.registerBroadcastListener(241,
				_getLogonListener);
		TiBroadcast.registerBroadcastListener(254,
				_loginInfoUpdateListener);
		TiBroadcast.registerBroadcastListener(252,
				_navigatorChangeListener);
	}

	private void initializeBroadcast()
	{
		// Sets up TiBroadcast with fixed arguments before any processor or transaction callback is
		// installed.
		TiBroadcast.initialize(BrilerixApplication.getInstance(), 3, 30, true);

		// 128 slots indexed by request method; only the four set at the end of this method are
		// filled, the rest stay null.
		_method = new TiBroadcastProcessEvent[128];

		// Event processors of the method request type, indexed by event id
		TiBroadcastProcessMethod processMethod = new TiBroadcastProcessMethod();
		// 256 slots indexed by event id; ids not assigned below stay null.
		processMethod.Events = new TiBroadcastProcessEvent[256];

		processMethod.Events[TiBroadcast.SERVICE_UPDATE_MY_INFO] = new TiProcessUpdateSelfContactInfo();
		processMethod.Events[TiBroadcast.SERVICE_UPLOAD_AVATAR] = new TiProcessUploadAvatar();
		processMethod.Events[TiBroadcast.SERVICE_GET_USER_INFO] = new TiProcessGetContact();
		processMethod.Events[TiBroadcast.SERVICE_ADD_CONTACT] = new TiProcessAddContact();
		processMethod.Events[TiBroadcast.SERVICE_SET_BLOCK_CONTACT] = new TiProcessAddBlockContact();
		processMethod.Events[TiBroadcast.SERVICE_LOAD_BLOCK_CONTACT_LIST] = new TiProcessLoadBlockContactList();
		processMethod.Events[TiBroadcast.SERVICE_LOAD_CLOUD_DRIVE] = new TiProcessLoadCloudDrive();
		processMethod.Events[TiBroadcast.SERVICE_LOAD_CLOUD_DIRECTORY] = new TiProcessLoadCloudDirectory();
		processMethod.Events[TiBroadcast.SERVICE_CREATE_CLOUD_DIRECTORY] = new TiProcessCreateCloudDirectory();
		processMethod.Events[TiBroadcast.SERVICE_DELETE_CLOUD_DIRECTORY] = new TiProcessDeleteCloudDirectory();
		processMethod.Events[TiBroadcast.SERVICE_DELETE_CLOUD_FILE] = new TiProcessDeleteCloudFile();
		processMethod.Events[TiBroadcast.SERVICE_MODIFY_CLOUD_DIRECTORY] = new TiProcessModifyCloudDirectory();
		processMethod.Events[TiBroadcast.SERVICE_MODIFY_FILE_NAME] = new TiProcessModifyFileName();
		// The cloud download, cloud upload and send-mail slots take existing static _instance
		// objects, while the other slots get new processor objects.
		processMethod.Events[TiBroadcast.SERVICE_DOWNLOAD_CLOUD_FILE] = TiProcessDownloadCloudFile._instance;
		processMethod.Events[TiBroadcast.SERVICE_CANCEL_DOWNLOAD_CLOUD_FILE] = new TiProcessCancelDownloadCloudFile();
		processMethod.Events[TiBroadcast.SERVICE_UPLOAD_CLOUD_FILE] = TiCloudFileUploadManager._instance;
		processMethod.Events[TiBroadcast.SERVICE_SEARCH_FILE_BY_NAME_CONDITIONS] = new TiProcessSearchFileByNameConditions();
		processMethod.Events[TiBroadcast.SERVICE_COPY_DIRECTORY_TO_CHAT] = new TiProcessCopyCloudDirToChat();
		processMethod.Events[TiBroadcast.SERVICE_REMOVE_CONTACT] = new TiProcessRemoveContact();
		processMethod.Events[TiBroadcast.SERVICE_UPDATE_CHAT_LIST_MODEL] = new TiProcessUpdateChatListModel();
		processMethod.Events[TiBroadcast.SERVICE_CHANGE_CHAT_MUTE] = new TiProcessChangeChatMute();
		processMethod.Events[TiBroadcast.SERVICE_DELETE_CHAT_LIST_MODEL] = new TiProcessDeleteChatListModel();
		processMethod.Events[TiBroadcast.SERVICE_DELETE_CHAT_ALL_MESSAGE] = new TiProcessDeleteChatAllMessages();
		processMethod.Events[TiBroadcast.SERVICE_DELETE_CHAT_MESSAGE] = new TiProcessDeleteChatMessages();
		processMethod.Events[TiBroadcast.SERVICE_GET_STRUCTURE_LIST] = new TiProcessGetStructureList();
		processMethod.Events[TiBroadcast.SERVICE_SET_CONTACT_ALIAS_NAME] = new TiProcessSetContactAliasName();
		processMethod.Events[TiBroadcast.SERVICE_RECALL_MESSAGE] = new TiProcessRecallChatMessages();
		processMethod.Events[TiBroadcast.SERVICE_DELETE_TRANSMISSION] = new TiProcessDeleteTransmissionModel();
		processMethod.Events[TiBroadcast.SERVICE_LOAD_MAIL_LIST] = new TiProcessLoadEmailList();
		processMethod.Events[TiBroadcast.SERVICE_SEND_MAIL] = TiProcessSendMail._instance;
		processMethod.Events[TiBroadcast.SERVICE_DOWNLOAD_MAIL] = new TiProcessDownloadMail();
		processMethod.Events[TiBroadcast.SERVICE_CANCEL_DOWNLOAD_MAIL] = new TiProcessCancelDownloadMail();
		processMethod.Events[TiBroadcast.SERVICE_SAVE_DRAFT_MAIL] = new TiProcessSaveDraftModel();
		processMethod.Events[TiBroadcast.SERVICE_DELETE_MAIL_DRAFT] = new TiProcessDeleteMailModel();
		processMethod.Events[TiBroadcast.SERVICE_UPDATE_MAIL_LIST] = new TiProcessUpdateMailInbox();
		processMethod.Events[TiBroadcast.SERVICE_MAIL_BATCH] = new TiProcessMailBatch();
		processMethod.Events[TiBroadcast.SERVICE_APPLICATION_LIST] = new TiProcessLoadApplicationList();
		processMethod.Events[TiBroadcast.SERVICE_APPROVE] = new TiProcessApprove();

		// Set on the method processor beside the event table, as its processor outside that table.
		processMethod.Others = new TiProcessCommonTransaction();

		_method[TiRequestMethod.Service] = processMethod;
		_method[TiRequestMethod.Message] = TiBroadcastProcessMessage.getInstance();
		_method[TiRequestMethod.GroupService] = TiBroadcastProcessGroupService.getInstance();
		_method[TiRequestMethod.GroupMessage] = TiBroadcastProcessGroupMessage.getInstance();

		// Each new broadcast transaction is routed by its request method to the matching
		// processor; with no processor in that slot the transaction is dropped. The callback reads
		// _method of the service object that ran this method.
		TiBroadcast.setTransactionCreated(new TiBroadcastReceived()
		{
			@Override
			public void transactionCreated(TiBroadcast broadcast)
			{
				TiBroadcastProcessEvent processEvent = _method[broadcast.getRequest().getMethod()];
				if (processEvent != null)
				{
					processEvent.process(broadcast);
				}
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		tracer.Info("MessengerService onStartCommand()");

		// START_STICKY is chosen only when both LoginInfo and its userInfo exist; otherwise flags
		// pass through unchanged and only the login state is traced.
		if (LoginInfo.getInstance() == null || LoginInfo.getInstance().userInfo == null)
		{
			tracer.Info("LoginInfo.getInstance(): " + LoginInfo.getInstance());
		}
		else
		{
			tracer.Info("LoginInfo.getInstance(): " + LoginInfo.getInstance().userId + ", userInfo: "
					+ LoginInfo.getInstance().userInfo.userId);

			flags = START_STICKY;
		}

		// The base implementation calls onStart below with the same intent and startId.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		tracer.Info("MessengerService onStart()");

		if (_start)
		{
			tracer.Info("MessengerService onStart(), Started.");
			TiMessenger.getInstance().keepAlive();
		}
		else
		{
			tracer.Info("MessengerService onStart(), Starting.");

			_start = true;
			// On first start a missing LoginInfo stops the service, which reaches onDestroy and
			// its exit branch; otherwise the connection is kept alive.
			if (LoginInfo.getInstance() == null)
			{
				stopSelf();
			}
			else
			{
				TiMessenger.getInstance().keepAlive();
			}
			super.onStart(intent, startId);
		}
	}

	public void setForeground()
	{
		// Below API 18 the service enters the foreground directly; otherwise it binds
		// AssistService and the foreground steps run in onServiceConnected.
		if (Build.VERSION.SDK_INT < 18)
		{
			startForeground(Integer.MAX_VALUE, getNotification());
		}
		else
		{
			// Reuses a pending connection rather than creating a second one while a bind is still
			// outstanding.
			if(mConnection == null)
				mConnection = new AssistServiceConnection();
			bindService(new Intent(this, AssistService.class), mConnection, BIND_AUTO_CREATE);
		}
	}

	private Notification getNotification()
	{
		// Built from the notification helper with empty text; tapping it opens MainFrameActivity
		// through a PendingIntent with request code 0 and no flags.
		Notification notification = _notification.createNotification("");
		PendingIntent p = PendingIntent.getActivity(this, 0, new Intent(this, MainFrameActivity.class), 0);
		notification.contentIntent = p;
		return notification;
	}

	@Override
	public void onDestroy()
	{
		// The connection is closed first, then all twelve listeners from onCreate and init, the
		// network callback and both receivers are removed.
		TiMessenger.getInstance().disconnect();

		TiBroadcast.unRegisterBroadcastListener(31, chatActivityListener);
		TiBroadcast.unRegisterBroadcastListener(255, listener);
		TiBroadcast.unRegisterBroadcastListener(242, exitListener);
		TiBroadcast.unRegisterBroadcastListener(32, _cancelNotifyListener);
		TiBroadcast.unRegisterBroadcastListener(253, _clearMarkListener);
		TiBroadcast.unRegisterBroadcastListener(33, _setMarkListener);
		TiBroadcast.unRegisterBroadcastListener(16, _newMessageComing);
		TiBroadcast.unRegisterBroadcastListener(224, _deleteChatMessageListener);
		TiBroadcast.unRegisterBroadcastListener(225, _deleteGroupMessageListener);
		TiBroadcast.unRegisterBroadcastListener(241, _getLogonListener);
		TiBroadcast.unRegisterBroadcastListener(254, _loginInfoUpdateListener);
		TiBroadcast.unRegisterBroadcastListener(252, _navigatorChangeListener);

		TiNetworkChangeReceiver.getInstance().removeCallback(netStateCallback);
		unregisterReceiver(TiNetworkChangeReceiver.getInstance());

		unregisterReceiver(TiSystemEventReceiver.instance);

		// Without login data the process ends through System.exit(0); with login data the
		// application is asked to start the service again, and a failure there is only printed.
		if (LoginInfo.getInstance() == null || LoginInfo.getInstance().userInfo == null)
		{
			tracer.Info("MessengerService onDestroy()");
			System.exit(0);
		}
		else
		{
			tracer.Info("MessengerService onDestroy(), Restarting");
			try
			{
				BrilerixApplication.getInstance().startService();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the peer id stored by the broadcast 31 listener, or -1 after it was reset.
	 */
	public long getCurrentSessionId()
	{
		return _notification.getBanUserId();
	}

	/**
	 * Returns the session flag stored by the broadcast 31 listener, or null after it was reset.
	 */
	public Boolean getCurrentIsGroup()
	{
		return _notification.getSessionIsGroup();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Looks up the string resource and shows it through the vibrating notification.
	 */
	public void sendNotification(int contentId)
	{
		_notification.vibrateNotification(getString(contentId));
	}


	/**
	 * Completes setForeground for API 18 and up once AssistService is bound.
	 */
	private class AssistServiceConnection implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "MyService: onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "MyService: onServiceConnected");
			Service assistService = ((AssistService.LocalBinder)service).getService();
			// This service and AssistService both go to the foreground with id Integer.MAX_VALUE
			// and an equal notification; AssistService then leaves the foreground and removes its
			// notification.
			startForeground(Integer.MAX_VALUE, getNotification());
			assistService.startForeground(Integer.MAX_VALUE, getNotification());
			assistService.stopForeground(true);
			// Unbinding and clearing mConnection ends the bind, so a later setForeground binds
			// anew.
			unbindService(mConnection);
			mConnection = null;
		}

	}
}
