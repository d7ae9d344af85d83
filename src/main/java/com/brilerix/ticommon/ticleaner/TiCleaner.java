/*
 * Keeps a process-wide registry of objects that expire after a period of inactivity, with one
 * linked list per expiry length in milliseconds. The map finds a bucket when an object is
 * registered. The CopyOnWriteArrayList mirrors every bucket, so the thread in Instance can scan
 * them without taking this class's lock. The static initializer starts a cleaner thread with a
 * pool of 3.
 */
package com.brilerix.ticommon.ticleaner;

import com.brilerix.ticommon.tiutil.TiLinkedList;
import com.brilerix.ticommon.tiutil.TiLinkedNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class TiCleaner {
    /**
     * The running cleaner thread; initialize replaces it and dispose sets it to null.
     */
    public static TiCleanerThread Instance;

    private static HashMap<Long, TiLinkedList<TiCleanerObject>> _map = new HashMap<Long, TiLinkedList<TiCleanerObject>>();
    /**
     * Buckets are only ever added, so an expiry length stays scanned once it has been used.
     */
    static CopyOnWriteArrayList<TiCleanerContainer> List;

    static {
        List = new CopyOnWriteArrayList<TiCleanerContainer>();
        initialize(3);
    }


    /**
     * A repeated call disposes the current thread and its pool and starts a new one; the buckets
     * and their objects stay for the new thread to scan.
     */
    public static synchronized void initialize(int poolSize) {
        if (TiCleaner.Instance == null) {
            TiCleaner.Instance = new TiCleanerThread(poolSize);
            TiCleaner.Instance.start();
        } else {
            TiCleaner.Instance.dispose();
            TiCleaner.Instance = new TiCleanerThread(poolSize);
            TiCleaner.Instance.start();
        }
    }

    /**
     * Creates the bucket on first use of an expiry length, appends the object and wakes the thread
     * so it can shorten its wait. Returns the node the object later kicks or removes.
     */
    public static synchronized TiLinkedNode<TiCleanerObject> put(Long expire, TiCleanerObject object) {
        TiLinkedList<TiCleanerObject> list = _map.get(expire);
        if (list == null) {
            list = new TiLinkedList<TiCleanerObject>();
            _map.put(expire, list);
            List.add(new TiCleanerContainer(expire, list));
        }
        TiLinkedNode<TiCleanerObject> node = list.put(object);
        Instance.wakeup(expire);
        return node;
    }

    public static synchronized void dispose() {
        Instance.dispose();
        Instance = null;
    }

    /**
     * Lists each bucket's expiry, list class and size by iterating a snapshot of List, without
     * taking a lock.
     */
    public static String report() {
        StringBuffer result = new StringBuffer();
        result.append("TiCleaner Report:\r\n");
        Iterator<TiCleanerContainer> it = List.iterator();
        while (it.hasNext()) {
            TiCleanerContainer c = it.next();
            result.append("Expire: " + c.ExpireMillis
                    + ", class: " + c.List.getClass().getName()
                    + ", size: " + c.List.size()
                    + ".\r\n");
        }
        return result.toString();
    }
}
