/*
 * Each End copies its outgoing bytes and queues their delivery as a task on the shared pool, where
 * the peer End hands them to its own TiTransactionProcesser. Closing an End disconnects and
 * disposes its processer.
 */
package com.brilerix.ticommon.tirouter;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiThreadReadWriteInterface;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionProcesser;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * The in-process route of a TiRouter: two connected in-memory ends. Requests made here reach the
 * local event (a TiProcessMethod) as if they came from a socket, and its answers come back to the
 * transaction. Both directions are delivered in order on this connection's own thread.
 */
class TiLocalConnection {

	private final String _name;
	private final TiThreadPool _thread;
	private final End _client;
	private final End _server;

	/**
	 * With service name "Chat" and local id 3, the name is "Chat#3" and the pool "Local:Chat#3".
	 * The ends are linked to each other before any send can happen.
	 */
	TiLocalConnection(String serviceName, int localId) {
		_name = serviceName + "#" + localId;
		_thread = TiThreadPool.create("Local:" + _name, 1);
		_client = new End();
		_server = new End();
		_client._peer = _server;
		_server._peer = _client;
	}

	/**
	 * Only the server end's processer gets the event, so only requests arriving on that end are
	 * handed to it.
	 */
	void setEvent(Object event) {
		_server.setEvent(event);
	}

	TiTransaction createTransaction(TiRequest request) {
		return _client.createTransaction(request);
	}

	/**
	 * Pending transactions on both ends time out.
	 */
	void dispose() {
		_client.close();
		_server.close();
		_thread.dispose();
	}

	private class End extends TiConnection {
		private End _peer;
		private volatile boolean _closed;
		private final TiTransactionProcesser _processer;

		End() {
			_processer = new TiTransactionProcesser(this);
			setProcesser(_processer);
		}

		@Override
		public boolean sendBuffer(ByteBuffer buffer, final Runnable OnSuccess, final Runnable OnFailed, String log) {
			if (_closed)
				return false;
			if (log != null && tracer.InfoAvailable())
				tracer.Info(log);

			// The bytes are copied now because delivery happens later on the pool thread, when the
			// caller may already have reused its buffer. The copy leaves the buffer's position at
			// its limit.
			final byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			_thread.addTask(new Runnable() {
				@Override
				public void run() {
					// OnSuccess runs only if the peer took the bytes, and a closed peer gives
					// OnFailed. Either callback may be null, and both run on the pool thread.
					Runnable done = _peer.receive(ByteBuffer.wrap(bytes)) ? OnSuccess : OnFailed;
					if (done != null)
						done.run();
				}
			});
			// True only means the bytes were queued; the outcome comes through the callbacks.
			return true;
		}

		@Override
		protected boolean receive(ByteBuffer buffer) {
			if (_closed)
				return false;
			_processer.read(this, buffer);
			return true;
		}

		@Override
		protected void closeConnection(boolean timeout) {
			// Returning early on a closed End keeps a repeated close from disposing the processer
			// twice.
			if (_closed)
				return;
			_closed = true;
			_processer.onDisconnected(this);
			_processer.dispose(this);
		}

		@Override
		protected void readRemoteClosed(int OpCode) {
			close();
		}

		@Override
		protected SelectionKey register(TiThreadReadWriteInterface rw, Selector selector, int events) {
			// An End has no channel or selector behind it, so there is no key to return.
			return null;
		}

		@Override
		public boolean isConnected() {
			return !_closed;
		}

		@Override
		public String toString() {
			return "TiLocalConnection " + _name;
		}
	}
}
