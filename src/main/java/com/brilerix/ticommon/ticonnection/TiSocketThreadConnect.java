/*
 * Runs one selector thread that finishes nonblocking TCP connects. addConnector queues a
 * TiConnector from any thread and wakes the selector. The loop then drains the queue, registering
 * each connector for OP_CONNECT, and handles ready keys. On success it builds a TiConnection, sets
 * its wakeupSelector task and hands it to the read-write thread. On failure it closes the
 * connector and posts connectFailed to the read-write thread, so user callbacks never run on this
 * thread.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TiSocketThreadConnect extends Thread
{
	private static final TiTracer tracer=TiTracer.create(TiSocketThreadConnect.class);
	private 	boolean	_running;
	private 	ConcurrentLinkedQueue<TiConnector> _queue=new ConcurrentLinkedQueue<TiConnector>();
	private	int 		_bufferSize;
	private	int		_timeOut;
	private 	iSocketProcessManager _processerManager;
	private 	Selector _selector;
	private 	TiSocketThreadReadWrite _readWriteThread;
	
	TiSocketThreadConnect(final iSocketProcessManager pm,final int threadPoolSize,final int bufferSize,final int timeOut)
	{
		_readWriteThread=new TiSocketThreadReadWrite("TiConnector",threadPoolSize);
		_readWriteThread.start();
		
		_running=true;
		_processerManager=pm;
		_bufferSize=bufferSize;
		_timeOut=timeOut;
		setName("TiConnector");
		setPriority(Thread.MAX_PRIORITY);

		try
		{
		    // If opening fails, the error is only logged and _selector stays null.
		    _selector = Selector.open ();
		} catch (Exception e)
		{
			if(tracer.ErrorAvailable()) tracer.Error(e);
		}
	}
	
	 void addConnector(final TiConnector c)
	{
		_queue.add(c);
		// Wakes a blocked select, so the loop drains the queue and registers the connector on this
		// thread.
		_selector.wakeup();
	}
	 
	 void addTask(final Runnable r)
	{
		_readWriteThread.addTask(r);
	}
	
	public void run()
	{
		TiConnector connector=null;
		Iterator<SelectionKey> iterator=null;
		int num=0;
		while(_running)
		{			
			while(true)
			{
				connector=_queue.poll();
				if(connector==null) break;
				
				try
				{
					final SelectionKey key=connector.connect(_selector);
					// The attachment maps the ready key back to its connector below.
					key.attach(connector);
				} catch (final Exception e)
				{
					if(tracer.WarnAvailable()) tracer.Warn("TiConnector Connect Error, "+e.getLocalizedMessage()+", connector: "+connector);
					connector.cancelConnect();
					// The failure callback runs on the read-write thread, as in the ready-key
					// path.
					_readWriteThread.addTask(connector.connectFailed);
				}
			}
			
			try
			{
				num=_selector.select();
			} catch (Exception e)
			{
			   if(tracer.ErrorAvailable()) tracer.Error(e);
			}
			
			if(tracer.DebugAvailable())tracer.Debug("Connector - SelectedKeys: "+num+", RegKeys: "+_selector.keys().size());	
			
			if(num>0)
			{
				iterator = _selector.selectedKeys ().iterator ();
				while(iterator.hasNext ())
				{
			    	final SelectionKey key=iterator.next();	
			    	final TiConnector finalConnector=(TiConnector)key.attachment();
			    	// Removed from the selected set, otherwise the next select would report it
			    	// again.
			    	iterator.remove();
			    	// remembered for the log written when the selector is closed
			    	connector=finalConnector;
					
			    	try
			    	{
			    		if ( key.isConnectable ())
			    		{ 	
			    			final	SocketChannel channel = (SocketChannel)key.channel ();
			    	
			    			// A false result is not retried; it falls through to the failure steps
			    			// below.
			    			if(channel.finishConnect())
			    			{	
			    				finalConnector.finishConnect();
			    				final TiConnection finalConn=TiConnection.create(channel,_bufferSize);			
			    				
			    				// Setup is deferred into this task, which the read-write thread
			    				// receives with the connection; it reads finalConn._selectionKey,
			    				// so it must run after that key is set.
			    				finalConn.wakeupSelector=new Runnable(){
			    					public void run()
			    					{			    				
			    						finalConn.setProcesser(_processerManager.get(finalConn));
			    						finalConn.setTimeOut(_timeOut);
			    						if(tracer.InfoAvailable()) tracer.Info("Connection: "+finalConn.toString()+" is Connected. [CONNECT], connection timeOut: "+_timeOut);
			    				
			    						finalConnector.connected(finalConn);
			    						_readWriteThread.addReadKey(finalConn._selectionKey);
			    					}
			    				};
			    			// Only this selector stops watching the channel; the channel stays
			    			// open for the read-write thread.
			    			key.cancel();
			    			
			    			_readWriteThread.addNewConnection(finalConn);
			    			
			    			// Skips the failure steps at the end of the loop body.
			    			continue;
			    			}
			    		
			    			if(tracer.InfoAvailable()) tracer.Info("Connect to: "+finalConnector +" is Failed. [CONNECT]");
			    		}	
			    		
			    	}catch (IOException e)
			    	{
			    		 if(tracer.InfoAvailable()) tracer.Info("Connect to: "+finalConnector +" is Failed. [CONNECT], "+e.getLocalizedMessage());
			    	}catch(Exception e)
			    	{
			    		if(tracer.ErrorAvailable()) tracer.Error(e);
			    	}
			    	
			    	// Reached after a false finishConnect, a key that is not connectable, or any
			    	// exception.
			    	key.cancel();
			    	finalConnector.cancelConnect();
					_readWriteThread.addTask(finalConnector.connectFailed);
				}
			}
		}
		
		try
		{
			// Reached only after dispose clears _running and the wakeup ends the last select.
			_selector.close();
			
		} catch (IOException e)
		{
			 if(tracer.InfoAvailable()) tracer.Info("_selector.close(), "+connector +" is Failed. [CONNECT], "+e.toString());
		}
	
	}
	
	/**
	 * Clears the flag and wakes the selector so the loop ends, then disposes the read-write
	 * thread.
	 */
	public void dispose()
	{
		_running=false;
		_selector.wakeup();
		_readWriteThread.dispose();
	}

}
