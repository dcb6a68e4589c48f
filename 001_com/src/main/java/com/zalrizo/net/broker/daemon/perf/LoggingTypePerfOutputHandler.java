/*
 * Writes every output line unchanged at info level to the log facility given at construction, with
 * no filtering or parsing.
 */
package com.zalrizo.net.broker.daemon.perf;

import com.zalrizo.util.log.ILogFacility;

public class LoggingTypePerfOutputHandler implements ITypePerfOutputHandler {

	private final ILogFacility logFacility;

	public LoggingTypePerfOutputHandler(ILogFacility logFacility) {
		this.logFacility = logFacility;
	}

	@Override
	public void handleLine(String line) {
		logFacility.info().write(line);
	}
}
