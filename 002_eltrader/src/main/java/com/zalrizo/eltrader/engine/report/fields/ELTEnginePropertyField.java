/*
 * Property field for engine nodes. The node's group value, taken as a string, is the engine name
 * used to fetch the engine's XML properties under the system ticket.
 */
package com.zalrizo.eltrader.engine.report.fields;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

public class ELTEnginePropertyField extends ELTXmlPropertyField {

  public ELTEnginePropertyField (IRPTTreeFieldMetaData metaData) {
    super(metaData);
  }

  /**
   * @see com.zalrizo.eltrader.engine.report.fields.ELTXmlPropertyField#getXmlProperties(com.zalrizo.report.tree.RPTNode)
   */
  @Override
  public XMLData getXmlProperties (RPTNode node) {
    String engineName = node.getGroupValue().toString();
    // Each call asks the engine manager anew.
    return ELTSystem.getEngineManager().getEngineProperties(UserTicket.getSystemTicket(), engineName);
  }

}
