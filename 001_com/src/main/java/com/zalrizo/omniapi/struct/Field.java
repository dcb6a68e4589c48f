package com.zalrizo.omniapi.struct;

import java.nio.ByteBuffer;

/**
 * An abstract class that represents a field (probably more meaningful when contained in a
 * <code>Struct</code>). Each field has an offset in the containing <code>Struct</code> and a
 * length. A <code>Field</code> object does not store the value of the field.
 *
 */
public abstract class Field {
    private int base;

    /**
     * Constructs a field object located at the given offset.
     */
    public Field(int last) {
        base = last;
    }

    public Field() {
        this(0);
    }

    /**
     * Returns the field's offset in the containing <code>Struct</code>.
     */
    public int offset() {
        return base;
    }

    /**
     * Offsets are relative to the buffer's position, so moving the position moves the whole
     * struct.
     */
    public int offset(ByteBuffer buf) {
        return base + buf.position();
    }

    /**
     * Sets the field's offset in the containing <code>Struct</code>.
     */
    public void offset(int offset) {
        // Container overrides this to move its children as well.
        this.base = offset;
    }

    public abstract int size();

    /**
     * Returns the first byte after this field.
     * 
     * @see #offset()
     */
    public int behind() {
        // For example, an Int32 at offset 8 gives 12.
        return offset() + size();
    }

    /**
     * Uses offset(buf), relative to buf's position, like the typed getters.
     */
    public void zero(ByteBuffer buf) {
        int size = size();

        for (int i = 0; i < size; i++) {
            buf.put(offset(buf) + i, (byte) 0);
        }
    }
}
