/*
 * HvAlterTransP layout with its own class-derived type code and shared instance.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class MO417 extends HvAlterTransP {

	public static final int TYPE = TransactionType.make(MO417.class);

	public static final MO417 I = new MO417(); 
}
