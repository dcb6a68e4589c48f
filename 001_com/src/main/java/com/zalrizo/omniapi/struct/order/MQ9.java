/*
 * Also the QueryTotOrder layout, distinguished from MQ8 only by type code.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class MQ9 extends QueryTotOrder {

	public static final int TYPE = TransactionType.make(MQ9.class);

	public static final MQ9 I = new MQ9(); 
}
