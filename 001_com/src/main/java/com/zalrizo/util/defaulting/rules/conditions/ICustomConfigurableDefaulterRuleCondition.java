/*
 * Custom condition that receives XML configuration data through initialize before it is first
 * used.
 */
package com.zalrizo.util.defaulting.rules.conditions;

import com.zalrizo.util.xml.XMLData;

public abstract interface ICustomConfigurableDefaulterRuleCondition extends ICustomDefaulterRuleCondition {
  public abstract void initialize(XMLData paramXMLData);
}
