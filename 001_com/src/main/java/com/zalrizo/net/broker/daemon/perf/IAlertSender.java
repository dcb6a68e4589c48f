/*
 * Receives a header line, a data line and the alerts raised for them.
 */
package com.zalrizo.net.broker.daemon.perf;

public interface IAlertSender {

	void sendAlert(String header, String line, Iterable<String> alerts);
}
