/*
 * Stores permission info objects keyed by permission class name, so registering a second info for
 * the same class replaces the first. Lookup by alias is a linear scan over all stored infos, and
 * alias listing skips infos without an alias.
 */
package com.zalrizo.security.permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Permission info registry.
 */
public class PermissionInfoRegistry implements IPermissionInfoRegistry {

    /**
     * Infos collected.
     */
    protected HashMap infos_;


    public PermissionInfoRegistry()
    {
        infos_ = new HashMap();
    }

    public void registerPermissionInfo(IPermissionInfo info)
    {
        // The key comes from the info itself, so a null info throws NullPointerException.
        infos_.put(info.getPermissionClassName(), info);
    }

    public void unregisterPermissionInfo(String permClassName)
    {
        infos_.remove(permClassName);
    }

    public IPermissionInfo getPermissionInfoByClassName(String permClassName)
    {
        return (IPermissionInfo)infos_.get(permClassName);
    }

    public IPermissionInfo getPermissionInfo(String alias)
    {
        // If several infos share an alias, which one is returned depends on HashMap iteration
        // order. A null alias never matches.
        Object[] infos = infos_.values().toArray();
        for (int i = 0; i < infos.length; i++)
        {
            IPermissionInfo info = (IPermissionInfo)infos[i];
            String infoAlias = info.getAlias();
            if (infoAlias != null && infoAlias.equals(alias))
            {
                return info;
            }
        }
        return null;
    }

    public String[] getAllClassNames()
    {
        // Class names come out in HashMap iteration order.
        return (String[])infos_.keySet().toArray(new String[0]);
    }

    public String[] getAllAliases()
    {
        Iterator i = infos_.values().iterator();
        ArrayList ls = new ArrayList();
        while (i.hasNext())
        {
            String alias = ((IPermissionInfo)i.next()).getAlias();
            if (alias != null)
                ls.add(alias);
        }
        return (String[])ls.toArray(new String[0]);
    }

}
