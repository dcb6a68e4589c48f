/*
 * Holds prototype groupers keyed by their own identifiers and hands out a fresh clone on each
 * request. prepare runs at the end of the constructor as a hook where a subclass can register
 * groupers. The map already exists at that point, but the subclass's own field initializers have
 * not run yet.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.tree.grouping.IRPTSpecDrivenGrouper;

import java.util.HashMap;

/**
 * Manages the available grouper instances.
 *
 */
public class RPTGrouperFactory
{
	public RPTGrouperFactory(Object identifier)
	{
		if(identifier == null)
			throw new IllegalArgumentException("Identifier cannot be null");
		
		this.identifier = identifier;
		prepare();
	}
	
	protected void prepare()
	{
	}
	
	/**
	 * @return Identifier of this factory
	 */
	public Object getIdentifier()
	{
		return this.identifier;
	}
	
	public String toString()
	{
		return this.getClass().getName() + groupersByIdentifier;
	}
	
	public boolean isGrouperRegistered(Object grouperIdentifier)
	{
		return this.groupersByIdentifier.get(grouperIdentifier) != null;
	}

	public IRPTGrouper getGrouper(Object grouperIdentifier, RPTTreeElementSpec treeSpec)
	{
		try
		{
			IRPTGrouper grouper = this.groupersByIdentifier.get(grouperIdentifier);
			if(grouper == null)
				throw new IllegalArgumentException("Grouper with identifier " + grouperIdentifier + " is not registered");
			// A spec-driven prototype is initialized with the tree spec before cloning, so the
			// clone carries that state, and the registered prototype keeps it until the next call.
			if(grouper instanceof IRPTSpecDrivenGrouper)
				((IRPTSpecDrivenGrouper) grouper).initialize(treeSpec);
			return (IRPTGrouper) grouper.clone();
		}
		catch (Throwable e)
		{
			// Rethrows checked exceptions (e.g. from clone) without declaring them
			throw sneakyThrow(e);
		}
	}

	public boolean isApplicableGrouper(Object grouperIdentifier, Class<? extends RPTTreeElementSpec> treeSpecClass)
	{
		final IRPTGrouper grouper = this.groupersByIdentifier.get(grouperIdentifier);
		if(grouper == null)
			throw new IllegalArgumentException("Grouper with identifier " + grouperIdentifier + " is not registered");
		return grouper.isApplicableFor(treeSpecClass);
	}

	public void removeGrouper(Object grouperIdentifier)
	{
		groupersByIdentifier.remove(grouperIdentifier);
	}

	public void registerGrouper(IRPTGrouper grouper)
	{
		// A grouper whose identifier is already present replaces the earlier one.
		this.groupersByIdentifier.put(grouper.getIdentifier(), grouper);
	}

	public Object[] getRegisteredGrouperIdentifiers()
	{
		return groupersByIdentifier.keySet().toArray();
	}

	/**
	 * The unchecked cast lets any Throwable, checked or not, escape without being declared. The
	 * call always throws, and its RuntimeException return type only lets callers write throw in
	 * front of it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	// Data Members
	
	private Object identifier;
	
	private HashMap<Object, IRPTGrouper> groupersByIdentifier = new HashMap<Object, IRPTGrouper>();
}
