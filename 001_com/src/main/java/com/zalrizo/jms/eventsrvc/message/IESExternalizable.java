/*
 * Externalizable and Serializable message contract that also reports an implementation id.
 */
package com.zalrizo.jms.eventsrvc.message;

import com.zalrizo.util.IExternalizable;

import java.io.Serializable;

public abstract interface IESExternalizable extends IExternalizable, Serializable {
	public abstract int getImplId();
}
