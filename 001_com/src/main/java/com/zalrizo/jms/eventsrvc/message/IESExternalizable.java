package com.zalrizo.jms.eventsrvc.message;

import com.zalrizo.util.IExternalizable;

/**
 * Adds an implementation id on top of IExternalizable.
 */
public abstract interface IESExternalizable extends IExternalizable {
	public abstract int getImplId();
}
