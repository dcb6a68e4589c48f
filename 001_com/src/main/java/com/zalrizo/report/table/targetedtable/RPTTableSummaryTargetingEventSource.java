/*
 * Feeds targeted table records with summed field values from a report. initialize reads the report
 * name, metadata name, field names and an optional manager name from XML, and builds a record
 * context for those fields. Each subscription id gets one listener, registered through
 * RPTReportListenerReconnectingWrapper with an RPTTableSummaryQuery whose filter is the id when
 * that id is a String. The listener hands each record or update to onEvent with its id, and
 * updateRecordForEvent copies the values into the target record. The listeners map ties ids to
 * registered listeners so that subscribe and unsubscribe pair up.
 */
package com.zalrizo.report.table.targetedtable;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTAbstractRecordEventListener;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.table.query.RPTTableSummaryQuery;
import com.zalrizo.report.targeting.RPTCustomTargetingEventSourceImplBase;
import com.zalrizo.report.util.RPTReportListenerReconnectingWrapper;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

public class RPTTableSummaryTargetingEventSource extends RPTCustomTargetingEventSourceImplBase
{
  private static final String MANAGER_NAME_ATTRIBUTE = "managerName";
  private static final String FIELD_NAMES_ATTRIBUTE = "fieldNames";
  private static final String REPORT_NAME_ATTRIBUTE = "reportName";
  private static final String META_DATA_NAME_ATTRIBUTE = "metaDataName";

  private String managerName;
  private String reportName;
  private String metaDataName;
  private RPTRecordContext recordContext;

  private Map<Object, IRPTEventListener> listeners = new HashMap<Object, IRPTEventListener>();

  /**
   * Constructor
   *
   * @param xmlData xml representation of this schema, containing all required parameters definition.
   * @throws Exception if any error occurs during schema configuration.
   */
  public RPTTableSummaryTargetingEventSource(XMLData xmlData) throws Exception
  {
    // All configuration is read here, so every field that subscribe and createQuery use is set
    // once construction returns.
    initialize(xmlData);
  }

  /**
   * Configures schema, reading all required parameters from xml.
   *
   * @param xmlData xml representation of this schema.
   * @throws Exception if any error occurs during configuration.
   */
  protected void initialize(XMLData xmlData) throws Exception
  {
    reportName = xmlData.getAttributeStringValue(REPORT_NAME_ATTRIBUTE);
    metaDataName = xmlData.getAttributeStringValue(META_DATA_NAME_ATTRIBUTE);
    IMetaData metaData = MetaDataRegistry.getInstance().getMetaData(metaDataName);
    // A name with no registered metadata fails construction with BadConfigInfoException instead of
    // failing at the first subscription.
    if (metaData == null)
        {
            throw new BadConfigInfoException("Metadata with name '" + metaDataName + "' is not found");
        }
    String[] fieldNames = xmlData.getAttributeArrayValue(FIELD_NAMES_ATTRIBUTE);
    IRPTRecordContext rpRecordContext = RPTUtilityFunctions.createRecordContext(metaData.getFieldsMetaData(), fieldNames);
    // The context holds only the configured fields, and any other context implementation is
    // wrapped so that this field is always an RPTRecordContext.
    recordContext = rpRecordContext instanceof RPTRecordContext ?
            (RPTRecordContext) rpRecordContext : new RPTRecordContext(rpRecordContext);

    // If the attribute is absent, managerName stays null, and null is passed unchanged to the
    // listener wrapper.
    managerName = xmlData.getAttributeStringValue(MANAGER_NAME_ATTRIBUTE, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Object composeSubscriptionIdentifier(Object[] dependencies)
  {
    // Only the first dependency value is used: dependencies {"A", "B"} give "A", and an empty
    // array gives null.
    return dependencies.length > 0 ? dependencies[0] : null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void subscribe(final Object subscriptionId, RPTDefaultRecord record)
  {
    IRPTEventListener listener = listeners.get(subscriptionId);
    // An id that already has a listener is left as it is, so repeated subscribes register only
    // once; the record argument is not used here.
    if (listener == null)
    {
      try
      {
        // The anonymous listener captures subscriptionId, so each record and update is routed back
        // to onEvent tagged with its id.
        listener = new RPTAbstractRecordEventListener()
        {

          protected void processRecord(IRPTRecord ev, int index)
          {
            RPTTableSummaryTargetingEventSource.this.onEvent(subscriptionId, ev);
          }

          protected void processRecordUpdate(IRPTRecordUpdate evUpdate)
          {
            RPTTableSummaryTargetingEventSource.this.onEvent(subscriptionId, evUpdate);
          }

        };
        RPTReportListenerReconnectingWrapper.addReportListener(managerName, reportName, createQuery(subscriptionId), listener);
        // The id is stored only after registration succeeds; on RPTException the error is logged
        // and the map is unchanged, so a later subscribe for the same id tries again.
        listeners.put(subscriptionId, listener);
      }
      catch (RPTException e)
      {
            GlobalSystem.getLogFacility().error().write(e);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void unsubscribe(Object subscriptionId, RPTDefaultRecord record)
  {
    IRPTEventListener listener = listeners.get(subscriptionId);
    if (listener != null)
    {
      try
      {
        RPTReportListenerReconnectingWrapper.removeReportListener(managerName, reportName, listener);
        // The entry is dropped only after removal succeeds; if removal throws, the listener stays
        // mapped and a later unsubscribe can retry.
        listeners.remove(subscriptionId);
      }
      catch (RPTAccessException e)
      {
            GlobalSystem.getLogFacility().error().write(e);
      }
    }
  }

/**
   * {@inheritDoc}
   */
  @Override
  protected boolean updateRecordForEvent(RPTDefaultRecord record, Object ev)
  {
    // A full record overwrites the matching fields and always counts as a change; anything else is
    // taken as an IRPTRecordUpdate, whose own result says whether the record changed.
    if(ev instanceof IRPTRecord)
    {
      record.updateFieldValues((IRPTRecord)ev);
      return true;
    }
    else
    {
      return record.updateFieldValues((IRPTRecordUpdate) ev);
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected String[] getRecordFieldNames()
  {
    // Names and types both come from recordContext, so they keep the same field order; the names
    // also choose the fields that the summary query sums.
    return UtilityFunctions.toStringArray(recordContext.getFieldIds()) ; 
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected int[] getRecordFieldTypes()
  {
    return recordContext.getFieldTypes();
  }

  /**
   * Creates query, based on given subscription id. The id is a filter that report manager will use for subscription.
   *
   * @param subscriptionId to create filter string.
   * @return created query.
   */
  protected IRPTStateQuery createQuery(Object subscriptionId)
  {
    String filter = "";
    // A String id becomes the query filter; any other id, null included, leaves the empty filter,
    // which the query takes as no filter.
    if (subscriptionId instanceof String)
        {
            filter = (String) subscriptionId;
        }
    return new RPTTableSummaryQuery(filter, metaDataName, getRecordFieldNames());
  }
}
