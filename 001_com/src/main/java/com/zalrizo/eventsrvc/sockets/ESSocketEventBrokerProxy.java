/*
 * Links the local event broker to one adjacent broker over a TCP socket, either by connecting out
 * from an adjacency entry or by wrapping a socket that was accepted. Each side first sends a fixed
 * ASCII header and a Java object-stream header. After that, each event goes out as one frame:
 * header length, body length, header bytes, an optional timestamp, a marker byte and the body.
 * Outgoing events are serialized into reused in-memory object streams under a lock on the socket
 * output stream. A Receiver thread decodes incoming frames and passes them to processEvent. The
 * link counts as active while receiver_ is non-null, and disconnect clears receiver_, closes the
 * socket and may reconnect on a separate executor.
 */
package com.zalrizo.eventsrvc.sockets;

import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.eventsrvc.ESEventBroker;
import com.zalrizo.eventsrvc.ESEventBrokerProxy;
import com.zalrizo.eventsrvc.ESException;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.SequenceNumberTracker;
import com.zalrizo.eventsrvc.TopicFilter;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.eventsrvc.event.ESEventUtilities;
import com.zalrizo.eventsrvc.event.ESInitializeEvent;
import com.zalrizo.eventsrvc.event.IESEventReadExternalContext;
import com.zalrizo.eventsrvc.event.IESEventWriteExternalContext;
import com.zalrizo.jms.eventsrvc.message.ESMessage;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.CopyBufferedInputStream;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ESSocketEventBrokerProxy extends ESEventBrokerProxy implements IESEventWriteExternalContext {
	/**
	 * Names the system property that holds an external command; readHeader runs that command when
	 * an incoming stream header does not match.
	 */
	private static final String startBeforeSocketClosingProperty = "startBeforeEventBrockerSocketClosing";
	private static final String includeSocketWriteTimestampProperty = "includeSocketWriteTimestamp";
	/**
	 * Read once at class load. It adds 8 bytes after every header in the frame, so both ends must
	 * use the same setting or the frame boundaries no longer line up.
	 */
	private static final boolean includeSocketWriteTimestamp = Boolean.getBoolean(includeSocketWriteTimestampProperty);
	
	@Override
	public String toString() {
		// name_ starts as a generated or temporary name and may be replaced once the peer's
		// initialize event arrives.
		return getName();
	}
	
	public static final String KIND = "SOCKETS";
	public static final String STREAM_HEADER_STRING = "Acme Corp.";
	public static final Charset STREAM_HEADER_CHARSET = Charset.forName("US-ASCII");
	/**
	 * readHeader compares incoming bytes against these exact US-ASCII bytes.
	 */
	public static final byte[] STREAM_HEADER_BYTES = STREAM_HEADER_STRING.getBytes(STREAM_HEADER_CHARSET);
	/**
	 * Hex text of each header byte, used only in log and exception messages.
	 */
	public static final List<String> STREAM_HEADER_EXPANDED_BYTE_STRING;
	
	/**
	 * The bytes an ObjectInputStream must see to mirror a writer's reset(): a reset marker
	 * followed by one boolean. resetInputStream injects them after every header and body that is
	 * read.
	 */
	protected static byte[] StreamResetData_;
	
	static {
		STREAM_HEADER_EXPANDED_BYTE_STRING = new ArrayList<String>(STREAM_HEADER_BYTES.length);
		for (byte headerByte : STREAM_HEADER_BYTES)
			STREAM_HEADER_EXPANDED_BYTE_STRING.add(Integer.toHexString(headerByte));
		try {
			if (null == StreamResetData_) {
				// The stream header that the ObjectOutputStream constructor writes is discarded,
				// so only the reset marker and the boolean remain in the captured bytes. This
				// works because the reader consumed its own stream header when the connection
				// started.
				AccessibleByteArrayOutputStream baos_ = new AccessibleByteArrayOutputStream(4);
				ObjectOutputStream resetOut = new ObjectOutputStream(baos_);
				resetOut.flush();			// flush out the initial header information
				baos_.reset();				// clear the initial header information
				resetOut.reset();			// reset the stream
				resetOut.writeBoolean(true);	// write one object to the reset stream
				resetOut.flush();			// flush the reset command to the stream
				// The snapshot is taken before close, so nothing close writes ends up in the reset
				// data.
				StreamResetData_ = baos_.toByteArray();
				resetOut.close();
			}
		} catch (IOException ioe) {
			// On failure the error is only logged and StreamResetData_ stays null.
			EventService.getLogFacility().error().write(ioe);
		}
	}

	/** example "adjacencyEntry" xml data:
	 * <adjacencyEntry adjacentEventBrokerName="..." clientRemoteAddress="..." clientRemotePort="4000" kind="SOCKETS"/>
	 */
	public ESSocketEventBrokerProxy(
			String adjacentEventBrokerName,
			ESEventBroker localEventBroker,
			XMLData newEventBrokerDescription /*adjacencyEntry element*/,
			IESAddressTranslator addrTranslator_,
			boolean isResolveAddressObjects_,
			XMLData eventBrokerConfigDataForReconnect) throws IOException {
		// Builds an outgoing connection. The socket factory parameters are filled from the
		// adjacency entry, the remote address is passed through the translator and resolved to an
		// IP, and then the socket is connected. Unlike the accepting constructor, this one does
		// not call initialize(), so socket options, streams and the receiver are not set up here.
		super();
		this.setAdjacentEventBrokerName(adjacentEventBrokerName); // must be done first
		// save a copy of the config for reconnecting when the connection is closed
		this.adjacentEventBrokerConfigDataForReconnect_ = eventBrokerConfigDataForReconnect;
		this.localEventBroker_ = localEventBroker;
		this.addrTranslator_ = addrTranslator_;
		// This name is derived from the configured adjacent broker name.
		// initialize(ESInitializeEvent) later requires that the peer's reported name generates the
		// same proxy name, unless the config marks the connection as reconnecting.
		this.name_ = localEventBroker.getEventBrokerProxyManager().generateEventBrokerProxyName(this.adjacentEventBrokerName_);
		
		XMLData socketFactoryParams = new XMLData();
		// resolve the ip address
		String localAddressName = newEventBrokerDescription.getAttributeStringValueSubst("clientLocalAddress", null);
		// With no configured clientLocalAddress, the socket binds to the address returned by
		// GlobalSystem.getLocalHost().
		InetAddress bindAddress = (null != localAddressName) ? InetAddress.getByName(localAddressName) : GlobalSystem.getLocalHost();
		// The clientLocalAddress attribute is left out entirely when no bind address was found.
		if (null != bindAddress) {
			socketFactoryParams.setAttributeValue("clientLocalAddress", bindAddress.getHostAddress());
		}
		// A port of 0 is passed through as the default when clientLocalPort is absent.
		int bindPort = newEventBrokerDescription.getAttributeIntValueSubst("clientLocalPort", 0);
		socketFactoryParams.setAttributeValue("clientLocalPort", String.valueOf(bindPort));
		// resolve the remote ip address to connect to
		String remoteAddressName = newEventBrokerDescription.getAttributeStringValueSubst("clientRemoteAddress");
		if (null != this.addrTranslator_) {
			// run the remote address through the address translator if it exists
			remoteAddressName = this.addrTranslator_.convert(remoteAddressName);
		}
    	// The name is resolved after translation, so the translator sees the configured name and
    	// not a resolved IP. A name that cannot be resolved throws UnknownHostException out of the
    	// constructor.
    	InetAddress remoteAddress = InetAddress.getByName(remoteAddressName);
		socketFactoryParams.setAttributeValue("clientRemoteAddress", remoteAddress.getHostAddress());
		int remotePort = newEventBrokerDescription.getAttributeIntValueSubst("clientRemotePort");
		socketFactoryParams.setAttributeValue("clientRemotePort", String.valueOf(remotePort));
		// The socket factory name is copied only when the entry sets it.
		if (newEventBrokerDescription.isAttributeSet("socketFactoryName")) {
			socketFactoryParams.setAttributeValue("socketFactoryName", newEventBrokerDescription.getAttributeStringValue("socketFactoryName"));
		}
		try {
			this.clientSocket_ = SocketFactoryManager.createClientSocket(socketFactoryParams);
		} catch (IOException ioe) {
			EventService.getLogFacility().error().write(this.name_, " FAILED to connect from ", bindAddress, ":", bindPort,
					" to ", remoteAddress, ":", remotePort, " using socket factory params ",
					socketFactoryParams);
			// The failure is logged with the full parameters and then rethrown, so no proxy is
			// created for a connection that failed.
			throw ioe;
		}
		// isResolveAddressObjects_ selects whether the InetAddress objects or only their textual
		// IPs go into the log.
		EventService.getLogFacility().info().write(this.name_, " initiated connection from ",
				isResolveAddressObjects_ ? this.clientSocket_.getLocalAddress() : this.clientSocket_.getLocalAddress().getHostAddress(), ":", this.clientSocket_.getLocalPort(),
				" to ", isResolveAddressObjects_ ? this.clientSocket_.getInetAddress() : this.clientSocket_.getInetAddress().getHostAddress(), ":", this.clientSocket_.getPort(),
				" using socket factory params ", socketFactoryParams);
		this.initiatedConnection_ = true;
		
		// create a defensive copy that the client cannot change
		this.properties_ = new XMLData(newEventBrokerDescription);
	}
	
	/**
	 * Wraps a socket that was already accepted. The adjacent name, reconnection data and final
	 * proxy name all remain unknown until the peer's initialize event arrives and
	 * initialize(ESInitializeEvent) fills them in.
	 */
	public ESSocketEventBrokerProxy(
			Socket clientSocket_,
			ESEventBroker localEventBroker,
			XMLData newEventBrokerDescription /*adjacencyEntry element*/,
			IESAddressTranslator addrTranslator,
			boolean isResolveAddressObjects_) throws IOException {
		super();
		// A temporary name is used until initialize(ESInitializeEvent) replaces it with a
		// generated one.
		this.name_ = localEventBroker.getName() + " new connection";
		EventService.getLogFacility().info().write(localEventBroker.getName(), " received connection from ",
				isResolveAddressObjects_ ? clientSocket_.getInetAddress() : clientSocket_.getInetAddress().getHostAddress(), ":", clientSocket_.getPort(), " on ",
				isResolveAddressObjects_ ? clientSocket_.getLocalAddress() : clientSocket_.getLocalAddress().getHostAddress(), ":", clientSocket_.getLocalPort());
		this.initiatedConnection_ = false;
		// For accepted connections, reconnection data comes later from the peer's initialize
		// event.
		this.adjacentEventBrokerConfigDataForReconnect_ = null;
		this.addrTranslator_ = null; // addrTranslator is a no-op for received connections as we already have the ip information in clientSocket_
		this.localEventBroker_ = localEventBroker;
		this.clientSocket_ = clientSocket_;
		
		// create a defensive copy that the client cannot change
		this.properties_ = new XMLData(newEventBrokerDescription);
		
		// initialize() runs last because it needs clientSocket_ and properties_. It ends by
		// sending this side's initialize event, since this side did not initiate the connection.
		this.initialize();
	}

	/**
	 * Applies socket options from properties_, then builds the output streams, then the receiver,
	 * and starts the receiver thread. The output side goes first because the Receiver constructor
	 * blocks until it reads the peer's headers. If both ends read before writing, neither would
	 * ever send.
	 */
	void initialize() throws IOException {
		if (this.properties_.isAttributeDefined("soLinger")) {
			// -2 acts as "not set". For example, soLinger -1 disables linger and soLinger 5
			// enables it with 5 seconds. Values of -2 or lower change nothing.
			int soLinger = this.properties_.getAttributeIntValue("soLinger", -2);
			if (soLinger == -1) { // -1 means disable linger
				this.clientSocket_.setSoLinger(false, 0); // disable linger
			}
			else if (soLinger > -2) {
				this.clientSocket_.setSoLinger(true, soLinger); // enable linger
			}
		}
		if (this.properties_.isAttributeDefined("tcpNoDelay")) {
			this.clientSocket_.setTcpNoDelay(this.properties_.getAttributeBooleanValue("tcpNoDelay", this.clientSocket_.getTcpNoDelay()));
		}
		// A size that is non-positive or missing leaves the socket's existing buffer size
		// unchanged.
		int receiveBufferSize = this.properties_.getAttributeIntValue("receiveBufferSize", 0);
		if (receiveBufferSize > 0) {
			this.clientSocket_.setReceiveBufferSize(receiveBufferSize);
		}
		int sendBufferSize = this.properties_.getAttributeIntValue("sendBufferSize", 0);
		if (sendBufferSize > 0) {
			this.clientSocket_.setSendBufferSize(sendBufferSize);
		}

		// NOTE: The javadoc for getReceiverBufferSize() and getSendBufferSize() state
		// that the actual kernel buffer size will probably not match the size returned.	
		// As such the following streamBufferSize values should be treated as minimums
		// and the actual buffer sizes may differ
		
		int softWriteBufferSize = properties_.getAttributeIntValue("streamBufferSize", clientSocket_.getSendBufferSize());
		
		// Each serialization buffer starts with an initial capacity of 10240 bytes unless
		// serializationBufferSize is configured.
		int serializationBufferSize = properties_.getAttributeIntValue("serializationBufferSize", 10240);

		initializeOutputStreams( softWriteBufferSize, serializationBufferSize );

		// This value is only logged here; the Receiver reads the same attribute again when it
		// builds its input stream.
		int softReadBufferSize = properties_.getAttributeIntValue("streamBufferSize", clientSocket_.getReceiveBufferSize());

		GlobalSystem.getLogFacility().debug().write("Socket parameters: ",
				"localAddress: " + clientSocket_.getLocalSocketAddress() + ","
				+ "remoteAddress: " + clientSocket_.getRemoteSocketAddress() + ","
				+ "soTimeout: " + clientSocket_.getSoTimeout() + ","
				+ "soLinger: " + clientSocket_.getSoLinger() + ","
				+ "receiveBufferSize: " + clientSocket_.getReceiveBufferSize() + ","
				+ "sendBufferSize: " + clientSocket_.getSendBufferSize() + ","
				+ "keepAlive: " + clientSocket_.getKeepAlive() + ","
				+ "tcpNoDelay: " + clientSocket_.getTcpNoDelay() + ","
				+ "softWriteBufferSize: " + softWriteBufferSize + ","
				+ "serializationBufferSize: " + serializationBufferSize + ","
				+ "softReadBufferSize: " + softReadBufferSize
				);
		
		outputStatsTracker_ = new DefaultOutputStatsTracker();
		receiver_ = createReceiver();
		
		// The thread starts reading frames immediately, but readEvent routes every event through
		// processEvent, which handles the initialize event first.
		receiver_.start();
		// The adjacent name is known at this point only for outgoing connections. For accepted
		// connections the same trackers are set up in initialize(ESInitializeEvent).
		if (null != adjacentEventBrokerName_) {
			// add the measurement stream for this specific adjacent eventbroker
			// (between the ESSocketEventBrokerProxy and
			// the Receiver).
			outputStatsTracker_.initialize(adjacentEventBrokerName_, this.getLocalEventBroker().isMeasuringStats());
			receiver_.measurementInStream_.initialize(adjacentEventBrokerName_, this.getLocalEventBroker().isMeasuringStats());
			
			if (localEventBroker_.isUsingSeqNum()) {
				this.outgoingSeqNumTracker_ = new SequenceNumberTracker(adjacentEventBrokerName_ + "_OUT", false);
				receiver_.incommingSeqNumTracker_= new SequenceNumberTracker(adjacentEventBrokerName_ + "_IN", false);
			}
		}
		// The accepting side sends its initialize event first. The initiating side replies from
		// initialize(ESInitializeEvent) after it receives one.
		if (!initiatedConnection_) {
			sendInitializeEvent();
		}
	}
	
	/** Subclasses may override this method to create their own receiver
	 */
	protected Receiver createReceiver() throws IOException {
		// The Receiver constructor blocks until the peer's headers arrive, so the outgoing header
		// must already have been written.
		return new Receiver(this.properties_, "EvtBrkr_" + this.getLocalEventBroker().getId() + " new rcvr"); // DO NOT CREATE THIS BEFORE THE OUTPUT BUFFER!
	}
	
	/**
	 * Sends the fixed header and the header object stream's own stream header in a single flushed
	 * write, which lets the peer's readHeader and its ObjectInputStream constructor finish. Those
	 * bytes are then cleared, so later contents of the buffer hold only event data.
	 */
	protected void initializeOutputStreams( int softWriteBufferSize, int serializationBufferSize ) throws IOException {
		socketOutStream_ = new BufferedOutputStream(this.clientSocket_.getOutputStream(), softWriteBufferSize);
		headerOutBuffer_ = new AccessibleByteArrayOutputStream(serializationBufferSize); // create the header buffer and object stream
		headerOutBuffer_.write( STREAM_HEADER_BYTES ); // insert the stream header
		EventService.getLogFacility().info().write(this.localEventBroker_.getName(), " sending header '", STREAM_HEADER_STRING, "' as ", STREAM_HEADER_EXPANDED_BYTE_STRING,
			" from ", clientSocket_.getLocalSocketAddress(), " to ", clientSocket_.getRemoteSocketAddress());
		headerObjectOut_ = new ObjectOutputStream(headerOutBuffer_);
		headerObjectOut_.flush(); // flush out the initial object stream header information
		// toByteArray holds the fixed header bytes followed by the object stream header.
		socketOutStream_.write( headerOutBuffer_.toByteArray() ); // write the header to the socket
		socketOutStream_.flush();
		headerOutBuffer_.reset(); // clear the initial header information
			
		// The body stream's stream header is cleared and never sent. The Receiver reads bodies
		// with the same ObjectInputStream it uses for headers, and the resets after each part keep
		// the two writer streams and the single reader in matching state.
		bodyOutBuffer_ = new AccessibleByteArrayOutputStream(serializationBufferSize); // create the body buffer and object stream
		bodyObjectOut_ = new ObjectOutputStream(bodyOutBuffer_);
		bodyObjectOut_.flush(); // flush out the initial object stream header information
		bodyOutBuffer_.reset(); // clear the initial header information
	}

	/**
	 * dispatchEvent uses these streams only while it holds the lock on the socket output stream,
	 * because all events share them.
	 */
	@Override
	public final AccessibleByteArrayOutputStream getHeaderByteOutStream() {
		return headerOutBuffer_;
	}
	
	@Override
	public final AccessibleByteArrayOutputStream getBodyByteOutStream() {
		return bodyOutBuffer_;
	}
	
	@Override
	public final ObjectOutputStream getHeaderObjectOutStream() {
		return headerObjectOut_;
	}
	
	@Override
	public final ObjectOutputStream getBodyObjectOutStream() {
		return bodyObjectOut_;
	}
	
	public final OutputStream getOutStream() {
		return this.socketOutStream_;
	}
	
	/**
	 * Uses a double check. A fast unsynchronized test comes first, then a second test under the
	 * broker lock and then the proxy lock, always in that order. Setting receiver_ to null ends
	 * the Receiver loop and makes dispatchEvent return false for later events.
	 */
	@Override
	public final void disconnect() {
		if (!isLinkActive()) {
			return;
		}

		
		// synchronize on the primary lock
		synchronized(localEventBroker_) {
			// synchronize on this so we don't get two threads calling disconnect at the same time
			synchronized(this) { // synchronize on 'this' to prevent concurrent calls to this function
			
				if (!isLinkActive()) {
					return;
				}
				
				// Setting receiver_ to null is the step that marks the link inactive, so any
				// second caller returns at the check above.
				receiver_ = null;
				
				EventService.getLogFacility().warning().write(getName() + " disconnecting.");
						
				// remove this adjacent eventbroker from the pool of adjacent eventbrokers
				localEventBroker_.getEventBrokerProxyManager().removeAdjacentEventBroker(this); 
				
				try {
					clientSocket_.close();			
					EventService.getLogFacility().warning().write(getName() + " socket closed.");
				} catch (IOException ioe) {
					EventService.getLogFacility().warning().write(ioe);
				}
				
				// Reconnection happens only when reconnect data exists, the adjacency config is
				// still present, doNotAttemptReconnect is false, this side initiated the link or
				// alwaysInitiateReconnect is set, and the process is not uninitializing.
				boolean reconnect = false;
				if (null == adjacentEventBrokerConfigDataForReconnect_) {
					EventService.getLogFacility().warning().write(getName() + " has disconnected, adjacentEventBrokerConfigDataForReconnect_ is null");
				} else {
					XMLData eventBrokerEntryElement = localEventBroker_.getEventBrokerProxyManager().getAdjacencyConfig(adjacentEventBrokerName_);
					if (null == eventBrokerEntryElement) { 
						// a subscription may keep the connection alive but the eventbroker (adjacencyEntry) has been deleted/dropped.  With a null eventBrokerEntryElement we won't be able to reconnect if the connect is dropped.
						EventService.getLogFacility().warning().write(getName() + " has disconnected, adjacencyEntryElement is null");
						reconnect = false;
					} else {
						// doNotAttemptReconnect takes precedence over alwaysInitiateReconnect.
						boolean doNotReconnect = eventBrokerEntryElement.getAttributeBooleanValue("doNotAttemptReconnect", false);
						if (doNotReconnect) {
							EventService.getLogFacility().info().write("Non-reconnecting connection " + getName() + " has disconnected, adjacencyEntryElement = " + eventBrokerEntryElement);
							reconnect = false;
						} else {
							boolean alwaysReconnect = eventBrokerEntryElement.getAttributeBooleanValue("alwaysInitiateReconnect", false);
							if (initiatedConnection_ || alwaysReconnect)  {
								if (GlobalSystem.isUninitializing()) {
									EventService.getLogFacility().warning().write(getName() + " disconnecting, process is uninitializing, adjacencyEntryElement = " + eventBrokerEntryElement);
									reconnect = false;
								} else {
									reconnect = true;
								}
							} else {
								// at this point we have a guarentee that connection was initiated elsewhere
								// therefore we will not reconnect.
								EventService.getLogFacility().info().write("Received connection " + getName() + " has disconnected, adjacencyEntryElement = " + eventBrokerEntryElement);
								reconnect = false;
							}
						}
					}
				}
				final boolean isReconnecting = reconnect;
				
				// fire disconnectEvent from a separate thread
				final ExecutorService disconnectExecutorService = createDisconnectHandlerExecutor();
				disconnectExecutorService.execute(new Runnable() {
					@Override
					public final void run() {
						try {
							if (null != getDisconnectHandler()) {
								getDisconnectHandler().onDisconnect(getName());
							}
							// process reconnection attempts
							if (isReconnecting ) {
								// If reconnectToAdjacentEventBroker returns false,
								// onUnableToReconnect is called. Any exception from this work is
								// only logged.
								if (!getLocalEventBroker().getEventBrokerProxyManager().reconnectToAdjacentEventBroker(adjacentEventBrokerConfigDataForReconnect_)) { // now reconnect
									onUnableToReconnect();
								}
								
							}
						} catch (Throwable th) {
							EventService.getLogFacility().error().write(th);
						}
						// shutdown this temporary executor
						disconnectExecutorService.shutdownNow();
					}
				});
				
				// Wakes any thread that is waiting on this proxy's monitor.
				notifyAll();				
			} //synchronized 'this'
		} // synchronized localEventBroker_
	}
	
	@Override
	public final String getKind() {
		return KIND;
	}
	
	@Override
	public final boolean isLinkActive() {
		// A non-null receiver_ is the only test of whether the link is up.
		return receiver_ != null;
	}
	
	@Override
	public final boolean initiatedConnection() {
		return this.initiatedConnection_;
	}
	
	@Override
	public final void resetStatsMeasurement() {
		this.receiver_.measurementInStream_.resetStats();
		this.outputStatsTracker_.resetStats();
	}
	
	@Override
	public final void setStatsMeasurement(boolean onOrOff) {
		this.receiver_.measurementInStream_.setIsMeasuring(onOrOff);
		this.outputStatsTracker_.setIsMeasuring(onOrOff);
	}
	
	@Override
	public final String reportState( String indent, boolean breakdownByTopic ) {
		StringBuilder dumpInfoBuffer = new StringBuilder();
		// Output statistics come first, then input statistics, concatenated into one string.
		dumpInfoBuffer.append( outputStatsTracker_.reportState( indent, breakdownByTopic ) );
		dumpInfoBuffer.append( receiver_.measurementInStream_.reportState( indent, breakdownByTopic ) );
		return dumpInfoBuffer.toString();
	}
	
	/**
	 * Writes one event as a frame: int hLen, int bLen, hLen header bytes, an optional 8-byte
	 * timestamp, then, if bLen > 0, one marker byte and bLen body bytes. Pre-serialized header or
	 * body bytes are reused when present; a length of 0 means that part is serialized now. For
	 * example, a 40-byte header and a 100-byte uncompressed body with no timestamp produce
	 * 4+4+40+1+100 = 149 bytes.
	 */
	@Override
	protected final boolean dispatchEvent(final ESEventBase event) {
		if (false == isLinkActive()) {
			return false;
		}

		try {
			// The sequence number is checked before anything is written.
			if (null != outgoingSeqNumTracker_) {
				outgoingSeqNumTracker_.checkSeqNum(event);
			}
			
			long socketWriteStartTime = outputStatsTracker_.onStartWritingEvent(event);
			
			int hLen = 0;
			byte[] hData = null;
			ESMessage.SerializedData serData = event.getSerializedHeader();
			if ( null != serData ) {
				hLen = serData.length_;
				hData = serData.data_;
			}
			// A positive length without data is only logged here; the frame is still written with
			// these values.
			if ((0 < hLen) && ((null == hData) || (0 == hData.length))) {
				StringBuilder buff = StringBuilders_.get();
				buff.append("<-><-><-> Header of popped [");
				buff.append(event.getTopic()).append(" - ").append(event.getClassName()).append("] hLen=").append(hLen);
				buff.append(", hData=").append((null == hData) ? "null" : Integer.toString(hData.length));
				if (event instanceof com.zalrizo.recorddata.RDEvent) {
					buff.append(", coalesced=").append(((com.zalrizo.recorddata.RDEvent)event).wasCoalesced());
				}
				EventService.getLogFacility().error().write(buff.toString());
			}
			
			int bLen = 0;
			byte[] bData = null;
			serData = event.getSerializedBody();
			if ( null != serData ) {
				bLen = serData.length_;
				bData = serData.data_;
			}
			if ((0 < bLen) && ((null == bData) || (0 == bData.length))) {
				StringBuilder buff = StringBuilders_.get();
				buff.append("<-><-><-> Body of popped [");
				buff.append(event.getTopic()).append(" - ").append(event.getClassName()).append("] bLen=").append(bLen);
				buff.append(", bData=").append((null == bData) ? "null" : Integer.toString(bData.length));
				if (event instanceof com.zalrizo.recorddata.RDEvent) {
					buff.append(", coalesced=").append(((com.zalrizo.recorddata.RDEvent)event).wasCoalesced());
				}
				EventService.getLogFacility().error().write(buff.toString());
			}
			
			OutputStream out = this.getOutStream();
			boolean headerInUse = false;
			boolean bodyInUse = false;
			// Every event shares the same serialization buffers and object streams, so serializing
			// and writing must both happen under this one lock.
			synchronized(out) {
				try {
					// A header length of 0 means there are no cached bytes, so the header is
					// serialized into the shared buffer now.
					if (0 == hLen) {
						headerInUse = true;
						ESEventUtilities.writeHeaderExternal( event, this );
						AccessibleByteArrayOutputStream headerByteOutStream = this.getHeaderByteOutStream();
						this.getHeaderObjectOutStream().flush();
						// getBuffer returns the backing array, which may be longer than the data.
						// Only hLen bytes of it are written.
						hData = headerByteOutStream.getBuffer();
						hLen = headerByteOutStream.size();
						if ((0 < hLen) && ((null == hData) || (0 == hData.length))) {
							StringBuilder buff = StringBuilders_.get();
							buff.append("<-><-><-> Header serialized [");
							buff.append(event.getTopic()).append(" - ").append(event.getClassName()).append("] hLen=").append(hLen);
							buff.append(", hData=").append((null == hData) ? "null" : Integer.toString(hData.length));
							if (event instanceof com.zalrizo.recorddata.RDEvent) {
								buff.append(", coalesced=").append(((com.zalrizo.recorddata.RDEvent)event).wasCoalesced());
							}
							EventService.getLogFacility().error().write(buff.toString());
						}
					}
					
					boolean isCompressed = event.isCompressed();
					if (0 == bLen) {
						bodyInUse = true;
						ESEventUtilities.writeBodyExternal( event, this );
						AccessibleByteArrayOutputStream bodyByteOutStream = this.getBodyByteOutStream();
						this.getBodyObjectOutStream().flush();
						bData = bodyByteOutStream.getBuffer();
						bLen = bodyByteOutStream.size();
						if ((0 < bLen) && ((null == bData) || (0 == bData.length))) {
							StringBuilder buff = StringBuilders_.get();
							buff.append("<-><-><-> Body of serialized [");
							buff.append(event.getTopic()).append(" - ").append(event.getClassName()).append("] bLen=").append(bLen);
							buff.append(", bData=").append((null == bData) ? "null" : Integer.toString(bData.length));
							if (event instanceof com.zalrizo.recorddata.RDEvent) {
								buff.append(", coalesced=").append(((com.zalrizo.recorddata.RDEvent)event).wasCoalesced());
							}
							EventService.getLogFacility().error().write(buff.toString());
						}
						// When compression is applied, the compressed bytes and their length
						// replace the body, and the marker byte changes to '{'.
						byte[] zData = ESEventUtilities.compressBodyIfNeeded(event, bData, 0, bLen);
						if (null != zData) {
							isCompressed = true;
							bData = zData;
							bLen = zData.length;
							if ((0 < bLen) && (0 == bData.length)) {
								StringBuilder buff = StringBuilders_.get();
								buff.append("<-><-><-> Body of compressed [");
								buff.append(event.getTopic()).append(" - ").append(event.getClassName()).append("] bLen=").append(bLen);
								buff.append(", bData=").append(Integer.toString(bData.length));
								if (event instanceof com.zalrizo.recorddata.RDEvent) {
									buff.append(", coalesced=").append(((com.zalrizo.recorddata.RDEvent)event).wasCoalesced());
								}
								EventService.getLogFacility().error().write(buff.toString());
							}
						}
					}	
					
					// The reader gets both lengths before any data, which is how it can skip a
					// frame it cannot decode.
					writeInt( out, hLen );
					writeInt( out, bLen );
					out.write( hData, 0, hLen ); // write the header data
					if (includeSocketWriteTimestamp) {
						writeLong(out, System.currentTimeMillis());
					}
					if (0 < bLen) {
						// The marker byte is not counted in bLen, so the reader skips 1 + bLen
						// bytes for the body.
						out.write(isCompressed ? '{' : 0); // 1st byte of body of 0 (not compressed) or '{' (is compressed)
						out.write(bData, 0, bLen); // write the body data
					}
				} finally {
					// reset() clears the object stream's back-reference table so no event refers
					// to objects from an earlier one. The reset marker it writes is flushed into
					// the buffer and then thrown away by the buffer reset. The reader injects its
					// own copy through resetInputStream.
					if (headerInUse) {
						AccessibleByteArrayOutputStream headerByteOutStream = this.getHeaderByteOutStream();
						ObjectOutputStream headerObjectOutStream = this.getHeaderObjectOutStream();
						headerObjectOutStream.reset();
						headerObjectOutStream.flush();
						headerByteOutStream.reset();
					}
					if (bodyInUse) {
						AccessibleByteArrayOutputStream bodyByteOutStream = this.getBodyByteOutStream();
						ObjectOutputStream bodyObjectOutStream = this.getBodyObjectOutStream();
						bodyObjectOutStream.reset();
						bodyObjectOutStream.flush();
						bodyByteOutStream.reset();
					}
				}
			}

			if (EventService.LOW_DEBUG_LEVEL <= this.getDebugLevel() && TopicFilter.getInstance().isMatch(event.getTopic())) {
				StringBuilder buff = StringBuilders_.get();
				buff.append("---------- ").append(this.getName());
				buff.append(", implId=").append(event.getImplId());
				buff.append(", impl=").append(event.getClass().getName());
				buff.append(", topic=").append(event.getTopic());
				buff.append(", hLen=").append(hLen);
				buff.append(", bLen=").append(bLen);
				buff.append(", orig=").append(event.getOriginatingEventBrokerId());
				if (event instanceof com.zalrizo.recorddata.RDEvent) {
					buff.append(", coalesced=").append(((com.zalrizo.recorddata.RDEvent)event).wasCoalesced());
				}
				if (0 < event.getSeqNum()) {
					buff.append(", seqNum=").append(event.getSeqNum());
				}
				EventService.getLogFacility().debug().write(buff.toString(), this.isDebugOutputToConsole());
			}
			
			// don't flush if there are more events on the queue
			if (0 == this.getQueueSize()) {
				flush();
			}
			outputStatsTracker_.onFinishedWritingEvent(hLen, bLen, socketWriteStartTime);
			localEventBroker_.getEventDispatchTracker().onDispatchComplete(event, this);
			return true;
		} catch (SocketException dae) {
			if (EventService.MIN_DEBUG_LEVEL <= this.getDebugLevel() && TopicFilter.getInstance().isMatch(event.getTopic())) {
				EventService.getLogFacility().warning().write(dae);
			} else {
				EventService.getLogFacility().warning().write(dae.getMessage());
			}
			onDisconnectedSocket();
		} catch (Throwable t) {
			EventService.getLogFacility().error().write(t);
			onDisconnectedSocket();
		}
		
		return false;
	}

	/**
	 * Returns without doing anything when the link is inactive or the socket is closed. A failed
	 * flush disconnects the link.
	 */
	protected final void flush() {
		if ( (receiver_ == null) || (null == clientSocket_) || clientSocket_.isClosed()) {
			return;
		}
		
		try {
			socketOutStream_.flush();
		} catch ( Throwable t ) {
			if (EventService.MIN_DEBUG_LEVEL <= this.getDebugLevel()) {
				EventService.getLogFacility().warning().write(t);
			} else {
				EventService.getLogFacility().warning().write(t.getMessage());
			}			
			onDisconnectedSocket();
		}
	}

	final boolean isProxyInitializationComplete() {
		return this.initializationComplete_ ;
	}
	
	/**
	 * disconnect() checks the link again under its locks, so concurrent callers cause only one
	 * disconnect.
	 */
	protected final void onDisconnectedSocket() {
		if (isLinkActive()) {
			disconnect();
		}
	}
	
	final boolean isNotifiedThatProxyMgrInitComplete() {
		return this.notifiedThatProxyMgrInitComplete_;
	}
	
	/**
	 * synchronized because notifyAll requires holding this object's monitor.
	 */
	protected final synchronized void notifyProxyMgrInitComplete() {
		notifiedThatProxyMgrInitComplete_ = true;
		notifyAll();
	}
	
	/**
	 * Only the initiating side includes its broker config, which the accepting side stores as
	 * reconnection data. If queuing the event fails, the link is disconnected.
	 */
	protected final void sendInitializeEvent() {
		ESInitializeEvent iEvent = new ESInitializeEvent(localEventBroker_.getInstallationIdentifier(), 
				localEventBroker_.getName(), 
				localEventBroker_.isEndPoint(),
				localEventBroker_.getManagerCreateTime(),
				(initiatedConnection_) ? localEventBroker_.getCopyOfEventBrokerConfigData() : null);
		initializeEvent(iEvent);
		try {
			onEvent(iEvent);
		} catch (ESException e) {
			EventService.getLogFacility().warning().write(e);
			this.disconnect();
		}
	}

	/**
	 * Runs on the Receiver thread when the peer's first initialize event arrives. It sets the
	 * adjacent name, the trackers, the final proxy name and queuing, then replies if this side
	 * initiated. It registers the proxy last.
	 */
	protected final void initialize(ESInitializeEvent event) 
		throws IOException {
	    // save off the reconnection data
	    if (!initiatedConnection_) {
	    	// On an accepted link, the initiator's broker config becomes the data this side would
	    	// use to reconnect.
	    	adjacentEventBrokerConfigDataForReconnect_ = event.getReconnectionData();
	    }
	    
	    this.setAdjacentEventBrokerName(event.getEventBrokerName());
		
		// add the measurement stream for this specific adjacent eventbroker
		// (between the ESSocketEventBrokerProxy and
		// the Receiver).
	    outputStatsTracker_.initialize(adjacentEventBrokerName_, this.getLocalEventBroker().isMeasuringStats());
		receiver_.measurementInStream_.initialize(adjacentEventBrokerName_, this.getLocalEventBroker().isMeasuringStats());
	    
		if (localEventBroker_.isUsingSeqNum()) {
			this.outgoingSeqNumTracker_ = new SequenceNumberTracker(adjacentEventBrokerName_ + "_OUT", false);
			receiver_.incommingSeqNumTracker_= new SequenceNumberTracker(adjacentEventBrokerName_ + "_IN", false);
		}
		
		final String actualName = localEventBroker_.getEventBrokerProxyManager().generateEventBrokerProxyName(this.adjacentEventBrokerName_);
		// Outgoing, non-reconnecting links must reach the broker they were configured for. For
		// example, if this proxy was built for adjacent "B" but the peer reports "C", the two
		// generated names differ. The IOException then passes through processEvent to the
		// Receiver, which disconnects.
		boolean enforceName = initiatedConnection_
			&& !adjacentEventBrokerConfigDataForReconnect_.getAttributeBooleanValue("isReconnecting", false);
		if (enforceName) {
			if (!actualName.equals(this.name_)) {
				throw new IOException("Configuration error, '" + this.name_ + "' connected to the wrong eventbroker '" + this.adjacentEventBrokerName_ + "'");
			}
		} else {
			this.name_ = actualName;
		}
		
		// A new link to the same adjacent broker replaces any proxy already registered under that
		// name.
		ESEventBrokerProxy prevEventBrokerProxySameName = localEventBroker_.getEventBrokerProxyManager().getEventBrokerProxy(actualName);
		if (null != prevEventBrokerProxySameName) {
			// new connection for the same eventbroker as an existing connection;
			// remove the previous proxy
			EventService.getLogFacility().warning().write(prevEventBrokerProxySameName.getName(),
					"'s connection is being re-established on ", localEventBroker_.getName(),
					" removing prev ", prevEventBrokerProxySameName.getKind(), " adapter");
			localEventBroker_.getEventBrokerProxyManager().removeAdjacentEventBroker(prevEventBrokerProxySameName);
		}
		
		adjacentEventBrokerId_ = event.getOriginatingEventBrokerId();
		
		receiver_.setName("EvtBrkr_" + this.getLocalEventBroker().getId() + " rcv " + adjacentEventBrokerId_);
		
		isEndPoint_ = event.isEndPoint();
		
		initializeEventQueuing();
		
		// The initiating side answers the accepting side's initialize event with its own here.
		if (initiatedConnection_) {
			sendInitializeEvent();
	    }
		
		// check for connection to self
		if (localEventBroker_.getInstallationIdentifier().equals(event.getInstallationIdentifier())) {
			final StringBuilder logMessage = new StringBuilder();
			logMessage.append("Installation ");
			logMessage.append(localEventBroker_.getInstallationIdentifier());
			logMessage.append(" received a valid initialization event from ");
			logMessage.append(event.getOriginatingEventBrokerId());
			logMessage.append(" with matching installation identifier ");
			logMessage.append(event.getInstallationIdentifier());
			
			String logMessage_ = logMessage.toString();
			EventService.getLogFacility().warning().write(logMessage_);
		}
		
		// check for stale connections
		else if (localEventBroker_.getManagerCreateTime() > event.getManagerCreateTime()) {
			// for now, log the fact that we're getting a stale connection
			
			final StringBuilder logMessage = new StringBuilder();
			logMessage.append("Connect from stale eventbroker ");
			logMessage.append(this.adjacentEventBrokerName_);
			logMessage.append(" with mgr time of ");
			logMessage.append(dateFormater_.format(new Date(event.getManagerCreateTime())));
			logMessage.append("; current mgr time is ");
			logMessage.append(dateFormater_.format(new Date(localEventBroker_.getManagerCreateTime())));
			
			String logMessage_ = logMessage.toString();
			EventService.getLogFacility().warning().write(logMessage_);
		} else if (localEventBroker_.getManagerCreateTime() < event.getManagerCreateTime()) {
			
			final StringBuilder logMessage = new StringBuilder();
			logMessage.append(this.adjacentEventBrokerName_);
			logMessage.append(" with mgr time of ");
			logMessage.append(dateFormater_.format(new Date(event.getManagerCreateTime())));
			logMessage.append("is greater than the current mgr time of ");
			logMessage.append(dateFormater_.format(new Date(localEventBroker_.getManagerCreateTime())));
			logMessage.append("; this process was started with an older services.");

			String logMessage_ = logMessage.toString();

			EventService.getLogFacility().warning().write(logMessage_);
		}
		
		// The accepting side joins the proxy pool only now, after initialization, so it is never
		// registered without a name. The initiating side instead wakes waiters on this proxy.
		if (this.initiatedConnection_) {
			notifyProxyMgrInitComplete();
		} else {
			// don't register adjacent eventbroker until initialization is complete
			localEventBroker_.getEventBrokerProxyManager().addAdjacentEventBrokerProxy(this);
		} 
	}

	/**
	 * The first ESInitializeEvent triggers initialize. The flag is set only after initialize
	 * returns, so a failing initialize leaves it false. Every event, including the initialize
	 * event, is then posted.
	 */
	protected final void processEvent(ESEventBase event) throws IOException {

		if (false == isProxyInitializationComplete()) {
			if (event instanceof ESInitializeEvent) {
				// initialize and add to registry
				initialize( (ESInitializeEvent) event );
				initializationComplete_ = true;
			}
		}
		
		postEvent( event );
	}

	/**
	 * clearCopy ends raw-byte copying before the injected bytes are read, so the reset data never
	 * lands in an event's copied header.
	 */
	protected final static void resetInputStream( CopyBufferedInputStream copyInStream_, java.io.ObjectInput objectInStream_ ) throws IOException {
		// inject the pre-serialized stream reset followed by a single boolean so that
		// the object input stream resets its state in step with the writer's reset()
		copyInStream_.clearCopy();
		copyInStream_.injectData( StreamResetData_ );
		// Consumes the injected reset marker and boolean, so the next byte read from the socket
		// starts the next part of the frame.
		objectInStream_.readBoolean(); // always true value
	}
	
	/**
	 * A null stream writes nothing. The byte encoding is ByteUtils', and readInt must match it.
	 */
	protected final static void writeInt( OutputStream out, int i ) throws IOException {
		if (null != out) {
			ByteUtils.putInt(out, i);
		}
	}
	
	/**
	 * A null stream returns -1, which cannot be told apart from a real -1.
	 */
	protected final static int readInt( InputStream in ) throws IOException {
		if (null != in) {
			return ByteUtils.getInt(in);
		} else {
			return -1;
		}
	}
	
	protected final static void writeLong( OutputStream out, long l ) throws IOException {
		if (null != out) {
			ByteUtils.putLong(out, l);
		}
	}
	
	protected final static long readLong( InputStream in ) throws IOException {
		if (null != in) {
			return ByteUtils.getLong(in);
		} else {
			return -1;
		}
	}

	/**
	 * Reads exactly as many bytes as the expected header, looping because read may return fewer.
	 * End of stream before that throws EOFException.
	 */
	protected final static void readHeader( InputStream in, Socket sock ) throws IOException {
		
		byte[] testHeader = new byte[STREAM_HEADER_BYTES.length];
		int bytesRead = 0, bytesReadByTry = 0;
		do {
			bytesReadByTry = in.read( testHeader, bytesRead, (STREAM_HEADER_BYTES.length-bytesRead) );
			if (bytesReadByTry < 0) {
				throw new EOFException();
			}
			bytesRead += bytesReadByTry;
		} while (bytesRead < STREAM_HEADER_BYTES.length);
		
		String tmpTestHeader = new String( testHeader, STREAM_HEADER_CHARSET );
		// On a mismatch, the optional external command runs and its process is destroyed, then the
		// socket is closed and an IOException reports both headers.
		if (!(STREAM_HEADER_STRING).equals(tmpTestHeader)) {
			String startBeforeSockCloseScript_ = System.getProperty( startBeforeSocketClosingProperty );
			if (startBeforeSockCloseScript_ != null) { 
				Process process=null;
				try {
					process = UtilityFunctions.runExternalTool(startBeforeSockCloseScript_, 0);
				} catch (Exception e) {
					EventService.getLogFacility().error().write(e);
				} finally {
					if (process != null) {
						process.destroy();
						process = null;
					}
				}
			}
			try {
				sock.close();
            } catch (Exception e) {
				EventService.getLogFacility().error().write(e);
            }
			List<String> expandedByteString = new ArrayList<String>(testHeader.length);
			for (byte headerByte : testHeader) {
				// Masking with 0xff gives unsigned hex, so byte -1 prints as "ff" and not
				// "ffffffff".
				expandedByteString.add(Integer.toHexString(0xff & headerByte));
			}
			throw new IOException("Received an invalid Acme stream header '" + tmpTestHeader + "' as " 
					+ expandedByteString +", expecting '" + STREAM_HEADER_STRING + "' as "
					+ STREAM_HEADER_EXPANDED_BYTE_STRING);
		}
	}
	
	/**
	 * Gives each thread its own builder to avoid allocating one per message. get() empties it on
	 * every call, so a caller must finish with the text before calling get() again on the same
	 * thread.
	 */
	protected final static ThreadLocal< StringBuilder > StringBuilders_ = new ThreadLocal< StringBuilder >() {
		/* (non-Javadoc)
         * @see java.lang.ThreadLocal#initialValue()
         */
        @Override
        protected final StringBuilder initialValue() {
	        return new StringBuilder();
        }
		
		@Override
		public final StringBuilder get() {
			StringBuilder retVal = super.get();
			retVal.setLength(0);
			return retVal;
		}
	};

	/**
	 * Used only to format manager creation times in the log messages of
	 * initialize(ESInitializeEvent).
	 */
	protected final SimpleDateFormat dateFormater_ = new SimpleDateFormat("h:mm:ss.SSS a z MM-dd-yyyy");
	protected final IESAddressTranslator addrTranslator_;	
	protected final boolean initiatedConnection_;
	protected AccessibleByteArrayOutputStream headerOutBuffer_;
	protected AccessibleByteArrayOutputStream bodyOutBuffer_;
	protected ObjectOutputStream headerObjectOut_;
	protected ObjectOutputStream bodyObjectOut_;
	protected volatile BufferedOutputStream socketOutStream_;
	/**
	 * Set by the Receiver thread in processEvent after the initialize event has been handled.
	 */
	protected boolean initializationComplete_;
	protected volatile Socket clientSocket_;
	protected boolean notifiedThatProxyMgrInitComplete_;
	/**
	 * Non-null exactly while the link is active. disconnect sets it to null.
	 */
	protected volatile Receiver receiver_;
	/**
	 * Set by the outgoing constructor, or by initialize(ESInitializeEvent) on the Receiver thread,
	 * and read by the disconnect task.
	 */
	protected volatile XMLData adjacentEventBrokerConfigDataForReconnect_;
	protected IOutputStatsTracker outputStatsTracker_;
	
	protected SequenceNumberTracker outgoingSeqNumTracker_;
	
	/**
	 * Reads and routes every incoming frame on its own daemon thread at maximum priority. It owns
	 * the single ObjectInputStream used for both headers and bodies, which matches the writer's
	 * two streams because the same reset rhythm runs on both sides.
	 */
	protected class Receiver extends Thread implements IESEventReadExternalContext {
		protected Receiver( XMLData eventBrokerDescription, String name ) throws IOException {
			super(name);
			setPriority(Thread.MAX_PRIORITY);
			setDaemon(true);
			// Uses the same streamBufferSize attribute as initialize(), defaulting to the socket's
			// receive buffer size.
			int streamBufferSize = eventBrokerDescription.getAttributeIntValue( "streamBufferSize", clientSocket_.getReceiveBufferSize() );
			socketInStream_ = clientSocket_.getInputStream();
			// Socket bytes pass through the statistics stream first, then through the copying
			// buffer that all decoding reads from.
			measurementInStream_ = new StatsInputStream(socketInStream_);
			copyInStream_ = new CopyBufferedInputStream( measurementInStream_, streamBufferSize );
			// Blocks until the peer's fixed header arrives. The ObjectInputStream constructor on
			// the next line then blocks for the peer's object stream header.
			readHeader( copyInStream_, clientSocket_ );
			objectInStream_ = new ObjectInputStream( copyInStream_ );
			reusableBuffer_ = new StringBuilder();
			// Brokers that are not endpoints keep each event's raw header bytes, so dispatchEvent
			// can forward them without serializing again.
			copyRawBytes_ = !(getLocalEventBroker().isEndPoint());
		}
		
		protected volatile SequenceNumberTracker incommingSeqNumTracker_;
		
		protected final CopyBufferedInputStream copyInStream_;
		protected final ObjectInputStream objectInStream_;
		protected final StatsInputStream measurementInStream_;
		protected final InputStream socketInStream_;
		protected final StringBuilder reusableBuffer_;
		protected final boolean copyRawBytes_;
		
				
		@Override
		public final CopyBufferedInputStream getBufferInStream() {
			return copyInStream_;
		}
		
		@Override
		public final ObjectInput getObjectIn() {
			return objectInStream_;
		}
		
		@Override
		public final StringBuilder getReusableBuffer() {
			return reusableBuffer_;
		}
		
		@Override
		public final Object getOwner() {
			return ESSocketEventBrokerProxy.this;
		}
		
		@Override
		public ESTopic getTopicForTopicId(int tId) {
			return EventService.getTopic(tId);
		}

		@Override
		public ESTopic registerTopic(int tId, String tName) {
			return EventService.registerTopic(tId, tName);
		}

		/**
		 * Reads frames until the link becomes inactive. Any exception ends the loop, logs how much
		 * of the copy buffer was filled, and disconnects the link.
		 */
		@Override
		public final void run() {
			try {
				while (isLinkActive()) {
					readEvent();
				}
			} catch (SocketException dae) { // client killed the link
				if (EventService.MIN_DEBUG_LEVEL <= getDebugLevel()) {
					EventService.getLogFacility().warning().write(dae);
				} else {
					EventService.getLogFacility().warning().write(dae.getMessage());
				}
				dumpBuffers();
				onDisconnectedSocket();
			} catch (EOFException eofe) {
				if (EventService.MIN_DEBUG_LEVEL <= getDebugLevel()) {
					EventService.getLogFacility().warning().write(eofe);
				} else {
					EventService.getLogFacility().warning().write(eofe.getMessage());
				}
				dumpBuffers();
				onDisconnectedSocket();
			} catch (Throwable t) {
				EventService.getLogFacility().error().write(t);
				dumpBuffers();
				onDisconnectedSocket();
			} finally {
				EventService.getLogFacility().warning().write(Thread.currentThread().getName() + " receiver thread is closing");
			}
		}
		
		/**
		 * Logs how many bytes had been copied into the header buffer when reading failed.
		 */
		final void dumpBuffers() {
			byte[] buff = copyInStream_.getCopyBuffer();
			if (null != buff) {
				StringBuilder buffer = new StringBuilder();
				buffer.append(copyInStream_.getBytesCopied()).append(" out of ").append(buff.length).append(" bytes copied");
				EventService.getLogFacility().debug().write(buffer);
			}
		}
		
		/**
		 * Decodes one frame. The event is created from its numeric id, falling back to a class
		 * name read from the stream. Then the header is read, followed by the optional timestamp
		 * and the body, with a stream reset after each part. Class and reflection failures are
		 * logged, and the rest of the frame is skipped, so the link stays up.
		 */
		final void readEvent() throws IOException {
			ESEventBase event = null;
			String eventImpl = null;
			int eventId = -1;
			int bLen = 0;
			try {
				boolean isMeasuring = measurementInStream_.onStartReadingEvent(copyInStream_);
				int hLen = ESMessage.readDataSize( copyInStream_ );
				// A header length that is not positive reads nothing more for this frame.
				if (0 < hLen) {
					bLen = ESMessage.readDataSize( copyInStream_ );
					// hBuff is sized exactly hLen. startCopy records every byte read after it into
					// hBuff, which yields the raw header kept at setSerializedHeader.
					byte[] hBuff = (copyRawBytes_) ? new byte[hLen] : null;
					if ( null != hBuff ) {
						copyInStream_.startCopy( hBuff );
					}
					eventId = objectInStream_.readInt();
					event = (ESEventBase) EventService.instantiateObject( eventId );
					// When the id is not known, the writer's class name is read next and used to
					// create the event instead.
					if ( null == event ) {
						eventImpl = UtilityFunctions.readString( objectInStream_, reusableBuffer_ );
						event = (ESEventBase) EventService.instantiateObject( eventImpl );
						if ( null == event ) {
							if (-1 != eventId) {
								EventService.getLogFacility().error().write("Unknown event with id=" + eventId);
							}
							// This exception is not caught in readEvent. It reaches run, which
							// disconnects the link.
							throw new IllegalArgumentException( "Unable to create event of class " + eventImpl );
						}
					}
					ESEventUtilities.readHeaderExternal( event, this );
					if ( copyRawBytes_ ) {
						ESEventUtilities.setSerializedHeader(event, hBuff, hLen);
					}
					// The timestamp sits right after the header in the frame, matching the writer.
					if (includeSocketWriteTimestamp) {
						event.setSocketWriteTimestamp(readLong(copyInStream_));
					}
					resetInputStream( copyInStream_, objectInStream_ );
					if (isMeasuring) {
						measurementInStream_.onFinishReadingHeader();
					}
					ESEventUtilities.clearBodySerializedData(event);
					if ( 0 < bLen ) {
						// The flag is true only for admin events, for endpoint brokers, or for
						// topics with in-process subscribers. It is passed to readBodyExternal
						// together with bLen.
						ESEventUtilities.setIsOkToDeserializeMessageBody( event, ESEventUtilities.isAdminEvent( event ) || getLocalEventBroker().isEndPoint() || 0 < getLocalEventBroker().getInprocessSubscriberCount(event.getTopic()) );
						ESEventUtilities.readBodyExternal( event, this, copyRawBytes_, bLen );
						resetInputStream( copyInStream_, objectInStream_ );
					}
					if (isMeasuring) {
						measurementInStream_.onFinishReadingBody();
					}
					if (EventService.LOW_DEBUG_LEVEL <= getDebugLevel() && TopicFilter.getInstance().isMatch(event.getTopic())) {
						StringBuilder buff = new StringBuilder();
						buff.append("++++++++++ ").append(this.getName());
						buff.append(", implId=").append(event.getImplId());
						buff.append(", impl=").append(event.getClass().getName());
						buff.append(", topic=").append(event.getTopic());
						buff.append(", hLen=").append(hLen);
						buff.append(", bLen=").append(bLen);
						buff.append(", orig=").append(event.getOriginatingEventBrokerId());
						if (0 < event.getSeqNum()) {
							buff.append(", seqNum=").append(event.getSeqNum());
						}
						EventService.getLogFacility().debug().write(buff.toString(), isDebugOutputToConsole());
					}
					if (null != incommingSeqNumTracker_) {
						incommingSeqNumTracker_.checkSeqNum(event);
					}
					processEvent(event);
					if (isMeasuring) {
						measurementInStream_.onFinishedRoutingEvent();
					}
					return;
				}
			} catch (ClassNotFoundException e) {
				if (-1 != eventId) {
					EventService.getLogFacility().error().write("Unknown event with id=" + eventId);
				}
				if (null != eventImpl) {
					EventService.getLogFacility().error().write("Unknown eventImpl=" + eventImpl);
				}
				EventService.getLogFacility().error().write(e);
			} catch (InvocationTargetException e) {
				EventService.getLogFacility().error().write(e);
			} catch (IllegalAccessException e) {
				EventService.getLogFacility().error().write(e);
			} catch (InstantiationException e) {
				EventService.getLogFacility().error().write(e);
			}
			// Recovery depends on the copy buffer, so skipping happens only when a copy buffer is
			// set. The rest of the header is skipped first. If no event was created, the
			// timestamp, marker byte and body are skipped as well. For example, with hLen 40, 12
			// bytes copied and bLen 100 with no timestamp, 28 bytes are skipped and then 101.
			if (null != copyInStream_) {
				if (null != copyInStream_.getCopyBuffer()) {
					skipData( copyInStream_, (copyInStream_.getCopyBuffer().length - copyInStream_.getBytesCopied()) );
					if (null == event) {
						// the write timestamp and the marker byte and body follow the header
						skipData( copyInStream_, (includeSocketWriteTimestamp ? 8 : 0) + (0 < bLen ? 1 + bLen : 0) );
					}
				}
			}
		}
		
		/**
		 * skip may return 0 without reaching the end of the stream. In that case one byte is read
		 * instead, and only -1 from that read ends with EOFException. For example, skip(5)
		 * returning 3 and then 0 leads to one read, which leaves 1 byte still to skip.
		 */
		protected final void skipData( InputStream in, long length ) throws IOException {
			if (length > 0) {
				EventService.getLogFacility().warning().write( "Attempting to skip " + length + " bytes of garbage" );
				while (length > 0) {
					long bytesSkipped = in.skip(length);
					if (bytesSkipped <= 0) {
						if (in.read() < 0) {
							throw new EOFException();
						}
						bytesSkipped = 1;
					}
					length -= bytesSkipped;
					EventService.getLogFacility().warning().write( "Skipped " + bytesSkipped + " bytes, " 
							+ length + " bytes of garbage remaining");
				}
			}
		}
	}
	
	/**
	 * Sends ints and longs, including -1, through an NIO pipe with writeInt and writeLong, reads
	 * them back with readInt and readLong, and prints each value before and after.
	 */
	public static void main( String[] args ) throws Exception {
		Pipe pipe_ = Pipe.open();
		InputStream in = Channels.newInputStream(pipe_.source());
		OutputStream out = Channels.newOutputStream(pipe_.sink());
		int intBefore = -1465125012;
		System.out.println( "int  before: " + intBefore );
		writeInt(out, intBefore);
		out.flush();
		System.out.println( "int   after: " + readInt(in) );
		intBefore = 0xFFFFFFFF /* -1 */;
		System.out.println( "int  before: " + intBefore );
		writeInt(out, intBefore);
		out.flush();
		System.out.println( "int   after: " + readInt(in) );
		long longBefore = -4347113095442991252L;
		System.out.println( "long before: " + longBefore );
		writeLong(out, longBefore);
		out.flush();
		System.out.println( "long  after: " + readLong(in) );
		longBefore = 0xFFFFFFFFFFFFFFFFL /* -1 */;
		System.out.println( "long before: " + longBefore );
		writeLong(out, longBefore);
		out.flush();
		System.out.println( "long  after: " + readLong(in) );
	}

}
