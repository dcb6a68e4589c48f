/*
 * Adds an ObLevelsIdWithHdr sub-item after IQ18_1's layout, and inherits IQ18_1's TYPE value.
 */
package com.zalrizo.omniapi.struct.market;

public class IQ18_2 extends IQ18_1 {
    static public final IQ18_2 I = new IQ18_2();

    public final ObLevelsIdWithHdr ob_levels_id;
    {
        ob_levels_id = alloc(new ObLevelsIdWithHdr());
    }
}
