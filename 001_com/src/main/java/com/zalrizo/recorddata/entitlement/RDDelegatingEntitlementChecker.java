/*
 * Forwards every entitlement-checker call to a replaceable inner checker. Each interface method
 * reads the delegate afresh through getDelegate(), so a setDelegate call applies from the next
 * call on. Change listeners go to whichever delegate is current when they are added, and a later
 * swap does not move them. The static factory reads a configuration element's single <Target>
 * child and builds the checker it describes.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.xml.XMLData;

import java.util.BitSet;
import java.util.Collection;

/**
 * A delegating bulk checker.
 * 
 */
public class RDDelegatingEntitlementChecker implements IRDEntitlementBulkChecker
{
public RDDelegatingEntitlementChecker(IRDEntitlementBulkChecker checker)
{
	// At construction the previous delegate is null, so the returned value is dropped; no null
	// check is made on the given checker.
	swapDelegate(checker);

}// new RDDelegatingEntitlementChecker

public IRDEntitlementBulkChecker getDelegate()
{
	return this.delegate;

}// getDelegate

/**
 * Swaps delegates.
 *
 * @param checker the new delegate
 * @return the previous delegate
 */
private IRDEntitlementBulkChecker swapDelegate(IRDEntitlementBulkChecker checker)
{
	final IRDEntitlementBulkChecker result = this.delegate;
	this.delegate = checker;

	return result;

}// swapDelegate

/**
 * Returns the delegate being replaced, so the caller can clean it up or restore it.
 */
public IRDEntitlementBulkChecker setDelegate(IRDEntitlementBulkChecker checker)
{
	return swapDelegate(checker);

}// setDelegate

@Override
public int getSubscriptionNumberLimit(String sourceId,String instance)
{
	return getDelegate().getSubscriptionNumberLimit(sourceId,instance);
	
}// getSubscriptionNumberLimit

@Override
public <T>boolean isEntitled(String sourceId,String instance,T obj,RDEntitledObjectType<T> type)
{
	return getDelegate().isEntitled(sourceId,instance,obj,type);
	
}//isEntitled

@Override
public <T>BitSet checkEntitled(String sourceId,String instance,RDEntitledObjectType<T> type,Collection<? extends T> objs)
{
	return getDelegate().checkEntitled(sourceId,instance,type,objs);
	
}//checkEntitled

@Override
public <T>BitSet checkPrepared(String sourceId,String instance,RDEntitledObjectType<T> type,Collection<? extends T> objs)
{
	return getDelegate().checkPrepared(sourceId,instance,type,objs);
	
}//checkPrepared

@Override
public long refresh(boolean force)
{
	return getDelegate().refresh(force);
	
}//refresh

@Override
public void cleanup()
{
	getDelegate().cleanup();
	
}//cleanup

@Override
public void addChangeListener(IRDEntitlementCheckerChangeListener l)
{
	getDelegate().addChangeListener(l);
	
}//addChangeListener

@Override
public void removeChangeListener(IRDEntitlementCheckerChangeListener l)
{
	getDelegate().removeChangeListener(l);
	
}//removeChangeListener

/**
 * Returns the checker built from the <Target> child itself, not a delegating wrapper around it.
 */
public static IRDEntitlementBulkChecker newTargetEntitlementChecker(XMLData xmld) throws BadConfigFileException
{
	final XMLData[] targets = xmld.getChildrenByTagName("Target");
	// Exactly one <Target> child is required: none or two or more both throw, with the whole
	// element appended to the message.
	if (targets.length==0)
		throw new BadConfigFileException("XML Element <Target> is missing\n" + xmld);
	else if (targets.length>1)
		throw new BadConfigFileException("There are more than one XML Element <Target>\n" + xmld);
	return RDEntitlementSubsystem.newCheckerByConfig(targets[0]);

}// newTargetEntitlementChecker

private IRDEntitlementBulkChecker delegate;

}// class RDDelegatingEntitlementChecker
