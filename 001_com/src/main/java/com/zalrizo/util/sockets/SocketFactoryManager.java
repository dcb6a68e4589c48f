/*
 * Keeps a static registry of socket factories by name and one shared SocketPool through which
 * every socket-creating method here builds its sockets. initialize reads configuration in a fixed
 * order: pool, listed factories, a guaranteed plain factory, an optional RMI factory class, a
 * pooled RMI factory, an optional gateway, then the connect timeout. Names missing from the
 * registry are resolved on demand from the global config by getSocketFactory and cached. Each
 * create method builds an anonymous IInternalSocketFactory, and the pool calls it with a port.
 * Each socket it returns is wrapped with the pool's state listener when one exists. The pool must
 * exist, through initialize or initializeSocketPool, before any create method runs, because those
 * methods dereference socketPool.
 */
package com.zalrizo.util.sockets;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.rmi.RMIPooledSocketFactory;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.crypt.CryptUtilities;
import com.zalrizo.util.sockets.gateway.ISocketGateway;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPath;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSocket;

public class SocketFactoryManager
{
  
  public static final String SOCKET_FACTORY_LIST = "SocketFactoryList";
  public static final String RMI_SOCKET_FACTORY = "RMISocketFactory";
  public static final String SOCKET_FACTORY = "SocketFactory";
  public static final String CFG_NAME = "name";
  public static final String FACTORY_NAME = "socketFactoryName";
  public static final String SOCKET_PARAMETERS = "SocketParameters";
  public static final String SOCKET_GATEWAY = "SocketGateway";
  public static final String FACTORY_IMPLEMENTATION = "implementation";
  public static final String PLAIN_SOCKET_IMPLEMENTATION = "StandardSocket";
  public static final String JSSE_IMPLEMENTATION_VALUE = "SunJSSE";
  public static final String NIO_IMPLEMENTATION_VALUE = "NIOSocket";
  public static final String PROTOCOL = "protocolType";
  public static final String SSLv3_VALUE = "SSLv3";
  public static final String KEYSTORE = "KeyStore";
  public static final String TRUSTSTORE = "TrustStore";

  public static final String KEYSTORE_RESOURCE = "keystoreResource";
  public static final String KEYSTORE_PASSWORD = "keystorePassword";
  public static final String KEY_PASSWORD = "keyPassword";
  public static final String KEYSTORE_TYPE = "keystoreType";
  public static final String KEYSTORE_PROVIDER = "keystoreProvider";
  public static final String SUN_KEYSTORE_PROVIDER = "SUN";
  public static final String JKS_KEYSTORE_TYPE = "JKS";
  public static final String PKCS12_KEYSTORE_TYPE = "PKCS12";
  public static final String HOST_ADDR = "address";
  public static final String PORT = "port";
  public static final String CIPHER_SUITS = "cipherSuites";
  public static final String NEED_CLIENT_AUTH = "needClientAuthentication";
  public static final String SERVER_DISTINGUISHED_NAME = "serverDistinguishedName";
  public static final String AUTHORIZED_CLIENT = "AuthorizedClient";
  public static final String DISTINGUISHED_NAME = "distinguishedName";
  public static final String SSL_PROVIDER = "sslProvider";
  public static final String KEY_MANAGER_FACTORY_ALGORITHM = "keyManagerFactoryAlgorithm";
  public static final String TRUST_MANAGER_FACTORY_ALGORITHM = "trustManagerFactoryAlgorithm";
  public static final String SUN_KEY_MANAGER_FACTORY_ALGORITHM = "SunX509";
  public static final String SUN_TRUST_MANAGER_FACTORY_ALGORITHM = "SunX509";
  public static final String TIMEOUT = "timeout";
  /**
   * Root element of the path getSocketFactory uses to find a factory's description in the global
   * config.
   */
  private static final XMLDataPathElement socketFactoryListPath = new XMLDataPathElement(SOCKET_FACTORY_LIST);
  /**
   * Lookups and lazy inserts go through the synchronized methods isSocketFactoryRegistered and
   * getSocketFactory(String).
   */
  private static Map<String, ISocketFactory> socketFactoriesByName = new HashMap<String, ISocketFactory>();
  private static SocketPool socketPool;
  private static ISocketStateListener socketStateListener;

  /**
   * This value is 0 until initialize sets it. Only the address-based createClientSocket uses it.
   */
  private static int connectTimeoutMillis;

  public static void initialize(XMLData data)
  {
    // The pool is set up first so the RMI check further down can see whether a pool exists.
    initializeSocketPool(data);
    XMLData socketFactoryList = data.getDocumentPart(SOCKET_FACTORY_LIST, false);

    if (null != socketFactoryList)
    {
      Iterator socketFactories = socketFactoryList.getDocumentPartsByTagName(SOCKET_FACTORY);
      while (null != socketFactories && socketFactories.hasNext())
      {
        XMLData socketFactoryData = (XMLData) socketFactories.next();
        ISocketFactory factory = createSocketFactory(socketFactoryData);
        // A factory element without a socketFactoryName attribute is still constructed, but it is
        // not kept in the registry.
        String key = socketFactoryData.getAttributeStringValue(FACTORY_NAME, null);
        if (null != key)
        {
          socketFactoriesByName.put(key, factory);
        }
      }
    }

    // The plain factory is guaranteed to exist, so a missing or null factory name resolves without
    // any config. A listed factory registered under the same name takes its place.
    if (!socketFactoriesByName.containsKey(PLAIN_SOCKET_IMPLEMENTATION))
    {
      socketFactoriesByName.put(PLAIN_SOCKET_IMPLEMENTATION, new PlainSocketFactory());
    }

    XMLData rmiSocketFactoryData = data.getDocumentPart(RMI_SOCKET_FACTORY, false);

    if (null != rmiSocketFactoryData)
    {
      // The instantiated object is not kept here. Only its construction with the RMISocketFactory
      // element runs.
      UtilityFunctions.instantiateObject(
          rmiSocketFactoryData.getAttributeStringValue(FACTORY_IMPLEMENTATION),
          new Class[]
          { XMLData.class },
          new Object[]
          { rmiSocketFactoryData });
    }

    // The pooled RMI factory is installed only when a pool exists and no non-default RMI socket
    // factory is already set, so a factory that is already in place is left alone. Failures are
    // logged and do not stop the rest of initialization.
    if (null != socketPool
        && (null == RMISocketFactory.getSocketFactory() || RMISocketFactory.getSocketFactory() == RMISocketFactory.getDefaultSocketFactory()))
    {
      try
      {
        RMIPooledSocketFactory.initialize(data);
      }
      catch (BadConfigInfoException | IOException e)
      {
        if (null != GlobalSystem.getLogFacility())
        {
          GlobalSystem.getLogFacility().error().write(e);
        }
        else
        {
          e.printStackTrace(System.err);
        }
      }
    }

    XMLData socketGatewayData = data.getDocumentPart(SOCKET_GATEWAY, false);

    if (null != socketGatewayData)
    {
      // The gateway class comes from the element's implementation attribute. If instantiation
      // gives null, the gateway is skipped.
      ISocketGateway gateway = (ISocketGateway) UtilityFunctions.instantiateObject(
          socketGatewayData.getAttributeStringValue(FACTORY_IMPLEMENTATION));

      if (null != gateway)
      {
        gateway.initialize(socketGatewayData);
      }
    }
    final String connectStr = System.getProperty("socketConnectTimeoutMillis", null);
    // Example: -DsocketConnectTimeoutMillis=500 gives 500, and leaving the property unset gives
    // 3000. A non-numeric value makes Integer.valueOf throw NumberFormatException.
    connectTimeoutMillis = connectStr != null ? Integer.valueOf(connectStr) : 3000;
    GlobalSystem.getLogFacility().debug().write("Socket connect timeout is " + connectTimeoutMillis + " millis.");
  }

  /**
   * Only the first call creates the pool and captures its listener. Later calls ignore their data.
   */
  public static synchronized void initializeSocketPool(XMLData socketPoolData)
  {
    if (socketPool == null)
    {
      socketPool = new SocketPool(socketPoolData);
      socketStateListener = socketPool.getSocketStateListener();
    }
  }

  /**
   * Registration needs the pool to exist already.
   */
  public static void registerSocketPoolInDiagnosticCenter()
  {
    if(GlobalSystem.getDiagnosticsCenter() != null)
    {
      GlobalSystem.getDiagnosticsCenter().registerDiagnosable(socketPool);
    }
    else
    {
      GlobalSystem.getLogFacility().warning().write("Cannot register SocketPool in diagnostic center");
    }
  }
  /**
   * The pool chooses a port and calls createSocket with it. That port is written into socketCfg as
   * the local port, the configured factory builds the socket, and the finally block restores the
   * original value. Because of this, socketCfg is changed for the length of the call. The pool's
   * starting port is the configured local port, or 0 if none is set.
   */
  public static Socket createClientSocket(final XMLData socketCfg) throws IOException
  {
    final ISocketFactory factory = getSocketFactory(socketCfg);
    SocketPool.IInternalSocketFactory socketFactory =
        new SocketPool.IInternalSocketFactory<Socket>()
        {
          public Socket createSocket(int serverPort) throws IOException
          {
            // The sentinel -2 separates "no local port configured" from any real port value,
            // including 0. That way the finally block knows whether to restore the old value or
            // clear the attribute.
            int originalPort = SocketUtils.getLocalPort(socketCfg, -2);
            try
            {
              SocketUtils.setLocalPort(socketCfg, serverPort);
              Socket socket = factory.createSocket(socketCfg);

              if (socketStateListener != null)
              {
                socket = SocketWrapperUtils.wrapSocket(socket, socketStateListener);
              }

              return socket;
            }
            finally
            {
              if (originalPort != -2)
              {
                SocketUtils.setLocalPort(socketCfg, originalPort);
              }
              else
              {
                SocketUtils.clearLocalPort(socketCfg);
              }
            }
          }

          public String getRemoteHost()
          {
            // When the config has no clientRemoteAddress attribute, this reports "unknown".
            return socketCfg.getAttributeStringValue("clientRemoteAddress", "unknown");
          }

          public String getSocketInfo(int localPort)
          {
            return "Client socket: [" + socketCfg.stringValue() + "]";
          }
        };

    int localPort = SocketUtils.getLocalPort(socketCfg, 0);

    return (Socket) socketPool.createSocket(socketFactory, localPort);
  }

  public static Socket createClientSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort)
      throws IOException
  {
    SocketPool.IInternalSocketFactory socketFactory =
        new SocketPool.IInternalSocketFactory<Socket>()
        {
          // This parameter shadows the outer localPort, so the port the pool chooses is the one
          // that gets bound. The connection attempt is limited by connectTimeoutMillis.
          public Socket createSocket(int localPort) throws IOException
          {
            Socket socket = TimeoutSocketFactory.createSocket(address, port, localAddress, localPort, connectTimeoutMillis);

            if (socketStateListener != null)
            {
              socket = SocketWrapperUtils.wrapSocket(socket, socketStateListener);
            }

            return socket;
          }

          public String getRemoteHost()
          {
            return address.toString();
          }

          public String getSocketInfo(int remotePort)
          {
            return "Client socket: [local: "
                + localAddress + ":" + localPort + ", remote: " + address + ":" + remotePort + "]";
          }
        };

    return (Socket) socketPool.createSocket(socketFactory, localPort);
  }

  /**
   * Works like the config-based client method, but swaps the server port attribute instead of the
   * local port.
   */
  public static ServerSocket createServerSocket(final XMLData socketCfg) throws IOException
  {
    final ISocketFactory factory = getSocketFactory(socketCfg);
    SocketPool.IInternalSocketFactory socketFactory =
        new SocketPool.IInternalSocketFactory<ServerSocket>()
        {
          public ServerSocket createSocket(int serverPort) throws IOException
          {
            int originalPort = SocketUtils.getServerPort(socketCfg, -2);
            try
            {
              SocketUtils.setServerPort(socketCfg, serverPort);
              ServerSocket serverSocket = factory.createServerSocket(socketCfg);

              if (socketStateListener != null)
              {
                serverSocket = SocketWrapperUtils.wrapSocket(serverSocket, socketStateListener);
              }

              return serverSocket;
            }
            finally
            {
              if (originalPort != -2)
              {
                SocketUtils.setServerPort(socketCfg, originalPort);
              }
              else
              {
                SocketUtils.clearServerPort(socketCfg);
              }
            }
          }

          public String getRemoteHost()
          {
            // Server sockets have no remote peer, so no remote host is reported.
            return null;
          }

          public String getSocketInfo(int localPort)
          {
            return "Server socket: [" + socketCfg.stringValue() + "]";
          }
        };

    int localPort = SocketUtils.getServerPort(socketCfg, 0);
    return (ServerSocket) socketPool.createSocket(socketFactory, localPort);
  }

  public static ServerSocket createServerSocket(final int port, final int backLog,  final InetAddress address) throws IOException
  {
    SocketPool.IInternalSocketFactory socketFactory =
        new SocketPool.IInternalSocketFactory<ServerSocket>()
        {
          public ServerSocket createSocket(int localPort) throws IOException
          {
            // The ServerSocket constructor binds right away to the pool-chosen port on the given
            // address, with the given backlog.
            ServerSocket serverSocket = new ServerSocket(localPort, backLog, address);

            if (socketStateListener != null)
            {
              serverSocket = SocketWrapperUtils.wrapSocket(serverSocket, socketStateListener);
            }

            return serverSocket;
          }

          public String getRemoteHost()
          {
            return null;
          }

          public String getSocketInfo(int localPort)
          {
            return "Server socket: [local: " + address + ":" + localPort + "]";
          }
        };

    return (ServerSocket) socketPool.createSocket(socketFactory, port);
  }

  /**
   * Applies factory-specific settings to a socket returned by accept. The factory is chosen by the
   * socketFactoryName attribute of socketData.
   */
  public static void setAcceptedSocketParameters(Socket socket, XMLData socketData) throws IOException
  {
    ISocketFactory factory = getSocketFactory(socketData);
    factory.setAcceptedSocketParameters(socket, socketData);
  }

  /**
   * The password is decrypted first if it is stored encrypted. The keystore type defaults to JKS
   * and the provider to SUN. Any failure, including a missing resource attribute or a wrong
   * password, is logged and gives null instead of an exception.
   */
  public static KeyStore getKeyStore(XMLData keyStoreData)
  {
    try
    {
      String resource = keyStoreData.getAttributeStringValue(SocketFactoryManager.KEYSTORE_RESOURCE);
      char[] keystorePassword = CryptUtilities.decryptIfEncrypted
          (keyStoreData.getAttributeStringValue(SocketFactoryManager.KEYSTORE_PASSWORD)).toCharArray();

      KeyStore keyStore = KeyStore.getInstance(keyStoreData.getAttributeStringValue(
          SocketFactoryManager.KEYSTORE_TYPE, SocketFactoryManager.JKS_KEYSTORE_TYPE),
                                               keyStoreData.getAttributeStringValue(
                                                   SocketFactoryManager.KEYSTORE_PROVIDER, SocketFactoryManager.SUN_KEYSTORE_PROVIDER));
      // The resource name is looked up in the directory first, and only when the directory system
      // is initialized. Otherwise, or if retrieval gives null, the name is treated as a file path.
      if (DirectorySystem.isInitialized() && SimpleDirectoryAccess.containsResource(resource))
      {
        IDirectoryResource directoryResource = SimpleDirectoryAccess.retrieveResource(resource);
        if (directoryResource != null)
        {
          keyStore.load(new ByteArrayInputStream(directoryResource.getDirectoryValue()), keystorePassword);
        }
        else
        {
          keyStore.load(new FileInputStream(resource), keystorePassword);
        }
      }
      else
      {
        keyStore.load(new FileInputStream(resource), keystorePassword);
      }
      return keyStore;
    }
    catch (Exception e)
    {
      GlobalSystem.getLogFacility().error().write(e);
      return null;
    }
  }

  public static synchronized boolean isSocketFactoryRegistered(String name)
  {
    return socketFactoriesByName.containsKey(name);
  }

  /**
   * A null name means the plain factory. A name missing from the registry is looked up in the
   * global config as a SocketFactory element under SocketFactoryList whose name attribute matches.
   * initialize, by contrast, registers factories under their socketFactoryName attribute.
   */
  public static synchronized ISocketFactory getSocketFactory(String socketFactoryName)
  {
    if (null == socketFactoryName)
    {
      socketFactoryName = PLAIN_SOCKET_IMPLEMENTATION;
    }

    ISocketFactory factory = socketFactoriesByName.get(socketFactoryName);

    if (null == factory)
    {
      if (null == GlobalSystem.getConfigData())
      {
        // With no global config there is nothing to build from, so the unknown name is rejected.
        throw new IllegalArgumentException(socketFactoryName + " is an unknown socket factory.");
      }

      XMLDataPath xmlDataPath =
          new XMLDataPath(socketFactoryListPath,
                          new XMLDataPathElement(SOCKET_FACTORY, CFG_NAME, socketFactoryName));
      XMLData socketFactoryData = GlobalSystem.getConfigData().getDocumentPart(xmlDataPath);
      if (null != socketFactoryData)
      {
        factory = createSocketFactory(socketFactoryData);
        socketFactoriesByName.put(socketFactoryName, factory);
        GlobalSystem.getLogFacility().debug().write("New socket factory created ", socketFactoryName);
      }
      else
      {
        String msg = "Socket factory description not found: " + socketFactoryName;
        GlobalSystem.getLogFacility().error().write(msg);
        // BadConfigInfoException is unchecked here, since this method declares no checked
        // exceptions. The message is logged before it is thrown.
        throw new BadConfigInfoException(msg);
      }
    }

    return factory;
  }

  /**
   * A missing implementation attribute selects the plain factory. Any value other than the two
   * built-in names is treated as a class name and instantiated with a constructor that takes the
   * XMLData.
   */
  protected static ISocketFactory createSocketFactory(XMLData socketFactoryData)
  {
    final String implementation = socketFactoryData.getAttributeStringValue(FACTORY_IMPLEMENTATION, PLAIN_SOCKET_IMPLEMENTATION);

    switch (implementation)
    {
      case JSSE_IMPLEMENTATION_VALUE:
        return new JSSESocketFactory(socketFactoryData);

      case PLAIN_SOCKET_IMPLEMENTATION:
        return new PlainSocketFactory(socketFactoryData);

      default:
        return (ISocketFactory) UtilityFunctions.instantiateObject(
            implementation,
            new Class[]
            { XMLData.class },
            new Object[]
            { socketFactoryData });
    }
  }

  protected static ISocketFactory getSocketFactory(XMLData socketData) throws IOException
  {
    // A socket config without socketFactoryName uses the plain factory.
    String name = socketData.getAttributeStringValue(FACTORY_NAME, PLAIN_SOCKET_IMPLEMENTATION);
    return getSocketFactory(name);
  }

  /**
   * A handshake is started only when the socket is an SSLSocket and the configured factory is the
   * JSSE one. Otherwise nothing happens.
   */
  public static void startHandshakeIfNecessary(Socket socket, XMLData socketData) throws IOException
  {
    if (socket instanceof SSLSocket)
    {
      ISocketFactory socketFactory = getSocketFactory(socketData);
      if (socketFactory instanceof JSSESocketFactory)
      {
        JSSESocketFactory sslSocketFactory = (JSSESocketFactory) socketFactory;
        sslSocketFactory.startHandshake((SSLSocket) socket, socketData);
      }
    }
  }
}
