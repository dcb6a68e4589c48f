/*
 * Publishes audit records to a JMS topic. When an auditor is configured, it also subscribes to the
 * same topic and hands each received record to that auditor. initialize builds the publisher, then
 * the auditor, then the subscriber. send wraps records in audit events, and the subscriber's
 * listener unwraps them into processRecord or processRecords calls. terminate closes the
 * publisher, the subscriber and the auditor in that order.
 */
package com.zalrizo.util.audit.defaults;

import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.audit.IAuditComponent;
import com.zalrizo.util.audit.IAuditor;
import com.zalrizo.util.audit.event.AuditEventBase;
import com.zalrizo.util.audit.event.AuditRecordEvent;
import com.zalrizo.util.audit.event.MultiAuditRecordEvent;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class DefaultAuditComponent
	implements IAuditComponent
{

	protected DefaultAuditComponentConfigSpec	configSpec_;

	protected IAuditor	auditor_;

	protected Subscriber	subscriber_;

	protected Publisher	publisher_;

	protected DefaultAuditComponent(DefaultAuditComponentConfigSpec configSpec)
	{
		configSpec_ = configSpec;
	}

	public void initialize()
	{
		// Any RPTException or JMSException is logged, not thrown; the steps after the failing one
		// are skipped and their fields stay null.
		try
		{
			// Without a topic name no publisher or subscriber is made; without an auditor spec
			// this instance only publishes.
			if (null != configSpec_.getTopicName())
				publisher_ = new Publisher(configSpec_.getTopicName());

			if (null != configSpec_.getAuditorConfigSpec())
			{
				auditor_ = configSpec_.getAuditorConfigSpec().createAuditor();
				auditor_.initialize();
				// The subscriber is created only after auditor_ is set, because its constructor
				// calls getReport, which reads auditor_.
				if (null != configSpec_.getTopicName())
					subscriber_ = new Subscriber(configSpec_.getTopicName());
			}
		}
		catch (RPTException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
		catch (JMSException e)
		{
			GlobalSystem.getLogFacility().error().write(e);
		}
	}

	public void terminate()
	{
		if (null != publisher_)
			publisher_.terminate();
		if (null != subscriber_)
			subscriber_.terminate();
		if (null != auditor_)
			auditor_.terminate();
	}

	/**
	 * Delegates to the auditor, so it needs an auditor spec in the configuration.
	 */
	public IRPTReport getReport()
	{
		return auditor_.getReport();
	}

	/**
	 * A null record is ignored; otherwise this relies on initialize having created the publisher.
	 */
	public void send(IRPTRecord record)
	{
		if (null != record)
			publisher_.sendMessage(new AuditRecordEvent(record));
	}

	public void send(IRPTRecord[] records)
	{
		if (null != records && 0 < records.length)
		{
			MultiAuditRecordEvent event = new MultiAuditRecordEvent();
			// Records are added last first, so for input [a, b, c] the event holds [c, b, a] and
			// the auditor receives them in that order.
			for (int i = records.length - 1; 0 <= i; --i)
				event.addAuditRecord(records[i]);
			publisher_.sendMessage(event);
		}
	}

	protected class Subscriber
		implements MessageListener
	{

		protected TopicSubscriber	subscriber_;

		protected TopicSession	topicSession_;

		public Subscriber(String topicName)
			throws JMSException
		{
			// Each subscriber opens its own non-transacted, auto-acknowledging session rather than
			// using the shared default session the publisher uses.
			topicSession_ = GlobalSystem.getTopicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);

			if (GlobalSystem.isTopicProviderES())
				((ESSession)topicSession_).initialize("Audit message subscriber for " + getReport().getName());

			Topic topic = topicSession_.createTopic(topicName);
			subscriber_ = topicSession_.createSubscriber(topic);
			subscriber_.setMessageListener(this);
		}

		public void terminate()
		{
			try 
			{
				subscriber_.close();
				topicSession_.close();
			}
			catch(JMSException e)
			{
				GlobalSystem.getLogFacility().error().write(e);
			}
		}

		public void onMessage(Message message)
		{
			try
			{
				// Under the event-service provider the message is itself the event; with other
				// providers the event is carried inside an ObjectMessage.
				Object aue =GlobalSystem.isTopicProviderES()?message:((ObjectMessage)message).getObject();
				if (aue instanceof AuditRecordEvent)
				{
					auditor_.processRecord(((AuditRecordEvent)aue).getAuditRecord());
				}
				else
				{ 
					// Anything that is not a single-record event is cast to MultiAuditRecordEvent.
					auditor_.processRecords(((MultiAuditRecordEvent)aue).getAuditRecords());
				}
			}
			catch (JMSException e)
			{
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
	}

	protected static class Publisher
	{

		protected TopicPublisher	publisher_;

		public Publisher(String topicName)
			throws JMSException
		{
			// Both the topic and the publisher come from the shared default topic session, and
			// terminate closes only the publisher.
			publisher_ = GlobalSystem.getDefaultTopicSession().createPublisher(GlobalSystem.getDefaultTopicSession().createTopic(topicName));
		}

		public void terminate()
		{
			try
			{
				publisher_.close();
			}
			catch (JMSException e)
			{
				GlobalSystem.getLogFacility().error().write(e);
			}
		}

		public void sendMessage(AuditEventBase event)
		{
			try
			{
				publisher_.publish(GlobalSystem.isTopicProviderES() ? event : GlobalSystem.getDefaultTopicSession().createObjectMessage(event));
			}
			catch (JMSException e)
			{
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
	}
}
