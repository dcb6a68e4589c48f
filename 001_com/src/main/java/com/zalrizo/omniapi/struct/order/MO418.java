/*
 * DeleteAllTransP layout with its own class-derived type code and shared instance.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class MO418 extends DeleteAllTransP {

	public static final int TYPE = TransactionType.make(MO418.class);

	public static final MO418 I = new MO418(); 
}
