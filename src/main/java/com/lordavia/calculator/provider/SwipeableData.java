package com.lordavia.calculator.provider;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A row that can be swiped. Each instance gets its own id, so adapters can use stable ids.
 */
public class SwipeableData {
    private static final AtomicLong nextId = new AtomicLong();

    private final long swipeDataId = nextId.incrementAndGet();
    private boolean pinned;

    public long getSwipeDataId() {
        return swipeDataId;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}
