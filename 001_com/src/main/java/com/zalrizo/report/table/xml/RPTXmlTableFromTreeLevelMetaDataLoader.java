/*
 * Builds table metadata for one level of a tree. load records the tree metadata name and level id
 * from XML attributes, and createMetaData uses them to look up the registered tree metadata and
 * take that level's field ids. For each of those ids the table does not already define, it adds a
 * record-value field, then hands over to the table loader. The two attributes live in instance
 * fields only while a synchronized load is running, so loads on one instance run one at a time.
 */
package com.zalrizo.report.table.xml;

import com.zalrizo.report.table.fields.RPTTableRecordValueField;
import com.zalrizo.report.table.fields.RPTTableRecordValueFieldMetaData;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

/**
 * Xml loader for table metadata constructed for specific metadata level.
 */

public class RPTXmlTableFromTreeLevelMetaDataLoader extends RPTXmlTableMetaDataLoader {

    public static final String TYPE = "TableByTreeLevel";

    /**
     * {@link IRPTTreeMetaData} descriptor.
     */
    protected static final String TREE_METADATA_NAME = "treeMetaDataName";
    
    /**
     * Tree level identifier field.
     */
    protected static final String LEVEL_ID = "levelId";

    private String treeMetaDataName;
    private String levelId;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized IMetaData load(XMLData data, Object identifier) throws XMLException {
        try {
            // The attributes are kept in fields because createMetaData has no XML parameter; the
            // finally block clears them so no stale level carries over into a later call.
            treeMetaDataName = data.getAttributeStringValue( TREE_METADATA_NAME );
            levelId = data.getAttributeStringValue(LEVEL_ID);
            return super.load(data, identifier);
        } finally {
            treeMetaDataName = null;
            levelId = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMetaData createMetaData( Object identifier, IFieldsMetaData fieldsMetaData ) {
        // Tree metadata to get oid fields from
        IRPTTreeMetaData treeMetaData = (IRPTTreeMetaData) 
            MetaDataRegistry.getInstance().getMetaData( treeMetaDataName, IRPTTreeMetaData.class );
        
        // Oid fields for level
        Object[] fieldIdentifiers = treeMetaData.getLevelsMetaData()
            .getFieldIdentifiers(levelId);
        
        // Tree fields metadata
        IFieldsMetaData treeFieldsMetaData = treeMetaData.getFieldsMetaData();
        
        for( Object fieldId : fieldIdentifiers ) {
            // Fields already defined by the table XML win; only the level fields that are missing
            // get added.
            if( !fieldsMetaData.fieldExists( fieldId ) ) {
                // add field
                IFieldMetaData fieldMetaDataById = treeFieldsMetaData.getFieldMetaDataById( fieldId );
                // create field metadata
                try {
                    // The field id serves as identifier, name and record field id, so it must be a
                    // String. A non-String id, or an id the tree does not know, ends in an
                    // exception that is logged, and that field is skipped.
                    RPTTableRecordValueFieldMetaData fmd = new RPTTableRecordValueFieldMetaData(
                        fieldId, (String) fieldId );
                    fmd.setClassName( RPTTableRecordValueField.class.getName() );
                    fmd.setType( fieldMetaDataById.getType() );
                    fmd.setRecordFieldId( (String) fieldId );
                    // copy values
                    for( Object id : fieldMetaDataById.getValueArray() ) {
                        // Value ids and their descriptions are copied so the table field offers
                        // the same values as the tree field.
                        fmd.addValueInfo( id, fieldMetaDataById.getValueDescription( id ) );
                    }
                    fmd.initialize();
                    // add metadata
                    ((BaseFieldsMetaData) fieldsMetaData).addFieldMetaData( fmd );
                } catch( Exception e ) {
                    GlobalSystem.getLogFacility().error().write(
                        "Error during initializing field '" 
                            + fieldsMetaData.getIdentifier() + "'", e );
                }
            }
        }
        
        return super.createMetaData( identifier, fieldsMetaData );
    }
}
