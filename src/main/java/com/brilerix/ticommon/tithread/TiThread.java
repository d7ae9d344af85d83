package com.brilerix.ticommon.tithread;

import com.brilerix.ticommon.titrace.TiTracer;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Worker with its own unbounded task queue. Tasks run one at a time, in the order they were added.
 */
public class TiThread extends Thread {

	private static TiTracer tracer = TiTracer.create(TiThread.class);

	private LinkedBlockingQueue<Runnable> _queue;

	private boolean _running;

	private TiThreadPool _pool;

	public TiThread(TiThreadPool pool, String name) {
		_queue = new LinkedBlockingQueue<Runnable>();
		this.setPriority(Thread.MAX_PRIORITY);
		this.setName(name);
		_pool = pool;
	}

	public void addTask(Runnable task) {
		_queue.add(task);
	}

	public void run() {
		_running = true;

		while (_running) {
			try {
				// take() blocks until a task arrives. A Throwable thrown by a task is logged and
				// the loop keeps going.
				Runnable command = _queue.take();

				if (null != command)
					command.run();

			} catch (Throwable e) {
				if (tracer.ErrorAvailable())
					tracer.Error(e);
			} finally {
				// return this thread to the idle queue once the task is done
				if (_running)
					_pool.put(this);
			}
		}

	}

	public void dispose() {
		// Tasks already queued still run before the wake-up task is reached.
		_running = false;
		// wake up the blocked take() so the loop can exit
		_queue.add(new Runnable() {

			@Override
			public void run() {
			}

		});
	}
}
