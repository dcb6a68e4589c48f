/*
 * Process-wide holder of field metadata, loaded once from a configuration resource. The config's
 * MetaData element names, in its resourceName attribute, a second resource that holds the field
 * metadata itself. Every failure on the way (missing config, read error, missing element, missing
 * or unreadable metadata resource) is logged and leaves the metadata null, so callers of
 * getFieldsMetaData() must handle null.
 */
package com.zalrizo.util.domainterm;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.xml.XMLBaseFieldsMetaData;
import com.zalrizo.util.xml.XMLData;

public class DomainTermRegistry {

    /**
     * Field metadata attribute holding the domain name that converters match keys against.
     */
    public final static String DOMAIN_NAME_METADATA_ATTR = "domainName";

    private static final String DEFAULT_CONFIG_RESOURCE = "directory://ElTrader/TMS/Common/DomainTermRegistry/Config.xml";
    private static final String METADATA_ELEMENT = "MetaData";
    private static final String RESOURCE_NAME_ATTR = "resourceName";


    private static DomainTermRegistry instance;

    private IFieldsMetaData fieldsMetaData;

    private DomainTermRegistry(String configResource) {
        loadConfig(configResource);
    }


    /**
     * Created lazily on the first call; the instance then lives for the rest of the process.
     */
    public static DomainTermRegistry getInstance() {
        if (instance == null) {
            instance = new DomainTermRegistry(DEFAULT_CONFIG_RESOURCE);
        }

        return instance;
    }

    /**
     * The resource argument only matters on the call that creates the instance; later calls return
     * the existing registry whatever they pass.
     */
    public static DomainTermRegistry getInstance(String configResource) {
        if (instance == null) {
            instance = new DomainTermRegistry(configResource);
        }

        return instance;
    }

    public IFieldsMetaData getFieldsMetaData() {
        return fieldsMetaData;
    }


    private void loadConfig(String configResource) {
        try {
            // A missing config is logged and loading stops before any parsing.
            if (!ResourceLoader.doesResourceExist(configResource)) {
                GlobalSystem.getLogFacility().error().write(DomainTermRegistry.class.getName() + " could not initialize from resource '" + configResource + "': resource not found." );
                return;
            }

        } catch (ResourceLoaderException e) {
            GlobalSystem.getLogFacility().error().write(DomainTermRegistry.class.getName() + " could not read resource '" + configResource + "': " + e.getMessage());
            GlobalSystem.getLogFacility().error().write(e);
            return;
        }

        XMLData xmlData = new XMLData(configResource);
        loadMetaData(xmlData, configResource);
    }


    private void loadMetaData(XMLData registryData, String configResourcePath) {
        XMLData metadataContainer = registryData.getDocumentPart(METADATA_ELEMENT, true);
        if (metadataContainer != null) {
            // The metadata is a separate resource named by this attribute, checked for existence
            // before loading.
            String resName = metadataContainer.getAttributeStringValue(RESOURCE_NAME_ATTR);
            try {
                if (ResourceLoader.doesResourceExist(resName))
                    fieldsMetaData = new XMLBaseFieldsMetaData(resName).getFieldsMetaData();
                else {
                    GlobalSystem.getLogFacility().error().write(DomainTermRegistry.class.getName() + " could not initialize from resource '" + configResourcePath + "': it refers missing resource '" + resName + "'." );
                }

            } catch (Exception e) {
                GlobalSystem.getLogFacility().error().write(DomainTermRegistry.class.getName() + " could not read resource '" + configResourcePath + "': "  + e.getMessage());
                GlobalSystem.getLogFacility().error().write(e);
            }

        } else {
            GlobalSystem.getLogFacility().error().write(new StringBuilder().append( DomainTermRegistry.class.getName() ).append(" could not initialize from resource '" ).append( configResourcePath ).append( "': '" ).append( METADATA_ELEMENT ).append( "' element not found." ).toString());
        }
    }

}
