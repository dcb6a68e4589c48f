/*
 * Also the DeleteAllTrans layout, distinguished from MO34 only by type code.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class MO35 extends DeleteAllTrans {

	public static final int TYPE = TransactionType.make(MO35.class);

	public static final MO35 I = new MO35(); 
}
