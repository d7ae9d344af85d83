/*
 * Runs one selector loop for outgoing UDP connections. Other threads hand it new connections and
 * keys through the three add methods, and each call wakes the selector so the loop applies the
 * change before it blocks again. On each pass the loop registers queued connections, ORs the
 * requested interest bits into queued keys, then selects. A ready key has that bit cleared and the
 * connection's read or write runnable is handed to the pool, so the bit must be requested again
 * before that key reports the same event.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

class TiUDPThreadConnect extends Thread implements TiThreadReadWriteInterface {

	private final static TiTracer tracer = TiTracer.create(TiUDPThreadConnect.class);
	private TiThreadPool _pool;
	private Selector _selector;
	private ConcurrentLinkedQueue<TiConnection> _newConn = new ConcurrentLinkedQueue<TiConnection>();
	private ConcurrentLinkedQueue<SelectionKey> _writeList = new ConcurrentLinkedQueue<SelectionKey>();
	private ConcurrentLinkedQueue<SelectionKey> _readList = new ConcurrentLinkedQueue<SelectionKey>();
	private InetSocketAddress _address;
	private boolean _running;
	private int _timeOut;

	TiUDPThreadConnect(InetSocketAddress address, int size,  int timeOut)
	{
		_address = address;
		_timeOut = timeOut;
		_running = true;

		_pool = TiThreadPool.create("UDP:"+address.toString(),size);
		setName("UDP Connect: "+_address.toString());
		setPriority(MAX_PRIORITY);
		try {
			_selector =  Selector.open();
		} catch (Exception e) {
			if(tracer.ErrorAvailable())tracer.Error(e);
		}
	}

	public void addNewConnection(TiConnection connection){ 
		_newConn.add(connection);
		// wakeup makes a blocked select return, so the new connection is registered without
		// waiting for unrelated traffic.
		_selector.wakeup();
	}

	public void addWriteKey(SelectionKey key){ 
		_writeList.add(key);
		_selector.wakeup();
	}

	public void addReadKey(SelectionKey key){ 
		_readList.add(key);
		_selector.wakeup();
	}

	@Override
	public void run() {
		while(_running)
		{
			while(!_newConn.isEmpty())
			{
				TiConnection connection = _newConn.poll();
				connection.setTimeOut(_timeOut);
				// Registered with an interest set of 0; the key is watched for reads or writes
				// only after it comes back through addReadKey or addWriteKey.
				connection.register(this, _selector, 0);
				Runnable tmp = connection.wakeupSelector;
				// The field is cleared before the task is queued, so the connection's wakeup
				// runnable is submitted to the pool only once.
				connection.wakeupSelector = null;
				_pool.addTask(tmp);
			}

			// A key cancelled meanwhile throws CancelledKeyException and ends both drains for this
			// pass; the keys still queued are handled on the next pass.
			try {
				while(!_writeList.isEmpty())
				{
					SelectionKey key = _writeList.poll();
					key.interestOps(key.interestOps()|SelectionKey.OP_WRITE);
				}

				while(!_readList.isEmpty())
				{
					SelectionKey key = _readList.poll();
					key.interestOps(key.interestOps()|SelectionKey.OP_READ);
				}
			}catch (CancelledKeyException e) {
			}
			try {
				int s = _selector.select();
					if(tracer.DebugAvailable())tracer.Debug("Connect - SelectedKeys: "+s+", RegKeys: "+_selector.keys().size());
				if(s>0)
				{
					Iterator<SelectionKey> iter = _selector.selectedKeys().iterator();
					while (iter.hasNext()) 
					{
						SelectionKey key = iter.next();
						iter.remove();
						// 如果收到OP_READ请求
						if (key.isReadable()) 
						{
							// Clearing OP_READ stops select from reporting this key again while
							// the pool task runs.
							key.interestOps(key.interestOps()&~SelectionKey.OP_READ);
							TiConnection connection = (TiConnection) key.attachment();
							_pool.addTask(connection.readRunnable);
						}
						// 如果收到OP_WRITE请求
						else if (key.isWritable()) {
							key.interestOps(key.interestOps()&~SelectionKey.OP_WRITE);
							TiConnection connection = (TiConnection) key.attachment();
							_pool.addTask(connection.writeRunnable);
						}
					}
				}
			} catch (Exception e) {
				if(tracer.ErrorAvailable())tracer.Error(e);
			}
		}
		
		try {
			_selector.close();
		} catch (IOException e) {
			if(tracer.ErrorAvailable())tracer.Error(e);
		}
	}

	void dispose() {
		// The flag is set before the wakeup, so the unblocked loop ends and closes the selector.
		_running = false;
		_pool.dispose();
		_selector.wakeup();
	}
}
