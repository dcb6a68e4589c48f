/*
 * Consumes the monitored command's output one line at a time.
 */
package com.zalrizo.net.broker.daemon.perf;

public interface ITypePerfOutputHandler {
	void handleLine(String line);
}
