/*
 * Maps an editor handler configuration to and from a HandlerConfiguration XML document. The
 * configuration has defaulters for editing started, for each changed field and for editing
 * finished. Writing emits one element per defaulter that is present, adds a field attribute to the
 * per-field elements, and leaves rule content to the rules converter. Reading merges every
 * OnEditingStarted element into one defaulter and does the same for OnEditingFinished.
 * OnFieldChanged elements are grouped by their field attribute, so a repeated field extends the
 * defaulter built for it earlier.
 */
package com.zalrizo.util.defaulting.xml;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.defaulting.Defaulter;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulter;
import com.zalrizo.util.defaulting.rules.DefaulterRulesContainer;
import com.zalrizo.util.defaulting.rules.EditorHandlerConfiguration;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.defaulting.rules.IEditorHandlerConfiguration;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

// uses XMLDefaulterRulesContainerConverter to convert rules saved in the elements.
public class XMLEditorHandlerConfigurationConverter {

  public static final String HANDLER_CONFIGURATION_ELEMENT = "HandlerConfiguration";
  private static final String ON_EDITING_STARTED_TAG = "OnEditingStarted";
  private static final String ON_FIELD_CHANGED_TAG = "OnFieldChanged";
  private static final String ON_EDITING_FINISHED_TAG = "OnEditingFinished";
  private static final String FIELD_ATTRIBUTE = "field";

  protected static XMLEditorHandlerConfigurationConverter SharedInstance_;

  public static synchronized XMLEditorHandlerConfigurationConverter getSharedInstance() {
    if (SharedInstance_ == null) {
      SharedInstance_ = new XMLEditorHandlerConfigurationConverter();
    }

    return SharedInstance_;
  }

  public XMLData convertToXMLData(IEditorHandlerConfiguration handlers) {
    XMLData res = new XMLData();
    res.setDocumentRoot(res.createNewElement(HANDLER_CONFIGURATION_ELEMENT));

    // Elements are written in order: started, then one per changed field, then finished; absent
    // defaulters produce no element.
    defaulterToXMLData(res, handlers.getOnEditingStartedDefaulter(), ON_EDITING_STARTED_TAG, null);

    for (Object fieldName : handlers.getOnFieldChangedIds()) {
      defaulterToXMLData(res, handlers.getOnFieldChangedDefaulter(fieldName), ON_FIELD_CHANGED_TAG, fieldName);
    }

    defaulterToXMLData(res, handlers.getOnEditingFinishedDefaulter(), ON_EDITING_FINISHED_TAG, null);

    return res;
  }

  public IEditorHandlerConfiguration convertFromXMLData(XMLData document) throws DefaulterException {
    EditorHandlerConfiguration res = new EditorHandlerConfiguration();

    ISizedIterator onEditingStartedIter = document.getDocumentPartsByTagName(ON_EDITING_STARTED_TAG);
    // With no matching element the started defaulter is left unset rather than set to an empty
    // one.
    if (onEditingStartedIter.size() > 0) {
      IDefaulter onEditingStartedDefaulter = createDefaulter(onEditingStartedIter, getRulesConverter());
      res.setOnEditingStartedDefaulter(onEditingStartedDefaulter);
    }

    ISizedIterator onEditingFinishedIter = document.getDocumentPartsByTagName(ON_EDITING_FINISHED_TAG);
    if (onEditingFinishedIter.size() > 0) {
      IDefaulter onEditingFinishedDefaulter = createDefaulter(onEditingFinishedIter, getRulesConverter());
      res.setOnEditingFinishedDefaulter(onEditingFinishedDefaulter);
    }

    ISizedIterator onFieldChangedIter = document.getDocumentPartsByTagName(ON_FIELD_CHANGED_TAG);
    while (onFieldChangedIter.hasNext()) {
      XMLData onFieldChanged = (XMLData) onFieldChangedIter.next();
      String processEditedField = onFieldChanged.getAttributeStringValue(FIELD_ATTRIBUTE, null);

      // A second element for the same field appends to the existing defaulter. Example: two
      // OnFieldChanged elements with field="price" give one defaulter holding the first element's
      // rules followed by the second's.
      IDefaulter onFieldChangedDefaulter = res.getOnFieldChangedDefaulter(processEditedField);
      if (onFieldChangedDefaulter != null) {
        appendToDefaulter(onFieldChangedDefaulter, onFieldChanged);
      } else {
        // Wraps the single element in a list so createDefaulter can be reused for it.
        List<XMLData> tempList = Arrays.asList(onFieldChanged);
        res.setOnFieldChangedDefaulter(processEditedField, createDefaulter(tempList.iterator(), getRulesConverter()));
      }
    }

    return res;
  }

  /**
   * Merges the rules of every element into one container. The debug mode is overwritten on each
   * pass, so the last element's mode wins. An empty iterator gives a defaulter with no rules.
   */
  protected IDefaulter createDefaulter(Iterator<XMLData> docIter, IRulesContainerXmlConverter converter) throws DefaulterException {
    DefaulterRulesContainer rulesContainer = new DefaulterRulesContainer();
    while (docIter.hasNext()) {
      XMLData elem = docIter.next();
      IDefaulterRulesContainer rules = converter.convertFromXMLData(elem);
      rulesContainer.addRules(rules);
      rulesContainer.setDebugMode(rules.getDebugMode());
    }
    return new Defaulter(rulesContainer);
  }

  /**
   * Replaces the defaulter's rules with a new container instead of changing the old one. The cast
   * requires a Defaulter, which createDefaulter produces.
   */
  protected void appendToDefaulter(IDefaulter defaulter, XMLData docToAppend) throws DefaulterException {
    IDefaulterRulesContainer rulesToAppend = getRulesConverter().convertFromXMLData(docToAppend);
    IDefaulterRulesContainer rules = defaulter.getDefaulterRules();

    DefaulterRulesContainer newRulesContainer = new DefaulterRulesContainer();
    // Here the existing debug mode is kept, unlike createDefaulter, where the last element's mode
    // wins; existing rules go before the appended ones.
    newRulesContainer.setDebugMode(rules.getDebugMode());
    newRulesContainer.addRules(rules);
    newRulesContainer.addRules(rulesToAppend);
    
    ((Defaulter) defaulter).setDefaulterRules(newRulesContainer);
  }

  /**
   * Does nothing for a null defaulter; the field attribute is written only when a field id is
   * given, as its toString text.
   */
  protected void defaulterToXMLData(XMLData doc, IDefaulter defaulter, String rootName, Object fieldId) {
    if (defaulter != null) {
      XMLData elemData = new XMLData(doc.createNewElement(rootName));
      if (fieldId != null) {
        elemData.setAttributeValue(FIELD_ATTRIBUTE, fieldId.toString());
      }

      getRulesConverter().convertToXMLData(defaulter.getDefaulterRules(), elemData);
      doc.addData(elemData);
    }
  }

  /**
   * Every conversion in this class goes through this method, so overriding it changes rule
   * conversion in both directions.
   */
  protected XMLDefaulterRulesContainerConverter getRulesConverter() {
    return XMLDefaulterRulesContainerConverter.getSharedInstance();
  }

}
