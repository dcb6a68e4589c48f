package com.zalrizo.omniapi.struct;

public class Arr<F extends Field> extends Field {
    private final F element;
    private final int count;

    public Arr(F element, int count) {
        this.element = element;
        this.count = count;
    }

    @Override
    public int size() {
        // Element size times count, for example four Int32 elements give 16 bytes.
        return element.size() * limit();
    }

    /**
     * Returns the number of elements in the array.
     */
    public int limit() {
        return count;
    }

    /**
     * Returns the element field positioned at the specified index.
     */
    public F at(int i) {
        if (i < 0 || i >= limit()) {
            throw new IndexOutOfBoundsException("index: " + i + "; limit: " + limit());
        }

        // The one shared element object is moved, so an earlier returned field now points at index
        // i.
        element.offset(offset() + element.size() * i);
        return element;
    }
}
