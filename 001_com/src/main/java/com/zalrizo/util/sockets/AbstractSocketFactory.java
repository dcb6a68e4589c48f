package com.zalrizo.util.sockets;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Implements some basic things, which all factories likely to use.
 */
public class AbstractSocketFactory {
    protected String defaultRemoteHost_ = "localhost";
    protected int defaultRemotePort_ = 8000;
    protected String defaultLocalHost_ = null;
    protected int defaultLocalPort_ = 0;

    protected String defaultServerHost_ = null;
    protected int defaultServerPort_ = 0;
    protected int defaultServerBackLog_ = 50;

    /**
     * For the three SoTimeout values 0 leaves the socket blocking with no timeout.
     */
    protected int defaultClientSoTimeout_ = 0; // 0 means a timeout is not specified
    protected int defaultServerSoTimeout_ = 0;
    protected int defaultAcceptedSoTimeout_ = 0;
    /**
     * Milliseconds; 3000 gives a three-second connect limit unless configured.
     */
    protected int defaultConnectTimeout_ = 3000;

    /**
     * Buffer sizes of 0 or less leave the operating system defaults untouched (see
     * setSocketParameters).
     */
    protected int defaultReceiveBufferSize_ = 0;
    protected int defaultSendBufferSize_ = 0;
    /**
     * -2 means "do not touch SO_LINGER", -1 turns it off, and 0 or more turns it on with that many
     * seconds.
     */
    protected int defaultSoLinger_ = -2;

    protected boolean defaultTCPNoDelay_ = false;
    protected boolean defaultKeepAlive_ = false;
    /**
     * These flags record whether the XML set the option, so unset options can fall back to the
     * socket's own value later.
     */
    protected boolean defaultTCPNoDelaySet_ = false;
    protected boolean defaultKeepAliveSet_ = false;
    
    /**
     * Constructor initializing the default local and server hosts from GlobalSystem.
     */
    protected AbstractSocketFactory() {
        // Initializing default parameters based on GlobalSystem
        if (null != GlobalSystem.getLocalHost()) {
            // Both local and server host start as the GlobalSystem address; they stay null if
            // GlobalSystem has none.
            defaultLocalHost_ = defaultServerHost_ = GlobalSystem.getLocalHost().getHostAddress();
        }

    }

    /**
     * Constructor getting different parameters from the configuration
     * element.
     *
     * @param xmlData XML Element containing different properties values.
     */
    protected AbstractSocketFactory(XMLData xmlData) {
        // Runs the default constructor first so every configured value overrides a
        // GlobalSystem-based default.
        this();

        // So far we support specifying different socket properties from a 
        // child element of the given configuration element, which has
        // tag SocketParameters
        XMLData socketParametersData = xmlData.getDocumentPart("SocketParameters");

        // An unresolvable host yields null and leaves the previous default in place.
        InetAddress remoteHost = getRemoteHost(socketParametersData, defaultRemoteHost_);
        if (null != remoteHost) {
            defaultRemoteHost_ = remoteHost.getHostAddress();
        }
        defaultRemotePort_ = getRemotePort(socketParametersData, defaultRemotePort_);

        InetAddress localHost = getLocalHost(socketParametersData, defaultLocalHost_);
        if (null != localHost) {
            // Remote host is stored as an address, while local and server hosts are stored through
            // UtilityFunctions.getHostName.
            defaultLocalHost_ = UtilityFunctions.getHostName(localHost);
        }
        defaultLocalPort_ = getLocalPort(socketParametersData, defaultLocalPort_);

        InetAddress serverHost = getServerHost(socketParametersData, defaultServerHost_);
        if (null != serverHost) {
            defaultServerHost_ = UtilityFunctions.getHostName(serverHost);
        }
        defaultServerPort_ = getServerPort(socketParametersData, defaultServerPort_);
        defaultServerBackLog_ = getServerBacklog(socketParametersData, defaultServerBackLog_);

        defaultClientSoTimeout_ = getClientSoTimeout(socketParametersData, defaultClientSoTimeout_);
        defaultServerSoTimeout_ = getServerSoTimeout(socketParametersData, defaultServerSoTimeout_);
        defaultAcceptedSoTimeout_ = getAcceptedSoTimeout(socketParametersData, defaultAcceptedSoTimeout_);
        defaultConnectTimeout_ = getConnectTimeout(socketParametersData, defaultConnectTimeout_);

        defaultReceiveBufferSize_ = getReceiveBufferSize(socketParametersData, defaultReceiveBufferSize_);
        defaultSendBufferSize_ = getSendBufferSize(socketParametersData, defaultSendBufferSize_);
        defaultSoLinger_ = getSoLinger(socketParametersData, defaultSoLinger_);
        // Only an explicit attribute marks the option as set; otherwise the value is taken from
        // each new socket.
        if (socketParametersData.isAttributeSet("tcpNoDelay")) {
            defaultTCPNoDelay_ = socketParametersData.getAttributeBooleanValue("tcpNoDelay", defaultTCPNoDelay_);
            defaultTCPNoDelaySet_ = true;
        }
        if (socketParametersData.isAttributeSet("keepAlive")) {
            defaultKeepAlive_ = socketParametersData.getAttributeBooleanValue("keepAlive", defaultKeepAlive_);
            defaultKeepAliveSet_ = true;
        }

    }

    /**
     * Method used to set different socket parameters.
     *
     * @param newSocket New socket which will need parameters set
     * @param socketConfigurationData XML configuration element containing parameters specification.
     */
    public void setAcceptedSocketParameters(Socket newSocket, XMLData socketConfigurationData) throws IOException {
        setSocketParameters(newSocket, socketConfigurationData, true);
    }

    /**
     * Reads whether client authentication is required from the configuration.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue value used when the attribute is not set
     */
    protected boolean getNeedClientAuth(XMLData socketParametersData, boolean defValue) {
        return socketParametersData.getAttributeBooleanValue("needClientAuthentication", defValue);
    }

    /**
     * Reads the list of cipher suites from the configuration.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue value used when the attribute is not set
     */
    protected String[] getCipherSuits(XMLData socketParametersData, String[] defValue) {
        // The list may be separated by comma, semicolon, tab or vertical bar.
        return socketParametersData.getAttributeArrayValue("cipherSuites",",;\t|", true, defValue);
    }

    /**
     * Reads the remote port from the configuration, falling back to the "port" attribute.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue value used when neither attribute is set
     */
    protected int getRemotePort(XMLData socketParametersData, int defValue) {
        // clientRemotePort wins over port, which wins over defValue.
        return socketParametersData.getAttributeIntValueSubst("clientRemotePort", socketParametersData.getAttributeIntValueSubst("port", defValue));
    }

    /**
     * Resolves the remote host from the configuration, falling back to the "address" attribute.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue host used when neither attribute is set
     */
    protected InetAddress getRemoteHost(XMLData socketParametersData, String defValue) {
        return resolveHost("clientRemoteAddress", "address", socketParametersData, defValue);
    }

    @SuppressWarnings("null")
    private InetAddress resolveHost(String configParamName, String defaultParamName, XMLData socketParametersData, String defValue) {
        InetAddress address = null;
        try {
            if(null != defaultParamName) {
                // The fallback attribute, when named, replaces defValue before the main attribute
                // is looked up, giving configParamName > defaultParamName > defValue.
                defValue = socketParametersData.getAttributeStringValueSubst(defaultParamName, defValue);
            }

            String value = socketParametersData.getAttributeStringValueSubst(configParamName, defValue);
            if(value != null) {
                // Any lookup or resolution failure is logged and null is returned; callers keep
                // their old default on null.
                address = InetAddress.getByName(value);
            }
        }
        catch (Exception exc) {
            GlobalSystem.getLogFacility().error().write(exc);
        }

        return address;
    }

    /**
     * Reads the client local port from the configuration.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue value used when the attribute is not set
     */
    protected int getLocalPort(XMLData socketParametersData, int defValue) {
        return socketParametersData.getAttributeIntValueSubst("clientLocalPort", defValue);
    }

    /**
     * Resolves the client local host from the configuration.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue host used when the attribute is not set
     */
    protected InetAddress getLocalHost(XMLData socketParametersData, String defValue) {
        return resolveHost("clientLocalAddress", null, socketParametersData, defValue);
    }

    /**
     * Resolves the server host from the configuration.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue host used when the attribute is not set
     */
    protected InetAddress getServerHost(XMLData socketParametersData, String defValue) {
        return resolveHost("serverAddress", null, socketParametersData, defValue);
    }

    /**
     * Reads the server port from the configuration, falling back to the "port" attribute.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue value used when neither attribute is set
     */
    protected int getServerPort(XMLData socketParametersData, int defValue) {
        return socketParametersData.getAttributeIntValueSubst("serverPort", socketParametersData.getAttributeIntValueSubst("port", defValue));
    }

    /**
     * Reads the server connection backlog from the configuration.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue value used when the attribute is not set
     */
    protected int getServerBacklog(XMLData socketParametersData, int defValue) {
        return socketParametersData.getAttributeIntValue("connectionBacklog", defValue);
    }

    /**
     * Reads the client socket timeout from the configuration, falling back to the "timeout" attribute.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue value used when neither attribute is set
     */
    protected int getClientSoTimeout(XMLData socketParametersData, int defValue) {
        // clientSoTimeout wins over timeout, which wins over defValue.
        return socketParametersData.getAttributeIntValue("clientSoTimeout", socketParametersData.getAttributeIntValue("timeout", defValue));
    }

    /**
     * Reads the server socket timeout from the configuration.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue value used when the attribute is not set
     */
    protected int getServerSoTimeout(XMLData socketParametersData, int defValue) {
        return socketParametersData.getAttributeIntValue("serverSoTimeout", defValue);
    }

    /**
     * Reads the accepted socket timeout from the configuration.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue value used when the attribute is not set
     */
    protected int getAcceptedSoTimeout(XMLData socketParametersData, int defValue) {
        return socketParametersData.getAttributeIntValue("acceptedSoTimeout", defValue);
    }

    /**
     * Reads the connect timeout from the configuration.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue value used when the attribute is not set
     */
    protected int getConnectTimeout(XMLData socketParametersData, int defValue) {
        return socketParametersData.getAttributeIntValue("connectTimeout", defValue);
    }

    /**
     * Reads the SO_LINGER value from the configuration.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue value used when the attribute is not set
     */
    protected int getSoLinger(XMLData socketParametersData, int defValue) {
        return socketParametersData.getAttributeIntValue("soLinger", defValue);
    }

    /**
     * Reads the send buffer size from the configuration.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue value used when the attribute is not set
     */
    protected int getSendBufferSize(XMLData socketParametersData, int defValue) {
        return socketParametersData.getAttributeIntegerValue("sendBufferSize", defValue);
    }

    /**
     * Reads the receive buffer size from the configuration.
     *
     * @param socketParametersData XML configuration element containing parameters specification.
     * @param defValue value used when the attribute is not set
     */
    protected int getReceiveBufferSize(XMLData socketParametersData, int defValue) {
        return socketParametersData.getAttributeIntegerValue("receiveBufferSize", defValue);
    }

    /**
     * Method used to set different socket parameters
     *
     * @param newSocket New socket which will need parameters set
     * @param socketConfigurationData XML configuration element containing parameters specification.
     */
    protected void setServerSocketParameters(ServerSocket newSocket, XMLData socketConfigurationData) throws IOException {
        // Only the timeout is applied to server sockets; backlog and address are read elsewhere.
        newSocket.setSoTimeout(getServerSoTimeout(socketConfigurationData, defaultServerSoTimeout_));
    }

    /**
     * Method used to set different socket parameters
     *
     * @param newSocket New socket which will need parameters set
     * @param socketConfigurationData XML configuration element containing parameters specification.
     */
    protected void setSocketParameters(Socket newSocket, XMLData socketConfigurationData, boolean isAcceptedSocket) throws IOException {
    	if (isAcceptedSocket) {
    		newSocket.setSoTimeout(getAcceptedSoTimeout(socketConfigurationData, defaultAcceptedSoTimeout_));
    	}
    	else {
    		newSocket.setSoTimeout(getClientSoTimeout(socketConfigurationData, defaultClientSoTimeout_));
    	}
    	
        int soLinger = getSoLinger(socketConfigurationData, defaultSoLinger_);
        // -1 disables lingering; values below -2 are also ignored, just as -2 is.
        if (soLinger == -1) {
            newSocket.setSoLinger(false, 0);
        }
        else if (soLinger > -2) {
            newSocket.setSoLinger(true, soLinger);
        }
        int newVal = getReceiveBufferSize(socketConfigurationData, defaultReceiveBufferSize_);
        // Non-positive sizes are skipped so the system default stays in effect.
        if (newVal > 0) {
            newSocket.setReceiveBufferSize(newVal);
        }
        newVal = getSendBufferSize(socketConfigurationData, defaultSendBufferSize_);
        if (newVal > 0) {
            newSocket.setSendBufferSize(newVal);
        }
        // When tcpNoDelay was never configured, the first socket's current value is written into
        // the default field and reused for every later socket.
        defaultTCPNoDelay_ = defaultTCPNoDelaySet_ ? defaultTCPNoDelay_ : newSocket.getTcpNoDelay();
        newSocket.setTcpNoDelay(socketConfigurationData.getAttributeBooleanValue("tcpNoDelay", defaultTCPNoDelay_));
        // Same caching rule as tcpNoDelay: an unconfigured keepAlive default takes the value of
        // the first socket seen.
        defaultKeepAlive_ = defaultKeepAliveSet_ ? defaultKeepAlive_ : newSocket.getKeepAlive();
        newSocket.setKeepAlive(socketConfigurationData.getAttributeBooleanValue("keepAlive", defaultKeepAlive_));
    }

}
