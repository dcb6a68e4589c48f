package com.zalrizo.report.tree.grouping;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTCachingRecordValueFiller;
import com.zalrizo.report.tree.IRPTGrouperMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.text.TextFormatter;

/**
 * Implements grouper defined by a text format pattern.
 * <p>
 * <b>Description:</b><br>
 * Calculates group/object id by formatting data record values into a pattern set as a 
 * {@link RPTTextFormatRecordFieldGrouperMetaData#setTemplateString(String) pattern}.
 * <p>
 * <b>Configuration:</b><br>
 * Following settings may be specified in the grouper metadata:
 * <ol>
 *   <li>{@link RPTTextFormatRecordFieldGrouperMetaData#setTemplateString(String) templateString} - Text format pattern</li>
 *   <li>{@link RPTTextFormatRecordFieldGrouperMetaData#setMetaDataName(String) metaDataName} - Name of fields metadata</li>
 * </ol>
 */
public class RPTTextFormatRecordFieldGrouper extends RPTGrouperBase {
    
    /**
     * Grouper constructor.
     *
     * @param metaData Grouper metadata.
     */
    public RPTTextFormatRecordFieldGrouper(IRPTGrouperMetaData metaData) {
        super(metaData);
        if (!(metaData instanceof RPTTextFormatRecordFieldGrouperMetaData))
            throw new IllegalStateException(
                "Grouper meta data should be of \""+
                RPTTextFormatRecordFieldGrouperMetaData.class.getName()+"\" type");
        // Read once here; later changes to the metadata's template do not reach this instance.
        templateString_ = ((RPTTextFormatRecordFieldGrouperMetaData)metaData).getTemplateString();
    }
       
    /** 
     * Formats record fields as pattern and returns the generated string (which serves as group/object id). 
     * @param srcRecord Source data record.
     */
    public Object getGroupValue(IRPTRecord srcRecord) {
        // Formatter setup is lazy, so a bad metadata name is reported on first use, not at
        // construction.
        ensureFormatterInitialized();
        try {
            valueFiller_.setRecord(srcRecord);
            return quickFormatter_.format(valueFiller_);
        } finally {
            // Clears the filler even if formatting throws, so no record values carry over to the
            // next call.
            valueFiller_.purge();
        }
    }
            
    public Object clone() {
        RPTTextFormatRecordFieldGrouper cloned = (RPTTextFormatRecordFieldGrouper)super.clone();
        // Drops the shared formatter and filler so the clone builds its own on first use; the
        // filler holds per-call state.
        cloned.reset();
        return cloned;
    }

    protected void reset() {
        quickFormatter_ = null;
        valueFiller_ = null;
    }
    
    /** 
     * This implementation returns these source record fields or their identifiers upon one of which
     * the type of values returned by the requested {@link RPTTextFormatRecordFieldGrouper grouper} depends.
     * @return 
     *  {@link TextFormatter.QuickFormatter#getKeyIdentifiers() Text format identifiers} parsed from the template string
     */
    @Override
    public Object[] getSourceRecordDependencies() {
        ensureFormatterInitialized();
        // Initialising here too lets dependencies be asked for before any record has been grouped.
        return quickFormatter_.getKeyIdentifiers();
    }

    protected TextFormatter.QuickFormatter quickFormatter_;
    protected RPTCachingRecordValueFiller valueFiller_;
    protected String templateString_;
    
    protected void ensureFormatterInitialized() {
        if (quickFormatter_ == null) {
            IFieldsMetaData fieldsMetaData = null;
            String metaDataName = 
                ((RPTTextFormatRecordFieldGrouperMetaData)getGrouperMetaData()).getMetaDataName();
            if (metaDataName != null) {
                // Unlike the description grouper, no registration check is made first; a null
                // result is logged and formatting goes on without field metadata.
                IMetaData metaData = MetaDataRegistry.getInstance().getMetaData(metaDataName);
                if (metaData != null)
                    fieldsMetaData = metaData.getFieldsMetaData();
                else
                    GlobalSystem.getLogFacility().error().write(
                        "Metadata '" + metaDataName + "' configured for grouper '" + 
                        getIdentifier() + "' has not been found");
            }
            quickFormatter_ = new TextFormatter().createQuickFormatter(
                templateString_, fieldsMetaData);
            // The filler is sized to the number of keys the formatter parsed from the template.
            valueFiller_ = new RPTCachingRecordValueFiller(
                quickFormatter_.getKeyCount());
        }
    }
}
