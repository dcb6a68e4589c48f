package com.zalrizo.omniapi.struct;

import java.util.ArrayList;
import java.util.List;

public abstract class Container extends Field {
    private final List<Field> fields = new ArrayList<>();

    /**
     * Allocates the given field in the container.
     *
     * @return the given field
     */
    public <F extends Field> F alloc(F f) {
        fields.add(f);
        // The field is registered before its offset is set, so later moves of this container shift
        // it too.
        f.offset(alloc(f.size()));
        return f;
    }

    public <F extends Field> Arr<F> alloc(F f, int n) {
        return alloc(new Arr<>(f, n));
    }

    /**
     * Inserts a field at the given offset in the container. Note that this works regardless of the
     * container's current size, but the container's size won't change.
     *
     * @return the given field
     */
    public <F extends Field> F fixed(F f, int offset) {
        // Fixed fields move with the container but never add to its size.
        fields.add(f);
        f.offset(offset);
        return f;
    }

    protected abstract int alloc(int size);

    @Override
    public void offset(int offset) {
        // Shifts every child by the change in offset, keeping child offsets absolute within the
        // buffer.
        int diff = -offset();
        super.offset(offset);
        diff += offset();

        for (Field field : fields) {
            field.offset(diff + field.offset());
        }
    }
}
