package com.zalrizo.recorddata;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.configprovider.InwardAdapterListConfigProvider;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

/**
 * Record data inward adapter list configuration provider.
 */
public class RDInwardAdapterListConfigProvider extends InwardAdapterListConfigProvider {
    /**
     * Constructor.
     * 
     * @param facilityName facility name
     * @param inwardAdapterListElement inward adapter list element
     * @throws RDConfigurationException can be thrown when incorrect state found during configuration.
     */
    public RDInwardAdapterListConfigProvider(String facilityName, XMLData inwardAdapterListElement)
        throws RDConfigurationException {
        super();
        // The list is cleared so that only adapters from this element remain.
        inwardAdapterProviders_.clear();

        // The element must contain an InwardAdapterList part; a null element is not allowed here,
        // unlike in RDInwardAdapterConfigProvider.
        XMLData inwardAdapterListXMLData =
            inwardAdapterListElement.getDocumentPart(new XMLDataPathElement("InwardAdapterList"));
        ISizedIterator children = inwardAdapterListXMLData.getChildElements();

        while (children.hasNext()) {
            // One provider is created for each child element in document order, and every child is
            // assumed to be XMLData.
            inwardAdapterProviders_.add(new RDInwardAdapterConfigProvider(facilityName, (XMLData) children.next()));
        }
    }
}
