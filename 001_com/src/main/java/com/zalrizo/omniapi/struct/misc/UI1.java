/*
 * A request carrying a series followed by a 32-bit application status, with a type code from
 * TransactionType.make and a shared instance I.
 */
package com.zalrizo.omniapi.struct.misc;

import com.zalrizo.omniapi.TransactionType;
import com.zalrizo.omniapi.struct.Int32;
import com.zalrizo.omniapi.struct.common.Request;
import com.zalrizo.omniapi.struct.common.Series;

public class UI1 extends Request {
	public static final int TYPE = TransactionType.make(UI1.class);

    public static final UI1 I = new UI1();
	
	public final Series series = alloc(new Series());
	
	public final Int32 application_status_i = alloc(new Int32());
}
