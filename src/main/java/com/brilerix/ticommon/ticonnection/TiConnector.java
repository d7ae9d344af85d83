/*
 * Handles one outgoing TCP connect attempt, from opening the channel to reporting success or
 * failure. TiSocketConnector creates it and queues it on TiSocketThreadConnect, whose selector
 * thread calls connect, then finishConnect and connected on success, or cancelConnect and
 * connectFailed on failure. As a cleaner object it has an expiry; if that passes first, onCleanUp
 * closes the channel and reports failure. Each notice path clears _event, so a later path finds
 * nothing to report.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.ticleaner.TiCleanerObject;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TiConnector extends TiCleanerObject
{
	private  static final TiTracer tracer=TiTracer.create(TiConnector.class);
	private 	String _address;
	private 	int _port;
	private 	int _bufferSize;
	private 	InetSocketAddress _remoteAddress;
	private 	TiEventSocketConnect _event;
	private 	SocketChannel _channel;
	private		SelectionKey _selectionKey;
	private		Selector	 _selector;
	
	TiConnector(final String address,final int port,final int bufferSize,final TiEventSocketConnect e)
	{
		_address=address;
		_port=port;
		_bufferSize=bufferSize;
		_event=e;
	}
	
	protected void setTimeOut(final int t){super.setClearnerExpire(t);}
	
	/**
	 * The InetSocketAddress constructor resolves the host name here. The nonblocking connect
	 * normally returns before the handshake ends, so completion is left to OP_CONNECT. Any
	 * IOException reaches the connect thread, which cancels and reports failure.
	 */
	protected SelectionKey connect(final Selector selector) throws IOException
		{
			_remoteAddress  =  new InetSocketAddress (_address, _port);
				
			_selector=selector;	
			_channel = SocketChannel.open ();
			_channel.configureBlocking (false);
			_channel.socket().setTcpNoDelay(true);
			_channel.socket().setReceiveBufferSize(_bufferSize);
			_channel.socket().setSendBufferSize(_bufferSize);
			
			_channel.connect(_remoteAddress);	
			_selectionKey=_channel.register(_selector, SelectionKey.OP_CONNECT);	
			
			return _selectionKey;
		}
		
		/**
		 * Nulls _event before closing, so a stopped attempt calls neither connected nor
		 * connectFailed. The wakeup makes a blocked select return.
		 */
		public void stopConnect()
		{
			super.suicide();
			
			_event=null;
			
			if(tracer.InfoAvailable()) tracer.Info("Connector: "+ toString()+" stop Connect.");
			
			closeChannel();
			if(_selector!=null) _selector.wakeup();
		 }
		
		/**
		 * Leaves the channel open, because it becomes the new TiConnection's channel.
		 */
		protected void finishConnect() 
		{
			super.suicide();
			if(tracer.InfoAvailable()) tracer.Info("Connector: "+ toString()+" finish Connect.");
			
		}
		
		/**
		 * Closes the channel but keeps _event, so a later connectFailed can still report.
		 */
		protected void cancelConnect()
		{
			super.suicide();
			if(tracer.InfoAvailable()) tracer.Info("Connector: "+ toString()+" cancel Connect.");
			closeChannel();
		}
		
		protected void connected(final TiConnection connection)
		{
			if(_event!=null) _event.connected(connection);
			_event=null;
		}
		
		/**
		 * A Runnable, so the connect thread can post it to the read-write thread. Copying _event
		 * to a local and clearing it before the call keeps a second run from reporting again.
		 */
		protected Runnable connectFailed=new Runnable()
		{
			
			@Override
			public void run()
			{
				
				final TiEventSocketConnect e=_event;
				 
				 _event=null; 
				 if(e!=null)  e.connectFailed();
			}
		};
		
		/**
		 * Cancels the key, then closes the socket if connected and the channel if still open; each
		 * IOException is only logged.
		 */
		private void closeChannel()
		{
			if(_selectionKey!=null&&_selectionKey.isValid())_selectionKey.cancel();
			
			if(_channel!=null&&_channel.socket()!=null&&_channel.socket().isConnected())
			{
				try
				{
					_channel.socket().close();
					if(tracer.DebugAvailable()) tracer.Debug("Connector Close socket.");
				} catch (IOException e)
				{
					if(tracer.WarnAvailable()) tracer.Warn("Connector Close socket.", e);
				}
			}
			
			if(_channel!=null&&_channel.isOpen())
			{
				try
				{
					_channel.close();
					if(tracer.DebugAvailable()) tracer.Debug("Connector Close Channel.");
				} catch (IOException e)
				{
					if(tracer.WarnAvailable()) tracer.Warn("Connector Close Channel.", e);
				}
			}
		}
		
		/**
		 * Before connect, _remoteAddress is null; if the name did not resolve, getAddress is null.
		 * Either way the catch prints the raw host and port.
		 */
		public String toString()
		{
			try
			{
				
				return "TiConnector, connect to: @R/"+_remoteAddress.getAddress().getHostAddress()+":"+_remoteAddress.getPort();
			} catch (final Exception e)
			{
				return "TiConnector, connect to: @R/"+_address+":"+_port;
			}
			
		}

		

		/**
		 * Connect timeout: the channel is closed and the selector woken, then failure is reported
		 * on this thread.
		 */
		@Override
		protected void onCleanUp()
		{
			if(tracer.InfoAvailable()) tracer.Info("TiConnector Connect TimeOut[onCleanUp], "+toString());
			closeChannel();
			_selector.wakeup();
			connectFailed.run();
		}

}
