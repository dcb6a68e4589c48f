/*
 * Turns each JMX notification into an email sent from the configured sender to every configured
 * recipient. The notification type, with an optional prefix, becomes the subject, and the message
 * and user data become the body. initialize refuses to run without a mail client and throws
 * IllegalArgumentException on the first address it cannot parse. handleNotification checks again
 * for the mail client at send time and logs the body instead if there is none.
 */
package com.zalrizo.jmx;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;

/**
 * An implementation of {@link INotificationHandler} which will handle the
 * notification by generating an e-mail message from the source {@link IMBean}
 * for which the notification was emitted.
 * Information about a notification is formatted into the body
 * of the email message.  A notification's Type is used as the Subject of the
 * e-mail message.
 */
public class EmailNotificationHandler extends NotificationHandlerBase {
	protected static final String ATTR_FROM_ADDRESS = "fromAddr";
	protected static final String ATTR_TO_ADDRESS_LIST = "toAddrList";
	protected static final String ATTR_SUBJECT_PREFIX = "subjectPrefix";

	public void initialize(XMLData notificationHandlerXMLData) throws MalformedObjectNameException, IOException, InstanceNotFoundException {
		super.initialize(notificationHandlerXMLData);
		
		if (null == GlobalSystem.getMailClient())
			throw new IllegalStateException("Mail client is not configured for this process.");
		
		try {
			fromAddr_ = new InternetAddress(notificationHandlerXMLData.getAttributeStringValue(ATTR_FROM_ADDRESS));
		} catch (AddressException e) {
			GlobalSystem.getLogFacility().error().write(e);
			throw new IllegalArgumentException("Unable to parse from address.");
		}

		// Entries may be separated by comma, semicolon, tab or pipe, so "a,b|c" yields three
		// entries.
		String[] toAddrList = notificationHandlerXMLData.getAttributeArrayValue(ATTR_TO_ADDRESS_LIST, ",;\t|", true);
		toAddrList_ = new InternetAddress[toAddrList.length];
		// Each address goes into the slot with the same index, so recipient order matches the
		// configured order even though the loop runs backwards.
		for (int ii = toAddrList.length - 1; ii >= 0; --ii) {
			try {
				toAddrList_[ii] = new InternetAddress(toAddrList[ii]);
			} catch (AddressException e) {
				GlobalSystem.getLogFacility().error().write(e);
				throw new IllegalArgumentException("Unable to parse to address " + toAddrList[ii]);
			}
		}
		subjectPrefix_ = notificationHandlerXMLData.getAttributeStringValue(ATTR_SUBJECT_PREFIX, null);
	}

	public void handleNotification(Notification notification, Object handback) {
		
		// msg is never null here, so whenever user data is present the separator line is always
		// written before it. For example, message "disk full" and user data 42 give
		// "Message:\ndisk full", the separator, then "UserData:\n42".
		StringBuffer msg = new StringBuffer();
		if (null != notification.getMessage()) {
			if (null == msg)
				msg = new StringBuffer();
			msg.append("Message:\n");
			msg.append(notification.getMessage());
		}
		if (null != notification.getUserData()) {
			if (null == msg) 
				msg = new StringBuffer();
			else
				msg.append("\n\n==================================================\n\n");
			msg.append("UserData:\n");
			msg.append(notification.getUserData());
		}
		
		// The subject is the prefix joined directly to the type, so prefix "[prod] " and type
		// "jmx.alert" give "[prod] jmx.alert".
		if (GlobalSystem.getMailClient() != null)
			GlobalSystem.getMailClient().send(fromAddr_, (null != subjectPrefix_) ? subjectPrefix_ + notification.getType() : notification.getType(), (null != msg) ? msg.toString() : "", toAddrList_, false);
		else
			GlobalSystem.getLogFacility().error().write("Mail client not available: could not send message", msg);
	}

	protected InternetAddress[] toAddrList_;
	protected InternetAddress fromAddr_;
	protected String subjectPrefix_;
}
