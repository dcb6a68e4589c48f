/*
 * Writes and reads table metadata as XML field definitions. store saves all fields to the table's
 * original resource node, or, when some fields are frontend fields, to a new node in the user
 * profile. That new node lists the frontend field ids and keeps the original node as its child.
 * restore reads fields back from the node's config file without initializing them and names them
 * after the node. The user resource name built here is the same one the table loader probes.
 */
package com.zalrizo.report.table.xml;

import com.zalrizo.report.table.IRPTTableMetaData;
import com.zalrizo.report.table.RPTTableMetaData;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.IEditableFieldsMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.resourceloader.IResourceInfo;
import com.zalrizo.util.ISerializer;
import com.zalrizo.util.IStorable;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.SerializingException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLData;

/**
 * Serializer of {@link IRPTTableMetaData} objects.
 */
public class RPTXmlTableMetaDataSerializer implements ISerializer {

    protected static final String METADATA_RESOURCE_EXTENTION = "metadata";
    protected static final String METADATA_RESOURCE_SUBPATH = "fields";

    @Override
    public void store(IStorable entity) throws SerializingException {
        IRPTTableMetaData md = ((IRPTTableMetaData) entity);
        XMLBaseFieldsMetaData.FieldsMetaDataNode originalFmdl = (XMLBaseFieldsMetaData.FieldsMetaDataNode) md.getResourceInfo();
        try {
            Object[] userFieldIdentifiers = RPTUtilityFunctions.getFrontendFieldIds(md.getFieldsMetaData());
            // Without frontend fields, all fields are written back to the original resource node.
            if (userFieldIdentifiers.length == 0) {
                XMLBaseFieldsMetaData fmdl = new XMLBaseFieldsMetaData(XMLData.EMPTY_DOCUMENT);
                fmdl.saveFieldsMetaData(md.getFieldsMetaData(), originalFmdl);
            } else {
                String userResourceName = createUsersFieldsResourceName( String.valueOf(md.getIdentifier()));
                //xml fields metadata node with tech metadata concerned users metadata: tuning for root node info
                XMLBaseFieldsMetaData.FieldsMetaDataNode targetFmdl = new XMLBaseFieldsMetaData.FieldsMetaDataNode(userResourceName, userFieldIdentifiers, null);
                targetFmdl.addChild(originalFmdl);
                XMLBaseFieldsMetaData fmdl = new XMLBaseFieldsMetaData(XMLData.EMPTY_DOCUMENT);
                fmdl.saveFieldsMetaData(md.getFieldsMetaData(), targetFmdl); //fmdl-xml from already prepared fields list and root node info
            }
        } catch (ResourceLoaderException rexc) {
            throw new SerializingException(rexc);
        }
    }

    @Override
    public IStorable restore(IResourceInfo info) throws SerializingException {
        //target resource name to concerned users metadata
        XMLBaseFieldsMetaData.FieldsMetaDataNode fmdl = (XMLBaseFieldsMetaData.FieldsMetaDataNode) info;
        try {
            String resourceName = fmdl.getConfigFileUrl();
            XMLBaseFieldsMetaData xmlmd = new XMLBaseFieldsMetaData(resourceName);
            // Fields are read back without being initialized.
            xmlmd.setShouldInitialize(false);
            IFieldsMetaData fieldsMetaData = xmlmd.getFieldsMetaData();
            ((IEditableFieldsMetaData) fieldsMetaData).setName(fmdl.getMetaDataName());
            return new RPTTableMetaData(fieldsMetaData.getIdentifier(), fieldsMetaData, info);
        } catch (XMLBadDataException exc) {
            throw new SerializingException(exc);
        }
    }

    @Override
    public Class getStorableEntityClass() {
        return IRPTTableMetaData.class;
    }

    /**
     * Joins the normalized identifier with the "metadata" extension and looks it up under the
     * "fields" subpath of the user profile; the table loader treats a null result as no user
     * fields.
     */
    public static String createUsersFieldsResourceName(final String identifier) {
        return SecurityUtilities.findResourceForProcessInUserProfile(METADATA_RESOURCE_SUBPATH,
                UtilityFunctions.normalizeFileName(identifier) + "." + METADATA_RESOURCE_EXTENTION);
    }
}
