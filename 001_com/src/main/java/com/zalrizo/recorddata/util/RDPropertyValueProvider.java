/*
 * Supplies a field value by reading a provider property from a named record facility proxy.
 * initialize reads the proxy name, the provider name and exactly one of two things: a fixed
 * property name, or a field whose value names the property. getValue then resolves the property
 * name, fetches the property array from the proxy and returns its single element, or null.
 */
package com.zalrizo.recorddata.util;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IFieldValueConfigurableProvider;
import com.zalrizo.util.xml.XMLData;

/**
 * Provider wrapper that obtains its values from certain property defined on IRecordFacilityProxy. Values of this
 * property can be different for each root provider instance.
 */
public class RDPropertyValueProvider implements IFieldValueConfigurableProvider
{
    private static final String proxyNameKey = "proxyName";
    private static final String providerNameKey = "providerName";
    private static final String propertyNameKey = "propertyName";
    private static final String propertyFieldNameKey = "propertyFieldName";
    
    private String proxyName;
    private String providerName;
    private String propertyName;
    private String propertyFieldName;
    
    @Override
    public void initialize( Object configuration, XMLData xml)
    {
        proxyName = xml.getAttributeStringValue(proxyNameKey);
        providerName = xml.getAttributeStringValue(providerNameKey); 
        propertyName = xml.getAttributeStringValue(propertyNameKey, null);
        propertyFieldName = xml.getAttributeStringValue(propertyFieldNameKey, null);
        // Exactly one of the two attributes must be set. With neither, a missing-attribute error
        // names both keys; with both, an IllegalArgumentException is thrown.
        if (propertyName == null && propertyFieldName == null)
            throw xml.createXMLNoSuchAttributeException(propertyNameKey + "' or '" + propertyFieldNameKey);
        if (propertyName != null && propertyFieldName != null)
            throw new IllegalArgumentException("Only one of '" + propertyNameKey + "' or '" + propertyFieldNameKey + "' can be set.");
    }

    @Override
    public Object getValue( Object targetFieldId, IDefaulterDataProvider defaulterDataProvider) throws DefaulterException
    {
        try
        {
            // The property name is resolved on every call, so a field-driven name can differ from
            // one data provider to the next.
            Object[] property = GlobalSystem.getRecordFacilityProxy(proxyName).getProviderProperty( resolvePropertyName(defaulterDataProvider), providerName);
            // Only a one-element array yields a value; a null, empty or multi-element array falls
            // through to null.
            if (property != null && property.length == 1)
                return property[0];
        }
        catch( Exception e)
        {
            // Any failure in the lookup is logged here and not thrown, so the caller sees null.
            GlobalSystem.getLogFacility().error().write(e);
        }

        return null;
    }

    private String resolvePropertyName(IDefaulterDataProvider defaulterDataProvider)
    {
        // With no fixed name, the current value of the configured field is turned into text with
        // String.valueOf and used as the property name.
        return propertyName == null ? String.valueOf(defaulterDataProvider.getValue(propertyFieldName)) : propertyName;
    }
}
