/*
 * A request with no fields of its own, identified only by its class-derived type code.
 */
package com.zalrizo.omniapi.struct.misc;

import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.struct.common.Request;

public class UQ12 extends Request {
	public static final int TYPE = TransactionType.make(UQ12.class);

	public static final UQ12 I = new UQ12(); 
}
