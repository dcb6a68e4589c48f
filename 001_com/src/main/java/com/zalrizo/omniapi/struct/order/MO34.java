/*
 * DeleteAllTrans layout with its own class-derived type code and shared instance.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class MO34 extends DeleteAllTrans {

	public static final int TYPE = TransactionType.make(MO34.class);

	public static final MO34 I = new MO34(); 
}
