/*
 * Recycles fixed-size byte arrays wrapped in ByteBufferItem so frame data can be reused instead of
 * reallocated. obtain takes the most recently returned item or creates a new one, and release puts
 * an item back unless the pool already holds MAX idle items. When isOneUser is false, each item
 * tracks the user ids given to addUser. Such an item goes back to the pool only once its set is
 * empty, after its users release it or forceRelease clears the set. In single-user mode, any
 * release returns the item.
 */
package com.ralravex.camera.utils;

import android.util.Log;

import com.ralravex.dashcam.common.utils.SlowLogControl;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ByteBufferPool {
    private final String TAG;
    private final int size;
    private final boolean isOneUser;
    private final CopyOnWriteArrayList<ByteBufferItem> bufferList = new CopyOnWriteArrayList<>();
    /**
     * Limit on idle items kept; items released beyond it are simply dropped.
     */
    private static final int MAX = 5;

    public static class ByteBufferItem {
        public volatile byte[] data;
        public volatile int length;
        public volatile int offset;
        public volatile long timestampNano;
        public volatile boolean hasApplyWatermark = false;

        public final ByteBufferPool byteBufferPool;
        /**
         * Null in single-user mode or when there is no owning pool, and addUser then does nothing.
         */
        public CopyOnWriteArraySet<Integer> user;

        public static ByteBufferItem create(ByteBufferPool byteBufferPool) {
            return new ByteBufferItem(byteBufferPool);
        }

        private ByteBufferItem(ByteBufferPool byteBufferPool) {
            this.byteBufferPool = byteBufferPool;
            if (this.byteBufferPool == null || this.byteBufferPool.isOneUser) {
                user = null;
            } else {
                user = new CopyOnWriteArraySet<>();
            }
        }

        /**
         * Does nothing when the item has no owning pool.
         */
        public void release(int user) {
            if (byteBufferPool != null) {
                byteBufferPool.release(this, user, false);
            }
        }

        public void forceRelease() {
            if (byteBufferPool != null) {
                byteBufferPool.release(this, 0, true);
            }
        }

        public void addUser(int user) {
            if (this.user != null) {
                this.user.add(user);
            }
        }
    }

    public ByteBufferPool(int size, boolean isOneUser) {
        this.size = size;
        this.isOneUser = isOneUser;
        TAG = ByteBufferPool.class.getSimpleName() + " size=" + size + ", oneUser=" + isOneUser;
    }

    public ByteBufferItem obtain(long timestampNano) {
        ByteBufferItem item = null;
        if (bufferList.size() == 0) {
            item = create();
        } else {
            try {
                // Takes from the end. The catch covers the list shrinking between the size check
                // and the remove, in which case a fresh item is created instead.
                item = bufferList.remove(bufferList.size() - 1);
                if (SlowLogControl.isLog(this.hashCode())) {
                    Log.i(TAG, "obtain from cache");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "obtain from cache error");
                item = create();
            }
        }
        // Only these fields are reset; data, length and offset keep whatever the last user left.
        item.hasApplyWatermark = false;
        item.timestampNano = timestampNano;
        return item;
    }

    private ByteBufferItem create() {
        ByteBufferItem byteBufferItem = ByteBufferItem.create(this);
        // Every array is exactly size bytes.
        byteBufferItem.data = new byte[size];

        Log.i(TAG, "create, cache size=" + bufferList.size());

        return byteBufferItem;
    }

    private void release(ByteBufferItem item, int user, boolean forceRelease) {
        if (item.user != null) {
            // Locking the item makes removing a user and checking whether any remain a single
            // step.
            synchronized (item) {
                if (forceRelease) {
                    item.user.clear();
                } else {
                    item.user.remove(user);
                }

                if (!item.user.isEmpty()) {
                    return;
                }
            }
        }

        if (bufferList.size() < MAX) {
            // addIfAbsent stops an item from being pooled twice, where it could be handed to two
            // obtain callers.
            if (bufferList.addIfAbsent(item)) {
                if (SlowLogControl.isLog(this.hashCode())) {
                    Log.i(TAG, "recycle, cache size=" + bufferList.size());
                }
            }
        } else {
            // The pool is full, so the item is dropped and also removed if it was already pooled.
            bufferList.remove(item);
            if (SlowLogControl.isLog(this.hashCode())) {
                Log.i(TAG, "buffer full, cache size=" + bufferList.size());
            }
        }
    }

    /**
     * Drops only idle items; items handed out still reference this pool and can be released back
     * into it.
     */
    public void clear() {
        bufferList.clear();
        Log.i(TAG, "clear");
    }
}
