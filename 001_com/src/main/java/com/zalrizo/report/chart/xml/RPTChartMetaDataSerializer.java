/*
 * Saves and loads chart metadata through XMLBaseFieldsMetaData. Storing expects an
 * IRPTChartMetaData whose resource info is a FieldsMetaDataNode and writes its fields metadata to
 * that node through a store built on the empty document. Restoring reads fields metadata from the
 * node's config file URL and wraps it in an RPTChartMetaData identified by the fields metadata's
 * own identifier. Loader and XML errors are rethrown as SerializingException, and
 * getStorableEntityClass names IRPTChartMetaData as the handled type.
 */
package com.zalrizo.report.chart.xml;

import com.zalrizo.report.chart.IRPTChartMetaData;
import com.zalrizo.report.chart.RPTChartMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.resourceloader.IResourceInfo;
import com.zalrizo.util.ISerializer;
import com.zalrizo.util.IStorable;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.SerializingException;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;

public class RPTChartMetaDataSerializer implements ISerializer
{
	public void store(IStorable storableEntity) throws SerializingException
	{
        // A storable of another type, or resource info of another class, fails with
        // ClassCastException rather than SerializingException.
        IRPTChartMetaData metaData = (IRPTChartMetaData) storableEntity;
        try {
            XMLBaseFieldsMetaData store =
                    new XMLBaseFieldsMetaData(XMLBaseFieldsMetaData.EMPTY_DOCUMENT);
            store.saveFieldsMetaData(metaData.getFieldsMetaData(),
					(XMLBaseFieldsMetaData.FieldsMetaDataNode) metaData.getResourceInfo());
        }
		catch (ResourceLoaderException ex) {
            throw new SerializingException(ex);
        }


	}

	public IStorable restore(IResourceInfo resourceInfo) throws SerializingException
	{
        try {
            // The same cast applies on restore: only FieldsMetaDataNode resource info is accepted.
            XMLBaseFieldsMetaData.FieldsMetaDataNode node = (XMLBaseFieldsMetaData.FieldsMetaDataNode) resourceInfo;
            IFieldsMetaData fieldsMetaData = new XMLBaseFieldsMetaData(node.getConfigFileUrl()).getFieldsMetaData();
			return new RPTChartMetaData(fieldsMetaData.getIdentifier(), fieldsMetaData);
		}
		catch (XMLBadDataException e) {
			throw new SerializingException(e);
		}
	}

	public Class getStorableEntityClass()
	{
		return IRPTChartMetaData.class;
	}
}
