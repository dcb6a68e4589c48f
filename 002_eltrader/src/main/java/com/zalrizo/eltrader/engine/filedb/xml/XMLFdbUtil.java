/*
 * Helpers that turn a database config element into file-db root paths, passing each URL attribute
 * through ELTFdbDataUtil.adjustFiledbUrl.
 */
package com.zalrizo.eltrader.engine.filedb.xml;

import com.zalrizo.eltrader.engine.filedb.ELTFdbDataUtil;
import com.zalrizo.util.xml.XMLData;

public class XMLFdbUtil {
  public static final String getDbRoot(XMLData databaseConfig) {
    return ELTFdbDataUtil.adjustFiledbUrl(databaseConfig.getAttributeStringValue("url"));
  }

  public static final String[] getReplicasDbRoots(XMLData databaseConfig) {
    String[] replicasDbRoot = null;
    XMLData mirrorUrlList = databaseConfig.getDocumentPart("mirrorUrlList");
    // Returns null, not an empty array, when mirrorUrlList is absent or has no mirrorUrl children;
    // otherwise roots follow the order of the children.
    if (null != mirrorUrlList) {
      XMLData[] mirrors = mirrorUrlList.getChildrenByTagName("mirrorUrl");
      if (mirrors.length > 0) {
        replicasDbRoot = new String[mirrors.length];
        for (int i = 0; i < mirrors.length; ++i) {
          replicasDbRoot[i] =
              ELTFdbDataUtil.adjustFiledbUrl(mirrors[i].getAttributeStringValue("url"));
        }
      }
    }
    return replicasDbRoot;
  }

}
