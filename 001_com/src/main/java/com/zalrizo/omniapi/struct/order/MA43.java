/*
 * AnswerTotOrder layout with its own class-derived type code and shared instance.
 */
package com.zalrizo.omniapi.struct.order;

import com.zalrizo.omniapi.TransactionType;

public class MA43 extends AnswerTotOrder {

	public static final int TYPE = TransactionType.make(MA43.class);

	public static final MA43 I = new MA43(); 
}
