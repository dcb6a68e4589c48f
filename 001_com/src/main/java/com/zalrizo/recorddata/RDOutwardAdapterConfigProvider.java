/*
 * Builds the outward adapter settings for a record data facility from optional XML, filling in
 * defaults for name and kind. cloneAdapter copies those settings into a new instance.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.configprovider.IAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;
import com.zalrizo.util.xml.XMLData;

public class RDOutwardAdapterConfigProvider extends OutwardAdapterConfigProvider implements IRDOutwardAdapterConfigProvider {
    
    public RDOutwardAdapterConfigProvider(String facilityName, XMLData xml) {
        // Without XML or a name attribute, the name is derived from the facility, e.g. facility
        // "Quotes" gives "RecordDataFacility.Quotes". A missing kind falls back to the system
        // default middleware, and a missing reference stays null.
        this.name_ = (xml != null)? xml.getAttributeStringValue("name", "RecordDataFacility." + facilityName) : "RecordDataFacility." + facilityName;
        this.kind_ = (xml != null)? xml.getAttributeStringValue("kind", GlobalSystem.getDefaultObjectMiddleware()) : GlobalSystem.getDefaultObjectMiddleware();
        this.reference_ = (xml != null)? xml.getAttributeStringValue("reference",null) : null; 
    }

    /**
     * Copies name, kind and reference to the clone.
     */
    private RDOutwardAdapterConfigProvider(RDOutwardAdapterConfigProvider source) {
        // Name and kind come through the getters, while reference is read from the field directly.
        this.name_ = source.getAdapterName();
        this.kind_ = source.getAdapterKind();
        this.reference_ = source.reference_;
    }

    // IRDOutwardAdapterConfigProvider implementation ***************************************************************

    public IOutwardAdapterConfigProvider cloneAdapter() {
        return new RDOutwardAdapterConfigProvider(this);
    }

    /**
     * Defaults are not applied. The values set in the constructor stand as they are.
     */
    public void setDefaults(IAdapterConfigProvider defaults) {
    }

}
