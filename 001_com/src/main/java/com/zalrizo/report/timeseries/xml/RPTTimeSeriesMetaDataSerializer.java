/*
 * Saves and loads time-series metadata through the XML fields-metadata support. store writes the
 * storable's fields metadata into the node its resource info points at, using a scratch
 * XMLBaseFieldsMetaData built over an empty document. restore reads the file behind the node's
 * configuration URL and wraps the result in an RPTTimeSeriesMetaData keyed by the fields
 * metadata's own identifier.
 */
package com.zalrizo.report.timeseries.xml;

import com.zalrizo.report.timeseries.IRPTTimeSeriesMetaData;
import com.zalrizo.report.timeseries.RPTTimeSeriesMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.resourceloader.IResourceInfo;
import com.zalrizo.util.ISerializer;
import com.zalrizo.util.IStorable;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.SerializingException;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;

/**
 * @see com.zalrizo.util.ISerializer
 * 
 */
public class RPTTimeSeriesMetaDataSerializer 
    implements ISerializer
{
    public void store(IStorable storable) throws SerializingException
    {
        // The storable must be an IRPTTimeSeriesMetaData whose resource info is a
        // FieldsMetaDataNode, otherwise the casts throw ClassCastException.
        IRPTTimeSeriesMetaData metaData = (IRPTTimeSeriesMetaData)storable;
        
        try
        {
            XMLBaseFieldsMetaData tmpMetaData = new XMLBaseFieldsMetaData(XMLBaseFieldsMetaData.EMPTY_DOCUMENT);
            
            tmpMetaData.saveFieldsMetaData(
                metaData.getFieldsMetaData(),
                (XMLBaseFieldsMetaData.FieldsMetaDataNode)metaData.getResourceInfo());
            
        }
        catch (ResourceLoaderException ex)
        {
            // Loader and XML failures are both rethrown as SerializingException, so callers handle
            // one exception type.
            throw new SerializingException(ex);
        }
    }

    public IStorable restore(IResourceInfo info) throws SerializingException
    {
        try
        {
            XMLBaseFieldsMetaData.FieldsMetaDataNode ri = (XMLBaseFieldsMetaData.FieldsMetaDataNode)info;
            
            XMLBaseFieldsMetaData xmlFMD = new XMLBaseFieldsMetaData(ri.getConfigFileUrl()); 
            IFieldsMetaData fieldsMetaData = xmlFMD.getFieldsMetaData();
            
            return new RPTTimeSeriesMetaData(fieldsMetaData.getIdentifier(), fieldsMetaData);
        }
        catch (XMLBadDataException ex)
        {
            throw new SerializingException(ex);
        }
    }

    public Class getStorableEntityClass()
    {
        return IRPTTimeSeriesMetaData.class;
    }
}
