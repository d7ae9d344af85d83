/*
 * Client-side entry point for outgoing TCP connections. The constructor starts one
 * TiSocketThreadConnect, which starts its own read-write thread pool. Each connect overload builds
 * a TiConnector, sets its connect timeout in milliseconds and queues it on that thread; the
 * caller's TiEventSocketConnect later gets connected or connectFailed.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransactionProcessManager;

public class TiSocketConnector
{
	private 	static final TiTracer tracer=TiTracer.create(TiSocketConnector.class);
	private 	int _threadPoolSize;
	private	int _bufferSize;
	private 	int _timeOut;
	private	TiSocketThreadConnect _connectorThread;
	
	public TiSocketConnector(final int threadPoolSize,final int bufferSize,final int timeOut)
	{
		// Without a manager, a TiTransactionProcessManager supplies processers for new
		// connections.
		this(new  TiTransactionProcessManager(),threadPoolSize,bufferSize,timeOut);
	}
	
	public TiSocketConnector(final iSocketProcessManager pm,final int threadPoolSize,final int bufferSize,final int timeOut)
	{
		_threadPoolSize=threadPoolSize;
		_bufferSize=bufferSize;
		// This is the idle timeout given to each established connection; e.g. 60 becomes 60000 ms.
		_timeOut=timeOut*1000;//s==>ms
				
		if(_connectorThread==null)
		{
			_connectorThread=new TiSocketThreadConnect(pm,_threadPoolSize,bufferSize,_timeOut);
			_connectorThread.start();
		}
	}
	
	
	public TiConnector connect(final String address,final TiEventSocketConnect e)
	{	
		// Uses a 15-second connect timeout.
		return connect(address,15,e);
	}
	
	/**
	 * The address must be "host:port": with no colon, addresses[1] throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
	 */
	public TiConnector connect(final String address,final int timeOut,final TiEventSocketConnect e)
	{	
		final String[] addresses=address.split(":");
		
		return connect(addresses[0],Integer.parseInt(addresses[1]), _bufferSize, timeOut,e);
	}
	
	public TiConnector connect(final String address,final int port,final int timeOut,final TiEventSocketConnect e)
	{	
		final TiConnector connector=new TiConnector(address,port,_bufferSize, e);
		connector.setTimeOut(timeOut*1000);
		
		_connectorThread.addConnector(connector);
		
		if(tracer.InfoAvailable()) tracer.Info("TiConnector connect to: @R/"+address+":"+port+", timeout: "+timeOut);
		
		return connector;
		
	}
	
	
	/**
	 * Same as the overload above, but with a buffer size for this connection only instead of
	 * _bufferSize.
	 */
	public TiConnector connect(final String address,final int port,final int buffSize,final int timeOut,final TiEventSocketConnect e)
	{	
		final TiConnector connector=new TiConnector(address,port,buffSize, e);
		connector.setTimeOut(timeOut*1000);
		
		_connectorThread.addConnector(connector);
		
		if(tracer.InfoAvailable()) tracer.Info("TiConnector connect to: @R/"+address+":"+port+", timeout: "+timeOut);
		
		return connector;
	}
	
	/**
	 * Stops the connect thread, which also disposes its read-write thread.
	 */
	public void dispose()
	{
		if(_connectorThread!=null) _connectorThread.dispose();
	}
}
