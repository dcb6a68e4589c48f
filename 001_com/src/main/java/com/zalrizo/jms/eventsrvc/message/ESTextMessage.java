/*
 * Text message whose body is a single String. setText and getText are gated by the base class's
 * write and read permission checks. clearBody resets the base state and drops the text.
 * Externalization writes the text after the base fields with UtilityFunctions and reads it back in
 * the same order.
 */
package com.zalrizo.jms.eventsrvc.message;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class ESTextMessage extends ESEventBase implements TextMessage {
	protected String text_;

	public ESTextMessage() {
	}

	/**
	 * A JMSException from setText is rethrown unchecked as IllegalArgumentException, because
	 * constructors here declare no checked exceptions.
	 */
	public ESTextMessage(String text) {
		try {
			setText(text);
		} catch (JMSException je) {
			throw new IllegalArgumentException(je);
		}
	}

	public void setText(String string) throws JMSException {
		this.checkBodyWritePermission();
		this.text_ = string;
	}

	public String getText() throws JMSException {
		this.checkBodyReadPermission();
		return this.text_;
	}

	public void clearBody() throws JMSException {
		super.clearBody();
		this.text_ = null;
	}

	public Object clone() {
		return super.clone();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		UtilityFunctions.writeString(out, this.text_);
	}

	public void readExternal(ObjectInput in, StringBuilder sb)
			throws IOException, ClassNotFoundException {
		super.readExternal(in, sb);
		this.text_ = UtilityFunctions.readString(in, sb);
	}
}
