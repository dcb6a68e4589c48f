/*
 * Loads and saves entities through UtilityFunctions; save stores obj.toString().
 */
package com.zalrizo.util;

public class StringEntityLoader implements IEntityLoader
{
    public Object load(String ref) throws BadResourceException
    {
        return UtilityFunctions.loadResource(ref);
    }

    public void save(String ref, Object obj) throws BadResourceException
    {
        UtilityFunctions.saveResource(ref, obj.toString());
    }

    public boolean areEntitiesEqual(Object obj0, Object obj1)
    {
        // Returns false whenever obj0 is null, even when obj1 is null too.
        return obj0 != null && obj0.equals(obj1);
    }
}
