/*
 * QueryTotOrder layout with its own class-derived type code and shared instance.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class MQ8 extends QueryTotOrder {

	public static final int TYPE = TransactionType.make(MQ8.class);

	public static final MQ8 I = new MQ8(); 
}
