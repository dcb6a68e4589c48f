/*
 * Servant that can list the names it answers to.
 */
package com.zalrizo.net.broker;

import java.util.Collection;

public interface INameAwareServant extends IServant
{
    Collection<String> names();
}
