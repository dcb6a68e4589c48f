/*
 * Base for the recovery config providers, which resolve a resource object directory and a resource
 * name prefix. The constructor asks the subclass for its own XML section through
 * getConfigDataFromParent. If that section is found, its attributes override the defaults and are
 * trimmed and given a trailing slash; if not, the defaults are used as they are. The two values
 * are later concatenated into directory paths.
 */
package com.zalrizo.recovery;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.util.xml.XMLData;

public abstract class BaseXMLConfigProvider
{
    protected static final String DEFAULT_XML_HEADER = "<?xml version=\"1.0\"?>\n";
    
    private static final String resourceObjectDirKey = "resourceObjectDir";
    private static final String resourcePrefixKey = "resourcePrefix";
    
    private static final String defaultResourceObjectDir = DirectorySystem.getObjectsHome() + "/" + "RMI" + "/";
    private static final String defaultResourcePrefix = "Recovery/";

    private final String resourceObjectDir;
    private final String resourceNamePrefix;
    
    /**
     * getConfigDataFromParent is called here, during base construction, so an override must not
     * rely on subclass instance fields.
     */
    protected BaseXMLConfigProvider( XMLData data)
    {
        final XMLData subsystemData = getConfigDataFromParent(data);
        if (null != subsystemData)
        {
            // Trimming happens before the slash check, so an attribute of " Recovery " becomes
            // "Recovery/".
            resourceObjectDir = appendSuffixIfMissing(subsystemData.getAttributeStringValue( resourceObjectDirKey, defaultResourceObjectDir).trim(), "/"); 
            resourceNamePrefix = appendSuffixIfMissing(subsystemData.getAttributeStringValue( resourcePrefixKey, defaultResourcePrefix).trim(), "/");
        }
        else
        {
            resourceObjectDir = defaultResourceObjectDir;
            resourceNamePrefix = defaultResourcePrefix;
        }
    }

    public final String getResourceObjectDir()
    {
        return resourceObjectDir;
    }

    public final String getResourceNamePrefix()
    {
        return resourceNamePrefix;
    }
    
    protected abstract XMLData getConfigDataFromParent( XMLData data);
    
    private static String appendSuffixIfMissing( final String str, final String suffix)
    {
        // Example: "Recovery" becomes "Recovery/", while "Recovery/" is returned unchanged.
        return str.endsWith(suffix) ? str : str.concat(suffix);
    }
}
