/*
 * Server-side entry point for accepting TCP connections. Each listen overload ends in
 * listen(InetSocketAddress, backlog, event), which binds a nonblocking ServerSocketChannel. It
 * then hands the channel, pool size, buffer size, timeout and accept event to a new
 * TiSocketThreadListen and starts it. setEvent and setProcessManager only affect listen calls made
 * after them.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransactionProcessManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

public class TiSocketListener
{
	private static final TiTracer tracer=TiTracer.create(TiSocketListener.class);
	/**
	 * Each listen call replaces this field, so addBlackList and dispose reach only the most recent
	 * listen thread.
	 */
	private 	TiSocketThreadListen listenThread ;
	private 	TiEventSocketAccept _event;
	private	int	_bufferSize;
	private 	int _threadPoolSize;
	private 	int _timeOut;
	private	iSocketProcessManager _processManager;
	
	public TiSocketListener(final int threadPool,final int bufferSize,final int timeOut)
	{
		_threadPoolSize=threadPool;
		_bufferSize=bufferSize;
		// Idle timeout for accepted connections; e.g. 30 becomes 30000 ms.
		_timeOut=timeOut*1000; //s==>ms
	}
	
	public void setProcessManager(final  iSocketProcessManager pm)
	{
		_processManager=pm;
	}
	
	public void setEvent(final TiEventSocketAccept event)
	{
		_event=event;
	}
	
	/**
	 * Uses the event from setEvent, which is null if setEvent was never called.
	 */
	public void listen(final int port,final int backlog)
	{
		listen(port, backlog,_event);
	}
	
	public void listen(final String address,final int port)
	{
		listen(address, port, _event);
	}
	
	public void listen(final int port,final int backlog,final TiEventSocketAccept event)
	{
		listen("0.0.0.0", port, backlog,event);
	}
	
	public void listen(final String address,final int port,final TiEventSocketAccept event)
	{
		// The address string must be "host:port"; a missing colon or a non-numeric port throws
		// before anything is opened.
		final String[] addresses=address.split(":");
		listen(new InetSocketAddress (addresses[0],Integer.valueOf(addresses[1])),port,event);
	}
	
	public void listen(final String address,final int port,final int backlog,final TiEventSocketAccept event)
	{
		listen(new InetSocketAddress (address,port),backlog,event);
	}
	
	/**
	 * The receive buffer is set before bind so accepted sockets inherit it; larger TCP windows
	 * need this. An IOException is logged and thrown on as an IllegalStateException, so the caller
	 * knows that nothing listens.
	 */
	public void listen(final InetSocketAddress socketAddress,final int backlog,final TiEventSocketAccept event)
	{
		try
		{
			final ServerSocketChannel ssc=ServerSocketChannel.open();
			try
			{
				ssc.configureBlocking(false);
				ssc.socket().setReceiveBufferSize(_bufferSize);
			
				ssc.socket().bind(socketAddress,backlog);
			} catch (IOException e)
			{
				// Closes the channel before rethrowing, so a failed configure or bind does not
				// leave it open.
				ssc.close();
				throw e;
			}
		
			listenThread=new TiSocketThreadListen(ssc,socketAddress,_threadPoolSize,_bufferSize,_timeOut,event);
		
			if(_processManager==null)
			{
				// Created once; later listen calls reuse it.
				_processManager=new TiTransactionProcessManager();
			}
			
			listenThread.setProcessManager(_processManager);
			listenThread.start();
			// Logs the address actually bound, so a port of 0 shows the port the system picked.
			if(tracer.InfoAvailable()) tracer.Info("Tcp Listener @"+ssc.socket().getLocalSocketAddress());
			
		} catch (IOException e)
		{
			tracer.Error(e);
			throw new IllegalStateException("Tcp Listener @"+socketAddress+" failed", e);
		}
	}
	
	/**
	 * Only valid after listen; before that, listenThread is null and this throws.
	 */
	public void addBlackList(final InetAddress address)
	{
		listenThread.addBlackList(address);
	}
	
	public void dispose()
	{
		if(listenThread!=null) listenThread.dispose();
	}
	
	
}
