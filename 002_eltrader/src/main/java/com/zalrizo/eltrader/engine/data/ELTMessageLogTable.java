/*
 * Stores engine messages as rows of one SQL table and reads them back by building SQL text.
 * writeMessage turns a message into header, body and non-metadata text and binds them with the
 * message's fields into a single prepared INSERT, which either runs at once or waits in a JDBC
 * batch until executeBatch. The read paths build a SELECT string, run it through one of the
 * executeQuery variants, count the rows, and rebuild each row's Message, NonMetadataFields and
 * timestamp columns into a message with convertStringToMessage. Column names come from the static
 * TBL_MESSAGELOG_REQUIRED_FIELDNAMES array, indexed by the COL_ constants and filled when the
 * class loads. Driver support for scrollable result sets and fetch sizes is probed on first use,
 * and a failed probe switches the instance to simpler statements and COUNT(*) queries for good.
 */
package com.zalrizo.eltrader.engine.data;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConfigManager;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTLogFacilityUtil;
import com.zalrizo.eltrader.engine.ELTMessageLogFacility;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.engine.fix.FIX;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIdType;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIds;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIdsMap;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.fieldgroup.ELTIndexedLogFacilityHelper;
import com.zalrizo.eltrader.message.timeprecision.IFieldsTimePrecisionSchema;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.FieldsMetaData;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQL;
import com.zalrizo.util.data.SQLTable;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.value.datetime.SubSecondPrecision;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Extends SQLTable without a per-row record type: createRecordData returns null, and rows are read
 * only through the query methods below. One instance shares one connection, one prepared insert,
 * one batch flag and one format helper across calls, so writeMessage, executeBatch and clearBatch
 * are synchronized on the instance.
 */
public class ELTMessageLogTable extends SQLTable<Object> {

  /**
   * An extra column added to the published messages queries: the expression selected
   * and the alias it is known by in the outer query.
   */
  public interface IExtraField {
    /**
     * Goes into the select list of each inner SELECT in the published-messages builders. The outer
     * SELECT and the COALESCE of the pending-log join refer to the column only by getFieldAlias,
     * so the expression has to produce a column under that alias.
     */
    String getFieldExpression();

    String getFieldAlias();
  };

  /**
   * SQL-adjusted column names, indexed by the COL_MESSAGELOG_ constants. initRequiredFieldNames
   * builds them from the protocol metadata of ELTEngineDefs.TBL_MESSAGELOG_REQUIRED_FIELDS and
   * then appends the three fixed columns. An entry stays null when the protocol has no metadata
   * for its tag, and any builder that reads that entry then writes "null" into its SQL.
   */
  public static String[] TBL_MESSAGELOG_REQUIRED_FIELDNAMES;

  /**
   * Alias given to the log table in most of the built queries. createIsActiveFillSubclause
   * correlates its subqueries against this alias, and the derived aliases msgLogTable2,
   * msgLogTableP and msgLogTableO are built by appending one character to it, so changing it
   * changes all of them.
   */
  public static String TABLE_NAME_ALIAS = "msgLogTable";

  /**
   * Raw names of the three columns that follow the tag-based ones. initRequiredFieldNames stores
   * them, passed through SQL.adjustName, in the last three slots of
   * TBL_MESSAGELOG_REQUIRED_FIELDNAMES.
   */
  public static final String COMPRESSED_FIELDS_COLUMN_NAME = "Message";
  public static final String NON_METADATA_FIELDS_COLUMN_NAME = "NonMetadataFields";

  public static final String PREV_SEQNUM_COLUMN_NAME = "PrevSeqNum";

  protected final static String MESSAGE_COLUMN_NAME = SQL.adjustName(COMPRESSED_FIELDS_COLUMN_NAME);

  public static int COMPRESSED_FIELDS_COLUMN_TYPE = 26;
  public static int NON_METADATA_FIELDS_COLUMN_TYPE = 26;

  public static int PREV_SEQNUM_COLUMN_TYPE = 1;

  /* required 'internal' fields */
  // vv Do not change order if it is not really necessary!!! vv //
  public static final int COL_MESSAGELOG_CONNECTION_NAME = 0;
  /**
   * Together with COL_MESSAGELOG_CONNECTION_NAME above, indexes 0 to 9 follow the tag order of
   * ELTEngineDefs.TBL_MESSAGELOG_REQUIRED_FIELDS. Indexes 10 to 12 line up only when that array
   * holds exactly ten tags, because initRequiredFieldNames puts PrevSeqNum at index fieldCount.
   * fillWriteMsgPreparedStmt binds its first eight parameters in this same order.
   */
  public static final int COL_MESSAGELOG_SEQNUM = 1;
  public static final int COL_MESSAGELOG_MESSAGE_ID = 2;
  public static final int COL_MESSAGELOG_TIMESTMP = 3;
  public static final int COL_MESSAGELOG_SENT_OR_RECEIVED = 4;
  public static final int COL_MESSAGELOG_MESSAGE_TYPE = 5;
  public static final int COL_MESSAGELOG_IS_POSSDUP = 6;
  public static final int COL_MESSAGELOG_IS_OUT_OF_SEQUENCE = 7;
  public static final int COL_MESSAGELOG_ORIG_CONN_NAME = 8;
  public static final int COL_MESSAGELOG_UNIFORM_ID = 9;
  public static final int COL_MESSAGELOG_PREV_SEQNUM = 10;
  public static final int COL_MESSAGELOG_MESSAGE = 11;
  public static final int COL_MESSAGELOG_NON_METADATA_FIELDS = 12;
  // ^^ Do not change order if it is not really necessary!!! ^^ //

  public static String[] TBL_FINDFILLS_REQUIRED_FIELDNAMES;

  /**
   * Slot i of TBL_FINDFILLS_REQUIRED_FIELDNAMES gets the column name for the tag at position i
   * here. For example, COL_FINDFILLS_ORD_STATUS = 3 picks the name for tag 39, so the tag order
   * and the COL_FINDFILLS_ constants have to change together.
   */
  public static final int[] TBL_FINDFILLS_REQUIRED_FIELDS = {17, 19, 20, 39, 150};
  // define FIX.execID = 17
  // define FIX.execRefID = 19
  // define FIX.execTransType = 20
  // define FIX.ordStatus = 39
  // define FIX.execType = 150

  // vv Do not change order if it is not really necessary!!! vv //
  public static final int COL_FINDFILLS_EXEC_ID = 0;
  /**
   * Each constant is a position in TBL_FINDFILLS_REQUIRED_FIELDS and
   * TBL_FINDFILLS_REQUIRED_FIELDNAMES. createIsActiveFillSubclause reads the exec id, exec ref id,
   * exec trans type and exec type names through these positions.
   */
  public static final int COL_FINDFILLS_EXEC_REF_ID = 1;
  public static final int COL_FINDFILLS_EXEC_TRANS_TYPE = 2;
  public static final int COL_FINDFILLS_ORD_STATUS = 3;
  public static final int COL_FINDFILLS_EXEC_TYPE = 4;
  // ^^ Do not change order if it is not really necessary!!! ^^ //

  protected final static String INDEX_SUFFIX = "_idx";
  /**
   * Replacement text used by countResultRows when it rewrites a SELECT into a row count, because
   * the driver could not scroll a result set.
   */
  private static final String SELECT_COUNT_PREFIX = "SELECT COUNT(*) FROM";
  private static final String SELECT_FROM_REGEX = "SELECT .* FROM";
  /**
   * When false, every builder here leaves the connection name out of its conditions. Query methods
   * that use makeWHERE or makeSELECT_WHERE pass a null comparator for that column instead of " =
   * ".
   */
  protected static final boolean FILTER_BY_CONNECTION_NAME = ELTConfigManager.ALLOW_MESSAGE_LOG_TABLES_SHARING;

  /**
   * Compiled lazily by compileSelectFromPattern. It is volatile because that method publishes it
   * through double-checked locking.
   */
  protected volatile static Pattern SelectFromPattern_;

  static {
    // Runs once when the class is loaded, so the column names exist before any constructor or
    // static builder reads them. The null check leaves names that are already set untouched.
    if (ELTMessageLogTable.TBL_MESSAGELOG_REQUIRED_FIELDNAMES == null)
      ELTMessageLogTable.initRequiredFieldNames();
  }

  /**
   * Owning facility. It decides whether writes are batched, whether reads run at all (isActive),
   * and it holds the connection message ids map that writeMessage updates.
   */
  protected ELTMessageLogFacility parentMessageLogFacility_;
  /**
   * Single INSERT prepared by initializeTable for a non-mock table and reused for every write. It
   * stays null when the table was built without a connection or when initialization failed.
   */
  protected PreparedStatement writeMessageStmt_;
  /**
   * Start as true and are switched off for the life of the instance the first time the driver
   * rejects the feature. After that, statements are created plain and row counts use a separate
   * COUNT(*) query.
   */
  private boolean scrollableResultSetSupported = true;
  private boolean updatableResultSetSupported = true;
  private boolean fetchSizeSupported = true;

  /**
   * Per-column metadata from the table config, read in parallel with sqlTypes and sqlPrecisions by
   * column index. fillWriteMsgPreparedStmt binds the entries from index 8 onward from message
   * tags.
   */
  private AbstractFieldMetaData[] separateColumnMetadatas = null;

  /**
   * Formats messages for writing and parses them back when reading. It keeps the last formatted
   * header, body and non-metadata buffers between calls, so a write has to read those buffers
   * before the next format call.
   */
  private ELTIndexedLogFacilityHelper indexedLogHelper = new ELTIndexedLogFacilityHelper();

  /**
   * SQL type and precision for each separate column, at the same indexes as
   * separateColumnMetadatas. fillWriteMsgPreparedStmt passes them to
   * SQLdb.fillPreparedStatementSlot.
   */
  private int[] sqlTypes;
  private int[] sqlPrecisions;

  /**
   * Set once writeMessageImpl adds a row to the JDBC batch, and cleared by executeBatch or
   * clearBatch. executeBatch runs the batch only while this is set.
   */
  protected boolean batchFlag_ = false;

  /**
   * A null conn builds a mock table: it uses the database's own connection, gets no primary key,
   * skips the structure check and prepares no insert statement. With a real connection, the
   * primary key is named tableName + "Key" and covers the configured key tags.
   */
  public ELTMessageLogTable(ELTMessageLogFacility log, SQLdb db, Connection conn,
      String tableName, ELTMessageLogTableConfig tblConfig) {
    // The connection chosen here is the one used for all later statements of this table, not only
    // for table creation.
    super(db, conn != null ? conn : db.getConnection(), tableName);
    parentMessageLogFacility_ = log;
    separateColumnMetadatas = tblConfig.getSeparateColumnFmds();
    sqlTypes = tblConfig.getSqlTypes();
    sqlPrecisions = tblConfig.getSqlPrecisions();
    List<String> primaryKeys = null;
    // Primary key columns are looked up only for a real connection. A mock table passes null for
    // both the key name and the key columns to initializeTable.
    if (conn != null) {
      primaryKeys = getFieldNamesForTags(ELTEngineDefs.TBL_MESSAGELOG_PRIMARY_KEY_FIELDS);
    }
    Map<String, String[]> idxFields = tblConfig.getIndexFieldsMap(name());

    // Optimized state storing reads rows back by connection uniform id (see getLastMessageIds), so
    // an index on that column alone is added unless the config already defines a single-column
    // index on it. An index on the uniform id plus other columns does not count.
    if (ELTMessageLogFacility.USE_OPTIMIZED_STATE_STORING) {
      boolean hasConnUUidIdx = false;
      for (String[] idxValues : idxFields.values()) {
        if (idxValues.length == 1 && idxValues[0].equals(ELTMessageLogTable.TBL_MESSAGELOG_REQUIRED_FIELDNAMES[ELTMessageLogTable.COL_MESSAGELOG_UNIFORM_ID])) {
          hasConnUUidIdx = true;
          break;
        }
      }
      if (!hasConnUUidIdx) {
        // The added index is named after the table with "_op" appended; a table named Log1 gets
        // the index Log1_op. The map comes straight from tblConfig.getIndexFieldsMap, so the new
        // entry is put into that returned map.
        idxFields.put(name() + "_op", new String[] {ELTMessageLogTable.TBL_MESSAGELOG_REQUIRED_FIELDNAMES[ELTMessageLogTable.COL_MESSAGELOG_UNIFORM_ID]});
      }
    }

    // Passes conn == null as the mock flag, so a table built on the database's own connection is
    // not checked against the database and gets no prepared insert.
    initializeTable(tblConfig.getFieldNames(), tblConfig.getFieldTypes(),
        primaryKeys != null ? tableName + "Key" : null,
        primaryKeys != null ? primaryKeys.toArray(new String[primaryKeys.size()]) : null,
        conn == null, idxFields);

  }

  protected AbstractFieldMetaData[] getSeparateColumnMetadatas() {
    return separateColumnMetadatas;
  }

  /**
   * Double-checked locking: the unsynchronized null test keeps later calls cheap, and the second
   * test inside the class lock stops two threads from both compiling. Both places that turn off
   * scrollable result sets call this method first, so the pattern exists before countResultRows
   * needs it.
   */
  private static void compileSelectFromPattern() {
    if (SelectFromPattern_ == null) {
      synchronized (ELTMessageLogTable.class) {
        if (SelectFromPattern_ == null) {
          try {
            SelectFromPattern_ = Pattern.compile(SELECT_FROM_REGEX);
          } catch (PatternSyntaxException pse) {
            ELTSystem.getLogFacility().error().write(pse);
          }
        }
      }
    }
  }

  /**
   * Fills both static name arrays from the current protocol's field metadata. The message-log
   * array gets fieldCount + 3 slots: the tag-based names, then PrevSeqNum, Message and
   * NonMetadataFields. With ten required tags those land at indexes 10, 11 and 12, which are the
   * values of the matching COL_MESSAGELOG_ constants.
   */
  private static synchronized void initRequiredFieldNames() {
    final int fieldCount = ELTEngineDefs.TBL_MESSAGELOG_REQUIRED_FIELDS.length;
    TBL_MESSAGELOG_REQUIRED_FIELDNAMES = new String[fieldCount + 3];
    AbstractFieldMetaData fmd;
    FieldsMetaData fmds = ELTSystem.protocol().getFieldsMetaData();
    for (int i = 0; i < fieldCount; i++) {
      fmd = fmds.getFieldMetaData(ELTEngineDefs.TBL_MESSAGELOG_REQUIRED_FIELDS[i]);
      // A tag without metadata leaves its slot null instead of failing, so a missing required
      // field only shows up later as "null" inside generated SQL.
      if (fmd != null)
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[i] = SQL.adjustName(fmd.getName());
    }
    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[fieldCount] = SQL.adjustName(PREV_SEQNUM_COLUMN_NAME);
    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[fieldCount + 1] = SQL.adjustName(COMPRESSED_FIELDS_COLUMN_NAME);
    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[fieldCount + 2] = SQL.adjustName(NON_METADATA_FIELDS_COLUMN_NAME);
    // The fills names are built the same way, one slot per tag of TBL_FINDFILLS_REQUIRED_FIELDS
    // and in the same order.
    TBL_FINDFILLS_REQUIRED_FIELDNAMES = new String[TBL_FINDFILLS_REQUIRED_FIELDS.length];
    for (int i = 0; i < TBL_FINDFILLS_REQUIRED_FIELDS.length; i++) {
      fmd = fmds.getFieldMetaData(TBL_FINDFILLS_REQUIRED_FIELDS[i]);
      if (fmd != null)
        TBL_FINDFILLS_REQUIRED_FIELDNAMES[i] = SQL.adjustName(fmd.getName());
    }
  }

  /**
   * Maps tags to the raw metadata names, unlike initRequiredFieldNames, which also passes them
   * through SQL.adjustName. A tag that is not a required message-log field, or that has no
   * metadata, is logged as an error and skipped, so the returned list can be shorter than the
   * input.
   */
  private List<String> getFieldNamesForTags(int[] fields) {
    List<String> fieldNames = new ArrayList<String>();
    FieldsMetaData fmds = ELTSystem.protocol().getFieldsMetaData();
    for (int tag : fields) {
      if (!ELTLogFacilityUtil.isFieldRequiredForMessageLog(tag)) {
        ELTSystem.getLogFacility().error().write(
            "Key or index column should be one of the required columns: " + tag);
      } else {
        AbstractFieldMetaData fmd = fmds.getFieldMetaData(tag);
        if (fmd != null)
          fieldNames.add(fmd.getName());
        else
          ELTSystem.getLogFacility().error().write("Incorrect key or index field tag: " + tag);
      }
    }
    return fieldNames;
  }


  /**
   * Order matters here: the superclass learns the columns first, then the table is created if
   * absent, and indexes are added only to a table created just now, so an existing table never
   * gets new indexes. An existing real table is checked against the field list, and the insert is
   * prepared last. A SQLException is logged and not rethrown, which leaves writeMessageStmt_ null.
   */
  private void initializeTable(String[] fields, String[] fieldTypes, String primaryKeyName,
      String[] primaryKeys, boolean mockTable, Map<String, String[]> idxFields) {
    try {
      super.initialize(fields, fieldTypes, primaryKeyName, primaryKeys);
      boolean isTableCreated = ELTMessageLogFacility.createTableIfAbsent(this, db_);
      // Each configured index is created only when excludeFromArray of its columns against the
      // table fields returns nothing, so an index naming a column that the table does not have is
      // skipped without a message.
      if (isTableCreated && idxFields != null && !idxFields.isEmpty()) {
        for (String idxName : idxFields.keySet()) {
          String[] idxNameFields = idxFields.get(idxName);
          String[] diffColumns = UtilityFunctions.excludeFromArray(idxNameFields, fields);
          if (diffColumns.length == 0) {
            createIndex(idxName, idxNameFields);
          }
        }
      }
      // Only a pre-existing table is checked; a table created a moment ago already has exactly the
      // given fields.
      if (!isTableCreated && !mockTable) {
        ELTMessageLogFacility.checkTableStructure(this, db_, connection_, fields);
      }
      if (!mockTable) {
        // The insert takes one "?" per field, in the order of the fields array;
        // fillWriteMsgPreparedStmt binds its parameters assuming that order.
        writeMessageStmt_ = createPreparedStatement(fields);
      }
    } catch (SQLException se) {
      ELTSystem.getLogFacility().error().write(0, se);
    }
  }

  /**
   * Synchronized because all writes share writeMessageStmt_, the batch flag and the format buffers
   * of indexedLogHelper. A caller can pass an already formatted header and body through
   * wireMessage and bodyInputBuffer; passing a null wireMessage makes this method format the
   * message itself and ignore the offsets and sizes it was given. Every failure is logged together
   * with the message and rethrown as a PersistentStorageException carrying the connection name.
   */
  public synchronized void writeMessage(IELTConnectionConfig connectionConfig, ELTMessage im,
      int prevSeqNumStdHdr, boolean sentByELT, byte[] wireMessage, int wireMessageStartPos,
      int generalFieldsWireMessageSize, byte[] bodyInputBuffer, int bodyInputBufferStartPos,
      int bodyInputBufferSize) throws PersistentStorageException {
    final ELTConnectionName connName = connectionConfig.getConnectionName();
    try {
      // Stores the message's connection message id in the shared ids map, then copies the map's
      // current id of each ELTConnectionMessageIdType into that type's custom tag. This runs
      // before formatting, so the text built below comes from a message that already holds those
      // ids.
      if (ELTMessageLogFacility.USE_OPTIMIZED_STATE_STORING) {
        final ELTConnectionMessageIdsMap connUidsMap = parentMessageLogFacility_.getConnectionIdsMap();
        connUidsMap.setMessageId(connName, im.connectionMsgId());
        for (ELTConnectionMessageIdType mt : ELTConnectionMessageIdType.values()) {
          im.setFieldValue(mt.getCustomTag(), connUidsMap.getMessageId(connName, mt));
        }
      }
      
      // Here both the header and the body come from the helper's buffers, and all three positions
      // are reset to 0, because the helper's buffers start at the beginning.
      if (wireMessage == null) { // no wire form given: format the message here
        indexedLogHelper.formatMessageWithNonMetaDataFields(im, connectionConfig.getSubSecondPrecision(), ELTEngineUtil.getTimePrecisionSchema(im));
        wireMessage = indexedLogHelper.getHeader();
        wireMessageStartPos = 0;
        generalFieldsWireMessageSize = indexedLogHelper.getHeaderSize();
        bodyInputBuffer = indexedLogHelper.getBody();
        bodyInputBufferStartPos = 0;
        bodyInputBufferSize = indexedLogHelper.getBodySize();
      } else {
        // With a caller-supplied wire form, only the non-metadata text is formatted; the header
        // and body slices are used as given.
        indexedLogHelper.formatNonMetaDataFields(im, connectionConfig.getSubSecondPrecision());
      }

      // The stored Message text is the header slice followed directly by the body slice. For
      // example, a 40-byte header and a 120-byte body give one 160-character string.
      String wireMessageStr =
          ELTAsciiUtilityFunctions.toString(wireMessage, wireMessageStartPos, generalFieldsWireMessageSize)
              + ELTAsciiUtilityFunctions.toString(bodyInputBuffer, bodyInputBufferStartPos, bodyInputBufferSize);

      String nonMetaDataFields = ELTAsciiUtilityFunctions.toString(indexedLogHelper.getNonMetaDataFields(), 0, indexedLogHelper.getNonMetaDataFieldsSize());

      // Field 16577 supplies the stored timestamp. When it is not set, populateTimestamp is called
      // first and the field is read again, so a message logged without it gets one here.
      ELTValue tmstmpFldVal = im.getFieldValueIfSet(16577);

      if (tmstmpFldVal == null) {
        im.populateTimestamp();
        tmstmpFldVal = im.getFieldValue(16577);
      }

      // The column is written from nanoseconds since the epoch, so stored timestamps keep
      // sub-millisecond digits as far as ELTMessageLogFacility.formatNanosSinceEpoch keeps them.
      String timestamp = formatNanosTimestamp(tmstmpFldVal.getNanosSinceEpoch());

      // Field 16591 receives the previous sequence number after the text above was built, so it is
      // on the message object but not in wireMessageStr or nonMetaDataFields; the column value
      // itself comes from the prevSeqNumStdHdr parameter.
      im.setFieldValue(16591, prevSeqNumStdHdr);

      // The ids are copied again just before the insert, reading the map after formatting and
      // timestamp handling.
      if (ELTMessageLogFacility.USE_OPTIMIZED_STATE_STORING) {
        final ELTConnectionMessageIdsMap connUidsMap = parentMessageLogFacility_.getConnectionIdsMap();
        connUidsMap.setMessageId(connName, im.connectionMsgId());
        for (ELTConnectionMessageIdType mt : ELTConnectionMessageIdType.values()) {
          im.setFieldValue(mt.getCustomTag(), connUidsMap.getMessageId(connName, mt));
        }
      }

      writeMessageImpl(connectionConfig, im, prevSeqNumStdHdr, sentByELT, wireMessageStr, timestamp, nonMetaDataFields);

    } catch (Exception e) {
        // The message is written to the error log before the cause, so the failing content can be
        // found next to the stack trace.
        ELTSystem.getLogFacility().error().write(new Object[] {"Failed to log the message: ", im});
        ELTSystem.getLogFacility().error().write(0, e);
        throw new PersistentStorageException(connName.getName(), e);
    }
  }

  /**
   * Binds all columns into the shared insert, then runs it at once or adds it to the JDBC batch,
   * depending on the facility's batch mode at the time of this call. The last argument false means
   * the wire text is written as it is.
   */
  protected void writeMessageImpl(IELTConnectionConfig connectionConfig, final ELTMessage im,
      int prevSeqNumStdHdr, boolean sentByELT, String wireMessage,
      String msgTimestamp, String nonMetaDataFields) throws IOException, SQLException {
    fillWriteMsgPreparedStmt(writeMessageStmt_, connectionConfig, im, prevSeqNumStdHdr, sentByELT,
        wireMessage, msgTimestamp, nonMetaDataFields, false);
    // In batch mode nothing reaches the database until executeBatch is called; batchFlag_ records
    // that rows are waiting.
    if (parentMessageLogFacility_.isBatchUpdateMode()) {
      writeMessageStmt_.addBatch();
      batchFlag_ = true;
    } else {
      db_.executeUpdate(writeMessageStmt_);
    }
  }
  
  /**
   * Returns null without touching the database when no row was batched since the last execute or
   * clear. Otherwise the flag is reset only after db_.executeBatch returns, so a failed batch
   * leaves it set.
   */
  public synchronized int[] executeBatch() throws PersistentStorageException {
    try {
      int[] generatedKeys = null;
      if (batchFlag_) {
        generatedKeys = db_.executeBatch(writeMessageStmt_);
        batchFlag_ = false;
      }
      return generatedKeys;
    } catch (SQLException se) {
      ELTSystem.getLogFacility().error().write(0, se);
      throw new PersistentStorageException(tableName(), se);
    }
  }

  /**
   * Drops the rows waiting in the batch and resets the flag, so the next executeBatch does nothing
   * until new rows are added.
   */
  public synchronized void clearBatch() throws PersistentStorageException {
    try {
      writeMessageStmt_.clearBatch();
      batchFlag_ = false;
    } catch (SQLException se) {
      ELTSystem.getLogFacility().error().write(0, se);
      throw new PersistentStorageException(tableName(), se);
    }
  }

  /**
   * Looks only at messages that are in sequence, returning the highest (or lowest)
   * sequence number found, or 0.
   */
  public int getLastGoodMsgSeqNum(final boolean wantMax, final boolean sentByELT,
      final ELTConnectionName connName, Date targetDate, ObjectHolder<String> dbTimeStamp)
      throws PersistentStorageException {

    // A null targetDate becomes the string "0", which is compared as text with the timestamp
    // column (timestamp >= '0').
    final String strCond =
        buildQueryToGetLastGoodMsgSeqNum(wantMax, sentByELT, connName, targetDate == null ? "0"
            : formatDate(targetDate), dbTimeStamp);
    int retVal = 0;

    try {
      Statement pStmt = connection_.createStatement();
      ResultSet rs = db_.executeQuery(pStmt, strCond);

      // MAX or MIN over no matching rows gives one row holding SQL NULL; getInt then returns 0 and
      // wasNull is true, which leaves retVal at 0.
      if (rs.next()) {
        int ret = rs.getInt(1);
        String timeStamp = null;
        // When the timestamp is requested it is read before wasNull, so wasNull then reports on
        // the timestamp column, the last one read.
        if (wantMax && dbTimeStamp != null)
          timeStamp = rs.getString(2);

        if (!rs.wasNull()) {
          retVal = ret;
          if (wantMax && dbTimeStamp != null)
            dbTimeStamp.setObject(timeStamp);
        }
      }
      rs.close();
      pStmt.close();
    } catch (SQLException se) {
      ELTSystem.getLogFacility().error().write(0, se);
      throw new PersistentStorageException(connName.getName(), se);
    }
    return retVal;
  }

  /**
   * Selects MIN or MAX of the sequence number (and, for MAX with a holder, the timestamp) over
   * in-sequence rows of one direction since the target date. The direction column stores NOT
   * sentByELT, matching how fillWriteMsgPreparedStmt writes it.
   */
  protected String buildQueryToGetLastGoodMsgSeqNum(boolean wantMax, boolean sentByELT,
      ELTConnectionName connName, String targetDateStr, ObjectHolder<String> dbTimeStamp) {
    // The same prefix is used for both selected columns, so with wantMax and a holder the query
    // returns MAX(seqnum) and MAX(timestamp).
    final String maxOrMin = wantMax ? "MAX(" : "MIN(";
    String[] sel;
    if (wantMax && dbTimeStamp != null) {
      sel = new String[] {
          maxOrMin + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM] + ")",
          maxOrMin + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP] + ")"
      };
    } else {
      sel = new String[] { maxOrMin + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM]
          + ")"};
    }

    String[] condArr = new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_IS_OUT_OF_SEQUENCE],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]};
    // The connection comparator is null when connection filtering is off; the other three
    // conditions are always present.
    String[] compArr = new String[] {" >= ", " = ", " = ", FILTER_BY_CONNECTION_NAME ? " = " : null};
    String[] valueArr = new String[] {Database.inquote(targetDateStr), 
        Database.inquote(Database.booleanToString(!sentByELT)), 
        Database.inquote(Database.NO),
        Database.inquote(connName.getName())};
    
    StringBuilder sb = new StringBuilder(makeSELECT_WHERE(sel, condArr, compArr, valueArr));

    // For MAX, the result is narrowed to the most recently logged row: the one whose uniform id
    // equals the highest uniform id among rows with a positive sequence number. For example, rows
    // seq 5 with uid 10 and seq 3 with uid 11 give 3, not 5. The possible-duplicate condition in
    // that subquery applies only to messages sent by the engine.
    if (wantMax) {
      String subQueryResult =
          makeSELECT_WHERE(new String[] { "MAX(" + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID] + ")"},
              new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM],
                  TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
                  TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_IS_OUT_OF_SEQUENCE],
                  TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_IS_POSSDUP],
                  TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]},
              new String[] { " > ", " = ", " = ",  sentByELT ? " = " : null, FILTER_BY_CONNECTION_NAME ? " = " : null},
              new String[] { "0",
                  Database.inquote(Database.booleanToString(!sentByELT)),
                  Database.inquote(Database.NO),
                  Database.inquote(Database.NO),
                  Database.inquote(connName.getName())});

      // The outer target-date condition still applies, so if the latest row is older than the
      // target date no row matches and the caller gets 0.
      sb.append(" AND ").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID])
        .append(" = (").append(subQueryResult).append(")");
    }

    return sb.toString();
  }
  
  /**
   * Finds the lowest PrevSeqNum among sent, non-duplicate application messages with a positive
   * sequence number, then subtracts one. With no match, executeQuery returns the default 0, so the
   * result is -1; a smallest PrevSeqNum of 41 gives 40.
   */
  public int getFirstPendingMsgSeqNum(final ELTConnectionName connName, Date targetDate) throws PersistentStorageException {
    final String strCond = buildQueryToGetFirstPendingMsgSeqNum(connName, 
        targetDate == null ? "0" : formatDate(targetDate));    
    int retVal = 0;
    try {
      retVal = executeQuery(strCond, 0);
    } catch (SQLException e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new PersistentStorageException(connName.getName(), e);
    }  
    // The decrement is applied to the default as well, so "nothing found" reads as -1 here, not 0.
    return --retVal;
  }

  /**
   * Message ids are limited to INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID through
   * MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID, and the direction value NO selects rows sent by the
   * engine.
   */
  protected String buildQueryToGetFirstPendingMsgSeqNum(final ELTConnectionName connName,
      String targetDateStr) {
    String[] sel = new String[] {
        "MIN(" + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_PREV_SEQNUM]
        + ")"
    };

    String[] condArr = new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_IS_POSSDUP],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]};
    // Each comparator lines up by position with condArr and valueArr; the message id column
    // appears twice, once with " >= " and once with " <= ", to form the inclusive id range.
    String[] compArr = new String[] {" >= ", " = ", " > ", " = ", " >= ", " <= ", FILTER_BY_CONNECTION_NAME ? " = " : null};   
    String[] valueArr = new String[] {Database.inquote(targetDateStr), 
        Database.inquote(Database.NO),
        "0",
        Database.inquote(Database.NO),
        String.valueOf(ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID),
        String.valueOf(ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID),
        Database.inquote(connName.getName())};    
    
    return makeSELECT_WHERE(sel, condArr, compArr, valueArr);
  }

  /**
   * Returns the value from buildQueryForGetLastPendingMsgSeqNum, or 0 when no row matches or the
   * result is NULL.
   */
  public int getLastPendingMsgSeqNum(final ELTConnectionName connName,
      Date targetDate) throws PersistentStorageException {
    String strCond =
        buildQueryForGetLastPendingMsgSeqNum(connName, targetDate == null ? "0"
            : formatDate(targetDate));

    int retVal = 0;
    try {
      retVal = executeQuery(strCond, 0);
    } catch (SQLException e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new PersistentStorageException(connName.getName(), e);
    }
    return retVal;
  }

  /**
   * Selects the lowest sequence number of sent, in-sequence application messages since the target
   * date. Unlike the first-pending query, it reads SeqNum instead of PrevSeqNum and checks the
   * out-of-sequence flag instead of the possible-duplicate flag.
   */
  protected String buildQueryForGetLastPendingMsgSeqNum(final ELTConnectionName connName,
      String targetDateStr) {

    String[] sel = new String[] { "MIN(" + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM] + ")"};

    String[] condArr = new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_IS_OUT_OF_SEQUENCE],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]};
    String[] compArr = new String[] {" >= ", " = ", " = ", " >= ", " <= ", FILTER_BY_CONNECTION_NAME ? " = " : null};     
    
    String[] valueArr = new String[] { Database.inquote(targetDateStr), 
        Database.inquote(Database.NO),
        Database.inquote(Database.NO),
        String.valueOf(ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID),
        String.valueOf(ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID),
        Database.inquote(connName.getName())};
    
    return makeSELECT_WHERE(sel, condArr, compArr, valueArr);
  }
  
  /**
   * Selects the highest uniform id. When connection filtering is off, the only condition has a
   * null comparator, and the maximum is taken over the whole table.
   */
  protected String buildQueryForGetLastConnectionUniformMessageId(final ELTConnectionName connName) {
    String[] sel =
        new String[] { "MAX(" + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID] + ")"};
    String[] condArr =
        new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME] };
    String[] compArr = new String[] {FILTER_BY_CONNECTION_NAME ? " = " : null};
    String[] valueArr = new String[] {Database.inquote(connName.getName()) };
    
    return makeSELECT_WHERE(sel, condArr, compArr, valueArr);
  }
  
  /**
   * Returns the highest message id in the range from standardRangeMinId to
   * ELTEngineUtil.getMaxMessageId(standardRangeMinId). When nothing matches, the minimum itself is
   * returned, because it is passed as the default to executeQuery.
   */
  public int getLastMessageId(final ELTConnectionName connName, final int standardRangeMinId,
      boolean isOutgoing) throws PersistentStorageException {

    final int standardRangeMaxId = ELTEngineUtil.getMaxMessageId(standardRangeMinId);

    StringBuilder sb = new StringBuilder("SELECT MAX(")
        .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID])
        .append(") FROM ").append(tableName())
        .append(" WHERE ");
    if (FILTER_BY_CONNECTION_NAME) {
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME])
      .append(" = ").append(Database.inquote(connName.getName())).append(" AND ");
    }
    sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append(" >= ")
        .append(standardRangeMinId).append(" AND ")
        .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append(" <= ")
        .append(standardRangeMaxId);

    // For outgoing lookups in the range that starts at
    // INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID, only rows whose message type is FIX.msgReject
    // count.
    if (isOutgoing && standardRangeMinId == ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID) {
      sb.append(" AND ").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE])
          .append(" = ").append(Database.inquote(FIX.msgReject));
    }

    try {
      return executeQuery(sb.toString(), standardRangeMinId);
    } catch (SQLException e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new PersistentStorageException(connName.getName(), e);
    }
  }
  
  /**
   * Needs optimized state storing; without it the method always throws. Reads the row with the
   * given uniform id, rebuilds the message from its message type and non-metadata text, and
   * collects the five id tags. Returns null when any tag is missing and throws when no row exists.
   */
  public ELTConnectionMessageIds getLastMessageIds(
      final ELTConnectionName connName,
      final int connectionUniformMessageId) throws PersistentStorageException {
    ELTMessage m = null;
    String nonMetaDataFieldsStr = null;
    if (ELTMessageLogFacility.USE_OPTIMIZED_STATE_STORING) {

      String sb = makeSELECT_WHERE(new String[] {
          ELTMessageLogTable.TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE],
          SQL.adjustName(NON_METADATA_FIELDS_COLUMN_NAME)},
          new String[] {ELTMessageLogTable.TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME],
              ELTMessageLogTable.TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID]},
          new String[] {FILTER_BY_CONNECTION_NAME ? " = " : null, " = "},
          new String[] {Database.inquote(connName.getName()),
              String.valueOf(connectionUniformMessageId)});
      try {
        Statement st = connection_.createStatement();
        ResultSet rs = db_.executeQuery(st, sb);
        try {
          if (rs.next()) {
            // The message is created from the stored message type alone and then filled only with
            // the non-metadata fields, which is where writeMessage put the connection message ids.
            m = ELTMessageFactory.createMessage(rs.getString(1), ELTSystem.protocol().getDefaultVersion());
            nonMetaDataFieldsStr = rs.getString(2);
            try {
              indexedLogHelper.setNonMetadataFields(m, nonMetaDataFieldsStr);
            } catch (IOException e) {
              throw new PersistentStorageException(connName.getName(), e);
            }
            // Ids are read in the order of connectionMessageIdTags and passed to the
            // ELTConnectionMessageIds constructor by position, so the tag order has to match that
            // constructor's parameter order.
            final int[] msgIdentifiers = new int[connectionMessageIdTags.length];
            int msgIdIndex = 0;
            boolean isIdNotFoundByTag = false;
            for (int idTag : connectionMessageIdTags) {
              Value idv = m.getFieldValueIfSet(idTag);
              if (idv == null) {
                isIdNotFoundByTag = true;
                break;
              }
              msgIdentifiers[msgIdIndex] = idv.integerValue();
              msgIdIndex++;
            }
            // The early return still runs the finally block, so the result set and statement are
            // closed on every path.
            if (isIdNotFoundByTag) { 
              return null;
            }
            return new ELTConnectionMessageIds(msgIdentifiers[0], msgIdentifiers[1], 
                msgIdentifiers[2], msgIdentifiers[3], msgIdentifiers[4]);
          }
        } finally {
          rs.close();
          st.close();
        }
      } catch (SQLException e) {
        ELTSystem.getLogFacility().error().write(0, e);
        throw new PersistentStorageException(connName.getName(), e);
      }
      // Reached only when the query returned no row for this uniform id.
      throw new PersistentStorageException(connName.getName(), new IllegalStateException("Could not retrieve last message ids from table "
          + name() + " for " + ELTMessageLogTable.TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID] + " = " + connectionUniformMessageId));
    } else {
      throw new PersistentStorageException(connName.getName(), new IllegalStateException("Optimized message ids storing is not enabled."));
    }
  }
  
  /**
   * @param connName
   * @return the highest connection uniform message id logged, or 0 if there is none
   * @throws PersistentStorageException
   */
  public int getLastConnectionUniformMessageId(final ELTConnectionName connName) throws PersistentStorageException {
    // Uses a plain statement and maps a NULL maximum, which means no rows, to 0.
    String sb = buildQueryForGetLastConnectionUniformMessageId(connName);
    try {
      int retVal = 0;
      Statement pStmt = connection_.createStatement();
      ResultSet rs = db_.executeQuery(pStmt, sb);
      if (rs.next()) {
        int ret = rs.getInt(1);
        if (!rs.wasNull()) {
          retVal = ret;
        }
      }
      rs.close();
      pStmt.close();
      return retVal;
    } catch (SQLException e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new PersistentStorageException(connName.getName(), e);
    }
  }

  /**
   * Highest application message id sent to the counterparty for the given original connection
   * name, or 0 when there is none. The original connection name is compared whether connection
   * filtering is on or off.
   */
  public int getLastSentAppMessageId(final ELTConnectionName connName, 
      final String origConnName) throws PersistentStorageException {
    final StringBuilder sb = new StringBuilder("SELECT MAX(")
      .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append(") FROM ")
      .append(tableName()).append(" WHERE ")
      .append(FILTER_BY_CONNECTION_NAME ? (TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]
          + " = " + Database.inquote(connName.getName()) + " AND ") : "")
      .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append(" >= ")
        .append(ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID).append(" AND ")
      .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append(" <= ")
        .append(ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID).append(" AND ")
      .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_ORIG_CONN_NAME]).append(" = ")
        .append(Database.inquote(origConnName));

    try {
      return executeQuery(sb.toString(), 0);
    } catch (SQLException e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new PersistentStorageException(connName.getName(), e);
    }
  }

  /**
   * Ids come back in ascending order, because the ORDER BY is appended to the shared query text
   * here.
   */
  public int[] getMessageIds(final ELTConnectionName connName, final int seqNum, final boolean sentByELT) throws SQLException {
    return getMessageIds(
        buildQueryToGetMessageIds(connName, seqNum, sentByELT) +
        " ORDER BY " + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID] + " ASC");
  }

  /**
   * Selects message ids of rows with the given sequence number and direction; the direction column
   * holds NOT sentByELT, as written by fillWriteMsgPreparedStmt.
   */
  public String buildQueryToGetMessageIds(final ELTConnectionName connName, final int seqNum, final boolean sentByELT) {
    return "SELECT " + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID] +
        " FROM " + tableName() + " WHERE " +
        (FILTER_BY_CONNECTION_NAME ? (TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME] + " " +
        "= " + Database.inquote(connName.getName()) + " AND ") : "") +
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM] + " = " + seqNum +
        " AND " +  TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED] +
            " = " + Database.inquote(Database.booleanToString(!sentByELT));
  }

  /**
   * The array is sized from countResultRows, which leaves the cursor before the first row, so the
   * loop then reads every row from the start.
   */
  public int[] getMessageIds(final String query) throws SQLException {
    Statement pStmt = connection_.createStatement();
    ResultSet rs = db_.executeQuery(pStmt, query);

    int[] ids = new int[countResultRows(rs, query)];
    int i = 0;
    while (rs.next()) {
      ids[i] = rs.getInt(1);
      i++;
    }

    rs.close();
    pStmt.close();

    return ids;
  }

  /**
   * Reads one direction within optional date bounds and a sequence range, leaving out possible
   * duplicates. A positive endMsgSeqNum sorts ascending; zero or a negative value sorts
   * descending.
   */
  public Vector<ELTMessage> readMessages(boolean isOutgoing, ELTConnectionName connName,
      Date startDate, Date stopDate, int begMsgSeqNum, int endMsgSeqNum, String appProtocolVersion)
      throws PersistentStorageException {
    StringBuilder sb = new StringBuilder("SELECT ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE]).append(", ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS]).append(", ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP])
    .append(" FROM ").append(tableName())
    .append(" WHERE ");

    // Each optional date bound ends with " AND ", so the direction condition that follows always
    // completes the clause.
    if (startDate != null) {
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP]).append(">='")
        .append(formatDate(startDate)).append("' AND ");
    }

    if (stopDate != null) {
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP]).append("<='")
        .append(formatDate(stopDate)).append("' AND ");
    }

    sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED]).append("=")
    .append(Database.inquote(Database.booleanToString(!isOutgoing)))
    .append(" AND ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_IS_POSSDUP]).append("=")
    .append(Database.inquote(Database.NO));

    if (connName != null && FILTER_BY_CONNECTION_NAME) {
      sb.append(" AND ")
      .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]).append("='")
      .append(connName).append("'");
    }

    sb.append(" AND ").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
      .append(">=").append(begMsgSeqNum).append(" AND ");
    // The sort direction depends only on endMsgSeqNum; for example, a range of 1 to 50 sorts
    // ascending, and a range of 1 to 0 sorts descending.
    sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM]).append("<=")
      .append(endMsgSeqNum).append(" ORDER BY ")
      .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
      .append(endMsgSeqNum > 0 ? " ASC" : " DESC");
    ELTQueryResultsHolder result = new ELTQueryResultsHolder();
    try {
      executeQuery(sb.toString(), appProtocolVersion, result);
    } catch (SQLException e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new PersistentStorageException(connName.getName(), e);
    }

    Vector messageVector = (Vector) result.getResultContainer();

    // Pending and sent rows are merged only for outgoing reads with a negative begin sequence and
    // no sending queue. A negative begin still lets the rows with sequence 0 or less through the
    // range condition above.
    if (isOutgoing && begMsgSeqNum < 0 && !ELTEngineUtil.getUseSendingQueue(connName)) {
      LinkedList<ELTMessage> resultList = new LinkedList<ELTMessage>(messageVector);
      ELTLogFacilityUtil.mergePendingAndSentMessages(resultList);
      messageVector = new Vector(resultList);
    }

    return messageVector;
  }

  /**
   * Reads messages of one direction, or both, between optional dates. The results are merged
   * afterwards when sent rows are included and the connection has no sending queue.
   */
  public Vector<ELTMessage> readMessages(ELTConnectionName connName, int direction,
      Date startDate, Date stopDate, String appProtocolVersion) throws PersistentStorageException {

    ELTQueryResultsHolder result = new ELTQueryResultsHolder();

    try {
      String query =
          buildQueryToReadMessages(connName, direction, startDate, stopDate);
      executeQuery(query, appProtocolVersion, result);
    } catch (SQLException e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new PersistentStorageException(connName.getName(), e);
    }

    Vector messageVector = (Vector) result.getResultContainer();
    final boolean useSendingQueue = ELTEngineUtil.getUseSendingQueue(connName);

    // Direction 0 reads sent rows only and direction 2 reads both, so those two values trigger the
    // merge; direction 1 reads received rows only.
    final boolean mergeSentWithDelivered =
        (direction == 2 ||
        direction == 0) &&
        !useSendingQueue;

    if (mergeSentWithDelivered) {
      final LinkedList<ELTMessage> resultList = new LinkedList<ELTMessage>(messageVector);
      ELTLogFacilityUtil.mergePendingAndSentMessages(resultList);
      messageVector = new Vector(resultList);
    }

    return messageVector;
  }

  /**
   * Builds the date-bounded query ordered by uniform id. The direction group is one parenthesized
   * OR of a sent part and a received part, with either part left out according to the direction
   * value.
   */
  public String buildQueryToReadMessages(ELTConnectionName connName, int direction,
      Date startDate, Date stopDate) {
    StringBuilder sb = new StringBuilder("SELECT ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE]).append(", ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS]).append(", ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP])
    .append(" FROM " + tableName() + " WHERE ");

    // The connection name is written through its toString inside quotes here, while other builders
    // use getName with Database.inquote.
    if (FILTER_BY_CONNECTION_NAME) {
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]).append("='")
      .append(connName).append("' AND ");
    }

    if (null != startDate)
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP]).append(">='")
        .append(formatDate(startDate)).append("' AND ");
    if (null != stopDate)
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP]).append("<='")
        .append(formatDate(stopDate)).append("' AND ");
    sb.append('(');

    // direction 1 leaves out the messages sent by the engine, direction 0 the received ones
    if (direction != 1) {
      final boolean useSendingQueue = ELTEngineUtil.getUseSendingQueue(connName);
      sb.append("(");
      // With a sending queue, sent rows count only when their sequence number is 0 or below.
      if (useSendingQueue)
        sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM]).append(" <= 0 AND ");
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED]).append(" = ")
        .append(Database.inquote(Database.NO)).append(")");
    }

    if (direction != 0) {

      if (direction != 1)
        sb.append(" OR ");

      // Received rows need a sequence number of 0 or more. With direction 2 and a sending queue,
      // the group reads "((seq <= 0 AND dir = NO) OR (seq >= 0 AND dir = YES))".
      sb.append("(").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
        .append(" >= 0 AND ")
        .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED])
        .append(" = ").append(Database.inquote(Database.YES))
        .append(")");

    }

    sb.append(") ORDER BY ");
    sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID]).append(" ASC");

    return sb.toString();
  }

  /**
   * Runs the message-id-range query and adds the rows into the given holder; the holder can cap
   * how many messages are returned.
   */
  public void readMessages(ELTConnectionName connName, int direction, int begMsgId,
      int endMsgId, String filterExpr, String appProtocolVersion, ELTQueryResultsHolder result)
      throws PersistentStorageException {

    try {
      String query =
          buildQueryToReadMessages(connName, direction, begMsgId, endMsgId, filterExpr);
      executeQuery(query, appProtocolVersion, result);
    } catch (SQLException e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new PersistentStorageException(connName.getName(), e);
    }

  }

  /**
   * Limits message ids to the inclusive range from begMsgId to endMsgId and orders by message id
   * instead of uniform id. The table is aliased through sqlAsKeywordForTableAlias, so filterExpr
   * can refer to msgLogTable.
   */
  public String buildQueryToReadMessages(ELTConnectionName connName, int direction,
      int begMsgId, int endMsgId, String filterExpr) {

    StringBuilder sb = new StringBuilder("SELECT ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE]).append(", ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS]).append(", ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP])
    .append(" FROM ").append(tableName()).append(sqlAsKeywordForTableAlias())
    .append(TABLE_NAME_ALIAS).append(" WHERE ");

    if (FILTER_BY_CONNECTION_NAME) {
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]).append("='")
      .append(connName).append("' AND ");
    }

    // The " AND (" opened here is closed only by the ") ORDER BY" at the end, so the direction
    // group and any filter expression both sit inside it.
    sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append(">=")
      .append(begMsgId).append(" AND ")
      .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append("<=")
      .append(endMsgId).append(" AND (");

    if (direction != 1) {
      final boolean useSendingQueue = ELTEngineUtil.getUseSendingQueue(connName);
      sb.append("(");
      if (useSendingQueue)
        sb.append("(").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
          .append(" <= 0) AND (");
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED]).append(" = ")
        .append(Database.inquote(Database.NO)).append(")");
      if (useSendingQueue)
        sb.append(")");
    }

    if (direction != 0) {

      if (direction != 1)
        sb.append(" OR ");

      sb.append("(").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
        .append(" >= 0 AND ")
        .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED])
        .append(" = ").append(Database.inquote(Database.YES))
        .append(")");

    }

    // The filter is appended after the direction parts, still inside the open parenthesis.
    if (filterExpr != null) {
      sb.append(" AND (").append(filterExpr).append(") ");
    }

    sb.append(") ORDER BY ");
    sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append(" ASC");

    return sb.toString();
  }

  public Vector<ELTMessage> readMessages(final ELTConnectionName connName,
      final int direction, final int[] msgIds, String appProtocolVersion)
      throws PersistentStorageException {
    ELTQueryResultsHolder result = new ELTQueryResultsHolder();

    try {
      String query =
          buildQueryToReadMessages(connName, direction, msgIds);
      executeQuery(query, appProtocolVersion, result);
    } catch (SQLException e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new PersistentStorageException(connName.getName(), e);
    }

    return (Vector) result.getResultContainer();
  }

  /**
   * Selects rows by explicit message ids together with the usual direction condition, ordered by
   * ascending message id.
   */
  public String buildQueryToReadMessages(ELTConnectionName connName, int direction,
      int[] msgIds) {
    StringBuilder sb = new StringBuilder("SELECT ");

    sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE]).append(", ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS]).append(", ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP])
    .append(" FROM ").append(tableName()).append(" WHERE ");

    if (FILTER_BY_CONNECTION_NAME) {
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]).append("='")
      .append(connName).append("' AND ");
    }

    // One id gives "id=7"; several are written in reverse order as an IN list, so {3, 5, 9} gives
    // "id in (9, 5, 3)". The ORDER BY still returns them in ascending order.
    if (msgIds.length  == 1) {
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append('=');
      sb.append(msgIds[0]).append(" AND (");
    } else {
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append(" in (");
      for (int i = msgIds.length - 1; i >= 0; i--) {
        sb.append(msgIds[i]);
        if (i != 0)
          sb.append(", ");
      }
      sb.append(") AND (");
    }

    // This direction group has the same form as the one in the date-bounded builder, except that
    // with a sending queue each part is wrapped in its own parentheses.
    if (direction != 1) {
      final boolean useSendingQueue = ELTEngineUtil.getUseSendingQueue(connName);
      sb.append('(');
      if (useSendingQueue)
        sb.append('(').append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
          .append(" <= 0) AND (");
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED]).append(" = ")
        .append(Database.inquote(Database.NO)).append(")");
      if (useSendingQueue)
        sb.append(')');
    }

    if (direction != 0) {

      if (direction != 1)
        sb.append(" OR ");

      sb.append('(').append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
        .append(" >= 0 AND ")
        .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED])
        .append(" = ").append(Database.inquote(Database.YES)).append(")");

    }

    sb.append(") ORDER BY ");
    sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append(" ASC");

    return sb.toString();
  }

  /**
   * Builds the delivery query for extra field values. A row qualifies when at least one of the
   * given columns holds one of the wanted values, and, when exclusions exist, when none of those
   * columns holds an excluded value. Only rows logged before skipMessagesAfterTs are read, and
   * sent rows and received rows with a sequence number of 0 or more are both included.
   */
  public String buildQueryToReadMessages(ELTConnectionName connName, IFieldMetaData[] fmdsToDeliver, 
      Set<String> extraFieldValues, Set<String> excludedExtraFieldValues, 
      String filterExpr, String skipMessagesAfterTs) {

    StringBuilder sb = new StringBuilder("SELECT " 
       + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE]              + ", " 
       + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS]  + ", "
       + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP]   
       + " FROM " + tableName() + sqlAsKeywordForTableAlias() + TABLE_NAME_ALIAS + " WHERE " );

    if (FILTER_BY_CONNECTION_NAME) {
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]       
          + "='" + connName + "' AND ");
    }

    // Strictly earlier than skipMessagesAfterTs; a row stamped exactly at that time is not read.
    sb.append('(' + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP]
                 + " < " + Database.inquote(skipMessagesAfterTs) + ')');

    //search for all fields of a message
    //at least one equal
    sb.append(" AND (");
    // Fields are visited from last to first, and their conditions are joined with OR. With columns
    // A and B and the value set {"5", "x"}, the text is "(B IS NOT NULL AND B IN (...)) OR (A IS
    // NOT NULL AND A IN (...))".
    for (int i = fmdsToDeliver.length - 1; i >= 0; i--)
    {
      sb.append("(" + fmdsToDeliver[i].getIdentifier() + " IS NOT NULL AND ");
      sb.append(fmdsToDeliver[i].getIdentifier() + " IN (");

      int count = 0;
      for (String value : extraFieldValues) {
          if (count != 0) {
              sb.append(", ");
          } else {
              count = 1;
          }

          // The same value set is written for every column, but each literal is shaped by that
          // column's type: "5" stays bare for a numeric column and becomes quoted for a text
          // column, and "x" is quoted in both.
          sb.append(toSqlLiteral(value, Value.isTypeNumeric(fmdsToDeliver[i].getType())));
      }
      sb.append("))");
      if (i > 0)
        sb.append(" OR ");
    }
    sb.append(")");
    
    // An empty exclusion set adds nothing. Otherwise a column passes when it is NULL or holds none
    // of the excluded values, and these conditions are joined with AND across all columns.
    if(excludedExtraFieldValues.size() > 0){
      //null or not equal to any excluded value
      sb.append(" AND (");
      for (int i = fmdsToDeliver.length - 1; i >= 0; i--) {
        sb.append("(" + fmdsToDeliver[i].getIdentifier() + " IS NULL OR ");
        sb.append(fmdsToDeliver[i].getIdentifier() + " NOT IN (");

        int count = 0;
        for (String value : excludedExtraFieldValues) {
            if (count != 0) {
                sb.append(", ");
            } else {
                count = 1;
            }

            sb.append(toSqlLiteral(value, Value.isTypeNumeric(fmdsToDeliver[i].getType())));
        }
        sb.append("))");
        if (i > 0)
          sb.append(" AND ");
      }
      sb.append(") ");
    }

    // Both directions are taken here, and no sending-queue variant is applied: sent rows with any
    // sequence number, received rows only with a sequence number of 0 or more.
    sb.append(" AND ((");
    sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED] 
              + " = " + Database.inquote(Database.NO) 
            + ") OR (" 
            + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM] + " >= 0 AND " 
            + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED] 
              + " = " + Database.inquote(Database.YES) + ")"
            + ")");
    // A filter made only of blanks is ignored.
    if ((filterExpr != null) && (filterExpr.trim().length() > 0)) {
      sb.append(" AND (" + filterExpr + ")");
    }

    sb.append(" ORDER BY ");
    sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append(" ASC");

    return sb.toString();
  }

  /**
   * Delegates to ELTMessageLogTableQueryBuilder, which can return several queries. The message id
   * is the fourth selected column, and executeFieldValuesRetrievedQuery reads it from column 4, so
   * these two methods have to keep the same column order.
   */
  public String[] buildQueryToReadFieldValues(ELTConnectionName connName, IFieldMetaData[] fmdsToDeliver,
          Set<String> extraFieldValues, String filterExpr, String skipMessagesAfterTs)
  {
      String[] messageReadFields = {
         TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE],
         TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS],
         TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP],
         TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID] };
      String[] queries;

      ELTMessageLogTableQueryBuilder qb = new ELTMessageLogTableQueryBuilder( db_, messageReadFields, 
              fmdsToDeliver, tableName(), TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME],
              TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP], TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
              TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM]);
      queries = qb.buildQueries(connName.toString(), skipMessagesAfterTs, extraFieldValues, filterExpr);

      return queries;
  }

  /**
   * Runs a query whose conditions come from ELTLogFacilityUtil.buildReadFilter for the given mode,
   * returning the rows ordered by uniform id.
   */
  public Vector<ELTMessage> readMessages(ELTConnectionName connName, String filter, int mode,
      String appProtocolVersion) throws PersistentStorageException {
    ELTQueryResultsHolder result = new ELTQueryResultsHolder();

    try {
      String query = buildQueryToReadMessages(connName, filter, mode);

      executeQuery(query, appProtocolVersion, result);
    } catch (SQLException e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new PersistentStorageException(connName.getName(), e);
    }

    return (Vector) result.getResultContainer();
  }

  /**
   * Reads a possibly large selection in several message-id ranges instead of one query. First it
   * asks for the row count and the lowest and highest message ids, then it runs one range query
   * per batch and appends the results in order.
   */
  public Vector<ELTMessage> readMessagesInBatches(final ELTConnectionName connName, 
      final int direction, final String filter, final String appProtocolVersion)
      throws PersistentStorageException {
    // This count query limits received rows to ids of at least 536870911, which the one-argument
    // overload passes as endConnMessageId; the range queries below apply the same id bounds to
    // both directions.
    final String queryMetrics = buildQueryToReadMessageCountAndRange(connName, direction, filter);
    final Object[][] numRowsAndRange;
    try {
      numRowsAndRange = executeAdvancedQuery(queryMetrics);
    } catch (SQLException se) {
      ELTSystem.getLogFacility().error().write(0, se);
      throw new PersistentStorageException(connName.getName(), se);
    }
    // With no matching rows, MIN and MAX come back as NULL, so the check fails and an empty vector
    // is returned.
    if (numRowsAndRange != null && numRowsAndRange[0] != null
        && numRowsAndRange[0][0] != null && numRowsAndRange[0][1] != null
        && numRowsAndRange[0][2] != null) {
      final Object objNumRows = numRowsAndRange[0][0];
      final Object objStartRowId = numRowsAndRange[0][1];
      final Object objEndRowId = numRowsAndRange[0][2];
      
      // Drivers report these aggregates either as BigDecimal or as Integer, so both are accepted;
      // any other type would fail the Integer cast.
      final int numRows = objNumRows instanceof BigDecimal ?
        ((BigDecimal)objNumRows).intValue() : ((Integer)objNumRows).intValue();
      final int startRowId = objStartRowId instanceof BigDecimal ?
          ((BigDecimal)objStartRowId).intValue() : ((Integer)objStartRowId).intValue();
      final int endRowId = objEndRowId instanceof BigDecimal ?
          ((BigDecimal)objEndRowId).intValue() : ((Integer)objEndRowId).intValue();
          
      final Vector<ELTMessage> returnedMessages = new Vector<ELTMessage>(numRows);
      final int dbRequestBatchSize = ELTLogFacilityUtil.getDatabaseRequestBatchSize();
      ELTSystem.getLogFacility().info().write("Recovery batch size is "+dbRequestBatchSize);
      // Counts batches over the id span. With start 100, end 350 and batch size 100: 250 / 100 =
      // 2, and 100 + 200 < 350 adds one, giving 3 queries. With start = end = 5, the zero result
      // is raised to 1.
      int numQueries = (endRowId - startRowId)/dbRequestBatchSize;
      if (numQueries == 0 || startRowId + numQueries * dbRequestBatchSize < endRowId) {
        ++numQueries; 
      }
      for (int i = 0; i < numQueries; i++) {
        int startId = startRowId + i*dbRequestBatchSize;
        // The range query uses ">= start AND < end", so the last batch ends at endRowId + 1 to
        // include endRowId. In the example above, the batches are [100,200), [200,300) and
        // [300,351).
        int endId = (startId + dbRequestBatchSize >= endRowId) ? (endRowId+1) : (startId + dbRequestBatchSize);
        final ELTQueryResultsHolder result = new ELTQueryResultsHolder(); 
        // Each batch gets a fresh holder, so no amount limit carries over from one batch to the
        // next.
        readMessages(connName, direction, filter, startId, endId, appProtocolVersion, result);
        returnedMessages.addAll(result.getResultContainer());
      }

      return returnedMessages;
    }
    return new Vector<ELTMessage>(0);
  }

  /**
   * When connection filtering is on, the filter from buildReadFilter is wrapped in its own
   * parentheses after the connection condition, so an OR inside it cannot escape that condition.
   */
  public String buildQueryToReadMessages(ELTConnectionName connName, String filter, int mode) {
    StringBuilder sb = new StringBuilder("SELECT ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE]).append(", ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS]).append(", ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP]);
    sb.append(" FROM ").append(tableName()).append(sqlAsKeywordForTableAlias())
    .append(TABLE_NAME_ALIAS).append(" WHERE ");

    if (FILTER_BY_CONNECTION_NAME) {
      sb.append("(").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME])
        .append(" = ").append(Database.inquote(connName.getName())).append(")").append(" AND ")
        .append("(");
    }

    sb.append(ELTLogFacilityUtil.buildReadFilter(mode, filter,
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]));

    if (FILTER_BY_CONNECTION_NAME) {
      sb.append(")");
    }
    sb.append(" ORDER BY ")
      .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID])
      .append(" ASC");
    return sb.toString();
  }

  /**
   * Reads rows whose message id is at least startConnMessageId and below endConnMessageId;
   * readMessagesInBatches calls this once per batch.
   */
  public void readMessages(ELTConnectionName connName, int direction, String filter, 
      int startConnMessageId, int endConnMessageId, String appProtocolVersion, ELTQueryResultsHolder result)
          throws PersistentStorageException {

    try {
      String query =
          buildQueryToReadMessagesWithinRange(connName, direction, filter, startConnMessageId, endConnMessageId);
      executeQuery(query, appProtocolVersion, result);
    } catch (SQLException e) {
      ELTSystem.getLogFacility().error().write(0, e);
      throw new PersistentStorageException(connName.getName(), e);
    }
  }

  /**
   * The upper message id bound is exclusive and the lower one is inclusive, which is why
   * readMessagesInBatches passes endRowId + 1 for its last batch. The results are ordered by
   * uniform id.
   */
  protected String buildQueryToReadMessagesWithinRange(ELTConnectionName connName, int direction, String filter, 
      int startConnMessageId, int endConnMessageId) {
    final StringBuilder sb = new StringBuilder("SELECT ")
        .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE]).append(", ")
        .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS]).append(", ")
        .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP])
        .append(" FROM ").append(tableName()).append(sqlAsKeywordForTableAlias())
        .append(TABLE_NAME_ALIAS).append(" WHERE ");
    
    if (FILTER_BY_CONNECTION_NAME) {
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME])
        .append("='").append(connName).append("' AND ");
    }
    
    sb.append("(");
    // The direction parts follow the same rules as the other builders: direction 0 gives sent rows
    // only, 1 received rows only, and any other value both.
    if (direction != 1) {
      sb.append("(");
      final boolean useSendingQueue = ELTEngineUtil.getUseSendingQueue(connName);
      if (useSendingQueue) {
        sb.append("(").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
          .append(" <= 0) AND (");
      }
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED])
        .append(" = ").append(Database.inquote(Database.NO)).append(")");
      if (useSendingQueue) {
        sb.append(")");
      }
    }

    if (direction != 0) {
      if (direction != 1) {
        sb.append(" OR ");
      }   
      sb.append("(").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
        .append(" >= 0 AND ")
        .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED])
        .append(" = ").append(Database.inquote(Database.YES))
        .append(")");
    }
    sb.append(") ");

    if (filter != null && filter.length() > 0) {
      sb.append("AND (").append(filter).append(")");
    }
    // The id range is added after the closed direction group and the optional filter, so it
    // applies to both directions.
    sb.append(" AND (").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID])
      .append(" >= ").append(startConnMessageId).append(") AND (")
      .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID])
      .append(" < ").append(endConnMessageId).append(")");
    sb.append(" ORDER BY ")
      .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID])
      .append(" ASC");
    return sb.toString();
  }
  /**
   * Builds a query for the number of matching rows and their lowest and highest message ids.
   * @param connName
   * @param direction
   * @param filterExpr
   * @return String
   */
  protected String buildQueryToReadMessageCountAndRange(ELTConnectionName connName, int direction, String filterExpr) {
    // Uses 0 as the lower id bound for sent rows and 536870911 as the lower id bound for received
    // rows.
    return buildQueryToReadMessageCountAndRange(connName, direction,
        0, 536870911, filterExpr);
  }

  /**
   * Selects COUNT(*), MIN(message id) and MAX(message id), in that order, which is how
   * readMessagesInBatches reads columns 0, 1 and 2 of the first row. Sent rows need an id of at
   * least startConnMessageId and received rows an id of at least endConnMessageId, and all rows
   * need an id no higher than MAX_APP_MESSAGE_FROM_COUNTER_PARTY_ID.
   */
  public String buildQueryToReadMessageCountAndRange(ELTConnectionName connName, int direction, int startConnMessageId, 
      int endConnMessageId, String filterExpr) {
    final StringBuilder sb = new StringBuilder("SELECT COUNT(*), MIN(")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append("), MAX(")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append(") FROM ")
      .append(tableName()).append(sqlAsKeywordForTableAlias())
      .append(TABLE_NAME_ALIAS).append(" WHERE ");

    if (FILTER_BY_CONNECTION_NAME) {
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]).append("='")
      .append(connName).append("' AND ");
    }

    sb.append("(");

    // With a sending queue, the opening "((" and the closing ")" wrap the seq <= 0 test together
    // with the direction and id conditions of the sent part.
    if (direction != 1) {
      final boolean useSendingQueue = ELTEngineUtil.getUseSendingQueue(connName);
      if (useSendingQueue) {
        sb.append("((").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
        .append(" <= 0) AND ");
      }
      sb.append("(").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED])
      .append(" = ").append(Database.inquote(Database.NO))
      .append(") AND (").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID])
      .append(" >= ").append(startConnMessageId).append(")");
      
      if (useSendingQueue) {
        sb.append(")");
      }
    }

    if (direction != 0) {
      if (direction != 1) {
        sb.append(" OR ");
      }
      sb.append("((").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
        .append(" >= 0) AND (")
        .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED])
        .append(" = ").append(Database.inquote(Database.YES))
        .append(") AND (").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID])
        .append(" >= ").append(endConnMessageId).append("))");
    }
    sb.append(") ");

    if (filterExpr != null && filterExpr.length() > 0) {
      sb.append("AND (").append(filterExpr).append(")");
    }
    // The upper id bound sits outside the direction group and applies to both directions.
    sb.append(" AND (")
      .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID])
      .append(" <= ").append(ELTEngineDefs.MAX_APP_MESSAGE_FROM_COUNTER_PARTY_ID).append(")");
    return sb.toString();
  }

  /* Builds a query for sent messages with a positive sequence number whose ids lie at
   * or above 1610612735.
   */
  public String buildQueryToReadResentMessages(ELTConnectionName connName, String filter)
  {
      StringBuilder sb = new StringBuilder("SELECT ")
              .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE]).append(", ")
              .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS]).append(", ")
              .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP])
              .append(" FROM ")
              .append(tableName()) 
              .append(sqlAsKeywordForTableAlias())
              .append(TABLE_NAME_ALIAS)
              .append(" WHERE ");

      if (FILTER_BY_CONNECTION_NAME) {
          sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME])
                  .append(" = ").append("'").append(connName).append("'").append(" AND ");
      }

      // Selects sent rows with a sequence number above 0 and a message id from
      // INITIAL_RESENT_MESSAGE_ID through Integer.MAX_VALUE, inclusive at both ends through
      // BETWEEN.
      sb.append("( ").append("( ")
              .append("( ")
              .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
              .append(" > ").append("0 )").append(" AND ")
              .append("( ")
              .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED])
              .append(" = ").append(Database.inquote(Database.NO)).append(" )").append(" AND ").append("( ")
              .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]).append(" BETWEEN ").append(ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID).append(" AND ").append(Integer.MAX_VALUE).append(" )").append(" )").append(" )");

      if ((filter != null) && (filter.length() > 0))
          sb.append(" AND ").append("(").append(filter).append(")");

      sb.append(" ORDER BY ").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID])
              .append(" ASC");

      return sb.toString();
  }

  /** Builds a query for the sent application messages within a sequence number range,
   *  leaving out session level messages.
   */
  public String buildQueryToReadMessagesToResend(ELTConnectionName connName, Date lastSent,
      int begMsgSeqNum, int endMsgSeqNum) {
    // Sent, non-duplicate rows with a sequence number in the inclusive range are read, leaving out
    // heartbeat, test request, logon, logout, sequence reset and resend request, in uniform id
    // order.
    StringBuilder sb = new StringBuilder("SELECT ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE]).append(", ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS]).append(", ")
    .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP])
    .append(" FROM ").append(tableName());

    // The eleven columns, comparators and values line up by position; the message type column
    // repeats six times, once for each excluded type with " <> ".
    sb.append(makeWHERE(new String[] {TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_IS_POSSDUP],
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME],
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM],
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM],
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE],
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE],
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE],
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE],
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE],
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE]
                }, new String[] {" = ", (FILTER_BY_CONNECTION_NAME)?(" = "):(null), " >= ", " <= ", " = ", " <> ", " <> ", " <> ", " <> ", " <> ", " <> "}, new String[] {Database.inquote(Database.NO), 
                Database.inquote(connName.getName()),
                String.valueOf(begMsgSeqNum), 
                String.valueOf(endMsgSeqNum), 
                Database.inquote(Database.NO), 
                Database.inquote(ELT.MSGTYPE_HEARTBEAT), 
                Database.inquote(ELT.MSGTYPE_TEST_REQUEST), 
                Database.inquote(ELT.MSGTYPE_LOGON), 
                Database.inquote(ELT.MSGTYPE_LOGOUT), 
                Database.inquote(ELT.MSGTYPE_SEQUENCE_RESET), 
                Database.inquote(ELT.MSGTYPE_RESEND_REQUEST)
                }));
        // The optional lower time bound is appended after makeWHERE's output with " AND ". The
        // possible-duplicate condition, which is never dropped, is the first condition in that
        // output.
        if(lastSent != null) {
              sb.append(" AND ").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP])
                      .append(" ").append(" >= ").append(" ").append(Database.inquote(formatDate(lastSent)));
          }
      sb.append(" ORDER BY ").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID])
      .append(" ASC");

      return sb.toString();
  }

  /**
   * Builds a query for the messages never sent within a sequence number range since a given time.
   */
  public String buildQueryToReadPendingMessages(ELTConnectionName connName, Date since, int begMsgSeqNum,
      int endMsgSeqNum) {
    // Reads sent rows within the sequence range, stamped at or after since, with message ids from
    // 0 to MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID, ordered by uniform id. since must not be null,
    // because formatDate calls getTime on it.
    return "SELECT "+TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE] + ", "+
    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS] + ", " +
    TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP] + " FROM " + tableName() +
    makeWHERE(new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME], // connection
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM],  // seqnum
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM],  // seqnum
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP],     // since
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID],   // lower id range
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID]    // upper id range
        },
    new String[] { (FILTER_BY_CONNECTION_NAME)?(" = "):(null), " >= ", " <= ", " >= ", " = ", " >= ", " <= "},
    new String[] { Database.inquote(connName.getName()),
            String.valueOf(begMsgSeqNum),
            String.valueOf(endMsgSeqNum),
            Database.inquote(formatDate(since)),
            Database.inquote(Database.NO),
            "0",
            String.valueOf(ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID)
    })+
    " ORDER BY "+TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID] + " ASC";
  }

  /**
   * Builds a query selecting the given columns for the given direction.
   *
   * @param connection
   * @param direction
   * @param columns
   * @param criteria
   * @param miscStuffAfterWHERE
   *
   * @return str
   */
  public String buildAdvancedQuery(final ELTConnectionName connection, final int direction,
      final String columns, final String criteria, final String miscStuffAfterWHERE) {
    // Selects the caller's column list from the aliased table. The criteria are wrapped in
    // parentheses and ANDed in, and miscStuffAfterWHERE is appended as it is, so it can carry an
    // ORDER BY or GROUP BY.
    final StringBuilder sb =
        new StringBuilder("SELECT ").append(columns).append(" FROM ").append(tableName())
          .append(sqlAsKeywordForTableAlias()).append(TABLE_NAME_ALIAS).append(" WHERE ");

    if (FILTER_BY_CONNECTION_NAME) {
      sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]).append("='")
        .append(connection).append("' AND ");
    }

    sb.append("(");

    // The direction group matches the one in the message-id-range builder, including the
    // sending-queue restriction on sent rows.
    if (direction != 1) {
      final boolean useSendingQueue = ELTEngineUtil.getUseSendingQueue(connection);
      if (useSendingQueue)
        sb.append("((").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
          .append(" <= 0 ) AND ");
      sb.append("(").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED])
        .append(" = ").append(Database.inquote(Database.NO)).append(")");
      if (useSendingQueue)
        sb.append(")");
    }

    if (direction != 0) {
      if (direction != 1)
        sb.append(" OR ");
      sb.append("(").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM])
        .append(" >= 0 AND ")
        .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED])
        .append(" = ").append(Database.inquote(Database.YES))
        .append(")");
    }

    sb.append(")");

    if (criteria != null && criteria.length() > 0) {
      sb.append(" AND (").append(criteria).append(") ");
    }

    if (miscStuffAfterWHERE != null && miscStuffAfterWHERE.length() > 0) {
      sb.append(miscStuffAfterWHERE);
    }

    return sb.toString();
  }

  /**
   * Builds an UPDATE with the same connection and direction conditions as the read queries, so it
   * affects the same rows a matching read would return. The filter is ANDed after the direction
   * group.
   */
  public String buildUpdateQuery(ELTConnectionName connName, int direction, String updateList, String filterExpr) {

      // matches tests the whole string, so an updateList containing " JOIN " between whitespace
      // anywhere sets the flag. When it is set, every column in the conditions is written as
      // tableName.column so it refers to the log table and not to a joined one.
      boolean containsJoin = updateList.matches(".*\\sJOIN\\s.*");
      StringBuilder sb = new StringBuilder("UPDATE ")
              .append(tableName())
              .append(" SET ").append(updateList).append(" WHERE ");
      if (FILTER_BY_CONNECTION_NAME) {
          if (containsJoin) {
              sb.append(tableName()).append('.');
          }
          sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]).append("='").append(connName).append("' AND ");
      }
      sb.append("(");
      if (direction != 1) {
          boolean useSendingQueue = ELTEngineUtil.getUseSendingQueue(connName);
          if (useSendingQueue) {
              sb.append("((");
              if (containsJoin) {
                  sb.append(tableName()).append('.');
              }
              sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM]).append(" <= 0) AND ");
          }
          sb.append("(");
          if (containsJoin) {
              sb.append(tableName()).append('.');
          }
          sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED]).append(" = ")
                  .append(Database.inquote(Database.NO)).append(")");
          if (useSendingQueue)
              sb.append(")");
      }

      if (direction != 0) {
          if (direction != 1)
              sb.append(" OR ");

          sb.append("(");
          if (containsJoin) {
              sb.append(tableName()).append('.');
          }
          sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM]).append(" >= 0 AND ");
          if (containsJoin) {
              sb.append(tableName()).append('.');
          }
          sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED]).append(" = ")
                  .append(Database.inquote(Database.YES)).append(")");
      }

      // The direction group's opening parenthesis is closed in both branches, either before the
      // filter or on its own.
      if ((filterExpr != null) && (filterExpr.length() != 0)) {
          sb.append(") AND (").append(filterExpr).append(")");
      } else {
          sb.append(")");
      }

      return sb.toString();
  }

  /**
   * Builds a DELETE with the same connection, direction and filter conditions as buildUpdateQuery,
   * but without the JOIN qualification.
   */
  public String buildDeleteQuery(ELTConnectionName connName, int direction, String filterExpr) {

      StringBuilder sb = new StringBuilder("DELETE FROM ")
              .append(tableName())
              .append(" WHERE ");
      if (FILTER_BY_CONNECTION_NAME) {
          sb.append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME]).append("='").append(connName).append("' AND ");
      }
      sb.append("(");
      if (direction != 1) {
          boolean useSendingQueue = ELTEngineUtil.getUseSendingQueue(connName);
          if (useSendingQueue)
              sb.append("((").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM]).append(" <= 0) AND ");
          sb.append("(").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED]).append(" = ")
                  .append(Database.inquote(Database.NO)).append(")");
          if (useSendingQueue)
              sb.append(")");
      }

      if (direction != 0) {
          if (direction != 1)
              sb.append(" OR ");

          sb.append("(").append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM]).append(" >= 0 AND ")
                  .append(TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SENT_OR_RECEIVED]).append(" = ")
                  .append(Database.inquote(Database.YES)).append(")");
      }

      if ((filterExpr != null) && (filterExpr.length() != 0)) {
          sb.append(") AND (").append(filterExpr).append(")");
      } else {
          sb.append(")");
      }

      return sb.toString();
  }

  /**
   * Used when publishing messages.
   * 
   * Builds a query template whose source is given as a "$(sourceName)" placeholder.
   * 
   * @param sourceName
   * @param connectionName
   * @param filter
   * @param appliedFilter
   * @return QueryToReadMessagesTemplate
   */
  public static String buildTemplateToReadPublishedMessages(final String sourceName,
      final ELTConnectionName connectionName, final String filter, final String appliedFilter) {
    // The source is written as the placeholder "$(sourceName)" and aliased msgLogTable, so a
    // caller can swap in a table name later; sourceName "pending" gives "FROM $(pending)
    // msgLogTable". Heartbeats and test requests are left out, and filter must not be null, since
    // its length is read.
    return "SELECT " + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE]
        + ", " + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS]
        + ", " + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP] + " FROM $("
        + sourceName + ")" + ' ' + TABLE_NAME_ALIAS + ' '
        + makeWHERE(
            new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME], 
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE],
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE] },
            new String[] { (FILTER_BY_CONNECTION_NAME)?(" = "):(null), " <> ", " <> "},
            new String[] { Database.inquote(connectionName.getName()), 
                Database.inquote(ELT.MSGTYPE_HEARTBEAT),
                Database.inquote(ELT.MSGTYPE_TEST_REQUEST) })
        + ((filter.length() > 0) ? (" AND (" + filter.toString() + ')') : "") +
        ((appliedFilter != null && appliedFilter.length() > 0)?" AND ("+appliedFilter+")":"")
        + " ORDER BY "
        + TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID] + " ASC";
  }

  /**
   * Used when publishing top-level messages.
   * <p>
   * Combines the pending log and the main log with a full join on the message id, preferring
   * the pending log's values, and optionally appends the rows of a third table.
   * </p>
   * 
   * @param messagesTableName Full name of main messages table
   * @param pendingLogTable Full name of pending logs table
   * @param storageTable3 
   * @param connectionName
   * @param filter
   * @param appliedFilter
   * @param extraFields
   * @param maxMessageCount
   * @return QueryToReadMessagesTemplate
   */
  public String buildQueryToReadPublishedMessagesExcludingReleasedPending(
      String messagesTableName, String pendingLogTable, String storageTable3,
      ELTConnectionName connectionName, String filter, String appliedFilter,
      IExtraField[] extraFields, int maxMessageCount) {
    // Full-joins the filtered rows of the pending log (P) and the main log (O) on message id. Each
    // common column and extra alias takes the pending log's value through COALESCE and falls back
    // to the main log's value, so a message in both logs appears once, with the pending content.
    String pendingLogAlias = TABLE_NAME_ALIAS + 'P';
    String outLogAlias = TABLE_NAME_ALIAS + 'O';

    // The uniform id is carried through every layer because the final ORDER BY needs it, but the
    // outermost SELECT returns only the first three columns and the extra aliases.
    final String[] commonColumns = {
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID]
    };

    // The same WHERE text is used inside both subqueries and in the optional third-table branch,
    // so all three sources are filtered alike.
    String whereClause =
        buildWhereClauseForReadPublishedMessagesQuery(connectionName, filter, appliedFilter);

    String packetIdentifierColumn = TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID];

    StringBuilder sb = new StringBuilder();

    // Produces, for example, " COALESCE(msgLogTableP.Message, msgLogTableO.Message) Message",
    // which keeps the column's own name as its alias for the outer query.
    for (int fieldNum = 0; fieldNum < commonColumns.length; fieldNum++) {
      sb.append(((fieldNum > 0) ? ", " : "")).append(" COALESCE(").append(pendingLogAlias)
        .append('.').append(commonColumns[fieldNum]).append(", ").append(outLogAlias).append('.')
        .append(commonColumns[fieldNum]).append(") ").append(commonColumns[fieldNum]);
    }

    // Extra fields join by alias only, so both subqueries must produce each alias through their
    // select expressions, which they do below.
    if (extraFields != null) {
      for (IExtraField ef : extraFields) {
        String alias = ef.getFieldAlias();
        sb.append(", ").append(" COALESCE(").append(pendingLogAlias).append('.').append(alias)
          .append(", ").append(outLogAlias).append('.').append(alias).append(") ").append(alias);
      }
    }

    String recordAttributes = sb.toString(); // record attributes to return

    sb.setLength(0);
    // Each subquery also selects the message id column, which the join condition compares; it is
    // not among the COALESCE columns and so is not returned.
    sb.append("(SELECT "); // subquery to select apps messages from pending messages table
    for (String commonColumn : commonColumns) {
      sb.append(commonColumn).append(", ");
    }
    sb.append(packetIdentifierColumn);

    if (extraFields != null) {
      for (IExtraField extraField : extraFields) {
        sb.append(", ").append(extraField.getFieldExpression());
      }
    }
    sb.append(" FROM ").append(pendingLogTable).append(' ').append(TABLE_NAME_ALIAS).append(' ')
    .append(whereClause).append(") AS ").append(pendingLogAlias);

    String pendingLogSubquery = sb.toString();

    sb.setLength(0);
    sb.append("(SELECT "); // subquery to select apps messages from main messages table
    for (String commonColumn : commonColumns) {
      sb.append(commonColumn).append(", ");
    }
    sb.append(packetIdentifierColumn);

    if (extraFields != null) {
      for (IExtraField extraField : extraFields) {
        sb.append(", ").append(extraField.getFieldExpression());
      }
    }

    sb.append(" FROM ").append(messagesTableName).append(' ').append(TABLE_NAME_ALIAS).append(' ')
    .append(whereClause).append(") AS ").append(outLogAlias);

    String mainLogSubquery = sb.toString();

    // The outer SELECT reads from the derived table aliased msgLogTable, built from the full join
    // and, when given, the third table.
    sb.setLength(0);
    sb.append("SELECT ");

    // Stops before the last common column, leaving the uniform id out of the result while still
    // ordering by it.
    for (int fieldNum = 0; fieldNum < commonColumns.length - 1; fieldNum++) {
      sb.append(((fieldNum > 0) ? ", " : "")).append(commonColumns[fieldNum]);
    }

    if (extraFields != null) {
      for (IExtraField extraField : extraFields) {
        sb.append(", ").append(extraField.getFieldAlias());
      }
    }

    sb.append(" FROM ( ");
    // The database behaviour writes the full join in its own dialect from the select list, the two
    // subqueries, the ON condition and the pending log's message id column.
    sb.append(db_.getBehaviour().createFullJoinQuery(  
        recordAttributes, 
        pendingLogSubquery,
        mainLogSubquery, 
        pendingLogAlias + '.' + packetIdentifierColumn + ' ' + '=' + ' ' +
        outLogAlias + '.' + packetIdentifierColumn,
        pendingLogAlias + '.' + packetIdentifierColumn 
        ));

    // A third table is appended with UNION ALL without joining, so its rows are added as they are,
    // even when their message ids also appear in the joined logs.
    if (storageTable3 != null) {
      String storageMessagesBackup = storageTable3; 
      sb.append(" UNION ALL SELECT ");
      for (int fieldNum = 0; fieldNum < commonColumns.length; fieldNum++) {
        sb.append(((fieldNum > 0) ? ", " : "")).append(commonColumns[fieldNum]);
      }
      if (extraFields != null) {
        for (IExtraField extraField : extraFields) {
          sb.append(", ").append(extraField.getFieldExpression());
        }
      }
      sb.append(" FROM ").append(storageMessagesBackup).append(" ").append(TABLE_NAME_ALIAS)
          .append(" ").append(whereClause);
    }

    sb.append(" ) AS ").append(TABLE_NAME_ALIAS);

    sb.append(" ORDER BY ")
    .append(
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID])
        .append(" ASC");

    final String query = sb.toString();

    // A positive maxMessageCount lets the database behaviour limit the rows in its own dialect;
    // zero or less returns every row.
    return maxMessageCount > 0 ?
        db_.getBehaviour().adjustSelectToRowLimit(query, maxMessageCount) : query;
  }

  /**
   * Without a pending log, each message id keeps only the row with its lowest sequence number: the
   * inner SELECT groups the filtered rows by message id, and the join keeps the main-log row
   * matching that minimum. For example, message id 42 logged with sequence numbers 7 and 12
   * returns only the row with 7.
   */
  public String buildQueryToReadPublishedMessagesExcludingReleasedPending(
      String messagesTableName, String storageTable3, ELTConnectionName connectionName,
      String filter, String appliedFilter,
      IExtraField[] extraFields, int maxMessageCount) {

    String[] commonColumns = {
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID]
    };

    String whereClause =
        buildWhereClauseForReadPublishedMessagesQuery(connectionName, filter, appliedFilter);

    final String packetIdentifierColumn = TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_ID];
    final String sequenceNumberColumn = TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_SEQNUM];
    final String connectionNameColumn = TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME];

    // With a sequence column named SeqNum, the per-id minimum is exposed as MinSeqNum under the
    // subquery alias msgLogTable2.
    final String minSequenceNumberAlias = "Min" + sequenceNumberColumn;
    final String mainMessageLogAlias = TABLE_NAME_ALIAS;
    final String minSequenceNumberAppMessageLogAlias = TABLE_NAME_ALIAS + '2';

    StringBuilder sb = new StringBuilder("SELECT ");

    // The uniform id is again selected inside but left out of the outer columns, being used only
    // for ordering.
    for (int fieldNum = 0; fieldNum < commonColumns.length - 1; fieldNum++) {
      sb.append(((fieldNum > 0) ? ", " : "")).append(commonColumns[fieldNum]);
    }

    if (extraFields != null) {
      for (IExtraField extraField : extraFields) {
        sb.append(", ").append(extraField.getFieldAlias());
      }
    }

    sb.append(" FROM ( ");
    sb.append("SELECT ");

    for (int fieldNum = 0; fieldNum < commonColumns.length; fieldNum++) {
      sb.append(((fieldNum > 0) ? ", " : "")).append(commonColumns[fieldNum]);
    }

    if (extraFields != null) {
      for (IExtraField extraField : extraFields) {
        sb.append(", ").append(extraField.getFieldExpression());
      }
    }

    sb.append(" FROM ").append(messagesTableName).append(' ').append(mainMessageLogAlias);

    sb.append(" INNER JOIN ");
    sb.append(" (SELECT ").append(packetIdentifierColumn).append(", MIN(")
      .append(sequenceNumberColumn).append(") ").append(minSequenceNumberAlias);
    sb.append(" FROM ").append(messagesTableName).append(' ').append(TABLE_NAME_ALIAS)
    .append(whereClause);
    // Grouping by message id alone gives one minimum per id across everything that passes the
    // WHERE clause.
    sb.append(" GROUP BY ").append(packetIdentifierColumn);
    sb.append(" ) AS ").append(minSequenceNumberAppMessageLogAlias);
    sb.append(" ON ").append(mainMessageLogAlias).append('.').append(sequenceNumberColumn)
    .append(" = ").append(minSequenceNumberAppMessageLogAlias).append('.')
    .append(minSequenceNumberAlias);
    sb.append(" AND ").append(mainMessageLogAlias).append('.').append(packetIdentifierColumn)
    .append(" = ").append(minSequenceNumberAppMessageLogAlias).append('.')
    .append(packetIdentifierColumn);

    // The connection condition is added to the join's ON clause, restricting the main-log side of
    // the join to this connection.
    if (FILTER_BY_CONNECTION_NAME) {
      // tbl_name.connection_name = 'connection_1'
      sb.append(" AND ").append(mainMessageLogAlias).append('.').append(connectionNameColumn)
        .append(" = ").append(Database.inquote(connectionName.getName()));
    }

    // The third table's rows are appended as they are, without the lowest-sequence rule.
    if (storageTable3 != null) {
      String storageMessagesBackup = storageTable3;
      sb.append(" UNION ALL SELECT ");
      for (int fieldNum = 0; fieldNum < commonColumns.length; fieldNum++) {
        sb.append(((fieldNum > 0) ? ", " : "")).append(commonColumns[fieldNum]);
      }
      if (extraFields != null) {
        for (IExtraField extraField : extraFields) {
          sb.append(", ").append(extraField.getFieldExpression());
        }
      }
      sb.append(" FROM ").append(storageMessagesBackup).append(" ").append(TABLE_NAME_ALIAS)
          .append(" ").append(whereClause);
    }

    sb.append(" ) AS ").append(TABLE_NAME_ALIAS);

    sb.append(" ORDER BY ")
    .append(
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID])
        .append(" ASC");

    final String query = sb.toString();

    return maxMessageCount > 0 ?
        db_.getBehaviour().adjustSelectToRowLimit(query, maxMessageCount) : query;
  }

  /**
   * Reads the same columns from several tables and concatenates them with UNION ALL before sorting
   * by uniform id. Duplicates across tables are kept, and each table gets the same WHERE clause.
   */
  public String buildQueryToReadPublishedMessages(
      String[] tables, ELTConnectionName connectionName, String filter, String appliedFilter,
      IExtraField[] extraFields, int maxMessageCount) {
    String[] commonColumns = {
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_NON_METADATA_FIELDS],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP],
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID]
    };

    String whereClause =
        buildWhereClauseForReadPublishedMessagesQuery(connectionName, filter, appliedFilter);

    StringBuilder sb = new StringBuilder("SELECT ");

    for (int fieldNum = 0; fieldNum < commonColumns.length - 1; fieldNum++) {
      sb.append(((fieldNum > 0) ? ", " : "")).append(commonColumns[fieldNum]);
    }

    if (extraFields != null) {
      for (IExtraField extraField : extraFields) {
        sb.append(", ").append(extraField.getFieldAlias());
      }
    }

    sb.append(" FROM ( ");

    for (int tableNum = 0; tableNum < tables.length; tableNum++) {
      if (tableNum > 0)
        sb.append(" UNION ALL ");

      sb.append(" SELECT ");
      for (int fieldNum = 0; fieldNum < commonColumns.length; fieldNum++) {
        sb.append(((fieldNum > 0) ? ", " : "")).append(commonColumns[fieldNum]);
      }

      if (extraFields != null) {
        for (IExtraField extraField : extraFields) {
          sb.append(", ").append(extraField.getFieldExpression());
        }
      }

      // Two spaces are written before the alias, and the WHERE text follows it directly with
      // nothing added between them.
      sb.append(" FROM ").append(tables[tableNum]).append(" ").append(" ").append(TABLE_NAME_ALIAS).append(whereClause);
    }

    sb.append(" ) AS ").append(TABLE_NAME_ALIAS);

    sb.append(" ORDER BY ")
    .append(
        TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_UNIFORM_ID])
        .append(" ASC");

    final String query = sb.toString();

    // The row limit is applied to the whole union, after sorting, not to each table.
    return maxMessageCount > 0 ?
        db_.getBehaviour().adjustSelectToRowLimit(query, maxMessageCount) : query;
  }  
  
  /**
   * Shared WHERE text for the published-messages queries: connection (when filtering is on), no
   * heartbeats, no test requests, then the filter and the optional applied filter, each
   * parenthesized. filter must not be null; an empty one adds nothing.
   */
  protected static String buildWhereClauseForReadPublishedMessagesQuery(
      ELTConnectionName connectionName, String filter, String appliedFilter) {
    return
        makeWHERE(
            new String[] { TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_CONNECTION_NAME],
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE],
                TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE] },
                new String[] { (FILTER_BY_CONNECTION_NAME)?(" = "):null, " <> ", " <> " },
                new String[] { Database.inquote(connectionName.getName()),
                    Database.inquote(ELT.MSGTYPE_HEARTBEAT),
                    Database.inquote(ELT.MSGTYPE_TEST_REQUEST) }) +
                    ((filter.length() > 0) ? (" AND (" + filter.toString() + ')') : "") +
                    ((appliedFilter != null && appliedFilter.length() > 0)?" AND ("+appliedFilter+")":"");
  }
  
  /**
   * Runs any update on a new plain statement and returns the driver's affected-row count.
   */
  public int executeUpdate(String query) throws SQLException {
    Statement stmt = connection_.createStatement();
    int numberOfRows = db_.executeUpdate(stmt, query);
    stmt.close();
    return numberOfRows;
  }

  /**
   * Returns the first column of the first row, or defValue when there is no row or the value is
   * NULL. For example, MAX over no matching rows gives NULL, so the default comes back.
   */
  protected int executeQuery(final String query, final int defValue) throws SQLException {
    int returnValue = defValue;
    Statement stmt = connection_.createStatement();
    ResultSet rs =  db_.executeQuery(stmt, query);
    if (rs.next()) {
      final int value = rs.getInt(1);
      if (!rs.wasNull()) {
        returnValue = value;
      }
    }
    rs.close();
    stmt.close();

    return returnValue;
  }

  /**
   * Does nothing but ensure an empty container when the owning facility is inactive. Otherwise it
   * counts the rows, records that count as the amount that could have been retrieved, then
   * converts rows until the requested amount (when positive) or all counted rows have been added.
   */
  public void executeQuery(String query, String appProtocolVersion, ELTQueryResultsHolder result)
      throws SQLException {

    if (parentMessageLogFacility_.isActive()) {
      if (ELTMessageLogFacility.isInDebugMode()) {
        ELTSystem.getLogFacility().debug().write("+++Reading messages...");
      }
      Statement stmt = createStatement();

      if (ELTMessageLogFacility.isInDebugMode()) {
        ELTSystem.getLogFacility().debug().write(query);
      }
      ResultSet rs = stmt.executeQuery(query);
      if (ELTMessageLogFacility.isInDebugMode()) {
        ELTSystem.getLogFacility().debug().write("...results: ");
      }

      // countResultRows leaves the cursor before the first row, so the loop below still starts at
      // the beginning.
      int numOfFoundMessages = countResultRows(rs, query);
      result.setAmountThatCouldHaveBeenRetrieved(numOfFoundMessages);

      // A positive requested amount replaces the found count as the stopping point; for example,
      // 10 found and 3 requested stops after 3 messages.
      if (result.getAmountRequestedToRetrieve() > 0) {
        numOfFoundMessages = result.getAmountRequestedToRetrieve();
      }

      // An existing container is kept, so messages from several calls can collect in one holder.
      if (null == result.getResultContainer()) {
        result.setResultContainer(new Vector(numOfFoundMessages));
      }

      int numOfRetrievedMessages = 0;

      // rs.next() runs before the count test, so the cursor moves on once more after the limit is
      // reached.
      while (rs.next() && (numOfRetrievedMessages != numOfFoundMessages)) {
        ELTMessage msg =
            convertStringToMessage(getString(rs, 1), getString(rs, 2), rs.getString(3), appProtocolVersion);
        // Rows that convert to null are skipped and do not count toward the limit.
        if (null != msg) {
          result.add(msg);
          ++numOfRetrievedMessages;
        }
      }

      result.setAmountRetrieved(numOfRetrievedMessages);

      rs.close();
      stmt.close();
    }

    // ensure ResultContainer is always non-null
    if (null == result.getResultContainer()) {
      result.setResultContainer(new Vector());
    }
  }

  /**
   * Runs the queries, collecting the messages by message id and the values of the
   * extra columns.
   * @param queries
   * @param appProtocolVersion
   * @param fieldValues
   * @param messages
   * @throws SQLException
   */
  public void executeFieldValuesRetrievedQuery(String[] queries, String appProtocolVersion,
      Set<String> fieldValues, IntToObjectHashMap<ELTMessage> messages) throws SQLException {

    // Column 4 holds the message id, matching the order of messageReadFields in
    // buildQueryToReadFieldValues. Columns 5 onward hold the extra field values that are
    // collected.
    final int nonmetafieldsTableIndex = 4;
    if (parentMessageLogFacility_.isActive()) {
      if (ELTMessageLogFacility.isInDebugMode()) {
        ELTSystem.getLogFacility().debug().write("+++Reading message Ids...");
      }

      // One statement runs all queries in turn; each result set is closed before the next query
      // runs on it.
      Statement stmt = createStatement();
      if (ELTMessageLogFacility.isInDebugMode()) {
        for (String query : queries) {
          ELTSystem.getLogFacility().debug().write(query);
        }
      }
      // Rows from every query go into the same map and set, so later queries add to the results of
      // earlier ones.
      for (String query : queries) {
        ResultSet rs = stmt.executeQuery(query);
        if (ELTMessageLogFacility.isInDebugMode()) {
          ELTSystem.getLogFacility().debug().write("...results: ");
        }

        while (rs.next()) {
          final int columnsNumber = rs.getMetaData().getColumnCount();
          final int messageId = rs.getInt(nonmetafieldsTableIndex);
          // A message id already in the map is not parsed again, so a message matched by several
          // queries is converted only once, while its field values are still collected each time.
          if (!messages.containsKey(messageId)) {
            final ELTMessage msg =
              convertStringToMessage(
                  rs.getString(1),
                  rs.getString(2),
                  rs.getString(3),
                  appProtocolVersion);
            if (msg != null) {
              messages.put(messageId, msg);
            }
          }
          // fieldIndex counts from 4 and reads column fieldIndex + 1, so with 6 columns it reads
          // columns 5 and 6. Empty values and the text "NULL" in any letter case are skipped.
          for (int fieldIndex = nonmetafieldsTableIndex; fieldIndex < columnsNumber; fieldIndex++) {
            final String value = getString(rs, fieldIndex + 1);
            if (value != null && value.length() > 0 && !"NULL".equalsIgnoreCase(value)) {
              fieldValues.add(value);
            }
          }
        }
        rs.close();
      }
      stmt.close();
    }
  }

  /**
   * Opens all queries first, each on its own statement so their result sets stay open together,
   * and sums their row counts for the holder. It then reads them in order, sorts the combined
   * messages by timestamp and connection message id, and appends them to the holder.
   */
  public void executeMultipleQueries(String[] queries, String appProtocolVersion,
      ELTQueryResultsHolder result)
      throws SQLException {

    if (parentMessageLogFacility_.isActive()) {
      if (ELTMessageLogFacility.isInDebugMode()) {
        ELTSystem.getLogFacility().debug().write("+++Reading messages...");
      }
      MessageQueryResultSet[] rsSets = new MessageQueryResultSet[queries.length];

      int totalMaxAmountOfMessagesFound = 0;
      // Queries are executed from last to first; a failing query is logged with its text and
      // rethrown, and the statements already opened stay open.
      for(int queryNumber = queries.length - 1; queryNumber >= 0; queryNumber--) {
        if (ELTMessageLogFacility.isInDebugMode()) {
          ELTSystem.getLogFacility().debug().write(queries[queryNumber]);
        }
        rsSets[queryNumber] = new MessageQueryResultSet();
        rsSets[queryNumber].stmt_ = createStatement();
        try {
          rsSets[queryNumber].rs_ = rsSets[queryNumber].stmt_.executeQuery(queries[queryNumber]);
        } catch (SQLException sqle) {
          ELTSystem.getLogFacility().error().write("Statement failed: "+queries[queryNumber]);
          ELTSystem.getLogFacility().error().write(sqle);
          throw sqle;
        }
        // Counting uses the same scroll-or-COUNT(*) logic as executeQuery, leaving each cursor
        // before its first row.
        final int numOfFoundMessages = countResultRows(rsSets[queryNumber].rs_, queries[queryNumber]);

        totalMaxAmountOfMessagesFound += numOfFoundMessages;
      }
      result.setAmountThatCouldHaveBeenRetrieved(totalMaxAmountOfMessagesFound);

      // Here the requested amount only sizes the vectors; every row of every result set is read
      // below.
      if (result.getAmountRequestedToRetrieve() > 0) {
        totalMaxAmountOfMessagesFound = result.getAmountRequestedToRetrieve();
      }

      if (result.getResultContainer() == null) {
        result.setResultContainer(new Vector(totalMaxAmountOfMessagesFound));
      }

      if (ELTMessageLogFacility.isInDebugMode()) {
        ELTSystem.getLogFacility().debug().write("...results: ");
      }

      try {
        // Messages collect in a local vector first so they can be sorted as a whole before being
        // added to the holder's container.
        Vector v = new Vector(totalMaxAmountOfMessagesFound);

        int queryCounter = 0;
        // Each result set and its statement are closed as soon as they are read, and the slot is
        // cleared.
        for (int rsCount = rsSets.length; queryCounter < rsCount; queryCounter++) {
          ResultSet rs = rsSets[queryCounter].rs_;
          while (rs.next()) {
            v.add(convertStringToMessage(getString(rs, 1), getString(rs, 2), rs.getString(3), appProtocolVersion));
          }
          rs.close();
          rsSets[queryCounter].stmt_.close();
          rsSets[queryCounter] = null;
        }

        // The same vector is passed as source and target, so the messages are sorted by timestamp
        // and connection message id in one list.
        ELTLogFacilityUtil.sortMessagesByTimestampeAndConnectionMessageId(v, v);
        result.getResultContainer().addAll(v);
        result.setAmountRetrieved(v.size());
      } catch (Throwable t) {
        // SQLException and RuntimeException are rethrown as they are after logging; anything else
        // is wrapped in a RuntimeException.
        ELTSystem.getLogFacility().error().write(t);
        if (t instanceof SQLException)
          throw ((SQLException) t);
        else if (t instanceof RuntimeException)
          throw ((RuntimeException) t);
        else
          throw new RuntimeException(t);
      }
    }
  }

  /**
   * Keeps a statement with its open result set so both can be closed together once the rows are
   * read.
   */
  private static class MessageQueryResultSet {
    public Statement stmt_;
    public ResultSet rs_;
    public MessageQueryResultSet() {

    }
  }

  /**
   * Returns every row as an Object array with the driver's own value types; readMessagesInBatches,
   * for example, gets BigDecimal or Integer aggregates this way.
   */
  public Object[][] executeAdvancedQuery(String query)
  throws SQLException {

    Statement stmt = connection_.createStatement();
    ResultSet rs = db_.executeQuery(stmt, query);

    List<List<Object>> returnedValues = new ArrayList<List<Object>>();

    // -1 means the driver could not report a column count.
    int maxColumnCount = -1;
    try {
      maxColumnCount = rs.getMetaData().getColumnCount();
    } catch (Exception e) {
      ELTSystem.getLogFacility().warning().write(0, " this JDBC driver does not support result set meta data functions.");
    }

    while (rs.next()) {
      List<Object> rowValues = new ArrayList<Object>();
      // Without a column count, columns are read by increasing index until getObject throws, and
      // the exception ends the row; for a three-column row, indexes 1 to 3 are read and index 4
      // stops the loop.
      if (maxColumnCount < 0) {
        // column count unknown: read columns until the driver fails
        int index = 1;
        while (true) {
          Object value = null;
          try {
            value = rs.getObject(index++);
          } catch (Exception e) {
            break;
          }
          rowValues.add(value);
        }
      } else {
        for (int i = 0; i < maxColumnCount; i++) {
          rowValues.add(rs.getObject(i + 1));
        }
      }

      returnedValues.add(rowValues);
    }

    rs.close();
    stmt.close();

    // The row lists are copied into arrays one by one; a row keeps as many entries as it had
    // values.
    Object[][] returnValue = new Object[returnedValues.size()][];

    for (int idx1 = returnValue.length - 1; idx1 >= 0; idx1--) {
      List<Object> rowValues = returnedValues.get(idx1);
      returnValue[idx1] = new Object[rowValues.size()];
      for (int idx2 = returnValue[idx1].length - 1; idx2 >= 0; idx2--) {
        returnValue[idx1][idx2] = rowValues.get(idx2);
      }
    }

    return returnValue;
  }

  /**
   * Fetch size 0 leaves the choice of row batching to the driver.
   */
  protected final Statement createStatement() throws SQLException {
    return createStatement(0, false);
  }

  /**
   * The first failure of setFetchSize turns the call off for all later statements, and the
   * statement is returned anyway.
   */
  public Statement createStatement(int fetchSize, boolean updatable) throws SQLException {
    Statement stmt = createDefaultStatement(updatable);
    if(fetchSizeSupported) {
      try {
        stmt.setFetchSize(fetchSize);
      } catch (Throwable e) {
        fetchSizeSupported = false;
      }
    }
    return stmt;
  }

  /**
   * The updatable flag is not used by this default; subclasses can override this to act on it.
   */
  protected Statement createDefaultStatement(boolean updatable) throws SQLException {
    return createDefaultStatement();
  }

  /**
   * Asks for a scroll-insensitive, read-only statement while both flags hold, so that
   * countResultRows can use last() and beforeFirst(). Any failure falls back to a plain statement.
   */
  protected Statement createDefaultStatement() throws SQLException {
    int resultSetType = scrollableResultSetSupported ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY;
    int resultSetConcurrency  = ResultSet.CONCUR_READ_ONLY;
    Statement stmt;
    try {
      stmt = (scrollableResultSetSupported && updatableResultSetSupported) ?
          connection_.createStatement(resultSetType, resultSetConcurrency) :
          connection_.createStatement();
    } catch (Throwable e) {
      // The pattern is compiled before the scroll flag goes false, so countResultRows' COUNT(*)
      // path never sees a null pattern.
      compileSelectFromPattern();
      scrollableResultSetSupported = false;
      updatableResultSetSupported = false;
      stmt = connection_.createStatement();
    }
    return stmt;
  }


  /**
   * One "?" per field, in the given order; for example, fields {A, B, C} give an INSERT INTO this
   * table with three placeholders.
   */
  protected PreparedStatement createPreparedStatement(String[] fields) throws SQLException {
    String[] insertParams = new String[fields.length];
    Arrays.fill(insertParams, "?");
    return connection_.prepareStatement(makeINSERT_INTO(fields, insertParams));
  }

  /**
   * Binds one full row in column order. Parameters 1 to 8 come from the message and the
   * connection, parameters 9 to n from separateColumnMetadatas entries 8 onward, and the last
   * three are PrevSeqNum, Message and NonMetadataFields. isIgnoreWireMsg writes the text
   * "empty_clob()" as the Message parameter instead of the wire text.
   */
  protected void fillWriteMsgPreparedStmt(PreparedStatement pStmt,
      IELTConnectionConfig connectionConfig, ELTMessage im, int prevSeqNumStdHdr,
      boolean sentByELT, String wireMessage, String msgTimestamp, String nonMetaDataFields,
      boolean isIgnoreWireMsg)
      throws SQLException {
    int parameterIndex = 1;
    // required 'internal' fields, in the order of TBL_MESSAGELOG_REQUIRED_FIELDNAMES
    pStmt.setString(parameterIndex++, connectionConfig.getConnectionName().getName());
    pStmt.setInt(parameterIndex++, im.msgSeqNum());
    pStmt.setInt(parameterIndex++, im.connectionMsgId());
    pStmt.setString(parameterIndex++, msgTimestamp);
    pStmt.setString(parameterIndex++, Database.booleanToString(!sentByELT));
    pStmt.setString(parameterIndex++, im.msgType());
    pStmt.setString(parameterIndex++, Database.booleanToString(im.isPossibleDup()));
    pStmt.setString(parameterIndex++, Database.booleanToString(im.isOutOfSequence()));

    // The message's time precision schema, when there is one, chooses the sub-second precision for
    // date and time values per tag.
    IFieldsTimePrecisionSchema timePrecisionSchema = ELTEngineUtil.getTimePrecisionSchema(im);
    int columnIndex;
    // Entry i is bound at parameter i + 1, so entry 8, the original connection name, lands at
    // parameter 9, right after the eight values bound above.
    for (columnIndex = 8; columnIndex < separateColumnMetadatas.length; columnIndex++) {
      final int tag = separateColumnMetadatas[columnIndex].getTag();
      ELTValue value = im.getFieldValueIfSet(tag);
      // An unset tag is bound as an empty value of the column's type, so every column still gets a
      // parameter.
      if (value == null) {
        value = new ELTValue(separateColumnMetadatas[columnIndex].getType());
      }
      
      // Only time-only and time values use the schema's precision for their tag; all other values,
      // and every value when there is no schema, use the connection's precision.
      SubSecondPrecision subSecondPrecision = (timePrecisionSchema != null && 
            (Value.isTypeRepresentedAsTimeOnly(value.type()) || Value.isTypeRepresentedAsTime(value.type())))?  
          timePrecisionSchema.getTimePrecisionByTag(tag):connectionConfig.getSubSecondPrecision();
      
      SQLdb.fillPreparedStatementSlot(pStmt, columnIndex + 1, value, sqlTypes[columnIndex],
          sqlPrecisions[columnIndex], subSecondPrecision, separateColumnMetadatas[columnIndex].getIdentifier()); 
    }
    // After the loop, columnIndex equals the entry count; with 11 entries the last three values go
    // to parameters 12, 13 and 14.
    columnIndex++;
    pStmt.setInt(columnIndex, prevSeqNumStdHdr);
    columnIndex++;
    pStmt.setString(columnIndex, (isIgnoreWireMsg) ? "empty_clob()" : wireMessage);
    columnIndex++;
    pStmt.setString(columnIndex, nonMetaDataFields);

  }

  /**
   * Counts the rows of a result and leaves its cursor before the first row. With scrolling, it
   * uses last() and getRow(); otherwise it rewrites the query into a COUNT(*) query and runs it.
   */
  private int countResultRows(ResultSet rs, String query) throws SQLException {
    int rowsNumber = 0;
    if (scrollableResultSetSupported) {
      try {
        // last() returns false on an empty result, which leaves the count at 0 without moving the
        // cursor back.
        if (rs.last()) {
          rowsNumber = rs.getRow();
          rs.beforeFirst();
        }
        return rowsNumber;
      } catch (Throwable t) {
        // in case JDBC driver supports TYPE_FORWARD_ONLY result sets only
        // the rows are counted with a separate COUNT(*) query
        compileSelectFromPattern();
        scrollableResultSetSupported = false;
      }
    }

    // Fallback path: the count comes from a second query on a new statement, not from the result
    // set itself.
    Statement stmt = connection_.createStatement();
    // The greedy pattern replaces everything from "SELECT " up to the last " FROM" on a line; for
    // example, "SELECT a, b FROM t WHERE x=1 ORDER BY a" becomes "SELECT COUNT(*) FROM t WHERE x=1
    // " after the ORDER BY is cut.
    query = SelectFromPattern_.matcher(query).replaceAll(SELECT_COUNT_PREFIX);
    // Everything from "ORDER BY" on is cut.
    int userDefinedOrderByPos = query.indexOf("ORDER BY");
    if (userDefinedOrderByPos != -1)
      query = query.substring(0, userDefinedOrderByPos);
    ResultSet countRs = stmt.executeQuery(query);
    // Counts from all returned rows are summed, so a query yielding several count rows gives their
    // total.
    while (countRs.next()) {
      rowsNumber += countRs.getInt(1);
    }
    stmt.close();
    return rowsNumber;
  }

  /**
   * Columns 1 and 2 of message rows are read through this method, while column 3 is read with
   * rs.getString directly.
   */
  public String getString(ResultSet rs, int pos) throws SQLException {
    return rs.getString(pos);
  }

  /**
   * message must not be null. The stored text gets a trailing delimiter when it lacks one, is
   * parsed with the shared helper, and then has the non-metadata fields applied. A non-empty
   * appProtocolVersion replaces the message's own version.
   */
  public ELTMessage convertStringToMessage(String message, String unwrappedFieldsValues, String timestmp, String appProtocolVersion) {
    if (!message.endsWith(ELT.DELIMITER)) {
      message = message.concat(ELT.DELIMITER);
    }
    ELTMessage m = null;
    try {
      m = indexedLogHelper.readFromString(message, appProtocolVersion);
      indexedLogHelper.setNonMetadataFields(m, unwrappedFieldsValues);
      if (null != appProtocolVersion && appProtocolVersion.length() > 0) {
        m.setAppProtocolVersion(appProtocolVersion);
      }
    } catch (Exception e) {
      ELTSystem.getLogFacility().error().write(0, 
          new Object[] {
          "Cannot parse message from DB. Wire message: [",
          message,
          "]. Non metadata fields: [",
          unwrappedFieldsValues,
          "]. Reason: ",
          e});
      // A parse failure is logged with both stored texts and rethrown, as it is when it is a
      // RuntimeException or wrapped in an IllegalStateException otherwise, so one bad row stops
      // the whole read.
      throw (e instanceof RuntimeException) ? (RuntimeException) e : new IllegalStateException(e);
    } 
    if (m != null) {
     // The column's timestamp string is put into field 16582, and its parsed nanoseconds go into
     // the value of field 16577, so the message carries the time it was logged with.
     m.setFieldValue(16582, timestmp);
      try {
        ELTValue timestampValue = m.getFieldValue(16577);
        // A timestamp that cannot be parsed is logged and leaves field 16577 as parsed from the
        // text; the message is still returned.
        timestampValue.setNanosSinceEpoch(ELTMessageLogFacility.parseNanosSinceEpoch(timestmp));
      } catch (ParseException pe) {
        ELTSystem.getLogFacility().error().write(new Object[] {"Failed to set ELT.fieldTimestamp on msg read from DB, timeStmp = ", timestmp});
      }

      if (ELTMessageLogFacility.isInDebugMode())
        ELTSystem.getLogFacility().debug().write(new Object[] {
          "+++ message: ",
          message});
    }
    return m;
  }

  /**
   * Builds a parenthesized time range for the timestamp column. A bound of 0 or less is left out,
   * and with neither bound the result is null instead of an empty condition; for example, only
   * endTime gives "(Timestamp <= '...')".
   */
  public static String createTimeConditionSubclause(final long startTime, final long endTime) {
    String timestampColumnName = TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_TIMESTMP];
    String innerCondition = "";
    if (startTime > 0) {
      innerCondition += (timestampColumnName + " >= " + Database.inquote(formatTimestamp(startTime)));
    }
    if (endTime > 0) {
      innerCondition += ((innerCondition.isEmpty()) ? "" : " AND ");
      innerCondition += (timestampColumnName + " <= " + Database.inquote(formatTimestamp(endTime)));

    }
    return innerCondition.trim().isEmpty() ? null : '(' + innerCondition + ')';

  }

  /**
   * Accepts execution reports whose tag-32 column holds a value above 0.
   */
  public static String createFillsOnlySubclause() {
    final String msgTypeColName = TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE];
    String qtyField = ELTUtilityFunctions.getFieldByTag(32);
    return '(' +  msgTypeColName + " = " + Database.inquote(ELT.MSGTYPE_EXECUTION_REPORT)  + ')'
      + " AND " +  '(' + qtyField + " > " + "0)";
  }

  /**
   * Starts from the same execution-report test; with considerNotA, it also requires that the fill
   * is active according to the given export tables.
   */
  public static String createFillsOnlySubclause(final String[] exportTables,
                                                final boolean considerNotA) {
    final String msgTypeColName = TBL_MESSAGELOG_REQUIRED_FIELDNAMES[COL_MESSAGELOG_MESSAGE_TYPE];
    final String qtyField = ELTUtilityFunctions.getFieldByTag(32);

    StringBuilder result = new StringBuilder();
    result.append('(').append(msgTypeColName).append(" = ")
      .append(Database.inquote(ELT.MSGTYPE_EXECUTION_REPORT)).append(')')
      .append(" AND ")
      .append('(').append(qtyField).append(" > ")
      .append("0)");

    if (considerNotA) {
      result.append(" AND ").append(
          createIsActiveFillSubclause(exportTables));
    }

    return result.toString();
  }
  /**
   * Builds a condition accepting only fills that are neither cancel transactions nor
   * trade cancel reports, and that no row of the given tables refers to through its
   * exec ref id.
   *
   * @param exportFillsTables tables searched for rows referring to the fill
   */
   public static String createIsActiveFillSubclause(final String[] exportFillsTables )
   {
     // The four names come from TBL_FINDFILLS_REQUIRED_FIELDNAMES through the COL_FINDFILLS_
     // constants, so they exist only when the protocol has metadata for those tags.
     final String execTransTypeFN = TBL_FINDFILLS_REQUIRED_FIELDNAMES[COL_FINDFILLS_EXEC_TRANS_TYPE];
     final String execTypeFN      = TBL_FINDFILLS_REQUIRED_FIELDNAMES[COL_FINDFILLS_EXEC_TYPE];
     final String execIDFN        = TBL_FINDFILLS_REQUIRED_FIELDNAMES[COL_FINDFILLS_EXEC_ID];
     final String execRefIDFN     = TBL_FINDFILLS_REQUIRED_FIELDNAMES[COL_FINDFILLS_EXEC_REF_ID];

    StringBuilder result = new StringBuilder();
    final String mainTableAlias = TABLE_NAME_ALIAS;
    final String subQueryTableAlias = mainTableAlias+'2';

    // First leaves out cancel transactions and trade-cancel execution types.
    result.append(" NOT ")
          .append("((").append(execTransTypeFN).append(" = ").append(Database.inquote(ELT.EXECTRANSTYPE_CANCEL)).append(')')
          .append(" OR ")
          .append('(').append(execTypeFN).append(" = ").append(Database.inquote(ELT.EXECTYPE_TRADE_CANCEL)).append("))");

   // Each export table adds a correlated NOT EXISTS: a fill is dropped when a row of that table
   // has a non-null exec ref id equal to the outer row's exec id. The outer query must alias the
   // log table as msgLogTable for msgLogTable.<exec id> to resolve, and no tables means no such
   // conditions.
   for (String ft : exportFillsTables) {
       result.append(" AND ")
           .append("NOT EXISTS (SELECT * FROM ").append(ft).append(" AS ").append(subQueryTableAlias)
           .append(" WHERE ")
            .append(subQueryTableAlias).append(".").append(execRefIDFN).append(" IS NOT NULL")
            .append(" AND ")
            .append(mainTableAlias).append(".").append(execIDFN).append(" = ").append(subQueryTableAlias).append(".").append(execRefIDFN)
            .append(")");
    }
   return result.toString();
   }

  /**
   * Dates are written in the same format as other timestamps, through their milliseconds since the
   * epoch.
   */
  private static String formatDate(Date date) {
    return formatTimestamp(date.getTime());
  }

  /**
   * For a numeric column, a value that parses as a BigDecimal is written bare and trimmed, so "
   * 12.50 " becomes 12.50. Anything else, including text given for a numeric column, is quoted.
   */
  private static String toSqlLiteral(String value, boolean numeric) {
    if (numeric && value != null) {
      try {
        new BigDecimal(value.trim());
        return value.trim();
      } catch (NumberFormatException nfe) {
        // not a number: written as a quoted literal below
      }
    }
    return Database.inquote(value);
  }

  /**
   * Millisecond timestamps and the nanosecond form below both use the facility's formatting, so
   * the built conditions compare text in the same form as the stored column.
   */
  private static String formatTimestamp(long timestamp) {
    return ELTMessageLogFacility.format(timestamp);
  }

  private static String formatNanosTimestamp(long nanosSinceEpoch) {
    return ELTMessageLogFacility.formatNanosSinceEpoch(nanosSinceEpoch);
  }

  /**
   * Rows are never mapped through the superclass's record mechanism; this table always returns
   * null here.
   */
  @Override
  public Object createRecordData(ResultSet rs)
  {
    return null;
  }

  /**
   * Keyword placed between a table name and its alias by the builders that alias the log table as
   * msgLogTable; subclasses can change it.
   */
  protected String sqlAsKeywordForTableAlias() {
    return " AS ";
  }

  // tags of the connection message ids read back by getLastMessageIds
  private static final int[] connectionMessageIdTags = {16595, 16596, 16597, 16598, 16599};
}
