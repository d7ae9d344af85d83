/*
 * Background loop that expires TiCleanerObjects. Each pass walks every bucket in TiCleaner.List
 * from its head, unlinks nodes whose idle time has reached the bucket's expiry and queues their
 * onCleanUpRunnable on its own pool. It then waits until the nearest remaining expiry.
 * TiCleaner.put calls wakeup so that a shorter expiry cuts the wait short, and dispose stops both
 * the loop and the pool. Waiting and waking share this object's monitor and the _realSleep and
 * _wakeup fields.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tithread.TiThreadPool;
import com.brilerix.ticommon.titrace.TiTracer;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiLinkedList;
import com.brilerix.ticommon.tiutil.TiLinkedNode;

import java.util.Iterator;

public class TiCleanerThread extends Thread {
    /**
     * One hour, or 3,600,000 ms: the longest wait, used when no node is close to expiring.
     */
    private static final long DEFAULT_SLEEP = 1000 * 60 * 60;
    private static final TiTracer tracer = TiTracer.create(TiCleanerThread.class);

    private TiThreadPool _pool;
    private boolean _running;

    private long _sleep;
    /**
     * The currently planned wait. It is reset to DEFAULT_SLEEP after each wait, so a wakeup for a
     * bucket of up to one hour that arrives during a scan always sets _wakeup.
     */
    private long _realSleep;
    /**
     * Set by wakeup so the next wait is skipped, which keeps a notify sent while the thread was
     * scanning from being lost.
     */
    private boolean _wakeup;

    /**
     * Optional hook that receives the planned wait before each wait.
     */
    public TiCallback<Long> fixSleep;

    TiCleanerThread(int poolSize) {
        super();
        _pool = TiThreadPool.create("TiCleaner", poolSize);

        this.setName("TiCleanerThread");
        this.setPriority(MAX_PRIORITY);

        _realSleep = DEFAULT_SLEEP;
        _running = true;
    }

    @Override
    public void run() {
        long debugTick = System.currentTimeMillis();
        long checkCount = 0;
        long cleanCount = 0;
        while (_running) {
            _sleep = DEFAULT_SLEEP;
            Iterator<TiCleanerContainer> itc = TiCleaner.List.iterator();
            while (itc.hasNext()) {
                TiCleanerContainer c = itc.next();
                TiLinkedList<TiCleanerObject> l = c.List;
                TiLinkedNode<TiCleanerObject> n = l.getFirst();
                // Each bucket is scanned from its head only until the first node that has not
                // expired, so the loop relies on the head being the node that has been idle
                // longest.
                while (n != null) {
                    if (tracer.DebugAvailable()) checkCount++;
                    long expire = n.object().getExpire();
                    // Example: in a 30000 ms bucket, a head idle for 25000 ms gives 5000 and caps
                    // this pass's wait at 5000 ms, while an idle time of 31000 ms gives -1000.
                    long left = c.ExpireMillis - expire;
                    if (_sleep > left) _sleep = left;

                    if (expire >= c.ExpireMillis) {
                        if (tracer.DebugAvailable()) cleanCount++;

                        // After unlinking, the scan restarts at the new head; the expired node has
                        // already pushed _sleep to zero or below.
                        n.suicide();
                        TiCleanerObject cmd = n.object();
                        // Cleanup runs on the pool, so a slow onCleanUp does not delay the scan.
                        _pool.addTask(cmd.onCleanUpRunnable);
                        n = l.getFirst();
                    } else {
                        n = null;
                    }
                }
            }
            // Counters and timings are only kept while debug tracing is on.
            if (tracer.DebugAvailable()) {
                long tick = System.currentTimeMillis() - debugTick;
                tracer.Debug("Clean Cost: " + tick
                        + ", Check: " + checkCount
                        + ", Clean: " + cleanCount
                        + ", at: " + System.currentTimeMillis());
                debugTick = System.currentTimeMillis();
                checkCount = 0;
                cleanCount = 0;
            }

            // Zero or below means a node was due during this pass, so the loop rescans at once
            // without waiting.
            if (_sleep > 0) {
                try {
                    synchronized (this) {
                        if (tracer.DebugAvailable()) {
                            tracer.Debug("Start Sleep: " + _sleep
                                    + ", at: " + System.currentTimeMillis());
                            debugTick = System.currentTimeMillis();
                        }
                        _realSleep = _sleep;
                        fixSleep(_realSleep);
                        // If wakeup was called since the last wait ended, no wait happens.
                        if (!_wakeup) wait(_realSleep);
                        _wakeup = false;
                        _realSleep = DEFAULT_SLEEP;
                    }
                } catch (InterruptedException e) {
                    tracer.Warn(e);
                }
                if (tracer.DebugAvailable()) {
                    long tick = System.currentTimeMillis() - debugTick;
                    tracer.Debug("End Sleep: " + tick
                            + ", at: " + System.currentTimeMillis());
                    debugTick = System.currentTimeMillis();
                }
            } else {
                if (tracer.DebugAvailable()) {
                    tracer.Debug("No Sleep: " + _sleep
                            + ", at: " + System.currentTimeMillis());
                    debugTick = System.currentTimeMillis();
                }
            }
        }
    }

    public void fixSleep(Long sleep) {
        if (this.fixSleep != null) {
            this.fixSleep.process(sleep);
        }
    }

    public void wakeup(long millis) {
        synchronized (this) {
            // No wake is needed when the planned wait already ends before millis: a 5000 ms wait
            // ignores a put for a 30000 ms bucket, while the default one-hour wait is cut short by
            // it.
            if (_realSleep < millis) return;
            _wakeup = true;
            if (tracer.DebugAvailable()) {
                tracer.Debug("Wakeup: " + _sleep
                        + ", at: " + System.currentTimeMillis());
            }
            this.notify();
        }
    }

    /**
     * Clears _running and notifies to end any wait, then disposes the pool; the loop finishes its
     * current pass before it exits.
     */
    public void dispose() {
        _running = false;
        synchronized (this) {
            if (tracer.DebugAvailable()) {
                tracer.Debug("Dispose"
                        + ", at: " + System.currentTimeMillis());
            }
            this.notify();
        }
        _pool.dispose();
    }
}
