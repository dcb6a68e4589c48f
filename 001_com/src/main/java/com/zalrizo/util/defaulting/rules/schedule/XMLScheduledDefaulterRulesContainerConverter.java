/*
 * Builds a rules container from XML by turning each OnTime child into a scheduled rule. The
 * general rules converter first reads the rules nested in the element. Then a rule from
 * createDefaulterRule is initialized from the element's attributes and given those rules. A single
 * lazily created instance is shared, and converting back to XML is unsupported.
 */
package com.zalrizo.util.defaulting.rules.schedule;

import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.rules.DefaulterRulesContainer;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.defaulting.xml.IRulesContainerXmlConverter;
import com.zalrizo.util.defaulting.xml.XMLDefaulterRulesContainerConverter;
import com.zalrizo.util.xml.XMLData;

public class XMLScheduledDefaulterRulesContainerConverter implements IRulesContainerXmlConverter {
  private static XMLScheduledDefaulterRulesContainerConverter sharedInstance;

  /**
   * Synchronized so that concurrent first calls still create only one instance.
   */
  public static synchronized XMLScheduledDefaulterRulesContainerConverter getSharedInstance() {
    if (sharedInstance == null) {
      sharedInstance = new XMLScheduledDefaulterRulesContainerConverter();
    }
    
    return sharedInstance;
  }
  
  @Override
  @Deprecated
  public IDefaulterRulesContainer convertFromXMLData(XMLData document) throws DefaulterException {
    // The deprecated form converts with no entity descriptor, passing null.
    return convertFromXMLData(null, document);
  }
  
  @Override
  public IDefaulterRulesContainer convertFromXMLData(String entityDescriptor, XMLData document) throws DefaulterException {
    // A document with no OnTime children yields an empty container.
    DefaulterRulesContainer res = new DefaulterRulesContainer();

    /** <OnTime/>s converter might be a subclass of this one, so use <code>createDefaulterRule</code> for pulling out */
    for (XMLData onTime : document.getChildrenByTagName("OnTime")) {
      IDefaulterRulesContainer rulesContainer = XMLDefaulterRulesContainerConverter.getSharedInstance().convertFromXMLData(entityDescriptor, onTime);
      ScheduledDefaulterRule rule = createDefaulterRule();
      rule.initialize(onTime);
      rule.addRules(rulesContainer);

      res.addRule(rule);
    }

    return res;
  }
  
  protected ScheduledDefaulterRule createDefaulterRule() throws DefaulterException {
    return new ScheduledDefaulterRule();
  }

  @Override
  public void convertToXMLData(IDefaulterRulesContainer rulesContainer, XMLData data) {
    throw new UnsupportedOperationException("Not implemented yet");
  }
}
