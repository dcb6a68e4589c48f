/*
 * An in-memory log facility for tests. Each of its four level loggers appends a "name message"
 * string to one shared list, which getEvents exposes so a caller can check which messages were
 * written, at which level and in what order. Only the two plain write overloads record anything;
 * every other logger method throws UnsupportedOperationException, and the facility's initialize,
 * uninitialize and flush methods do nothing.
 */
package com.zalrizo.util.log;

import java.util.ArrayList;
import java.util.List;

public class TestLogFacility implements ILogFacility {
	/**
	 * Shared by all four loggers, so entries from different levels interleave in the order the
	 * calls were made.
	 */
	private List<String> events = new ArrayList<>();

	private Logger debugLogger = new Logger("debug", events);
	private Logger infoLogger = new Logger("info", events);
	private Logger warningLogger = new Logger("warning", events);
	private Logger errorLogger = new Logger("error", events);

	/**
	 * Returns the live list rather than a copy, so it reflects later writes, and a caller can
	 * clear it between checks.
	 */
	public List<String> getEvents(){
		return events;
	}
	
	@Override
	public ILogger debug() {
		return debugLogger;
	}

	@Override
	public ILogger info() {
		return infoLogger;
	}

	@Override
	public ILogger warning() {
		return warningLogger;
	}

	@Override
	public ILogger error() {
		return errorLogger;
	}
	
	
	
	
	
	
	
	
	@Override
	public String getName() {
	  return "";
	}


	@Override
	public void initializePublishers() {
		
		
	}


	@Override
	public void startGlobalUninitialize() {
		
		
	}


	@Override
	public void uninitialize() {
		
		
	}


	@Override
	public void flush() {
		
		
	}


	/**
	 * Every entry gets this instance's name as a prefix, so the shared list stays readable across
	 * levels.
	 */
	static class Logger implements ILogger{
		private final String name;
		/**
		 * This is the facility's list handed in by the constructor, not a private one, so all
		 * loggers write into the same place.
		 */
		private final List<String> events ;
		
		Logger(String name, List<String> events){
			this.name = name;
			this.events = events;
		}

		@Override
		public void write(Object messageText) {
			// For example, info().write("x") adds "info x"; the message goes through string
			// concatenation, so a null message is recorded as "null".
			events.add(name + " "+messageText);
		}

		@Override
		public void write(Object messageText, long timestamp) {
			// For example, debug().write("x", 5) adds "debug x, timestamp=5"; the timestamp is
			// only recorded in the text.
			events.add(name + " "+messageText +", timestamp="+timestamp);
			
		}
		
		/**
		 * Returns the exception rather than throwing it, so each unsupported method can write
		 * "throw notImplemented()" and the compiler sees the method end without a return value.
		 */
		static UnsupportedOperationException notImplemented(){
			return new UnsupportedOperationException("please implement this method if you need");
		}
		
		@Override
		public int getOutputLevel() {
			throw notImplemented();
		}
		
		@Override
		public void setOutputLevel(int outputLevel) {
			throw notImplemented();
		}

		@Override
		public boolean isEnabled() {
			throw notImplemented();
		}

		@Override
		public void setEnabled(boolean enabled) {
			throw notImplemented();			
		}
		@Override
		public void write(int outputLevel, Object messageText, boolean alsoToStandardOutput) {
			throw notImplemented();
		}

		@Override
		public void write(int outputLevel, Object messageText) {
			throw notImplemented();
		}

		@Override
		public void write(int outputLevel, String format, Object[] args, boolean alsoToStandardOutput) {
			throw notImplemented();
		}

		@Override
		public void write(int outputLevel, String format, Object[] args) {
			throw notImplemented();
		}

		@Override
		public void write(Object messageText, boolean alsoToStandardOutput) {
			throw notImplemented();
		}

		@Override
		public void write(Object id, int outputLevel, Object messageText, boolean alsoToStandardOutput) {
			throw notImplemented();
		}

		@Override
		public void write(Object id, int outputLevel, Object messageText) {
			throw notImplemented();
		}

		@Override
		public void write(Object id, int outputLevel, String format, Object[] args, boolean alsoToStandardOutput) {
			throw notImplemented();
		}

		@Override
		public void write(Object id, int outputLevel, String format, Object[] args) {
			throw notImplemented();
		}

		@Override
		public void write(Object id, Object messageText, boolean alsoToStandardOutput) {
			throw notImplemented();
		}
		
		@Override
		public void write(Object id, Object messageText) {
			throw notImplemented();
		}

		@Override
		public void write(Object id, String format, Object[] args, boolean alsoToStandardOutput) {
			throw notImplemented();
		}

		@Override
		public void write(Object id, String format, Object[] args) {
			throw notImplemented();
		}

		@Override
		public void write(String format, Object[] args, boolean alsoToStandardOutput) {
			throw notImplemented();
		}

		@Override
		public void write(String format, Object[] args) {
			throw notImplemented();
		}

		@Override
		public void writeAdv(Object id, int outputLevel, Object messageText, boolean alsoToStandardOutput, boolean isForcedlyQueued) {
			throw notImplemented();
		}

		@Override
		public void writeAdv(Object id, int outputLevel, String format, Object[] args, boolean alsoToStandardOutput, boolean isForcedlyQueued) {
			throw notImplemented();
		}

		@Override
		public void flush() {
			throw notImplemented();
			
		}
		
	}
}
