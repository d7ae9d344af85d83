/*
 * Base class for objects that TiCleaner cleans up after a set idle time. A subclass registers
 * itself with an expiry, calls keepAlive when it is used, and implements onCleanUp, which the
 * cleaner thread queues on its pool once the idle time reaches the expiry.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tiutil.TiLinkedNode;

public abstract class TiCleanerObject {
    private long lastUpdate;
    private TiLinkedNode<TiCleanerObject> _cleanerNode;

    /**
     * Handed to the cleaner's thread pool, so onCleanUp runs on a pool thread.
     */
    protected Runnable onCleanUpRunnable = new Runnable() {
        @Override
        public void run() {
            TiCleanerObject.this.onCleanUp();
        }
    };

    /**
     * Registers in the bucket for expire milliseconds; a second call registers again and keeps
     * only the newest node.
     */
    protected void setClearnerExpire(long expire) {
        this.lastUpdate = System.currentTimeMillis();
        _cleanerNode = TiCleaner.put(expire, this);
    }

    /**
     * Returns the milliseconds since the last registration or keepAlive, which the cleaner
     * compares with the bucket's expiry.
     */
    protected long getExpire() {
        return System.currentTimeMillis() - lastUpdate;
    }

    protected void keepAlive() {
        this.lastUpdate = System.currentTimeMillis();
        if (_cleanerNode != null) {
            _cleanerNode.kick();
        }
    }

    /**
     * Removes the node only if the object is registered, and does not call onCleanUp.
     */
    protected void suicide() {
        if (_cleanerNode != null) {
            _cleanerNode.suicide();
        }
    }

    protected abstract void onCleanUp();

}
