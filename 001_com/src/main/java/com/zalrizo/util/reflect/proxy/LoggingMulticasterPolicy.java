/*
 * The default multicast policy plus logging: every listener exception reaches a logger, which
 * defaults to the error logger of the global log facility.
 */
package com.zalrizo.util.reflect.proxy;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.log.ILogFacility;
import com.zalrizo.util.log.ILogger;

public class LoggingMulticasterPolicy extends DefaultMulticasterPolicy {
	private final ILogger logger;

	public LoggingMulticasterPolicy(Class<?> targetInterface) {
		this(targetInterface, GlobalSystem.getLogFacility());
	}

	public LoggingMulticasterPolicy(Class<?> targetInterface, ILogFacility logFacility) {
		this(targetInterface, logFacility.error());
	}

	public LoggingMulticasterPolicy(Class<?> targetInterface, ILogger logger) {
		super(targetInterface);
		this.logger = logger;
	}

	/**
	 * Runs for every exception, not just the first one kept.
	 */
	protected void exceptionOccured(Throwable exc) {
		this.logger.write(exc);
	}
}
