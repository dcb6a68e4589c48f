/*
 * DeleteTrans layout with its own class-derived type code and shared instance.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class MO4 extends DeleteTrans {

	public static final int TYPE = TransactionType.make(MO4.class);

	public static final MO4 I = new MO4(); 
}
