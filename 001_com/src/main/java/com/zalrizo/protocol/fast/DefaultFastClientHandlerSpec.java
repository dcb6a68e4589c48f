/*
 * Client handler configuration that always has a protocol stack. If the supplied XML has no
 * ProtocolStack part, a default is added before the superclass sees it. That default is a
 * DefaultProtocolStack with ReceiverThread below FastClientSession.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.util.xml.XMLData;

public class DefaultFastClientHandlerSpec
    extends FastClientHandlerSpec
{
    private static final long serialVersionUID = 1;
    
    private static final String defaultStackXml =
            "<ProtocolStack implementation=\"com.zalrizo.protocol.DefaultProtocolStack\">\n" +
    "  <Protocol implementation=\"com.zalrizo.protocol.concurrent.ReceiverThread\"/>\n" +
    "  <Protocol implementation=\"com.zalrizo.protocol.fast.FastClientSession\"/>\n" +
    "</ProtocolStack>\n"; 
    
    // adds the default protocol stack when the configuration has none
    private static XMLData ensureDefaultStack(XMLData cfg)
    {
        // Changes the caller's XMLData in place, so the passed object gains the default stack too.
        if (cfg.getDocumentPart("ProtocolStack", false) == null) {
            cfg.addData(XMLData.valueOf(defaultStackXml));
        }
        return cfg;
    }
    
    public DefaultFastClientHandlerSpec()
    {
        this(XMLData.valueOf(DEFAULT_CONNECTION_HANLDER_HEADER));
    }
    
    public DefaultFastClientHandlerSpec(XMLData configData)
    {
        // ensureDefaultStack is static so it can run inside the super call, before this object
        // exists.
        super(ensureDefaultStack(configData));
    }
    public DefaultFastClientHandlerSpec clone()
    {
        return (DefaultFastClientHandlerSpec)super.clone();
    }
}
