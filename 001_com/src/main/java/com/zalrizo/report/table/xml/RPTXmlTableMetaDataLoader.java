/*
 * Loads table metadata from XML and merges in per-user field definitions kept in the user profile.
 * load lets the parent build the metadata, then reads the tree metadata name from an optional
 * GroupersReference element and stores it as the groupers name. createMetaData looks for a user
 * fields resource named after the table identifier. When one exists, its fields are marked as
 * frontend fields, added to the table's fields and initialized, and the result is wrapped in an
 * RPTTableMetaData.
 */
package com.zalrizo.report.table.xml;

import com.zalrizo.report.table.IRPTTableMetaData;
import com.zalrizo.report.table.RPTTableMetaData;
import com.zalrizo.report.util.xml.RPTXmlTableLikeMetaDataLoader;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IDependentFieldMetaData;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

/**
 * Implement the loader of {@link IRPTTableMetaData} objects, which uses xml file
 * as source of metadata.
 *
 */
public class RPTXmlTableMetaDataLoader extends RPTXmlTableLikeMetaDataLoader {

    public static final String TYPE = "Table";

    protected final static String GROUPERS_REFERENCE_ELEMENT = "GroupersReference";
    /**
     * {@code IRPTTreeMetaData} descriptor.
     */
    protected final static String TREE_METADATA_NAME = "treeMetaDataName";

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
    public Class getMetaDataClass() {
        return IRPTTableMetaData.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMetaData load( XMLData data, Object identifier ) throws XMLException {
        RPTTableMetaData metaData = (RPTTableMetaData) super.load(data, identifier);
        XMLData groupersReference = data.getDocumentPart( GROUPERS_REFERENCE_ELEMENT );
        // When there is no GroupersReference element, the groupers name is left null.
        metaData.setGroupersMetaDataName(
            groupersReference != null
                ? groupersReference.getAttributeStringValue( TREE_METADATA_NAME )
                : null );
        return metaData;
    }
    
    @Override
    public IMetaData createMetaData(Object identifier, IFieldsMetaData fieldsMetaData) {
        String userFieldsResourceName = RPTXmlTableMetaDataSerializer.createUsersFieldsResourceName(identifier.toString());
        // A null name means no user resource was found, so the fields pass through unchanged.
        if (userFieldsResourceName != null) {
            try {
                XMLBaseFieldsMetaData fmdl = new XMLBaseFieldsMetaData( userFieldsResourceName );
                // Initialization is put off until the fields have been moved into the table's
                // fields metadata.
                fmdl.setShouldInitialize( false );
                IFieldsMetaData usersMetaData = fmdl.getFieldsMetaData();
                BaseFieldsMetaData targetMetaData = (BaseFieldsMetaData) fieldsMetaData;
                // The root node's ids are the fields the serializer recorded as user fields when
                // it wrote this resource; each of them gets the frontendField attribute.
                Object[] userFields = ((XMLBaseFieldsMetaData.FieldsMetaDataNode)usersMetaData.getResourceInfo()).getMetaDataIds();
                for (Object userField : userFields) {
                    //target initialize with tech metadata concerned users metadata
                    IFieldMetaData m = usersMetaData.getFieldMetaDataById(userField);
                    m.setAttribute("frontendField", "true");
                }
                IFieldMetaData[] allFieldMetaDatas = usersMetaData.getAllFieldMetaDatas();
                for (IFieldMetaData anAll : allFieldMetaDatas) {
                    targetMetaData.addFieldMetaData(anAll);
                    if (anAll instanceof IDependentFieldMetaData)
                        ((IDependentFieldMetaData) anAll).setFieldsMetaData(targetMetaData);
                }
                for (IFieldMetaData anAll : allFieldMetaDatas) {
                    // Initialization starts only after every field has been added, and each field
                    // is initialized on its own so a failure is logged without stopping the rest.
                    try {
                        anAll.initialize();
                    } catch (Exception e) {
                        GlobalSystem.getLogFacility().error().write(new Object[]{"Cannot initialize field's metadata \""
                                + anAll.getIdentifier() + "\"", e});
                    }
                }
                targetMetaData.setName(String.valueOf(identifier));
                fieldsMetaData = targetMetaData;
            } catch (XMLBadDataException e) {
                // Bad user XML is logged, and the table is then built from the passed fields
                // metadata.
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
        return new RPTTableMetaData(identifier, fieldsMetaData, fieldsMetaData.getResourceInfo());
    }

}
