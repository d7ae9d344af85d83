package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One selector for the established TCP connections of a connector or listener. Readiness is
 * turned into a task on the pool, and the interest bit stays off until the task asks for it
 * again, so a connection is never read or written by two tasks at once.
 */
class TiSocketThreadReadWrite extends Thread implements TiThreadReadWriteInterface
{
	private static final TiTracer tracer=TiTracer.create(TiSocketThreadReadWrite.class);
	private TiThreadPool _pool;
	private Selector _selector;
	private ConcurrentLinkedQueue<TiConnection> _newConn=new ConcurrentLinkedQueue<TiConnection>();
	private ConcurrentLinkedQueue<SelectionKey> _writeList=new ConcurrentLinkedQueue<SelectionKey>();
	private ConcurrentLinkedQueue<SelectionKey> _readList=new ConcurrentLinkedQueue<SelectionKey>();
	private volatile boolean _running;
	
	TiSocketThreadReadWrite(final String name,final int size)
	{
		_pool=TiThreadPool.create(name,size);
		_running=true;
		setName(name+" ReadWrite");
		setPriority(MAX_PRIORITY);
		try
		{
			_selector=Selector.open();
		} catch (final IOException e)
		{
			if(tracer.ErrorAvailable()) tracer.Error(e);
		}
	}
	
	@Override
	public void addNewConnection(final TiConnection connection)
	{
		_newConn.add(connection);
		_selector.wakeup();
	}
	
	@Override
	public void addReadKey(final SelectionKey key)
	{
		if(key==null) return;
		_readList.add(key);
		_selector.wakeup();
	}
	
	@Override
	public void addWriteKey(final SelectionKey key)
	{
		if(key==null) return;
		_writeList.add(key);
		_selector.wakeup();
	}
	
	void addTask(final Runnable r)
	{
		_pool.addTask(r);
	}
	
	private static void addInterest(final ConcurrentLinkedQueue<SelectionKey> list,final int op)
	{
		SelectionKey key;
		while((key=list.poll())!=null)
		{
			try
			{
				key.interestOps(key.interestOps()|op);
			} catch (final CancelledKeyException e)
			{
				// the connection was closed meanwhile
			}
		}
	}
	
	@Override
	public void run()
	{
		while(_running)
		{
			TiConnection connection;
			while((connection=_newConn.poll())!=null)
			{
				// The connection's own set-up (processer, events, first OP_READ) runs on the pool
				// once it has its key.
				connection.register(this,_selector,0);
				final Runnable wakeup=connection.wakeupSelector;
				connection.wakeupSelector=null;
				if(wakeup!=null) _pool.addTask(wakeup);
			}
			
			addInterest(_writeList,SelectionKey.OP_WRITE);
			addInterest(_readList,SelectionKey.OP_READ);
			
			try
			{
				if(_selector.select()==0) continue;
			} catch (final IOException e)
			{
				if(tracer.ErrorAvailable()) tracer.Error(e);
				continue;
			}
			
			final Iterator<SelectionKey> iterator=_selector.selectedKeys().iterator();
			while(iterator.hasNext())
			{
				final SelectionKey key=iterator.next();
				iterator.remove();
				final TiConnection conn=(TiConnection) key.attachment();
				try
				{
					final int ready=key.readyOps();
					if((ready&SelectionKey.OP_READ)!=0)
					{
						key.interestOps(key.interestOps()&~SelectionKey.OP_READ);
						_pool.addTask(conn.readRunnable);
					}
					if((ready&SelectionKey.OP_WRITE)!=0)
					{
						key.interestOps(key.interestOps()&~SelectionKey.OP_WRITE);
						_pool.addTask(conn.writeRunnable);
					}
				} catch (final CancelledKeyException e)
				{
					// closed by another thread after select
				}
			}
		}
		
		// dispose closes every connection still open on this thread
		for(final SelectionKey key:_selector.keys().toArray(new SelectionKey[0]))
		{
			((TiConnection) key.attachment()).close();
		}
		
		try
		{
			_selector.close();
		} catch (final IOException e)
		{
			if(tracer.ErrorAvailable()) tracer.Error(e);
		}
		_pool.dispose();
	}
	
	void dispose()
	{
		_running=false;
		_selector.wakeup();
	}
}
