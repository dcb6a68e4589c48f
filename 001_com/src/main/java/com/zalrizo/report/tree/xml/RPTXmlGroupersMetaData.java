/*
 * Fields metadata read from XML that lazily builds and caches a groupers metadata object. The
 * first getGroupersMetaData call may read a resource listing default and shared grouper ids and
 * combine them into record sources. It then copies each field metadata into the new object and
 * gives grouper fields without a description source this object's name. When built from XMLData
 * there is no resource path, so record sources and default groupers stay null.
 */
package com.zalrizo.report.tree.xml;

import com.zalrizo.report.RPTBadResourceException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.tree.IRPTGroupersMetaData;
import com.zalrizo.report.tree.grouping.RPTGroupersMetaData;
import com.zalrizo.report.tree.grouping.RPTRecordFieldDescriptionGrouperMetaData;
import com.zalrizo.report.util.xml.RPTXmlUtilityFunctions;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlGroupersMetaData extends XMLBaseFieldsMetaData {

    private static final String DEFAULT_GROUPERS_TAG = "DefaultGroupers";

    private static final String SHARED_GROUPERS_TAG = "SharedGroupers";

    private static final String GROUPER_TAG = "Grouper";

    private static final String ID_ATTRIBUTE = "id";

    private static final long serialVersionUID = 1L;

    /**
     * Filled on the first getGroupersMetaData call and returned unchanged on later calls.
     */
    private IRPTGroupersMetaData groupersMetaData = null;

    private Object name = null;

    /**
     * Set only by the name-based constructor; it stays null when the object is built from XMLData,
     * which skips the resource read.
     */
    private String resourcePath;

    public RPTXmlGroupersMetaData(String fieldsMetaDataName, Object name, String resourcePath) {
        super(fieldsMetaDataName);
        this.name = name;
        this.resourcePath = resourcePath;
    }

    public RPTXmlGroupersMetaData(XMLData xmlData, Object name) {
        super(xmlData);
        this.name = name;
    }
    
    public IRPTGroupersMetaData getGroupersMetaData() throws XMLBadDataException {
        if (groupersMetaData == null) {
            String[] recordSources = null;
            String[] defaultGroupers = null;
            String[] sharedGroupers = null;
            if (resourcePath != null) {
                try {
                    XMLData exampleData = RPTXmlUtilityFunctions.createXmlDataFromResource(resourcePath);
                    XMLData dataPart = exampleData.getDocumentPart(DEFAULT_GROUPERS_TAG);
                    if (dataPart != null) {
                        defaultGroupers = extractGrouperIds(dataPart);
                        // Default grouper ids are also the starting set of record sources.
                        recordSources = defaultGroupers;
                    }
                    sharedGroupers = EmptyArrays.STRING_ARRAY;
                    dataPart = exampleData.getDocumentPart(SHARED_GROUPERS_TAG);
                    if (dataPart != null) {
                        sharedGroupers = extractGrouperIds(dataPart);
                        if (recordSources != null) {
                            // When both sections exist, record sources are the default ids joined
                            // with the shared ids by uniteArrays; with only shared ids, those
                            // alone become the record sources.
                            recordSources = UtilityFunctions.uniteArrays(recordSources, sharedGroupers);
                        } else {
                            recordSources = sharedGroupers;
                        }
                    }
                } catch (RPTConfigurationException ex) {
                    // Both resource-loading failures are rethrown as XMLBadDataException, the only
                    // checked exception this method declares.
                    throw new XMLBadDataException(ex);
                } catch (RPTBadResourceException ex) {
                    throw new XMLBadDataException(ex);
                }
            }
            RPTGroupersMetaData metaData = new RPTGroupersMetaData(recordSources, defaultGroupers);
            // The name is converted with toString here and below, so it must be non-null before
            // the first call.
            metaData.setName(name.toString());
            IFieldMetaData[] fMetaData = getFieldsMetaData().getAllFieldMetaDatas();
            int l = fMetaData.length;
            for (int i = 0; i < l; i++) {
                metaData.addFieldMetaData(fMetaData[i]);
                if (fMetaData[i] instanceof RPTRecordFieldDescriptionGrouperMetaData) {
                    RPTRecordFieldDescriptionGrouperMetaData grouperMetaData = (RPTRecordFieldDescriptionGrouperMetaData) fMetaData[i];
                    // An explicit description source name is kept; only a null one is replaced,
                    // and this happens after the field is added to the new metadata.
                    if (grouperMetaData.getDescriptionSourceFieldsMetaDataName() == null) {
                        grouperMetaData.setDescriptionSourceFieldsMetaDataName(name.toString());
                    }
                }
            }
            // The resource info is taken from the inherited fields metadata so the groupers
            // metadata reports the same source.
            metaData.setResourceInfo(fieldsMetaData_.getResourceInfo());
            this.groupersMetaData = metaData;
        }
        return this.groupersMetaData;
    }
    
    private String[] extractGrouperIds(XMLData xmlData) {
        ISizedIterator it = xmlData.getDocumentPartsByTagName(GROUPER_TAG);
        // The array is sized from the iterator's count, so every Grouper element fills exactly one
        // slot in document order.
        String[] result = new String[it.size()];
        int index = 0;
        while (it.hasNext()) {
            XMLData grouperData = (XMLData) it.next();
            result[index++] = grouperData.getAttributeStringValue(ID_ATTRIBUTE);
        }
        return result;
    }
    

}
