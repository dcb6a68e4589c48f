/*
 * Stores and restores record filter metadata through an XML field-metadata document. Storing casts
 * the entity to record filter metadata and its resource info to a field-metadata node. It writes
 * the fields into a fresh XML document started from the empty template, with that node as the
 * target. Restoring reads the XML from the node's config file URL and wraps the parsed fields in
 * new record filter metadata. The new metadata takes its identifier from those fields. Loader and
 * parse errors are rethrown wrapped in a serializing exception.
 */
package com.zalrizo.report.record.xml;

import com.zalrizo.report.record.IRPTRecordFilterMetaData;
import com.zalrizo.report.record.RPTRecordFilterMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.resourceloader.IResourceInfo;
import com.zalrizo.util.ISerializer;
import com.zalrizo.util.IStorable;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.SerializingException;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;

public class RPTRecordFilterMetaDataSerializer implements ISerializer {

    @Override
    public void store(IStorable entity) throws SerializingException {
        IRPTRecordFilterMetaData metaData = (IRPTRecordFilterMetaData) entity;
        try {
            XMLBaseFieldsMetaData content = new XMLBaseFieldsMetaData(XMLBaseFieldsMetaData.EMPTY_DOCUMENT);
            content.saveFieldsMetaData(metaData.getFieldsMetaData(), (XMLBaseFieldsMetaData.FieldsMetaDataNode) metaData.getResourceInfo());
        }
        catch (ResourceLoaderException e) {
            throw new SerializingException(e);
        }

    }

    @Override
    public IStorable restore(IResourceInfo info) throws SerializingException {
        try {
            // Info of any other type fails here with a class cast.
            XMLBaseFieldsMetaData.FieldsMetaDataNode fieldsMetaDataNode = (XMLBaseFieldsMetaData.FieldsMetaDataNode) info;
            XMLBaseFieldsMetaData content = new XMLBaseFieldsMetaData(fieldsMetaDataNode.getConfigFileUrl());
            IFieldsMetaData fieldsMetaData = content.getFieldsMetaData();
            return new RPTRecordFilterMetaData(fieldsMetaData.getIdentifier(), fieldsMetaData);
        }
        catch (XMLBadDataException e) {
            throw new SerializingException(e);
        }
    }


    @Override
    public Class getStorableEntityClass() {
        return IRPTRecordFilterMetaData.class;
    }


}
