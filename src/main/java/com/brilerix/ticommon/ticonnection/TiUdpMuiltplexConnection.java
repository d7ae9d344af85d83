package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titransaction.TiTransactionProcesser;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One peer of a TiUDPThreadListen. The listener receives every datagram on the shared channel and
 * hands this peer's ones to receive; sends go back through the listener's send queue.
 */
class TiUdpMuiltplexConnection extends TiConnection
{
	private final ConcurrentLinkedQueue<ByteBuffer> _received=new ConcurrentLinkedQueue<ByteBuffer>();
	// True while a read task is queued or running, so datagrams are processed one at a time, in order.
	private final AtomicBoolean _reading=new AtomicBoolean();
	private final AtomicBoolean _closed=new AtomicBoolean();
	private final Object _readLock=new Object();
	private TiUDPThreadListen _listen;
	
	TiUdpMuiltplexConnection(final InetSocketAddress local,final InetSocketAddress remote,final int bufferSize)
	{
		_localAddress=local;
		_remoteAddress=remote;
		readRunnable=new Runnable()
		{
			@Override
			public void run()
			{
				read();
			}
		};
	}
	
	private void read()
	{
		do
		{
			ByteBuffer buffer;
			while((buffer=_received.poll())!=null)
			{
				synchronized(_readLock)
				{
					if(!_closed.get()) _processer.read(this,buffer);
				}
			}
			_reading.set(false);
		}while(!_received.isEmpty()&&_reading.compareAndSet(false,true));
	}
	
	/**
	 * Queues a datagram as the listener received it (position at its end). True means a read task
	 * must be scheduled.
	 */
	@Override
	protected boolean receive(final ByteBuffer buffer)
	{
		if(_closed.get()) return false;
		buffer.flip();
		_received.add(buffer);
		keepAlive();
		return _reading.compareAndSet(false,true);
	}
	
	/**
	 * The peer shares the listener's channel, so there is no key of its own. The first task run
	 * reports the accept and then processes the first datagram.
	 */
	@Override
	protected SelectionKey register(final TiThreadReadWriteInterface rw,final Selector selector,final int events)
	{
		_listen=(TiUDPThreadListen) rw;
		wakeupSelector=new Runnable()
		{
			@Override
			public void run()
			{
				_listen.accept(TiUdpMuiltplexConnection.this);
				read();
			}
		};
		return null;
	}
	
	@Override
	public boolean sendBuffer(final ByteBuffer buffer,final Runnable OnSuccess,final Runnable OnFailed,final String log)
	{
		if(!isConnected()||_listen==null) return false;
		_listen.addSendPacket(TiUdpDataPacket.create(this,buffer,OnSuccess,OnFailed,log));
		return true;
	}
	
	@Override
	protected void closeConnection(final boolean timeout)
	{
		if(!_closed.compareAndSet(false,true)) return;
		
		// a timeout is logged by onCleanUp
		if(!timeout&&tracer.InfoAvailable()) tracer.Info("Connection Close, Conn: "+toString());
		// A later datagram from the same address starts a new connection.
		if(_listen!=null) _listen.remove(_remoteAddress.toString());
		_received.clear();
		
		final iSocketProcesser processer=_processer;
		if(processer!=null)
		{
			synchronized(_readLock)
			{
				processer.onDisconnected(this);
				processer.dispose(this);
				// The manager may hand the disposed processer to a new connection; a late call on this
				// one must not reach it.
				setProcesser(new TiTransactionProcesser(this));
			}
		}
	}
	
	@Override
	protected void readRemoteClosed(final int OpCode)
	{
		close();
	}
	
	@Override
	public boolean isConnected()
	{
		return !_closed.get();
	}
	
	@Override
	public String toString()
	{
		return "TiUdpMuiltplexConnection L"+_localAddress+" R"+_remoteAddress;
	}
}
