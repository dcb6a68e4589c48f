package com.zalrizo.util.domainterm;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;

import java.util.Collection;
import java.util.Iterator;

public class GeneralDomainTermConverter {

    /**
     * @param key domain name to look for
     * @param metaData fields meta data
     * @param attributesToSearch field ids to search, can be null. Null means all fields
     * @return found field name
     */
    public final String getMatchingFieldNameByMetaData(String key, IFieldsMetaData metaData, Collection<String> attributesToSearch) {
        Object[] fieldIds;
        String matchingFieldId = null;

        // Null searches every field in metadata order and returns the first match.
        if (attributesToSearch == null) {
            fieldIds = metaData.getAllFieldIds();
            for (Object fieldId : fieldIds) {
                matchingFieldId = matchByDomainName(metaData, fieldId, key);
                if (matchingFieldId != null) {
                    return matchingFieldId;
                }
            }
        } else {
            // Only the listed ids are checked, in iteration order; the first match wins.
            Iterator<String> attrIter = attributesToSearch.iterator();
            while (attrIter.hasNext()) {
                String attrName = attrIter.next();

                matchingFieldId = matchByDomainName(metaData, attrName, key);
                if (matchingFieldId != null) {
                    break;
                }
            }
        }

        return matchingFieldId;
    }

    /**
     * @param metaData fields meta data
     * @param fIdentifier field id
     * @param attrValue expected domain name
     * @return matching field id
     */
    private String matchByDomainName(IFieldsMetaData metaData, Object fIdentifier, String attrValue) {
        // An id with no metadata makes f null and the next line throws.
        IFieldMetaData f = metaData.getFieldMetaDataById(fIdentifier);
        Object fAttr = f.getAttribute(DomainTermRegistry.DOMAIN_NAME_METADATA_ATTR);
        // The domain name must equal the key exactly, case included.
        if (fAttr != null && fAttr.equals(attrValue)) {
            return f.getIdentifier().toString();
        }

        return null;
    }
}
