/*
 * Looks up a server's XML configuration by its registered id.
 */
package com.zalrizo.protocol.fast.registry;

import com.zalrizo.util.xml.XMLData;

public interface IFastServerConfigRegistry
{
    XMLData getServerConfig(String id);
}
