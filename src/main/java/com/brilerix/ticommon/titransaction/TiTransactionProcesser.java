/*
 * Dispatcher for one connection's socket data. It parses incoming bytes into messages, wraps each
 * request in a new transaction reported to the listener, and routes each response to the pending
 * transaction stored under its key. TiTransaction.setEvent fills the key map, and dispose empties
 * it. On connection dispose, every pending transaction is timed out, state is reset, and the
 * object goes to the manager's put if one was given.
 */
package com.brilerix.ticommon.titransaction;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.iSocketProcesser;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParseException;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTracer;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public class TiTransactionProcesser implements iSocketProcesser {

	private final static TiTracer tracer = TiTracer.create(TiTransactionProcesser.class);

	private TiMessageParser _parser;

	private ConcurrentHashMap<String, TiTransaction> _transMap;

	private TiConnection _conn;

	private TiTransactionProcessManager _manager;

	protected TiTransactionReceived _event;

	public TiTransactionProcesser(TiConnection connection) {
		_conn = connection;
		_parser = TiMessageParser.create();
		_transMap = new ConcurrentHashMap<String, TiTransaction>();
	}

	protected TiTransactionProcesser(TiTransactionProcessManager manager, TiConnection connection) {
		_manager = manager;
		_conn = connection;
		_parser = TiMessageParser.create();
		_transMap = new ConcurrentHashMap<String, TiTransaction>();
	}

	/**
	 * Rebinding drops parser state and pending transactions without notifying their events.
	 */
	void setConnection(TiConnection connection) {
		_conn = connection;
		_parser.clear();
		_transMap.clear();
	}

	public TiTransaction createTransaction(TiRequest request) {
		return new TiTransaction(_conn, TiTransactionProcesser.this, request);
	}

	private TiTransaction getTransaction(String key) {
		return this._transMap.get(key);
	}

	void putTransaction(TiTransaction trans) {
		this._transMap.put(trans.getKey(), trans);
	}

	void removeTransaction(String key) {
		this._transMap.remove(key);
	}

	@Override
	public void setEvent(Object event) {
		_event = (TiTransactionReceived) event;
	}

	/**
	 * A parse exception ends handling of this buffer and is logged only at Info. Exceptions from a
	 * response handler are caught per message, so later messages still run; exceptions from
	 * transactionCreated are not caught here.
	 */
	@Override
	public void read(TiConnection sockConnection, ByteBuffer arg1) {
		try {
			for (TiMessage message : this._parser.read(arg1)) {
				if (message.isRequest()) {
					if (tracer.InfoAvailable())
						tracer.Info("req recv conn: " + _conn.toString() + ". key: " + message.getMessageName() + "[" + message.getKey() + "]." + "\r\n" + message);
					// Incoming requests are not put in the map; responses can only match
					// transactions that called setEvent.
					TiTransaction trans = createTransaction((TiRequest) message);
					if (_event != null)
						_event.transactionCreated(_conn, trans);
				} else {
					TiTransaction trans = getTransaction(message.getKey());
					if (null != trans) {
						if (tracer.InfoAvailable())
							tracer.Info(
									"rsp recv conn: " + _conn.toString() + ". key: " + trans.getRequest().getMessageName() + "." + message.getMessageName() + "[" + trans.getKey() + "]. " + "\r\n" + message);
						try {
							trans.receiveResponse((TiResponse) message);
						} catch (Throwable e) {
							if (tracer.ErrorAvailable())
								tracer.Error("ERROR on process rsp.\r\n" + message, e);
						}
					} else {
						if (tracer.WarnAvailable())
							tracer.Warn("oob rsp conn: " + _conn.toString() + ". key: " + message.getMessageName() + "[" + message.getKey() + "]." + "\r\n" + message);
					}
				}
			}
		} catch (TiMessageParseException e) {
			if (tracer.InfoAvailable())
				tracer.Info("Conn: " + _conn.toString(), e);
		}
	}

	/**
	 * Each timeout disposes its transaction and removes it from the map while values() is being
	 * iterated, which ConcurrentHashMap iterators tolerate. _conn becomes null, so setConnection
	 * is needed before this object can serve again.
	 */
	@Override
	public void dispose(TiConnection sockConnection) {
		for (TiTransaction trans : this._transMap.values()) {
			if (tracer.DebugAvailable())
				tracer.Debug("Connection " + this._conn.toString() + " Closed, TiMessageProcesser Dispose Transaction: " + trans.toString());
			trans.timeout();
		}
		this._transMap.clear();
		this._parser.clear();
		this._conn = null;
		TiTransactionProcessManager manager = this._manager;
		if (manager != null)
			manager.put(this);
	}

	@Override
	public void onDisconnected(TiConnection sockConnection) {
		TiTransactionReceived received = _event;
		if (received != null) {
			received.disconnected(sockConnection);
		}
	}
}
