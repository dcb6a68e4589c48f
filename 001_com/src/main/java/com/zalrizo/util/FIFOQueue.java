package com.zalrizo.util;

import com.zalrizo.util.diagnostics.IDiagnosable;

/**
 * First-in-first-out queue, which keeps its slots in a linked list
 * and reuses the freed slots
 */
public final class FIFOQueue {
    /**
     * The default queue capacity
     */
    public static final int DFLT_CAPACITY = 1024;
    /**
     * Defines the slot in the queue
     */
    static class Slot {
        /**
         * Pointer to the data element
         */
        Object data_;
        /**
         * Next slot in the queue
         */
        Slot next_;
    }

    /**
     * Defines the implementatino of the diagnozible for the queue
     */
    private class FIFODiagnosable implements IDiagnosable {

        /**
         * @see {@link com.zalrizo.util.diagnostics.IDiagnosable}
         */
        public String getName() {
            // Constructed once from the queue name, for example "FIFO Queue 'jobs'".
            return dName_;
        }

        /**
         * @see {@link com.zalrizo.util.diagnostics.IDiagnosable}
         */
        public String getDiagnosticMessage(boolean doReset) {
            // A reset request returns no message, since there are no counters to reset.
            return doReset ? null
                    : "Capacity: " + FIFOQueue.this.getCapacity() + "; current size: " +
                    FIFOQueue.this.getSize();
        }

        FIFODiagnosable(String name) {
            dName_ = "FIFO Queue '" + name + "'";
        }

        /**
         * The diagnozible name
         */
        String dName_;
    }

    /**
     * @param data_
     *            The element to be added to the queue
     */
    public void push(Object data_) {
        // Null is ignored because pop uses null to signal an empty queue.
        if (data_ == null) {
            return;
        }
        // Grows by doubling when no free slot is left, e.g. 1024 to 2048. A queue with capacity 0
        // would fail here, since doubling 0 adds no slots.
        if (freeHead_ == null) {
            setCapacity(getCapacity() * 2);
        }

        Slot slot = freeHead_;
        freeHead_ = freeHead_.next_;
        // The free-list tail must be cleared along with its head, or setCapacity would link new
        // slots onto a slot that is already in use.
        if (freeHead_ == null) {
            freeTail_ = null;
        }
        slot.data_ = data_;
        slot.next_ = null;
        if (usedHead_ == null) {
            usedHead_ = slot;
        }
        if (usedTail_ != null) {
            usedTail_.next_ = slot;
        }
        usedTail_ = slot;
        ++size_;
    }

    /**
     * @return The element removed from the queue. Return null if queue is empty
     */
    public Object pop() {
        Object obj = null;
        if (usedHead_ != null) {
            Slot slot = usedHead_;
            obj = slot.data_;
            // The slot is unlinked and then moved onto the tail of the free list for reuse.
            usedHead_ = slot.next_;
            if (usedHead_ == null) {
                usedTail_ = null;
            }
            // The data reference is released so that popped objects can be collected.
            slot.data_ = null;
            slot.next_ = null;
            if (freeHead_ == null) {
                freeHead_ = slot;
            }
            if (freeTail_ != null) {
                freeTail_.next_ = slot;
            }
            freeTail_ = slot;
            --size_;
        }
        return obj;
    }

    public String getName() {
        return name_;
    }

    /**
     * @return The actual capacity of the queue
     */
    public int getCapacity() {
        return capacity_;
    }

    public int setCapacity(int capacity_) {
        // Capacity only grows; a smaller value is ignored and the current capacity is returned.
        if (this.capacity_ < capacity_) {
            int moreRoom = capacity_ - this.capacity_;

            Slot slot = new Slot();
            slot.data_ = null;
            slot.next_ = null;
            if (freeHead_ == null) {
                freeHead_ = slot;
                freeTail_ = slot;
            } else {
                freeTail_.next_ = slot;
                freeTail_ = slot;
            }
            // The first slot is created above; this loop adds the remaining moreRoom - 1 slots.
            for (int i = 1; i < moreRoom; ++i) {
                slot = new Slot();
                slot.data_ = null;
                slot.next_ = null;
                freeTail_.next_ = slot;
                freeTail_ = slot;
            }
            this.capacity_ = capacity_;
        }

        return this.capacity_;
    }

    /**
     * @return Number of element in the queue
     */
    public int getSize() {
        return size_;
    }

    public FIFOQueue(String name_, int capacity_) {
        this.name_ = name_;
        // Registered only when a diagnostics center exists; the queue is never deregistered.
        if (GlobalSystem.getDiagnosticsCenter() != null) {
            diagnozible_ = new FIFODiagnosable(name_);
            GlobalSystem.getDiagnosticsCenter()
                    .registerDiagnosable(diagnozible_);
        }

        setCapacity(capacity_);
    }

    public FIFOQueue(String name_) {
        this(name_, DFLT_CAPACITY);
    }

    /**
     * The number of elements in the queue
     */
    int size_ = 0;
    /**
     * The current capacity
     */
    int capacity_ = 0;
    /**
     * Used to refer the queue in the diagnostics messages
     */
    String name_ = null;
    /**
     * The pointer to maintain the diagnozible facility
     */
    FIFODiagnosable diagnozible_;

    /**
     * The head of the slots with elements in the queue
     */
    Slot usedHead_ = null;
    /**
     * The tail of the slots with elements in the queue
     */
    Slot usedTail_ = null;
    /**
     * The head of the free slots in the queue
     */
    Slot freeHead_ = null;
    /**
     * The tail of the free slots in the queue
     */
    Slot freeTail_ = null;
}
