package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTGrouperMetaData;
import com.zalrizo.report.util.RPTRangeGrouperHelper;
import com.zalrizo.report.util.RPTUtilityFunctions;

/**
 * Implements range description grouper.
 * <p>
 * <b>Description:</b><br>
 * Returns a description of a range where the value stored in the specified record
 * field belongs. Ranges are loaded through {@link RPTRangeGrouperHelper}.
 * 
 */
public class RPTRangeDescriptionGrouper extends RPTGrouperBase {
    
    /**
     * Loaded once in the constructor and shared by every call; it holds whatever range settings
     * the metadata points at.
     */
    private RPTRangeGrouperHelper rangeHelper;
    
    /**
     * Grouper constructor. 
     * @param metaData Metadata instance.
     */
    public RPTRangeDescriptionGrouper(IRPTGrouperMetaData metaData) {
        super(metaData);
        // The check runs after the super call, so the base constructor has already seen the
        // metadata before a wrong type is rejected.
        if (!(metaData instanceof RPTRangeDescriptionGrouperMetaData))
            throw new IllegalStateException(
                "Grouper metadata should be of \""+
                RPTRangeDescriptionGrouperMetaData.class.getName()+"\" type");
        RPTRangeDescriptionGrouperMetaData rmd = 
            (RPTRangeDescriptionGrouperMetaData) getGrouperMetaData();
        // Range settings are read here, once per grouper instance, rather than on each record.
        rangeHelper = RPTRangeGrouperHelper.load(
            rmd.getRangeSettingsKeyFieldId(), rmd.getRangeSettingsResource(), rmd);
    }
    
    /** 
     * Returns a description of the range to which the given record belongs.
     * @param srcRecord Source record.
     */
    public Object getGroupValue(IRPTRecord srcRecord) {
        // The cast cannot fail here because the constructor only accepts this metadata type.
        RPTRangeDescriptionGrouperMetaData rmd = (RPTRangeDescriptionGrouperMetaData) getGrouperMetaData();
        double value = RPTUtilityFunctions.getNumericFieldValueFromRecord(
            srcRecord, rmd.getSourceDataFieldId());
        // Lookup goes through the overridable method so subclasses can change how a value maps to
        // a range.
        return getRangeGroupValue(value, srcRecord);
    }
    
    /**
     * Returns a range group value (range description) calculated for the given value. 
     * @param value Value for which range description should be found.
     * @param srcRecord Source record.
     * @return 
     *  Found range description.
     */
    protected Object getRangeGroupValue(double value, IRPTRecord srcRecord) {
        return rangeHelper.getRangeGroupValue(value, srcRecord);
    }
    
    /** 
     * Returns true if the grouper have ranges configuration. 
     * @return 
     *  True if the grouper have ranges configuration.
     */
    protected boolean haveRangesConfiguration() {
        return rangeHelper.haveRangesConfiguration();
    }
    
    /** 
     * This implementation returns these source record fields or their identifiers upon one of which
     * the type of values returned by the requested {@link RPTRangeDescriptionGrouper grouper} depends.
     * @return 
     *  {@link RPTRangeDescriptionGrouperMetaData#getSourceDataFieldId()} and 
     *  {@link RPTRangeDescriptionGrouperMetaData#getRangeSettingsKeyFieldId()} (only if range settings are specified).
     */
    @Override
    public Object[] getSourceRecordDependencies() {
        RPTRangeDescriptionGrouperMetaData rmd = (RPTRangeDescriptionGrouperMetaData) getGrouperMetaData();
        // The key field is listed only when set, so the result holds one or two identifiers, never
        // a null entry.
        return rmd.getRangeSettingsKeyFieldId()!=null? new Object[] {
            rmd.getSourceDataFieldId(), rmd.getRangeSettingsKeyFieldId()
        }  
        : new Object[] { rmd.getSourceDataFieldId()   };
    }
}
