/*
 * Owns the single messenger connection and its login state. connect() schedules _connectRunnable
 * after a backoff delay; the Handler posts it, and it runs on a single-thread executor. That
 * runnable tears down the old connector and connection, then opens a new socket if the network is
 * available. ConnectEvent starts logon on success or calls connect() again on failure. Logon then
 * runs contact and group initialization once, and finishLogon sends Register. Only a Register OK
 * sets _conn and the login flag, so isLogin() stays false until then.
 */
package com.brilerix.im.network;

import android.os.Handler;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.receiver.TiNetworkChangeReceiver;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiConnector;
import com.brilerix.ticommon.ticonnection.TiEventSocketConnect;
import com.brilerix.ticommon.ticonnection.TiSocketConnector;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiEventTransaction;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.utils.Consts;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TiMessenger {
	private final static TiTracer tracer = TiTracer.create(TiMessenger.class);
	private final static TiSocketConnector SOCKET = new TiSocketConnector(5, 32768, 300);

	public static TiMessenger getInstance() {
		return TiMessenger._instance;
	}

	private static TiConnection _conn;
	private static TiMessenger _instance = new TiMessenger();
	private static boolean _login;
	/**
	 * Drives the reconnect delay. A successful socket connect, keepAlive and disconnect reset it
	 * to 0, and kickOffline sets it to 100.
	 */
	private static final AtomicInteger _retryCount = new AtomicInteger(0);

	public static TiConnection getConnection() {
		return TiMessenger._conn;
	}

	public static boolean isLogin() {
		// True only after a Register OK has set _login, and while that connection is still open.
		return TiMessenger._conn != null && TiMessenger._conn.isConnected() && TiMessenger._login;
	}

	private TiMessenger() {
	}

	/**
	 * Created during static initialization, so it is tied to the Looper of whichever thread first
	 * loads this class.
	 */
	private Handler _handler = new Handler();
	private TiConnector _connector;
	private ConnectEvent _connectEvent;
	Runnable _connectRunnable = new Runnable() {
		@Override
		public synchronized void run() {
			if (_connector != null) {
				TiMessengerService.getInstance().sendNotification(R.string.connection_disconnected);
				_connector.stopConnect();
			}
			_connector = null;
			if (_connectEvent != null)
				_connectEvent.dispose();

			if (TiMessenger._conn != null) {
				TiMessenger._conn.setEvent(null);
				if (TiMessenger._conn.isConnected())
					TiMessenger._conn.close();
				TiMessenger._conn = null;
			}
			TiBroadcast.sendRemoteBroadcast(240, new TiMessage((byte) 2));
			// With no network available, nothing reconnects here; the retry count is left
			// unchanged until connect() or keepAlive() runs again.
			if (TiNetworkChangeReceiver.NetWorkAvailable(BrilerixApplication.getInstance())) {
				_retryCount.incrementAndGet();
				if (TiMessenger.tracer.InfoAvailable())
					TiMessenger.tracer.Info("Retry Count: " + _retryCount.get());
				TiMessengerService.getInstance().sendNotification(R.string.connection_connect);
				_connectEvent = new ConnectEvent();
				_connector = TiMessenger.SOCKET.connect(Consts.IM_HOST_AND_PORT, 20, _connectEvent);
			}
		}
	};
	Runnable _postRunnable = new Runnable() {
		@Override
		public void run() {
			// Moves the connect work from the handler thread onto the single-thread executor.
			TiMessenger.this.exector.execute(_connectRunnable);
		}
	};
	private final ExecutorService exector = Executors.newSingleThreadExecutor();

	/**
	 * Backoff: retry counts 0 to 3 wait 1.5 s. From 4 on, the wait is count × 10 s, so 5 waits 50
	 * s and 100 (after kickOffline) waits 1000 s. removeCallbacks keeps only one connect pending.
	 */
	public synchronized void connect() {
		broadcastDisconnected();
		this._handler.removeCallbacks(this._postRunnable);
		int retryCount = _retryCount.get();
		if (retryCount < 4)
			this._handler.postDelayed(this._postRunnable, 1500);
		else
			this._handler.postDelayed(this._postRunnable, retryCount * 10 * 1000);
	}

	void broadcastDisconnected() {
		TiMessenger._login = false;
		TiBroadcast.sendRemoteBroadcast(240, new TiMessage((byte) 1));
	}

	/**
	 * Unlike connect(), it detaches and closes the connection without scheduling a reconnect. The
	 * high retry count makes any later connect() wait a long time.
	 */
	public void kickOffline() {
		TiMessenger._retryCount.set(100);
		if (TiMessenger._conn != null) {
			TiMessenger._conn.setEvent(null);
			TiMessenger._conn.close();
			TiMessenger._conn = null;
		}
		broadcastDisconnected();
		TiBroadcast.sendLocalBroadcast(255, null);
		TiBroadcast.sendRemoteBroadcast(255, null);
	}

	/**
	 * Resets the backoff but leaves the login flag and sends no broadcast.
	 */
	public void disconnect() {
		TiMessenger._retryCount.set(0);
		if (TiMessenger._conn != null) {
			TiMessenger._conn.close();
		}
		TiMessenger._conn = null;
	}

	private void startLogon(final TiConnection conn) {
		ProcessLogon pl = new ProcessLogon();
		pl.process(conn, new TiCallback<Boolean>() {
			@Override
			public void process(Boolean result) {
				System.out.println("[TiMessengerService]Process Logon: " + result);
				if (result) {
					TiMessengerService.getInstance().sendNotification(R.string.connection_logon_ok);
					TiMessenger.this.afterLogonOK(conn);
				} else {
					TiMessengerService.getInstance().sendNotification(R.string.connection_logon_failed);
					// A failed logon clears the user info and does not schedule a reconnect.
					LoginInfo.getInstance().userInfo = null;
				}
			}
		});
	}

	private void afterLogonOK(final TiConnection tiConnection) {
		// The STEP_FRIENDS_UPDATED step (contacts, then groups) runs once per LoginInfo. A failure in either reconnects,
		// and the whole sequence repeats.
		if (!LoginInfo.getInstance().isInit(LoginInfo.STEP_FRIENDS_UPDATED)) {
			TiInitialContactsWorker itcw = new TiInitialContactsWorker(new TiCallback<Boolean>() {
				@Override
				public void process(Boolean result) {
					if (result) {
						TiInitialGroupWorker igw = new TiInitialGroupWorker(new TiCallback<Boolean>() {
							@Override
							public void process(Boolean result) {
								if (result) {
									LoginInfo.getInstance().setInitStep(LoginInfo.STEP_FRIENDS_UPDATED);
									LoginInfo.saveInstance();
									TiMessenger.this.finishLogon(tiConnection);
								} else {
									TiMessenger.getInstance().connect();
								}
							}
						});
						igw.work(tiConnection);
					} else {
						TiMessenger.getInstance().connect();
					}
				}
			});
			itcw.work(tiConnection);
		} else {
			TiMessenger.this.finishLogon(tiConnection);
		}
	}

	private class ConnectEvent implements TiEventSocketConnect {
		/**
		 * Set once this event is replaced or has failed, so callbacks from a stale attempt are
		 * ignored.
		 */
		private boolean _dispose;

		@Override
		public void connected(TiConnection connection) {
			if (this._dispose)
				return;
			TiMessenger.this._connector = null;
			// A new socket is not logged in until Register succeeds; the previous connection is
			// closed but _conn is replaced only in finishLogon.
			TiMessenger._login = false;
			if (TiMessenger._conn != null) {
				TiMessenger._conn.setEvent(null);
				if (TiMessenger._conn.isConnected())
					TiMessenger._conn.close();
			}
			connection.setEvent(TiMessengerEvent.Instance);
			TiMessenger._retryCount.set(0);
			TiMessengerService.getInstance().sendNotification(R.string.connection_logon);
			TiMessenger.getInstance().startLogon(connection);
		}

		@Override
		public void connectFailed() {
			if (this._dispose)
				return;
			TiMessenger.this._connector = null;
			// Marks itself disposed so a second failure callback cannot schedule another
			// reconnect.
			this._dispose = true;
			TiMessengerService.getInstance().sendNotification(R.string.connection_connect_failed);
			TiMessenger.this.connect();
		}

		public synchronized void dispose() {
			TiMessengerService.getInstance().sendNotification(R.string.connection_disconnected);
			this._dispose = true;
			TiMessenger.this._connector = null;
			if (TiMessenger._conn != null) {
				TiMessenger._conn.close();
				TiMessenger._conn = null;
			}
		}
	}

	/**
	 * With a live connection it only re-sends Register. Otherwise it resets the backoff so the
	 * reconnect happens after the short 1.5 s delay.
	 */
	public void keepAlive() {
		boolean netState = TiNetworkChangeReceiver.NetWorkAvailable(BrilerixApplication.getInstance());
		if (TiMessenger.tracer.InfoAvailable()) {
			TiMessenger.tracer.Info(
					"Try to keeyAlive. conn: " + _conn + ", status: " + (_conn == null ? "false" : _conn.isConnected()) + ", Net State: "
							+ netState);
		}

		if (_conn != null && _conn.isConnected()) {
			finishLogon(_conn);
		} else {
			_retryCount.set(0);
			connect();
		}
	}

	/**
	 * The last logon step. A timeout or any non-OK code reconnects, and only OK publishes the
	 * connection.
	 */
	private void finishLogon(TiConnection connection) {
		TiRequest request = new TiRequest(TiRequestMethod.Register);
		TiTransaction transaction = connection.createTransaction(request);
		transaction.setEvent(new TiEventTransaction() {
			@Override
			public void timeOut(TiTransaction transaction) {
				TiMessenger.this.connect();
			}

			@Override
			public void responseReceived(TiTransaction transaction, TiResponse response) {
				if (response.getResponseCode() == TiResponseCode.OK) {
					// _conn is assigned only here, from the transaction's own connection, so
					// getConnection() returns null until registration succeeds.
					TiMessenger._conn = transaction.getConnection();
					TiMessenger._login = true;
					TiMessengerService.getInstance().sendNotification(R.string.connection_connected);
					TiBroadcast.sendRemoteBroadcast(240, null);
				} else {
					// Rejection closes the connection, broadcasts disconnected and schedules a
					// reconnect.
					TiConnection rejected = transaction.getConnection();
					if (rejected != null && rejected.isConnected())
						rejected.close();
					broadcastDisconnected();
					TiMessenger.this.connect();
				}
			}
		});
		transaction.sendRequest();
	}
}
