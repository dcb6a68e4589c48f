/*
 * Also the AnswerTotOrder layout, under a separate class-derived type code.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class MA44 extends AnswerTotOrder {

	public static final int TYPE = TransactionType.make(MA44.class);

	public static final MA44 I = new MA44(); 
}
