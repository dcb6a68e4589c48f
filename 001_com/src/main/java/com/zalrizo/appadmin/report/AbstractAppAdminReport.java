/*
 * Base for reports fed by app-admin topic messages. The constructor stores the admin and the
 * wrapped report and subscribes this object to the topic; onMessage then routes registration
 * events to fireOperatorRegistered and unregistration events, by handle, to
 * fireOperatorUnregistered. Subclasses push record events into the wrapped report through
 * processEvent, and the remaining report calls are forwarded to it.
 */
package com.zalrizo.appadmin.report;

import com.zalrizo.appadmin.ComponentOperatorData;
import com.zalrizo.appadmin.IAppAdmin;
import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentRegisteredEvent;
import com.zalrizo.appadmin.esevent.ComponentUnregisteredEvent;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportRuntimeInfo;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.util.GlobalSystem;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public abstract class AbstractAppAdminReport implements  MessageListener {

	private IRPTReport report = null;
	private TopicSubscriber subscriber;
	private IAppAdmin appAdmin;

	public AbstractAppAdminReport(IAppAdmin appAdmin, IRPTReport report){
		this.appAdmin = appAdmin;
		this.report =report;
		// The subscription starts here, before any subclass constructor body runs, so live events
		// can be delivered before a subclass has loaded its initial data.
		initializeSubcriber();
	}

	public IRPTEventContext getEventContext(){
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Sets up the appAdmin notification subscriber listener.
	 */	
	protected void initializeSubcriber() {
		// Do nothing if it has already been initialized.
		if (null == subscriber)
		{
			TopicSession session = GlobalSystem.getDefaultTopicSession();
			// Without a default session no subscription is made and the report gets only its
			// initial data; a JMS failure is likewise logged without throwing.
			if (null != session)
			{
				try {
					subscriber = session.createSubscriber(session.createTopic(AppAdminJMSUtil.getAppAdminDestination()));
					subscriber.setMessageListener(this);

				} catch (JMSException ex){
					GlobalSystem.getLogFacility().error().write(ex);
				}
			}
		}
	}

	/**
	 * @see MessageListener#onMessage(javax.jms.Message)
	 */
	public synchronized void onMessage(Message message) {
		// Synchronized, so each report handles one message at a time. With an ES topic provider
		// the message is the event itself; otherwise the event is unwrapped from an ObjectMessage.
		// Other event types are ignored.
		try {
			Object msgObj;
			boolean isEs = GlobalSystem.isTopicProviderES();
			if(isEs){
				msgObj = message;
			} else {
				msgObj = ((ObjectMessage)message).getObject();
			}

			if (msgObj instanceof ComponentRegisteredEvent) {
				ComponentRegisteredEvent event = (ComponentRegisteredEvent) msgObj;
				// Any exception from a handler is logged at debug level and dropped, so one bad
				// event does not stop later deliveries.
				try {
					fireOperatorRegistered(event.getOperatorData());
				} catch (Exception e) {
					GlobalSystem.getLogFacility().debug().write("Exception in event handler",e);
				}
			} else if (msgObj instanceof ComponentUnregisteredEvent) {
				ComponentUnregisteredEvent event = (ComponentUnregisteredEvent) msgObj;
				try {
					fireOperatorUnregistered(event.getHandle());
				} catch (Exception e) {
					GlobalSystem.getLogFacility().debug().write("Exception in event handler",e);
				}
			}

		} catch (JMSException ex) {
			// Only JMS errors from reading the payload reach here; they are logged at error level.
			GlobalSystem.getLogFacility().error().write(ex);
		}
	}

	/**
	 * Called whenever a component operator is unregistered.
	 * @param handle the handle of the unregistered operator
	 */
	public abstract void fireOperatorUnregistered(String handle);
	
	/**
	 * Called whenever a component operator is registered.
	 * @param data the data of the registered operator
	 */
	public abstract void fireOperatorRegistered(ComponentOperatorData data);

	/**
	 * Queries initial data for the report
	 */
	public abstract void queryInitialData();


	protected IAppAdmin getAppAdmin() {
		return appAdmin;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		// Name, runtime info, statistics, spec and listener calls all go straight to the wrapped
		// report.
		return report.getName();
	}

	public IRPTReportRuntimeInfo getRuntimeInfo() throws RPTAccessException {
		return report.getRuntimeInfo();
	}

	public IRPTElementStats getStatistics() throws RPTAccessException {
		return report.getStatistics();
	}

	public IRPTElementSpec getSpec() throws RPTAccessException {
		return report.getSpec();
	}

	public boolean setSpec(IRPTElementSpec elemSpec)
			throws RPTAccessException, RPTElementStructureException {
		throw new UnsupportedOperationException("Method setSpec() not implemented.");
	}

	public void processEvent(RPTEvent event){
		// Subclasses emit their record insert, change and remove events through this call.
		report.processEvent(event);
	}

	public void requestState(IRPTEventListener currentListener,IRPTStateQuery query) throws RPTAccessException,
			RPTIllegalListenerException {
	}


	public void addListener(IRPTEventListener currentListener,	IRPTStateQuery query) throws RPTAccessException, RPTIllegalListenerException {
		report.addListener(currentListener, query);
	}
	public void removeListener(IRPTEventListener listener) throws RPTAccessException {
		report.removeListener(listener);
	}
}
