package com.zalrizo.recorddata;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.configprovider.IAdapterConfigProvider;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.InwardAdapterConfigProvider;
import com.zalrizo.util.xml.XMLData;

/**
 * Record data inward adapter configuration provider.
 */
public class RDInwardAdapterConfigProvider extends InwardAdapterConfigProvider {
	/**
	 * Constructor.
	 * 
	 * @param facilityName facility name
	 * @param inwardAdapterElement inward adapter element
	 */
    public RDInwardAdapterConfigProvider(String facilityName, XMLData inwardAdapterElement) {
    	super();
        // A missing element or attribute falls back to the name "RecordDataFacility." +
        // facilityName.
        name_ = inwardAdapterElement != null ? inwardAdapterElement.getAttributeStringValue("name",
            "RecordDataFacility." + facilityName) : "RecordDataFacility." + facilityName;
        // The kind falls back to the global default object middleware.
        kind_ = inwardAdapterElement != null ? inwardAdapterElement.getAttributeStringValue("kind",
            GlobalSystem.getDefaultObjectMiddleware()) : GlobalSystem.getDefaultObjectMiddleware();
    }
    
    /**
     * Clone constructor.
     * 
     * @param provider source configuration provider.
     */
    private RDInwardAdapterConfigProvider(RDInwardAdapterConfigProvider provider) {
    	super();
        name_ = provider.getAdapterName();
        kind_ = provider.getAdapterKind();
    }

    /**
     * Returns the copy of the the inward adapter config provider.
     *
     * @return copy of the the inward adapter config provider.
     */
    @Override
    public IInwardAdapterConfigProvider cloneAdapter() {
        return new RDInwardAdapterConfigProvider(this);
    }
    
    // implementation is empty
    @Override
	public void setDefaults(IAdapterConfigProvider defaultAdapter) {
    }
}
