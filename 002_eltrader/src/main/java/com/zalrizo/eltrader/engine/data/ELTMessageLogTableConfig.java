package com.zalrizo.eltrader.engine.data;

import com.zalrizo.eltrader.engine.ELTLogFacilityUtil;
import com.zalrizo.util.AbstractFieldMetaData;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.SQL;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.xml.XMLData;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Configuration of message log table columns and indexes.
 */
public class ELTMessageLogTableConfig
{
    /**
     * The three extra columns always follow the separate columns, in this order;
     * EXTRA_COULUMN_TYPES must stay index-aligned with this array.
     */
    public static final String[]
        EXTRA_COULUMN_NAMES =
        { "PrevSeqNum", "Message", "NonMetadataFields", };
    public static final int[]
        EXTRA_COULUMN_TYPES =
        { ELTMessageLogTable.PREV_SEQNUM_COLUMN_TYPE, ELTMessageLogTable.COMPRESSED_FIELDS_COLUMN_TYPE,
          ELTMessageLogTable.NON_METADATA_FIELDS_COLUMN_TYPE, };

    private XMLData xmlConfig;
    private AbstractFieldMetaData[] separateColumnFmds;
    private String[] fieldNames;
    private String[] fieldTypes;
    private int[] sqlTypes;
    private int[] sqlPrecisions;
    private boolean clobUsed;

    /**
     * Creates new instance of log configuration.
     *
     * @param db  DB where table will reside.
     * @param xmlConfig  XML configuration to use.
     */
    public ELTMessageLogTableConfig(
            SQLdb db,
            XMLData xmlConfig)
    {
        this.xmlConfig = xmlConfig;
        // Separate columns come first in every per-column array built below, so index i means the
        // same column in names, types, SQL types and precisions.
        this.separateColumnFmds = ELTLogFacilityUtil.getSeparateColumnFmds(this.xmlConfig);

        Map separateColumnDatatypes = ELTLogFacilityUtil.getSeparateColumnDatatypes(this.xmlConfig);

        List<String> nameList = new ArrayList<String>();
        List<String> typeList = new ArrayList<String>();

        for (AbstractFieldMetaData fmd : this.separateColumnFmds)
        {
            nameList.add(fmd.getName());
            if (separateColumnDatatypes != null)
            {
                String dbDatatypeByFieldName = (String) separateColumnDatatypes.get(fmd.getName());
                // A datatype configured for the field name wins; otherwise the type is derived
                // from the field metadata for this database.
                typeList.add((dbDatatypeByFieldName != null) ? dbDatatypeByFieldName : ELTLogFacilityUtil.mapValueTypeToSql(db, fmd));
            }
            else
            {
                typeList.add(ELTLogFacilityUtil.mapValueTypeToSql(db, fmd));
            }
        }
        for (int idx = 0; idx < EXTRA_COULUMN_NAMES.length; ++idx)
        {
            nameList.add(EXTRA_COULUMN_NAMES[idx]);
            // Precision 0 is passed because these columns are built without a configured
            // precision.
            typeList.add(ELTLogFacilityUtil.mapValueTypeToSql(db, EXTRA_COULUMN_TYPES[idx], 0));    // extra fields generally do not
        }
        // have precision
        this.fieldNames = nameList.toArray(EmptyArrays.STRING_ARRAY);
        this.fieldTypes = typeList.toArray(EmptyArrays.STRING_ARRAY);
        // Both arrays are sized to match fieldNames and fieldTypes exactly, e.g. 4 separate
        // columns plus 3 extras gives 7 entries.
        this.sqlTypes = new int[separateColumnFmds.length + EXTRA_COULUMN_NAMES.length];
        this.sqlPrecisions = new int[separateColumnFmds.length + EXTRA_COULUMN_NAMES.length];
        for (int idx = 0; idx < sqlTypes.length; ++idx)
        {
            // Types are normalized through the database so the CLOB check below compares against
            // java.sql.Types codes.
            sqlTypes[idx] = db.getNormalizedSqlType(fieldTypes[idx]);
            sqlPrecisions[idx] = SQL.getTypePrecision(fieldTypes[idx]);
        }
        // Checking for needed column type
        this.clobUsed = (UtilityFunctions.indexOfInArray(Types.CLOB, sqlTypes) > -1);
    }

    /**
     *
     * Returns meta data for "separate columns". 
     *
     * @return meta data for "separate columns".
     */
    public AbstractFieldMetaData[] getSeparateColumnFmds()
    {
        return separateColumnFmds;
    }

    /**
     *
     * Returns list of all fields <code>names</code> that should appear in DTS.
     * Includes extra "separate columns" and addition service fields
     *
     * @return array of field names
     *
     * @see fieldTypes
     *
     */
    public String[] getFieldNames()
    {
        return fieldNames;
    }

    /**
     *
     * Returns list of all fields <code>types</code> that should appear in DTS.
     * Includes extra "separate columns" and addition service fields
     *
     * @return array of field types
     *
     * @see fieldNames
     *
     */
    public String[] getFieldTypes()
    {
        return fieldTypes;
    }

    /**
     *
     * Returns list of all fields <code>types</code> that should appear in DTS.
     * as SQL types of {@link java.sql.Types}
     *
     * @return array of field SQL types.
     */
    public int[] getSqlTypes()
    {
        return sqlTypes;
    }

    /**
     *
     * Returns list of all fields <code>types</code> that should appear in DTS.
     * as SQL field precisions.
     *
     * @return array of field SQL precisions.
     */
    public int[] getSqlPrecisions()
    {
        return sqlPrecisions;
    }

    /**
     * Returns mapping of index names to fields.
     *
     * @param indexNamePrefix  index name prefix that will be used if configuration element
     * does not specify index name.
     *
     * @return mapping of index names to fields.
     */
    public Map<String, String[]> getIndexFieldsMap(
            String indexNamePrefix)
    {
        return getIndexFieldsMap(indexNamePrefix, xmlConfig);
    }

    /**
     * Returns mapping of index names to fields.
     *
     * @param indexNamePrefix  indexNamePrefix prefix that will be used if configuration element
     * does not specify index name.
     * @param xmlConfig  XML log configuration.
     *
     * @return mapping of index names to fields.
     */
    public static Map<String, String[]> getIndexFieldsMap(
            String indexNamePrefix,
            XMLData xmlConfig)
    {
        Map<String, String[]> rv = new HashMap<String, String[]>();
        int indexNameEndingCount = 0;
        if (xmlConfig != null)
        {
            Iterator it = xmlConfig.getDocumentPartsByTagName("Index");
            HashSet<HashSet<String>> indexFieldNameSets = new HashSet<HashSet<String>>();
            String[] indexFieldNames;
            while (it.hasNext())
            {
                XMLData xmlIndex = (XMLData) it.next();

                String indexName = null;
                String indexFieldsString = null;

                // Field names come from a comma-separated attribute; an Index element with no
                // fields stops configuration with an exception.
                indexFieldNames = xmlIndex.getAttributeArrayValue("fields", ",");
                if (indexFieldNames == null || indexFieldNames.length == 0)
                {
                    throw new BadConfigInfoException("No index fields was found");
                }

                HashSet<String> indexFieldNameSet = new HashSet<String>();
                Collections.addAll(indexFieldNameSet, indexFieldNames);
                // Indexes are deduplicated by their set of fields, ignoring order, so "A,B" and
                // "B,A" yield one index; only the first one is kept.
                if (indexFieldNameSets.add(indexFieldNameSet))
                {     // avoid overwriting
                    indexName = xmlIndex.getAttributeStringValue("indexName", null);
                    if (indexName == null)
                    {   // making something
                        // Generated names count only indexes that lacked a name, e.g. prefix "LOG"
                        // gives LOG_0, LOG_1; an explicit name equal to one already used replaces
                        // that earlier entry.
                        indexName = indexNamePrefix + "_" + indexNameEndingCount++;
                    }
                    rv.put(indexName, indexFieldNames);
                }
            }
        }
        // With no XML configuration an empty map is returned.
        return rv;
    }

    /**
     * Returns <code>true</code> if CLOB type is used in message log table and
     * <code>false</code> otherwise.
     *
     * @return <code>true</code> if CLOB type is used in message log table and
     * <code>false</code> otherwise.
     */
    public boolean isClobUsed()
    {
        return clobUsed;
    }

}
