/*
 * Places every member at the union's own offset, and the size is that of the largest member.
 */
package com.zalrizo.omniapi.struct;

public class Union extends Container {
    private int size;

    @Override
    public int size() {
        return size;
    }

    @Override
    protected int alloc(int size) {
        this.size = Math.max(this.size, size);
        return offset();
    }
}
