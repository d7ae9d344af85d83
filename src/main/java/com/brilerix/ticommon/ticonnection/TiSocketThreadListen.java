package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts TCP connections on one server channel and hands them to its read/write thread. Each
 * accepted connection gets a processer from the process manager, the idle timeout and the accept
 * event, in that order, before its first read.
 */
class TiSocketThreadListen extends Thread
{
	private static final TiTracer tracer=TiTracer.create(TiSocketThreadListen.class);
	private ServerSocketChannel _channel;
	private Selector _selector;
	private TiSocketThreadReadWrite _readWriteThread;
	private TiEventSocketAccept _event;
	private iSocketProcessManager _processManager;
	private Set<InetAddress> _blackList=Collections.newSetFromMap(new ConcurrentHashMap<InetAddress,Boolean>());
	private int _bufferSize;
	private int _timeOut;
	private volatile boolean _running;
	
	TiSocketThreadListen(final ServerSocketChannel channel,final InetSocketAddress address,final int size,final int bufferSize,final int timeOut,final TiEventSocketAccept event)
	{
		_channel=channel;
		_bufferSize=bufferSize;
		_timeOut=timeOut;
		_event=event;
		_running=true;
		
		_readWriteThread=new TiSocketThreadReadWrite("Listen:"+address,size);
		_readWriteThread.start();
		
		setName("Listen: "+address);
		setPriority(MAX_PRIORITY);
		try
		{
			_selector=Selector.open();
			_channel.register(_selector,SelectionKey.OP_ACCEPT);
		} catch (final IOException e)
		{
			if(tracer.ErrorAvailable()) tracer.Error(e);
		}
	}
	
	void setProcessManager(final iSocketProcessManager pm)
	{
		_processManager=pm;
	}
	
	void addBlackList(final InetAddress address)
	{
		_blackList.add(address);
	}
	
	@Override
	public void run()
	{
		while(_running)
		{
			try
			{
				_selector.select();
				_selector.selectedKeys().clear();
				
				SocketChannel sc;
				while((sc=_channel.accept())!=null)
				{
					accept(sc);
				}
			} catch (final Exception e)
			{
				if(tracer.ErrorAvailable()) tracer.Error(e);
			}
		}
		
		try
		{
			_selector.close();
			_channel.close();
		} catch (final IOException e)
		{
			if(tracer.ErrorAvailable()) tracer.Error(e);
		}
		_readWriteThread.dispose();
	}
	
	private void accept(final SocketChannel sc) throws IOException
	{
		if(_blackList.contains(sc.socket().getInetAddress()))
		{
			if(tracer.InfoAvailable()) tracer.Info("Refused, blacklisted: "+sc.socket().getRemoteSocketAddress());
			sc.close();
			return;
		}
		
		sc.configureBlocking(false);
		sc.socket().setTcpNoDelay(true);
		sc.socket().setSendBufferSize(_bufferSize);
		
		final TiConnection conn=TiConnection.create(sc,_bufferSize);
		conn.wakeupSelector=new Runnable()
		{
			@Override
			public void run()
			{
				conn.setProcesser(_processManager.get(conn));
				// A timeout of 0 keeps idle connections open.
				if(_timeOut>0) conn.setTimeOut(_timeOut);
				if(tracer.InfoAvailable()) tracer.Info("Connection: "+conn+" is Accepted. [LISTEN], connection timeOut: "+_timeOut);
				
				if(_event!=null) _event.accept(conn);
				_readWriteThread.addReadKey(conn._selectionKey);
			}
		};
		_readWriteThread.addNewConnection(conn);
	}
	
	/**
	 * Stops accepting and closes the server channel and every accepted connection.
	 */
	void dispose()
	{
		_running=false;
		_selector.wakeup();
	}
}
