/*
 * Supplies the "Record" type, the record filter metadata class and a factory to the table-like XML
 * metadata loader, which creates record filter metadata from the loaded field metadata.
 */
package com.zalrizo.report.record.xml;

import com.zalrizo.report.record.IRPTRecordFilterMetaData;
import com.zalrizo.report.record.RPTRecordFilterMetaData;
import com.zalrizo.report.util.xml.RPTXmlTableLikeMetaDataLoader;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.IMetaData;

public class RPTXmlRecordMetaDataLoader extends RPTXmlTableLikeMetaDataLoader {

    public static final String TYPE = "Record";

    public String getType() {
        return TYPE;
    }

    public Class getMetaDataClass() {
        return IRPTRecordFilterMetaData.class;
    }

    /**
     * The given id and fields pass straight to the new metadata object.
     */
    public IMetaData createMetaData(Object metaDataId, IFieldsMetaData metaData) {
        return new RPTRecordFilterMetaData(metaDataId, metaData);
    }

}
