/*
 * Response reusing the WorkupInfo layout unchanged, with its own class-derived type code.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class BI99 extends WorkupInfo {

	public static final int TYPE = TransactionType.make(BI99.class);

	public static BI99 I = new BI99(); 
}
