/*
 * Property field for connection nodes. The node's group value, taken as a string, is the
 * connection name. The connection's XML properties are fetched from the engine manager under the
 * system ticket.
 */
package com.zalrizo.eltrader.engine.report.fields;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

public class ELTConnectionPropertyField extends ELTXmlPropertyField {

  public ELTConnectionPropertyField (IRPTTreeFieldMetaData metaData) {
    super(metaData);
  }

  /**
   * @see com.zalrizo.eltrader.engine.report.fields.ELTXmlPropertyField#getXmlProperties(com.zalrizo.report.tree.RPTNode)
   */
  @Override
  public XMLData getXmlProperties (RPTNode node) {
    // The XML is fetched on every value request and is not cached here.
    ELTConnectionName connectionName = new ELTConnectionName(node.getGroupValue().toString());
    return ELTSystem.getEngineManager().getConnectionProperties(UserTicket.getSystemTicket(), connectionName);
  }

}
