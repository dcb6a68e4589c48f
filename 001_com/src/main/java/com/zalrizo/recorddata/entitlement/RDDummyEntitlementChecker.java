package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.xml.XMLData;

import java.util.BitSet;
import java.util.Collection;

/**
 * Dummy entitlement checker that always answers either "yes" or "no" to all queries.
 * 
 */
public class RDDummyEntitlementChecker implements IRDEntitlementBulkChecker
{
public RDDummyEntitlementChecker()
{
	this(true,true);
	
}// new RDDummyEntitlementChecker

public RDDummyEntitlementChecker(boolean permit)
{
	this(permit,true);

}// new RDDummyEntitlementChecker

/**
 * The permit answer is used for every isEntitled call, prepared for every bit returned by
 * checkPrepared; both are fixed once constructed.
 */
public RDDummyEntitlementChecker(boolean permit,boolean prepared)
{
	this.entitled = permit;
	this.prepared = prepared;

}// new RDDummyEntitlementChecker

/**
 * Accepts:
 * <ul>
 *   <li>{@code entitled} boolean value (falls back to {@code permit})</li>
 *   <li>{@code prepared} boolean value</li>
 * </ul>
 * 
 * @param xmld the configuration
 */
public RDDummyEntitlementChecker(XMLData xmld)
{
	// The entitled attribute wins when present; otherwise permit is read, and if neither is set
	// the checker says yes.
	this(xmld.getAttributeBooleanValue("entitled",xmld.getAttributeBooleanValue("permit",true))
		,xmld.getAttributeBooleanValue("prepared",true));

}// new RDDummyEntitlementChecker

@Override
public <T>boolean isEntitled(String sourceId,String instance,T obj,RDEntitledObjectType<T> type)
{
	return this.entitled;
	
}//isEntitled

@Override
public <T>BitSet checkEntitled(String sourceId,String instance,RDEntitledObjectType<T> type,Collection<? extends T> objs)
{
	// Goes through the shared utility so the bulk answer agrees with isEntitled for each object.
	return RDEntitlementBulkCheckerUtil.checkEntitled(this,sourceId,instance,type,objs);
	
}//checkEntitled

@Override
public <T>BitSet checkPrepared(String sourceId,String instance,RDEntitledObjectType<T> type,Collection<? extends T> objs)
{
	// Fills one bit per object, all set or all clear, so the size of objs decides the bitset
	// length.
	return RDEntitlementBulkCheckerUtil.newBitSet(objs.size(),this.prepared);
	
}//checkPrepared

@Override
public int getSubscriptionNumberLimit(String sourceId,String instance)
{
	// No subscription limit is imposed.
	return Integer.MAX_VALUE;
	
}// getSubscriptionNumberLimit

@Override
public long refresh(boolean force)
{
	// Always reports the same value; nothing is ever reloaded.
	return 1L;
	
}// refresh

@Override
public void cleanup()
{

}// cleanup

/**
 * No change events are ever fired, so listeners are dropped.
 */
@Override
public void addChangeListener(IRDEntitlementCheckerChangeListener l)
{

}// addChangeListener

@Override
public void removeChangeListener(IRDEntitlementCheckerChangeListener l)
{

}// removeChangeListener

private final boolean entitled,prepared;

}// class RDDummyEntitlementChecker
