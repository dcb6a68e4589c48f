/*
 * Builds a log facility config from one XML element. It reads the connection name, log level,
 * flags and database alias, resolves the primary and mirror roots, and collects index fields split
 * into string and non-string lists using the connection's protocol field metadata. Four table
 * configs are then built, named after the connection with the suffixes _in, _out, _pend and _si,
 * and every setting is stored in the superclass. Only the in, out and pending tables get index
 * fields.
 */
package com.zalrizo.eltrader.engine.filedb.xml;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.filedb.ELTFdbDefaultLogFacilityConfig;
import com.zalrizo.eltrader.engine.filedb.ELTFdbDefaultTableConfig;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.DataUtils;
import com.zalrizo.util.value.datetime.SubSecondPrecision;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XMLFdbLogFacilityConfig extends ELTFdbDefaultLogFacilityConfig {
  public XMLFdbLogFacilityConfig(String xmlContructor) throws XMLBadDataException {
    // dbName is left null, so the alias is taken from the databaseAlias attribute.
    this(new XMLData(xmlContructor));
  }

  public XMLFdbLogFacilityConfig(XMLData xmlContructor) throws XMLBadDataException {
    this(xmlContructor, null);
  }

  public XMLFdbLogFacilityConfig(XMLData xmlContructor, String dbName) throws XMLBadDataException {
    parse(xmlContructor, dbName);
  }

  protected void parse(XMLData xmlConstructor) throws XMLBadDataException {
    parse(xmlConstructor, null);
  }

  protected void parse(XMLData xmlConstructor, String dbName) throws XMLBadDataException {
    // connections name
    String connName = xmlConstructor.getAttributeStringValue("Connection");
    // logging options
    int logLevel = xmlConstructor.getAttributeIntegerValue("logLevel");
    // Defaults to false when the attribute is absent.
    boolean ignoreTestReqId = xmlConstructor.getAttributeBooleanValue("ignoreTestReqId", false);

    ELTConnectionName connectionName = new ELTConnectionName(connName);
    boolean useSendingQueue = ELTEngineUtil.getUseSendingQueue(connectionName);

    // Looked up through the engine manager using the system ticket for this connection.
    SubSecondPrecision subSecondPrecision = ELTSystem
        .getEngineManager()
        .getConnectionConfig(UserTicket.getSystemTicket(), connectionName)
        .getSubSecondPrecision();

    String[] excludedMsgTypes = null;
    if (2 == logLevel) // only log level 2 reads the excluded message types
    {
      // An absent attribute gives an empty string, which is then split on commas.
      excludedMsgTypes =
          UtilityFunctions.getTokens(xmlConstructor.getAttributeStringValue("excludeFromLogging",
              ""), ",", true);
    }

    String databaseAlias =
        (dbName != null) ? dbName : xmlConstructor.getAttributeStringValue("databaseAlias");

    XMLData databaseConfig = DataUtils.getDbConfig(databaseAlias);

    String dbRoot = XMLFdbUtil.getDbRoot(databaseConfig);

    String[] replicasDbRoot = XMLFdbUtil.getReplicasDbRoots(databaseConfig);

    // all index fields
    ArrayList allStringIndexFields = new ArrayList(10);
    ArrayList allNotStringIndexFields = new ArrayList(10);
    // Every Index element contributes its comma-separated names; a name listed in two elements is
    // added twice, because only the defaults are checked for duplicates.
    Iterator indexElements = xmlConstructor.getDocumentPartsByTagName("Index");
    // Field metadata comes from the connection's protocol version and is used both to classify the
    // fields and to find their tags.
    FieldsMetaData fmd =
        ELTSystem.protocol()
            .getFieldsMetaData(
                ELTEngineUtil.getConnectionConfig(connectionName).getProtocolVersion());
    while (indexElements.hasNext()) {
      XMLData indexElement = (XMLData) indexElements.next();
      String[] indexFields = indexElement.getAttributeArrayValue("fields", ",");
      // A missing or empty fields attribute aborts the whole parse.
      if (indexFields == null || indexFields.length == 0) {
        throw new BadConfigInfoException("No index fields was found");
      }
      for (String fieldIdentifier : indexFields) {
        AbstractFieldMetaData fmd_f = fmd.getFieldMetaData(fieldIdentifier);
        // Unknown field names are logged as warnings and skipped rather than failing.
        if (fmd_f == null) {
          ELTSystem.getLogFacility().warning().write(
              "FileDB '" + databaseAlias + "': field '" + fieldIdentifier
                  + "' is not found in configuration.");
          continue;
        }
        // Fields with these tags are never indexed, even when listed.
        switch (fmd_f.getTag()) {
          case 34:
          case 35:
          case 43:
          case 16577:
          case 16580:
          case 16585:
          case 16589:
          case 17:
          case 11:
            continue; // these fields are ignored
        }

        // ELTValue decides from the field type whether the field goes to the string list or the
        // numeric list.
        if (ELTValue.isTypeRepresentedAsString(fmd_f.getType())) {
          allStringIndexFields.add(fieldIdentifier);
        } else {
          allNotStringIndexFields.add(fieldIdentifier);
        }
      }
    }
    // Each default is appended to the list for its type unless it is already there, and defaults
    // are not filtered by the tag switch above.
    for (String defaultIndexField : defaultIndexFields) {
      AbstractFieldMetaData fmd_f = fmd.getFieldMetaData(defaultIndexField);
      if (fmd_f == null) {
        ELTSystem.getLogFacility().warning().write(
            "FileDB '" + databaseAlias + "': field '" + defaultIndexField
                + "' is not found in configuration.");
        continue;
      }
      List deffs =
          ELTValue.isTypeRepresentedAsString(fmd_f.getType()) ? allStringIndexFields
              : allNotStringIndexFields;
      if (!deffs.contains(defaultIndexField)) {
        deffs.add(defaultIndexField);
      }
    }
    ELTSystem.getLogFacility().debug().write(
        "FileDB '" + databaseAlias + "': indexed string fields: " + allStringIndexFields
            + "; indexed numeric fields: " + allNotStringIndexFields);

    String[] stringIndexFields;
    int[] stringIndexFields_tags;
    // An empty list yields null arrays, not empty ones.
    if (allStringIndexFields.isEmpty()) {
      stringIndexFields = null;
      stringIndexFields_tags = null;
    } else {
      stringIndexFields =
          (String[]) allStringIndexFields.toArray(new String[allStringIndexFields.size()]);
      stringIndexFields_tags = new int[stringIndexFields.length];
      // The tags array is parallel to the names, so tag[i] is the tag of name[i].
      for (int fei = stringIndexFields.length - 1; fei >= 0; --fei) {
        stringIndexFields_tags[fei] = fmd.getFieldTag(stringIndexFields[fei]);
      }
    }

    String[] notStringIndexFields;
    int[] notStringIndexFields_tags;
    if (allNotStringIndexFields.isEmpty()) {
      notStringIndexFields = null;
      notStringIndexFields_tags = null;
    } else {
      notStringIndexFields =
          (String[]) allNotStringIndexFields.toArray(new String[allNotStringIndexFields.size()]);
      notStringIndexFields_tags = new int[notStringIndexFields.length];
      for (int fei = notStringIndexFields.length - 1; fei >= 0; --fei) {
        notStringIndexFields_tags[fei] = fmd.getFieldTag(notStringIndexFields[fei]);
      }
    }

    // The three message tables share the same index arrays and differ only in the name suffix.
    ELTFdbDefaultTableConfig inTableConfig =
        new ELTFdbDefaultTableConfig(dbRoot, replicasDbRoot, connName + "_in", stringIndexFields,
            stringIndexFields_tags, notStringIndexFields, notStringIndexFields_tags);
    ELTFdbDefaultTableConfig outTableConfig =
        new ELTFdbDefaultTableConfig(dbRoot, replicasDbRoot, connName + "_out", stringIndexFields,
            stringIndexFields_tags, notStringIndexFields, notStringIndexFields_tags);
    ELTFdbDefaultTableConfig pendingTableConfig =
        new ELTFdbDefaultTableConfig(dbRoot, replicasDbRoot, connName + "_pend", stringIndexFields,
            stringIndexFields_tags, notStringIndexFields, notStringIndexFields_tags);
    // The session-info table gets only roots and a name, with no index fields.
    super
        .setSessionInfoTableConfig(new ELTFdbDefaultTableConfig(dbRoot, replicasDbRoot, connName
            + "_si"));
    super.setPendingTableConfig(pendingTableConfig);
    super.setOutTableConfig(outTableConfig);
    super.setInTableConfig(inTableConfig);
    super.setLogLevel(logLevel);
    super.setExcludedMsgTypes(excludedMsgTypes);
    super.setConnectionName(connName);
    super.setUseSendingQueue(useSendingQueue);
    super.setSubSecondPrecision(subSecondPrecision);
    super.setIgnoreTestReqId(ignoreTestReqId);
  }


  /**
   * Fields that are indexed even when no Index element lists them.
   */
  private static final String[] defaultIndexFields = {"OrigClOrdID"};

}
