package com.zalrizo.recorddata.report;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityAdminListener;
import com.zalrizo.recorddata.IRDRecordFacilityListener;
import com.zalrizo.recorddata.IRDRecordFacilityProxy;
import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractReport;
import com.zalrizo.report.RPTAbstractStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTDefaultElementStats;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.RPTEmptyStateQuery;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTSimpleEventSource;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.report.record.query.RPTRecordsStateQuery;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.BoolExpr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is a report that receives records automatically from a record facility. It
 * handles state requests and provides statistics.
 *
 * Some advance features:
 * 1 It unsubscribes from a record facility when no one listens to a record name
 * 2 It supports resubscription in record facility after unsubscription
 * 3 It optionally reports removal of record names to listeners of the record or of its parent record.
 * 4 It supports record filtering: events for records that do not pass the filter will not be reported.
 */
public class RDRecordFacilityReport extends RPTAbstractReport {
	/**
	 * All IRDQuery instances share this one key, so their listeners are tracked as a single query
	 * group.
	 */
	private static final IRPTStateQuery irdQueryKey = new RPTAbstractStateQuery(true) {
		private static final long serialVersionUID = 1L;
	};

	private String reportName;
	private RDReportEventSource eventSource;
	private RDRecordFacilityReportElementSpec elementSpec;
	private IRDRecordFacilityProxy recordFacilityProxy;
	private ArrayList<RPTEvent> pendingEvents = new ArrayList<RPTEvent>();

	// handle name removed events: redirects name removed events to listeners of parent record
	private boolean handleNameRemoved;

	// key field index
	private int keyFieldIndex = -1;
	/**
	 * Set only when the key field is found; it chooses between a NaN check and a null check when
	 * records are validated.
	 */
	private boolean keyFieldNumeric = false;

	private BoolExpr filterExpression;
	private RPTRecordFieldValueFiller fieldValueFiller;

	private static IRPTElementCreator defaultElementCreator = null;

	/**
	 * Constructor.
	 */
	public RDRecordFacilityReport(String reportName,
		IRDRecordFacilityProxy recordFacilityProxy, String keyFieldName,
		String filterExpr) {
		// The element type is registered under a name per report, so each report name gets its own
		// registry entry.
		RPTElementTypeRegistry.getInstance().registerElementType(
			"Record Facility Report Element " + reportName,
			RDRecordFacilityReportElementSpec.class);

		this.reportName = reportName;
		this.recordFacilityProxy = recordFacilityProxy;

		elementSpec = createElementSpec(reportName);
		elementSpec.setMetaValue("systemReport", Boolean.TRUE);
		// statistics_ is cast to RDElementStats; this relies on createElementStatistics returning
		// that type.
		eventSource = new RDReportEventSource(recordFacilityProxy, (RDElementStats)statistics_);

		// key field index
		if (keyFieldName != null) {
			IRPTRecordContext recordContext = this.recordFacilityProxy.getRecordContext();

			this.keyFieldIndex = recordContext.getFieldIndex(keyFieldName);
			// An unknown key field is only logged, and keyFieldIndex stays -1, which turns off key
			// validation.
			if (this.keyFieldIndex >= 0) {
				this.keyFieldNumeric = recordContext.isFieldNumericAt(this.keyFieldIndex);
			} else {
				GlobalSystem.getLogFacility().error().write(
					"Key field \"" + keyFieldName + "\" is not found in record facility report \"" + this.reportName + "\".");
			}
		}

		// build record filter for this report
		if (filterExpr != null && filterExpr.length() > 0) {
			try {
				filterExpression = new BoolExpr(filterExpr);
				fieldValueFiller = new RPTRecordFieldValueFiller();
			} catch (ExprException ee) {
				// An invalid expression is only logged; filterExpression stays null and every
				// record passes.
				GlobalSystem.getLogFacility().error().write(
					"Invalid filter expression \"" + filterExpr + "\" is specified for record facility report \"" + this.reportName + "\".", ee);
			}
		}
	}

	public void setHandleNameRemoved(boolean handleNameRemoved) {
		this.handleNameRemoved = handleNameRemoved;
	}

	public static IRPTElementCreator getDefaultElementCreator() {
		// This lazy init is not synchronized, so concurrent first calls may build separate but
		// equivalent creators.
		if (defaultElementCreator == null) {
			defaultElementCreator = new IRPTElementCreator() {
				public Class getElementSpecClass() {
					return RDRecordFacilityReportElementSpec.class;
				}

				public IRPTElement createReportElement(IRPTElementSpec spec) throws RPTReportCreationException {
					throw new UnsupportedOperationException("This creator used should be used only for query acceptance");
				}

				public boolean isQueryClassAcceptable(Class queryClass, IRPTElementSpec spec) {
					return RPTEmptyStateQuery.class == queryClass
						|| RPTCompleteStateQuery.class == queryClass
						|| IRDQuery.class.isAssignableFrom(queryClass);
				}
			};
		}
		return defaultElementCreator;
	}

	/**
	 * Returns unique name of this report.
	 */
	public String getName() {
		return reportName;
	}

	/**
	 * Gets element spec.
	 */
	public IRPTElementSpec getSpec() throws RPTAccessException {
		return elementSpec;
	}

	/**
	 * Optionally sets element spec.
	 */
	public boolean setSpec(IRPTElementSpec elementSpec) throws RPTAccessException, RPTElementStructureException {
		// The spec is fixed at construction, so replacement is always refused.
		return false;
	}

	/**
	 * Returns object's string representation.
	 */
	public String toString() {
		return "RDRecordFacilityReport - [name_: " + reportName + ", " + "eventSource_: " +
			eventSource + "]";
	}

	/**
	 * Gets diagnostic message about processing of a record.
	 */
	public String getDiagnosticMessageAboutRecordProcessing(IRDRecord record) {
		return	"==== [ " + getClass().getName() + " ]" +
			" with name \"" + getName() + "\"" +
			" is processing record [ " +
				"name: " + record.getName() + ", " +
				"parentRecordName: " + record.getParentRecordName() +
			" ]";
	}

	/**
	 * Processes request state for particular query.
	 * First evaluates list of qualified record names and resolves request state for each of them.
	 */
	public void requestState(IRPTEventListener listener, IRPTStateQuery query)
		throws RPTIllegalListenerException, RPTAccessException {
		// Only the event source lock is taken: it guards the name sets and pendingEvents, and the
		// event source's own requestState already holds it when it calls here.
		synchronized (eventSource) {
			String[] recordNameList = getNameListForQuery(query);
			// An empty or unresolvable name list still gets a state event, so the listener is always
			// answered.
			if (recordNameList == null || recordNameList.length <= 0) {
				listener.processEvent(new RPTStateEvent(this, query));
				return;
			}

			for (String recordName : recordNameList) {
				// Only names that have passed the key and filter checks are replayed from the facility
				// cache.
				if (eventSource.passedRecordNames.contains(recordName)) {
					// if the record already exists on the facility; add it into state event
					IRDRecord record = recordFacilityProxy.getCachedRecord(recordName);
					if (record != null) {
						pendingEvents.add(new RPTRecordEvent(this, RPTRecordEvent.EVENT_RECORD_CHANGED, record, false));
					}
				}
			}

			// pendingEvents is shared; it is emptied right after the copy so events do not carry over
			// to the next request.
			RPTEvent[] pendingEventArray = pendingEvents.toArray(new RPTEvent[pendingEvents.size()]);
			pendingEvents.clear();
			listener.processEvent(new RPTStateEvent(this, pendingEventArray, query, false));
		}
	}

	/**
	 * Creates element statistics object.
	 */
	protected RPTDefaultElementStats createElementStatistics() {
		return new RDElementStats();
	}

	/**
	 * Overloaded in order to process no record events.
	 */
	protected void processCustomEvent(RPTEvent evt) {
		// do nothing now
	}

	/**
	 * Gets query key for tracking query based listener subscription and state collection.
	 */
	protected IRPTStateQuery getQueryKey(IRPTStateQuery query) {
		// Returning the shared key puts all IRDQuery listeners under one query source.
		return (query instanceof IRDQuery) ? irdQueryKey : super.getQueryKey(query);
	}

	/**
	 * Creates query based event source to track subscriptions and re-subscriptions in origin event source.
	 */
	protected RPTSimpleEventSource createQuerySource(IRPTStateQuery query) throws RPTIllegalListenerException, RPTAccessException {
		if (query instanceof RPTRecordsStateQuery) {
			// A records-state query gets a filtered view; IRDQuery and complete queries share the
			// main event source.
			return new RDRecordFilteredEventSource(eventSource, query);
		} else if (query instanceof IRDQuery || query instanceof RPTCompleteStateQuery) {
			return eventSource;
		} else {
			return super.createQuerySource(query);
		}
	}

	/**
	 * Override in order to create customized element spec.
	 */
	protected RDRecordFacilityReportElementSpec createElementSpec(String name) {
		return new RDRecordFacilityReportElementSpec(name);
	}

	/**
	 * Extract list of record names for requestState query. If query is a complete state query
	 * then entire list of names on the facility will be used. Filtered out names are excluded.
	 */
	protected String[] getNameListForQuery(IRPTStateQuery query) {
		String[] recordNameList = null;
		if (query instanceof IRDQuery) {
			recordNameList = ((IRDQuery)query).getRecordNameList();
		} else if (query instanceof RPTCompleteStateQuery) {
			Set nameSet = recordFacilityProxy.getAllRecordNamesOnFacility();
			recordNameList = (String[])nameSet.toArray(new String[nameSet.size()]);
		}
		// Names rejected by the filter are dropped from any query result, so they are never
		// replayed or subscribed again here.
		if (eventSource.filteredRecordNames != null) {
			recordNameList = UtilityFunctions.excludeFromArray(
				recordNameList,
				eventSource.filteredRecordNames.toArray(new String[eventSource.filteredRecordNames.size()]));
		}
		return recordNameList;
	}

	/**
	 * ReportEventSource for RDReport class.
	 * Subscribes IRDRecordFacilityAdminListener to its IRDRecordFacilityProxy.
	 */
	protected class RDReportEventSource extends RPTSimpleEventSource
		implements IRDRecordFacilityAdminListener, IRDRecordFacilityListener
	{
		private RDElementStats elementStats;
		private IRDRecordFacilityProxy recordFacilityProxy;

		// map with listener lists
		private Map<String, IRPTEventListener[]> listenersByName = new HashMap<String, IRPTEventListener[]>();

		// complete report event listeners, for complete record set query state listeners only
		private Set<IRPTEventListener> completeListeners;
		// cached list of complete listeners
		private IRPTEventListener[] allListenersCache;

		// names set, passed the filter
		private Set<String> passedRecordNames = new HashSet<String>();

		// names filtered out
		private Set<String> filteredRecordNames;

		// parents of the records
		private Map<String, String> parentRecordNames = new HashMap<String, String>();

		// record context, can be useful if all names filtered out/removed before created first record
		private IRPTRecordContext recordContext;

		/**
		 * Constructor.
		 */
		public RDReportEventSource(IRDRecordFacilityProxy recordFacilityProxy, RDElementStats elementStats) {
			this.recordFacilityProxy = recordFacilityProxy;
			this.elementStats = elementStats;
		}

		/**
		 * Request satate implementation for complete state query listeners.
		 */
		public synchronized void requestState(IRPTEventListener listener, IRPTStateQuery query)
			throws RPTIllegalListenerException, RPTAccessException {
			RDRecordFacilityReport.this.requestState(listener, query);
		}

		/**
		 * Overriden in order to subscribe incoming event source listener only
		 * for names it is subscribed.
		 */
		public synchronized void addListener(IRPTEventListener listener, IRPTStateQuery query)
			throws RPTIllegalListenerException, RPTAccessException {

			// add this listener to the compelte listeners set
			if (query instanceof RPTCompleteStateQuery) {
				// collect complete report event listeners
				if (completeListeners == null) {
					completeListeners = new HashSet<IRPTEventListener>();
				}
				// The first complete-state listener registers this source with the facility, which
				// starts name added and removed callbacks.
				if (completeListeners.size() == 0) {
					recordFacilityProxy.addListener(this);
				}
				completeListeners.add(listener);
				// The cached array goes stale whenever the complete set changes.
				allListenersCache = null;
			}

			// resubscribe if was unsubscribed
			String[] recordNameList = getNameListForQuery(query);
			if (recordNameList != null && recordNameList.length > 0) {
				Set subscriptionSet = null;
				for (String recordName : recordNameList) {
					// move listener into listener list
					if (addListener(listener, recordName)) {
						if (subscriptionSet == null) {
							subscriptionSet = new HashSet();
						}
						subscriptionSet.add(recordName);
					}
				}
				if (subscriptionSet != null) {
					// resubscribe if necessary
					recordFacilityProxy.subscribe(this,
						(String[])subscriptionSet.toArray(new String[subscriptionSet.size()]));
				}
			}
			// The base class bookkeeping runs last, after the per-name lists are built.
			super.addListener(listener, query);
		}

		/**
		 * Revmoves event listener from the list.
		 */
		public synchronized void removeListener(IRPTEventListener listener) throws RPTAccessException {
			// remove from complete listener set
			if (completeListeners != null) {
				allListenersCache = null;
				completeListeners.remove(listener);
				// When the last complete-state listener leaves, this source stops getting name
				// added and removed callbacks.
				if (completeListeners.size() == 0) {
					recordFacilityProxy.removeListener(this);
				}
			}

			// remove from name listener lists
			Set unubscriptionSet = null;
			Iterator it = listenersByName.entrySet().iterator();
			while(it.hasNext()) {
				// old listener list
				Map.Entry pairs = (Map.Entry)it.next();
				String recordName = (String)pairs.getKey();
				IRPTEventListener[] listenerArray = (IRPTEventListener[])pairs.getValue();

				// find the index of the listener in the list
				int listenerIndex = UtilityFunctions.indexOfInArray(listener, listenerArray);
				if (listenerIndex >= 0) {
					// move listener out of listener list
					int newLength = (listenerArray.length - 1);
					// When a name loses its last listener, its entry is removed, the facility is
					// unsubscribed for it and the root-record count drops.
					if (newLength == 0) {
						it.remove();
						if (unubscriptionSet == null) {
							unubscriptionSet = new HashSet();
						}
						unubscriptionSet.add(recordName);
						elementStats.removeRootRecord(recordName);
					} else {
						IRPTEventListener[] newListenerArray = new IRPTEventListener[newLength];
						System.arraycopy(listenerArray, 0, newListenerArray, 0, listenerIndex);
						// This copies the tail after the removed index; for [A, B, C] with B
						// removed, C moves to index 1.
						System.arraycopy(listenerArray, listenerIndex + 1, newListenerArray, listenerIndex, (newListenerArray.length - listenerIndex));
						listenersByName.put(recordName, newListenerArray);
					}
				}
			}
			if (unubscriptionSet != null) {
				recordFacilityProxy.unsubscribe(this,
					(String[])unubscriptionSet.toArray(new String[unubscriptionSet.size()]));
			}

			super.removeListener(listener);
		}

		// RDRecordFacilityListener implementation

		/**
		 * Implementation callback method from RDRecordFacilityListener.
		 */
		public synchronized void onUpdate(IRDRecord record) {
			if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) {
				GlobalSystem.getLogFacility().debug().write(getDiagnosticMessageAboutRecordProcessing(record),
					GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
			}

			String recordName = record.getName();

			// add to parents map if has
			if (handleNameRemoved) {
				String parentRecordName = record.getParentRecordName();
				// A record that names itself as parent is not mapped, so a removal cannot redirect
				// back to itself.
				if (parentRecordName != null && !parentRecordName.equals(recordName)) {
					parentRecordNames.put(recordName, parentRecordName);
				}

				if (recordContext == null) {
					// The first record's context is kept so removal events can still build records
					// after every name is gone.
					recordContext = record.getRecordContext();
				}
			}

			// Validation and filtering run only on the first sighting of a name; once it passes,
			// later updates are not rechecked.
			if (!passedRecordNames.contains(recordName)) {
				// check is record valid
				if (keyFieldIndex >= 0) {
					// A record with a NaN numeric key, or a null string key, is dropped and not
					// marked as passed, so it is checked again on its next update.
					if ((keyFieldNumeric && Double.isNaN(record.getNumericFieldValueAt(keyFieldIndex)))
						|| (!keyFieldNumeric && record.getStringFieldValueAt(keyFieldIndex) == null)) {
						return;
					}
				}

				// filter record
				if (filterExpression != null) {
					try {
						// fill field value filler
						fieldValueFiller.setRecord(record);

						// evaluate
						if (!filterExpression.evaluate(fieldValueFiller)) {
							if (filteredRecordNames == null) {
								filteredRecordNames = new HashSet<String>();
							}
							filteredRecordNames.add(recordName);

							// A rejected name is remembered and unsubscribed, so it is not
							// evaluated again and is left out of later queries.
							recordFacilityProxy.unsubscribe(this, recordName);
							return;
						}
					} catch(ExprException ee) {
						GlobalSystem.getLogFacility().error().write(
							"Unable to evaluate filter \"" + filterExpression.toString() + "\" " +
							"for record: " + record.toString() + " in record facility report \"" + reportName + "\".", ee);
						return;
					} finally {
						// The filler is cleared in every case so it does not hold on to the record
						// between calls.
						fieldValueFiller.setRecord(null);
					}
				}

				passedRecordNames.add(recordName);
			}

			boolean timeStatisticsEnabled = elementStats.isTimeStatisticsEnabled();
			long startTime = (timeStatisticsEnabled) ? System.currentTimeMillis() : -1;
			// The shared firing time is reset before notification, so the statistics reflect only
			// this event.
			RDRecordFacilityReport.this.firingEventTime_ = 0;

			boolean recordProcessed = false;

			if (notifyListeners(recordName, record)) {
				recordProcessed = true;
			} else if (notifyListeners(record.getParentRecordName(), record)) {
				recordProcessed = true;
			}

			if (timeStatisticsEnabled) {
				long finishTime = System.currentTimeMillis();
				elementStats.addEventProcessingTime(startTime, finishTime,
					RDRecordFacilityReport.this.firingEventTime_, recordProcessed ? 1 : 0);
			}
		}

		/**
		 * {@link IRDRecordFacilityAdminListener#onNameAdded(String)} implementation.
		 */
		public synchronized void onNameAdded(String recordName) {
			// This needs completeListeners to be non-null, which holds because the callback is
			// registered only after a complete listener is added.
			if (allListenersCache == null) {
				allListenersCache = completeListeners.toArray(
					new IRPTEventListener[completeListeners.size()]);
			}

			IRPTEventListener[] listenerArray = listenersByName.get(recordName);
			if (listenerArray == null || listenerArray.length == 0) {
				// The cached array is stored directly, so names added in the same period share one
				// array instance.
				listenersByName.put(recordName, allListenersCache);
				// subscribe for the record
				recordFacilityProxy.subscribe(this, recordName);
			} else {
				// make united listener array
				IRPTEventListener[] newListenerArray = UtilityFunctions.uniteArrays(
					UtilityFunctions.excludeFromArray(listenerArray, allListenersCache),
					allListenersCache);
				listenersByName.put(recordName, newListenerArray);
			}
		}

		/**
		 * {@link IRDRecordFacilityAdminListener#onNameRemoved(String)} implementation.
		 */
		public synchronized void onNameRemoved(String recordName) {
			// Name removal is passed on only when enabled; otherwise the name's listener entry
			// stays in place.
			if (!handleNameRemoved) {
				return;
			}
			// get listeners, unsibscribe listeners if need
			IRPTEventListener[] listenerArray = listenersByName.remove(recordName);
			if (listenerArray == null) {
				// check parent
				String parentName = parentRecordNames.remove(recordName);
				if (parentName != null) {
					// A child with no direct listeners falls back to its parent's listeners, which
					// are kept in place, not removed.
					listenerArray = listenersByName.get(parentName);
				}
			}
			if (listenerArray != null) {
				// notify listeners for child name removed
				RPTRecordEvent evt = new RPTRecordEvent(RDRecordFacilityReport.this, RPTRecordEvent.EVENT_RECORD_REMOVED,
					new RPTDefaultRecord(recordName, recordContext), false);

				for (IRPTEventListener listener : listenerArray) {
					listener.processEvent(evt);
				}
			}
		}

		/**
		 * Implementation of send notification event.
		 */
		protected boolean notifyListeners(String recordName, IRDRecord record) {
			IRPTEventListener[] listenerArray = listenersByName.get(recordName);
			if (listenerArray != null) {
				// send event to direct listeners
				IRPTEventListener[] listeners = listenerArray;
				RPTRecordEvent evt = new RPTRecordEvent(RDRecordFacilityReport.this, RPTRecordEvent.EVENT_RECORD_CHANGED, record, false);
				for (IRPTEventListener listener : listeners) {
					listener.processEvent(evt);
				}

				return true;
			}
			return false;
		}

		/**
		 * Return object string representation.
		 */
		public String toString() {
			StringBuilder reportEventSourceString = new StringBuilder();

			reportEventSourceString.append("RDRecordFacilityReport.RDReportEventSource - [");

			reportEventSourceString.append("listenersMap_: ");
			Iterator it = listenersByName.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry pairs = (Map.Entry)it.next();
				reportEventSourceString.append((String)pairs.getKey()).append(" - [");

				IRPTEventListener[] listenerArray = (IRPTEventListener[])pairs.getValue();
				IRPTEventListener[] listenerArray2 = listenerArray;
				for (IRPTEventListener listener : listenerArray2) {
					reportEventSourceString.append(", ").append(listener);
				}
				reportEventSourceString.append("]").append(", ");
			}

			reportEventSourceString.append("]");
			return reportEventSourceString.toString();
		}

		// helper methods

		/**
		 * Add event listener to list for particular record name.
		 */
		protected boolean addListener(IRPTEventListener listener, String recordName) {
			IRPTEventListener[] listenerArray = listenersByName.get(recordName);
			if (listenerArray == null) {
				listenersByName.put(recordName, new IRPTEventListener[]{listener});
				elementStats.addRootRecord(recordName);
				return true;
			} else {
				// A listener already in the list is not added twice; only a brand new name returns
				// true and so triggers a subscription.
				if (UtilityFunctions.indexOfInArray(listener, listenerArray) < 0) {
					int oldLength = listenerArray.length;
					IRPTEventListener[] newListenerArray = new IRPTEventListener[oldLength + 1];
					System.arraycopy(listenerArray, 0, newListenerArray, 0, oldLength);
					newListenerArray[oldLength] = listener;
					listenersByName.put(recordName, newListenerArray);
				}
				return false;
			}
		}

		// IRDRecordFacilityAdminListener interface implementation

		/**
		 * {@link IRDRecordFacilityAdminListener#onDataFeedConnecting} implementation.
		 */
		public void onDataFeedConnecting(String recordFacilityName) {
			;
		}

		/**
		 * {@link IRDRecordFacilityAdminListener#onDataFeedConnected} implementation.
		 */
		public void onDataFeedConnected(String recordFacilityName) {
			;
		}

		/**
		 * {@link IRDRecordFacilityAdminListener#onDataFeedDisconnecting} implementation.
		 */
		public void onDataFeedDisconnecting(String recordFacilityName) {
			;
		}

		/**
		 * {@link IRDRecordFacilityAdminListener#onDataFeedDisconnected} implementation.
		 */
		public void onDataFeedDisconnected(String recordFacilityName, String target, Object exception) {
			;
		}

		/**
		 * {@link IRDRecordFacilityAdminListener#onDataFeedError} implementation.
		 */
		public void onDataFeedError(String recordFacilityName, String target, Object exception) {
			;
		}

		/**
		 * {@link IRDRecordFacilityAdminListener#onDataFeedInfo} implementation.
		 */
		public void onDataFeedInfo(String recordFacilityName, String target, Object exception) {
			;
		}

		/**
		 * {@link IRDRecordFacilityAdminListener#onDataFeedCustomStatusUpdate} implementation.
		 */
		public void onDataFeedCustomStatusUpdate(String recordFacilityName, String target) {
			;
		}
	} // end of RDReportEventSource
}
