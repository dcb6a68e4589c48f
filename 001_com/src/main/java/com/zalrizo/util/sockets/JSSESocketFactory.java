/*
 * Builds one TLS context from the configuration's KeyStore and TrustStore parts when the factory
 * is constructed, then uses it for every client and server socket the factory makes. Client
 * sockets get socket parameters and cipher suites, then run a handshake under their own read
 * timeout, and can be checked against an expected server subject name. Server sockets get socket
 * parameters, cipher suites and the client-authentication flag. For each call, that call's
 * configuration attributes override the defaults the constructor stored in the fields. The
 * platform socket factories are fetched from the context on first use and then reused.
 */
package com.zalrizo.util.sockets;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.crypt.CryptUtilities;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class JSSESocketFactory extends AbstractSocketFactory implements ISocketFactory
{
    public final static String DEFAULT_CYPHER = "TLS_RSA_WITH_AES_128_CBC_SHA";
    /**
     * Built from the cipher suites the default TLS context reports, so it is empty if that lookup
     * failed when JSSESocketUtils was loaded.
     */
    public final static String[] KNOWN_CIPHER_SUITS = JSSESocketUtils.SUPPORTED_CIPHER_SUITES.toArray(new String[0]);

    /**
     * Set once by the constructor; both cached socket factories below come from it.
     */
    protected SSLContext SSLcontext_ = null;

    /**
     * Fallback for server sockets when a call's configuration gives no value; the constructor
     * replaces it with what getNeedClientAuth reads from the SocketParameters part, with true as
     * the default.
     */
    protected boolean needClientAuth_ = true;

    /**
     * Cipher suites enabled when a call's configuration names none; the constructor falls back to
     * the single DEFAULT_CIPHER_SUITE.
     */
    protected String[] suits_ = null;
    protected SSLSocketFactory socketFactory_ = null;
    protected SSLServerSocketFactory serverSocketFactory_ = null;
    protected int port_ = 0;
    protected String hostAddr_ = "localhost";

    JSSESocketFactory(XMLData socketData)
    {
        super(socketData);
        // getSSLContext logs and rethrows any failure, so a bad key password, provider or protocol
        // stops construction with its original cause.
        SSLcontext_ = getSSLContext(socketData, socketData.getAttributeStringValue("protocolType", JSSESocketUtils.DEFAULT_PROTOCOL));
        XMLData socketParameters = socketData.getDocumentPart("SocketParameters");
        // The suites and client-auth flag read here become the fallbacks that createSocket and
        // createServerSocket pass to the same getters along with each call's own configuration.
        suits_ = getCipherSuits(socketParameters, new String[]{JSSESocketUtils.DEFAULT_CIPHER_SUITE});
        needClientAuth_ = getNeedClientAuth(socketParameters, true);
    }

    public javax.net.ssl.SSLContext getSSLContext(){ return SSLcontext_; }
    
    /**
     * Method createSocket
     * @param socketData XMLData
     * @return Socket
     * @throws IOException
     */
    @Override
    public Socket createSocket(XMLData socketData) throws IOException {
        if (null == socketFactory_)
        {
            // Fetched on the first call and cached, so later calls reuse the same factory from the
            // one context.
            socketFactory_ = SSLcontext_.getSocketFactory();
        }

        // Passing both remote and local addresses makes the factory connect right away, so
        // everything below runs on an already connected socket.
        SSLSocket result = (SSLSocket)
                socketFactory_.createSocket(
                        getRemoteHost(socketData, defaultRemoteHost_),
                        getRemotePort(socketData, defaultRemotePort_),
                        getLocalHost(socketData, defaultLocalHost_),
                        getLocalPort(socketData, defaultLocalPort_)
                    );

        // Stays false unless every step below succeeds; the finally block then closes the socket,
        // so a failed handshake or name check does not leave an open connection.
        boolean isOk = false;
        try {
            setSocketParameters(result, socketData, false);
            // Suites must be enabled before startHandshake because the handshake negotiates from
            // this list; the call's own configuration wins over suits_.
            result.setEnabledCipherSuites(getCipherSuits(socketData, suits_));
            startHandshake(result, socketData);
            String serverDistinguishedName = socketData.getAttributeStringValue("serverDistinguishedName", null);
            if (null != serverDistinguishedName) {
                // Index 0 is the peer's own certificate. The check is exact string equality, so an
                // expected "CN=a,O=b" against an actual "CN=c,O=b" logs an error, throws
                // IOException, and the finally block closes the socket. Differences only in
                // spacing or order also fail.
                X509Certificate[] serverDNs = (X509Certificate[])result.getSession().getPeerCertificates();
                if (!serverDistinguishedName.equals(serverDNs[0].getSubjectDN().getName())){
                    String warning = "Security problem. Server name is: " +
                            serverDNs[0].getSubjectDN().getName() + "; must be:" + serverDistinguishedName;
                    GlobalSystem.getLogFacility().error().write(warning);
                    throw new IOException(warning);
                }
            }
            isOk = true;
        } finally {
            if (!isOk)
                result.close();
        }
        return result;
    }

    /**
     * Swaps in the handshake read timeout just for the handshake. For example, a socket with
     * timeout 0 (unlimited) and the default 50000 gets at most 50 s per handshake read, then goes
     * back to 0 for normal traffic.
     */
    public void startHandshake(SSLSocket socket, XMLData cfg) throws IOException {
        int savedSoTimeout = socket.getSoTimeout();
        int newSoTimeout = getHandshakeSoTimeout(cfg, defaultHandshakeSoTimeout_);
        GlobalSystem.getLogFacility().debug().write("SSL handshake", "enter SoTimeout="+newSoTimeout);
        socket.setSoTimeout(newSoTimeout);
        long start = System.nanoTime();
        boolean handshakeDone = false;
        try {
            socket.startHandshake();
            handshakeDone = true;
        } finally {
            // Nanoseconds divided by 1e6 give milliseconds, so 12,500,000 ns is logged as 12.5.
            long duration = System.nanoTime() - start;
            GlobalSystem.getLogFacility().debug().write("SSL handshake",
                    "leave SoTimeout="+savedSoTimeout+"; duration(ms)="+duration/1e6);
            try {
                // The saved timeout is restored even after a failed handshake, so callers never
                // keep the handshake value.
                socket.setSoTimeout(savedSoTimeout);
            } catch (Throwable e){
                // a failed handshake keeps its own exception
                if (handshakeDone) {
                    throw e;
                }
            }
        }
    }

    /**
     * Method createServerSocket
     * @param socketData XMLData
     * @return ServerSocket
     * @throws IOException
     */
    @Override
    public ServerSocket createServerSocket(XMLData socketData) throws IOException {
        if (null == serverSocketFactory_)
            serverSocketFactory_ = SSLcontext_.getServerSocketFactory();

        SSLServerSocket result = (SSLServerSocket)
                serverSocketFactory_.createServerSocket(
                        getServerPort(socketData, defaultServerPort_),
                        getServerBacklog(socketData, defaultServerBackLog_),
                        getServerHost(socketData, defaultServerHost_)
                );

        setServerSocketParameters(result, socketData);
        // The call's needClientAuth attribute overrides the constructor default; when true, a
        // client that presents no certificate fails the handshake.
        result.setNeedClientAuth(getNeedClientAuth(socketData, needClientAuth_));
        result.setEnabledCipherSuites(getCipherSuits(socketData, suits_));
        return result;
    }

    /**
     * Get SSL context.
     * @param socketData pair's XMLData
     * @return context
     */
    protected SSLContext getSSLContext
            (
            XMLData socketData,
            String defaultProtocol
            )
    {
        SSLContext result = null;
        try
        {
            // Each stays null when its store part is absent or getKeyStore returns null, and
            // SSLContext.init then uses the default managers for that side.
            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;

            // These are factory-wide defaults; a KeyStore or TrustStore part's own attributes
            // override them. kmfProvider also selects the SSLContext implementation below.
            String kmfDefaultAlgorithm = socketData.getAttributeStringValue("keyManagerFactoryAlgorithm", "SunX509");
            String tmfDefaultAlgorithm = socketData.getAttributeStringValue("trustManagerFactoryAlgorithm", "SunX509");
            String kmfProvider = socketData.getAttributeStringValue("sslProvider", "SunJSSE");

            XMLData keyStoreData = socketData.getDocumentPart("KeyStore");
            if (keyStoreData != null)
            {
                KeyStore keyStore = SocketFactoryManager.getKeyStore(keyStoreData);
                if (keyStore != null)
                {
                    // keyPassword is preferred, with keystorePassword as the fallback. The value
                    // is decrypted if stored encrypted and is used by kmf.init to recover the
                    // private keys.
                    String keystorePassword = keyStoreData.getAttributeStringValue("keyPassword", keyStoreData.getAttributeStringValue("keystorePassword"));
                    char[] keystorePass = CryptUtilities.decryptIfEncrypted(keystorePassword).toCharArray();
                    String keyStoreProvider = keyStoreData.getAttributeStringValue("sslProvider", kmfProvider);
                    String kmfAlgorithm = keyStoreData.getAttributeStringValue("keyManagerFactoryAlgorithm", kmfDefaultAlgorithm);
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmfAlgorithm, keyStoreProvider);
                    kmf.init(keyStore, keystorePass);
                    keyManagers = kmf.getKeyManagers();
                }
            }

            XMLData trustStoreData = socketData.getDocumentPart("TrustStore");
            if (trustStoreData != null)
            {
                KeyStore trustStore = SocketFactoryManager.getKeyStore(trustStoreData);

                if (trustStore != null)
                {
                    String trustStoreProvider = trustStoreData.getAttributeStringValue("sslProvider", kmfProvider);
                    String tmfAlgorithm = trustStoreData.getAttributeStringValue("trustManagerFactoryAlgorithm", tmfDefaultAlgorithm);
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm, trustStoreProvider);
                    tmf.init(trustStore);
                    trustManagers = tmf.getTrustManagers();
                }
            }

            // Comes from the constructor's protocolType attribute, which defaults to TLSv1.2.
            String securityProtocol = defaultProtocol;
            result = SSLContext.getInstance(securityProtocol, kmfProvider);
            // A null SecureRandom lets the context use its default randomness source.
            result.init(keyManagers, trustManagers, null);
        }
        catch (Exception e) {
            GlobalSystem.getLogFacility().error().write(new Object[]{"Exception in JSSESocketFactory.getSSLContext()", e});
            throw new IllegalStateException("Cannot create SSL context", e);
        }
        return result;
    }

    protected int getHandshakeSoTimeout(XMLData socketData, int defaultVal) {
        // The value is in milliseconds and goes to setSoTimeout, where 0 means handshake reads
        // wait without limit.
        return socketData.getAttributeIntegerValue("handshakeSoTimeout", defaultVal);
    }

    /**
     * 50000 ms, that is 50 s, used when the configuration has no handshakeSoTimeout.
     */
    protected int defaultHandshakeSoTimeout_ = 50000;
}
