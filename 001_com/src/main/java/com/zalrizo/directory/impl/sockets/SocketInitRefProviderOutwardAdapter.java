/*
 * Fetches an initial directory reference string from one of a list of configured provider
 * endpoints over a line-based socket protocol. The static factory builds parallel host and port
 * arrays from configuration. connect passes the inner ConnectAlgorithm to the directory reference
 * obtainer; that algorithm opens a socket, rotating through the endpoints on failure, and builds
 * the reader and writer. getInitialReference writes a four-line request, reads the reference and a
 * block of server properties, and retries while the reply is empty. The outer class and the inner
 * algorithm share currentHost_, attemptsPerInitRef_ and the socket fields.
 */
package com.zalrizo.directory.impl.sockets;

import com.zalrizo.directory.impl.IInitRefProviderOutwardAdapter;
import com.zalrizo.recovery.RecoverySystem;
import com.zalrizo.rmi.IConnectAlgorithm;
import com.zalrizo.rmi.IRMIReferenceObtainer;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketInitRefProviderOutwardAdapter implements IInitRefProviderOutwardAdapter
{
  /**
   * Parallel arrays: index i of both describes one provider endpoint, and currentHost_ selects the
   * one in use.
   */
  protected String[] hosts_;
  protected int[] ports_;
  
  protected int currentHost_;
  /**
   * Remaining connection rounds: negative means unlimited and zero means give up. It is set on
   * each connect call and decremented by ConnectAlgorithm.
   */
  protected int attemptsPerInitRef_;

  public static SocketInitRefProviderOutwardAdapter create(XMLData configList)
  {
    String host = configList.getAttributeStringValueSubst("initRefProviderHost", "localhost");
    int port = configList.getAttributeIntValueSubst("initRefProviderPort", -1);
    
    String[] hosts = null;
    int[] ports = null;
    
    int length = 0;
    int sz = 0;
    
    // The top-level attributes count as an entry only with a nonempty host and a positive port;
    // the port defaults to -1, so a missing port attribute excludes the entry.
    if(host != null && host.length() > 0 && port > 0) length = 1;
    
    XMLData ipList = configList.getDocumentPart("InitRefProviderList");
    ISizedIterator it = null;
    
    if(ipList != null)
    {
      it = ipList.getChildElements();
      if (it != null) sz = it.size();
    }
    
    // Example: one valid top-level pair plus two child elements gives arrays of length 3, with the
    // top-level pair at index 0 and the children at 1 and 2. Child entries are not validated, so
    // they may carry port -1.
    if(length + sz != 0)
    {
      hosts = new String[length + sz];
      ports = new int[length + sz];
      
      if(length != 0)
      {
        hosts[0] = host;
        ports[0] = port;
      }
      
      if (sz != 0)
      {
        int index = length;
        while (it.hasNext())
        {
          XMLData jt = (XMLData) it.next();
          hosts[index] = jt.getAttributeStringValueSubst("initRefProviderHost", "localhost");
          ports[index] = jt.getAttributeIntValueSubst("initRefProviderPort", -1);
          index++;
        }
      }
    }
    
    // When neither source yields an entry, no adapter is created and the caller gets null.
    if(hosts == null || hosts.length == 0) return null;
    return new SocketInitRefProviderOutwardAdapter(hosts, ports);
  }

  /**
   * Single-endpoint form, used by main.
   */
  private SocketInitRefProviderOutwardAdapter(String host, int port)
  {
    hosts_ = new String[1];
    ports_ = new int[1];
    hosts_[0] = host;
    ports_[0] = port;
    currentHost_ = 0;
  }
    
  public SocketInitRefProviderOutwardAdapter(String[] hosts, int[] ports)
  {
    // On empty or mismatched input it returns early and leaves hosts_ and ports_ null. The factory
    // always passes two arrays of equal, nonzero length.
    if(hosts == null || ports == null || hosts.length == 0 || ports.length == 0 || hosts.length != ports.length)
    {
      return;
    }
    
    // Copied element by element, so later changes to the caller's arrays do not reach the adapter.
    hosts_ = new String[hosts.length];
    ports_ = new int[hosts.length];
    
    currentHost_ = 0;
    for (int i = 0; i < hosts.length; i++)
    {
      hosts_[i] = hosts[i];
      ports_[i] = ports[i];
    }
  }
  
  public void connect() throws CannotConnectException
  {
    // -1 means reconnection rounds are not limited.
    connect(-1);
  }
    
  public void connect(int attemptsPerInitRef) throws CannotConnectException
  {
    // Kept in a field because ConnectAlgorithm reads and decrements it.
    attemptsPerInitRef_ = attemptsPerInitRef;
    IRMIReferenceObtainer dro = GlobalSystem.getDirectoryReferenceObtainer();
    // The algorithm is created on first use and reused on later connects.
    if(algorithm_ == null) algorithm_ = new ConnectAlgorithm();
    dro.connect(algorithm_);
  }

  public boolean isConnected()
  {
    // ConnectAlgorithm creates the streams only after the socket, so all three must be present.
    return (null != socket_ && reader_ != null && writer_ != null);
  }
  
  public void disconnect()
  {
    try
    {
      // If socket_ is already null, the resulting exception is caught and logged, and the fields
      // stay as they were.
      socket_.close();
      socket_ = null;
      reader_ = null;
      writer_ = null;
    }
    catch(Throwable xx)
    {
      GlobalSystem.getLogFacility().error().write(0, xx);
    }
  }

  public String getAdapterKind()
  {
    return "SOCKETS";
  }
  
  public String getInitialReference(XMLData params, int attemptsPerInitRef) throws CannotConnectException
  {
    try
    {
      // Connecting through connect(attemptsPerInitRef) also resets the attempt budget.
      if(!isConnected()) connect(attemptsPerInitRef);
      OutwardAdapterConfigProvider ocp = new OutwardAdapterConfigProvider(params); 
      return getInitialReference(ocp.getAdapterKind(), ocp.getAdapterName(), attemptsPerInitRef);
    }
    finally
    {
      // Runs even when the lookup throws, so each call of this overload ends with the socket
      // closed.
      disconnect();
    }
  }

  /**
   * Shared with the inner ConnectAlgorithm, which fills in socket_, reader_ and writer_.
   */
  protected IConnectAlgorithm algorithm_ = null;
  
  protected Socket socket_;
  protected BufferedReader reader_;
  protected PrintWriter writer_;
  private static final int reconnectIntervalMillis = 3000;

  public String getInitialReference(String adapterKind, String adapterName, int attemptsPerInitRef)
  {
    String reference = null;
    
    // Counts the extra queries allowed after the first empty reply.
    int attemptsLeft = attemptsPerInitRef;
    
    try
    {
      reference = queryInitialReference(adapterKind, adapterName);
      
      // An empty string means the reference is not yet available (it is also returned when the
      // streams are missing). A null reply means no answer or a refusal and ends the lookup
      // without retry.
      if (reference != null && reference.length() == 0)
      {
        GlobalSystem.getLogFacility().warning().write(
            "Initial directory reference for " + adapterKind + " with name " + adapterName + " not found, will try to reconnect each " + reconnectIntervalMillis/1000 + " sec ");
        
        // Example with attemptsPerInitRef 2: the checks 2>0 and 1>0 pass and 0>0 fails, so up to
        // three sleep-and-query rounds follow the first query. A negative value repeats until a
        // non-empty reply arrives.
        do
        {
          Thread.sleep(reconnectIntervalMillis);
          reference = queryInitialReference(adapterKind, adapterName);
        } while(reference != null && reference.length() == 0 &&
            (attemptsPerInitRef < 0 || attemptsLeft-- > 0));
      }
    }
    catch (Exception xx)
    {
      // Any exception, including an interrupt during the sleep, is logged. The last reference read
      // is then returned, which may be null or empty.
      GlobalSystem.getLogFacility().error().write(0, xx);
    }
    
    return reference;
  }

  private String queryInitialReference(String adapterKind, String adapterName) throws IOException
  {  
    // Without streams it returns "", which the caller treats as not found and keeps retrying.
    if(null == writer_ || null == reader_) return "";
    
    String reference = null;
    PrintWriter writer = writer_;
    BufferedReader reader = reader_;
    
    // The request is four lines: the recovery reference or a blank line, the numeric process id or
    // a blank line, the kind, and the name. The writer flushes on each println.
    if(null != RecoverySystem.getNotificationHandlerRegistry()) writer.println(RecoverySystem.getNotificationHandlerRegistry().getRecoveryRef());
    else writer.println();

    if(GlobalSystem.getProcessOperator() != null) writer.println(GlobalSystem.getProcessOperator().getNumericId());
    else writer.println();
    
    writer.println(adapterKind);
    writer.println(adapterName);
    
    // Blocks until the server sends a line.
    reference = reader.readLine();
    
    if(null == reference)
    {
      GlobalSystem.getLogFacility().error().write("Received empty response from " + InetAddress.getByName(hosts_[currentHost_]) + ':' + ports_[currentHost_] + ". Please check configuration.");
      return null;
    }
    else if(reference.equals("client refused"))
    {
      GlobalSystem.getLogFacility().error().write("Request refused by server on " + InetAddress.getByName(hosts_[currentHost_]) + ':' + ports_[currentHost_] + ". AppAdmin does not recognize client.");
      return null;
    }
    // The properties block follows only a usable reply. It is read even when not applied, so the
    // stream stays aligned for the next query.
    applyServerProperties(reader);
    return reference;
  }

  /**
   * Set after the first properties block; later blocks are read and discarded.
   */
  private boolean propertiesApplied = false;

  // Reads the name/value pairs sent by the server; they are applied as system properties only the first time.
  private void applyServerProperties(BufferedReader reader) throws IOException
  {
    // A count line, then one name line and one value line per property. A non-numeric count line
    // throws NumberFormatException.
    int p = Integer.parseInt(reader.readLine());
    for (int i = 0; i < p; i++)
    {
      String name = reader.readLine();
      String value = SocketInitRefProviderInwardAdapter.unmaskNullPropertyValue(reader.readLine());
      if(!propertiesApplied)
      {
        String v;
        // A null value clears the local property. v keeps the previous value, so the warning can
        // report what was replaced.
        if (value == null) {
          v = System.getProperty(name);
          System.clearProperty(name);
        } else {
          v = System.setProperty(name, value);
        }
        // Warns when the server value differs from the previous local one, including when the
        // property was not set locally.
        if(!UtilityFunctions.eq(value, v))
          GlobalSystem.getLogFacility().warning().write("Parameter \"" + name +  "\" had local value \"" + v + "\". Superseded by common value \"" + value + "\"");
      }
    }
    propertiesApplied = true;
  }

  public String getStringReference()
  {
    return hosts_[currentHost_] + ":" + ports_[currentHost_];
  }
  
  /**
   * Resolves the host through UtilityFunctions.getHostName; if resolution fails, the configured
   * host string is kept.
   */
  String initRefProviderAddress()
  {
    String host = hosts_[currentHost_];
    try
    {
      host = UtilityFunctions.getHostName(InetAddress.getByName(host));
    } catch (UnknownHostException e)
    {
      GlobalSystem.getLogFacility().error().write(e);
    }
    return host + ":" + ports_[currentHost_];
  }
  
  /**
   * Connects to localhost:11007, prints one lookup and waits for input on stdin before
   * disconnecting.
   */
  public static void main(String[] args)
  {
    SocketFactoryManager.initialize(XMLData.EMPTY_DOCUMENT);
    try
    {
      SocketInitRefProviderOutwardAdapter sicc = new SocketInitRefProviderOutwardAdapter("localhost", 11007);
      sicc.connect();
      String kind = "RMI";
      String name = "EMDirectory";
      System.err.println("reference for kind " + kind + " and name " + name + " is " + sicc.getInitialReference(kind, name, 2));
      System.in.read();
      sicc.disconnect();
    } catch (Exception e)
    {
      System.err.println(e);
    }
    System.exit(0);
  }

  /**
   * Inner (non-static) class, so it reads and updates the outer adapter's fields.
   */
  class ConnectAlgorithm implements IConnectAlgorithm
  {
    public synchronized void connect() throws CannotConnectException
    {
      try
      {
        try
        {
          // Each connect spends one attempt before the first try and throws at once when none
          // remain. A negative budget is never decremented.
          if(0 < attemptsPerInitRef_) attemptsPerInitRef_--;
          else if(0 == attemptsPerInitRef_) throw new CannotConnectException("Unable to obtain initial directory server reference.");
        
          socket_ = openSocket(hosts_[currentHost_], ports_[currentHost_]);
        }
        catch(IOException ex)
        {
          // If the first decrement used up the budget, the failure goes to the outer catch and
          // becomes a CannotConnectException.
          if(0 == attemptsPerInitRef_) throw ex;
          
          GlobalSystem.getLogFacility().warning().write("Remote Directory unavailable, will try to reconnect each " + reconnectIntervalMillis/1000 + " sec");
          
          // Each round sleeps 3 s, stops on shutdown or interrupt, and moves to the next host.
          // Wrapping past the last host costs one attempt.
          while(socket_ == null && 0 != attemptsPerInitRef_)
          {
            Thread.sleep(reconnectIntervalMillis);
            if(GlobalSystem.isUninitializing()) throw new CannotConnectException("System is uninitializing.");
            if (Thread.currentThread().isInterrupted()) throw new CannotConnectException("Connection attemps has been interruped");
            try
            {
              // currentHost_ keeps its value across calls, so the next connect starts from the
              // last host tried.
              currentHost_++;
              if(currentHost_ >= hosts_.length)
              {
                if(0 < attemptsPerInitRef_) attemptsPerInitRef_--;
                else if(0 == attemptsPerInitRef_) throw new CannotConnectException("Unable to obtain initial directory server reference.");
                
                currentHost_ = 0;
              }
              
              socket_ = openSocket(hosts_[currentHost_], ports_[currentHost_]);
            }
            catch(IOException ignore) {}
          }
        }
        
        // Publishes the resolved address of the endpoint that accepted the connection.
        GlobalSystem.setInitRefProviderAddress(initRefProviderAddress());
        reader_ = new BufferedReader(new InputStreamReader(socket_.getInputStream()));
        // Requests are written as ISO8859_1, while the reader uses the platform default charset.
        OutputStreamWriter out = new OutputStreamWriter(socket_.getOutputStream(), "ISO8859_1");
        writer_ = new PrintWriter(out, true);
      }
      catch(InterruptedException xx)
      {
        // Restores the interrupt flag before reporting the interruption.
        Thread.currentThread().interrupt();
        throw new CannotConnectException("Connection attemps has been interruped");
      }
      catch(Exception xx)
      {
        // Any other failure is logged and reported with the endpoint current at that moment.
        GlobalSystem.getLogFacility().error().write(0, xx);  
        throw new CannotConnectException("Cannot reach directory initial reference connector server on " 
            + hosts_[currentHost_] + ":" + ports_[currentHost_]);
      }
    }

    private Socket openSocket(String ohost, int oport) throws UnknownHostException, IOException
    {
      Socket socket = null;
      InetAddress server;
      try
      {
        server = InetAddress.getByName(ohost);
      }
      catch (UnknownHostException ex)
      {
        GlobalSystem.getLogFacility().warning().write("Failed to resolve remote Directory host " + ohost);
        throw ex;
      }
      GlobalSystem.getLogFacility().warning().write("Connecting to remote Directory through " + server + ':' + oport + "...");
      
      // Binds to the local host from GlobalSystem with port 0, so the system picks the local port.
      socket = SocketFactoryManager.createClientSocket(server, oport, GlobalSystem.getLocalHost(), 0);
      return socket;
    }
  }
}
