package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titransaction.TiTransactionProcesser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

/**
 * A connection over one channel driven by a read/write selector thread: the selector reports
 * readiness and the pool runs readRunnable or writeRunnable. Writes are queued and sent in order;
 * after setEngine they are wrapped by TLS on the way out.
 */
class TiTcpConnection extends TiConnection
{
	private final SelectableChannel _selectable;
	private final ByteChannel _channel;
	private final ByteBuffer _readBuffer;
	private final ConcurrentLinkedQueue<TiDataPacket> _sendQueue=new ConcurrentLinkedQueue<TiDataPacket>();
	// True while a write is requested or running, so only one writer drains the queue.
	private final AtomicBoolean _writing=new AtomicBoolean();
	private final AtomicBoolean _closed=new AtomicBoolean();
	// Keeps the processer from being disposed, and handed to another connection, in the middle of a read.
	private final Object _readLock=new Object();
	private TiThreadReadWriteInterface _rw;
	private volatile SSLEngine _engine;
	private ByteBuffer _netBuffer;
	
	TiTcpConnection(final SocketChannel sc,final int bufferSize)
	{
		this(sc,(InetSocketAddress) sc.socket().getLocalSocketAddress(),(InetSocketAddress) sc.socket().getRemoteSocketAddress(),bufferSize);
	}
	
	<C extends SelectableChannel & ByteChannel> TiTcpConnection(final C channel,final InetSocketAddress local,final InetSocketAddress remote,final int bufferSize)
	{
		_selectable=channel;
		_channel=channel;
		_localAddress=local;
		_remoteAddress=remote;
		_readBuffer=ByteBuffer.allocate(bufferSize);
		
		readRunnable=new Runnable()
		{
			@Override
			public void run()
			{
				read();
			}
		};
		writeRunnable=new Runnable()
		{
			@Override
			public void run()
			{
				write();
			}
		};
	}
	
	/**
	 * Reads until the channel has nothing more, then asks the selector for the next OP_READ. The
	 * processer gets the bytes at position 0 up to the limit.
	 */
	private void read()
	{
		int n=0;
		synchronized(_readLock)
		{
			try
			{
				while(!_closed.get())
				{
					_readBuffer.clear();
					n=_channel.read(_readBuffer);
					if(n<=0) break;
					
					_readBuffer.flip();
					keepAlive();
					try
					{
						_processer.read(this,_readBuffer);
					} catch (final RuntimeException e)
					{
						if(tracer.ErrorAvailable()) tracer.Error("Read process failed, Conn: "+toString(),e);
					}
				}
			} catch (final IOException e)
			{
				if(tracer.InfoAvailable()) tracer.Info("Read: IOEx. Conn: "+toString()+", "+e.getLocalizedMessage());
				close();
				return;
			}
		}
		
		if(n<0) readRemoteClosed(n);
		else if(!_closed.get()) _rw.addReadKey(_selectionKey);
	}
	
	/**
	 * Sends the queued packets in order. When the channel takes no more, the rest waits for the
	 * next OP_WRITE.
	 */
	private void write()
	{
		try
		{
			while(true)
			{
				final TiDataPacket packet=_sendQueue.peek();
				if(packet==null)
				{
					_writing.set(false);
					// A packet queued after the peek but before the reset would otherwise wait forever.
					if(_sendQueue.isEmpty()||!_writing.compareAndSet(false,true)) return;
					continue;
				}
				
				if(!send(packet))
				{
					_rw.addWriteKey(_selectionKey);
					return;
				}
				
				_sendQueue.poll();
				keepAlive();
				if(packet.Log!=null&&tracer.InfoAvailable()) tracer.Info("Write Success, Conn: "+toString()+", \r\n"+packet.Log);
				packet.clear();
				if(packet.SendSuccess!=null) packet.SendSuccess.run();
			}
		} catch (final IOException e)
		{
			if(tracer.InfoAvailable()) tracer.Info("Write: IOEx. Conn: "+toString()+", "+e.getLocalizedMessage());
			close();
		}
	}
	
	/**
	 * True once the whole packet is written, false when the channel is full.
	 */
	private boolean send(final TiDataPacket packet) throws IOException
	{
		final SSLEngine engine=_engine;
		while(!packet.isFinished())
		{
			if(engine!=null&&(packet.sourceBuffer==null||!packet.Buffer.hasRemaining()))
			{
				packet.process(engine,_netBuffer);
				if(engine.isOutboundDone()) throw new SSLException("TLS outbound closed");
			}
			
			if(_channel.write(packet.Buffer)==0) return false;
		}
		return true;
	}
	
	@Override
	public boolean sendBuffer(final ByteBuffer buffer,final Runnable OnSuccess,final Runnable OnFailed,final String log)
	{
		if(!isConnected()) return false;
		
		_sendQueue.add(TiDataPacket.create(buffer,OnSuccess,OnFailed,log));
		if(_closed.get()) failPending();
		else if(_writing.compareAndSet(false,true)) _rw.addWriteKey(_selectionKey);
		return true;
	}
	
	private void failPending()
	{
		TiDataPacket packet;
		while((packet=_sendQueue.poll())!=null)
		{
			if(packet.Log!=null&&tracer.InfoAvailable()) tracer.Info("Write: Connection Closed. Conn: "+toString()+", \r\n"+packet.Log);
			packet.clear();
			if(packet.SendFailed!=null) packet.SendFailed.run();
		}
	}
	
	/**
	 * From here on every packet is wrapped by the engine; TiTLSConnection calls it when the handshake is done.
	 */
	@Override
	public void setEngine(final SSLEngine engine)
	{
		_netBuffer=ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		_engine=engine;
	}
	
	@Override
	protected void closeConnection(final boolean timeout)
	{
		if(!_closed.compareAndSet(false,true)) return;
		
		// a timeout is logged by onCleanUp
		if(!timeout&&tracer.InfoAvailable()) tracer.Info("Connection Close, Conn: "+toString());
		
		final SelectionKey key=_selectionKey;
		if(key!=null) key.cancel();
		try
		{
			_selectable.close();
		} catch (final IOException e)
		{
			if(tracer.WarnAvailable()) tracer.Warn("Close channel, Conn: "+toString(),e);
		}
		// The selector drops the cancelled key, and with it the socket, on its next select.
		if(key!=null) key.selector().wakeup();
		
		failPending();
		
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
		if(tracer.InfoAvailable()) tracer.Info("Connection closed by remote ("+OpCode+"), Conn: "+toString());
		close();
	}
	
	@Override
	protected SelectionKey register(final TiThreadReadWriteInterface rw,final Selector selector,final int events)
	{
		_rw=rw;
		try
		{
			_selectionKey=_selectable.register(selector,events,this);
		} catch (final ClosedChannelException e)
		{
			if(tracer.InfoAvailable()) tracer.Info("Register: channel closed, Conn: "+toString());
		}
		return _selectionKey;
	}
	
	/**
	 * Hands the bytes to the processer as if they had been read from the channel.
	 */
	@Override
	protected boolean receive(final ByteBuffer buffer)
	{
		if(_closed.get()) return false;
		synchronized(_readLock)
		{
			_processer.read(this,buffer);
		}
		return true;
	}
	
	@Override
	public boolean isConnected()
	{
		return !_closed.get()&&_selectable.isOpen();
	}
	
	@Override
	public String toString()
	{
		return getClass().getSimpleName()+" L"+_localAddress+" R"+_remoteAddress;
	}
}
