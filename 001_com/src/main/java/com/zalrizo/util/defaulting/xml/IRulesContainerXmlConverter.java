/*
 * Converts a rules container to and from XML. The reading form that takes an entity descriptor is
 * preferred, and the single-argument form is deprecated.
 */
package com.zalrizo.util.defaulting.xml;

import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.xml.XMLData;

public interface IRulesContainerXmlConverter {
  public void convertToXMLData(IDefaulterRulesContainer rulesContainer, XMLData data);
  @Deprecated
  public IDefaulterRulesContainer convertFromXMLData(XMLData data) throws DefaulterException;
  public IDefaulterRulesContainer convertFromXMLData(String entityDescriptor, XMLData data) throws DefaulterException;
}
