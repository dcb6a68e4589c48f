package com.zalrizo.omniapi.struct;

public class Struct extends Container {
    private int size;

    @Override
    public int size() {
        return size;
    }

    @Override
    protected int alloc(int size) {
        // Fields are laid out back to back, with no alignment.
        int offset = behind();
        this.size += size;
        return offset;
    }

    /**
     * Adds padding to the end of the structure.
     */
    public void padding(int size) {
        // Grows the size only, so the next alloc starts after the padding.
        this.size += size;
    }
}
