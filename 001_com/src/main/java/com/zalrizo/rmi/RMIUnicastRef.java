/*
 * Replaces the standard client-side RMI reference so each remote call can be logged and measured.
 * invoke marshals the arguments through a ConnectionWrapper whose counting streams tally bytes,
 * runs the call, unmarshals the result and returns the connection to its channel. Elapsed time and
 * byte totals go into the shared static RMIStat under a stub-and-method name. setup turns this on
 * or off and sets a name filter for log lines; getState and getStatistics report the settings and
 * the totals.
 */
package com.zalrizo.rmi;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.rmi.server.RemoteCall;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sun.rmi.server.UnicastRef;
import sun.rmi.transport.Channel;
import sun.rmi.transport.Connection;
import sun.rmi.transport.LiveRef;
import sun.rmi.transport.StreamRemoteCall;

public class RMIUnicastRef extends UnicastRef {
	/**
	 * Starts true, so calls are logged and counted until setup turns this off.
	 */
	private static boolean debugEnabled = true;
	private static String template;
	private static RMIStat statistics = new RMIStat();
	
	public RMIUnicastRef(){
		super();
	}

	/**
	 * Constructs a UnicastRef with the given LiveRef 'ref'.
	 */
	public RMIUnicastRef(LiveRef ref){
		super(ref);
	}
	/**
	 * Constructs a ref for a server-side object with the given object number.
	 */
	public RMIUnicastRef(int objID) {
		this(new LiveRef(objID));
	}

	/**
	 * The template only filters which calls are logged; while debugging is on, every call is still
	 * counted in the statistics.
	 */
	static void setup(boolean debugEnable, String argument){
		RMIUnicastRef.debugEnabled = debugEnable;
		RMIUnicastRef.template = argument;
	}

	static String getState(){
		return "RMI Debug Facility's state[" + (RMIUnicastRef.debugEnabled ? "on" : "off") + 
			", template=" + (RMIUnicastRef.template == null ? "" : RMIUnicastRef.template) +
			" ]";
	}

	static String getStatistics(){
		return RMIUnicastRef.statistics.toString();
	}

	/**
	 * Invoke a method.
	 */
	public Object invoke(Remote obj, Method method, Object[] params, long opnum)
		throws Exception {

		long start = 0;
		String statInfo = null;
		if (debugEnabled){
			// The key is the stub's short class name with "_Stub" replaced, then "#" and the
			// method name, so a stub class OrderService_Stub calling find is recorded as
			// OrderService#find.
			statInfo = UtilityFunctions.replace(UtilityFunctions.getShortClassName(obj.getClass()), "_Stub", "") + "#" + method.getName();
			// The identity hash in hex separates individual stub instances in the log line only;
			// statistics are keyed without it.
			String fullName = statInfo + "@" + Long.toHexString(System.identityHashCode(obj));
			// A null or empty template logs every call; otherwise only names matching the template
			// through isStringLike are logged.
			if (template == null || template.length() == 0 || UtilityFunctions.isStringLike(fullName, template)){
				GlobalSystem.getLogFacility().debug().write(" ---- RMI ---- " + fullName);
			}
			start = System.currentTimeMillis();
		}

		// Wrapping the new connection lets the counting streams measure the bytes of this call
		// alone.
		ConnectionWrapper conn = new ConnectionWrapper(ref.getChannel().newConnection());

		StreamRemoteCall call = null;
		boolean reuse = true;
		boolean alreadyFreed = false;

		/* create call context */
		try {
			// Uses -1 as the operation number with opnum as the method hash, which is how stubs
			// that identify methods by hash are invoked.
			call = new StreamRemoteCall(conn, ref.getObjID(), -1, opnum);
			try {
				ObjectOutput objectOutput = call.getOutputStream();
				marshalCustomCallData(objectOutput);

				Class<?>[] types = method.getParameterTypes();
				for (int i = 0; i < types.length; i++) {
					// Each argument is written using its declared parameter type, so params must
					// hold one entry per parameter.
					marshalValue(types[i], params[i], objectOutput);
				}
			} catch (IOException e) {
				throw new MarshalException("error marshalling arguments", e);
			}

			/* make remote call */
			call.executeCall();

			/* unmarshal return value */

			try {
				Class<?> rtype = method.getReturnType();
				// A void call returns here without freeing; the outer finally frees the connection
				// using the reuse flag.
				if (rtype == void.class)
					return null;

				Object returnValue = unmarshalValue(rtype, call.getInputStream());
				// Set before freeing so the outer finally does not free the same connection a
				// second time.
				alreadyFreed = true;
				// The raw connection is passed to free, since the channel handed out the unwrapped
				// one.
				ref.getChannel().free(conn.getConnection(), true);
				return returnValue;
			} catch (IOException e) {
				throw new UnmarshalException("error unmarshalling return", e);
			} catch (ClassNotFoundException e) {
				throw new UnmarshalException("error unmarshalling return", e);
			} finally {
				if (debugEnabled){
					// Recorded only once executeCall has returned; marshalling failures and failed
					// calls skip the statistics. The size is written plus read bytes.
					RMIUnicastRef.statistics.addInfo(statInfo, System.currentTimeMillis() - start, conn.getWrittenByteCount() + conn.getReadByteCount());
				}
				try {
					call.done();
				} catch (IOException e) {
					reuse = false;
				}
			}
		} catch (RuntimeException e) {
			// A runtime exception thrown by the server and returned as the call's result leaves
			// the connection reusable; any other runtime exception discards it.
			if ((call == null) || call.getServerException() != e)
				reuse = false;
			throw e;
		} catch (RemoteException e) {
			reuse = false;
			throw e;
		} catch (Error e) {
			reuse = false;
			throw e;
		} finally {
			if (!alreadyFreed)
				ref.getChannel().free(conn.getConnection(), reuse);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see sun.rmi.server.UnicastRef#invoke(java.rmi.server.RemoteCall)
	 */
	public void invoke(RemoteCall call) throws Exception {
		// This older stub path gets no logging or counting; it only warns and dumps the stack
		// before delegating to the standard implementation.
		GlobalSystem.getLogFacility().warning().write("AD: Re-create stubs!");
		Thread.dumpStack(); // dumping stack trace to stderr
		super.invoke(call);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see sun.rmi.server.UnicastRef#getRefClass(java.io.ObjectOutput)
	 */
	public String getRefClass(ObjectOutput out) {
		// Returning null makes RemoteObject serialization write this ref as a whole object instead
		// of a standard ref class name, so the receiver rebuilds an RMIUnicastRef.
		return null;
	}	
									
	/**
	 * Synchronized; concurrent invocations share this HashMap through the static statistics.
	 */
	static class RMIStat {
		/**
		 * Maps each Object#Method key to its RMIStatItem; entries are created on first use and
		 * never removed.
		 */
		private Map items = new HashMap();
		private Date startTime = new Date();
		
		public synchronized void addInfo(String statInfo, long time, int size){
			RMIStatItem item = (RMIStatItem)items.get(statInfo);
			if (item == null){
				item = new RMIStatItem(statInfo);
				items.put(statInfo, item);
			}
			item.addInfo(time, size);
		}
		
		public synchronized String toString(){
			// Renders a tab-separated table from the start time to now, one row per key, in
			// HashMap order.
			StringBuffer sb = new StringBuffer("Statistics collecting started at " + this.startTime);
			sb.append("\nObject#Method\tInvocation Count\tTotal invocation time\tTotal transfered data size");
			
			Iterator i = this.items.values().iterator();
			while (i.hasNext()){
				sb.append("\n").append(i.next());
			}
			
			sb.append("\nStatistics collecting finished at " + new Date());
			return sb.toString();
		}
	}

	/**
	 * Running totals for one key; it has no locking of its own and is only updated inside
	 * RMIStat's synchronized addInfo.
	 */
	static class RMIStatItem {
		private String name;
		private long totalTime;
		private int totalSize;
		private int invocationCount;
		
		public RMIStatItem(String name){
			this.name = name;
		}
		
		public void addInfo(long time, int size){
			this.invocationCount++;
			this.totalTime += time;
			this.totalSize += size;
		}
		
		public String toString(){
			return this.name + "\t" + this.invocationCount + "\t" + this.totalTime + "\t" + this.totalSize;
		}
		
	}

	/**
	 * Delegates every Connection method to the wrapped connection and swaps in counting streams,
	 * so byte totals can be read once a call ends.
	 */
	static class ConnectionWrapper implements Connection {
		private Connection connection;
		private CounterOutputStream outputCounter;
		private CounterInputStream inputCounter;
		
		public ConnectionWrapper(Connection connection) {
			this.connection = connection;
		}


		/*
		 * (non-Javadoc)
		 * 
		 * @see sun.rmi.transport.Connection#getInputStream()
		 */
		public InputStream getInputStream() throws IOException {
			// Created lazily once and then reused, so repeated calls return the same counter and
			// the count accumulates; without a read the count stays 0.
			if (this.inputCounter == null){
				this.inputCounter = new CounterInputStream(this.connection.getInputStream());
			}
			return this.inputCounter;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see sun.rmi.transport.Connection#releaseInputStream()
		 */
		public void releaseInputStream() throws IOException {
			this.connection.releaseInputStream();
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see sun.rmi.transport.Connection#getOutputStream()
		 */
		public OutputStream getOutputStream() throws IOException {
			if (this.outputCounter == null){
				this.outputCounter = new CounterOutputStream(this.connection.getOutputStream());
			}
			
			return this.outputCounter;
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see sun.rmi.transport.Connection#releaseOutputStream()
		 */
		public void releaseOutputStream() throws IOException {
			this.connection.releaseOutputStream();
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see sun.rmi.transport.Connection#isReusable()
		 */
		public boolean isReusable() {
			return this.connection.isReusable();
		}
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see sun.rmi.transport.Connection#close()
		 */
		public void close() throws IOException {
			this.connection.close();
		}	

		
		public Channel getChannel() {
			return this.connection.getChannel();
		}
		
		public int getReadByteCount(){
			return this.inputCounter != null ? inputCounter.getReadByteCount() : 0;
		}
		
		public int getWrittenByteCount(){
			return this.outputCounter != null ? outputCounter.getWrittenByteCount() : 0;
		}
		
		public Connection getConnection(){
			return this.connection;
		}
	}
	

	/**
	 * Only the single-byte write is overridden; OutputStream's bulk writes fall back to it byte by
	 * byte, so every byte is counted.
	 */
	public static class CounterOutputStream extends OutputStream {
		private OutputStream out;
		private int writtenByteCount;
	
		public CounterOutputStream(OutputStream out) {
			super();
			this.out = out;
		}		
	
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.OutputStream#write(int)
		 */
		public void write(int value) throws IOException {
			this.writtenByteCount++;
			this.out.write(value);
		}
	
		public int getWrittenByteCount(){
			return this.writtenByteCount;
		}
	}

	public static class CounterInputStream extends InputStream {
		private InputStream in;
		private int readByteCount;
	
		public CounterInputStream(InputStream in) {
			super();
			this.in = in;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.io.InputStream#read()
		 */
		public int read() throws IOException {
			// Counts every call, including one that returns -1 at end of stream; InputStream's
			// bulk reads also pass through here one byte at a time.
			this.readByteCount++;
			return this.in.read();
		}
		
		public int getReadByteCount(){
			return this.readByteCount;
		}	
	}
}
