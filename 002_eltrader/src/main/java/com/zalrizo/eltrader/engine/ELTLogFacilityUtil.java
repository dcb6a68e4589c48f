/*
 * Resolves, caches and releases the message log facility for each connection, and builds the read
 * filters, sort orders and read modes used when messages are read back from it.
 * getMessageLogFacility picks a facility from connection configuration, then engine configuration,
 * then engine defaults, and createLogFacility builds it from its XML part. Three synchronized
 * caches hold the results: one per connection, one per engine name and a single default. The
 * retrieval helpers read through a facility, run the connection's preprocessing and then filter.
 * The remaining helpers work out separately stored message log columns, database types by URL
 * prefix, batch sizes and message id ranges.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.filedb.ELTFdbLogFacility;
import com.zalrizo.eltrader.engine.hybriddb.ELTHybridMessageLogFacility;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIdType;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.ArrayUtilityFunctions;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.data.DataUtils;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ELTLogFacilityUtil {
    
    
    /**
     * Column length handed to SQLdb when a value type is mapped to SQL in mapValueTypeToSql.
     */
    public static final int VARCHAR_LENGTH = 128;

    /**
     * Attribute of the MessageLogTable element that lists field names, each of which gets its own
     * message log column.
     */
    public static final String SEPARATE_COLUMN_FIELD_LIST = "fieldsWithSeparateColumns";

    /**
     * Boolean attribute of the MessageLogTable element; when true, every protocol field gets its
     * own column and the name list is ignored.
     */
    public static final String SEPARATE_COLUMN_FOR_ALL = "allFieldsWithSeparateColumns";

    public static final String USE_PREPARED_STATEMENT = "usePreparedStatement";
    
    public static final String DB_TYPE_JDBC = "jdbc";

    public static final String DB_TYPE_UNKNOWN = Database.DB_TYPE_UNKNOWN;

    /**
     * URL prefix that getDBTypeByURL matches. getDBTypeByURL returns these constants themselves,
     * so callers can compare its result with == as well as with equals.
     */
    public static final String DB_TYPE_FILEDB = "filedb";

    /**
     * Lazily filled by the no-argument getSeparateColumnFmds from the system table configuration
     * and kept from then on.
     */
    protected static AbstractFieldMetaData[] SeparateColumnFmds_ = null;

    /**
     * Chooses which of the facility's three tables getMessageLogFacilityTableName reports.
     */
    public enum MessageLogFacitlityTableType {

        Incoming, Outgoing, Pending
    }
    
    
    
    /** Checks whether the field is one of the fields always required in the message log table.
     * @param fieldTag
     * @return true if the field tag is in the list of required message log fields
     */
    public static boolean isFieldRequiredForMessageLog(int fieldTag) {
        // Scans the whole required-field list without an early exit; the result is only true or
        // false, so a tag listed twice changes nothing.
        boolean isItRequired = false;
        for (int i = 0; i < ELTEngineDefs.TBL_MESSAGELOG_REQUIRED_FIELDS.length; i++) {
            if (ELTEngineDefs.TBL_MESSAGELOG_REQUIRED_FIELDS[i] == fieldTag)
                isItRequired = true;
        }
        return isItRequired;
    }

    /**
     * Computed once from the system MessageLogTable configuration; later configuration changes are
     * not seen here, while the XMLData overload recomputes the array on every call.
     */
    public static AbstractFieldMetaData[] getSeparateColumnFmds() {
        if (SeparateColumnFmds_ == null) {
            SeparateColumnFmds_ =
                getSeparateColumnFmds(ELTSystem.getMessageLogTableConfig());
        }
        return SeparateColumnFmds_;
    }

    /**
     * 
     * @param xmlData root xml node or engine/connection props
     * @return Map with the configured column types (keys are attribute names, values are
     *         their types from xml config), or null if no column types are configured
     */
    public static Map<String, String> getSeparateColumnDatatypes(XMLData xmlData) {
        // A MessageLogTable element in the given node takes precedence; without one, or when
        // xmlData is null, the system-wide table configuration is used.
        XMLData tableConfig = null;
        if (xmlData != null)
            tableConfig = xmlData.getDocumentPart(new XMLDataPathElement("MessageLogTable"));
        if (tableConfig == null)
            tableConfig = ELTSystem.getMessageLogTableConfig();
        if (tableConfig != null)
            tableConfig = tableConfig.getDocumentPart(new XMLDataPathElement("ColumnTypes"));
        // Every attribute of ColumnTypes becomes one map entry, so an empty ColumnTypes element
        // yields an empty map rather than null.
        if (tableConfig != null) {
            Map<String, String> result = new HashMap<String, String>();
            for (XMLData.XMLAttrNameValuePair pair: (List<XMLData.XMLAttrNameValuePair>) (List) tableConfig.getAttributeList())
                result.put(pair.getKey(), pair.getValue());
            return result;
        }
        return null;
    }
    
    /**
     * 
     * @param xmlData root xml node or engine/connection props
     * @return array of field meta data structures with all separately stored columns for
     *         this engine
     */
    public static AbstractFieldMetaData[] getSeparateColumnFmds(XMLData xmlData) {
        XMLData tableConfig = null;
        
        List fmdList = new ArrayList(30);

        // The local MessageLogTable is used only if it sets one of the two column attributes;
        // otherwise it is dropped and the system configuration applies, so a local element
        // carrying only other attributes does not switch off system-level columns.
        if (xmlData != null) {
            tableConfig = xmlData.getDocumentPart(new XMLDataPathElement("MessageLogTable"));
            if (tableConfig != null) {
                if (!tableConfig.isAttributeDefined(SEPARATE_COLUMN_FOR_ALL)
                    && !tableConfig.isAttributeDefined(SEPARATE_COLUMN_FIELD_LIST)) {
                    tableConfig = null;
                }
            }
        }
        if (tableConfig == null) {
            tableConfig = ELTSystem.getMessageLogTableConfig();
        }
        String[] TagArray;
        boolean forAll;
        TagArray = EmptyArrays.STRING_ARRAY;

        // With no configuration at all, forAll stays false and the name list stays empty, so the
        // result holds only the required fields.
        if (tableConfig == null) {
            forAll = false;
        } else {
            // When the flag is true, the name list is never read.
            forAll = tableConfig.getAttributeBooleanValue(SEPARATE_COLUMN_FOR_ALL, false);

            if (!forAll)
                TagArray =
                    tableConfig.getAttributeArrayValue(SEPARATE_COLUMN_FIELD_LIST, TagArray);
        }

        FieldsMetaData fmd = ELTSystem.protocol().getFieldsMetaData();
        
        // Required fields always come first, in the order of TBL_MESSAGELOG_REQUIRED_FIELDS; a tag
        // the protocol does not know is logged and skipped instead of failing.
        for (int i = 0; i < ELTEngineDefs.TBL_MESSAGELOG_REQUIRED_FIELDS.length; i++) {
            if (fmd.getFieldMetaData(ELTEngineDefs.TBL_MESSAGELOG_REQUIRED_FIELDS[i]) != null)
                fmdList.add(fmd.getFieldMetaData(ELTEngineDefs.TBL_MESSAGELOG_REQUIRED_FIELDS[i]));
            else {
                ELTSystem.getLogFacility().error().write("Incorrect field tag: " + ELTEngineDefs.TBL_MESSAGELOG_REQUIRED_FIELDS[i]);
            }
        }
        
        // Fields already added as required ones are skipped so none appears twice; in this branch
        // the order follows the protocol's field iterator.
        if (forAll) {
            for (Iterator iter = fmd.iterator(); iter.hasNext(); ) {
                AbstractFieldMetaData fMetaData  = (AbstractFieldMetaData)iter.next();
                if (!isFieldRequiredForMessageLog(fMetaData.getTag()))
                    fmdList.add(fMetaData);
            }
        } else {
            // Names are resolved through the protocol's metadata. A name that is not found
            // (negative tag) is logged, a name that resolves to a required field is skipped
            // without a message, and a name listed twice is added twice.
            for (int i = 0; i < TagArray.length; i++) {
                int tag = fmd.getFieldTag(TagArray[i]);

                if (tag >= 0 && !isFieldRequiredForMessageLog(tag)) {
                    fmdList.add(fmd.getFieldMetaData(tag));
                } else if (tag < 0) {
                    ELTSystem.getLogFacility().error().write("Incorrect table column name: " + TagArray[i]);
                }
            }
        }
        AbstractFieldMetaData[] fmdArray = new AbstractFieldMetaData[fmdList.size()];
        return (AbstractFieldMetaData[])fmdList.toArray(fmdArray);
    }

    /**
     * Caches the resolved facility for each connection, including substitutes and shared engine or
     * default facilities. Reads and writes happen only inside this class's synchronized methods.
     */
    private static Map<ELTConnectionName, IELTMessageLogFacility >connectionFacilities
                            = new HashMap<ELTConnectionName, IELTMessageLogFacility >();

    /**
     * Shares one facility among all connections of an engine that has no connection-level
     * facility, keyed by the engine's name attribute.
     */
    private static Map<String, IELTMessageLogFacility> engineFacilities
                = new HashMap<String, IELTMessageLogFacility>();

   
    /**
     * Set once by getDefaultLogFacility and never cleared; printMessageLoggingProperties compares
     * facilities against it by reference.
     */
    private static IELTMessageLogFacility defaultFacility = null;

    
    /**
     * Only SQL facilities have tables. A hybrid facility is resolved to its SQL part, and any
     * other implementation, including the substitute, throws IllegalStateException.
     */
    public static synchronized String getMessageLogFacilityTableName(MessageLogFacitlityTableType tableType, IELTMessageLogFacility mlf) {
        String tableName = null;

        ELTMessageLogFacility facility = null;
        if (mlf instanceof ELTMessageLogFacility)
            facility = (ELTMessageLogFacility) mlf;
        else if (mlf instanceof ELTHybridMessageLogFacility)
            facility = ((ELTHybridMessageLogFacility) mlf).getSQLMessageLogFacility();
        else
            throw new IllegalStateException(
                "Unknown log facility. Table name cannot be obtained.");
        
        // A null tableType matches no branch and ends in IllegalArgumentException.
        if (tableType == MessageLogFacitlityTableType.Incoming) 
            tableName = facility.incomingMessageLogTable_.tableName();
        else if (tableType == MessageLogFacitlityTableType.Outgoing) 
            tableName = facility.outgoingMessageLogTable_.tableName();
        else if(tableType == MessageLogFacitlityTableType.Pending)
            tableName = facility.pendingMessageLogTable_.tableName();
        else
            throw new IllegalArgumentException("Unknown table type.");
        
        return tableName;
        
    }
    
    /**
     * Returns the cached facility when there is one. Otherwise the choice runs in this order:
     * connection with disableDBLogging gives a substitute; connection with its own
     * MessageLogFacility element gets a new facility; engine with disableDBLogging gives a
     * substitute; engine facility on filedb falls back to the default with a warning; other engine
     * facilities are shared per engine; with no engine facility the default is used. Whatever is
     * chosen is cached, so later configuration changes apply only after releaseMessageLogFacility.
     */
    @Nonnull
    public static synchronized IELTMessageLogFacility getMessageLogFacility(ELTConnectionName  connectionName) {
        IELTMessageLogFacility facility = connectionFacilities.get(connectionName);
        if (facility == null) {
            XMLData facilityConfig = null;
            XMLData connectionProperties = ELTSystem.getEngineManager().getConnectionProperties(GlobalSystem.getUserTicket(), 
                                                                                                connectionName);
            if (connectionProperties != null) {
                facilityConfig = connectionProperties.getDocumentPart(
                                                               new XMLDataPathElement("MessageLogFacility"));
                
                // Here facilityConfig may be null, so the substitute can be built without
                // configuration.
                if (!isDbLoggingEnabled(connectionProperties)) {
                    // DB Logging disabled.
                    facility = new ELTMessageLogSubstitute(facilityConfig);
                }
            }
            // The Connection attribute is written into the configuration element itself before the
            // facility is built from it.
            if (facilityConfig != null 
                && null == facility) {
                // connection-specific facility.
                facilityConfig.setAttributeValue(
                            "Connection", connectionName.getName());
                facility = createLogFacility(facilityConfig);
                
            } else if (null == facility) {
                // check engine-level facility
                XMLData engProps = getEngineProperties(connectionName);
                // Connection properties that are missing or lack a MessageLogFacility element lead
                // here; engine properties come from the first engine that lists the connection.
                if (engProps != null) {
                    facilityConfig = engProps.getDocumentPart(
                                                                new XMLDataPathElement("MessageLogFacility"));
                    
                    if (!isDbLoggingEnabled(engProps)) {
                        // DB Logging disabled.
                        facility = new ELTMessageLogSubstitute(facilityConfig);
                    }
                }
                
                if (facility == null) {
                    // The == comparison works because getDBType returns the constant objects; a
                    // filedb facility is refused at engine level and the shared default is used
                    // instead.
                    if (facilityConfig != null) {
                        // engine-level facility
                        if (DB_TYPE_FILEDB ==
                            getDBType(facilityConfig.getAttributeStringValue("databaseAlias", null))) {
                                ELTSystem.getLogFacility().warning().write(
                                    "File based messages log facility cannot be used on engine level. Default log "
                                        + "facility will be used instead.");
                            facility = getDefaultLogFacility();
                        } else {
                            // Connections of the same engine get the same facility object, and it
                            // is created only on the first request.
                            String engineName = engProps.getAttributeStringValue("name");
                            facility = engineFacilities.get(engineName);
                            if(facility == null) {
                                facility = createLogFacility(facilityConfig);
                                engineFacilities.put(engineName, facility);
                            }
                        }
                    } else {
                        facility = getDefaultLogFacility();
                    }
                }
            }
            // A null facility is never stored: each branch above assigns either a facility or the
            // default facility.
            connectionFacilities.put(connectionName, facility);
        }
        return facility;
    }

    /**
     * Removes the cache entry and asks the facility to stop logging for this connection. Shared
     * engine or default facilities stay alive for other connections.
     */
    public static synchronized void releaseMessageLogFacility(ELTConnectionName connectionName) {
        
       IELTMessageLogFacility f = connectionFacilities.remove(connectionName);
        if (null != f) {
            try {
                // A runtime failure is logged and not rethrown; the cache entry is already gone,
                // so the next request builds or resolves a fresh facility.
                f.stopLoggingFrom(connectionName);
            } catch (RuntimeException ex) {
                ELTSystem.getLogFacility().error().write(
                    "Failed to release message log facility for connection " + connectionName, ex);
            }
        }
    }

    /**
     * Releases the engine level message log facility
     */
    public static synchronized void releaseEngineMessageLogFacility(String engineName) {
        // Removes only the engine cache entry; connections that already hold this facility in the
        // connection cache keep it until they are released themselves.
        engineFacilities.remove(engineName);
    }
    
    /**
     * Scans the engines in the order getEngineNameList returns them and stops after the first
     * engine whose AssociatedConnectionList has an AssociatedConnection with this name. It returns
     * null when no engine lists the connection.
     */
    public static XMLData getEngineProperties(ELTConnectionName connectionName) {
        String[] engineNames = 
            ELTSystem.getEngineManager().getEngineNameList(UserTicket.getSystemTicket());
        XMLData engineProperties = null;
        String searchName = connectionName.getName();
        Iterator connectionIter = null;
        XMLData engineProps = null;
        XMLData associatedConnections = null;
        XMLData connection = null;
        IELTEngineManager engineManager = ELTSystem.getEngineManager();
        UserTicket ticket = UserTicket.getSystemTicket();
        for (int i = 0; i < engineNames.length && engineProperties == null; i++) {
            engineProps = engineManager.getEngineProperties(ticket, engineNames[i]);
            if (null != engineProps) {
                associatedConnections =
                    engineProps.getDocumentPart("AssociatedConnectionList");
                if (null != associatedConnections) {
                    connectionIter =
                        associatedConnections.getDocumentPartsByTagName("AssociatedConnection");
                    // The remaining connections of a matching engine are still iterated, but
                    // engineProperties is only ever set to the same engine.
                    while (connectionIter.hasNext()) {
                        connection = (XMLData) connectionIter.next();
                        if (searchName.equals(connection.getAttributeStringValue("name")))
                            engineProperties = engineProps;
                    }
                }
            }
        }
        return engineProperties;
    }
    
    /**
     * Builds a facility from a MessageLogFacility element. It never returns null: an unknown or
     * failing class ends in IllegalStateException.
     */
    @Nonnull
    public static  IELTMessageLogFacility createLogFacility(XMLData config) {
       IELTMessageLogFacility f = null;
        
        String className = config.getAttributeStringValue("implementationClass", null);
        String databaseAlias = config.getAttributeStringValue("databaseAlias", null);
        // Without implementationClass, the class follows the alias's URL: a filedb URL selects the
        // file-based facility, and anything else, including no alias, selects the configured
        // default implementation.
        if (className == null) {
            if (getDBType(databaseAlias).equals(DB_TYPE_FILEDB)) {
                className = ELTFdbLogFacility.class.getName();
            } else {
                className = ELTEngineDefs.DFLT_LOG_FACILITY_IMPLEMENTATION_CLASS;
            }
        }
        
        // The two built-in classes are constructed directly. Any other class is loaded by
        // reflection and needs a public constructor that takes a single XMLData.
        if (className.equals(ELTMessageLogFacility.class.getName())) {
            f = new ELTMessageLogFacility(config);
        } else if (className.equals(ELTFdbLogFacility.class.getName())) {
            f = new ELTFdbLogFacility(config);
        } else {
        
            try {
                Class c = Class.forName(className);
                
                Constructor ctor = c.getConstructor(new Class[]{XMLData.class});
                
                f = (IELTMessageLogFacility)ctor.newInstance(new Object[]{config});
            } catch (Exception ex) {
                // The failure is logged with the class name before it is wrapped, so the
                // configuration error shows in the engine log even if the caller swallows the
                // exception.
                ELTSystem.getLogFacility().error().write(new Object[]{
                    "Message log facility ", className, " could not initialize ", ex});
                throw new IllegalStateException(ex);
            }
        }

        // Batch update mode is refused only for an object whose class is exactly
        // ELTMessageLogFacility; subclasses may run in that mode.
        if (f instanceof ELTMessageLogFacility) {
            ELTMessageLogFacility sqlFacility = (ELTMessageLogFacility) f;
            if (false != sqlFacility.isBatchUpdateMode()) {
                // Batch update mode
                if (sqlFacility.getClass() == ELTMessageLogFacility.class) {
                    throw new RuntimeException(f.getClass() + " should not be used "
                        + "directly with '"
                        + "batchUpdateMode"
                        + "=\"" + true
                        + "\"'.");
                }
            }
        }
        
        return f;
        
    }
    
    /**
     * Lazily builds the facility described by the MessageLogFacility element of the engine
     * defaults. Missing defaults, a missing element or a filedb alias leave a substitute as the
     * default, and once created the result is kept for good.
     */
    @Nonnull
    public static synchronized IELTMessageLogFacility getDefaultLogFacility() {

        if (defaultFacility != null)
            return defaultFacility;

        XMLData defaults = ELTSystem.getEngineManager().getDefaults(
                                                   UserTicket.getSystemTicket());
        XMLData facilityConfig = null;
        if (defaults != null) {
            facilityConfig = defaults.getDocumentPart(
                                                    new XMLDataPathElement("MessageLogFacility"), false);
            if (facilityConfig != null) {
                // Reference comparison with the constant returned by getDBType; a filedb default
                // is logged as an error and replaced by the substitute below.
                if (DB_TYPE_FILEDB == 
                    getDBType(
                        facilityConfig.getAttributeStringValue("databaseAlias", null))) {
                    ELTSystem.getLogFacility().error().write(
                        "Filedb messages log facility cannot be used as default log facility for whole engine network.");
                } else {
                    defaultFacility = createLogFacility(facilityConfig);
                }
            }
        }
        
        // The substitute receives the element even when it was rejected for filedb, and null when
        // no element exists.
        if (defaultFacility == null) {
            defaultFacility = new ELTMessageLogSubstitute(facilityConfig);
        }
        return defaultFacility;
    }
    
    /**
     * Returns type of DB by database alias(see XML config)
     */
    public static String getDBType(String databaseAlias) {
        // A null alias yields a null URL and therefore DB_TYPE_UNKNOWN.
        return getDBTypeByURL(getDBUrl(databaseAlias));
    }
    
    /**
     * Case-sensitive prefix test: for example, "jdbc:..." gives DB_TYPE_JDBC, "filedb:..." gives
     * DB_TYPE_FILEDB, and null or any other text gives DB_TYPE_UNKNOWN.
     */
    public static String getDBTypeByURL(String url) {
        String dbType = DB_TYPE_UNKNOWN;
        if (url != null) {
            if (url.startsWith(DB_TYPE_JDBC))
                dbType = DB_TYPE_JDBC;
            else if (url.startsWith(DB_TYPE_FILEDB))
                dbType = DB_TYPE_FILEDB;
        }
        return dbType;
    }
    
    public static int getMessageLogFacilityBatchSize() {
        int batchSize = ELTSystem.getConfigProperties().
                                        getPropertyIntValue("messageLogFacilityBatchSize", 
                                                            1000);
        // A zero or negative configured value falls back to 1000, the same as when the property is
        // absent; for example, 0 or -5 both give 1000.
        return batchSize > 0  ? batchSize : 1000;
    }
    
    public static int getDatabaseRequestBatchSize() {
        int batchSize = ELTSystem.getConfigProperties().
                                    getPropertyIntValue("recoveryBatchSize", 
                                                        1000);
        // Same fallback as above: values of 0 or less, or a missing recoveryBatchSize, give 1000.
        return batchSize > 0 ? batchSize : 1000;
        
    }
    
    /**
     * returns the database URL configured for the given database alias(see XML config)
     */
    protected static String getDBUrl(String databaseAlias) {
        String url = null;
        if (databaseAlias != null) {
            // Reads the url attribute of the database configuration registered under the alias; a
            // missing url attribute gives null.
            XMLData dbConfig = DataUtils.getDbConfig(databaseAlias);
            url = dbConfig.getAttributeStringValue("url", null);
        }
        return url;
    }
    
    /**
     * @param connProps may be either engine properties or connection properties
     * @return true if logging to DB enabled for connection or engine
     */
    public static boolean isDbLoggingEnabled(final XMLData connProps) {
        // Logging is on unless disableDBLogging is explicitly true, so an absent attribute means
        // enabled.
        return !connProps.getAttributeBooleanValue("disableDBLogging", false);
    }
    
    /**
     * @param connectionName connection for which we want to check
     * @return true if logging to DB enabled for connection
     */
    public static boolean isDbLoggingEnabled(final ELTConnectionName connectionName) {
        final XMLData connProps = ELTSystem.getEngineManager().
                            getConnectionProperties(GlobalSystem.getUserTicket(), connectionName);
        // Unlike the XMLData overload, an unknown connection is reported as an exception rather
        // than treated as enabled.
        if (connProps == null)
            throw new NullPointerException("No connection properties were found for connection name '" + connectionName + "'");
        return isDbLoggingEnabled(connProps);
    }
    
    /**
     * Called by processMessageIds with a start and end id of the same id range, start not greater
     * than end.
     */
    public interface IMessageTypeProcessor {

        public void process(int startMsgId, int endMsgId);
    }
    
    /**
     * Stateless comparator shared through Instance_; ascending order of the integer value of field
     * 16589.
     */
    static final class ByUniformIdComparator implements Comparator<ELTMessage> {

        public static final ByUniformIdComparator Instance_ = new ByUniformIdComparator();

        private ByUniformIdComparator() {
            // Prevent external instantiation
        }

        /**
         * @return an singleton instance
         */
        public static ByUniformIdComparator getInstance() {
            return Instance_;
        }

        @Override
        public int compare(ELTMessage o1, ELTMessage o2) {
            int uniformId1 = o1.getFieldValue(16589).intValue();
            int uniformId2 = o2.getFieldValue(16589).intValue();

            int result;
            // Explicit comparisons instead of subtraction keep the sign right even when the two
            // values are far apart and their difference would overflow an int.
            if (uniformId1 < uniformId2) {
                result = -1;
            } else if (uniformId1 > uniformId2) {
                result = 1;
            } else {
                result = 0;
            }

            return result;
        }
    }
    
    public static final List<ELTMessage> sortMessagesByTimestampeAndConnectionMessageId(
        List<ELTMessage> messages, List<ELTMessage> target) {
        // The input is copied before target is cleared, so target may be the same list as
        // messages.
        ELTMessage[] messageArray = messages.toArray(new ELTMessage[messages.size()]);
        // Arrays.sort on objects is stable, so messages with equal field 16589 values keep their
        // input order.
        Arrays.sort(messageArray, ByUniformIdComparator.getInstance());
        target.clear();
        target.addAll(ArrayUtilityFunctions.asList(messageArray));
        return target;
    }
    
    /**
     * Builds an SQL WHERE fragment. Each of the bits 0x10, 0x40, 0x80, 0x100 and 0x200 that is
     * clear in readMode adds one sent/id category, joined with OR, and bit 0x8 is not tested. For
     * example, readMode 0x288 gives not-sent rows with positive, negative or zero ids, while 0x178
     * gives sent rows with positive or zero ids. The column names are inserted as given.
     */
    public static final String buildReadFilter(int readMode, String filter, String isSentColumn, String uniformIdColumn,
                                               String sequenceNumberColumn) {
        // Database.YES and Database.NO are quoted once here and reused as SQL literals in every
        // category.
        final String YES = Database.inquote(Database.YES);
        final String NO = Database.inquote(Database.NO);

        final StringBuilder result = new StringBuilder();

        // Each cleared bit of readMode adds one category of messages to the filter.
        if ((readMode & 0x10) != 0x10) {

            // Bit 0x10 clear: not-sent rows with a positive id column.
            result.append("(");

            result.append("(").append(isSentColumn).append(" = ").append(NO)
                  .append(")");

            result.append(" AND ");

            result.append("(").append(uniformIdColumn).append(" > ").append(
                "0").append(")");

            // Bit 0x20 only refines this first category. It further limits those rows to sequence
            // numbers below 1610612735 or above Integer.MAX_VALUE, and has no effect when bit 0x10
            // is set.
            if ((readMode & 0x20) == 0x20) {

                result.append(" AND ");

                result.append("(");

                result.append("(").append(sequenceNumberColumn).append(" < ")
                      .append(1610612735)
                      .append(")");

                result.append(" OR ");

                result.append("(").append(sequenceNumberColumn).append(" > ")
                      .append(Integer.MAX_VALUE).append(")");

                result.append(")");
            }

            result.append(")");
        }

        // Not sent with negative connection message ID
        if ((readMode & 0x40) != 0x40) {
            // OR is inserted only when an earlier category was added, so the string never starts
            // with an operator.
            if (result.length() > 0)
                result.append(" OR ");

            result.append("(");

            result.append("(").append(isSentColumn).append(" = ").append(NO).append(
                ")");
            result.append(" AND ");
            result.append("(").append(uniformIdColumn).append(" < ").append(
                "0").append(")");

            result.append(")");
        }

        // Bit 0x80 clear: sent rows with a positive id column.
        if ((readMode & 0x80) != 0x80) {

            if (result.length() > 0)
                result.append(" OR ");

            result.append("(");

            
            result.append("(").append(isSentColumn).append(" = ").append(YES).append(
                ")");
            result.append(" AND ");

            result.append("(").append(uniformIdColumn).append(" > ").append(
                "0").append(")");

            result.append(")");
        }
        
        // Bit 0x100 clear: not-sent rows whose id column is zero.
        if ((readMode & 0x100) != 0x100) {

            if (result.length() > 0)
                result.append(" OR ");

            result.append("(");

            
            result.append("(").append(isSentColumn).append(" = ").append(NO).append(
                ")");
            result.append(" AND ");

            result.append("(").append(uniformIdColumn).append(" = ").append(
                "0").append(")");

            result.append(")");
        }
        
        // Bit 0x200 clear: sent rows whose id column is zero.
        if ((readMode & 0x200) != 0x200) {

            if (result.length() > 0)
                result.append(" OR ");

            result.append("(");

            
            result.append("(").append(isSentColumn).append(" = ").append(YES).append(
                ")");
            result.append(" AND ");

            result.append("(").append(uniformIdColumn).append(" = ").append(
                "0").append(")");

            result.append(")");
        }

        // With all five bits set, the result is "0 <> 0", which matches no row, and the extra
        // filter is not applied.
        if (result.length() == 0) {
            result.append("0").append(" <> ").append("0");
        } else {
            // A non-empty caller filter is ANDed with the categories as "(categories) AND
            // (filter)"; a null or empty filter leaves the categories unchanged.
            if (filter != null && filter.length() > 0) {
                if (result.length() > 0) {
                    result.insert(0, "(");
                    result.append(")");
                    result.append(" AND ");
                    result.append("(");
                }

                result.append(filter);

                if (result.length() > filter.length())
                    result.append(")");
            }
        }
        return result.toString();
    }

    /**
     * Only writes info log lines; it changes no facility and no configuration.
     */
    public static void printMessageLoggingProperties(ELTConnectionName connectionName, XMLData connProps,
                            final IELTMessageLogFacility facility) {
        // A null facility or a substitute means messages are not written to the database.
        final boolean dbLoggingDisabled = (facility == null) || (facility instanceof ELTMessageLogSubstitute);
        String excludedMessageTypes = "";
        // For the default facility the configuration is taken from the engine defaults.
        if (facility == defaultFacility) {
            final XMLData defaults = ELTSystem.getEngineManager().getDefaults(
                                                                      UserTicket.getSystemTicket());
            // For the default facility, the settings come from the MessageLogFacility element of
            // the engine defaults. A null facility also matches while no default facility exists
            // yet.
            connProps = (defaults != null) ? defaults.getDocumentPart(
                                                           new XMLDataPathElement("MessageLogFacility"), false) 
                                                : null;
        }
        // Without settings the log level is 1, and only level 2 reads excludeFromLogging, so other
        // levels never report exclusions.
        final int logLevel = (connProps != null) ? connProps.getAttributeIntegerValue(
                             "logLevel", 1) : 1;
        if (logLevel == 2) {
            excludedMessageTypes = connProps.getAttributeStringValue(
                                          "excludeFromLogging", "");
        }
        // The message wording differs because a disabled facility excludes types only from info
        // logging, while an active one excludes them from both.
        if (dbLoggingDisabled) {
            ELTSystem.getLogFacility().info().write(
                "DB logging is disabled for connection " + connectionName + ".");
            if (!excludedMessageTypes.isEmpty())
                ELTSystem.getLogFacility().info().write("The following message types are excluded "
                                                        + "from info logging on default level for connection " 
                                                        + connectionName + ": " 
                                                        + excludedMessageTypes + ".");
        } else {
            if (!excludedMessageTypes.isEmpty())
                ELTSystem.getLogFacility().info().write("The following message types are excluded from "
                                                    + "DB logging and info logging on default level for connection " 
                                                    + connectionName + ": " 
                                                    + excludedMessageTypes + ".");
        }
    }
    
    
    /**
     * Drops pending entries that are already covered by a sent entry. Messages with a positive
     * msgSeqNum mark their connectionMsgId as sent. Then a message with a negative msgSeqNum, the
     * same connectionMsgId and no resend flag is removed. For example, ids 7/seq 12 and 7/seq -1
     * leave only the first. The collection's iterator must support remove.
     */
    public static final void mergePendingAndSentMessages(Collection<ELTMessage> messages) {

        // The map serves as a set of connection message ids; the stored values are always null.
        final IntToObjectHashMap sentMessages = new IntToObjectHashMap(messages.size());
        for (ELTMessage message: messages) {
            if (message.msgSeqNum() > 0) {
                sentMessages.put(message.connectionMsgId(), null);
            }
        }

        // Without any sent message nothing can match, so the second pass is skipped.
        if (sentMessages.size() == 0)
            return;

        for (Iterator it = messages.iterator(); it.hasNext();) {
            final ELTMessage message = (ELTMessage) it.next();
            // A msgSeqNum of zero matches neither pass, so such messages are always kept.
            if (message.msgSeqNum() < 0
                && sentMessages.containsKey(message.connectionMsgId())
                && !message.isResent()) {
                it.remove();
            }
        }
    }
    
    /**
     * Turns a sent/received flag into bits for buildReadFilter. Bit 0x8 is always set. A flag of 0
     * gives 0x288, which keeps only not-sent categories; a flag of 1 gives 0x178, which keeps only
     * sent categories; any other flag gives 0x8, which includes all five categories.
     */
    public static final int convertSentReceivedFlagToReadMode(final int sentReceivedFlag) {
        int readMode = 0x8;

        if (sentReceivedFlag == 0) {
            readMode |= 0x80
                        | 0x200;
        } else if (sentReceivedFlag == 1) {
            readMode |= 0x10
                        | 0x100
                        | 0x40
                        | 0x20;
        }

        return readMode;
    }
    
    public static final int convertSentReceivedFlagToReadMode(final int sentReceivedFlag,
                                                              final boolean finq) {
        int readMode = 0x8;

        // Same as the one-argument version, except that a false finq also sets 0x20 for flag 0.
        // With 0x10 clear, that limits not-sent positive-id rows to the sequence-number ranges
        // tested in buildReadFilter.
        if (sentReceivedFlag == 0) {
            readMode |= 0x80
                        | 0x200;
            if (!finq) {
                readMode |= 0x20;
            }
        } else if (sentReceivedFlag == 1) {
            readMode |= 0x10
                        | 0x100
                        | 0x40
                        | 0x20;
        }

        return readMode;
    }

    /**
     * Reads with the filter rendered as SQL by toSQLString(true), preprocesses the returned Vector
     * in place for the connection, and then applies postPreprocessingFilter to the preprocessed
     * messages.
     */
    public static ELTMessage[] retrieveMessages(final IELTMessageLogFacility messageLogFacility,
                                                final ELTConnectionName connectionName,
                                                final int readMode,
                                                final ELTMessageBoolExpr messageFilter,
                                                final ELTMessageBoolExpr postPreprocessingFilter)
        throws PersistentStorageException {
        // Read messages.
        final Vector messages = 
            messageLogFacility.readMessages(connectionName, readMode,
                                            messageFilter.toSQLString(true),
                                            ELTEngineUtil.getProtocolVersion(connectionName));

        // Post-process messages.
        ELTEngineUtil.preprocessMessagesFromDB(connectionName, messages);
        
        // Filter and return the result.
        return ELTEngineUtil.filterMessages(connectionName, messages,
                                            postPreprocessingFilter);
    }
    
    /**
     * Same pipeline as above, with the read limited to the id range from startMsgId to endMsgId
     * instead of an SQL filter.
     */
    public static ELTMessage[] retrieveMessages(final IELTMessageLogFacility messageLogFacility,
                                                final ELTConnectionName connectionName,
                                                final int readMode,
                                                final int startMsgId,
                                                final int endMsgId,
                                                final ELTMessageBoolExpr postPreprocessingFilter)
        throws PersistentStorageException {
        // Read messages.
        final Vector messages = 
            messageLogFacility.readMessages(connectionName, readMode, startMsgId, endMsgId,
                                            ELTEngineUtil.getProtocolVersion(connectionName));

        // Post-process messages.
        ELTEngineUtil.preprocessMessagesFromDB(connectionName, messages);
        
        // Filter and return the result.
        return ELTEngineUtil.filterMessages(connectionName, messages,
                                            postPreprocessingFilter);
    }

    /**
     * Same pipeline as above, with the read limited to the given uniformId values.
     */
    public static ELTMessage[] retrieveMessages(final IELTMessageLogFacility messageLogFacility,
                                                final ELTConnectionName connectionName,
                                                final int readMode,
                                                final int uniformId[],
                                                final ELTMessageBoolExpr postPreprocessingFilter)
        throws PersistentStorageException {

        // Read messages.
        final Vector messages =
            messageLogFacility.readMessages(connectionName, readMode, uniformId,
                                            ELTEngineUtil.getProtocolVersion(connectionName));

        // Post-process messages.
        ELTEngineUtil.preprocessMessagesFromDB(connectionName, messages);
        
        // Filter and return the result.
        return ELTEngineUtil.filterMessages(connectionName, messages,
                                            postPreprocessingFilter);
    }
    

    /**
     * Reads the chain matched by the paired fieldTag and fieldValue arrays and preprocesses it.
     * Unlike retrieveMessages, no filter step follows.
     */
    public static ELTMessage[] retrieveMessageChain(
                                            final IELTMessageLogFacility messageLogFacility, final ELTConnectionName connectionName,
                                            int[] fieldTag,
                                            String[] fieldValue,
                                            String postPreprocessingWhereClause)
        throws PersistentStorageException {
    
        // Read messages.
        final ELTMessage[] messages = 
            messageLogFacility.readMessageChain(
                connectionName, fieldTag, fieldValue, postPreprocessingWhereClause);
        
        // Post-process messages.
        ELTEngineUtil.preprocessMessagesFromDB(connectionName, messages);
        
        // The array the facility returned, after preprocessing in place.
        return messages;
    }
    
    /**
     * Retrieves messages from the message log facility assigned to the provided
     * connection.
     * 
     * @param connConfig {@link IELTConnectionConfig} configuration settings of the
     *        connection
     * @param positions read positions passed to the message log facility
     * @param filter filter used on the retrieving stage
     * @return message collection
     * @throws PersistentStorageException
     */
    public static IELTMessageLogIterator getMessages(@Nonnull IELTConnectionConfig connConfig, 
                                                     @Nonnull int[] positions,
                                                     @Nullable String filter)
        throws PersistentStorageException {

        // Delegates with readMode 0 and no external filter.
        return getMessages(connConfig, positions, filter, 0);
    }
    
    /**
     * Retrieves messages from the message log facility assigned to the provided
     * connection.
     * 
     * @param connConfig {@link IELTConnectionConfig} configuration of the connection
     * @param positions read positions passed to the message log facility
     * @param filter filter used on the retrieving stage
     * @param readMode read mode passed to the message log facility
     * @return message collection
     * @throws PersistentStorageException
     */
    public static IELTMessageLogIterator getMessages(@Nonnull IELTConnectionConfig connConfig,
                                                     @Nonnull int[] positions, @Nullable String filter, int readMode)
        throws PersistentStorageException {

        // Delegates with no external filter.
        return getMessages(connConfig, positions, filter, null, readMode);
    }

    
    public static IELTMessageLogIterator getMessages(@Nonnull IELTConnectionConfig connConfig, 
                                                     @Nonnull int[] positions, @Nullable String filter, 
                                                     @Nullable String extFilter, int readMode)
        throws PersistentStorageException {
        
        // Resolving the facility here creates and caches it for the connection if this is the
        // first request.
        final IELTMessageLogFacility facility =
                getMessageLogFacility(connConfig.getConnectionName());

        // Read messages.
        final IELTMessagePreprocessor preprocessor = 
                ELTEngineUtil.getPreprocessorForConnection(connConfig.getConnectionName());
        // The facility's iterator is wrapped so that the messages it hands out go through the
        // connection's preprocessor.
        final IELTMessageLogIterator messages =
                facility.getMessages(connConfig, positions, filter, extFilter, readMode);

        // Wrap the messages collection with the preprocessing wrapper.
        return new ELTMessageLogIteratorPreprocessWrapper(messages, preprocessor);
    }
    
    public static IELTMessageLogIterator getMessages(@Nonnull IELTConnectionConfig config, 
            @Nonnull IELTEngine.RetrievingSettings settings)
                    throws PersistentStorageException {

        final IELTMessageLogFacility facility =
                getMessageLogFacility(config.getConnectionName());

        // Read messages.
        final IELTMessagePreprocessor preprocessor = 
            ELTEngineUtil.getPreprocessorForConnection(config.getConnectionName());
        // The settings object chooses how to read from the facility; preprocessing is added by the
        // same wrapper as in the other getMessages overloads.
        final IELTMessageLogIterator messages = settings.getMessages(facility, config);

        // Wrap the messages collection with the preprocessing wrapper.
        return new ELTMessageLogIteratorPreprocessWrapper(messages, preprocessor);
    }
    
    /**
     * Handles each start id on its own. Start ids outside every predefined range are skipped. The
     * end id is the first entry of endIds_ in the same range type, or that type's maximum id when
     * none exists or endIds_ is null. The processor runs only when start does not exceed end.
     */
    public static void processMessageIds(int[] startIds_, int[] endIds_, IMessageTypeProcessor processor) {
        
        for (int i = 0; i < startIds_.length; i++) {
            
            ELTConnectionMessageIdType idType = getMessageIdTypeOrNull(startIds_[i]);
            if (idType == null) {
                continue;
            }
            
            // -1 marks "no end id found", so an end id that is itself -1 is handled as if none
            // were given.
            int endId = -1;
            
            if (endIds_ != null) {
                for (int j = 0; j < endIds_.length; j++) {
                    if (idType == getMessageIdTypeOrNull(endIds_[j])) {
                        endId = endIds_[j];
                        break;
                    }
                }
            }
            
            // For example, a start id whose type has no matching end id is processed up to
            // idType.getMaxId(), and an info line records that fallback.
            if (endId == -1) {
                endId = idType.getMaxId();
                ELTSystem.getLogFacility().info().write("endMsgId for startMsgId=" + startIds_[i] + " isn't set. Max message id " + endId + " for " + idType + " will be used.");
            }
            
            // An end id below the start id skips the pair without any message.
            if (startIds_[i] <= endId) {
                processor.process(startIds_[i], endId);
            }
        }
    }

    /**
     * Turns the IllegalArgumentException thrown for an id outside every range into null, so
     * callers can skip such ids.
     */
    private static ELTConnectionMessageIdType getMessageIdTypeOrNull(int msgId) {
        try {
            return ELTConnectionMessageIdType.getMessageIdType(msgId);
        } catch (IllegalArgumentException ignored) {
            // It means that msgId doesn't belong to any predefined range.
            return null;
        }
    }
    
    /**
     * Fixes the varchar length at VARCHAR_LENGTH for every mapping made through this class.
     */
    public static String mapValueTypeToSql(SQLdb db, int type, int typeSize) {
       
        return db.mapValueTypeToSql(type, typeSize, VARCHAR_LENGTH, false);
    }
    
    /**
     * Takes the type and size from the field's metadata and maps them in the same way.
     */
    public static String mapValueTypeToSql(SQLdb db, IFieldMetaData fieldMetaData) {
        return mapValueTypeToSql(db, fieldMetaData.getType(), fieldMetaData.getTypeSize());  
    }

}
