/*
 * Dispatches incoming messages to a protocol implementation chosen by a version string in the
 * message. Protocols are keyed by the version they report, taken from Protocol child elements of
 * the configuration or set later through setProtocols. A later entry with the same version
 * replaces an earlier one. A normal message goes to the single matching protocol, and an error
 * message goes to every registered protocol.
 */
package com.zalrizo.net.broker.multiprotocol;

import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.net.broker.servant.ConfigurableServant;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiProtocolServerServant
    extends ConfigurableServant
{
    /**
     * Keys are the protocol version strings; setProtocols replaces the whole map.
     */
    private Map<String, IRemoteServiceProtocol> protocols = new HashMap<String, IRemoteServiceProtocol>();
    
    
    
    
    public MultiProtocolServerServant( XMLData data)
    {
        super( data);
        
        XMLData[] lst = data.getChildrenByTagName( "Protocol");
        for ( XMLData subData : lst)
        {
            // The element is turned into an object, and a class that does not implement the
            // protocol interface fails here with ClassCastException.
            IRemoteServiceProtocol proto = (IRemoteServiceProtocol) UtilityFunctions.instantiateObject( subData);
            protocols.put( proto.getProtocolVersion(), proto);
        }
    }
    
    
    public void setProtocols( List<IRemoteServiceProtocol> lst)
    {
        // Replaces any protocols loaded from the configuration instead of adding to them.
        this.protocols = new HashMap<String, IRemoteServiceProtocol>( lst.size());
        for ( IRemoteServiceProtocol proto : lst)
        {
            this.protocols.put( proto.getProtocolVersion(), proto);
        }
    }
    
    
    
    
    public void setName( String name)
    {
        setNames( Collections.singleton( name));
    }
    
    
    
    
    @Override
    public void performNormal( ICommunicationOutput out, Message message)
                    throws IOException
    {
        String versionId = message.get( 2);
        // An unknown version is only logged; the message gets no reply from this method.
        IRemoteServiceProtocol proto = protocols.get( versionId);
        if ( proto == null)
        {
            GlobalSystem.getLogFacility().error().write( "Implementation for version '" + versionId + "' is not found");
        }
        else
        {
            Iterator<String> it = message.body().iterator();
            // The first body entry is skipped, so the protocol sees only the remaining lines; an
            // empty body would throw NoSuchElementException.
            it.next();
            // The message's target is passed as origin and its origin as target, swapping the
            // roles for the protocol.
            proto.execute( out, message.target(), message.origin(), it);
        }
    }
    
    
    
    
    @Override
    public void performError( ICommunicationOutput out, Message message)
                    throws IOException
    {
        super.performError( out, message);
        
        String origin = message.target();
        String dest = message.origin();
        for ( IRemoteServiceProtocol proto : protocols.values())
        {
            // Each protocol gets a new iterator over the whole body, including the first entry
            // that normal handling skips.
            proto.error( out, origin, dest, message.body().iterator());
        }
    }
}
