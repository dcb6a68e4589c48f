package com.zalrizo.report.tree.grouping;

/**
 * Contains metadata information for {@link RPTTextFormatRecordFieldGrouper text format grouper}. 
 * <p>
 * Adds to the base grouper metadata these additional properties :
 * <ul>
 *  <li>{@link #getTemplateString() templateString}</li>
 *  <li>{@link #getMetaDataName() metaDataName}</li>
 * </ul>
 */
public class RPTTextFormatRecordFieldGrouperMetaData 
    extends RPTGrouperMetaData 
{
    
    private String templateString;
    /**
     * Optional; when null the formatter is built with no field metadata.
     */
    private String metaDataName;
    
    /**
     * Constructor.
     */
    public RPTTextFormatRecordFieldGrouperMetaData() {
        super();
    }
    
    /**
     * Constructor.
     * @param identifier Grouper id.
     * @param templateString Text format pattern.
     */
    public RPTTextFormatRecordFieldGrouperMetaData(Object identifier, String templateString) {
        super(identifier);
        this.templateString = templateString;
    }
    
    /**
     * Returns text format pattern.
     * @return Text format pattern.
     */
    String getTemplateString() {
        // Package-private, unlike the other accessors, so only classes in this package can read
        // the template.
        return templateString;
    }
    
    /**
     * Sets text format pattern.
     * @param templateString Text format pattern.
     */
    public void setTemplateString(String templateString) {
        this.templateString = templateString;
    }
    
    /**
     * Sets name under which fields metadata is registered for this grouper.
     * @param metaDataName Metadata name.
     */
    public void setMetaDataName(String metaDataName) {
        this.metaDataName = metaDataName;
    }
    
    /** 
     * Returns description of a grouper type.
     * @return Grouper type description.
     */
    public static String getTypeDescription() {
        return "Text format record field grouper";
    }
    
    /**
     * Gets name under which fields metadata is registered for this grouper.
     * @return Metadata name (or null if grouper is not aware of it's fields meta data).
     */
    public String getMetaDataName() {
        return metaDataName;
    }
}
