/*
 * Loads table-like metadata from XML. The Fields element must carry a configurationResource
 * attribute, which names the resource from which XMLBaseFieldsMetaData builds the field
 * definitions. Subclasses turn those definitions into the final IMetaData through createMetaData.
 * A missing element or attribute throws XMLException before any resource is read.
 */
package com.zalrizo.report.util.xml;

import com.zalrizo.util.IEditableFieldsMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.metadata.IMetaDataLoader;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public abstract class RPTXmlTableLikeMetaDataLoader implements IMetaDataLoader
{
	protected final static String FIELDS_ELEMENT="Fields";
	protected final static String CONFIGURATION_RESOURCE="configurationResource";

    public IMetaData load(XMLData root, Object id) throws XMLException
    {
		XMLData fieldsElement=root.getDocumentPart(FIELDS_ELEMENT);
		if(fieldsElement==null)
		{
			throw XMLException.createElementNotFound(FIELDS_ELEMENT);
		}
		String metaDataId=fieldsElement.getAttributeStringValue(CONFIGURATION_RESOURCE,null);
		if(metaDataId==null)
		{
			throw XMLException.createAttributeNotFoundInElement
				(CONFIGURATION_RESOURCE,FIELDS_ELEMENT);
		}
    	IFieldsMetaData fieldsMetaData;
    	try
    	{
    		// Editable metadata is renamed to id.toString(), so id must not be null here; bad data
    		// in the resource is rethrown as XMLException.
    		fieldsMetaData=new XMLBaseFieldsMetaData(metaDataId).getFieldsMetaData();
            if(fieldsMetaData instanceof IEditableFieldsMetaData)
            {
          	   ((IEditableFieldsMetaData)fieldsMetaData).setName(id.toString());
            }
    	}
    	catch(XMLBadDataException e)
    	{
    		throw new XMLException(e);
    	}
        return createMetaData(id, fieldsMetaData);

    }
    
    /**
     * Receives the already-named field metadata and the same id that was passed to load.
     */
    public abstract IMetaData createMetaData(Object id, IFieldsMetaData fieldsMetaData);
}
