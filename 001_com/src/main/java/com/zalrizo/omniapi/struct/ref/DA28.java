/*
 * Lays out a segmented answer of up to 790 Item records, each with two strings, a leg number, a
 * sort type and a name.
 */
package com.zalrizo.omniapi.struct.ref;

import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.struct.Arr;
import com.zalrizo.omniapi.struct.Int16;
import com.zalrizo.omniapi.struct.Int8;
import com.zalrizo.omniapi.struct.Str;
import com.zalrizo.omniapi.struct.Struct;
import com.zalrizo.omniapi.struct.common.Response;

/**
 *  This Structure describes the central group list.
 *  Omnibtctrn:   28
 */
public class DA28 extends Response {

    public static final int TYPE = TransactionType.make(DA28.class);

    public static final DA28 I = new DA28();

    public final Int16 segment_number_n = alloc(new Int16());
    public final Int16 items_n = alloc(new Int16());
    public final Arr<Item> items = alloc(new Item(), 790);

    public static class Item extends Struct {
        public final Str central_group_s = alloc(new Str(12));
        public final Str long_ins_id_s = alloc(new Str(32));
        public final Int16 leg_number_n = alloc(new Int16());
        public final Int8 sort_type_c = alloc(new Int8());
        public final Str name_s = alloc(new Str(32));

        public Item() {
            // A constructor body runs after all field initializers, so this single padding unit
            // follows name_s rather than coming before any field.
            padding(1);
        }
    }
}
