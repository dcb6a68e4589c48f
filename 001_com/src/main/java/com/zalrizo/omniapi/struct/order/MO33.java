/*
 * HvAlterTrans layout with its own class-derived type code and shared instance.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class MO33 extends HvAlterTrans {

	public static final int TYPE = TransactionType.make(MO33.class);

	public static final MO33 I = new MO33(); 
}
