/*
 * Response reusing the OrderChangeInfo layout unchanged, tagged with its own class-derived type
 * code.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class BI67 extends OrderChangeInfo {

	public static final int TYPE = TransactionType.make(BI67.class);

	public static final BI67 I = new BI67(); 
}
