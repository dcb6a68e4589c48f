package com.zalrizo.util.sockets;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Closes SSL connections whose peer certificate subject name is not in the configured list.
 */
public class ClientAuthorizer implements HandshakeCompletedListener
{
    // names of allowed clients
    protected String[]	authorizedClients_;

    /**
     * Checks the authorized clients list to see if it's not empty.
     *
     * @param data XML data containing configuration information for
     *  a socket
     */
    public static boolean hasAuthorizedClientsList(XMLData data) {
        ISizedIterator iterator = data.getDocumentPartsByTagName(
            "AuthorizedClient");
        return ( null != iterator && iterator.size()>0 );
    }

    /**
     * Creates a list of authorized client names (based on the distinguished names of client certificates)
     * based on the given XML data object, which might have any number of elements of
     * form <AuthorizedClient distinguishedName="">
     *
     * @param data XML data containing configuration information for
     *  a socket
     */
    public static String[] getAuthorizedClientsNames(XMLData data) {
        ISizedIterator iterator = data.getDocumentPartsByTagName(
            "AuthorizedClient");

        if(null == iterator || iterator.size() == 0) {
            // Returns null rather than an empty array when no AuthorizedClient elements exist.
            return null;
        }

        int ind = 0;
        String[] authorizedClients = new String[iterator.size()];
        while(iterator.hasNext()) {
            XMLData currentAuthorizedClient = (XMLData)iterator.next();
            authorizedClients[ind] = currentAuthorizedClient.getAttributeStringValue("distinguishedName", null);
            if(null == authorizedClients[ind]) {
                // Well, - this is strange to have AuthorizedClient element without distinguishedName
                // attribute - just log it and don't let null to be in the array
                GlobalSystem.getLogFacility().error().write("AuthorizedClient element MUST have  distinguishedName attribute");
                // An empty string keeps the array free of nulls, so equals() in handshakeCompleted
                // cannot throw on that entry.
                authorizedClients[ind] = "";
            }
            ++ind;
        }
        return authorizedClients;
    }

    public ClientAuthorizer(String[] authorizedClients) {
        authorizedClients_ = authorizedClients;
    }

    /**
     * Implements the HandshakeCompletedListener interface, which is
     * notified when SSL handshake is completed.
     *
     * @param hce HandshakeCompletedEvent instance, filled by SSL subsystem
     */
    @Override
    public void handshakeCompleted(HandshakeCompletedEvent hce) {
        boolean isAuthorized = false;
        String currentClientName = null;
        try {
            // Only the first certificate of the chain, the peer's own, is compared; the match is
            // exact string equality of the subject DN.
            currentClientName = ((X509Certificate)hce.getPeerCertificates()[0]).getSubjectDN().getName();
            for(int ind = 0; ind < authorizedClients_.length; ++ind) {
                if(authorizedClients_[ind].equals(currentClientName)) {
                    isAuthorized = true;
                    break;
                }
            }
        }
        catch(Exception exc) {
            // Any failure, such as a missing certificate or a null list, leaves isAuthorized
            // false, so the connection is closed below.
            GlobalSystem.getLogFacility().error().write(exc);
        }

        try {
            if(!isAuthorized) {
                GlobalSystem.getLogFacility().error().write("Security problem. Client is not authorized ",
                    currentClientName);
                // Closing here ends the connection after an otherwise successful handshake.
                hce.getSocket().close();
            }
            else {
                GlobalSystem.getLogFacility().debug().write("SSL. Client authorized",currentClientName);
            }
        }
        catch(Exception exc) {
            GlobalSystem.getLogFacility().error().write(exc);
        }
    }
}
