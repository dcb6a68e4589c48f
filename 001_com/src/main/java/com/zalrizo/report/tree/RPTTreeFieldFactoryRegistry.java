/*
 * Keeps one process-wide registry of tree field factories, keyed by each factory's identifier,
 * installed through initialize and cleared by uninitialize. getAllFieldClasses walks every
 * registered field of every factory, decoding composite level keys back into a level and an id,
 * and gathers each field's class with all its superclasses. test compares that set against a file
 * of class names.
 */
package com.zalrizo.report.tree;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RPTTreeFieldFactoryRegistry
{
	/**
	 * Null until initialize runs, and again after uninitialize; getInstance returns it as it is,
	 * so callers may need isInitialized first.
	 */
	private static RPTTreeFieldFactoryRegistry instance;

	public static RPTTreeFieldFactoryRegistry getInstance()
	{
		return instance;
	}
	public static boolean isInitialized()
	{
		return getInstance() != null;
	}
	public static void initialize()
	{
		initialize(new RPTTreeFieldFactoryRegistry());
	}
	public synchronized static void initialize(RPTTreeFieldFactoryRegistry registry)
	{
		// A second initialize without uninitialize in between throws instead of replacing the
		// current registry.
		if (isInitialized())
			throw new IllegalStateException("Already initialized");
		instance = registry;
	}

	public synchronized static void uninitialize()
	{
		instance = null;
	}

	private Map factories = new HashMap(11);

	public int getRegisteredTreeFieldFactoryCount()
	{
		return factories.size();
	}

	public void registerTreeFieldFactory(RPTTreeFieldFactory treeFieldFactory)
	{
		// Registering another factory with the same identifier replaces the earlier one.
		factories.put(treeFieldFactory.getIdentifier(), treeFieldFactory);
	}
	public void unregisterTreeFieldFactory(RPTTreeFieldFactory treeFieldFactory)
	{
		unregisterTreeFieldFactory(treeFieldFactory.getIdentifier());
	}
	public void unregisterTreeFieldFactory(Object keyIdentifier)
	{
		factories.remove(keyIdentifier);
	}
	public boolean isTreeFieldFactoryRegistered(RPTTreeFieldFactory treeFieldFactory)
	{
		return factories.containsKey(treeFieldFactory.getIdentifier());
	}
	public Object[] getTreeFieldFactoryKeys()
	{
		Object[] array = new Object[factories.size()];
		factories.keySet().toArray(array);
		return array;
	}
    
	public RPTTreeFieldFactory getTreeFieldFactory(Object keyIdentifier)
	{
		return (RPTTreeFieldFactory) factories.get(keyIdentifier);
	}
	@Override
	public String toString()
	{
		return "RPTTreeFieldFactoryRegistry: " + factories.toString();
	}
    
    public Collection<Class<? extends IRPTTreeField>> getAllFieldClasses()
    {
        HashSet<Class<? extends IRPTTreeField>> classes = new HashSet<Class<? extends IRPTTreeField>>();
        for (Iterator rftfs = factories.values().iterator(); rftfs.hasNext();)
        {
            RPTTreeFieldFactory rftf = (RPTTreeFieldFactory) rftfs.next();
            Object[] fieldIds = rftf.getRegisteredFieldIdentifiers();
            for (int i = 0; i < fieldIds.length; i++)
            {
                // A general field resolves with a null level. A level field key "level::id" finds
                // nothing that way and is looked up by its level and id instead.
                Object field = rftf.getFieldInternal(fieldIds[i], null);
                String key = String.valueOf(fieldIds[i]);
                // For example, "L1::Qty" yields level "L1" and id "Qty"; levelFieldKey rebuilds
                // the same string from these parts, so the level map is hit even when the original
                // ids were not strings.
                int split = key.indexOf("::");
                if (field == null && split >= 0)
                    field = rftf.getFieldInternal(key.substring(split + 2), key.substring(0, split));
                if (field != null)
                    addClassAndSuperclasses(classes, field.getClass());
            }
        }
        return classes;
    }
    
	private void addClassAndSuperclasses(Set<Class<? extends IRPTTreeField>> classes, Class fieldClass)
	{
		// Stops at null, which comes above Object, or at a class already present, whose
		// superclasses were added along with it; interfaces are not collected.
		if (!classes.contains(fieldClass) && fieldClass != null)
		{
			classes.add(fieldClass);
			addClassAndSuperclasses(classes, fieldClass.getSuperclass());
		}
	}
    
    /**
     * Prints one "name,+" or "name,-" line for each class name in the file, marking whether that
     * class is a registered field class or a superclass of one. An unknown name makes
     * Class.forName throw and ends the run, and finally still closes the reader.
     */
    public void test(String classNamesFile) throws Exception
    {
        Collection<Class<? extends IRPTTreeField>> classes = getAllFieldClasses();
        BufferedReader fileReader = new BufferedReader(new FileReader(classNamesFile));
        try
        {
            String className;
            while ((className = fileReader.readLine()) != null)
            {
                Class cls = Class.forName(className);
                System.out.println(className + "," + (classes.contains(cls) ? "+" : "-"));
            }
        }
        finally
        {
            fileReader.close();
        }
    }
}
