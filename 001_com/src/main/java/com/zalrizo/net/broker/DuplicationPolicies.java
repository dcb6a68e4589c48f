/*
 * Ready-made rules for what happens when a name already has a servant while a servant map is
 * filled, plus a helper that applies such a rule to one map entry.
 */
package com.zalrizo.net.broker;

import com.zalrizo.util.GlobalSystem;

import java.util.Map;

/**
 * преднастроенные стратегии обработки дублирования имен в
 * {@link IServantMapping#fillMapWithServants(com.zalrizo.net.broker.IServantMapping.IDuplicationPolicy, Map) }
 */
public class DuplicationPolicies 
{
    public static void putProperly(final IServantMapping.IDuplicationPolicy pol, Map<? super String, IServant> map, String name, IServant newServant) 
    {
        // old is null when the name is not yet in the map; the policy's result replaces the entry,
        // and a null result removes the name altogether.
        IServant s2 = pol.resolve(name, map.get(name), newServant);
        if (s2 != null)
              map.put(name, s2);
        else
              map.remove(name);
    }
    
    /**
     * будет вставлять тот сервант, что задан в последней регистрации,
     * однако предупредит на событие замещения 
     */
    public static final IServantMapping.IDuplicationPolicy DEFAULT  = new IServantMapping.IDuplicationPolicy()
    {
        @Override
        public IServant resolve(String name, IServant old, IServant newServant) 
        {
            // The warning needs two distinct non-null servants, so registering the same object
            // again is silent. Because newServant is always returned, a null newServant makes
            // putProperly remove the name.
            if (old != null && newServant != null && old != newServant)
            {
                GlobalSystem.getLogFacility().warning().write("Servant Duplication", "name <" + name + ">: servant <" + newServant + "> replaces <" + old + ">");
            }
            return newServant;
        }
    };
}
