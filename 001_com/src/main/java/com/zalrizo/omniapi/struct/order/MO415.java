/*
 * HvOrderTransP layout with its own class-derived type code and shared instance.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class MO415 extends HvOrderTransP {

	public static final int TYPE = TransactionType.make(MO415.class);

	public static final MO415 I = new MO415(); 
}
