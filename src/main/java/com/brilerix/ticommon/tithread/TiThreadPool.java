/*
 * Runs tasks on a fixed set of started worker threads, preferring idle ones. Workers join the idle
 * queue when built and rejoin it through put after each task. addTask polls that queue; when the
 * queue is empty, the task goes to a random worker instead.
 */
package com.brilerix.ticommon.tithread;

import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TiThreadPool {

	public static TiThreadPool create(String name, int poolsize) {
		return new TiThreadPool(name, poolsize);
	}

	private ConcurrentLinkedQueue<TiThread> _threads;

	private TiThread[] _threadArray;

	private Random _random;

	private TiThreadPool(String name, int poolsize) {
		_threads = new ConcurrentLinkedQueue<TiThread>();
		_threadArray = new TiThread[poolsize];
		for (int i = 0; i < poolsize; ++i) {
			_threadArray[i] = new TiThread(this, name + "-" + i);
			_threadArray[i].start();
			_threads.add(_threadArray[i]);
		}

		_random = new Random(System.nanoTime());
	}

	public int size() {
		return _threadArray.length;
	}

	public void addTask(Runnable task) {
		TiThread thread = take();
		thread.addTask(task);
	}

	private TiThread take() {
		TiThread thread = _threads.poll();
		// Null means no worker is idle, so the task waits behind whatever is already queued on the
		// chosen worker.
		if (null == thread) {
			// no idle thread: pick a random one
			thread = _threadArray[_random.nextInt(_threadArray.length)];
		}
		return thread;
	}

	void put(TiThread thread) {
		_threads.add(thread);

	}

	public void dispose() {
		for (TiThread thread : _threadArray) {
			thread.dispose();
		}
	}

}
