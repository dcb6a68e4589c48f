package com.zalrizo.report.traffic.record;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.report.traffic.IRPTEventToStringConverterParameters;
import com.zalrizo.report.traffic.RPTTemplateEventToStringConverter;
import com.zalrizo.util.IValueFiller;

/**
 * Implementation of traffic event to string converter for record change events.
 * @see com.zalrizo.report.record.RPTRecordEvent
 * @see com.zalrizo.report.traffic.RPTTemplateEventToStringConverter
 * <p>Example:
 * Parameter templates:
 * <UL>
 *   <LI>Message for added record = New record added
 *   <LI>Message for removed record = Record removed
 * </UL>
 */
public class RPTRecordEventToStringConverter extends RPTTemplateEventToStringConverter
{
  /**
   * Parameter name : template for event message when added record.
   */
  protected static final String PARAMETER_NAME_RECORD_ADDED = "Message for added record";
  
  /**
   * Parameter name : template for event message when removed record.
   */
  protected static final String PARAMETER_NAME_RECORD_REMOVED = "Message for removed record";
  
  /**
   * Parameter name : template for event message when changed record.
   */
  protected static final String PARAMETER_NAME_RECORD_CHANGED = "Message for changed record";
  
  /**
   * Parameter value : template for event message when added record.
   */
  protected static final String PARAMETER_VALUE_RECORD_ADDED = "Record added";
  
  /**
   * Parameter value : template for event message when removed record.
   */
  protected static final String PARAMETER_VALUE_RECORD_REMOVED = "Record removed";
  
  /**
   * Parameter value : template for event message when changed record.
   */
  protected static final String PARAMETER_VALUE_RECORD_CHANGED = "Record changed";

  /**
   * The order here is added, changed, removed, which is the order callers see from
   * getParameterNames; getTemplateString maps actions 0, 1, 2 to added, removed, changed, so the
   * two orders differ.
   */
  private String[] parameterNames = new String[] {PARAMETER_NAME_RECORD_ADDED, PARAMETER_NAME_RECORD_CHANGED,
      PARAMETER_NAME_RECORD_REMOVED};

  /**
   * One filler instance is reused for every event, so each call to getValueFiller overwrites the
   * record set by the previous call.
   */
  private RPTRecordFieldValueFiller recordFiller = new RPTRecordFieldValueFiller();

  /**
   * Creates converter with given identifier.
   * @param identifier identifier of converter
   */
  public RPTRecordEventToStringConverter(Object identifier)
  {
    super(identifier);
  }

  /* (non-Javadoc)
   * @see com.zalrizo.report.traffic.RPTTemplateEventToStringConverter
   * #getParameterNames()
   */
  @Override
  public String[] getParameterNames()
  {
    // The shared array itself is returned, so a caller changing an element changes the names
    // reported by this converter.
    return parameterNames;
  }

  /* (non-Javadoc)
   * @see com.zalrizo.report.traffic.RPTTemplateEventToStringConverter
   * #getParameter(String)
   */
  @Override
  public String getParameter(String parameterName)
  {
    // These are the built-in defaults, used when getTemplateString is given null parameters; any
    // other name, including null, yields null.
    return PARAMETER_NAME_RECORD_ADDED.equals(parameterName) ? PARAMETER_VALUE_RECORD_ADDED
        : PARAMETER_NAME_RECORD_CHANGED.equals(parameterName) ? PARAMETER_VALUE_RECORD_CHANGED
            : PARAMETER_NAME_RECORD_REMOVED.equals(parameterName) ? PARAMETER_VALUE_RECORD_REMOVED : null;
  }

  /* (non-Javadoc)
   * @see com.zalrizo.report.traffic.RPTTemplateEventToStringConverter
   * #getTemplateString(com.zalrizo.report.RPTEvent,
   * com.zalrizo.report.traffic.IRPTEventToStringConverterParameters)
   */
  @Override
  protected String getTemplateString(RPTEvent event, IRPTEventToStringConverterParameters parameters)
  {
    String templateString = null;
    // With no parameters supplied, this converter's own defaults from getParameter are used.
    IRPTEventToStringConverterParameters effectiveParameters = parameters != null ? parameters : this;
    if (event instanceof RPTRecordEvent)
    {
      // Actions other than 0, 1 and 2 match no case and leave the template null, as does any event
      // that is not a record event.
      switch (((RPTRecordEvent) event).getAction())
      {
        case RPTRecordEvent.EVENT_RECORD_INSERTED: // record added
          templateString = effectiveParameters.getParameter(PARAMETER_NAME_RECORD_ADDED);
          break;
        case RPTRecordEvent.EVENT_RECORD_REMOVED: // record removed
          templateString = effectiveParameters.getParameter(PARAMETER_NAME_RECORD_REMOVED);
          break;
        case RPTRecordEvent.EVENT_RECORD_CHANGED: // record changed
          templateString = effectiveParameters.getParameter(PARAMETER_NAME_RECORD_CHANGED);
          break;
      }
    }
    return templateString;
  }

  /* (non-Javadoc)
   * @see com.zalrizo.report.traffic.RPTTemplateEventToStringConverter
   * #getValueFiller(com.zalrizo.report.RPTEvent)
   */
  @Override
  protected IValueFiller getValueFiller(RPTEvent event)
  {
    if (event instanceof RPTRecordEvent)
    {
      // The new record is used for every action, including removal.
      recordFiller.setRecord(((RPTRecordEvent) event).getNewRecord());
      return recordFiller;
    }
    return null;
  }

}
