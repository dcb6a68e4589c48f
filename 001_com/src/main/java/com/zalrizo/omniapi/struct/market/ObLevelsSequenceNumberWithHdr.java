/*
 * Sub-item tagged 33001 holding a single sequence number after the tag and size header.
 */
package com.zalrizo.omniapi.struct.market;

import com.zalrizo.omniapi.struct.Int32;

public class ObLevelsSequenceNumberWithHdr extends SubItemHdr {
    static public final int ID = 33001;

    public final Int32 sequence_number_u;

    {
        sequence_number_u = alloc(new Int32());
    }
}
