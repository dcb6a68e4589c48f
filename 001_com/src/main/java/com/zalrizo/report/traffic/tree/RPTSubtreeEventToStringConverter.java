package com.zalrizo.report.traffic.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.traffic.IRPTEventToStringConverterParameters;
import com.zalrizo.report.traffic.RPTTemplateEventToStringConverter;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.util.IValueFiller;

/**
 * Implementation of traffic event to string converter for subtree change events.
 * @see com.zalrizo.report.tree.event.RPTTreeEvent
 * @see com.zalrizo.report.traffic.RPTTemplateEventToStringConverter
 * <p>Example:
 * Parameter templates:
 * <UL>
 *   <LI>Message for added subtree = New subtree added
 *   <LI>Message for removed subtree = Subtree removed
 * </UL>
 */
public class RPTSubtreeEventToStringConverter extends RPTTemplateEventToStringConverter
{

  /**
   * Parameter name : template for event message when added subtree.
   */
  protected static final String PARAMETER_NAME_SUBTREE_ADDED = "Message for added subtree";
  
  /**
   * Parameter name : template for event message when removed subtree.
   */
  protected static final String PARAMETER_NAME_SUBTREE_REMOVED = "Message for removed subtree";
  
  /**
   * Parameter name : template for event message when changed subtree.
   */
  protected static final String PARAMETER_NAME_SUBTREE_CHANGED = "Message for changed subtree";
  
  /**
   * Parameter value : template for event message when added subtree.
   */
  protected static final String PARAMETER_VALUE_SUBTREE_ADDED = "Subtree added";
  
  /**
   * Parameter value : template for event message when removed subtree.
   */
  protected static final String PARAMETER_VALUE_SUBTREE_REMOVED = "Subtree removed";
  
  /**
   * Parameter value : template for event message when changed subtree.
   */
  protected static final String PARAMETER_VALUE_SUBTREE_CHANGED = "Subtree changed";
  
  /**
   * The order is added, changed, removed, while the action codes in getTemplateString map 0, 1, 2
   * to added, removed, changed.
   */
  private String[] parameterNames = new String[] {PARAMETER_NAME_SUBTREE_ADDED, PARAMETER_NAME_SUBTREE_CHANGED,
      PARAMETER_NAME_SUBTREE_REMOVED};

  /**
   * Creates converter with given identifier.
   * @param identifier identifier of converter
   */
  public RPTSubtreeEventToStringConverter(Object identifier)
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
    // Returns the shared array rather than a copy.
    return parameterNames;
  }

  /* (non-Javadoc)
   * @see com.zalrizo.report.traffic.RPTTemplateEventToStringConverter
   * #getParameter(java.lang.String)
   */
  @Override
  public String getParameter(String parameterName)
  {
    // Fixed defaults used when no parameters are passed; unknown or null names yield null.
    return PARAMETER_NAME_SUBTREE_ADDED.equals(parameterName) ? PARAMETER_VALUE_SUBTREE_ADDED :
      PARAMETER_NAME_SUBTREE_CHANGED.equals(parameterName) ? PARAMETER_VALUE_SUBTREE_CHANGED :
      PARAMETER_NAME_SUBTREE_REMOVED.equals(parameterName) ? PARAMETER_VALUE_SUBTREE_REMOVED : null;
  }

  /* (non-Javadoc)
   * @see com.zalrizo.report.traffic.RPTTemplateEventToStringConverter
   * #getTemplateString(com.zalrizo.report.RPTEvent, com.zalrizo.report.traffic.IRPTEventToStringConverterParameters)
   */
  @Override
  protected String getTemplateString(RPTEvent event, IRPTEventToStringConverterParameters parameters)
  {
    String templateString = null;
    // Falls back to this converter's defaults when the caller passes null parameters.
    IRPTEventToStringConverterParameters effectiveParameters = parameters != null ? parameters : this;
    if (event instanceof RPTTreeEvent)
    {
      // Actions outside 0 to 2, and events that are not tree events, produce a null template.
      switch (((RPTTreeEvent)event).getAction())
      {
        case RPTTreeEvent.EVENT_SUBTREE_ADDED: // subtree added
          templateString = effectiveParameters.getParameter(PARAMETER_NAME_SUBTREE_ADDED);
          break;
        case RPTTreeEvent.EVENT_SUBTREE_REMOVED: // subtree removed
          templateString = effectiveParameters.getParameter(PARAMETER_NAME_SUBTREE_REMOVED);
          break;
        case RPTTreeEvent.EVENT_SUBTREE_CHANGED: // subtree changed
          templateString = effectiveParameters.getParameter(PARAMETER_NAME_SUBTREE_CHANGED);
          break;
      }
    }
    return templateString;
  }

  /* (non-Javadoc)
   * @see com.zalrizo.report.traffic.RPTTemplateEventToStringConverter#getValueFiller(com.zalrizo.report.RPTEvent)
   */
  @Override
  protected IValueFiller getValueFiller(RPTEvent event)
  {
    if (event instanceof RPTTreeEvent)
    {
      // action 0: subtree added
      if (((RPTTreeEvent)event).getAction() == RPTTreeEvent.EVENT_SUBTREE_ADDED)
      {
        // For an added subtree the root itself is the value filler.
        return ((RPTTreeEvent)event).getSubtreeRoot();
      }
      else
      {
        // Every action other than 0 reads the source node of the root update, so that update must
        // not be null for removal, change or any other code.
        return ((RPTTreeEvent)event).getSubtreeRootUpdate().getSourceNode();
      }
    }
    return null;
  }

}
