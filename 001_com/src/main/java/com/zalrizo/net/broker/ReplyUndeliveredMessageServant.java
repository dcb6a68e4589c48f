/*
 * Servant that answers every message it performs with an UNDELIVERED error reply, sent back over
 * the link the message came from.
 */
package com.zalrizo.net.broker;

import com.zalrizo.net.broker.link.ICommunicationOutput;
import com.zalrizo.net.broker.link.Message;

import java.io.IOException;

public class ReplyUndeliveredMessageServant extends NullServant {
	public static final String UNDELIVERED = "UNDELIVERED";

	public void perform(ICommunicationOutput source, Message message)
			throws IOException {
		replyUndelivered(source, message, "unknown recevier",
				Message.base(message.target()));
	}

	public static void replyUndelivered(ICommunicationOutput source,
			Message message, String problem, String target) throws IOException {
		// The detail is the problem followed by the target in angle brackets; for example "unknown
		// recevier" and x give "unknown recevier: <x>".
		Message reply = message.makeDetailedErrorReply("UNDELIVERED", problem
				+ ": <" + target + ">");

		source.send(reply);
	}
}
