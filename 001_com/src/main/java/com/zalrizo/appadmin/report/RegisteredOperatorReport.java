/*
 * Keeps one row per registered operator, keyed by its handle. The constructor loads the current
 * operators, then starts a second topic subscriber that reacts only to ready events; registrations
 * and unregistrations arrive through the base class listener. operatorsByHandle caches each
 * operator's data so that unregistration and ready events, which carry only a handle, can rebuild
 * the full row.
 */
package com.zalrizo.appadmin.report;

import com.zalrizo.appadmin.ComponentOperatorData;
import com.zalrizo.appadmin.IAppAdmin;
import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentIsReadyEvent;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.authenticator.IAuthenticator;
import com.zalrizo.util.GlobalSystem;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class RegisteredOperatorReport extends AbstractAppAdminReport {

	private static RPTRecordContext recordContext = null;
	private static IRPTEventContext eventContext;

	/**
	 * Seven columns in the index order createRecord fills; built on first use and shared by every
	 * instance.
	 */
	private static RPTRecordContext  getRecordContext() {
		if (recordContext == null) {
			Object[] fieldIDs = { FieldIdentifiers.FIELD_ID_COMPONENT_OPERATOR_HANDLE,
					FieldIdentifiers.FIELD_ID_COMPONENT_OPERATOR_TYPE,
					FieldIdentifiers.FIELD_ID_COMPONENT_OPERATOR_NAME,
					FieldIdentifiers.FIELD_ID_HOST_NAME, FieldIdentifiers.FIELD_ID_USER_NAME,
					FieldIdentifiers.FIELD_ID_EVENT_BROKER_NAME, FieldIdentifiers.FIELD_ID_TMS_USER };
			recordContext = new RPTRecordContext(fieldIDs, 3);
		}
		return recordContext;
	}

	private static IRPTEventContext getSharedEventContext(){
		if (eventContext == null){
			eventContext = new RPTRecordEventContext(getRecordContext());
		}
		return eventContext;
	}

	private Map operatorsByHandle = new HashMap();
	public RegisteredOperatorReport(IAppAdmin admin,IRPTReport report) {
		super(admin,report);
		queryInitialData();
		// The listener is not kept in a field; it is reached only as the subscriber's message
		// listener.
		new ComponentIsReadyListener();

	}

	public IRPTEventContext getEventContext() {
		return getSharedEventContext();
	}

	public void queryInitialData(){
		try {
			ComponentOperatorData[] operators= getAppAdmin().getComponentOperatorDataList();
			for (int n=0; n<operators.length;n++){
				ComponentOperatorData data = operators[n];
				fireOperatorRegistered(data);
			}
		} catch (Exception e) {
			// Any failure is logged at debug level and the remaining operators are not loaded.
			GlobalSystem.getLogFacility().debug().write("Exception in event handler",e);
		}
	}

	public void fireOperatorRegistered(ComponentOperatorData data) {
		// A repeat registration for the same handle replaces the cached data before the insert
		// event is sent.
		operatorsByHandle.put(data.getHandle(), data);
		IRPTRecord record =  createRecord(data);
		if (record != null){
			RPTRecordEvent evt = new RPTRecordEvent(this,getEventContext(),RPTRecordEvent.EVENT_RECORD_INSERTED,record, false);
			processEvent(evt);
		}
	}

	public void fireOperatorUnregistered(String handle) {
		// An unknown handle gives null data, so createRecord returns null and no remove event is
		// sent.
		ComponentOperatorData data = (ComponentOperatorData) operatorsByHandle.get(handle);
		operatorsByHandle.remove(handle);

		IRPTRecord record =  createRecord(data);
		if (record != null){
			RPTRecordEvent evt = new RPTRecordEvent(this,getEventContext(),RPTRecordEvent.EVENT_RECORD_REMOVED,record, false);
			processEvent(evt);
		}
	}

	private void fireOperatorReady(String handle) {
		// Rebuilds the row from cached data so the CHANGED event carries current values, including
		// a fresh logon-user lookup; unknown handles are ignored.
		IRPTRecord record =  createRecord((ComponentOperatorData) operatorsByHandle.get(handle));

		if (record != null) {
			RPTRecordEvent evt = new RPTRecordEvent(this, getEventContext(), RPTRecordEvent.EVENT_RECORD_CHANGED, record, false);
			processEvent(evt);
		}
	}

	private IRPTRecord createRecord(ComponentOperatorData data) {
		if (data == null){
			return null;
		}
		// The handle is both the row key and column 0, so insert, change and remove events for one
		// operator address the same row.
		RPTDefaultRecord record = new RPTDefaultRecord(data.getHandle(), getRecordContext());
		record.setStringFieldValueAt(data.getHandle(), 0);
		record.setStringFieldValueAt(data.getType(), 1);
		record.setStringFieldValueAt(data.getName(), 2);
		record.setStringFieldValueAt(data.getHostName(), 3);
		record.setStringFieldValueAt(data.getUserId(), 4);
		record.setStringFieldValueAt(data.getEventBrokerId(), 5);

		// Column 6 comes from the authenticator, not the operator data, and may be null.
		record.setStringFieldValueAt(getLogonUser(data.getHandle()), 6);
		return record;
	}

	// get the logon user for the process with the specified process handle
	private String getLogonUser(String processHandle){
		IAuthenticator authenticator = null;
		// Returns null when there is no security system or it has no authenticator.
		if (SecuritySystem.getInstance() != null ) {
			authenticator = SecuritySystem.getInstance().getAuthenticator();
			if (authenticator != null )
				return authenticator.getLogonUserForProcessHandle(processHandle);
		}

		return null;
	}

	private class ComponentIsReadyListener implements MessageListener {
		public ComponentIsReadyListener() {

			TopicSession session = GlobalSystem.getDefaultTopicSession();
			// Without a default session no ready events are received; a JMS failure is only
			// logged.
			if(session != null){
				try {

					String appAdminDestination = AppAdminJMSUtil.getAppAdminDestination();
					TopicSubscriber subscriber = session.createSubscriber(session.createTopic(appAdminDestination));
					subscriber.setMessageListener(this);

				} catch (JMSException ex){
					GlobalSystem.getLogFacility().error().write(ex);
				}

			}


		}
		public void onMessage(Message message) {
			try {

				Object msgObj;
				boolean isEs = GlobalSystem.isTopicProviderES();
				// As in the base class, an ES provider delivers the event itself while others wrap
				// it in an ObjectMessage; only ready events are acted on.
				if(isEs){
					msgObj = message;
				} else {
					msgObj = ((ObjectMessage)message).getObject();

				}
				if (msgObj instanceof ComponentIsReadyEvent) {
					ComponentIsReadyEvent event = (ComponentIsReadyEvent)msgObj;
					fireOperatorReady(event.getHandle());
				}

			} catch (JMSException ex) {
				GlobalSystem.getLogFacility().error().write(ex);
			}
		}
	}

}
