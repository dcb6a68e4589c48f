/*
 * Also the DeleteTrans layout, distinguished from MO4 only by type code.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class MO40 extends DeleteTrans {

	public static final int TYPE = TransactionType.make(MO40.class);

	public static final MO40 I = new MO40(); 
}
