/*
 * Serializable record of one component's readiness: its handle, a ready flag and a list of
 * dependency handles kept free of duplicates. It renders itself as indented text for display, or
 * as XMLData with handle, dependency-list and ready attributes, either on a new Component element
 * or on one the caller supplies.
 */
package com.zalrizo.appadmin;

import com.zalrizo.util.xml.XMLData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ComponentReadyState implements Serializable
{
	private static final long serialVersionUID = 1L; // version of the class ComponentReadyState from which the data can be read in

	/**
	 * Each char-plus-string concatenation yields an ordinary String: Component, dependencyList,
	 * handle and readyState.
	 */
	public static final String CFG_COMPONENT='C'+"omponent",
												CFG_DEPENDENCY_LIST='d'+"ependencyList",
												CFG_HANDLE='h'+"andle",
												CFG_READY_STATE='r'+"eadyState";


	private List dependencies = new ArrayList();
	private boolean ready;
	private String handle;

	public ComponentReadyState(String handle)
	{
		this(handle, false, new ArrayList());
	}

	public ComponentReadyState(String handle, boolean ready)
	{
		this(handle, ready, new ArrayList());
	}

	/**
	 * Dependencies are copied in with duplicates skipped, so the caller's list is not kept.
	 */
	public ComponentReadyState(String handle, boolean ready, List dependencies)
	{
		this.handle = handle;
		addDependencies(dependencies);
		if(isReady() != ready)
		{
			setIsReady(ready);
		}
	}

	public void setIsReady(boolean ready)
	{
		this.ready = ready;
	}

	public void addDependencies(List dependencies)
	{
		// A null list adds nothing, and duplicates are found with equals.
		for(int k = 0; dependencies != null && k < dependencies.size(); k++)
		{
			if(!this.dependencies.contains(dependencies.get(k)))
			{
				this.dependencies.add(dependencies.get(k));
			}
		}
	}

	public void removeDependency(String dependency)
	{
		dependencies.remove(dependency);
	}

	public boolean isReady()
	{
		return ready;
	}

	/**
	 * Returns the live list, so changes the caller makes alter this state.
	 */
	public List getDependencies()
	{
		return dependencies;
	}

	public String getHandle()
	{
		return handle;
	}

	public String toString()
	{
		StringBuffer retBuf = new StringBuffer();

		retBuf.append("    DependencyList for '");
		retBuf.append(getHandle());
		retBuf.append("':\n");
		for(int k = 0; dependencies != null && k < dependencies.size(); k++)
		{
			retBuf.append("        " + (String)dependencies.get(k) + "\n");
		}
		retBuf.append("    Ready:" + isReady() + "\n");

		return retBuf.toString();
	}

	public XMLData toXMLData()
	{
		// Parses an XML declaration and an empty Component root, which the next overload then
		// fills.
		XMLData data = XMLData.valueOf("<"+'?'+"xml version="+'\"'+"1.0"+'\"'+"?"+'>'+'\n'+'<'+CFG_COMPONENT+"/"+'>');

		return toXMLData(data);
	}

	public XMLData toXMLData(XMLData data)
	{
		data.setAttributeValue(CFG_HANDLE, handle);
		data.setAttributeValue(CFG_DEPENDENCY_LIST, (String[])dependencies.toArray(new String[dependencies.size()]));
		data.setAttributeValue(CFG_READY_STATE, isReady());

		return(data);
	}

}
