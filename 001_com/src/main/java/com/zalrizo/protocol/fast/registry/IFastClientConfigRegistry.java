/*
 * Looks up a client's XML configuration by its registered id.
 */
package com.zalrizo.protocol.fast.registry;

import com.zalrizo.util.xml.XMLData;

public interface IFastClientConfigRegistry
{
    XMLData getClientConfig(String id);
}
