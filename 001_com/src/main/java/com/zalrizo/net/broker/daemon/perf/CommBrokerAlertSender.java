/*
 * Sends alerts through a communication output as a message from the origin servant to the target
 * servant, carrying the header, the data line and then each alert.
 */
package com.zalrizo.net.broker.daemon.perf;

import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;

public class CommBrokerAlertSender implements IAlertSender {

	private final ICommunicationOutput output;
	private final String targetServantName;
	private final String originServantName;

	public CommBrokerAlertSender(ICommunicationOutput output, String targetServantName, String originServantName) {
		this.output = output;
		this.targetServantName = targetServantName;
		this.originServantName = originServantName;
	}

	@Override
	public void sendAlert(String header, String line, Iterable<String> alerts) {
		Message message = new Message(targetServantName, originServantName).add(header).add(line).addAll(alerts);
		try {
			output.send(message);
		} catch (IOException e) {
			// A failed send is logged as an error and the alert is dropped; the caller is not
			// told.
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

}
