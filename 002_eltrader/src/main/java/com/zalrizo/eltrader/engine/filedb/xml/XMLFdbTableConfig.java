/*
 * Table config read from XML: only the databaseAlias attribute is used. DataUtils maps it to a
 * database element, from which the primary root and any mirror roots are set.
 */
package com.zalrizo.eltrader.engine.filedb.xml;

import com.zalrizo.eltrader.engine.filedb.ELTFdbDefaultTableConfig;
import com.zalrizo.util.data.DataUtils;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

public class XMLFdbTableConfig extends ELTFdbDefaultTableConfig {
  public XMLFdbTableConfig(String xmlContructor) throws XMLBadDataException {
    this(new XMLData(xmlContructor));
  }

  public XMLFdbTableConfig(XMLData xmlContructor) throws XMLBadDataException {
    parse(xmlContructor);
  }

  protected void parse(XMLData xmlConstructor) throws XMLBadDataException {
    String databaseAlias = xmlConstructor.getAttributeStringValue("databaseAlias");

    XMLData databaseConfig = DataUtils.getDbConfig(databaseAlias);

    setDbRoot(XMLFdbUtil.getDbRoot(databaseConfig));

    // Set to null when the database element lists no mirrors.
    setReplicasDbRoots(XMLFdbUtil.getReplicasDbRoots(databaseConfig));
  }

}
