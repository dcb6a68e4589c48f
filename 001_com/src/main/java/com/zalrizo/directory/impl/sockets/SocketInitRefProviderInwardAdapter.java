package com.zalrizo.directory.impl.sockets;

import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.impl.FileDirectory;
import com.zalrizo.directory.impl.IDirectoryBackend;
import com.zalrizo.directory.impl.IInitRefProvider;
import com.zalrizo.directory.impl.IInitRefProviderInwardAdapter;
import com.zalrizo.directory.impl.InitRefProvider;
import com.zalrizo.directory.impl.rmi.RMIInwardFileDirectoryAdapter;
import com.zalrizo.recovery.RecoverySystem;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public class SocketInitRefProviderInwardAdapter implements IInitRefProviderInwardAdapter {
	public final static String CFG_CONNECTION_BACKLOG_SIZE = "backlogSize";
	
	public final static String CFG_ACCEPT_COMMANDS = "acceptCommands";
	public final static String CFG_COMMANDS_HANDLER_IMPL_CLASS = "commandsHandlerImplClass";
	
	public final static String CLIENT_REFUSED_ANSWER = "client refused";
	
	public final static String EXECUTE_COMMAND_REQUEST = "executeCommand";
	
	private HashMap<String, String> commonProperties = new HashMap();
	
	/**
	 * Creates new directory initial reference sockets server if there is no other directory server in same port configured
	 * 
	 * @param xmlData xml configuration
	 * @return new directory initial reference server instance
	 */
	public static SocketInitRefProviderInwardAdapter create(XMLData xmlData) {
		return create(xmlData, null);
	}
	
	/**
	 * Creates new directory initial reference sockets server if there is no other directory server in same port configured
	 * 
	 * @param xmlData xml configuration
	 * @param initRefProvider inner initial reference provider to use
	 * @return new directory initial reference server instance
	 */
	public static SocketInitRefProviderInwardAdapter create(XMLData xmlData, IInitRefProvider initRefProvider)
	{
		int port = -1;
		SocketInitRefProviderInwardAdapter retVal = null;
		
		// Environment variables are substituted before parsing. An empty or non-numeric value
		// fails with IllegalStateException.
		String portStrValue = xmlData.getAttributeStringValue( "port", "" );
		try {
			portStrValue = com.zalrizo.util.UtilityFunctions.substituteEnvironmentVariables(portStrValue);
			port = Integer.valueOf(portStrValue);
		}
		catch( NumberFormatException e ) {
			throw new IllegalStateException("Wrong configuration for directory initial reference provider port: " + portStrValue);
		}
		catch( ParseException e ) {
			throw new IllegalStateException("Wrong configuration for directory initial reference provider port: " + portStrValue);
		}
		
		// The host is optional. If it is missing or cannot be resolved,
		// GlobalSystem.getLocalHost() is used.
		String hostStrValue = xmlData.getAttributeStringValue( "host", null );
		if( hostStrValue != null ) {
			try {
				hostStrValue = com.zalrizo.util.UtilityFunctions.substituteEnvironmentVariables(hostStrValue);
			} catch (ParseException e) {
				new IllegalStateException("Wrong configuration for directory initial reference provider host: " + hostStrValue + ". This host's name will be used.").printStackTrace();
				hostStrValue = null;
			}
		}

		try {
			InetAddress host = null;
			try {
				if (null != hostStrValue) {
					host = InetAddress.getByName(hostStrValue);
				}
			} catch (UnknownHostException e) {
				GlobalSystem.getLogFacility().warning().write(e);
			}
			if (null == host) {
				host = GlobalSystem.getLocalHost();
			}
			
			// Any non-null answer, including an irresponsive endpoint, counts as the port being
			// taken. Only a failed connection counts as free.
			String otherServiceName = getServiceNameIfInstalled(host, port);
			if (otherServiceName != null) {
				throw new IllegalStateException(otherServiceName + " is already running on " + host + ":" + port);
			}
			
			// init a socket server now
			retVal = new SocketInitRefProviderInwardAdapter(((initRefProvider==null)?(new InitRefProvider()):initRefProvider), port, host, xmlData);

			// publish the host and port of the initial reference provider as system properties
			if (host == null) {
				host = InetAddress.getLocalHost();
			}
			// Publishes the lowercase canonical host name so other code can read where the
			// provider listens.
			System.setProperty("initRefProviderHost", host.getCanonicalHostName().toLowerCase());
			System.setProperty("initRefProviderPort", String.valueOf(port));

			GlobalSystem.getLogFacility().debug().write(0, "Initial reference provider for directory was setup successfully on " + host + ":" + port + ".");
		}
		catch (Exception e) {
			// Every failure, including a busy port, is wrapped with only its message. The cause is
			// not chained.
			throw new IllegalStateException("Fail to setup initial directory reference provider. Reason: " + e.getMessage());
		}
		
		return retVal;
	}
	
	/**
	 * Creates new directory initial reference sockets server
	 * 
	 * @param provider initial reference provider to use
	 * @param port port to use
	 * @param host host to use
	 * @param xmlData xml configuration
	 * @throws CannotConnectException
	 */
	protected SocketInitRefProviderInwardAdapter( IInitRefProvider provider, int port, InetAddress host, XMLData xmlData ) throws CannotConnectException
	{
		super();
		provider_ = provider;
		port_ = port;
		// A null xmlData means commands are off and the backlog is 50.
		acceptCommands_ = xmlData!=null?xmlData.getAttributeBooleanValue(CFG_ACCEPT_COMMANDS, false):false;
		if(acceptCommands_) {
			//Check if external command handler is configured
			String extCmdHandlerClass = xmlData.getAttributeStringValue(CFG_COMMANDS_HANDLER_IMPL_CLASS, null);
			if(extCmdHandlerClass!=null) {
				Object extHandler = UtilityFunctions.instantiateObject(extCmdHandlerClass);
				if(!(extHandler instanceof ICmdHandler)) {
					// A null instance gives the instantiation message. Any other type gives the
					// interface message.
					throw new IllegalArgumentException(extHandler!=null?
							"External command handler class should be instance of: "+ICmdHandler.class.getName()
							:
							"Unable to instantiate external command handler of class: "+extCmdHandlerClass);
				}
				commandsHandler_ = (ICmdHandler)extHandler;
			}
		}
		try {
			int backlogSize = xmlData!=null?xmlData.getAttributeIntegerValue(CFG_CONNECTION_BACKLOG_SIZE, 50):50;	
			serverSocket_ = SocketFactoryManager.createServerSocket(port, backlogSize, host);
		}
		catch (Exception e) {
			GlobalSystem.getLogFacility().debug().write(0,e);
			// The bind failure is only logged at debug level. The caller sees
			// CannotConnectException.
			throw new CannotConnectException( "Cannot create directory initial reference server, unable to bind to port " + port_ + "!" );
		}
	}
	
	/*
	 * Starts server. */
	public void connect() throws CannotConnectException {
		try
		{
			Thread t = new Thread(
			new Runnable()
			{
				public void run() {
					try {
						// The loop ends when disconnect() closes the socket: accept() then throws,
						// and the catch ends the thread. Each client gets its own thread.
						while( serverSocket_ != null )
						{
							Socket client = serverSocket_.accept();
							ClientThread ct = new ClientThread( client );
							Thread clientThraed = new Thread( ct , "InitRefClient on " + client.getInetAddress().toString() + ":" + client.getPort());
							clientThraed.start();
						}
					} catch (Exception e) {
						GlobalSystem.getLogFacility().debug().write(0, e);
					}
				}
			});
			t.setName("Directory initial reference connector");
			t.start();
		}
		catch( Exception e )
		{
			GlobalSystem.getLogFacility().debug().write(0, e);
			throw new CannotConnectException( "Cannot create directory initial reference server!");
		}
	}
	

	/*
	 * Stops server. */
	public void disconnect()
	{
		try {
			serverSocket_.close();
			serverSocket_ = null;
			// Works on a snapshot because ClientThread.stop() removes itself from clientThreads_.
			// The server socket is closed first so the accept loop cannot register new clients
			// during the sweep.
			Object []ct = clientThreads_.toArray();
			for( int i = 0; i < ct.length; ++i )
			{
				((ClientThread)ct[i]).stop();
				clientThreads_.remove( ct[i] );
			}
		} catch (Exception e) {
			GlobalSystem.getLogFacility().debug().write(0, e);
		}
	}

	/*
	 * Returns adapter kind. */
	public String getAdapterKind() {
		return "SOCKETS";
	}
	

	/*
	 * Returns server stringified reference. */
	public String getStringReference() {
		return serverSocket_.getInetAddress().toString();
	}

	public String getInitialReference( String objectKind, String objectName, int attemptsPerInitRef ) {
		return provider_.getInitialReference( objectKind, objectName, attemptsPerInitRef );
	}


	/**
	 * Probes server for availability
	 * 
	 * @param host to test
	 * @param port to test
	 * @return <code>null</code> if there is no server running on <code>host:port</code>,
	 * otherwise server title according to its availability
	 */
	public static final String getServiceNameIfInstalled(InetAddress host, int port) {
		String otherServiceName = null;
		try {
			if (host == null) {
				// With no host given, the probe goes to the wildcard address.
				host = new InetSocketAddress(0).getAddress();
			}
			// Local port 0 lets the system pick an ephemeral port for the probe.
			Socket s = SocketFactoryManager.createClientSocket(host, port, GlobalSystem.getLocalHost(), 0);
			otherServiceName = probeServer(s, 2000L);
			s.close();
		} catch (Exception e) {
			// consider this is not installed
		}
		return otherServiceName;
	}
	
	/**
	 * Sends requests check to the server
	 * 
	 * @param socket connection to probe
	 * @param timeoutMs server timeout in milliseconds to response
	 * 
	 * @return server title according to its response
	 * 
	 * @throws IOException in case of client socket problems
	 */
	private static String probeServer(Socket socket, long timeoutMs) throws IOException {
		String serviceInfo = null;
		
		BufferedReader reader = new BufferedReader (new InputStreamReader(socket.getInputStream()));
		OutputStreamWriter stream = new OutputStreamWriter (socket.getOutputStream(), "ISO8859_1");
		PrintWriter out = new PrintWriter(stream, true);

		// Sends an empty line and then the test request twice. The ClientThread loop answers
		// SERVER_IS_UP_ANSWER only when both the kind and the path lines equal the test request;
		// any other reply is reported as an unknown endpoint.
		out.println(); out.println(SERVER_TEST_REQUEST); out.println(SERVER_TEST_REQUEST);
		
		long timeout = System.currentTimeMillis() + timeoutMs;
		// Polls ready() every 100 ms instead of calling readLine at once, because readLine has no
		// timeout here and would block on a silent peer. A 2000 ms timeout gives about 20 polls.
		while (!reader.ready() && (timeout > System.currentTimeMillis())) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// go on
			}
		}
		
		if (!reader.ready()) {
			serviceInfo = "Irresponsive server endpoint";
		} else {
			// someone is answering at the port
			String response = reader.readLine();
			if (SERVER_IS_UP_ANSWER.equals(response)) {
				serviceInfo = "Directory service";
			} else {
				StringBuilder sb = new StringBuilder("Unknown server endpoint [");
				sb.append(response);
				// The limit is checked before each append, so the text can exceed it by one line.
				final int MAX_ANSWER_SIZE = 10000; // limits how much of an unknown answer is collected
				timeout = System.currentTimeMillis() + timeoutMs;
				while (reader.ready() &&
					   (sb.length() < MAX_ANSWER_SIZE) &&
					   (timeout > System.currentTimeMillis())) {
					sb.append("..").append(reader.readLine());
				}
				sb.append("]");
				serviceInfo = sb.toString();
			}
		}
		
		return serviceInfo;
	}
	
	protected class ClientThread implements Runnable
	{
		public ClientThread( Socket client )
		{
			super();
			// Registers on the accept thread before the thread starts, so disconnect() can stop a
			// client whose run() has not begun.
			clientThreads_.add( this );
			clientSocket_ = client;
		}

		public void run() {
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket_.getInputStream()));
				OutputStreamWriter stream = new OutputStreamWriter (clientSocket_.getOutputStream(), "ISO8859_1");

				PrintWriter out = new PrintWriter(stream, true);
				// Ends when stop() clears the socket or the peer closes its stream. The finally
				// block always unregisters the thread.
				while( clientSocket_ != null )
				{
					String reference = reader.readLine();
					if(reference== null) {
						break;
					}

					// A command is one line: the prefix, then the command text. An empty command
					// is ignored. Output and error messages go back on the same connection, and
					// the connection stays open.
					if(acceptCommands_ && reference.startsWith(EXECUTE_COMMAND_REQUEST)) {
						reference = reference.substring(EXECUTE_COMMAND_REQUEST.length()).trim();
						if(reference.length()>0) {
							//execute command
							try {
								if(commandsHandler_!=null) {
									commandsHandler_.commandEntered(out, reference, null);
								} else {
									GlobalSystem.getCmdInterpreter().interpretLine(out, reference, true);
								}
							}
							catch(Exception e) {
								GlobalSystem.getLogFacility().debug().write(0, e);
								out.println(e.getMessage());
							}
						}
						continue;
					}

					
					// check first parameter here. Is it valid pair for recovery or it is usual request
					String objectType = reference;
					
					// A request is four lines: object type, sender handle, object kind and object
					// path. A stream that ends before kind or path closes the connection.
					String senderHandle = reader.readLine();
					String objectKind = reader.readLine();
					String objectPath = reader.readLine();
					
					if (objectKind == null || objectPath == null) {
						break;
					}
					
					// allow someone to test if we are on the server
					if (SERVER_TEST_REQUEST.equals(objectKind) && SERVER_TEST_REQUEST.equals(objectPath)) {
						out.println(SERVER_IS_UP_ANSWER);
						continue;
					}
					
					// Object types the recovery server reports as recoverable skip the sender
					// check.
					if ((0 < objectType.trim().length()) &&
						(null != RecoverySystem.getRecoveryServer()) &&
						(RecoverySystem.getRecoveryServer().isRecoverable(objectType)) ) {
						// recoverable objects are served without a sender check
					} else {
						// A non-blank sender handle must parse as an integer and map to an
						// operator handle. When the app admin is not in use the handle is always
						// null, so the client is refused. A non-numeric handle throws out of the
						// loop and closes the connection.
						if (senderHandle.trim().length() > 0) {
							// here we check the sender
							String adbNodeHandle = null;
							try {
								adbNodeHandle = GlobalSystem.isUseAppAdmin() ?
									GlobalSystem.getAppAdmin().getComponentOperatorHandle(
										Integer.parseInt(senderHandle)) : null;
							} catch (OperatorNotFoundException onf) {}
							if (adbNodeHandle == null) {
								// unknown sender
								out.println(CLIENT_REFUSED_ANSWER);
								break;
							}
						} else {
							// no sender given: the request is served without a check
						}
					}
					
					// a client requests the directory root path
					if (objectPath.equals("directory_root_path")) {
						// The cast fails unless the directory is a FileDirectory, and that closes
						// the connection. The answer is one line, for example "/data/dir" +
						// File.pathSeparator + "/backup/dir" when a backup folder exists.
						FileDirectory fd = (FileDirectory) DirectorySystem.getDirectory();
						// the root folder, followed by the backup folder if one is configured
						out.println(fd.getRootFolder().toString() 
							+ ((fd.getBackupFolder() != null)
								? (File.pathSeparator + fd.getBackupFolder().toString())
								: ""));
						continue;
					}
					
					// Each initial reference lookup allows 2 attempts.
					String ior = provider_.getInitialReference(objectKind, objectPath, 2);
					out.println(ior);
					
					// send the common process properties after the reference
					sendCommonProperties(out);
				}
				
			}
			catch( Exception e ) {
				GlobalSystem.getLogFacility().debug().write(0, e);
			}
			finally {
				stop();
			};

		}

		public void stop() {
			try {
				if( clientSocket_ != null ) {
					clientSocket_.close();
					clientSocket_ = null;
				}
				clientThreads_.remove( this );
			} catch (Exception e) {
				GlobalSystem.getLogFacility().debug().write(0, e);
			}
		}

		Socket clientSocket_;
	};

	private void sendCommonProperties(PrintWriter out) throws IOException {
		synchronized(commonProperties) {
			// Loaded once on first use under the lock. If the resource is unset, missing or holds
			// no names, the map stays empty and loading is tried again on the next request.
			if(commonProperties.size()==0) {
				String propertiesResourceUrlWithPlaceHolders = System.getProperty("commonProcessesPropertiesResource", null);
				if(propertiesResourceUrlWithPlaceHolders != null) {
					try {
						String propertiesResourceUrl = UtilityFunctions.substituteEnvironmentVariables(propertiesResourceUrlWithPlaceHolders, "${", "}");
						GlobalSystem.getLogFacility().debug().write(propertiesResourceUrl);
						
						// read common properties names
						try(final FileReader fr = new FileReader(propertiesResourceUrl); final BufferedReader br = new BufferedReader(fr)) {
							for(String name; (name = br.readLine()) != null;) {
								name = name.trim();
								// Names are trimmed, and blank lines and lines starting with "#"
								// are skipped. A repeated name keeps one entry.
								if(name.length() > 0 && !name.startsWith("#")) {
									commonProperties.put(name, maskNullPropertyValue(System.getProperty(name)));
								}
							}
						} catch (FileNotFoundException e) {
							GlobalSystem.getLogFacility().error().write(e);
						}
					} catch (ParseException e) {
						GlobalSystem.getLogFacility().error().write(e);
					}
				}
			}
		}

		// send common properties to client
		out.println(commonProperties.size());
		for(Map.Entry<String, String> entry : commonProperties.entrySet()) {
			out.println(entry.getKey());
			out.println(entry.getValue());
		}
	}
	
	// represents an value non set property as a string
	private final static String NULL_MARKER = "null";
	
	// uses a given property value to send as null marker
	private static String maskNullPropertyValue(String value) {
		return value==null?NULL_MARKER:value;
	}
	
	// uses a given property value received from the server
	// that was altered to send as null marker
	public static String unmaskNullPropertyValue(String value) {
		// A property whose real value is the text "null" also comes back as null.
		return NULL_MARKER.equals(value)?null:value;
	}
	
	private static void runFakeServer(int port) {
		final String[] responses = {
				null,
				SERVER_IS_UP_ANSWER,
				"invalid request\nnot supported\nsomeServer (C) someCompany",
				"KTO TYT O_O",
		};

		ServerSocket serverSocket;
		try {
			serverSocket = new ServerSocket(11009);
			for (;;) {
				System.out.println("Fake server waiting for connection...");
				Socket clientSocket = serverSocket.accept();
				BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				OutputStreamWriter stream = new OutputStreamWriter (clientSocket.getOutputStream(), "ISO8859_1");
		
				PrintWriter out = new PrintWriter(stream, true);
				System.out.println("Client connected");
				while ((reader.readLine()) != null) {
					String objectKind = reader.readLine();
					String objectPath = reader.readLine();
					
					if (objectKind == null || objectPath == null) {
						break;
					}
					
					if (SERVER_TEST_REQUEST.equals(objectKind) && SERVER_TEST_REQUEST.equals(objectPath)) {
						Random selector = new Random();
						// Picks one of the four answers at random for each test request, silence
						// included, so each probeServer branch can be reached. The multi-line
						// answer exercises collection of unknown answers.
						String answerTemplate = responses[selector.nextInt(responses.length)];
						System.out.println(answerTemplate == null
							?
							"Pretending that we are not responding..."
							:
							("Responding with '" + answerTemplate + "'..."));
						if (answerTemplate != null) {
							out.println(answerTemplate);
						}
						continue;
					}
				}
				
				System.out.println("Client disconnected\n\n");
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		System.out.println("Fake server terminated");
	}
	

	public static void main( String[] args )
	{
		SocketFactoryManager.initialize( XMLData.EMPTY_DOCUMENT );
		if (false) {
			final int NO_PORT = 11009;
			int portToUse = NO_PORT;
			runFakeServer(portToUse);
			return;
		}
		
		
		try
		{
			DirectorySystem.initializeDefault( "c:\\vendor\\projects\\directory" );
			DirectorySystem.setObjectsHome( "/customer/ExecManager/dev/objects" );

			RMIInwardAdapterConfigProvider rmicp = new RMIInwardAdapterConfigProvider();
			rmicp.setAdapterKind( "RMI" );
			rmicp.setAdapterName( "EMDirectory" );
			RMIInwardFileDirectoryAdapter rmi = new RMIInwardFileDirectoryAdapter( rmicp, (IDirectoryBackend)DirectorySystem.getDirectory() );
			System.err.println( "adapter: " + rmi );
			rmi.connect();

			SocketInitRefProviderInwardAdapter pr = new SocketInitRefProviderInwardAdapter(new InitRefProvider(), 11007, GlobalSystem.getLocalHost(), null);
			pr.connect();

			System.err.println( "Server ready!" );
			// Serves until one byte is read from standard input, then stops the socket server.
			System.in.read();
			pr.disconnect();
		}
		catch( Exception e )
		{
			System.err.println( e );
		}
		System.exit( 0 );
	}

	protected int port_;
	protected List clientThreads_ = new Vector(10);
	protected ServerSocket serverSocket_;
	protected boolean acceptCommands_;
	protected ICmdHandler commandsHandler_;

	protected IInitRefProvider provider_;
	public final static String SERVER_IS_UP_ANSWER = "server is up";

	/**
	 * A test request
	 * Should be used when checking server endpoint for this inward
	 */
	public final static String SERVER_TEST_REQUEST = "server test request";
}
