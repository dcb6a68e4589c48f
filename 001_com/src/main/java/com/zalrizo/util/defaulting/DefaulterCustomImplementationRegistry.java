/*
 * Keeps a process-wide registry of custom implementations, keyed by class name. A single static
 * instance is installed by initialize and cleared by uninitialize. Each registry locks on its own
 * map, so lookups and listings stay consistent while other threads register or remove entries.
 */
package com.zalrizo.util.defaulting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DefaulterCustomImplementationRegistry implements
		IDefaulterCustomImplementationRegistry
{
	private static IDefaulterCustomImplementationRegistry instance;
	private HashMap<String, IDefaulterCustomImplementationInfo> implementations = new HashMap<String, IDefaulterCustomImplementationInfo>();
	
	public static void initialize()
	{
		initialize(new DefaulterCustomImplementationRegistry());
	}
	
	/**
	 * A second initialize without an uninitialize in between throws IllegalStateException; passing
	 * null leaves the registry uninitialized.
	 */
	public static void initialize(IDefaulterCustomImplementationRegistry instance)
	{
		if (isInitialized()) throw new IllegalStateException("Already initialized");
		DefaulterCustomImplementationRegistry.instance = instance;
	}

	public static boolean isInitialized()
	{
		return getInstance() != null;
	}
	
	public static IDefaulterCustomImplementationRegistry getInstance()
	{
		return instance;
	}

	public static void uninitialize()
	{
		instance = null;
	}

	public void registerCustomImplementation(IDefaulterCustomImplementationInfo implementation )
	{
		synchronized (implementations)
		{
			// A later registration with the same class name replaces the earlier one.
			implementations.put(implementation.getClassName(), implementation);
		}
	}

	public void unregisterCustomImplementation(String implementationClassName)
	{
		synchronized (implementations)
		{
			implementations.remove(implementationClassName);
		}
	}

	public void unregisterCustomImplementation(IDefaulterCustomImplementationInfo implementation)
	{
		// Removal goes by class name alone, so it also removes a different info object registered
		// under the same name.
		unregisterCustomImplementation(implementation.getClassName());
	}

	public boolean isCustomImplementationRegistered(String implementationClassName)
	{
		synchronized (implementations)
		{
			return implementations.containsKey(implementationClassName);
		}
	}

	public boolean isCustomImplementationRegistered(IDefaulterCustomImplementationInfo implementation)
	{
		return isCustomImplementationRegistered(implementation.getClassName());
	}

	public IDefaulterCustomImplementationInfo getCustomImplementationInfo( String implementationClassName )
	{
		synchronized (implementations)
		{
			return implementations.get(implementationClassName);
		}
	}

	public IDefaulterCustomImplementationInfo[] getCustomImplementationInfos( IDefaulterCustomImplementationInfo.Type implementationListType )
	{
		// Matching entries are copied under the lock into a fresh array, in the hash map's
		// unspecified order; a type with no entries gives an empty array.
		ArrayList<IDefaulterCustomImplementationInfo> subSet = new ArrayList<IDefaulterCustomImplementationInfo>();
	
		synchronized (implementations)
		{
			Iterator<IDefaulterCustomImplementationInfo> iter = implementations.values().iterator();
			while (iter.hasNext())
			{
				IDefaulterCustomImplementationInfo info = iter.next();
				if (info.getType() == implementationListType)
				{
					subSet.add(info);
				}
			}
		}
	
		return subSet.toArray(new IDefaulterCustomImplementationInfo[subSet.size()]);
	}
}
