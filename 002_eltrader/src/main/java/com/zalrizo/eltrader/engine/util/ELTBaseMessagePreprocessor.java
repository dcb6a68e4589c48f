/*
 * Supplies default implementations of every IELTMessagePreprocessor hook; each does nothing beyond
 * an optional debug log and returns a fixed value. The constructor uses reflection on the concrete
 * class to find out whether preprocessBeforeSending and preprocessBeforeWritingToSocket are
 * overridden. It caches both answers for the isPreprocess...Implemented methods, so callers can
 * skip hooks that would do nothing. The app and admin hooks return true,
 * preprocessReceivedBeforeDB returns false, and configure only logs its context. Logging in every
 * method is gated by the static VERBOSE flag.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.IELTMessagePreprocessor;
import com.zalrizo.eltrader.engine.IELTMessagePreprocessorContext;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ReflectionUtils;

import java.lang.reflect.Method;

/**
 * Base class with default handlers for all 
 * {@link IELTMessagePreprocessor} methods (these methods do nothing except 
 * logging and return a default value if need). Extend this and override methods for 
 * custom processing. Please not implement {@link IELTMessagePreprocessor}
 * directly.
 */
public abstract class ELTBaseMessagePreprocessor implements IELTMessagePreprocessor {
	
	/**
	 * Property for extra verbose logging for debug purposes.
	 */
	public static boolean VERBOSE = Boolean.getBoolean(ELTBaseMessagePreprocessor.class.getName() + ".VERBOSE");
	
	/**
	 * Fixed at construction: true when the concrete class's preprocessBeforeSending is declared
	 * outside this base class, or when the lookup failed.
	 */
	private final boolean beforeSendingImplemented;
	private static final String beforeSendingMethodName = "preprocessBeforeSending";
	/**
	 * Lookup is by exact parameter types, so only an override taking a single ELTMessage counts;
	 * an overload with other parameters does not.
	 */
	private static final Class<?>[] beforeSendingParamTypes = {ELTMessage.class};
	
	/**
	 * Same rule as beforeSendingImplemented, applied to preprocessBeforeWritingToSocket.
	 */
	private final boolean beforeWritingToSocketImplemented;
	private static final String beforeWritingToSocketMethodName = "preprocessBeforeWritingToSocket";
	private static final Class<?>[] beforeWritingToSocketParamTypes = {ELTMessage.class};
	
	/**
	 * getClass() already returns the subclass while this constructor runs, so the reflection
	 * inspects the concrete preprocessor rather than the base class.
	 */
	protected ELTBaseMessagePreprocessor () {
		Method method1 = null;
		Method method2 = null;
		try {
			// On SecurityException or NoSuchMethodException the method stays null, and that case
			// is handled below.
			method1 = ReflectionUtils.getMethod(this.getClass(), beforeSendingMethodName, beforeSendingParamTypes);
		} catch (SecurityException e) {
			// empty
		} catch (NoSuchMethodException e) {
			// empty
		}
		try {
			method2 = ReflectionUtils.getMethod(this.getClass(), beforeWritingToSocketMethodName, beforeWritingToSocketParamTypes);
		} catch (SecurityException e) {
			// empty
		} catch (NoSuchMethodException e) {
			// empty
		}
		// A subclass that overrides the method makes the declaring class that subclass, giving
		// true; one that does not finds the base class version, giving false; a failed lookup
		// leaves null, giving true, so the hook is still called.
		beforeSendingImplemented = method1 != null ? ! method1.getDeclaringClass().equals(ELTBaseMessagePreprocessor.class) 
				: true; //If the exception is occurred, we consider that the method is implemented.
		beforeWritingToSocketImplemented = method2 != null ? ! method2.getDeclaringClass().equals(ELTBaseMessagePreprocessor.class)
				: true; //If the exception is occurred, we consider that the method is implemented.
		// VERBOSE is read once from the system property "<class name>.VERBOSE" at class load; it
		// is public and non-final, so code can change it later.
		if (VERBOSE) {
			log(new StringBuffer()
					.append(getClass().getName())
					.append(". ")
					.append(beforeSendingMethodName)
					.append(" method is ")
					.append(beforeSendingImplemented? "" : "NOT ")
					.append("implemented. ")
					.append(beforeWritingToSocketMethodName)
					.append(" method is ")
					.append(beforeWritingToSocketImplemented? "" : "NOT ")
					.append("implemented.")
					.toString()
				);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor#preprocessSentAppMessage(com.zalrizo.eltrader.message.ELTAppMessage)
	 */
	@Override
	public boolean preprocessSentAppMessage(ELTAppMessage app_msg_) {
		// Returning true is the default for all five app and admin message hooks, unlike
		// preprocessReceivedBeforeDB, which returns false.
		if (VERBOSE) {
			log("preprocessSentAppMessage called: " + app_msg_);
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor#preprocessReceivedAppMessage(com.zalrizo.eltrader.message.ELTAppMessage)
	 */
	@Override
	public boolean preprocessReceivedAppMessage(ELTAppMessage app_msg_){
		if (VERBOSE) {
			log("preprocessReceivedAppMessage called: " + app_msg_);
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor#preprocessPostedAppMessage(com.zalrizo.eltrader.message.ELTAppMessage)
	 */
	@Override
	public boolean preprocessPostedAppMessage(ELTAppMessage app_msg_) {
		if (VERBOSE) {
			log("preprocessPostedAppMessage called: " + app_msg_);
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor#preprocessSentAdminMessage(com.zalrizo.eltrader.message.ELTAdminMessage)
	 */
	@Override
	public boolean preprocessSentAdminMessage(ELTAdminMessage adm_msg_) {
		if (VERBOSE) {
			log("preprocessSentAdminMessage called: " + adm_msg_);
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor#preprocessReceivedAdminMessage(com.zalrizo.eltrader.message.ELTAdminMessage)
	 */
	@Override
	public boolean preprocessReceivedAdminMessage(ELTAdminMessage adm_msg_){
		if (VERBOSE) {
			log("preprocessReceivedAdminMessage called: " + adm_msg_);
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor#preprocessBeforeSending(com.zalrizo.eltrader.message.ELTMessage)
	 */
	@Override
	public void preprocessBeforeSending(ELTMessage anELTMessage_) {
		// Default does nothing; when a subclass does not override it,
		// isPreprocessBeforeSendingImplemented reports false.
		if (VERBOSE) {
			log("preprocessBeforeSending called: " + anELTMessage_ );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor#isPreprocessBeforeSendingImplemented()
	 */
	@Override
	public boolean isPreprocessBeforeSendingImplemented() {
		// Returns the flag cached in the constructor, so no reflection runs per call.
		if (VERBOSE) {
			log("isPreprocessBeforeSendingImplemented called.");
		}
		return beforeSendingImplemented;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor#preprocessAfterReceiving(com.zalrizo.eltrader.message.ELTMessage)
	 */
	@Override
	public void preprocessAfterReceiving(ELTMessage anELTMessage_) {
		// Default does nothing; subclasses such as ELTApplyUsernameMessagePreprocessor override it
		// to change received messages.
		if (VERBOSE) {
			log("preprocessAfterReceiving called: " + anELTMessage_ );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor#preprocessAfterRetrieval(com.zalrizo.eltrader.message.ELTMessage)
	 */
	@Override
	public void preprocessAfterRetrieval(ELTMessage anELTMessage_) {
		if (VERBOSE) {
			log("preprocessAfterRetrieval called: " + anELTMessage_ );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor#preprocessReceivedBeforeDB(com.zalrizo.eltrader.message.ELTMessage)
	 */
	@Override
	public boolean preprocessReceivedBeforeDB(ELTMessage anELTMessage_){
		if (VERBOSE) {
			log("preprocessReceivedBeforeDB called: " + anELTMessage_ );
		}
		// The default for this hook is false, the only boolean hook here that does not return
		// true.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor#preprocessBeforeWritingToSocket(com.zalrizo.eltrader.message.ELTMessage)
	 */
	@Override
	public void preprocessBeforeWritingToSocket(ELTMessage anELTEngineMessage_) {
		// Default does nothing; when not overridden, isPreprocessBeforeWritingToSocketImplemented
		// reports false.
		if (VERBOSE) {
			log("preprocessBeforeWritingToSocket called: " + anELTEngineMessage_ );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor#preprocessAfterWritingToSocket(com.zalrizo.eltrader.message.ELTMessage)
	 */
	@Override
	public void preprocessAfterWritingToSocket(ELTMessage anELTEngineMessage_) {
		if (VERBOSE) {
			log("preprocessAfterWritingToSocket called: " + anELTEngineMessage_ );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor#isPreprocessBeforeWritingToSocketImplemented()
	 */
	@Override
	public boolean isPreprocessBeforeWritingToSocketImplemented() {
		if (VERBOSE) {
			log("isPreprocessBeforeSendingToWireImplemented called.");
		}
		// Cached at construction, like beforeSendingImplemented.
		return beforeWritingToSocketImplemented;
	}

	/**
	 * Only logs the connection name and both property sets; subclass overrides call
	 * super.configure before reading their own properties.
	 */
	@Override
	public void configure(IELTMessagePreprocessorContext context)
			throws Exception {
		if (VERBOSE) {
			log(String.format("configure called: connectionName: %s; connectionProperties: %s, preprocessorProperties: %s.",
					context.getConnectionName().getName(),
					context.getConnectionProperties().toString(),
					context.getPreprocessorProperties().toString()));
		}
	}
	
	/**
	 * Every message from this class goes to the debug channel of the GlobalSystem log facility.
	 */
	private static void log(String message) {
		GlobalSystem.getLogFacility().debug().write(message);
	}
}
