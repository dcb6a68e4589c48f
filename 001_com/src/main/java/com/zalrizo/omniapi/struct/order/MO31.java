/*
 * HvOrderTrans layout with its own class-derived type code and shared instance.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class MO31 extends HvOrderTrans {

	public static final int TYPE = TransactionType.make(MO31.class);

	public static final MO31 I = new MO31(); 
}
