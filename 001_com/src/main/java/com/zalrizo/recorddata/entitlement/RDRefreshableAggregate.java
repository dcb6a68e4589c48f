package com.zalrizo.recorddata.entitlement;

import java.util.Collection;

/**
 * An aggregate of {@code IRDRefreshable} instances.
 * Changing state of any of the instances will advance
 * the {@link #imprint()} of this aggregate.
 *
 */
public class RDRefreshableAggregate implements IRDRefreshable
{
    /**
     * Creates new aggregate.
     * <p>
     * The given collection is copied, so adding or removing items
     * in it later has no effect on the aggregate.
     *
     * @param refreshables the collection of object to link into the aggregate
     */
    public RDRefreshableAggregate(Collection<? extends IRDRefreshable> refreshables) {
        // The array and the stamps array share this size, so index i in both refers to the same
        // element.
        int size = refreshables.size();
        refreshables_ = refreshables.toArray(new IRDRefreshable[size]);
        lastValues_ = new long[size];
        // An empty aggregate always returns 0.
        imprint_ = 0L;
    }

    /**
     * Refresh elements of the aggregate.
     * <ol>
     * <li> Refresh each of the linked backends,
     * <li> save their refresh values.
     * <ul>
     * <li> In case any of the values is different from the one previously saved,
     * <li> increment the aggregate {@code imprint}.
     * </ul>
     * <li> Return the current aggregate {@code imprint}.
     * </ol>
     */
    @Override
    public long refresh(boolean forceRefresh) {
        boolean hasUpdate = false;
        for (int i = 0; i < refreshables_.length; i++) {
            long oldValue = lastValues_[i];
            lastValues_[i] = refreshables_[i].refresh(forceRefresh);
            // Every element is refreshed even after a change is found, so all saved values stay
            // current.
            hasUpdate |= (oldValue != lastValues_[i]);
        }
        // The imprint grows by at most one per call, however many elements changed.
        if (hasUpdate) ++imprint_;
        return imprint_;
    }

    /**
     * Asks elements of the aggregate to clean up.
     */
    @Override
    public void cleanup() {
        for (int i = 0; i < refreshables_.length; i++) {
            refreshables_[i].cleanup();
        }
    }

    /**
     * Returns the aggregate imprint as defined by the class contract.
     */
    public long imprint() {
        return imprint_;
    }

    private final IRDRefreshable[] refreshables_;
    private final long[] lastValues_;
    private long imprint_;
}
