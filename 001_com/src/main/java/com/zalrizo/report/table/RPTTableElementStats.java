package com.zalrizo.report.table;

import com.zalrizo.report.RPTDefaultElementStats;
import com.zalrizo.report.util.fields.RPTFieldCalculationStats;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.value.Value;

/**
 * An implementation of <code>IRPTElementStats</code> dedicated for table element.
 * It implements all default functionality and adds some table-specific information.
 * <p>
 * Added statistics:
 * <ul>
 * <li>number of numeric and string fields
 * <li>number of records
 * </ul>
 */
public class RPTTableElementStats extends RPTDefaultElementStats {

    private static final long serialVersionUID = -1897525272289703651L;

    /**
     * Number of records.
     */
    private int recordCount = 0;

    /**
     * Benchmarking utility.
     */
    private RPTFieldCalculationStats fieldCalculationStats;

    /**
     * Constructor.
     */
    public RPTTableElementStats() {
        // Created in the constructor so that subclasses can supply their own stats type by
        // overriding createFieldCalculationStats.
        fieldCalculationStats = createFieldCalculationStats();
    }

    /**
     * @return Returns the fieldCalculationStats.
     */
    public RPTFieldCalculationStats getFieldCalculationStats() {
        return fieldCalculationStats;
    }

    /**
     * @return A newly created calculation stats.
     */
    protected RPTFieldCalculationStats createFieldCalculationStats() {
        return new RPTFieldCalculationStats();
    }
    
    /**
     * Add time for calculation of given field.
     * 
     * @param fid The field id.
     * @param dur Time of calculation.
     */
    protected void addFieldCalculatingTime(String fid, long dur) {
        // Times are dropped unless statistics collection is on, so the per-field stats stay empty.
        if (shouldCollectStatistics()) {
            fieldCalculationStats.addFieldCalculationTime(fid, dur);
        }
    }

    protected void addInfoFromSpec(RPTTableElementSpec spec) {
        // add number of numeric and string fields
        int numericFieldCount = 0;
        int stringFieldCount = 0;
        IFieldsMetaData strucDefinition = spec.getTableMetaData().getFieldsMetaData();
        Object[] fids = spec.getFieldIdentifiers();
        for (int f = 0; f < fids.length; f++) {
            IFieldMetaData mdEntry = strucDefinition.getFieldMetaDataById(fids[f]);
            // An unknown field is logged and counted as neither numeric nor string, so the two
            // counts can add up to less than the number of fields.
            if (mdEntry == null) {
                GlobalSystem.getLogFacility().error().write(new Exception("Field '" + fids[f] + "' is not defined in fields metadata '" +
                    strucDefinition.getName() + "'"));
            }
            else if (Value.canHaveNumericRepresentation(mdEntry.getType())) {
                numericFieldCount++;
            }
            else {
                stringFieldCount++;
            }
        }
        StringBuilder info = new StringBuilder();
        info.append("Number of numeric fields: ").append(numericFieldCount).append('\n');
        info.append("Number of string fields: ").append(stringFieldCount);
        setAdditionalInfo(info.toString());
    }

    protected void setRecordCount(int value) {
        recordCount = value;
    }

    protected String getAdditionalInfo() {
        // The record count line always comes first, before the base info, which includes the field
        // counts set in addInfoFromSpec.
        return "\nNumber of records: " + recordCount + super.getAdditionalInfo();
    }

    protected void resetTimeStatistics() {
        super.resetTimeStatistics();
        fieldCalculationStats.reset();
    }

    protected String getTimeStatisticsInfo() {
        if (isExtendedTimeStatsMode()) {
            // Per-field times are shown only in extended mode, although they are collected
            // whenever collection is on.
            return super.getTimeStatisticsInfo() + fieldCalculationStats.getTimeStatisticsInfo();
        }
        else { // detailed time statistics info isn't available in this case
            return super.getTimeStatisticsInfo();
        }
    }
    
}
