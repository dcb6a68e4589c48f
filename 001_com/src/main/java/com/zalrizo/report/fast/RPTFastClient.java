/*
 * Runs the client side of a report protocol over a FAST session: it builds request messages, sends
 * them, and routes the replies and pushed report data back to listeners. Each request is first
 * registered in rqstsWaitingForReply_ under its message identifier, and later reply handling looks
 * it up there. Completed subscription requests add their listener to the per-query-source
 * subscriber map and to subscriptions_, and removal requests take it out again. All of these maps
 * are guarded by the client's own monitor, except the subscriber map, which is swapped for a fresh
 * copy on each change so the receive path can read it without the lock. When the session closes,
 * all pending state is dropped and waiting callers are released with a disconnect error.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.IConnectorListener;
import com.zalrizo.protocol.IProtocolStack;
import com.zalrizo.protocol.IStreamBasedConnection;
import com.zalrizo.protocol.fast.DefaultFastMessage;
import com.zalrizo.protocol.fast.FastClient;
import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastClient;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastListenerAssigner;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.error.FastConstants;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.protocol.fast.util.Util;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.LongArrayList;
import com.zalrizo.util.map.LongToObjectArrayMap;
import com.zalrizo.util.xml.XMLData;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class RPTFastClient implements Closeable {

	/**
	 * Never changed in place while published: completeSubscriptionRequest and onSessionClosed
	 * build a new map and assign it, so the volatile read in the receive path always sees one
	 * whole snapshot.
	 */
	protected volatile LongToObjectArrayMap<List<IRPTFastRecordListener>> querySrcIdToSubscribers_ = new LongToObjectArrayMap<List<IRPTFastRecordListener>>();
	/**
	 * Keyed by listener identity, not equals, and holds the value-equal SubscriptionInfo entries
	 * that removeAllSubscriptionsForListener replays as removal requests.
	 */
	protected final Map<IRPTFastRecordListener, List<SubscriptionInfo>> subscriptions_ = new IdentityHashMap<IRPTFastRecordListener, List<SubscriptionInfo>>();
	/**
	 * At most one pending remove-all request per listener; a second call while one is here is
	 * refused.
	 */
	protected final Map<IRPTFastRecordListener, RemoveListenerRequest> rmvListenerRqstsWaitingForCompletion_ = new IdentityHashMap<IRPTFastRecordListener, RemoveListenerRequest>();
	/**
	 * Keyed by the outgoing message identifier, which is the same value sendRequest returns to
	 * callers and the server echoes in tag 0 of its reply.
	 */
	protected final LongToObjectArrayMap<RequestInfo> rqstsWaitingForReply_ = new LongToObjectArrayMap<RequestInfo>();
	/**
	 * Receives session-level callbacks: connect, disconnect, request received, completed or
	 * failed.
	 */
	protected final IRPTFastSessionListener sessionListener_;
	/**
	 * The one template used for every outgoing request; it is also handed to the FastClient at
	 * construction so the session knows it.
	 */
	protected final FastMessageTemplate requestTemplate_ = RPTFastMessageTemplateFactory.createAdminRequestTemplate();
	protected final XMLData fastConfigData_;
	protected final IFastClient client_;
	
	public RPTFastClient(final XMLData _fastConfigData, final IRPTFastSessionListener _sessionListener) throws Exception {
		sessionListener_ = _sessionListener;
		fastConfigData_ = _fastConfigData;
		// The ListenerAssigner supplies a FastMessageListener for each protocol stack, and every
		// such listener works on this instance's shared maps.
		client_ = new FastClient(_fastConfigData, new ListenerAssigner(), new FastMessageTemplate[] {requestTemplate_});
	}
	
	/**
	 * The client must be opened before any request method is used; requests only go out through
	 * client_.
	 */
	public final void open() throws Exception {
		client_.open();
	}
	
	/**
	 * Opens the client, reporting connection events to the given connector listener.
	 */
	public final void open(final IConnectorListener _listener) throws Exception {
		client_.open(_listener);
	}
	
	@Override
	public final void close() {
		// Only the session is closed here; the per-session maps are cleared when the resulting
		// session-closed callback arrives.
		client_.closeSession();
	}
	
	/**
	 * Returns the underlying FAST client.
	 */
	public final IFastClient getFastClient() {
		return client_;
	}
	
	/**
	 * Tests whether the specified report exists.
	 * 
	 * @param _managerName The name of the report manager instance that owns the specified report.
	 * @param _reportName The name of the report.
	 * @return True if the report was found, false otherwise.
	 */
	public final boolean isReportPresent(final String _managerName, final String _reportName) throws IOException, FastException {
		final IFastMessage msg = new DefaultFastMessage(requestTemplate_);
		// Request type 4 sets tag 0, with manager and report names in tags 1 and 2; the reply
		// arrives with no positive query source and so takes the synchronous path in
		// processReplyMessage.
		msg.setNumericValueByFieldTag(0, 4L);
		msg.setStringValueByFieldTag(1, _managerName);
		msg.setStringValueByFieldTag(2, _reportName);
		
		final IsReportPresentListener listener = new IsReportPresentListener();
		// A negative id means the send failed and nothing is pending, so waiting would block for
		// good.
		if (0 > sendRequest(4, msg, listener, null)) {
			throw new IllegalStateException("Unable to request for manager=" + _managerName + ", report=" + _reportName);
		}
		
		// Blocks until a reply or a session close calls setRequestCompleted on this listener; the
		// calling thread must not be the one that delivers FAST messages.
		listener.waitForRequestToComplete();
		final String errMsg = listener.getErrMsg();
		if (null != errMsg) {
			throw new FastException(errMsg, FastConstants.GENERAL_ERROR);
		}
		
		return listener.isReportPresent();
	}

	/**
	 * Gets a handle to a report.
	 * 
	 * @param _managerName The name of the report manager instance that owns the specified report.
	 * @param _reportName The name of the report.
	 * @param _ctx The record context passed to the remote report adapter.
	 * @return The handle to the remote report.
	 */
	public final IRPTFastRemoteReportAdapter getReport(final String _managerName, final String _reportName, final IRPTRecordContext _ctx) throws IOException, FastException {
		return getReport(_managerName, _reportName, _ctx, true);
	}
	
	/**
	 * Gets a handle to a report.
	 * 
	 * @param _managerName The name of the report manager instance that owns the specified report.
	 * @param _reportName The name of the report.
	 * @param _ctx The record context passed to the remote report adapter.
	 * @param _checkFieldTypesMatch Whether to check if field types match.
	 * @return The handle to the remote report.
	 */
	public final IRPTFastRemoteReportAdapter getReport(final String _managerName, final String _reportName, final IRPTRecordContext _ctx, final boolean _checkFieldTypesMatch) throws IOException, FastException {
		// The adapter doubles as the request listener, so the reply is delivered to it and it
		// becomes the returned handle.
		final RPTFastReportClientAdapter remoteReport = new RPTFastReportClientAdapter(_managerName, _reportName, _ctx, _checkFieldTypesMatch, fastConfigData_);
		final IFastMessage msg = new DefaultFastMessage(requestTemplate_);
		msg.setNumericValueByFieldTag(0, 5L);
		msg.setStringValueByFieldTag(1, _managerName);
		msg.setStringValueByFieldTag(2, _reportName);
		
		// Request type 5; like isReportPresent, a failed send is turned into an
		// IllegalStateException rather than a wait.
		if (0 > sendRequest(5, msg, remoteReport, null)) {
			throw new IllegalStateException("Unable to request for report " + remoteReport.getName());
		}
		
		// Waits on the adapter, then surfaces any error message it holds as a FastException
		// instead of returning the handle.
		remoteReport.waitForRequestToComplete();
		final String errMsg = remoteReport.getErrMsg();
		if (null != errMsg) {
			throw new FastException(errMsg, FastConstants.GENERAL_ERROR);
		}
		
		return remoteReport;
	}
	
	/**
	 * Request type 2 subscribes to ongoing data under the given root node; the returned id is the
	 * message identifier, or -1 if sending failed.
	 */
	public final long subscribeForTreeReportData(
			final String _managerName,
			final String _reportName,
			final String _rootNode,
			final String _filterExpression,
			final String _sortExpression,
			final String[] _fieldNames,
			final IRPTFastRecordListener _dataListener,
			final String _startTime,
			final String _endTime
	) throws RPTException, IOException, FastException {
		return sendReportRequest(2, _managerName, _reportName, _rootNode, _filterExpression, _sortExpression, _fieldNames, _dataListener, _startTime, _endTime);
	}
	
	/**
	 * Request type 1 asks for the current state; its rows are delivered to the listener through
	 * processStateRecord with this id.
	 */
	public final long requestTreeReportState(
			final String _managerName,
			final String _reportName,
			final String _rootNode,
			final String _filterExpression,
			final String _sortExpression,
			final String[] _fieldNames,
			final IRPTFastRecordListener _dataListener,
			final String _startTime,
			final String _endTime
	) throws IOException, FastException {
		return sendReportRequest(1, _managerName, _reportName, _rootNode, _filterExpression, _sortExpression, _fieldNames, _dataListener, _startTime, _endTime);
	}
	
	/**
	 * Same as the tree subscription but with no root node, so tag 3 is left out of the message.
	 */
	public final long subscribeForTableReportData(
			final String _managerName,
			final String _reportName,
			final String _filterExpression,
			final String _sortExpression,
			final String[] _fieldNames,
			final IRPTFastRecordListener _dataListener,
			final String _startTime,
			final String _endTime
	) throws RPTException, IOException, FastException {
		return sendReportRequest(2, _managerName, _reportName, null, _filterExpression, _sortExpression, _fieldNames, _dataListener, _startTime, _endTime);
	}

	/**
	 * Table form of the state request; the root node is null and tag 3 is omitted.
	 */
	public final long requestTableReportState(
			final String _managerName,
			final String _reportName,
			final String _filterExpression,
			final String _sortExpression,
			final String[] _fieldNames,
			final IRPTFastRecordListener _dataListener,
			final String _startTime,
			final String _endTime
	) throws IOException, FastException {
		return sendReportRequest(1, _managerName, _reportName, null, _filterExpression, _sortExpression, _fieldNames, _dataListener, _startTime, _endTime);
	}
	
	/**
	 * Removes all subscriptions for a given IRPTFastRecordListener.
	 * @param _dataListener The listener whose subscriptions are removed.
	 * @return The id of the remove request.
	 * @throws FastException
	 * @throws IOException
	 */
	public final long removeAllSubscriptionsForListener(final IRPTFastRecordListener _dataListener) throws IOException, FastException {
		// sendRequest locks this same monitor again; Java monitors are re-entrant, so nesting it
		// inside this block is allowed.
		synchronized (this) {
			// Refuses overlap so the pending id list for a listener belongs to one call only.
			RemoveListenerRequest rqst = rmvListenerRqstsWaitingForCompletion_.get(_dataListener);
			if (null != rqst) {
				throw new FastException("Previous removeListener request " + rqst.requestId + " is still pending.", FastConstants.GENERAL_ERROR);
			}
			
			// Only subscriptions whose requests have already completed are in this list; a
			// subscription still awaiting its final reply is not removed here.
			final List<SubscriptionInfo> subscriptions = subscriptions_.get(_dataListener);
			if (null == subscriptions || subscriptions.isEmpty()) {
				throw new FastException("IRPTFastRecordListener is not subscribed", FastConstants.GENERAL_ERROR);
			}
			
			final LongArrayList subscriptionIds = new LongArrayList();
			for (final SubscriptionInfo subscription : subscriptions) {
				// Sends one type-3 request for each subscription recorded for the listener. The
				// lock is held across these sends so the list cannot change during iteration. A
				// send that fails is not awaited.
				final long subscriptionId = sendReportRequest(
						3,
						subscription.managerName,
						subscription.reportName,
						subscription.rootNode,
						subscription.filterExpression,
						subscription.sortExpression,
						subscription.fieldNames,
						_dataListener,
						subscription.startTime,
						subscription.endTime);
				// sendRequest returns -1 on a failed send; only positive ids are tracked so the
				// completion count matches replies that can actually arrive.
				if (0 <= subscriptionId) {
					subscriptionIds.add(subscriptionId);
				}
			}
			// If every send failed, nothing is recorded, and a later call may try again.
			if (subscriptionIds.isEmpty()) {
				throw new FastException("Unable to send removal requests for IRPTFastRecordListener", FastConstants.GENERAL_ERROR);
			}
			// The returned id is freshly generated and is not the id of any sent message;
			// processReplyMessage reports completion under it once the last removal reply arrives.
			rqst = new RemoveListenerRequest(Util.generateUniqueMessageId(), subscriptionIds);
			rmvListenerRqstsWaitingForCompletion_.put(_dataListener, rqst);
			return rqst.requestId;
		}
	}
	
	/*
	 * Private helper methods
	 */
	
	private long sendReportRequest(
			final int _requestType,
			final String _managerName,
			final String _reportName,
			final String _rootNode,
			final String _filterExpression,
			final String _sortExpression,
			final String[] _fieldNames,
			final IRPTFastRecordListener _dataListener,
			final String _startTime,
			final String _endTime
	) throws IOException, FastException {
		// Checked first because reply handling casts the stored listener to IRPTFastRecordListener
		// and calls it.
		if (null == _dataListener) {
			throw new FastException("IRPTFastRecordListener cannot be null", FastConstants.GENERAL_ERROR);
		}
		
		final IFastMessage msg = new DefaultFastMessage(requestTemplate_);
		// Tag layout: 0 type, 1 manager, 2 report, 3 root node, 4 filter, 5 sort, 6 field list, 7
		// start time, 8 end time; null arguments leave their tag unset.
		msg.setNumericValueByFieldTag(0, _requestType);
		if (null != _managerName) {
			msg.setStringValueByFieldTag(1, _managerName);
		}
		if (null != _reportName) {
			msg.setStringValueByFieldTag(2, _reportName);
		}
		if (null != _rootNode) {
			msg.setStringValueByFieldTag(3, _rootNode);
		}
		if (null != _filterExpression) {
			msg.setStringValueByFieldTag(4, _filterExpression);
		}
		if (null != _sortExpression) {
			msg.setStringValueByFieldTag(5, _sortExpression);
		}
		// A null or empty array omits tag 6 entirely.
		if (null != _fieldNames && 0 < _fieldNames.length) {
			final StringBuilder builder = new StringBuilder();
			
			for (final String fieldName : _fieldNames) {
				// The comma is added only once the builder is non-empty, so ["a","b"] gives "a,b",
				// while ["","b"] gives "b" because the empty first name leaves the length at zero.
				if (0 < builder.length()) {
					builder.append(',');
				}
				builder.append(fieldName);
			}
			
			msg.setStringValueByFieldTag(6, builder.toString());
		}
		if (null != _startTime) {
			msg.setStringValueByFieldTag(7, _startTime);
		}
		if (null != _endTime) {
			msg.setStringValueByFieldTag(8, _endTime);
		}
		
		// The SubscriptionInfo is stored with the request so that a completed subscribe or removal
		// can update subscriptions_ by value.
		return sendRequest(_requestType, msg, _dataListener, new SubscriptionInfo(_managerName, _reportName, _rootNode, _filterExpression, _sortExpression, _fieldNames, _startTime, _endTime));
	}
	
	/**
	 * Returns the message identifier when at least one send is counted, and otherwise -1.
	 */
	private long sendRequest(final int _requestType, final IFastMessage _msg, final Object _requestListener, final Object _subinfo) throws IOException, FastException {
		// The identifier is taken from the message itself, so the caller and the reply use the
		// same key.
		final long requestId = _msg.getIdentifier();
		int sentCount = 0;
		try {
			synchronized (this) {
				// Registered before sending so a reply arriving on another thread straight after
				// the send can already find it.
				rqstsWaitingForReply_.put(requestId, new RequestInfo(requestId, _requestType, _requestListener, _subinfo));
			}
			
			// Any exception here leaves sentCount at zero, including the caught session reset, so
			// the finally block removes the entry and its return of -1 replaces the catch's return
			// and any thrown exception.
			sentCount = client_.sendMessage(requestTemplate_, _msg, false, false);
		} catch (final FastSessionResetException e) {
			GlobalSystem.getLogFacility().error().write(e);
			return requestId;
		}
		finally {
			// A zero count means nothing went out, so the pending entry is withdrawn and -1 is
			// returned.
			if (0 == sentCount) {
				synchronized (this) {
					rqstsWaitingForReply_.remove(requestId);
				}
				
				return -1;
			}
		}
		
		return requestId;
	}
	
	/**
	 * Pending request record: the listener is either a synchronous request listener or an
	 * IRPTFastRecordListener, and subscription is null for the synchronous requests.
	 */
	private static class RequestInfo {
		private final long identifier;
		private final int requestType;
		private final Object listener;
		private final Object subscription;
		
		private RequestInfo(final long _identifier, final int _requestType, final Object _listener, final Object _subscription) {
			identifier = _identifier;
			requestType = _requestType;
			listener = _listener;
			subscription = _subscription;
		}
	}
	
	/**
	 * Snapshot of the parameters of one report request; the field-name array is stored as given,
	 * not copied.
	 */
	private static class SubscriptionInfo {
		private final String managerName;
		private final String reportName;
		private final String rootNode;
		private final String filterExpression;
		private final String sortExpression;
		private final String[] fieldNames;
		private final String startTime;
		private final String endTime;
		
		private SubscriptionInfo(
				final String _managerName, final String _reportName, final String _rootNode, final String _filterExpression,
				final String _sortExpression, final String[] _fieldNames, final String _startTime, final String _endTime
		) {
			managerName = _managerName;
			reportName = _reportName;
			rootNode = _rootNode;
			filterExpression = _filterExpression;
			sortExpression = _sortExpression;
			fieldNames = _fieldNames;
			startTime = _startTime;
			endTime = _endTime;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality is by value, so a removal request matches the subscription it ends.
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof SubscriptionInfo)) {
				return false;
			}
			final SubscriptionInfo o = (SubscriptionInfo)obj;
			return Arrays.deepEquals(
					new Object[] {managerName, reportName, rootNode, filterExpression, sortExpression, fieldNames, startTime, endTime},
					new Object[] {o.managerName, o.reportName, o.rootNode, o.filterExpression, o.sortExpression, o.fieldNames, o.startTime, o.endTime});
		}

		@Override
		public int hashCode() {
			// deepHashCode hashes the fieldNames contents, matching equals, so two requests built
			// with equal but separate arrays land in the same hash bucket.
			return Arrays.deepHashCode(new Object[] {managerName, reportName, rootNode, filterExpression, sortExpression, fieldNames, startTime, endTime});
		}
	}
	
	/**
	 * Tracks a remove-all call: subscriptionIds shrinks as each removal reply arrives, and the
	 * request is finished when it is empty.
	 */
	private static class RemoveListenerRequest {
		private final long requestId;
		private final LongArrayList subscriptionIds;
		
		private RemoveListenerRequest(final long _requestId, final LongArrayList _subscriptionIds) {
			requestId = _requestId;
			subscriptionIds = _subscriptionIds;
		}
	}
	
	/*
	 * Inner classes
	 */
	
	private class ListenerAssigner implements IFastListenerAssigner {
		@Override
		public final IFastListener getListener(final IProtocolStack _client) throws Exception {
			// Write an initial encoded zero before handing out the listener.
			final IStreamBasedConnection conn = (IStreamBasedConnection)_client.getConnection();
			TypeCodec.UINT.encode(conn.getOutputStream(), 0L);
			
			// A new listener instance is returned per call, but all of them share the enclosing
			// client's maps and monitor.
			return new FastMessageListener();
		}
	}
	
	/**
	 * Handles session events and incoming messages on the FAST side and turns them into listener
	 * and session callbacks.
	 */
	private class FastMessageListener extends RPTFastMessageProvider implements IFastListener {

		@Override
		public final void onSessionOpened(final IFastSessionHandle _sessionHandle) {
			// Callback exceptions are logged so a faulty listener cannot break the session thread.
			try {
				sessionListener_.onClientConnected();
			} catch (final Throwable e) {
				GlobalSystem.getLogFacility().error().write(e);
			}
		}

		@Override
		public final void onSessionClosed(final IFastSessionHandle _sessionHandle) {
			final RequestInfo[] infoList;
			// State is swapped and cleared under the lock, but callbacks run after it is released,
			// so listeners can call back into the client without deadlock.
			synchronized (RPTFastClient.this) {
				querySrcIdToSubscribers_ = new LongToObjectArrayMap<List<IRPTFastRecordListener>>();
				// Pending requests are copied out first so they can still be failed once the map
				// is cleared.
				infoList = rqstsWaitingForReply_.isEmpty() ? null : rqstsWaitingForReply_.values().toArray(new RequestInfo[rqstsWaitingForReply_.size()]);
				rqstsWaitingForReply_.clear();
				rmvListenerRqstsWaitingForCompletion_.clear();
				subscriptions_.clear();
			}
			
			try {
				sessionListener_.onClientDisconnected();
			} catch (final Throwable e) {
				GlobalSystem.getLogFacility().error().write(e);
			}
			
			// Synchronous callers are released with the disconnect text as their error; every
			// other pending request is reported as failed to the session listener.
			if (null != infoList && 0 < infoList.length) {
				for (final RequestInfo inflight : infoList) {
					if (inflight.listener instanceof IRPTFastSynchronousRequestListener) {
						((IRPTFastSynchronousRequestListener)inflight.listener).setRequestCompleted("Session was disconnected");
					} else {
						try {
							sessionListener_.onRequestFailed(inflight.identifier, "Session was disconnected");
						} catch (final Throwable e) {
							GlobalSystem.getLogFacility().error().write(e);
						}
					}
				}
			}

		}

		@Override
		public final void onMessageReceived(final IFastMessage _msg, final IFastSessionHandle _sessionHandle) {
			// Decoded report data, admin notices and plain replies are told apart by message class
			// and template name.
			try {
				if (_msg instanceof RPTFastDecoderMessage) {
					processDecodedReport((RPTFastDecoderMessage)_msg);
				} else if (_msg instanceof DefaultFastMessage) {
					// Template name "RPTAdmin" marks server notices such as flushes; any other
					// plain template is treated as a reply to a request.
					if ("RPTAdmin".equals(((DefaultFastMessage)_msg).getTemplate().getName())) {
						processAdminMessage(_msg);
					} else {
						processReplyMessage(_msg);
					}
				} else {
					GlobalSystem.getLogFacility().warning().write("Received unknown message " + _msg);
				}
			} finally {
				// Runs after every dispatch, including when a branch throws.
				onFinishedProcessingDecodedMessage(_msg);
			}
		}

		/**
		 * Requested-state rows go to the one listener that made the request; all other data fans
		 * out to every subscriber of the query source.
		 */
		private void processDecodedReport(final RPTFastDecoderMessage _report) {
			final long querySrcId = _report.getQuerySourceId();
			List<IRPTFastRecordListener> subscribers;
			
			// State rows carry the request id, so the request entry is found and completed, and on
			// completion the listener is subscribed to the query source.
			if (_report.isRequestedState()) {
				final boolean bRequestCompleted = _report.isRequestCompleted();
				final long requestId = _report.getRequestId();
				
				final IRPTFastRecordListener dataListener = completeSubscriptionRequest(querySrcId, requestId, bRequestCompleted);
				try {
					dataListener.processStateRecord(_report.getRecord(), requestId);
				} catch (final Throwable e) {
					GlobalSystem.getLogFacility().error().write(e);
				}
				
				// Completion is reported only after the last row has been passed to the listener.
				if (bRequestCompleted) {
					try {
						sessionListener_.onRequestCompleted(requestId);
					} catch (final Throwable e) {
						GlobalSystem.getLogFacility().error().write(e);
					}
				}
			}
			else {
				// Reads the volatile map without locking; the list it returns is never changed
				// after publication.
				subscribers = querySrcIdToSubscribers_.get(querySrcId);
				if (null == subscribers || subscribers.isEmpty()) {
					// No subscribers for this query source; the message is silently dropped.
					return;
				}
				// An update takes priority over a record; a message with neither is ignored.
				if (null != _report.getUpdate()) {
					final IRPTRecordUpdate update = _report.getUpdate();
					for (final IRPTFastRecordListener subscriber : subscribers) {
						try {
							subscriber.processRecordUpdate(update);
						} catch (final Throwable e) {
							GlobalSystem.getLogFacility().error().write(e);
						}
					}
				} else if (null != _report.getRecord()) {
					final IRPTRecord record = _report.getRecord();
					// Filtered-out records go to onRecordFilteredOut; other records go with their
					// action code to processRecord.
					if (_report.isFilteredOut()) {
						for (final IRPTFastRecordListener subscriber : subscribers) {
							try {
								subscriber.onRecordFilteredOut(record);
							} catch (final Throwable e) {
								GlobalSystem.getLogFacility().error().write(e);
							}
						}
					} else {
						final int recordAction = _report.getRecordAction();
						for (final IRPTFastRecordListener subscriber : subscribers) {
							try {
								subscriber.processRecord(record, recordAction);
							} catch (final Throwable e) {
								GlobalSystem.getLogFacility().error().write(e);
							}
						}
					}
				}
			}
		}
		
		/**
		 * Tags: 0 admin type, 1 query source id, 2 flushed flag, where any non-zero value means
		 * true.
		 */
		private void processAdminMessage(final IFastMessage _msg) {
			int adminType = 0;
			long querySrcId = -1;
			boolean bFlushed = false;
			final int valCount = _msg.getValueCount();
			// Tags are matched by value rather than position, so their order in the message does
			// not matter.
			for (int i = 0; i < valCount; i++) {
				final int tag = _msg.getFieldTagAt(i);
				if (0 == tag) {
					adminType = (int)_msg.getNumericLongValueAt(i);
				} else if (1 == tag) {
					querySrcId = _msg.getNumericLongValueAt(i);
				} else if (2 == tag) {
					bFlushed = (0 != _msg.getNumericLongValueAt(i));
				}
			}
			
			// Type 1 is the only admin type handled: it tells the query source's subscribers
			// whether the report was flushed.
			if (1 == adminType) {
				final List<IRPTFastRecordListener> subscribers = querySrcIdToSubscribers_.get(querySrcId);
				if (null == subscribers || subscribers.isEmpty()) {
					return;
				}
				
				for (final IRPTFastRecordListener listener : subscribers) {
					try {
						listener.onReportFlushed(bFlushed);
					} catch (final Throwable e) {
						GlobalSystem.getLogFacility().error().write(e);
					}
				}
			} else {
				GlobalSystem.getLogFacility().warning().write("Received unknown RPT admin type " + adminType + " for query " + querySrcId);
			}
		}
		
		/**
		 * Tags: 0 request id, 1 query source id, 2 error text, 3 completed flag, set only for
		 * values greater than zero.
		 */
		private void processReplyMessage(final IFastMessage _msg) {
			long requestId = -1;
			long querySrcId = -1;
			String errMsg = null;
			boolean bRequestCompleted = false;
			final int valCount = _msg.getValueCount();
			// A tag that never appears keeps its default: -1 for the ids, null error, not
			// completed.
			for (int i = 0; i < valCount; i++) {
				final int tag = _msg.getFieldTagAt(i);
				if (0 == tag) {
					requestId = _msg.getNumericLongValueAt(i);
				} else if (1 == tag) {
					querySrcId = _msg.getNumericLongValueAt(i);
				} else if (2 == tag) {
					errMsg = _msg.getStringValueAt(i);
				} else if (3 == tag) {
					bRequestCompleted = (0 < _msg.getNumericLongValueAt(i));
				}
			}
			
			// With no error and a positive query source, the reply belongs to a subscribe, state
			// or removal request; otherwise it is resolved as a synchronous request or a failure.
			if (null == errMsg && querySrcId > 0) {
				if (0 < querySrcId) {
					final IRPTFastRecordListener dataListener = completeSubscriptionRequest(querySrcId, requestId, bRequestCompleted);
					if (null != dataListener) {
						synchronized (RPTFastClient.this) {
							final RemoveListenerRequest rqst = rmvListenerRqstsWaitingForCompletion_.get(dataListener);
							if (null != rqst) {
								// Ids are removed whether or not this reply is final, so a
								// remove-all ends once each removal request has sent a reply of
								// this kind.
								rqst.subscriptionIds.removeValue(requestId);
								if (!rqst.subscriptionIds.isEmpty()) {
									// Still waiting for all subscriptions to end, so don't notify the caller of request completion.
									return;
								}
								
								rmvListenerRqstsWaitingForCompletion_.remove(dataListener);
								// All subscriptions of the listener are gone; report under the remove request's id.
								requestId = rqst.requestId;
							}
						}
					}
					
					// A null listener means completeSubscriptionRequest found no pending request
					// with this id.
					if (null != dataListener) {
						try {
							if (bRequestCompleted) {
								sessionListener_.onRequestCompleted(requestId);
							} else {
								sessionListener_.onRequestReceived(requestId);
							}
						} catch (final Throwable e) {
							GlobalSystem.getLogFacility().error().write(e);
						}
					} else {
						GlobalSystem.getLogFacility().error().write("Request " + requestId + " was not expected.");
					}
				} else {
					final StringBuilder builder = new StringBuilder();
					builder.append("Reply to request ").append(requestId).append(" was not paired with a query source.");
					GlobalSystem.getLogFacility().error().write(builder.toString());
				}
			} else {
				// Errors and replies without a query source always end the request, so its entry
				// is removed here.
				final Object listener;
				synchronized (RPTFastClient.this) {
					final RequestInfo inflightRequest = rqstsWaitingForReply_.remove(requestId);
					listener = (null != inflightRequest ? inflightRequest.listener : null);
				}
				// Synchronous callers get the whole message and read the result tags themselves;
				// other listeners are reported as failed with the error text.
				if (listener instanceof IRPTFastSynchronousRequestListener) {
					((IRPTFastSynchronousRequestListener)listener).setRequestCompleted(_msg);
				} else if (null != listener) {
					try {
						sessionListener_.onRequestFailed(requestId, errMsg);
					} catch (final Throwable e) {
						GlobalSystem.getLogFacility().error().write(e);
					}
				} else {
					GlobalSystem.getLogFacility().error().write("Request " + requestId + " was not expected.");
				}
			}
		}
		
		/**
		 * Returns the pending request's listener, or null if the id is unknown. The request stays
		 * pending until a completed reply; only then is the subscriber map updated.
		 */
		private IRPTFastRecordListener completeSubscriptionRequest(final long querySrcId, final long requestId, final boolean bRequestCompleted) {
			// This method is used to keep track of all the listeners.
			synchronized (RPTFastClient.this) {
				final RequestInfo request = rqstsWaitingForReply_.get(requestId);
				if (null == request) {
					GlobalSystem.getLogFacility().warning().write("Received reply to unknown request " + requestId);
					return null;
				}
				
				// The cast holds because every request that can reach this path was sent through
				// sendReportRequest, which rejects a null listener.
				final IRPTFastRecordListener dataListener = (IRPTFastRecordListener)request.listener;
				if (!bRequestCompleted) {
					// The request is still in progress; keep it pending.
					return dataListener;
				}
				
				// The request is completed; it no longer waits for replies.
				rqstsWaitingForReply_.remove(requestId);
				
				// Type 1 and type 2 requests both go through the adding branch below, so a
				// completed state request also subscribes its listener.
				final SubscriptionInfo subscriptionInfo = (SubscriptionInfo)request.subscription;
				final List<IRPTFastRecordListener> subscribers = querySrcIdToSubscribers_.get(querySrcId);
				
				// Removal example: map {7:[A], 9:[B,C]} with C removed from 9 gives {7:[A],
				// 9:[B]}; removing A from 7 drops key 7, since its list had one entry.
				if (3 == request.requestType) {
					// A remove listener request completed: drop the listener for the specified querySrcId.
					if (null != subscribers && subscribers.contains(dataListener)) {
						// Every list is copied, not only the changed one, so no list published in
						// the old map is shared with the new one.
						final Iterator<LongToObjectArrayMap.Entry<List<IRPTFastRecordListener>>> itr = querySrcIdToSubscribers_.entrySet().iterator();
						final LongToObjectArrayMap<List<IRPTFastRecordListener>> newMap = new LongToObjectArrayMap<List<IRPTFastRecordListener>>();
						
						while (itr.hasNext()) {
							final LongToObjectArrayMap.Entry<List<IRPTFastRecordListener>> e = itr.next();
							final List<IRPTFastRecordListener> newList;
							
							if (e.getKey() == querySrcId) {
								// A one-entry list for this key must be the listener itself,
								// because contains was checked above, so the whole key is dropped.
								if (1 == e.getValue().size()) {
									continue;
								}
								newList = new ArrayList<IRPTFastRecordListener>(e.getValue());
								newList.remove(dataListener);
							} else {
								newList = new ArrayList<IRPTFastRecordListener>(e.getValue());
							}
							
							newMap.put(e.getKey(), newList);
						}
						
						querySrcIdToSubscribers_ = newMap;
					}
					
					final List<SubscriptionInfo> listSubscriptions = subscriptions_.get(dataListener);
					// SubscriptionInfo uses value equality, so the new SubscriptionInfo carried by
					// the remove request (type 3) matches the entry recorded when the subscription
					// completed.
					if (null != listSubscriptions && listSubscriptions.contains(subscriptionInfo)) {
						if (1 == listSubscriptions.size()) {
							subscriptions_.remove(dataListener);
						} else {
							listSubscriptions.remove(subscriptionInfo);
						}
					}
				} else if (null == subscribers || !subscribers.contains(dataListener)) {
					// Add the listener to the list of subscribers for the specified querySrcId.
					final Iterator<LongToObjectArrayMap.Entry<List<IRPTFastRecordListener>>> itr = querySrcIdToSubscribers_.entrySet().iterator();
					// Adding example: map {9:[B]} with A completing on 9 gives {9:[B,A]}; on a new
					// source 4 it gives {9:[B], 4:[A]}.
					final LongToObjectArrayMap<List<IRPTFastRecordListener>> newMap = new LongToObjectArrayMap<List<IRPTFastRecordListener>>();
					
					while (itr.hasNext()) {
						final LongToObjectArrayMap.Entry<List<IRPTFastRecordListener>> e = itr.next();
						// The target key is left out here and put back below as a fresh list with
						// the listener added.
						if (e.getKey() != querySrcId) {
							newMap.put(e.getKey(), new ArrayList<IRPTFastRecordListener>(e.getValue()));
						}
					}
					
					// Replace querySrcId_ entries with a new list copy, to prevent thread-safety problems.
					final List<IRPTFastRecordListener> newList = (null != subscribers) ? new ArrayList<IRPTFastRecordListener>(subscribers) : new ArrayList<IRPTFastRecordListener>();
					newMap.put(querySrcId, newList);
					newList.add(dataListener);
					
					querySrcIdToSubscribers_ = newMap;
					
					// The subscription is recorded once per listener, and duplicates are skipped
					// by value equality, so repeated equal requests leave a single entry.
					final List<SubscriptionInfo> listSubscriptions = subscriptions_.get(dataListener);
					if (null == listSubscriptions) {
						final List<SubscriptionInfo> newListSubscriptions = new ArrayList<SubscriptionInfo>();
						subscriptions_.put(dataListener, newListSubscriptions);
						newListSubscriptions.add(subscriptionInfo);
					} else if (!listSubscriptions.contains(subscriptionInfo)) {
						listSubscriptions.add(subscriptionInfo);
					}
				}
				
				return dataListener;
			}
		}
	}
	
	/**
	 * Holds the result of one report-presence request; the caller blocks on its monitor until a
	 * reply or disconnect completes it.
	 */
	private static class IsReportPresentListener implements IRPTFastSynchronousRequestListener {
		private boolean requestCompleted;
		private boolean reportPresent;
		private String errMsg;
		
		public final synchronized boolean isReportPresent() {
			return reportPresent;
		}
		
		@Override
		public final synchronized String getErrMsg() {
			return errMsg;
		}
		
		@Override
		public final synchronized void waitForRequestToComplete() {
			// Loops on the flag, so spurious wakeups are absorbed; an interrupt does not end the
			// wait either.
			while (!requestCompleted) {
				try {
					wait();
				} catch (final InterruptedException e) {}
			}
		}
		
		@Override
		public final synchronized void setRequestCompleted(final String _error) {
			// Used on disconnect: the error text is set and reportPresent stays false.
			requestCompleted = true;
			errMsg = _error;
			notifyAll();
		}
		
		@Override
		public final synchronized void setRequestCompleted(final IFastMessage _message) {
			requestCompleted = true;
			// Walking from the last value to the first means the earliest occurrence of a tag
			// wins: with tag 4 at positions 1 and 3, the value at 1 is read last and kept.
			for (int i = _message.getValueCount() - 1; 0 <= i; i--) {
				final int tag = _message.getFieldTagAt(i);
				if (2 == tag) {
					errMsg = _message.getStringValueAt(i);
				} else if (4 == tag) {
					reportPresent = (0 < _message.getNumericLongValueAt(i));
				}
			}
			notifyAll();
		}
	}

}
