/*
 * Base class for one network connection, with TCP, UDP and multiplexed-UDP subclasses built by the
 * static factories. Every sendBuffer overload fills in null callbacks or log and calls the
 * abstract four-argument form. sendRequest and sendResponse serialize the whole message with
 * toBytes before sending. The attached processer decides whether transactions can be created. As a
 * cleaner object, the connection has an expiry: when it passes, onCleanUp closes with
 * timeout=true, while an explicit close passes false.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.ticonnection.ssl.TiTLSConnection;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.titransaction.TiTransactionProcesser;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

public abstract class TiConnection extends TiCleanerObject
{
	protected static final TiTracer tracer=TiTracer.create(TiConnection.class);
	
	InetSocketAddress			_remoteAddress;
	InetSocketAddress			_localAddress;
	iSocketProcesser			_processer;
	Object						_agent;

	/**
	 * Read by the connect thread's wakeupSelector task, which hands it to the read-write thread's
	 * addReadKey, so it must hold the registered key by the time that task runs.
	 */
	SelectionKey				_selectionKey;
	
	Runnable readRunnable;
	Runnable writeRunnable;
	/**
	 * Set by TiSocketThreadConnect before the connection reaches the read-write thread; its task
	 * installs the processer and timeout, fires the connected event and adds the read key.
	 */
	Runnable wakeupSelector;
	
	static TiConnection create(final SocketChannel sc,final int BufferSize)
	{		
		return new TiTcpConnection(sc, BufferSize);
	}
	
	/**
	 * Built from the channel's own bound local address and the given remote address; the channel
	 * itself is not passed to the connection.
	 */
	static TiUdpMuiltplexConnection create(final DatagramChannel dgc,final InetSocketAddress remote,final int bufferSize)
	{
		return new TiUdpMuiltplexConnection((InetSocketAddress) dgc.socket().getLocalSocketAddress(),remote,bufferSize);
	}
	
	static TiConnection create(final DatagramChannel sc,final int BufferSize)
	{
		return new TiUdpConnection(sc, BufferSize);
	}
	
	protected void setProcesser(final iSocketProcesser p)
	{
		_processer=p;
		
	}
	
	/**
	 * Only the two processer kinds checked here can open transactions; any other processer, or
	 * none, gives null.
	 */
	public TiTransaction createTransaction(final TiRequest request)
	{
		if(_processer instanceof TiTransactionProcesser)
		{
			return  ((TiTransactionProcesser) _processer).createTransaction(request);
		}
		
		if(_processer instanceof TiTLSConnection)
		{
			return  ((TiTLSConnection) _processer).createTransaction(request);
		}
		return null;
	}
	
	/**
	 * Delegates straight to the processer, so calling this before setProcesser throws
	 * NullPointerException.
	 */
	public void setEvent(final Object event)
	{
		_processer.setEvent(event);
		
	}
	
	/**
	 * Takes milliseconds: TiSocketConnector converts its seconds setting, so 30 arrives here as
	 * 30000.
	 */
	void setTimeOut(final int timeOut) {super.setClearnerExpire(timeOut);}
	
	public InetSocketAddress getRemoteAddress()
	{
		return _remoteAddress;
	}
	
	public InetSocketAddress getLocalAddress()
	{
		return _localAddress;
	}
		
	public void setAgent(final Object a)
	{
		_agent=a;
	}
	
	public Object getAgent()
	{
		return _agent;
	}
	
	protected void keepAlive()
	{
		super.keepAlive();
	}
	
	public boolean sendBuffer(final ByteBuffer buffer)
	{
		return sendBuffer(buffer,null,null,null);
	}
	
	public boolean sendBuffer(final ByteBuffer buffer,final String log)
	{
		return sendBuffer(buffer,null,null,log);
	}
	
	public boolean sendBuffer(final ByteBuffer buffer,final Runnable OnSuccess)
	{
		return sendBuffer(buffer,OnSuccess,null,null);
	}
	
	public boolean sendBuffer(final ByteBuffer buffer,final Runnable OnSuccess,final String log)
	{
		return sendBuffer(buffer,OnSuccess,null,log);
	}
	
	public boolean sendBuffer(final ByteBuffer buffer,final Runnable OnSuccess,final Runnable OnFailed)
	{
		return sendBuffer(buffer,OnSuccess,OnFailed,null);
	}
	
	/**
	 * Every other send path in this class ends here; subclasses decide how the buffer is queued
	 * and when OnSuccess or OnFailed runs.
	 */
	public abstract boolean sendBuffer(final ByteBuffer buffer,final Runnable OnSuccess,final Runnable OnFailed,final String log);
	
	/**
	 * The request is serialized in full; ByteBuffer.wrap shares the byte array rather than copying
	 * it.
	 */
	public boolean sendRequest(final TiTransaction tran,final TiRequest request,final Runnable OnSuccess,final Runnable OnFailed,final String log)
	{
		
		return sendBuffer(ByteBuffer.wrap(request.toBytes()),OnSuccess,OnFailed,log);
	}
	
	public boolean sendResponse(final TiTransaction tran,final TiResponse response,final Runnable OnSuccess,final Runnable OnFailed,final String log)
	{
		
		return sendBuffer(ByteBuffer.wrap(response.toBytes()),OnSuccess,OnFailed,log);
	}
	
	/**
	 * Runs when the cleaner expiry passes without keepAlive; timeout=true marks this as the idle
	 * path, not an explicit close.
	 */
	@Override
	protected void onCleanUp()
	{
		if(tracer.InfoAvailable()) tracer.Info("Connection Close[TimeOut], Conn: "+toString());	
		closeConnection(true);
	}
	
	/**
	 * Calls suicide on the cleaner base first, then closes with timeout=false, the explicit
	 * counterpart of onCleanUp.
	 */
	public void close()
	{	
		suicide();
		closeConnection(false);
	}
	
	/**
	 * Empty by default; subclasses that use an SSLEngine can override it.
	 */
	public void setEngine(SSLEngine engine)
	{
		
	}
	
	protected abstract void closeConnection(boolean timeout);

	protected abstract void readRemoteClosed(int OpCode);
	
	protected abstract SelectionKey register(TiThreadReadWriteInterface rw,Selector selector,int events);
	
	protected abstract boolean receive(ByteBuffer buffer);
	
	public abstract boolean isConnected();


	
	@Override
	public abstract String toString();


}
