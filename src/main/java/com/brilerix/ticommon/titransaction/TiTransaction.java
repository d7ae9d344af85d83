/*
 * Tracks one request/response exchange on a connection and the callbacks waiting for it. setEvent
 * registers an outgoing request: it takes a fresh sequence number, is stored in the processer's
 * map under its key and gets an expiry. The processer then routes matching responses to
 * receiveResponse. A final response, a timeout or a failed send calls dispose, which removes the
 * map entry, clears the event and calls suicide on the base. Incoming requests are wrapped the
 * same way so the receiver can answer through sendResponse.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.timessage.TiBody;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.atomic.AtomicInteger;

public class TiTransaction extends TiCleanerObject {

	private static final TiTracer tracer = TiTracer.create(TiTransaction.class);

	/**
	 * Expiry in milliseconds applied at setEvent: 30 s unless initialize changes it, and a change
	 * affects only later registrations.
	 */
	private static long EXPIRE_MILLIS = 1000 * 30;

	/**
	 * Shared by all transactions, so sequence numbers handed out by setEvent differ across
	 * connections too.
	 */
	private static final AtomicInteger _cseq = new AtomicInteger(0);

	public static void initialize(long expireMillis) {
		EXPIRE_MILLIS = expireMillis;
	}

	private TiRequest _request;

	private TiEventTransaction _event;

	private TiTransactionProcesser _processer;

	private TiTransaction _stateTransaction;

	private Object _stateObject;

	/**
	 * Package-private: built through TiTransactionProcesser.createTransaction, which passes in its
	 * own connection.
	 */
	TiTransaction(TiConnection conn, TiTransactionProcesser processer, TiRequest request) {
		_conn = conn;
		_processer = processer;
		_request = request;
	}

	private TiConnection _conn;

	public TiConnection getConnection() {
		return _conn;
	}

	String getKey() {
		return _request.getKey();
	}

	public TiRequest getRequest() {
		return _request;
	}

	public TiResponse buildResponse() {
		return buildResponse(TiResponseCode.OK);
	}

	public TiResponse buildResponse(byte statusCode) {
		return new TiResponse(this._request, statusCode);
	}

	public void sendRequestOnEvent(TiEventTransaction event) {
		setEvent(event);
		sendRequest(null, null);
	}

	public void sendRequestOnEvent(TiEventTransaction event, Runnable onSuccess) {
		setEvent(event);
		sendRequest(onSuccess, null);
	}

	public void sendRequestOnEvent(TiEventTransaction event, Runnable onSuccess, Runnable onFailed) {
		setEvent(event);
		sendRequest(onSuccess, onFailed);
	}

	public void sendRequest() {
		sendRequest(null, null);
	}

	public void sendRequest(Runnable onSuccess) {
		sendRequest(onSuccess, null);
	}

	/**
	 * The log text is built only when Info is enabled. If the connection reports failure, onFailed
	 * runs synchronously on this thread and the transaction is disposed; dispose clears the event,
	 * so it never also gets timeOut.
	 */
	public void sendRequest(Runnable onSuccess, Runnable onFailed) {
		boolean isSuccess = false;
		if (tracer.InfoAvailable()) {
			String logBuff = "send Ti" + _request.getMessageType() + " " + _conn.toString() + ". key: " + _request.getMessageName() + "[" + _request.getKey() + "]" + "\r\n" + _request;
			isSuccess = _conn.sendRequest(this, _request, onSuccess, onFailed, logBuff);
		} else
			isSuccess = _conn.sendRequest(this, _request, onSuccess, onFailed, null);

		if (!isSuccess) {
			if (tracer.InfoAvailable())
				tracer.Info("sendRequest Failed, Conn: " + _conn + " is not Connected. Request:\r\n" + _request);
			if (onFailed != null)
				onFailed.run();
			dispose();
		}
	}

	public void sendResponse(TiResponse rsp) {
		sendResponse(rsp, null, null);
	}

	public void sendResponse(TiResponse rsp, Runnable onSuccess) {
		sendResponse(rsp, onSuccess, null);
	}

	/**
	 * Unlike sendRequest, a failed send here does not dispose the transaction; only onFailed runs.
	 */
	public void sendResponse(TiResponse rsp, Runnable onSuccess, Runnable onFailed) {
		boolean isSuccess = false;

		if (tracer.InfoAvailable()) {
			String logBuff = "send Ti" + rsp.getMessageType() + " " + _conn.toString() + ". key: " + _request.getMessageName() + "." + rsp.getMessageName() + "[" + rsp.getKey() + "]" + "\r\n" + rsp;
			isSuccess = _conn.sendResponse(this, rsp, onSuccess, onFailed, logBuff);
		} else {
			isSuccess = _conn.sendResponse(this, rsp, onSuccess, onFailed, null);
		}
		if (!isSuccess) {
			if (tracer.InfoAvailable())
				tracer.Info("SendResponse Failed, Conn: " + _conn + " is not Connected. Response:\r\n" + rsp);

			if (onFailed != null)
				onFailed.run();
		}
	}

	public void sendResponse(byte statusCode) {
		TiResponse rsp = new TiResponse(_request, statusCode);
		sendResponse(rsp);
	}

	public void sendResponse(byte statusCode, byte[] body) {
		TiResponse rsp = new TiResponse(_request, statusCode);
		TiBody tiBody = new TiBody(body);
		rsp.setBody(tiBody);
		sendResponse(rsp);
	}

	public void sendResponse(byte statusCode, String body) {
		TiResponse rsp = new TiResponse(_request, statusCode);
		TiBody tiBody = new TiBody(body);
		rsp.setBody(tiBody);
		sendResponse(rsp);
	}

	public void sendResponse(byte statusCode, TiBody body) {
		TiResponse rsp = new TiResponse(_request, statusCode);
		rsp.setBody(body);
		sendResponse(rsp);
	}

	public void sendResponse(byte statusCode, Runnable onSuccess) {
		sendResponse(new TiResponse(_request, statusCode), onSuccess);
	}

	public void sendResponse(byte statusCode, Runnable onSuccess, Runnable onFailed) {
		sendResponse(new TiResponse(_request, statusCode), onSuccess, onFailed);
	}

	public Object getStateObject() {
		return _stateObject;
	}

	public void setStateObject(Object stateObject) {
		this._stateObject = stateObject;
	}

	public void setStateTransaction(TiTransaction transaction) {
		this._stateTransaction = transaction;
	}

	public TiTransaction getStateTransaction() {
		return this._stateTransaction;
	}

	/**
	 * Must run before the request goes out, because the map entry added here is how a response
	 * finds this transaction; an existing entry under the same key is replaced.
	 */
	public void setEvent(TiEventTransaction event) {
		_request.setCsquence(_cseq.getAndIncrement());
		_event = event;
		_processer.putTransaction(TiTransaction.this);
		if (tracer.InfoAvailable())
			tracer.Info("Transaction setEvent: " + TiTransaction.this);

		setClearnerExpire(EXPIRE_MILLIS);
	}

	/**
	 * A final response takes and clears the event under the lock, so a concurrent timeout sees
	 * null and the event hears only one outcome; the callback runs outside the lock. A Pending
	 * response keeps the transaction registered, calls keepAlive, and can reach responseReceived
	 * several times.
	 */
	public void receiveResponse(TiResponse response) {
		TiEventTransaction event = null;

		// id -13 is an interim response: keep the transaction alive
		if (response.getId() != TiResponseCode.Pending) {
			synchronized (this) {
				event = _event;
				dispose();
			}
		} else {
			event = _event;
			super.keepAlive();
		}

		if (null != event) {
			event.responseReceived(this, response);
		} else {
			if (tracer.InfoAvailable())
				tracer.Info("OOB RSP, Transaction Event is empty: " + _conn.toString() + ". key: " + this.toString() + ". Event:" + event + "\r\n" + response);
		}
	}

	/**
	 * Package-private: reached from onCleanUp and from the processer when its connection is
	 * disposed.
	 */
	void timeout() {
		TiEventTransaction event = null;
		synchronized (this) {
			event = _event;
			dispose();
		}

		if (tracer.InfoAvailable()) {
			tracer.Info("Transaction Timeout: " + _conn.toString() + ". key: " + this.toString() + ". Event:" + event + "\r\n" + _request);
		}

		if (null != event)
			event.timeOut(this);
	}

	@Override
	public String toString() {
		return new StringBuffer().append("[Transaction: ").append(TiRequestMethod.get(_request.getMethod())).append(" -> ").append(getKey()).append("]").toString();
	}

	private void dispose() {
		_processer.removeTransaction(getKey());
		_event = null;
		super.suicide();
		if (tracer.InfoAvailable())
			tracer.Info("Dispose Transaction: " + this.toString());
	}

	@Override
	protected void onCleanUp() {
		timeout();
	}

}
